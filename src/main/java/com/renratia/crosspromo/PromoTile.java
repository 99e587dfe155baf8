/*
 * Shows one image tile at the top centre of the screen, built on the first show and afterwards
 * only shown or hidden. show records the url and activity, then on the UI thread builds the tile
 * if needed, makes it visible and runs the slide-in animation; hide sets it GONE. A tap, accepted
 * at most once a second and only acted on while the tile is enabled, sends the current url to the
 * engine.
 */
package com.renratia.crosspromo;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;

/**
 * Cross-promotion tile over the game view; a tap sends OnPromoTap to the engine.
 */
public class PromoTile extends Tile {
    private static final String TAG = PromoTile.class.getSimpleName();
    private String url;
    /**
     * Starts at construction time, so taps within the first second after this object is made are
     * ignored.
     */
    private long lastClick = System.currentTimeMillis();

    public void hide(Activity activity) {
        Logging.log(TAG, "hide() called.");
        if (activityIsAlive && tileIsVisible()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    tile.setVisibility(View.GONE);
                }
            });
        }
    }

    public void show(final String url, Activity activity) {
        Logging.log(TAG, "show(" + url + ") called.");
        // Stored before the visibility check, so calling show while the tile is already up still
        // changes the url the next tap sends, without animating again.
        this.url = url;
        this.activity = activity;
        if (activityIsAlive && !tileIsVisible()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (tile == null) {
                        tile = new ImageView(PromoTile.this.activity);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // 10 dp in pixels, e.g. 20 px at density 2.
                        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, PromoTile.this.activity.getResources().getDisplayMetrics());
                        params.setMargins(margins, margins, margins, margins);
                        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        tile.setLayoutParams(params);
                        tile.setScaleType(ImageView.ScaleType.CENTER);
                        tile.setBackgroundColor(Color.TRANSPARENT);
                        tile.setImageResource(R.drawable.promo);
                        tile.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                long now = System.currentTimeMillis();
                                // A tap at least 1000 ms after the last accepted one is accepted
                                // even on a disabled tile, so it also restarts the one-second
                                // window.
                                if (now - lastClick >= 1000) {
                                    lastClick = now;
                                    if (isEnabled) {
                                        // Reads the field at tap time, so the url from the latest
                                        // show is sent.
                                        UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_PROMO_TAP, PromoTile.this.url);
                                    } else {
                                        Logging.log(TAG, "Tile not enabled, ignoring click.");
                                    }
                                }
                            }
                        });
                        // The tile is added to the parent of the view that ViewUtil.getLeafView
                        // returns for the content view, as a later child that draws over its
                        // siblings.
                        View leafView = ViewUtil.getLeafView((ViewGroup) PromoTile.this.activity.findViewById(android.R.id.content));
                        ((ViewGroup) leafView.getParent()).addView(tile);
                    }
                    tile.setVisibility(View.VISIBLE);
                    animate();
                }
            });
        } else {
            logState(TAG);
        }
    }
}
