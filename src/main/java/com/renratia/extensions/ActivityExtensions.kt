/*
 * Maps the orientation ScreenOrientationManager requests to whether a Configuration orientation
 * fits it: sensor landscape accepts only landscape, sensor portrait only portrait, and any other
 * setting both, while undefined or square orientations are never accepted.
 */
package com.renratia.extensions

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

import com.renratia.utils.ScreenOrientationManager

/**
 * Whether the app's orientation setting allows this Configuration orientation.
 */
fun Activity.supportsOrientation(orientation: Int): Boolean =
    when (ScreenOrientationManager.getRequestedOrientation(this)) {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> orientation == Configuration.ORIENTATION_LANDSCAPE
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT -> orientation == Configuration.ORIENTATION_PORTRAIT
        else -> orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT
    }
