/*
 * Sealed base type for server call outcomes, subclassed here by Success.
 */
package com.renratia.life.world

sealed class LifeServerResult<out T> {

}
