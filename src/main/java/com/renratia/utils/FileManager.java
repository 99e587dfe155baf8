/*
 * Copies a single file or a whole folder from the APK's assets into the app's internal files
 * directory. The public entry points call copyAssets, which normalizes the path and treats any
 * path that cannot be opened as a file as a directory, recursing over its listed children. Each
 * leaf goes to copySingleAsset, which picks the destination under getFilesDir, deletes an existing
 * copy when overwriting, and calls copyFile. copyFile creates missing parent folders through
 * createDirectoryTree and then streams the bytes. Most failures are logged and swallowed; the
 * public methods return false only when an exception escapes copyAssets.
 */
package com.renratia.utils;

import android.app.Activity;
import android.util.Log;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

	private static final String TAG = "FileManager";	

	/**
	 * assetRoot may be one asset file or a folder; folders are copied recursively, overwriting
	 * existing files. Returns true once the walk finishes even if single files failed, since those
	 * failures are only logged.
	 */
	public static Boolean copyAssetToInternalStorage(final String assetRoot){
		Boolean result = false;
        Log.i(TAG, String.format("copyAssetToInternalStorage(%s)", assetRoot));
		try {
			copyAssets(assetRoot, UnityPlayer.currentActivity);
			result = true;
		}
		catch (Exception e) {
			Log.e(TAG, "Exception while copying assets: " + e.getMessage());
		}

	    return result;
	}

	public static Boolean copyAssetToDestination(final String assetRoot, final String destination) {
		Boolean result = false;
		Log.i(TAG, String.format("copyAssetToDestination(%s, %s)", assetRoot, destination));
		try {
			copyAssets(assetRoot, UnityPlayer.currentActivity);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "Exception while copying assets: " + e.getMessage());
		}

		return result;
	}

	/**
	 * destPath is the full destination file path; when null it becomes
	 * filesDir + "/" + fileName.
	 */
	private static boolean copySingleAsset(final String fileName, final Boolean overwrite, Activity unityActivity, String destPath) {

		String rootDir = unityActivity.getFilesDir().getAbsolutePath();
		String destFile = fileName;

		if (!destFile.startsWith(File.separator)) {
			destFile = File.separator + destFile;
		}

		if (destPath == null) {
			// Example: fileName "data/a.bin" gets a leading separator and yields
			// "<filesDir>/data/a.bin".
			destPath = rootDir + destFile;
		}

		Logging.log(TAG, "copySingleAssets. destFolder: " + destPath + ", fileName: " + destFile + ", destFolder: " + destPath);

		File inFile = new File(unityActivity.getFilesDir(), fileName);
		Boolean result = false;

		// The existence check uses filesDir/fileName, not destPath, so it only reflects the
		// default destination.
		if (inFile.exists()) {
			if (overwrite) {
				// With overwrite on, the old file is removed before copying.
				inFile.delete();
			} else {
				Logging.log(TAG, "File already exists, returning true");
				return true;
			}
		}

		result = copyFile(fileName, destPath, unityActivity);

		if (!result) {
			Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
		}

		return result;
	}

	private static void copyAssets(String path, final Activity context) {
		Log.i(TAG, "copyAssets(" + path + ", context)");
		copyAssets(path, context, null);
	}

	private static void copyAssets(String path, final Activity context, final String dest) {

		Log.i(TAG, String.format("copyAssets(%s, activity, %s)", path, dest == null ? "null" : dest));
		// Normalizes e.g. "/data/levels/" to "data/levels". AssetManager paths are relative, and
		// child paths are built by appending a separator and a name.
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}

		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.lastIndexOf(File.separator));
		}

		Log.i(TAG, String.format("copyAssets() -> Asset relative path set to: %s", path));

		String[] files;
		// In the directory case, passes dest unchanged to each child. Leaf files are always copied
		// with overwrite on.
		if (isDirectory(path, context)) {
			createDirectoryTree(path, context);
			try {
				files = context.getAssets().list(path);
				for (String file : files) {
					String newPath = path + File.separator + file;
					Log.i(TAG, String.format("copyAssets() -> copying asset at %s", newPath));
					copyAssets(newPath, context, dest);
				}
			}
			catch (Exception e) {
				Log.i(TAG, "Something just happened: " + e.getMessage());
			}
		}
		else {
			copySingleAsset(path, true, context, dest);
		}
	}

    private static Boolean copyFile(final String inAssetPath, final String destPath, final Activity context) {

        InputStream in = null;
        OutputStream out = null;

        // Makes sure the parent folders of destPath exist before FileOutputStream opens it.
        createDirectoryTree(destPath, context);
        Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", inAssetPath, destPath, context.getClass().getName()));

        try {
            in = context.getAssets().open(inAssetPath);
            // Truncates any existing file at destPath.
            out = new FileOutputStream(new File(destPath));

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // Reached only after every byte was written and flushed. Any IOException on open, read
            // or write falls through to false.
            return true;
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while copying file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // nothing to worry about
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    // nothing to worry about
                }
            }
        }
        return false;
    }

    private static void createDirectoryTree(String filename, Activity context) {
		// Drops the last segment (the file name) when a separator appears after index 0, so only
		// parent folders are considered.
		if (filename.lastIndexOf(File.separator) > 0) {
			filename = filename.substring(0, filename.lastIndexOf(File.separator));
		}

		String[] parts = filename.split(File.separator);
		String currentPath = "";

		for (String part : parts) {
			// Builds the path one segment at a time, so each folder is created after its parent
			// and a plain mkdir suffices.
			currentPath += (File.separator + part);

			// Only prefixes containing the package name are touched, so folders above the app's
			// own directory are never created. A relative asset path without the package name
			// creates nothing.
			if (currentPath.contains(context.getPackageName())) {
				File directory = new File(currentPath);

				if (part.trim().length() > 0 && !directory.exists()) {
					Logging.log(TAG, directory.getAbsolutePath() + " didnt exist. Creating it...");
					directory.mkdir();
				} else {
					Logging.log(TAG, directory.getAbsolutePath() + " already exists.");
				}
			}
		}
    }

	/**
	 * Opening a folder as a file fails, so any failure to open, including a path that does not
	 * exist, is taken to mean directory. A successful open means file.
	 */
	private static Boolean isDirectory(final String path, final Activity context) {
		InputStream stream = null;
		try {
			stream = context.getResources().getAssets().open(path);
			return false;
		} catch (Exception e) {
			return true;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// nothing to worry about
				}
			}
		}
	}
}
