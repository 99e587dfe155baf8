/*
 * Reads app configuration from Android resources looked up by name at runtime, and parses the
 * Unity engine version stored as a string resource. The string constants are resource names for
 * those lookups. getSharedPreferenceName combines getUnityVersion with UnityVersion's parsed
 * numbers. The result picks the shared preferences file that holds Unity's player prefs.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ResourceUtil {

	private static final String unityVersion = "unityVersion";
	public static final String webview = "webview";
	public static final String downloader = "downloader";
	public static final String platform = "platform";
	public static final String video = "video";
	public static final String screenorientation = "screenorientation";
	public static final String remoteConfigEnabled = "remote_config_enabled";
	public static final String remoteConfigDefaults = "remote_config_defaults";
	public static final String minsdk = "minsdk";
    public static final String is_landscape_app = "is_landscape_app";
    public static final String google_play_pass = "google_play_pass";
    public static final String google_play_license_key = "google_play_license_key";
    public static final String adjust_app_token = "adjust_app_token";
	public static final String adjust_production_environment = "adjust_production_environment";
	public static final String enable_crashlytics = "enable_crashlytics";
	public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";
    public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String is_system_app = "is_system_app";

    public enum DefType {
        integer,
        layout,
        anim,
        id,
        drawable,
        style,
        string,
        bool,
        assets,
        raw,
        xml
    }

    /**
     * Extracts the Unity version from the app's string resources.
	 */
	public static UnityVersion getUnityVersion(final Context context) {
        // getIdentifier returns 0 when the "unityVersion" string is absent, and getString(0) then
        // throws Resources.NotFoundException.
        return new UnityVersion(context.getString(getResourceIdentifier(context, unityVersion, DefType.string)));
	}

	/**
	 * Returns the name of the shared preferences Unity stores player prefs in.
	 */
	public static String getSharedPreferenceName(final Activity activity) {
		try {
            UnityVersion version = getUnityVersion(activity);
            // If Unity version 5.3.x or newer
            if (version.getMajor() > 5 || (version.getMajor() == 5 && version.getMinor() >= 3)) {
                // Example: "5.4.0f2" gives major 5 and minor 4, so the name is
                // "<package>.v2.playerprefs". "5.2.3f1" falls through to the bare package name.
                return activity.getPackageName() + ".v2.playerprefs";
            }
		} catch (NumberFormatException | Resources.NotFoundException e) {
			// Covers an unparsable version string and a missing version resource; both fall back
			// to the package name.
			Log.d("RU.getSharedPreference", e.getMessage());
		}
		// Fall back to old behaviour in case of exception or old Unity version
		return activity.getPackageName();
	}

	/**
	 * Returns 0 rather than throwing when no resource of that name and type exists. DefType
	 * constant names match Android's resource type names, such as "string" and "bool".
	 */
	public static Integer getResourceIdentifier(Context context, String resName, DefType t) {
		return context.getResources().getIdentifier(resName, t.toString(), context.getPackageName());
	}

	public static String getResourceString(Context c, String resName) {
		try {
			return c.getResources().getString(c.getResources().getIdentifier(resName, "string", c.getPackageName()));
		} catch (Resources.NotFoundException e) {
			// A missing string resource yields an empty string instead of an exception.
			return "";
		}
	}

	public static Boolean getResourceBoolean(Context c, String resName) {
		// Unlike getResourceString, a missing bool resource is not caught, so getBoolean throws
		// Resources.NotFoundException.
		return c.getResources().getBoolean(c.getResources().getIdentifier(resName, "bool", c.getPackageName()));
	}

	/**
	 * Unity version parsed from a version string such as "5.4.0f2".
	 */
	public static class UnityVersion {

        private final String originalString;

		/**
		 * Holds major, minor, patch and suffix version, in that order.
		 */
		private final int[] numbers = new int[4];
		/**
		 * Stays 0 when the string has no 'f' or 'p'.
		 */
		private char suffix = 0;

		UnityVersion(final String version) {
			try {
                this.originalString = version;
				// -1 marks parts missing from the version string
				for (int i = 0; i < numbers.length; ++i) {
					numbers[i] = -1;
				}

				int partIndex = 0;

				char[] chars = version.toCharArray();
				StringBuilder sb = new StringBuilder();
				for (char c: chars) {
					switch (c) {
						case 'f':
						case 'p':
							// 'f' or 'p' ends the patch number and is kept as the suffix; the
							// digits after it become numbers[3].
							numbers[partIndex] = Integer.parseInt(sb.toString());
							sb.setLength(0);
							suffix = c;
							++partIndex;
							break;
						case '.':
							// Each '.' ends one numeric part. An empty part, as in "5..1", makes
							// parseInt throw.
							numbers[partIndex] = Integer.parseInt(sb.toString());
							sb.setLength(0);
							++partIndex;
							break;
						default:
							sb.append(c);
							break;
					}
				}

				// Stores the trailing digits. Tracing "5.4.0f2": the first '.' stores 5, the
				// second stores 4, 'f' stores 0 with suffix 'f', and the final "2" lands here as
				// numbers[3].
				if (sb.length() > 0) {
					numbers[partIndex] = Integer.parseInt(sb.toString());
				}
			} catch (NumberFormatException e) {

                // Rethrows as a NumberFormatException naming the whole string, with the parse
                // error as its cause, so getSharedPreferenceName's catch still matches.
                NumberFormatException cause = new NumberFormatException("Unable to parse Unity version string: " + version);
                cause.initCause(e);
                throw cause;
            }
		}

		public int getMajor() {
			return numbers[0];
		}

		public int getMinor() {
			return numbers[1];
		}

		public int getPatch() {
			return numbers[2];
		}

		public char getSuffix() {
			return suffix;
		}

		public int getSuffixVersion() {
			return numbers[3];
		}

		public String getVersionString() {
			// Leaves out the suffix, so "5.4.0f2" gives "5.4.0". A part missing from the string
			// prints as -1.
			return String.format("%s.%s.%s", getMajor(), getMinor(), getPatch());
		}

		@Override
		public String toString() {
			return "Major: [" + getMajor() + "] Minor: [" + getMinor() + "] Patch: [" + getPatch() + "]" +
                    " Suffix: [" + getSuffix() + "] Suffix version: [" + getSuffixVersion() + "]" +
                    " Original: [" + originalString + "]";
		}
	}
}
