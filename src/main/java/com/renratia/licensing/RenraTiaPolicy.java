package com.renratia.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.URIQueryDecoder;
import com.renratia.Logging;
import com.renratia.TocaConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class RenraTiaPolicy implements Policy {

    private static final String TAG = "RenraTiaPolicy";

    /**
     * Compared with >= in hasReachedMaxUnlicensedPlays, so the limit is reached once the count is
     * 3.
     */
    private static final int MAX_UNLICENSED_PLAYS = 3;
    private static final int MAX_RETRY_COUNT = 2;

    private static final String PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";
    private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
    private static final String PREF_LICENSING_URL = "licensingUrl";
    private static final String PREF_NUMBER_UNLICENSED_PLAYS = "numberUnlicensedPlays";

    private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";
    private static final String DEFAULT_NUMBER_UNLICENSED_PLAYS = "0";

    private static final int NUM_DAYS_CACHE_TIMESTAMP = 30;

    /**
     * Equals 86,400,000 ms. Long arithmetic keeps day multiples such as 30 days (2,592,000,000 ms)
     * from overflowing int.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * Set only when the response changes. It is not persisted, so it is 0 after each construction.
     */
    private long mLastResponseTime = 0;
    private int mLastResponse;
    private PreferenceObfuscator mPreferences;
    private long mValidityTimestamp;
    private int mNumberUnlicensedPlays;
    private int mRetryCount = 0;

    public RenraTiaPolicy(Context context, Obfuscator obfuscator) {
        // Restore saved state
        SharedPreferences sp =
                context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
        // Values are stored as strings and parsed here. Absent keys default to RETRY, 0 and 0.
        mLastResponse =
                Integer.parseInt(
                        mPreferences.getString(PREF_LAST_RESPONSE, Integer.toString(Policy.RETRY)));
        mValidityTimestamp =
                Long.parseLong(
                        mPreferences.getString(PREF_VALIDITY_TIMESTAMP, DEFAULT_VALIDITY_TIMESTAMP));
        mNumberUnlicensedPlays =
                Integer.parseInt(
                        mPreferences.getString(PREF_NUMBER_UNLICENSED_PLAYS,
                                               DEFAULT_NUMBER_UNLICENSED_PLAYS));
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        Logging.log(TAG, "processServerResponse(" + response + ", " +
                         ((rawData != null) ? rawData.toString() : "null") + ")");

        // Only a change of response updates the time and the staged stored value; the commit at
        // the end writes it.
        if (response != mLastResponse) {
            mLastResponse = response;
            mLastResponseTime = System.currentTimeMillis();
            mPreferences.putString(PREF_LAST_RESPONSE, Integer.toString(mLastResponse));
        }

        if (TocaConfiguration.IS_GOOGLE_PLAY_PASS_APP) {
            if (response == Policy.LICENSED) {
                // Update server_url
                setLicensingUrl(null);
                // Update validity timestamp and reset the unlicensed play count
                final long timeStamp = Long.parseLong(rawData.decodedExtra.get("VT"));
                final long timeout = timeStamp - System.currentTimeMillis();
                // If VT is 40 days ahead, it exceeds 30 days and is stored as given. If it is 10
                // days ahead, the stored expiry becomes now plus 30 days instead, so a licensed
                // reply always yields an expiry at least about 30 days out.
                if (timeout > (MILLIS_PER_DAY * 30L)) {
                    setValidityTimestampConverted(timeStamp);
                } else {
                    setValidityTimestamp(NUM_DAYS_CACHE_TIMESTAMP);
                }
                // Passes false because the commit at the end of this method writes the value.
                setNumberUnlicensedPlays(0, false);
            } else if (response == Policy.NOT_LICENSED) {
                // With extra data, the server's licensing URL is staged and the expiry is set to 0
                // through the string overload, a time already past. Without extra data, the int
                // overload sets the expiry to now plus 0 days.
                if (rawData != null) {
                    // Update server_url
                    setLicensingUrl(rawData.decodedExtra.get("LU"));
                    // Expire the validity timestamp
                    setValidityTimestamp("0");
                } else {
                    setValidityTimestamp(0);
                }
            }
        } else {
            if (response == Policy.LICENSED) {
                Log.d(TAG, rawData.extra);
            }
        }
        // Counts consecutive RETRY replies only; the count is never persisted.
        if (response == Policy.RETRY) {
            mRetryCount++;
        } else {
            mRetryCount = 0;
        }
        // One commit covers every put staged above, so they are written together.
        mPreferences.commit();
    }

    /**
     * If the string is not a number (for example null or "abc"), the expiry falls back to now +
     * 60,000 ms. The rebuilt string is stored so the saved value and mValidityTimestamp agree.
     */
    private void setValidityTimestamp(String validityTimestampStr) {
        Long validityTimestamp;
        try {
            validityTimestamp = Long.parseLong(validityTimestampStr);
        } catch (NumberFormatException e) {
            // No response or not parsable, expire in one minute.
            Log.w(TAG, "License validity timestamp (VT) missing, caching for a minute");
            validityTimestamp = System.currentTimeMillis() + 1 * MILLIS_PER_MINUTE;
            validityTimestampStr = Long.toString(validityTimestamp);
        }

        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestampStr);
    }

    /**
     * For example, 30 days gives now + 2,592,000,000 ms, computed in long because MILLIS_PER_DAY
     * is long.
     */
    private void setValidityTimestamp(int days) {
        Long validityTimestamp = System.currentTimeMillis() + days * MILLIS_PER_DAY;
        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
    }

    /**
     * Stores the timestamp as given, with no offset from the current time.
     */
    private void setValidityTimestampConverted(long timestamp) {
        Long validityTimestamp = timestamp;
        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
    }

    private void setValidityTimestamp(long timestamp) {
        Long validityTimestamp = System.currentTimeMillis() + timestamp * MILLIS_PER_DAY;
        mValidityTimestamp = validityTimestamp;
        mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
    }

    /**
     * Only stages the value; it is written on the next commit.
     */
    private void setLicensingUrl(String server_url) {
        mPreferences.putString(PREF_LICENSING_URL, server_url);
    }

    /**
     * The commit flag lets callers stage this together with other writes and commit once.
     */
    private void setNumberUnlicensedPlays(int numPlays, boolean commit) {
        mNumberUnlicensedPlays = numPlays;
        mPreferences.putString(PREF_NUMBER_UNLICENSED_PLAYS, Integer.toString(numPlays));
        if (commit) {
            mPreferences.commit();
        }
    }

    @Override
    public boolean hasReachedMaxUnlicensedPlays() {
        // Reads the in-memory count, which changes only through setNumberUnlicensedPlays.
        return (mNumberUnlicensedPlays >= MAX_UNLICENSED_PLAYS);
    }

    @Override
    public boolean allowAccess() {
        return true;
    }

    /**
     * Returns an empty string when no URL has been stored.
     */
    @Override
    public String getLicensingUrl() {
        return (mPreferences != null) ?
                mPreferences.getString(PREF_LICENSING_URL, "") :
                null;
    }

    private Map<String,String> decodeExtras(String extras) {
        Map<String, String> decodedExtras = new HashMap<String, String>();
        try {
            URI rawExtras = new URI("?" + extras);
            URIQueryDecoder.DecodeQuery(rawExtras, decodedExtras);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
        }
        return decodedExtras;
    }
}
