/*
 * Coroutine scope that runs on the main dispatcher under one supervisor job, so a failing child
 * leaves its siblings running. Calling abort cancels all of its work.
 */
package com.renratia.life.world

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

class StandaloneCoroutineScope : CoroutineScope {
    private val job: Job = SupervisorJob()

    override val coroutineContext: kotlin.coroutines.CoroutineContext
        get() = job + Dispatchers.Main

    @Suppress("unused")
    fun abort() {
        // Once the job is cancelled, coroutines launched later in this scope are cancelled
        // immediately.
        job.cancel()
        coroutineContext.cancelChildren()
    }

    companion object {
        private val TAG = StandaloneCoroutineScope::class.java.simpleName
    }

}
