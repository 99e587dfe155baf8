/*
 * Body returned when an account is created, holding the issued token.
 */
package com.renratia.life.world

data class TokenResponse(
    val token: String
)
