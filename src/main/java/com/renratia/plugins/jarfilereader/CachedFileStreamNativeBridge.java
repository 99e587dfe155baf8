/*
 * Reads a named asset's bytes for a caller. It takes them from the app's main expansion (.obb)
 * file when that file exists on external storage, and from the APK's assets otherwise. ReadFile
 * first trims the path to its part after the assets folder. It then asks usesExpansionFile, whose
 * path expansionFilePath computes once and caches in static fields. Finally it hands the trimmed
 * path to the FileStorage singleton, which returns the bytes or null.
 */
package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;
import android.os.Environment;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CachedFileStreamNativeBridge {
    private static final String TAG = "CachedFileStreamNativeBridge";
    private static String expansionPath;
    private static boolean shouldCheckForExpansionFile = true;
    private static Object lock = new Object();

    private void unlock(String password) {
        Logging.log(TAG, String.format("unlock(%s)", password));
    }

    private Map<String, Boolean> getAppStatuses(String[] identifiers) {
        return new HashMap<>();
    }

    private static String cleanPathJunk(final String value) {
        String result = value;
        if (result.indexOf("/assets") > 0) {
            result = result.substring(result.indexOf("/assets") + "/assets/".length());
        }

        return result;
    }

    /**
     * Null from either FileStorage reader is passed straight back, so callers must handle a
     * missing or unreadable file.
     */
    public static byte[] ReadFile(final String filepath) {
        String cleanedPath = cleanPathJunk(filepath);
        Logging.log(TAG, "NativeBridge.ReadFile(" + cleanedPath + ")");
        byte[] raw;
        if (usesExpansionFile()) {
            Logging.log(TAG, "Reading file " + cleanedPath + " directly from expansion file.");
            raw = FileStorage.getInstance().readFileFromExpansionFile(cleanedPath);
        } else {
            Logging.log(TAG, "Reading file " + cleanedPath + " directly from apk file.");
            raw = FileStorage.getInstance().readFileFromApk(cleanedPath);
        }

        return raw;
    }

    /**
     * The lookup runs at most once per process, and concurrent callers wait for it; a failed
     * lookup or unmounted storage leaves the path null for good.
     */
    private static synchronized String expansionFilePath() {
        if (shouldCheckForExpansionFile) {
            shouldCheckForExpansionFile = false;
            synchronized (lock) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);

                        // Builds "main.<versionCode>.<package>.obb", e.g.
                        // "main.12.com.example.app.obb".
                        String file = String.format("main.%s.%s.obb",
                                packageInfo.versionCode, UnityPlayer.currentActivity.getPackageName());

                        // Produces e.g. "<external
                        // storage>/Android/obb/com.example.app/main.12.com.example.app.obb".
                        expansionPath = String.format("%s/Android/obb/%s/%s", Environment.getExternalStorageDirectory()
                                .getAbsolutePath(), UnityPlayer.currentActivity.getPackageName(), file);

                    } catch (Exception e) {
                        Logging.logError(TAG, "Exception while loooking up expansion file name: " + e.getMessage(), e);
                    }
                }
            }
        }

        return expansionPath;
   }

   private static boolean usesExpansionFile() {
       // The second call returns the cached path. The existence check runs on every call, so an
       // .obb that appears later is picked up.
       return expansionFilePath() != null && new File(expansionFilePath()).exists();
   }
}
