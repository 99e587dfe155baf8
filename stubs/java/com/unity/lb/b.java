/*
 * Stand-in for an obfuscated engine-side class (com.unity.lb.b) that the main activity calls
 * once at start; the engine is not available here, so it only logs the call.
 */
package com.unity.lb;

import android.app.Activity;
import android.util.Log;

public class b {
    public static void r(Activity activity) {
        Log.i("UnityPlayer", "b.r(" + activity.getClass().getSimpleName() + ")");
    }
}
