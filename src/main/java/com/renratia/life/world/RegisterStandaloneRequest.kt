/*
 * Standalone registration body in which only productId must be given.
 */
package com.renratia.life.world

data class RegisterStandaloneRequest(
    val productId: String,
    val applicationId: String = "com.renratia.tocalifeworld",
    val store: String = "toca"
)
