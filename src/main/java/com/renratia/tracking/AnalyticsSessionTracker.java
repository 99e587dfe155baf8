/*
 * Counts started screens that implement SessionTrackedActivity and measures the time from the
 * count leaving zero to its return to zero. Android starts a new screen before stopping the one it
 * replaces, so moving between tracked screens keeps the count above zero and the session unbroken:
 * A started (1), B started (2), A stopped (1).
 */
package com.renratia.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.renratia.Logging;
import com.renratia.plugin.Mixpanel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks a session through Mixpanel while at least one SessionTrackedActivity is started: a
 * "Session" event with its length in seconds goes out when the last one stops.
 */
public class AnalyticsSessionTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = AnalyticsSessionTracker.class.getSimpleName();
    public static final String SESSION_EVENT = "Session";
    public static final String SESSION_LENGTH = "Session Length";

    private static AnalyticsSessionTracker instance;

    private int startedScreens = 0;
    private long sessionStart;

    /**
     * Registers the tracker once per process; the calling screen's start begins the session.
     */
    public static void init(Activity activity) {
        // Lifecycle callbacks see only events after registration, so this has to run before the
        // calling screen's onStart; later calls do nothing.
        if (instance == null) {
            instance = new AnalyticsSessionTracker();
            activity.getApplication().registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!(activity instanceof SessionTrackedActivity)) {
            return;
        }
        if (startedScreens++ == 0) {
            sessionStart = SystemClock.elapsedRealtime();
            Logging.log(TAG, "Session started in " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going below zero when a stop arrives with nothing counted.
        if (!(activity instanceof SessionTrackedActivity) || startedScreens == 0) {
            return;
        }
        if (--startedScreens == 0) {
            // elapsedRealtime is unaffected by wall-clock changes; integer division truncates, so
            // 65,900 ms is sent as 65.
            long seconds = (SystemClock.elapsedRealtime() - sessionStart) / 1000;
            Logging.log(TAG, "Session ended after " + seconds + " s");
            try {
                // put fails only for non-finite numbers, which a long cannot be.
                Mixpanel.trackEventWithPropertiesJSONObject(SESSION_EVENT, new JSONObject().put(SESSION_LENGTH, seconds));
            } catch (JSONException e) {
                Logging.logError(TAG, "Could not build the session properties", e);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
