package com.renratia.tracking;

/**
 * Marks the screens during which AnalyticsSessionTracker counts a session.
 */
public interface SessionTrackedActivity {
}
