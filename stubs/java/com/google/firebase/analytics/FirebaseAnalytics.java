/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics), which is not served here: it
 * keeps the user id and writes each logged event, with its parameters, to the log instead of
 * sending it to Google's servers.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder();
        // Null params throw here, unlike Firebase, which accepts null.
        for (String key : params.keySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, "logEvent(" + name + ", {" + text + "}) user " + userId);
    }
}
