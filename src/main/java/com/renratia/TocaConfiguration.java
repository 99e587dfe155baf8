/*
 * Holds app-wide settings as static fields. They start at fixed defaults and are overwritten from
 * string and boolean resources when init is called with a Context. Code that reads them before
 * init sees the defaults: Unknown platform, empty strings, false flags and a null Unity version.
 * init reads each resource by name through ResourceUtil. It then converts the platform string to
 * an enum constant, and a failed conversion leaves the platform unchanged.
 */
package com.renratia;

import android.content.Context;

import com.renratia.utils.ResourceUtil;

public class TocaConfiguration {

    /**
     * Constants must match the "platform" resource string exactly, because valueOf is
     * case-sensitive: "Kindle" maps to Kindle, but "kindle" throws and is caught in init.
     */
    public enum Platform {
        GooglePlay,
        Kindle,
        KindleFreeTime,
        AmazonTeal,
        SmartEducation,
        Leapfrog,
        Putao,
        Thales,
        Bemobi,
        Fingerprint,
        Ziosk,
        Panasonic,
        SamsungStore,
        Vanilla,
        Timwe,
        Appland,
        Renxo,
        Hatch,
        Nextbook,
        Turkcell,
        Unknown
    }

    /**
     * Stays Unknown until init parses the platform resource successfully.
     */
    public static Platform platform = Platform.Unknown;
    public static String ADJUST_TOKEN = "";
    public static boolean ADJUST_PRODUCTION_ENVIRONMENT = false;
    public static String GOOGLE_PLAY_LICENSE_KEY = "";
    public static boolean NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = false;
    public static boolean USES_APK_EXPANSION = false;
    public static boolean IS_LANDSCAPE_APP = false;
    public static boolean ENABLE_CRASHLYTICS = false;
    public static boolean REMOTE_CONFIG_ENABLED = false;
    public static ResourceUtil.UnityVersion UNITY_VERSION = null;
    public static String SCREEN_ORIENTATION = "";
    public static String MIN_SDK = "";
    public static boolean IS_GOOGLE_PLAY_PASS_APP = false;

    public static void init(Context context) {

        GOOGLE_PLAY_LICENSE_KEY = ResourceUtil.getResourceString(context, "google_play_license_key");

        NEEDS_SENSITIVE_LANDSCAPE_ORIENTATION = ResourceUtil.getResourceBoolean(context,
                "needs_sensitive_landscape_orientation");
        USES_APK_EXPANSION = ResourceUtil.getResourceBoolean(context, "uses_apk_expansion");

        IS_LANDSCAPE_APP = ResourceUtil.getResourceBoolean(context, "is_landscape_app");
        ENABLE_CRASHLYTICS = ResourceUtil.getResourceBoolean(context, "enable_crashlytics");

        UNITY_VERSION = ResourceUtil.getUnityVersion(context);

        SCREEN_ORIENTATION = ResourceUtil.getResourceString(context, "screenorientation");

        MIN_SDK = ResourceUtil.getResourceString(context, "minsdk");

        ADJUST_TOKEN = ResourceUtil.getResourceString(context, "adjust_app_token");

        ADJUST_PRODUCTION_ENVIRONMENT = ResourceUtil.getResourceBoolean(context,
                "adjust_production_environment");

        REMOTE_CONFIG_ENABLED = ResourceUtil.getResourceBoolean(context, "remote_config_enabled");

        IS_GOOGLE_PLAY_PASS_APP = ResourceUtil.getResourceBoolean(context, "google_play_pass");

        // valueOf throws IllegalArgumentException for a name with no matching constant and
        // NullPointerException for null. Both are caught, so a bad value only logs and keeps the
        // earlier platform.
        try {
            String platformString = ResourceUtil.getResourceString(context, "platform");
            platform = Platform.valueOf(platformString);
        } catch (Exception e) {
            // The resource is read a second time here because platformString is scoped to the try
            // block.
            Logging.log(TocaConfiguration.class.getSimpleName(),
                    String.format("Failed to parse platform for string: %s", ResourceUtil
                            .getResourceString(context, "platform")));
        }

    }

}
