package com.renratia.concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * A main-thread scope tied to a screen: onDestroy cancels whatever is still waiting to run.
 */
class ClosableScope : CoroutineScope {
    /**
     * SupervisorJob: one failing child doesn't cancel the others. Main: all the work runs on the
     * UI thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    fun onDestroy() {
        cancel()
    }
}
