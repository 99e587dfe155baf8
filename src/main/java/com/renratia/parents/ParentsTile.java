/*
 * Shows and hides a small image tile in the top-left corner of the current Unity activity. A tap
 * on the tile is forwarded to the Unity side as a message. The view is built lazily on the UI
 * thread the first time it is shown. It is attached next to the deepest leaf view under the
 * activity's content view, and later calls only toggle its visibility. The activity, tile,
 * activityIsAlive, isEnabled, animate() and logState() come from Tile. Show and hide decide on the
 * calling thread and post only the view changes to the UI thread.
 */
package com.renratia.parents;

import android.annotation.SuppressLint;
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
import com.unity3d.player.UnityPlayer;

public class ParentsTile extends Tile {
    private final static String TAG = ParentsTile.class.getSimpleName();
    private String url;

    boolean clickable = true;
	/**
	 * Starts at construction time, so a tap within the first second after the tile object is
	 * created is also ignored.
	 */
	private long lastClick = System.currentTimeMillis();

    public ParentsTile(Activity activity) {
        // Binds to the activity Unity reports as current when the tile is constructed.
        this.activity = UnityPlayer.currentActivity;
        url = null;
    }

    public void HideParentsTile(){
		Logging.log(TAG, "HideParentsTile called.");
        // The visibility check runs on the caller's thread, but the view change is posted because
        // Android views may only be changed on the UI thread.
        if(activityIsAlive && tileIsVisible()){
			activity.runOnUiThread(new Runnable(){
				public void run(){
					Logging.log(TAG, "Hiding Parentstile on UI Thread.");
					tile.setVisibility(View.GONE);
				}
			});
        }
    }
    
    @SuppressLint("RtlHardcoded")
    public void ShowParentsTile() {
        Logging.log(TAG, "ParentsTile.ShowParentsTile(): ShowParentsTile called.");
		if(activityIsAlive && !tileIsVisible()) {

            activity.runOnUiThread(new Runnable(){
                public void run(){
                    Logging.log(TAG, "ParentsTile.ShowParentsTile(): Adding tile to root view.");

                    // The tile is created and attached once and then reused. Later shows only set
                    // it visible again and rerun animate().
                    if(tile == null) {
                        Logging.log(TAG, "ParentsTile.ShowParentsTile(): Initializing tile: " + url);
                        tile = new ImageView(activity);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        // Converts 10dp to pixels with the screen density, and the int cast
                        // truncates. For example, at a density of 1.5 the value is 15px.
                        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, activity.getResources().getDisplayMetrics());
                        layoutParams.setMargins(margins,margins,margins,margins);

                        // At a density of 1.5, 4dp becomes 6px of padding on every side.
                        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, activity.getResources().getDisplayMetrics());
                        tile.setPadding(padding,padding,padding,padding);

                        // Pins the tile to the top-left corner of its container.
                        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                        tile.setLayoutParams(layoutParams);
                        tile.setScaleType(ImageView.ScaleType.CENTER);
                        tile.setBackgroundColor(Color.TRANSPARENT);
                        tile.setImageResource(R.drawable.forparents);

                        tile.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v){
                                // Ignore taps that come within a second of the previous one
                                if(System.currentTimeMillis() - lastClick >= 1000){
                                    // The timestamp is updated even when the tile is disabled, so
                                    // a tap on a disabled tile still starts a new one-second quiet
                                    // window.
                                    lastClick = System.currentTimeMillis();
                                    if(!isEnabled){
                                        Logging.log(TAG, "Parents tile is not enabled. Ignoring click");
                                    }else{
                                        // Forwards the tap to a named Unity object and method,
                                        // with "OK" as the argument.
                                        UnityMessenger.sendMessage("TocaGrowTool", "OnParentsTap", "OK");
                                    }
                                }
                            }
                        });

                        // The tile is added as the last child of the leaf view's parent, so it is
                        // drawn after that view's siblings.
                        View leafView = ViewUtil.getLeafView((ViewGroup)activity.findViewById(android.R.id.content));
                        ViewGroup container = (ViewGroup) leafView.getParent();
                        container.addView(tile);
                    }

                    Logging.log(TAG, "Calling parents tile animate(). Tiles current dimensions. h: " + tile.getHeight() + ", w: " + tile.getWidth());
                    tile.setVisibility(View.VISIBLE);
                    animate();
                }
            });

		}else{
			// When the activity is gone or the tile is already showing, nothing is posted and only
			// the inherited state is logged.
			logState(TAG);
		}
	}

}
