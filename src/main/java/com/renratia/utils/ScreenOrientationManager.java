package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.Locale;

/**
 * Applies the app's orientation setting: the screenorientation string ("landscape", "portrait" or
 * "auto"), or, when it is blank or unknown, the is_landscape_app flag. It reads the resources
 * itself, since it runs before TocaConfiguration.init.
 */
public class ScreenOrientationManager {

	public static void setScreenOrientation(Activity activity) {
		activity.setRequestedOrientation(getRequestedOrientation(activity));
	}

	public static int getRequestedOrientation(Context context) {
		return orientationFor(ResourceUtil.getResourceString(context, ResourceUtil.screenorientation),
				ResourceUtil.getResourceBoolean(context, ResourceUtil.is_landscape_app));
	}

	static int orientationFor(String setting, boolean isLandscapeApp) {
		// Case and surrounding spaces are ignored, so " Landscape " matches. A null setting throws
		// here.
		switch (setting.trim().toLowerCase(Locale.ROOT)) {
			case "landscape":
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			case "portrait":
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			case "auto":
				// Allows all four rotations, including upside-down portrait.
				return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
			default:
				return isLandscapeApp
						? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
	}
}
