package com.renratia.activity.tasks

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.renratia.TocaConfiguration
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AdjustHandler

/**
 * Starts the analytics services: Firebase, Adjust (when a token is set) with AdjustHandler as its
 * attribution listener, and Mixpanel.
 */
class AnalyticsFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context, so the analytics services keep no reference to this activity.
        val context = requireContext().applicationContext
        FirebaseAnalyticsManager.initializeFirebaseAnalytics(context)
        // An empty token leaves Adjust off. Firebase and Mixpanel start either way.
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            val environment = if (TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT) {
                AdjustConfig.ENVIRONMENT_PRODUCTION
            } else {
                AdjustConfig.ENVIRONMENT_SANDBOX
            }
            val config = AdjustConfig(context, TocaConfiguration.ADJUST_TOKEN, environment)
            // Set before Adjust.onCreate, so attribution changes reported from the start reach the
            // handler.
            config.setOnAttributionChangedListener(AdjustHandler())
            Adjust.onCreate(config)
        }
        // This also runs after a restore, so Mixpanel.init may run more than once per process.
        Mixpanel.init(context)
        // Once restored (in the back stack, as the chain has gone on), it has reported already.
        if (savedInstanceState == null) {
            (activity as OnFragmentResultListener).onFragmentComplete(AnalyticsComplete)
        }
    }

    companion object {
        fun newInstance() = AnalyticsFragment()
    }
}
