/*
 * Builds one Retrofit client for the life server from a base URL read from resources, then exposes
 * suspend calls that await the server's deferred responses. Each call returns Success with the
 * response body or Failure with the caught exception instead of throwing.
 */
package com.renratia.life.world

import android.content.Context
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.renratia.utils.ResourceUtil
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class LifeRepository(context: Context) {
    val baseurl: String = ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY) + "/"
    /**
     * This is assigned once in init, so building the whole HTTP stack happens when the repository
     * is constructed.
     */
    val client: ILifeServerApi

    init {

        val httpClient = OkHttpClient.Builder()
            .build()

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseurl)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(httpClient)
            .build()

        this.client = retrofit.create(ILifeServerApi::class.java)
    }

    companion object {
        private val TAG = LifeRepository::class.java.simpleName
    }

    suspend fun createAccount(
        name: String,
        email: String,
        password: String,
        deviceId: String
    ): LifeServerResult<TokenResponse> {
        // Any exception thrown while creating or awaiting the call becomes a Failure rather than
        // reaching the caller.
        return try {
            val tokenDeferred = client.createToken(ProfileRequest(name, email, password, deviceId))
            Success(tokenDeferred.await())
        } catch (e: Exception) {
            Failure(e)
        }
    }


    suspend fun registerStandalone(token: String, productId: String) : LifeServerResult<RegisterStandaloneResponse> {
        return try {
            // The raw token is sent with a "Bearer " prefix.
            val response = client.registerStandalone("Bearer $token", RegisterStandaloneRequest(productId))
            Success(response.await())
        } catch (e: Exception) {
            log(TAG, "registerStandalone() failed with ${e.message}")
            Failure(e)
        }
    }
}

// Runs the call and wraps any exception in a Failure carrying an IOException with the given message.
suspend fun <T> safeApiCall(call: suspend () -> LifeServerResult<T>, errorMessage: String): LifeServerResult<T> {
    return try {
        call()
    } catch (e: Exception) {
        Failure(IOException(errorMessage, e))
    }
}
