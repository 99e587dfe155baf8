package com.renratia.plugin

import android.content.Context

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.Logging
import com.renratia.utils.ResourceUtil

import org.json.JSONObject

/**
 * The engine's Mixpanel plug-in. Stays inactive until init runs; until then every call is dropped.
 */
object Mixpanel {
    private const val TAG = "Mixpanel"
    private var mixpanel: MixpanelAPI? = null

    @JvmStatic
    fun init(context: Context) {
        // Each call fetches the instance again. Calls made before the first init are dropped.
        mixpanel = MixpanelAPI.getInstance(context, ResourceUtil.getResourceString(context, "mixpanel_token"), false)
    }

    @JvmStatic
    fun registerSuperProperties(properties: JSONObject) {
        Logging.log(TAG, "registerSuperProperties($properties)")
        // Super properties are attached to every later event, such as the Adjust attribution
        // fields.
        mixpanel?.registerSuperProperties(properties)
    }

    @JvmStatic
    fun trackEvent(eventName: String) {
        Logging.log(TAG, "trackEvent($eventName)")
        mixpanel?.track(eventName)
    }

    @JvmStatic
    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        Logging.log(TAG, "trackEvent($eventName, $properties)")
        mixpanel?.track(eventName, properties)
    }

    /**
     * Sends the queued events now instead of at the next flush interval.
     */
    @JvmStatic
    fun flush() {
        mixpanel?.flush()
    }
}
