/*
 * Static getters that Unity calls for device and app facts: locale, API level, screen density,
 * time zone, version and installer. Several of them read through UnityPlayer.currentActivity.
 * Lookups that fail return a marker value instead of throwing: -1 for the version code, null for
 * the installer and "" for the version name.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;

public class LegacyDeviceInfo {
    public static final String LOG_TAG = LegacyDeviceInfo.class.getSimpleName();

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Locale.toString gives the language_COUNTRY form, for example "en_US".
        return locale.toString();
    }

    public static int getSDKLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static float getScreenDensity() {
        Display display = ((WindowManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Returns densityDpi, an integer such as 320, widened to float. It is not the scale factor
        // such as 2.0.
        return metrics.densityDpi;
    }

    public static String getTimeZoneGMT() {
        // Delegates to getTimeZoneName, so both methods return the same short display name.
        return getTimeZoneName();
    }

    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        // Passing false asks for the standard-time name even during daylight saving time, for
        // example "PST" rather than "PDT".
        return tz.getDisplayName( false, TimeZone.SHORT);
    }

    public static int getVersionCode() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception e) {
            // Any failure in the lookup, including a missing current activity, yields -1.
            return -1;
        }
    }

    /**
     * The package name of the store that installed this app, or null when it is not known.
     */
    public static String getAppStoreName(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName() {
        Activity activity = UnityPlayer.currentActivity;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            // Failure yields an empty string, unlike the -1 that getVersionCode returns.
            return "";
        }
    }
}
