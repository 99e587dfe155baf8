/*
 * Holds two static helpers used from an Activity: one overlays a faint image in the bottom-left
 * corner of the layout, and one searches directories for the app's expansion (.obb) file. The
 * search builds candidate directories in priority order, then walks each one depth-first through a
 * private recursive helper. It returns the first match's canonical path, or an empty string if
 * none is found.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TerriblyHackyFixes {

	private static final String TAG = "TerriblyHackyFixes";

	// Alpha does not work in x86: adds a nearly transparent image to the bottom left corner
	public static void viewOverlayAlphaBug(final Activity context) {
		Logging.log(TAG, "viewOverlayAlphaBug");
		// The view and its layout params are built on the calling thread; only the addView call
		// below is posted to the UI thread.
		final ImageView view = new ImageView(context);
		
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		view.setPadding(0, 0, 0, 0);

		view.setImageResource(R.drawable.x86);
		view.setBackgroundColor(Color.TRANSPARENT);
		layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		view.setAlpha(0.1f);
		view.setLayoutParams(layoutParams);

		// Takes the root container, descends to its first leaf view and uses that leaf's parent,
		// so the overlay is added alongside that leaf.
		final ViewGroup container = (ViewGroup) ViewUtil.getLeafView(ViewUtil.getRootContainer(context)).getParent();
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Logging.log(TAG, "x86 hack pixel added");
				container.addView(view);
			}
		});
	}

	// thales expansion file support
	public static String findThalesExpansionFile(final Activity activity) throws IOException,
			NoSuchMethodException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			PackageManager.NameNotFoundException {

		String packageName = activity.getPackageName();
		int versionCode = activity.getPackageManager().getPackageInfo(
				packageName, 0).versionCode;

		// Insertion order is search priority: the loop below returns at the first directory that
		// yields a match.
		final List<String> paths = new ArrayList<String>();

		// Both external-storage groups are added only when storage is mounted; otherwise only the
		// fixed system and root paths below are searched.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// the external disc
			String externalStoragePath = Environment
					.getExternalStorageDirectory().getCanonicalPath();
			paths.add(externalStoragePath + "/Android/obb/thales/content");
			paths.add(externalStoragePath + "/Android/thales/content");
			paths.add(externalStoragePath + "/thales/content/Android/obb");
			paths.add(externalStoragePath + "/Android/obb");
			paths.add(externalStoragePath + "/thales/content/Android");
			paths.add(externalStoragePath + "/Android");
			paths.add(externalStoragePath + "/thales/content");
			paths.add(externalStoragePath + "/thales");

			// getExternalFilesDir can return null, for example when storage is unavailable; this
			// group, which also includes that directory itself, is then skipped.
			File file = activity.getExternalFilesDir(null);
			if (file != null) {
				externalStoragePath = file.getCanonicalPath();
				paths.add(externalStoragePath + "/Android/obb/thales/content");
				paths.add(externalStoragePath + "/Android/thales/content");
				paths.add(externalStoragePath + "/thales/content/Android/obb");
				paths.add(externalStoragePath + "/Android/obb");
				paths.add(externalStoragePath + "/thales/content/Android");
				paths.add(externalStoragePath + "/Android");
				paths.add(externalStoragePath + "/thales/content");
				paths.add(externalStoragePath + "/thales");
				paths.add(externalStoragePath);
			}
		}

		// glibc paths and root paths are searched last
		String glibcPath = "/system/glibc";
		paths.add(glibcPath + "/Android/obb/thales/content");
		paths.add(glibcPath + "/Android/thales/content");
		paths.add(glibcPath + "/thales/content/Android/obb");
		paths.add(glibcPath + "/thales/content/Android");
		paths.add(glibcPath + "/thales/content");
		paths.add(glibcPath + "/thales");
		paths.add("/thales/content/Android/obb");
		paths.add("/thales/content");
		paths.add("/thales");

		// Version code 42 with package com.example.app gives main.42.com.example.app.obb.
		String fileName = "main." + versionCode + "." + packageName + ".obb";

		// Each path is scanned recursively first; if nothing is found, the packageName subfolder
		// of that path is tried before moving on.
		for (final String path : paths) {
			Log.d(TAG, "***** Looking for " + fileName + " in: " + path);
			String foundFile = findFirstFileRecursively(path, fileName);
			if (foundFile == null) {
				Log.d(TAG, "***** Looking for " + fileName + " in: " + path + "/" + packageName);
				String newPath = path + "/" + packageName + "/";
				foundFile = findFirstFileRecursively(newPath, fileName);
			}
			if (foundFile != null) {
				Log.d(TAG, "***** Found OBB at: " + foundFile);
				return foundFile;
			}
		}

		// An empty string, not null, tells the caller that no candidate held the file.
		return "";
	}

	/**
	 * Depth-first search returning the canonical path of the first regular file named filename, in
	 * listFiles order. Returns null when the directory is missing, is not a directory, cannot be
	 * listed, or holds no match.
	 */
	private static String findFirstFileRecursively(final String directory,
			final String filename) throws IOException {

		File file = new File(directory);

		if (file.exists() && file.isDirectory()) {
			Log.i(TAG, "***** Directory [" + file.getCanonicalPath()
					+ "] exists, scanning for obb.");
			File[] files = file.listFiles();
			// listFiles returns null on an I/O error or missing read permission, so that case ends
			// the search here instead of throwing.
			if (files == null) {
				Log.w(TAG, "Could not list directory: ["
						+ file.getCanonicalPath()
						+ "] read permission might be missing.");
				return null;
			}
			for (File f : files) {

				if (!f.exists()) {
					continue;
				}

				if (f.isFile() && f.getName().equals(filename)) {
					return f.getCanonicalPath();
				}
				// A match deep in an earlier subdirectory wins over files listed later in this
				// directory.
				if (f.isDirectory()) {
					String path = findFirstFileRecursively(
							f.getCanonicalPath(), filename);
					if (path != null)
						return path;
				}
			}
		}

		return null;
	}
}
