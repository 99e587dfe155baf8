/*
 * Static entry points that Unity calls for three tasks. Key/value data is stored through the
 * FileStorage singleton. Other installed apps are launched, with a state string handed over
 * through FileStorage before the launch. Asset files are located and read. For asset access, a
 * copy in local storage is used first. After that comes the expansion (.obb) file if one exists on
 * external storage, and otherwise the apk's assets. The expansion path is worked out once and
 * cached, and usesExpansionFile() gates each asset path on it. Copies extracted to storage are
 * replaced when isUpdated() finds a new versionCode or a file older than the last install or
 * update.
 */
package com.renratia.plugins.apptoapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

public class NativeBridge {
    private static final String TAG = NativeBridge.class.getSimpleName();
    /**
     * Meta-data key read from another package's manifest to get its version number.
     */
    private static final String PLAYSET_VERSION_METADATA_KEY = "com.renratia.playset.version";
    /**
     * JumpTo launches this class name inside the target package, so the target must declare an
     * activity with exactly this name.
     */
    private static final String STARTING_ACTIVITY = "com.renratia.activity.RenraTiaMainActivity";
    /**
     * Stays null until the lookup in expansionFilePath succeeds. It also stays null if external
     * storage was not mounted at that moment.
     */
    private static String _expansionPath = null;

    public static void Save(String key, String data) {
        FileStorage.getInstance().save(key, data);
    }

    public static String Load(String key) {
        return FileStorage.getInstance().load(key);
    }

    public static void Delete(String key) {
        FileStorage.getInstance().delete(key);
    }

    public static int GetPlaysetVersion(String packageName) {
        ApplicationInfo applicationInfo;
        int version = 0;

        try {
            PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
            // GET_META_DATA is needed here, or metaData would not be filled in.
            applicationInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packageName + " is NOT installed");
            // A package that is not installed reports version 0.
            return version;
        }
        // A package without meta-data, or without the key, yields 0, matching the not-installed
        // result.
        version = applicationInfo.metaData == null ? 0 : applicationInfo.metaData.getInt(PLAYSET_VERSION_METADATA_KEY, 0);
        return version;
    }

    public static void JumpTo(String packageName, String state) {
        // Checked first so that launching a missing package returns quietly instead of failing in
        // startActivity.
        if (!isAppInstalled(packageName)) {
            Log.v(TAG, packageName + " is NOT installed!");
            return;
        }

        FileStorage.getInstance().JumpTo(state);
        Intent sIntent = new Intent();
        sIntent.setComponent(new ComponentName(packageName, STARTING_ACTIVITY));
        UnityPlayer.currentActivity.startActivity(sIntent);
    }

    public static String ShouldTransitionToScene() {
        return FileStorage.getInstance().ShouldTransitionToScene();
    }

    public static String GetNativeVersion() {
        String nativeVersion = "NoVersionFound";
        try {
            nativeVersion = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "FAILED to get NativeVersion");
        }
        return nativeVersion;
    }

    public static String GetBundleIdentifier() {
        return UnityPlayer.currentActivity.getPackageName();
    }

    // Checks local storage first, then the expansion file or the apk assets
    public static boolean FileExists(String fileName, String assetBundleUri) {
        // Strips any leading path up to and including "/assets/", so a full apk path and a plain
        // asset name are checked the same way.
        fileName = cleanPathJunk(fileName);
        Logging.log(TAG, "NativeBridge.FileExists(" + fileName + ")");
        boolean fileExistsResult;
        // The local copy made by an earlier extraction is checked before the expansion file or the
        // apk.
        File file = new File(FileStorage.getAssetBundlePath(assetBundleUri, fileName));
        if(file.exists()){
            fileExistsResult = true;
            Logging.log(TAG, "File existed in internal storage already . (Path: " + FileStorage.getAssetBundlePath(assetBundleUri, fileName) + ")");
        }else{
            try {
                if(usesExpansionFile()) {
                    Logging.log(TAG, "Uses expansion file.");
                    fileExistsResult = FileStorage.getInstance().fileExistsInExpansionFile(fileName);
                    Logging.log(TAG, "Check for file existence in expansion file for path: " + fileName + ". Returns: " + fileExistsResult);
                }else{
                    Logging.log(TAG, "Not using expansion file. Yay!");
                    // AssetManager.list lists one directory, so the name is split first. For
                    // example, "bundles/ui" lists "bundles" and looks for "ui".
                    if(fileName.contains("/")) {
                        String actualFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        String dir = fileName.substring(0, fileName.lastIndexOf("/"));
                        String[] files = UnityPlayer.currentActivity.getResources().getAssets().list(dir);
                        fileExistsResult = Arrays.asList(files).contains(actualFileName);
                    }else{
                        // A name without a slash is looked up among the top-level asset entries.
                        String[] files = UnityPlayer.currentActivity.getResources().getAssets().list("");
                        fileExistsResult = Arrays.asList(files).contains(fileName);
                    }
                }
            }catch(Exception e){
                // Any failure, such as a null listing or an I/O error, counts as the file not
                // existing.
                Logging.logError(TAG, "Exception while checking assets for " + fileName, e);
                fileExistsResult = false;
            }
        }
        return fileExistsResult;
    }

    private static String cleanPathJunk(String fileName) {
        // The "> 0" test leaves a name that begins with "/assets" unchanged. For example,
        // "/x/base.apk!/assets/bundles/ui" has "/assets" at index 12. Skipping 8 more characters
        // for "/assets/" gives "bundles/ui".
        if(fileName.indexOf("/assets") > 0){
            return fileName.substring(fileName.indexOf("/assets") + "/assets/".length());
        }
        return fileName;
    }

    public static byte[] ReadAllFile(String relativePath, String assetBundleURL, boolean isUrl) {
        relativePath = cleanPathJunk(relativePath);
        Logging.log(TAG, "NativeBridge.ReadAllFile(" + assetBundleURL + ", " + relativePath + ", " + isUrl + ")");
        byte[] returnVal = null;
        String path;

        if (isUrl) {
            // Keeps the last slash, so "bundles/ui" becomes "/ui", and a name without a slash is
            // kept whole. This is the same destination name that extractAssets derives, so the
            // extracted copy is found.
            path = FileStorage.getAssetBundlePath(assetBundleURL, relativePath.substring(Math.max(0, relativePath.lastIndexOf("/"))));
            File f = new File(path);

            Logging.log(TAG, "Extracting assets to internal storage");

            // Extraction happens only when no local copy exists yet.
            if (!f.exists()) {
                String res = extractAssets(relativePath, assetBundleURL);
                Logging.log(TAG, "extractAssets returns: " + res);
            }

            Logging.log(TAG, "Files extracted. Reading bytes form internal storage. File exist: " + new File(path).exists());
            returnVal = FileStorage.getInstance().readBytes(path);
        }else{
            // Non-URL reads come straight from the expansion file or the apk, without making a
            // local copy.
            if(usesExpansionFile()) {
                Logging.log(TAG, "Reading file " + relativePath + " directly from expansion file.");
                returnVal = FileStorage.getInstance().readFileFromExpansionFile(relativePath);
            }else{
                Logging.log(TAG, "Reading file " + relativePath + " directly from apk file.");
                returnVal = FileStorage.getInstance().readFileFromApk(relativePath);
            }
        }

        return returnVal;
    }

    /**
     * Returns true once per new versionCode and stores it right away, and for any file written
     * before the app was last installed or updated, so every stale file is deleted.
     */
    private static Boolean isUpdated(File file) {
        try {
            Context context = UnityPlayer.currentActivity;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int versionCode = packageInfo.versionCode;
            // The stored default of -1 means any first check counts as an update. For example,
            // with 12 stored and a current value of 13, it writes 13 and returns true. The next
            // call finds 13 and falls through to the timestamp test.
            if (versionCode > context.getSharedPreferences("version", Context.MODE_PRIVATE).getInt("version", -1)) {
                // commit() writes synchronously, so the new version is saved before the caller
                // deletes the file.
                context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt("version", versionCode).commit();
                return true;
            }
            // Both values are milliseconds since the epoch. A file last written before the latest
            // install or update is treated as stale.
            return file.lastModified() < packageInfo.lastUpdateTime;
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting version", e);
        }
        // If the version lookup fails, the existing file is kept.
        return false;
    }

    private static void listAssets() {
        StringBuilder msg = new StringBuilder("NativeBridge.listAssets()");
        try {
            String[] files = UnityPlayer.currentActivity.getResources().getAssets().list("");
            for (String s : files) {
                msg.append(s + ", ");
            }
        } catch (Exception e) {
            Logging.logError(TAG, "Exception while listing assets...", e);
        }
    }

    // Copy the bundle out of the apk if needed, and return its path
    public static String CopyAssetBundleToExternalStorage(String bundleName, String bundleUrl) {
        String bundle = bundleName;
        // Strips the directory but keeps the slash, so "bundles/ui" becomes "/ui". A name whose
        // only slash is at index 0 is left as it is.
        if(bundle.lastIndexOf("/") > 0){
            bundle = bundle.substring(bundle.lastIndexOf("/"));
        }
        String destpath = FileStorage.getAssetBundlePath(bundleUrl, bundle);

        Logging.log(TAG, String.format("CopyAssetBundleToExternalStorage(%s) -> Bundle name: %s, Dest path: %s", bundleName, bundle, destpath));

        File f = new File(destpath);
        if (f.exists()) {
            // Delete if we are updated
            if (isUpdated(f)) {
                f.delete();
            } else {
                Logging.log(TAG, "AssetBundle already exists. Just return path.");
                return f.getAbsolutePath();
            }
        }

        // The full bundleName, not the stripped name, is what FileStorage is given as the source.
        boolean success = FileStorage.getInstance().copyFileFromApkToExternalStorage(bundleName, bundleUrl);

        if (!success) {
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
            // A null path tells the Unity caller that the copy failed.
            destpath = null;
        }

        return destpath;
    }

    private static synchronized String expansionFilePath(){
        // Synchronized, so a concurrent caller waits for the first lookup instead of returning
        // null while it runs.
        if (_shouldCheckForExpansionFile) {
            // The flag is cleared before the lookup, so the lookup runs at most once per process.
            // If that run fails or storage is unmounted, the path stays null from then on.
            _shouldCheckForExpansionFile = false;
            synchronized (lock) {
                String state = Environment.getExternalStorageState();
                // The path is computed only while external storage is mounted.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    try {
                        PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
                        int packageVersion = info.versionCode;
                        // Follows the main expansion file naming. For example, version code 42 and
                        // package "com.example.app" give "main.42.com.example.app.obb".
                        String obbFile = String.format("main.%s.%s.obb", packageVersion, UnityPlayer.currentActivity.getPackageName());
                        // The file is placed under Android/obb/<package>/ on the primary external
                        // storage.
                        _expansionPath = String.format("%s/Android/obb/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), UnityPlayer.currentActivity.getPackageName(), obbFile);
                    } catch (Exception ex) {
                        Logging.logError(TAG, "Exception while loooking up expansion file name: " + ex.getMessage(), ex);
                    }
                }
            }
        }
        return _expansionPath;
    }

    private static boolean usesExpansionFile(){
        // The path must be known and the file must currently exist. Otherwise the assets are read
        // from the apk.
        return (expansionFilePath() != null && new File(expansionFilePath()).exists());
    }

    // Extract the file from the expansion file or apk if needed, and return its path
    private static String extractAssets(String fileName, String bundleURL) {
        Logging.log(TAG, "extractAssets(" + fileName + ", " + bundleURL + ")");

        String fileNameWithoutPath = fileName;
        // Same stripping as in CopyAssetBundleToExternalStorage, so "bundles/ui" is stored under
        // "/ui".
        if(fileName.lastIndexOf("/") > 0){
            fileNameWithoutPath = fileName.substring(fileName.lastIndexOf("/"));
        }
        String destpath = FileStorage.getAssetBundlePath(bundleURL, fileNameWithoutPath);

        Logging.log(TAG, "extractAssets() -> destpath: " + destpath + ", fileName: " + fileNameWithoutPath);

        File f = new File(destpath);
        if (f.exists()) {
            // Delete if we are updated
            if (isUpdated(f)) {
                Logging.log(TAG, "Deleting old file from storage.");
                f.delete();
            } else {
                Logging.log(TAG, "File is fresh. Returning absolute path.");
                return f.getAbsolutePath();
            }
        }

        Boolean success;
        String from = (usesExpansionFile()) ? "expansion file" : "apk";
        Logging.log(TAG ,"extractAssets() -> Preparing to extract asset from " + from);
        // The expansion file is chosen over the apk whenever it exists. The full relative fileName
        // is passed as the source.
        if (usesExpansionFile()){
            success = FileStorage.getInstance().copyFileFromExpansionFileToExternalStorage(fileName, bundleURL);
        }
        else {
            success = FileStorage.getInstance().copyFileFromApkToExternalStorage(fileName, bundleURL);
        }

        Logging.log(TAG, "extractAssets() -> Success: " + success + ". Destpath: " + destpath);

        if (!success) {
            Logging.log(TAG, "Failed to extract assets. Return null.");
            destpath = null;
        }

        return destpath;
    }

    private static boolean isAppInstalled(String packageName) {
        try {
            Context context = UnityPlayer.currentActivity;
            PackageManager packageManager = context.getPackageManager();
            // Used only as an existence test, where NameNotFoundException means the package is not
            // installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stays true until the first expansionFilePath call clears it.
     */
    private static boolean _shouldCheckForExpansionFile = true;
    /**
     * Guards the lookup body inside expansionFilePath, nested inside the class lock that the
     * synchronized method already holds.
     */
    private static Object lock = new Object();
}
