package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

/**
 * The events that travel on the EventBus between the game screen, its overlays, the task
 * fragments and the engine.
 */
object Events {
    enum class Lifecycle { PAUSE, RESUME, DESTROY }

    enum class CrossPromoAction { SETTINGS, PROMO, GROWNUPS, ENABLE }

    class OnLifecycleEvent(val event: Lifecycle)

    class OnConfigurationChangedEvent(val newConfig: Configuration)

    class RemoveOverlayEvent

    class PauseUnityEvent

    class ResumeUnityEvent

    class OnUIChangedEvent

    /**
     * data is null when the finished activity returned none.
     */
    class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    /**
     * The arguments of onRequestPermissionsResult. An empty grantResults marks a cancelled
     * request.
     */
    class OnRequestPermissionsResultEvent(
        val requestCode: Int,
        val permissions: Array<String>,
        val grantResults: IntArray
    )

    /**
     * Shows (true) or hides (false) each tile named in actions; ENABLE turns all of them on or
     * off. url is the promo tile's target.
     */
    class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean?>, val url: String?)
}
