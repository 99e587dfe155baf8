/*
 * Registers the app with a remote service at most once per install, and offers token and device-id
 * helpers. register checks the configured platform and passes the app's own package name to
 * registerWithPackagename. That method checks a stored flag, then launches a coroutine on this
 * object's scope that fetches a token, calls the cloud registration and saves success in the
 * preferences. The stored flag is the shared state that stops further attempts.
 */
package com.renratia.life.world

import android.content.Context
import com.renratia.TocaConfiguration
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WorldNativeBridge {

    /**
     * Every launch and withContext in this object runs on this scope, so registerWithPackagename
     * returns before its launched work finishes.
     */
    private val scope  = StandaloneCoroutineScope()
    val TAG: String                                        = WorldNativeBridge::class.java.simpleName
    var CONTENT_PROVIDER_NAME                              = "LifeContentProvider"
        private set

    fun register( context: Context ) {

        // Any platform value other than these two ends the call with only a log line, so no token
        // is requested.
        if ( TocaConfiguration.platform != TocaConfiguration.Platform.GooglePlay
                                                && TocaConfiguration.platform != TocaConfiguration.Platform.Kindle
           ) {
            log(TAG, "Unknown Platform (${TocaConfiguration.platform}), will not register")
            return // Play or Kindle only, please
        }

        val packageName = context.packageName
        registerWithPackagename( context, packageName )
    }

    fun registerWithPackagename( context: Context, bundleId: String ) {


        val prefs = getLifePrefs(context)
        // Once this preference is true, no later call sends another registration, even if the
        // bundle id differs. A successful registration below sets it.
        if ( prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false) ) {
            log(TAG, "App has already registered on server, will not register on server again")
            return
        }

        scope.launch {
            val retrievedToken = withContext(scope.coroutineContext) { requestToken(context) }
            // An empty token stops this attempt without setting the flag, so a later call starts
            // over.
            if ( retrievedToken.isEmpty() ) {
                log(TAG, "register() -> Cannot register, failed to get valid token. Token was empty.")
                return@launch
            }

            log(TAG, "register() -> Registering Standalone ${context.packageName} on Life api")
            val success = withContext(scope.coroutineContext) {
                                registerInCloud(
                                    context,
                                    retrievedToken,
                                    bundleId,
                                    true
                                )
                            }
            log(TAG, "register() -> Using science to measure the success rate on API registration -> $success")
            // A failed registration leaves the flag unset, so the next registerWithPackagename
            // call retries from the token step.
            if ( success ) {
                prefs.edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun getDeviceId( context: Context ) : String {
        return obscureDeviceId(context)
    }

    suspend fun getToken( context: Context ) : String {
        log(TAG,"getToken()")
        return withContext(scope.coroutineContext) { requestToken(context, false) }
    }

    fun setToken( token: String, context: Context ) {
        log(TAG, "setToken()")
        setTokenWithContext( token, context )
    }
}
