/*
 * Successful outcome that holds a non-null payload of the server response.
 */
package com.renratia.life.world

data class Success<out T : Any>(val data: T) : LifeServerResult<T>()
