package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.renratia.Logging;
import com.renratia.utils.TileAnimationSpring;

/**
 * Base of the image tiles drawn over the game view (settings, grown-ups, promo).
 */
public abstract class Tile {
    protected Activity activity;
    protected ImageView tile;
    /**
     * A disabled tile stays on screen, dimmed, and ignores taps.
     */
    protected boolean isEnabled = true;
    protected boolean activityIsAlive = true;

    protected boolean tileIsVisible() {
        return tile != null && tile.getVisibility() == View.VISIBLE;
    }

    protected void logState(String tag) {
        Logging.log(tag, "Tile state: activityIsAlive: " + activityIsAlive + ", tileIsVisible: " + tileIsVisible() + ", isEnabled: " + isEnabled);
    }

    /**
     * The flag changes at once. The dimming only applies to a tile that already exists; otherwise
     * animate applies it at the next show.
     */
    public void setEnabled(final boolean enabled, Activity activity) {
        isEnabled = enabled;
        if (tile != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    tile.setAlpha(enabled ? 1f : 0.5f);
                }
            });
        }
    }

    /**
     * Slides the tile in from above its place with TileAnimationSpring, dimmed while disabled.
     * Runs on the UI thread.
     */
    protected void animate() {
        tile.setAlpha(isEnabled ? 1f : 0.5f);
        // Needs MarginLayoutParams. The tile starts one drawable height above its margin and
        // springs down to it: top 30, height 120 starts at -90.
        int top = ((ViewGroup.MarginLayoutParams) tile.getLayoutParams()).topMargin;
        // Without a drawable, start and end are the same, so the tile doesn't move.
        int height = tile.getDrawable() != null ? tile.getDrawable().getIntrinsicHeight() : 0;
        Spring spring = SpringSystem.create().createSpring();
        spring.addListener(new TileAnimationSpring(tile, top - height, top, false));
        spring.setEndValue(1);
    }
}
