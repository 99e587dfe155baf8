/*
 * Account-creation payload that createAccount passes to the createToken call.
 */
package com.renratia.life.world

import java.io.Serializable

data class ProfileRequest(
    val name: String,
    val email: String,
    val password: String,
    val deviceId: String
) : Serializable
