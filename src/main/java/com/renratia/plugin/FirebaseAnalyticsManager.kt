/*
 * Holds one process-wide FirebaseAnalytics handle and sends every tracked event through it.
 * initializeFirebaseAnalytics must run first: until it succeeds the handle is null and sendEvent
 * drops events without any error. Each public track method turns its input (nothing, a JSON
 * string, a JSONObject or a Bundle) into a Bundle. It then hands that Bundle to sendEvent, which
 * normalizes the event name before logging it to Firebase.
 */
package com.renratia.plugin

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging
import com.renratia.extensions.toBundle
import com.renratia.extensions.toFirebaseValidString
import com.renratia.utils.sha256

import org.json.JSONException
import org.json.JSONObject

object FirebaseAnalyticsManager {
    /**
     * Stays null until initialization succeeds, and while it is null every track call is silently
     * discarded.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    const val FIREBASE_MAX_VALUE_LENGTH = 100
    const val TAG = "FirebaseAnalytics"

    fun initializeFirebaseAnalytics(context: Context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics?.run {
                val uid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // The raw ANDROID_ID is never sent; only its SHA-256 digest becomes the Firebase
                // user ID.
                setUserId(uid.sha256())
            }
        } catch (e: IllegalStateException) {
            Log.e("FirbAnManager", e.message!!)
        }
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Firebase Track Event - Event=$eventName")
        sendEvent(eventName, Bundle())
    }

    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
            Logging.log(TAG, "properties json is $propertiesJson")
            // A blank string such as "" or "  " skips parsing and sends an empty Bundle. Malformed
            // non-blank JSON throws JSONException, which is logged below, and no event is sent at
            // all.
            if (propertiesJson.isNotBlank()) {
                val propertiesJSONObject = JSONObject(propertiesJson)
                Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$propertiesJSONObject")
                sendEvent(eventName, propertiesJSONObject.toBundle(FIREBASE_MAX_VALUE_LENGTH))
            } else {
                sendEvent(eventName, Bundle())
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException - Event=$eventName Properties=$propertiesJson", e)
        }
    }

    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        // An empty object skips conversion and logging and sends an empty Bundle instead.
        if (properties.length() > 0) {
            Logging.log(
                TAG,
                "Firebase Track Event - Event=$eventName Properties=$properties"
            )
            sendEvent(eventName, properties.toBundle(FIREBASE_MAX_VALUE_LENGTH))
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    fun trackEventWithBundle(eventName: String, bundle: Bundle) {
        if (!bundle.isEmpty) {
            Logging.log(
                TAG,
                "Firebase Track Event - Event=$eventName Properties=$bundle"
            )
            sendEvent(eventName, bundle)
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    private fun sendEvent(eventName: String, properties: Bundle) {
        firebaseAnalytics?.run {
            // The event name is rewritten by toFirebaseValidString before logging, so Firebase may
            // record a name that differs from the caller's.
            logEvent(eventName.toFirebaseValidString(), properties)
        }
    }
}
