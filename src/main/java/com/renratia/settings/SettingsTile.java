/*
 * Puts a settings gear image in the top-right corner of the activity's content and reports taps on
 * it to Unity. ShowSettingsTile builds the ImageView on the UI thread the first time, adds it to
 * the view tree, then shows and animates it. HideSettingsTile only sets it GONE, so later shows
 * reuse the same view. Registering for lifecycle callbacks at construction lets a resume re-lay
 * out an existing tile. All view changes are posted with runOnUiThread.
 */
package com.renratia.settings;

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
import com.renratia.activity.RenraTiaUnityInterface;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;
import com.unity3d.player.UnityPlayer;

public class SettingsTile extends Tile implements RenraTiaUnityInterface.LifecycleEventListener {
    private static final String TAG = SettingsTile.class.getSimpleName();
    /**
     * Starts at construction time, so a tap within the first second after the object is created is
     * dropped: created at t and tapped at t+500 ms gives 500 < 1000.
     */
    private long lastClick = System.currentTimeMillis();
    boolean clickable = true;
    private String url;

    public SettingsTile(Activity activity) {
        this.activity = UnityPlayer.currentActivity;
        url = null;
        init();
    }

    /**
     * Without a RenraTiaUnityInterface for the activity no lifecycle listener is added, so the
     * resume relayout is not hooked up.
     */
    private void init() {
        RenraTiaUnityInterface instance = RenraTiaUnityInterface.getInstanceFromActivity(activity);
        if (instance != null) {
            instance.addLifecycleEventListener(this);
        }
    }


    private void relayout() {
        // Skips the layout pass when no tile has been built yet or the tile is fully transparent
        // (alpha 0).
        if (tile != null && tile.getAlpha() > 0.0D) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    tile.invalidate();
                    tile.requestLayout();
                }
            });
        }

    }

    public void HideSettingsTile() {
        Logging.log(TAG, "HideSettingsTile called.");
        // The view is set GONE rather than removed, keeping it and its click listener for the next
        // ShowSettingsTile.
        if (activityIsAlive && this.tileIsVisible()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Logging.log(TAG, "Hiding Settingstile on UI Thread.");
                    tile.setVisibility(View.GONE);
                }
            });
        }
    }

    public void ShowSettingsTile() {
        Logging.log(TAG, "SettingsTile.ShowSettingsTile(): ShowSettingsTile called.");

        // When the activity is not alive or the tile already shows, nothing is posted and only the
        // state is logged.
        if (activityIsAlive && !this.tileIsVisible()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Adding tile to root view.");
                    // Built once; when a tile already exists, only its visibility and animation
                    // are redone below.
                    if (tile == null) {
                        Logging.log(TAG, "SettingsTile.ShowSettingsTile(): Initializing tile: " + url);
                        tile = new ImageView(activity);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        // Get dp values for margins so they scale
                        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, activity.getResources().getDisplayMetrics());

                        // At density 2.0 the 10 dp margin becomes 20 px and the 4 dp padding
                        // becomes 8 px, so the spacing scales with the screen.
                        params.setMargins(margins, margins, margins, margins);
                        params.gravity = (Gravity.TOP | Gravity.RIGHT);
                        tile.setLayoutParams(params);

                        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, activity.getResources().getDisplayMetrics());
                        tile.setPadding(padding,padding,padding,padding);

                        tile.setScaleType(ImageView.ScaleType.CENTER);
                        tile.setBackgroundColor(Color.TRANSPARENT);
                        tile.setImageResource(R.drawable.settings);
                        tile.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {  // Tapped tile item
                                // Block multiple clicks
                                long now = System.currentTimeMillis();
                                // The one-second window is measured from the last tap that passed,
                                // enabled or not: taps at 0, 600 and 1100 ms act on the first and
                                // third only.
                                if (now - lastClick >= 1000) {
                                    lastClick = now;
                                    // isEnabled is false if tile is unloaded.
                                    if (SettingsTile.this.isEnabled) {
                                        Logging.log(TAG, "SettingsTile clicked!");
                                        UnityMessenger.sendMessage("TocaGrowTool", "OnSettingsTap", "OK");
                                    } else {
                                        Logging.log(TAG, "Tile not enabled, ignoring click.");
                                    }
                                }
                            }
                        });

                        // The tile joins the parent of whatever view ViewUtil.getLeafView picks
                        // under the content root, not the content root itself.
                        View leafView = ViewUtil.getLeafView((ViewGroup) activity.findViewById(android.R.id.content));
                        Logging.log(TAG, "Fetched leaf view");
                        ViewGroup container = (ViewGroup) leafView.getParent();
                        container.addView(tile);
                        Logging.log(TAG, "Tile added to tileContainer.");
                    }

                    tile.setVisibility(View.VISIBLE);
                    Logging.log(TAG, "Settings tile. Calling animate. Current dimensions h: " + tile.getHeight() + ", w: " + tile.getWidth());
                    animate();
                }
            });
        } else {
            this.logState(TAG);
        }
    }

    @Override
    public void onActivityDestroy() {
        Logging.log(TAG, "onActivityDestroy()");
    }

    @Override
    public void onActivityPause() {
        Logging.log(TAG, "onActivityPause()");
    }


    @Override
    public void onActivityResume() {
        Logging.log(TAG, "onActivityResume()");
        if (tile != null) {
            relayout();
        }
    }
}
