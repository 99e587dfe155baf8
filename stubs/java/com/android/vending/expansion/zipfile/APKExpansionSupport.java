/*
 * Stand-in for the Play APK expansion zip library (com.android.vending.expansion.zipfile), which
 * is not served here: a small replacement over java.util.zip. It finds the app's expansion files
 * where the store puts them, <external storage>/Android/obb/<package>/.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * The existing main and patch files of these versions (0 leaves one out) as one zip, patch
     * entries first; null when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        // External storage is never checked for being mounted, unlike the library.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<File>();
        if (patchVersion > 0) {
            files.add(new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        if (mainVersion > 0) {
            files.add(new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        }
        List<File> existing = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile()) {
                existing.add(file);
            }
        }
        return existing.isEmpty() ? null : new ZipResourceFile(existing);
    }
}
