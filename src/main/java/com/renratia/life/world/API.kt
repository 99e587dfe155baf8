/*
 * Gets and shares an account token for the life server, and registers the app with it.
 * requestToken first looks in private SharedPreferences, then asks the content providers of
 * installed apps signed with the same certificate, and only then creates a server account. Every
 * token it finds or creates is written back to those preferences. setTokenWithContext pushes a
 * token out to the same-signed providers, and registerInCloud fetches a new token after a 401. The
 * one private preferences file also holds the device id and the cached platform.
 */
package com.renratia.life.world

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.Settings
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.utils.ResourceUtil
import retrofit2.HttpException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
/**
 * Name of the private SharedPreferences file that getLifePrefs opens for the token, device id and
 * platform keys.
 */
const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val TAG = "com.renratia.life.API"
const val PREFS_PLATFORM_KEY = "life_platform"


/**
 * The default bundleId is empty for a null context, which the null check below then turns into false.
 */
suspend fun registerInCloud(context: Context?, token: String, bundleId: String = context?.packageName ?: "", retryOnUnauthorized: Boolean = false) : Boolean {
    return if (context == null) {
        log(TAG,"Cannot register in cloud because context is null.")
        false
    } else if (token.isEmpty()) {
        log(TAG,"Failed to login to service. Have no token, aborting request.")
        false
    } else {
        val repository = LifeRepository(context)
        // Returns true only on Success; every Failure path yields false, even when a new token was
        // fetched.
        when (val result =
            repository.registerStandalone(token, bundleId)) {
            is Success -> {
                log(TAG,"Standalone register app for $bundleId, result: $result")
                true
            }
            is Failure -> {
                log(TAG,"Standalone register app for $bundleId, result: $result")
                // A token the server calls unknown (401) is replaced by a new account's token so the
                // next attempt can succeed; retryOnUnauthorized is not consulted.
                if ((result.exception as? HttpException)?.code() == 401) requestToken(context, true)
                false
            }
        }
    }
}

/**
 * Get current account token
 *
 * @return string with token or empty string if token was not available
 */
suspend fun requestToken(context: Context, forceRefresh: Boolean = false) : String {
    log(TAG,"requestToken(context, $forceRefresh)")

    // With forceRefresh both local lookups are skipped and the server is asked for a new account
    // straight away.
    if(!forceRefresh) {
        log(TAG,"requestToken() -> Looking for token in private storage")

        val lifePrefs = getLifePrefs(context)
        val token = lifePrefs.getString(LIFE_SERVER_TOKEN_KEY, "")!!
        if (token.isNotEmpty()) {
            return token
        }

        log(TAG,"requestToken() -> Looking for token in other life apps")
        val packages = context.packageManager.getInstalledPackages(
            PackageManager.GET_PROVIDERS
        )
        // map is eager, so every package that declares providers is queried before any result is
        // picked; a package with no matching provider gives an empty string.
        val stringValues = packages.mapNotNull { it.providers }.map { providerInfoArray ->
            log(TAG,"Will check providerinfos for legit contentprovider..")
            try {
                // first throws NoSuchElementException when no provider in the package has the
                // bridge authority and a matching signature; the catch below turns that, and any
                // query failure, into an empty string.
                val providerInfo = providerInfoArray.first() {
                    it?.authority?.contains(WorldNativeBridge.CONTENT_PROVIDER_NAME) == true &&
                        hasMatchingSignature(context, it.packageName)
                }
                log(TAG,"Fetching token from ${providerInfo.authority}")
                val cursor = context.contentResolver.query(
                    Uri.parse("content://" + providerInfo.authority + "/token"),
                    null,
                    null,
                    null,
                    null
                )

                // Reads column 0 of the first row and closes the cursor; a null or empty cursor
                // gives the empty default.
                getStringValue(
                    cursor,
                    ""
                )
            } catch (e: Exception) {
                ""
            }
        }

        // The first non-empty token wins, in the order getInstalledPackages returned the packages,
        // and it is cached so the next call returns at the preferences check.
        stringValues.firstOrNull { it.isNotEmpty() }?.let {
            getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, it).apply()
            return it
        }

        log(TAG,"requestToken() -> No token found locally, will request token from server.")
    }

    val repository = LifeRepository(context)
    // The hashed device id is sent with the account request; the name is fixed as Default and the
    // other two fields are empty.
    val deviceId = obscureDeviceId(context)
    return when (val result =
        repository.createAccount("Default", "", "", deviceId)) {
        is Success -> {
            log(TAG,"requestToken() -> Did get token from server, will store it.")
            getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, result.data.token).apply()
            // Writes the preferences again, then pushes the new token to every same-signed
            // provider so other apps can reuse it.
            setTokenWithContext(result.data.token, context)
            result.data.token
        }
        is Failure -> {
            // Failure returns an empty string rather than throwing, so callers must check for
            // empty.
            log(TAG,"requestToken() -> Failure while fetching token from server. ${result.exception.message}")
            ""
        }
    }
}

fun setTokenWithContext(token: String, context: Context) {
    getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
    val packages = context.packageManager.getInstalledPackages(
        PackageManager.GET_PROVIDERS
    )

    // Unlike requestToken, every matching provider in a package is updated, not just the first.
    packages.mapNotNull { it.providers }.forEach { providerInfoArray ->
        providerInfoArray.filter {
            it.authority != null && it.authority.contains(WorldNativeBridge.CONTENT_PROVIDER_NAME) &&
                hasMatchingSignature(context, it.packageName)
        }.forEach { providerInfo ->
            try {
                log(WorldNativeBridge.TAG, "Propagating token to provider Auth: ${providerInfo.authority}, Name: ${providerInfo.name}, Package: ${providerInfo.packageName}")
                val values = ContentValues(1)
                values.put("token", token)

                // The empty selection and argument array leave the choice of row to the provider;
                // only the token column is sent.
                context.contentResolver.update(
                    Uri.parse("content://" + providerInfo.authority + "/token"),
                    values,
                    "",
                    arrayOf()
                )
            } catch (e: Exception) {
                // A failing provider is logged and skipped, so the rest still receive the token.
                Logging.logError(
                    WorldNativeBridge.TAG, "Failed to update token for provider with authority: ${providerInfo.authority}, name: ${providerInfo.name}, package: ${providerInfo.packageName}: ${e.message}"
                )
            }
        }
    }

}

private fun hasMatchingSignature(context: Context, packageName: String?): Boolean {
    if (packageName == null) {
        return false
    }
    // SIGNATURE_MATCH needs both packages installed and signed with the same certificates; any
    // other result, such as a missing package, counts as no match.
    return context.packageManager.checkSignatures(context.packageName, packageName) == PackageManager.SIGNATURE_MATCH
}

/**
 * Takes ownership of the cursor: it is closed before return whether or not a row was found.
 */
private fun getStringValue(cursor: Cursor?, def: String): String {
    if (cursor == null) {
        return def
    }
    var value = def
    if (cursor.moveToFirst()) {
        value = cursor.getString(0)
    }
    cursor.close()
    return value
}

/**
 * Column 0 of the first row is true only when it holds 1, so 0 or 2 give false; the cursor is
 * closed, and a null cursor gives def.
 */
private fun getBooleanValue(cursor: Cursor?, def: Boolean): Boolean {
    if (cursor == null) {
        return def
    }
    var value = def
    if (cursor.moveToFirst()) {
        value = (cursor.getInt(0) == 1)
    }
    cursor.close()
    return value
}

/**
 * Throws a plain Exception for a null context, so callers that may hold null must check first, as
 * registerInCloud does.
 */
fun getLifePrefs(context: Context?): SharedPreferences {
    if (context == null) {
        throw Exception("Failed to get life shared preferences")
    }

    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

@Throws(NoSuchAlgorithmException::class)
fun obscureDeviceId(context: Context): String {
    val lifePrefs = getLifePrefs(context)
    var obscuredAndroidId = ""

    // A non-empty stored device id is returned as is, without hashing.
    if (lifePrefs.getString(LIFE_SERVER_DEVICEID, "")!!.isNotEmpty()) {
        return lifePrefs.getString(LIFE_SERVER_DEVICEID, "")!!
    }

    // Otherwise ANDROID_ID is hashed with SHA-1, so the raw id is not what gets returned, and the
    // same device gives the same hash on each call.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val messageDigest = MessageDigest.getInstance("SHA1")
    messageDigest.reset()
    messageDigest.update(androidId.toByteArray(charset("UTF-8")))
    val byteData = messageDigest.digest()
    for (b in byteData) {
        // The unsigned byte plus 256 is 0x100..0x1FF, and dropping the first hex digit leaves two
        // zero-padded digits, e.g. -1 -> 0x1ff -> "ff", 10 -> 0x10a -> "0a". A SHA-1 digest
        // yields 40 hex characters.
        obscuredAndroidId += Integer.toString((b.toInt() and 0xff) + 256, 16).substring(1)
    }
    return obscuredAndroidId
}

fun getCurrentPlatform(context: Context) : TocaConfiguration.Platform {
    val cachedPlatform = getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")!!

    // A stored name is turned back into the enum. An unknown name makes valueOf throw, which is
    // logged and falls through to recompute and overwrite it; an empty cache and a stale name both
    // reach TocaConfiguration.init.
    if (cachedPlatform.isNotEmpty()) {
        try {
            return TocaConfiguration.Platform.valueOf(
                getLifePrefs(
                    context
                ).getString(PREFS_PLATFORM_KEY, "")!!
            )
        } catch (ex: Exception) {
            log(TAG, "Failed to parse platform")
        }
    }

    TocaConfiguration.init(context)
    val platform = TocaConfiguration.platform

    // Stores the platform's toString for valueOf above to parse on later calls.
    getLifePrefs(context).edit().putString(PREFS_PLATFORM_KEY, platform.toString()).apply()

    return platform
}

fun getLifeBaseUrl(context: Context): String {
    // The base URL is looked up through ResourceUtil under LIFE_SERVER_URL_KEY, not read from the
    // preferences file.
    return ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)
}
