/*
 * Logs at debug level, or at error level with a throwable.
 */
package com.renratia.life.world

import android.util.Log

internal fun log(TAG: String, message: String, throwable: Throwable? = null) {
    if (throwable == null) {
        Log.d(TAG, message)
    } else {
        Log.e(TAG, message, throwable)
    }
}
