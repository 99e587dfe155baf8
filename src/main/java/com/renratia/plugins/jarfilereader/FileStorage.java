/*
 * Supplies file contents as byte arrays from two sources: the APK's assets folder, opened through
 * the activity's AssetManager, and the main expansion zip located by the Play expansion support
 * library. A lazily created singleton holds the opened expansion zip so later reads reuse it. If
 * opening fails, the field stays null and the next read tries again. Both readers copy their
 * stream into memory in 1024-byte chunks, close their streams in finally, and return null instead
 * of throwing on a read failure.
 */
package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorage {
    private final static String TAG = "FileStorage";
    private static FileStorage instance;
    private ZipResourceFile expFile = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static FileStorage getInstance() {
        if (instance == null) {
            instance = new FileStorage();
        }

        return instance;
    }

    private ZipResourceFile getExpansionFile() {
        if (expFile == null) {
            try {
                // Asks for the main expansion file matching the installed version code, with patch
                // version 0.
                expFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, getVersionCode(), 0);
            } catch (IOException e) {
                Logging.logError(TAG, "Exception while getting Expansion file for version: " + getVersionCode(), e);
            }
        }
        return expFile;
    }
    /**
     * Tries to read file from the APK.
     *
     * @param assetPath Path to the file, relative to the assets folder.
     *
     * @return Byte array with file content, or null on failure.
     */
    byte[] readFileFromApk(final String assetPath) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream  = null;
        byte[] value = null;

        try {
            // assetPath is relative to the assets folder, e.g. "data/a.bin". A missing asset
            // surfaces as an IOException caught below, giving null.
            inputStream = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(assetPath));

            try {
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;

                // read returns -1 at end of stream; only the len bytes actually filled are copied
                // out of the buffer.
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }

                outputStream.flush();
                value = outputStream.toByteArray();
            } catch (IOException e) {
                Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
                value = null;
            }
        } catch (IOException e) {
            Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
            value = null;
        } finally {

            // Runs on both success and failure. A close error on the input is ignored because
            // value is already set or null by then.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // nothing to worry about
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Logging.logError(TAG, "OutputStream of tempfile FAILED to close", ex);
                }
            }
        }

        return value;
    }

    /**
     * Tries to read file from the expansion file.
     *
     * @param assetPath Path to the file, relative to the assets folder.
     *
     * @return Byte array with file content, or null on failure.
     */
    byte[] readFileFromExpansionFile(final String assetPath) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream  = null;
        byte[] value = null;

        // Expansion zip entries are looked up with an "assets/" prefix, so "data/a.bin" is read as
        // "assets/data/a.bin".
        String expPath = "assets/" + assetPath;

        if (getExpansionFile() != null) {
            try {
                inputStream = getExpansionFile().getInputStream(expPath);
                // A missing entry yields a null stream. Turning it into an IOException routes it
                // through the same logging and null result as a read error.
                if (inputStream == null) {
                    throw new IOException(expPath + " is not in the expansion file");
                }

                try {
                    outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }

                    outputStream.flush();
                    value = outputStream.toByteArray();
                    Logging.log(TAG, "File read: " + (value != null ? value.length : "null") + " bytes.");
                    // Returning here still runs the finally block below, so both streams are
                    // closed before the bytes reach the caller.
                    return value;
                } catch (IOException e) {
                    Logging.logError(TAG, "Exception while trying to read " + expPath + " from expansion file.", e);
                    value = null;
                }
            } catch (IOException e0) {
                value = null;
                Logging.logError(TAG, "Exception while trying to read " + expPath + " from expansion file.", e0);
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // nothing to worry about
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                        // nothing to worry about
                    }
                }
            }

        }

        // Reached only on failure: either no expansion zip could be opened, or an exception left
        // value null.
        Logging.log(TAG, "readFileFromExpansionFile(" + expPath + ") -> Returning null " );
        return value;
    }

    /**
     * Returns the installed package's versionCode, or 0 if the lookup throws.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {

        }

        return versionCode;
    }
}
