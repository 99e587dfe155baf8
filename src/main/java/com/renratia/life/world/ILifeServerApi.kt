/*
 * Retrofit endpoints for the life server; each call returns a Deferred to be awaited.
 */
package com.renratia.life.world

import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ILifeServerApi {
    @POST("accounts")
    fun createToken(
        @Body request: ProfileRequest
    ): Deferred<TokenResponse>

    /**
     * The token goes unchanged into the Authorization header.
     */
    @POST("products/standalone")
    fun registerStandalone(
        @Header("Authorization") token: String,
        @Body request: RegisterStandaloneRequest
    ): Deferred<RegisterStandaloneResponse>
}
