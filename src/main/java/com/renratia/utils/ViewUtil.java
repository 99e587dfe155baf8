/*
 * Static helpers for screen size, view geometry, orientation logging, immersive full-screen mode
 * and finding container views in an Activity's hierarchy. getRootContainer relies on getLeafView:
 * it descends depth-first from the content view to the first non-group view and takes that view's
 * parent. getScreenDimension keeps its result in a static field shared by every caller.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renratia.Logging;

public class ViewUtil {

	private static final String TAG = "ViewUtil";
	
	/**
	 * Measured once and never refreshed, so later rotations or other displays still get the first
	 * value.
	 */
	private static Point screenDimensions;
	
	public static android.graphics.Point getScreenDimension(final Activity context) {
		if (screenDimensions == null) {
			Display display = context.getWindowManager().getDefaultDisplay();
			screenDimensions = new Point();
			
			// getRealSize needs API 17; below that the cached point stays at (0, 0).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealSize(screenDimensions);
			}
		}
		return screenDimensions;
	}
	
	/**
	 * @return (width, height)
	 */
	public static Pair<Integer,Integer> getScreenResolution(Context context) {
		// Reads fresh metrics on every call without caching; getMetrics gives the app's usable
		// area, which can be smaller than getRealSize when system bars take space.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return new Pair<Integer,Integer>(metrics.widthPixels, metrics.heightPixels);
	}

	public static android.graphics.Point getViewDimension(View view) {
		int[] viewDim = new int[] { 0, 0 };
		view.getLocationOnScreen(viewDim);
		// The returned x is the view's right edge on screen and y is only its height. For example,
		// a view at screen x 100 with width 50 and height 30 gives (150, 30).
		int w = viewDim[0] + view.getWidth();
		int h = view.getHeight();
		return new Point(w, h);
	}

	public static void postOnMainThread(Runnable runnable) {
		// A new Handler on the main looper is made for each call, so the runnable runs later on
		// the UI thread even when called from it.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}
	
	/**
	 * Returns v itself if it is not a ViewGroup. Otherwise it returns the first leaf found among
	 * the children in index order; a group with no leaf descendants gives null.
	 */
	public static View getLeafView(View v) {
		
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View leafView = getLeafView(vg.getChildAt(i));
				if (leafView != null) {
					return leafView;
				}
			}
			return null;
		} else {
			return v;
		}
	}

	/**
	 * The screen orientation as a readable string for log lines, e.g. "SCREEN_ORIENTATION_LANDSCAPE (0)".
	 */
	public static String getScreenOrientationLog(Activity context) {
		int orientation = getScreenOrientation(context);
		String name;
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			name = "SCREEN_ORIENTATION_PORTRAIT";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			name = "SCREEN_ORIENTATION_LANDSCAPE";
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			name = "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
			break;
		// Any other value, including REVERSE_LANDSCAPE, gets the REVERSE_LANDSCAPE label.
		default:
			name = "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
			break;
		}
		return name + " (" + orientation + ")";
	}

	private static int getScreenOrientation(Activity context) {
		int rotation = context.getWindowManager().getDefaultDisplay()
				.getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Natural orientation is inferred by pairing rotation with the current aspect: rotation 0
		// or 180 on a tall display, or 90 or 270 on a wide one, means natural portrait. Square
		// displays fall to the else branch. For example, a wide display at ROTATION_90 takes the
		// first branch and yields LANDSCAPE; the same display at ROTATION_0 takes the second
		// branch and also yields LANDSCAPE.
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				Logging.logError(TAG,
						"Unknown screen orientation. Defaulting to " + "portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				Log.e(TAG, "Unknown screen orientation. " + "Defaulting to landscape.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}

		return orientation;
	}

	public static void enableImmersive(final Activity activity) {
		if (Logging.isDebuggingEnabled()) {
			Logging.log(TAG, "enableImmersive called from: " + activity.getClass().getSimpleName());
		}
		
		// Flags are applied only on API 19 and up, and only when the device has no hardware menu
		// key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !ViewConfiguration.get(activity).hasPermanentMenuKey()) {
			activity.getWindow().getDecorView().setSystemUiVisibility(getSystemUIFlags());
		}
	}

	public static int getSystemUIFlags() {
		// The two flag sets differ only by IMMERSIVE_STICKY, which is available from API 19.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN;
		} else {
			return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
	}

	public static ViewGroup getRootContainer(final Activity activity) {
		ViewGroup rootContainer = (ViewGroup) activity.findViewById(android.R.id.content);
		// Returns the parent of the first leaf under the content view, not the content view
		// itself.
		rootContainer = (ViewGroup) ViewUtil.getLeafView(rootContainer).getParent();
		return rootContainer;
	}
}
