/*
 * Server reply to registerStandalone, carrying a status and a purchase identifier.
 */
package com.renratia.life.world

data class RegisterStandaloneResponse(
    val status: String,
    val purchaseId: String
)
