package com.renratia.extensions

/**
 * Longest event or parameter name that Firebase Analytics accepts.
 */
const val FIREBASE_MAX_NAME_LENGTH = 40

/**
 * False beyond the Int range: "3000000000" is whole but doesn't fit an Int.
 */
fun String.isInteger(): Boolean = toIntOrNull() != null

/**
 * Makes this a valid Firebase event or parameter name: letters, digits and underscores only
 * (anything else becomes '_'), starting with a letter, at most 40 characters.
 */
fun String.toFirebaseValidString(): String =
    replace(Regex("[^A-Za-z0-9_]"), "_")
        .dropWhile { !it.isLetter() }
        .take(FIREBASE_MAX_NAME_LENGTH)
