/*
 * Static helpers report device and app facts to a Unity host: locale, SDK level, screen density,
 * time zone, and this package's version code and name. Density and version lookups go through the
 * activity that Unity currently holds.
 */
package com.renratia.plugins;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;

public class TBDeviceInfo
{

	private static TBDeviceInfo _instance;
	private static String TAG = "RenraTia";

	private void UnitySendMessage(String path, String method_name, String message) 
	{
		UnityPlayer.UnitySendMessage(path,method_name, message);
	}

	private static Activity getActivity() 
	{
		return UnityPlayer.currentActivity;
	}



	public static String getLocale()
	{
		return Locale.getDefault().toString();
	}


	public static int getSDKLevel()
	{
		return android.os.Build.VERSION.SDK_INT;
	}


	public static float getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the metrics from the current activity's default display; density is the scale
		// against a 160 dpi baseline, so 2.0 means about 320 dpi.
		TBDeviceInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}


	public static String getTimeZoneGMT()
	{
		TimeZone timeZone = TimeZone.getDefault();
		// Passing false asks for the standard-time short name, so the result does not change
		// during daylight saving.
		return timeZone.getDisplayName(false, TimeZone.SHORT);
	}


	public static String getTimeZoneName()
	{
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getID();
	}


	public static int getVersionCode()
	{
		Activity activity = TBDeviceInfo.getActivity();

		try
		{
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A lookup failure yields -1, which no installed package uses as a version code.
			return -1;
		}
	}

	public static String getVersionName()
	{
		Activity activity = TBDeviceInfo.getActivity();

		try
		{
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A failed lookup yields an empty string rather than null.
			return "";
		}
	}

	public static TBDeviceInfo instance() 
	{
		// The first call creates the instance, and later calls return that same one.
		if (_instance == null) 
		{
			_instance = new TBDeviceInfo();
		}
		return _instance;
	}

}
