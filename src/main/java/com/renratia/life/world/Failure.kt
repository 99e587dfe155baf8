/*
 * Carries the exception from a failed life server call.
 */
package com.renratia.life.world

data class Failure(val exception: Exception) : LifeServerResult<Nothing>()
