package com.renratia.extensions

import android.os.Bundle

import org.json.JSONObject

/**
 * Firebase event parameters: keys made valid by toFirebaseValidString, whole numbers as Long,
 * other numbers as Double, everything else as a string of at most maxValueLength characters.
 */
fun JSONObject.toBundle(maxValueLength: Int): Bundle {
    val bundle = Bundle()
    for (key in keys()) {
        // Keys that become the same name overwrite each other.
        val name = key.toFirebaseValidString()
        // JSONObject.NULL and nested objects fall through to the string branch.
        when (val value = get(key)) {
            is Int -> bundle.putLong(name, value.toLong())
            is Long -> bundle.putLong(name, value)
            is Number -> bundle.putDouble(name, value.toDouble())
            else -> bundle.putString(name, value.toString().take(maxValueLength))
        }
    }
    return bundle
}
