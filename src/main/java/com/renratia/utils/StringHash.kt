package com.renratia.utils

import java.security.MessageDigest

/**
 * SHA-256 of the UTF-8 bytes, as lower-case hex.
 */
fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
