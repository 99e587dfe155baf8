package com.renratia.plugin;

/**
 * Sends the analytics data that is still queued on the device.
 */
public class Tracker {
    /**
     * Only Mixpanel's queue. It does nothing until Mixpanel.init has run.
     */
    public static void sendCachedData() {
        Mixpanel.flush();
    }
}
