package com.renratia.utils

/**
 * One "section;setting;value" line of a config file.
 */
data class ConfigEntry(val section: String, val setting: String, val value: String)

/**
 * The entries of a config file, in file order.
 */
data class Config(val entries: List<ConfigEntry>)
