/*
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk), which is not served here. Plain: it
 * keeps the configuration it is started with and logs the session calls; it has no server, so it
 * never reports an attribution by itself.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate(" + adjustConfig.appToken + ", " + adjustConfig.environment + ")");
    }

    public static boolean isEnabled() {
        return config != null;
    }

    /**
     * Only logs; the Adjust SDK tracks a session here.
     */
    public static void onResume() {
        Log.i(TAG, "onResume()");
    }

    public static void onPause() {
        Log.i(TAG, "onPause()");
    }
}
