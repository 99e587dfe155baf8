/*
 * Parses a text config stream line by line, where each line has the form section;setting;value.
 * The three trimmed fields of each line become a ConfigEntry.
 */
package com.renratia.utils

import android.util.Log

import java.io.InputStream

const val FIREBASE_FETCH_INTERVAL_RELEASE = 3600L // 1 HOUR
const val FIREBASE_FETCH_INTERVAL_DEBUG = 1L

fun parseConfigFile(stream: InputStream) : Config {
    val reader = stream.bufferedReader()
    val lines = reader.readLines()
    val configEntries = mutableListOf<ConfigEntry>()
    lines.forEach {
        val parts = it.split(";")
        // Lines such as "a;b" or "a;b;c;d" are logged and skipped, while "a;b;" is kept with an
        // empty value.
        if (parts.size != 3) {
            Log.i("RemoteConfigManager", "Bad props, will ignore $it")
        } else {
            val section = parts[0].trim()
            val setting = parts[1].trim()
            val value = parts[2].trim()
            configEntries.add(ConfigEntry(section, setting, value))
        }
    }

    return Config(configEntries)
}
