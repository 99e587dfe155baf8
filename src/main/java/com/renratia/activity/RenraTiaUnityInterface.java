/*
 * Connects an Android activity that hosts Unity to its UnityPlayer, driven by the activity's
 * lifecycle and input callbacks, which come in before-super and after-super pairs.
 * onCreateBeforeSuper binds the activity, creates the player and, when the build_for_thales
 * resource flag is set, searches storage for the expansion file and hands its path to the player.
 * onCreateAfterSuper then initializes the player, makes its view the content, creates the listener
 * sets and requests audio focus. Audio focus is requested on create, start and resume, and given
 * up on pause, stop and destroy. Back-key handling and UI, lifecycle and activity-result events go
 * to listeners that other code registers.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.renratia.Logging;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RenraTiaUnityInterface {
	private static final String TAG = RenraTiaUnityInterface.class.getSimpleName();

	/**
	 * Set by each constructor call, so it refers to the most recently created object; __thalesHack
	 * depends on it, and on onCreateBeforeSuper having already set activity and the player.
	 */
	private static RenraTiaUnityInterface instance;
	private Activity activity;
	private UnityContainer unityContainer;

	// Path of the OBB found and registered with Unity for Thales builds.
	public static String thalesOBBPath;
	/**
	 * Exceptions are printed and not rethrown, so a failed search or reflection call leaves
	 * thalesOBBPath null and activity creation continues.
	 */
	public static void __thalesHack() {
		try {
			instance.findAndRegisterThalesOBB();
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created in SetupUiChangeListener during onCreateAfterSuper; adding, removing or a
	 * configuration change before that finds it null.
	 */
	private Set<UIChangeListener> uiChangeListeners;
	private AudioManager mAudioManager;
	private com.renratia.broadcast.ZioskResetReceiver zioskResetReceiver;
	private BackButtonListener backButtonListener;
	/**
	 * Cleared by pauseUnity and set by resumeUnity; onResumeAfterSuper resumes the player only
	 * while it is true, so a pause requested through pauseUnity lasts through activity resumes.
	 */
	private boolean shouldResumeUnity = true;
	private Set<LifecycleEventListener> lifeCycleEventListeners;
	public RenraTiaUnityInterface() {
		instance = this;
	}

	/**
	 * Creates a new listener set, so any listener added before this call is dropped. Listeners are
	 * notified first; then, if the fullscreen flag has been cleared, immersive mode is turned on
	 * again (KitKat and later).
	 */
	private void SetupUiChangeListener() {
		uiChangeListeners = new HashSet<>();
		activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						for (UIChangeListener uiChangeListener : uiChangeListeners) {
							if (uiChangeListener != null)
								uiChangeListener.uiChanged(visibility);
						}

						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								Logging.log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again");
								ViewUtil.enableImmersive(activity);
							}

						} else {

							// Matches only when visibility equals one flag exactly; a combination
							// such as fullscreen plus hide-navigation falls to the default log
							// line.
							switch (visibility) {
							case View.SYSTEM_UI_FLAG_LOW_PROFILE:
								Logging.log(TAG, "onSystemUiVisibilityChange(System UI Flag Low Profile");
								break;

							case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
								Logging.log(TAG, "onSystemUiVisibilityChange(System UI Flag Hide Navigation");
								break;

							default:
								Logging.log(TAG, "onSystemUiVisibilityChange(" + visibility + ")");
							}
						}
					}
				});
	}

	public void addLifecycleEventListener(LifecycleEventListener lifeCycleEventListener) {
		lifeCycleEventListeners.add(lifeCycleEventListener);
	}

	public void addUIChangeListener(UIChangeListener uiChangeListener) {
		uiChangeListeners.add(uiChangeListener);
	}

	/**
	 * Returns true only when the system reports the request granted; callers here ignore the
	 * result.
	 */
	private boolean abandonAudioFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mAudioFocusListener);
	}

	/**
	 * Returns null for a null activity or one that does not implement UnityContainer.
	 */
	public static RenraTiaUnityInterface getInstanceFromActivity(Activity activity) {
		if (activity != null && activity instanceof UnityContainer)
			return ((UnityContainer) activity).getUnityInterface();

		return null;
	}

	/**
	 * state is one of the LifecycleEventListener constants; any other value notifies nobody. The
	 * null check covers calls made before onCreateAfterSuper creates the set.
	 */
	private void callLifeCycleListeners(int state) {
		if (lifeCycleEventListeners != null && lifeCycleEventListeners.size() > 0) {
			for (LifecycleEventListener lifeCycleEventListener : lifeCycleEventListeners) {
				if (lifeCycleEventListener != null) {
					switch (state) {
					case LifecycleEventListener.DESTROY:
						lifeCycleEventListener.onActivityDestroy();
						break;
					case LifecycleEventListener.PAUSE:
						lifeCycleEventListener.onActivityPause();
						break;
					case LifecycleEventListener.RESUME:
						lifeCycleEventListener.onActivityResume();
						break;
					default:
						break;
					}
				}
			}
		}
		return;
	}

	/**
	 * Builds candidate directories in a fixed order: external storage roots (only when mounted),
	 * then the app's external files directory, then fixed paths on the system partition and the
	 * filesystem root. The expected name comes from version code and package, so version 42 of
	 * package a.b looks for main.42.a.b.obb. Each directory is searched recursively, then its
	 * package-named subdirectory; the first hit is stored in thalesOBBPath and passed to the
	 * player, ending the search. A missing package leaves nothing registered.
	 */
	private void findAndRegisterThalesOBB() throws IOException, NoSuchMethodException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		String packageName = activity.getPackageName();
		int packageVersion = 0;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			packageVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logging.logError(TAG, "OBB registration: Error when trying to find package info");
			return;
		}

		List<String> pathsToScan = new ArrayList<String>();
		// When storage is not mounted, only the fixed paths added below are scanned.
		boolean externalMemoryHere = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (externalMemoryHere) {
			String rootDir = Environment.getExternalStorageDirectory().getCanonicalPath();
			pathsToScan.add(rootDir + "/Android/obb/thales/content");
			pathsToScan.add(rootDir + "/Android/thales/content");
			pathsToScan.add(rootDir + "/thales/content/Android/obb");
			pathsToScan.add(rootDir + "/Android/obb");
			pathsToScan.add(rootDir + "/thales/content/Android");
			pathsToScan.add(rootDir + "/Android");
			pathsToScan.add(rootDir + "/thales/content");
			pathsToScan.add(rootDir + "/thales");

			File externalPath = activity.getExternalFilesDir(null);

			if (externalPath != null) {
				String basepath = externalPath.getCanonicalPath();

				pathsToScan.add(basepath + "/Android/obb/thales/content");
				pathsToScan.add(basepath + "/Android/thales/content");
				pathsToScan.add(basepath + "/thales/content/Android/obb");
				pathsToScan.add(basepath + "/Android/obb");
				pathsToScan.add(basepath + "/thales/content/Android");
				pathsToScan.add(basepath + "/Android");
				pathsToScan.add(basepath + "/thales/content");
				pathsToScan.add(basepath + "/thales");
				pathsToScan.add(basepath);
			}
		}

		// Add scan paths even when not having external storage mounted.
		pathsToScan.add("/system/glibc/Android/obb/thales/content");
		pathsToScan.add("/system/glibc/Android/thales/content");
		pathsToScan.add("/system/glibc/thales/content/Android/obb");
		pathsToScan.add("/system/glibc/thales/content/Android");
		pathsToScan.add("/system/glibc/thales/content");
		pathsToScan.add("/system/glibc/thales");

		pathsToScan.add("/thales/content/Android/obb");
		pathsToScan.add("/thales/content");
		pathsToScan.add("/thales");

		String thalesOBBName = "main." + packageVersion + "." + packageName + ".obb";
		for (String path : pathsToScan) {
			Log.d(TAG, "***** Looking for " + thalesOBBName + " in: " + path);
			String res = findFirstFileRecursively(path, thalesOBBName);
			if (res == null) {
				Log.d(TAG, "***** Looking for " + thalesOBBName + " in: " + path + "/" + packageName);
				res = findFirstFileRecursively(path + "/" + packageName + "/", thalesOBBName);
			}

			if (res != null) {
				Log.d(TAG, "***** Found OBB at: " + res);
				thalesOBBPath = res;
				// The player method is reached by reflection with access checks lifted; it needs
				// the player that onCreateBeforeSuper stored before calling __thalesHack, and a
				// missing method throws up to __thalesHack.
				Method method = UnityPlayer.class.getDeclaredMethod("nativeFile", String.class);
				method.setAccessible(true);
				method.invoke(unityContainer.getUnityPlayer(), res);
				return;
			}
		}
	}

	/**
	 * Depth-first search that returns the canonical path of the first file whose name matches
	 * exactly, in listFiles order. Returns null when the path is missing, not a directory, or
	 * cannot be listed.
	 */
	private String findFirstFileRecursively(String path, String filename) throws IOException {
		File d = new File(path);
		if (!d.exists() || !d.isDirectory())
			return null;
		Log.i(TAG, "***** Directory [" + d.getCanonicalPath() + "] exists, scanning for obb.");
		File[] fileList = d.listFiles();

		if (fileList == null) {
			Log.w(TAG, "Could not list directory: [" + d.getCanonicalPath() + "] read permission might be missing.");
			return null;
		}

		for (File file : fileList) {
			if (!file.exists())
				continue;

			if (file.isFile() && file.getName().equals(filename)) {
				return file.getCanonicalPath();
			} else if (file.isDirectory()) {
				String found = findFirstFileRecursively(file.getCanonicalPath(), filename);
				if (found != null)
					return found;
			}
		}

		return null;
	}

	/**
	 * All listed loss and duck cases tell Unity of the loss and then give focus up. Other focus
	 * values are ignored.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN: {
				UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_GAIN");
				break;
			}

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
				UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_LOSS");
				// Gives up focus with this same listener, so focus comes back only on the next
				// requestAudioFocus from onStart, onResume or onCreateAfterSuper.
				mAudioManager.abandonAudioFocus(this);
				break;
			}
			}
		}
	};

	/**
	 * Asks for lasting focus on the music stream; callers ignore whether it was granted.
	 */
	private boolean requestAudioFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(mAudioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Does nothing until setActivityObserver has supplied an observer.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mObserver != null) {
			mObserver.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Returns false when no listener is set or the listener declines, so the activity runs its
	 * default back handling.
	 */
	public boolean onBackPressed() {
		Logging.log(TAG, "onBackPressed()");

		if (backButtonListener != null) {
			if (backButtonListener.onBackButtonPressed()) { // returns true if the back event should be consumed
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs after the activity's own handling so the player sees the new configuration last.
	 */
	public void onConfigurationChangedAfterSuper(Configuration newConfig) {
		unityContainer.getUnityPlayer().configurationChanged(newConfig);
	}

	/**
	 * Runs before the activity's own handling; needs the listener set from onCreateAfterSuper.
	 */
	public void onConfigurationChangedBeforeSuper(Configuration newConfig) {
		if (uiChangeListeners.size() > 0) {
			for (UIChangeListener uiChangeListener : uiChangeListeners) {
				uiChangeListener.configurationChanged(newConfig);
			}
		}
	}

	/**
	 * Needs the player created in onCreateBeforeSuper. The audio manager is fetched before
	 * requestAudioFocus at the end, which uses it, and the lifecycle set is created here, so
	 * lifecycle listeners can only be added after this call.
	 */
	public void onCreateAfterSuper() {
		UnityPlayer unityPlayer = unityContainer.getUnityPlayer();
		activity.getWindow().takeSurface(null);
		activity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		activity.getWindow().setFormat(PixelFormat.RGB_565);
		activity.getWindow().setBackgroundDrawableResource(android.R.color.white);

		// The GL mode is read from the player's settings, defaulting to 1 when the key is absent.
		unityPlayer.init(unityPlayer.getSettings().getInt("gles_mode", 1), false);

		View view = unityPlayer.getView();
		view.setBackgroundColor(activity.getResources().getColor(android.R.color.white));

		view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(view);
		// Gives the player view input focus so it receives key events.
		view.requestFocus();

		mAudioManager = (AudioManager) activity.getSystemService(activity.AUDIO_SERVICE);

		lifeCycleEventListeners = new HashSet<>();
		SetupUiChangeListener();

		AnalyticsSessionTracker.init(activity);

		requestAudioFocus();
	}

	/**
	 * The activity must implement UnityContainer or the cast throws. The player is created and
	 * stored before the OBB search because the search registers the file on it, and
	 * requestWindowFeature must come before any content is set.
	 */
	public void onCreateBeforeSuper(Activity activity) {
		this.activity = activity;
		this.unityContainer = (UnityContainer) this.activity;

		UnityPlayer unityPlayer = new UnityPlayer(this.activity);
		unityContainer.setUnityPlayer(unityPlayer);

		if (ResourceUtil.getResourceBoolean(activity, "build_for_thales")) {
			__thalesHack();
		}

		this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		zioskResetReceiver = new com.renratia.broadcast.ZioskResetReceiver();
		zioskResetReceiver.start(this.activity);
	}

	/**
	 * Focus is released and the player shut down only after the activity's own destroy handling.
	 */
	public void onDestroyAfterSuper() {
		abandonAudioFocus();

		unityContainer.getUnityPlayer().quit();
	}

	/**
	 * Listeners hear about destroy before the reset receiver is stopped; the field is then cleared
	 * so it cannot be stopped twice.
	 */
	public void onDestroyBeforeSuper() {
		callLifeCycleListeners(LifecycleEventListener.DESTROY);

		if (zioskResetReceiver != null)
			zioskResetReceiver.stop();

		zioskResetReceiver = null;
	}

	/**
	 * While a back listener is set, back key-downs are swallowed without asking it; the listener
	 * is asked only on key-up. Other keys go to the player.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
			Logging.log(TAG, "onKeyDown(" + keyCode + ", " + keyEvent.getAction()
					+ ") -> Swallowing input to not let it propagate.");
			return true; // <- Swallow this input event so Unity doesn't get it.
		} else {
			return unityContainer.getUnityPlayer().onKeyDown(keyCode, keyEvent);
		}
	}

	/**
	 * A back key-up asks the listener first; if it declines or is absent, the event still goes on
	 * to the player.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logging.log(TAG, "onKeyUp(" + keyCode + ", " + keyEvent.getAction() + ") -> Back button hit");

			if (backButtonListener != null) {
				if (backButtonListener.onBackButtonPressed()) { // returns true if the back event should be consumed
					return true;
				}
			}
		}

		return unityContainer.getUnityPlayer().onKeyUp(keyCode, keyEvent);
	}

	public void onPauseAfterSuper() {
		abandonAudioFocus();
	}

	/**
	 * Order: lifecycle listeners, then tracking pause and a flush of cached tracking data, whose
	 * exceptions are logged and swallowed, then focus release and player pause. A finishing
	 * activity also quits the player here.
	 */
	public void onPauseBeforeSuper() {
		callLifeCycleListeners(LifecycleEventListener.PAUSE);

		if (Adjust.isEnabled()) {
			Adjust.onPause();
		}

		try {
			// Send any cached tracking data.
			Tracker.sendCachedData();
		} catch (Exception e) {
			Log.i("spx", " spxed " + e.getMessage() + " \n ");
		}

		abandonAudioFocus();

		unityContainer.getUnityPlayer().pause();

		if (activity.isFinishing()) {
			unityContainer.getUnityPlayer().quit();
		}
	}

	/**
	 * Immersive mode is reapplied on every resume; the player resumes only if pauseUnity has not
	 * held it.
	 */
	public void onResumeAfterSuper() {
		requestAudioFocus();

		ViewUtil.enableImmersive(activity);

		if (shouldResumeUnity)
			unityContainer.getUnityPlayer().resume();
	}

	public void onResumeBeforeSuper() {
		Adjust.onResume();

		callLifeCycleListeners(LifecycleEventListener.RESUME);
	}

	public void onStart() {
		requestAudioFocus();
	}

	public void onStop() {
		abandonAudioFocus();
	}

	public void onWindowFocusChangedAfterSuper(boolean hasFocus) {
		unityContainer.getUnityPlayer().windowFocusChanged(hasFocus);
	}

	public void onWindowFocusChangedBeforeSuper(boolean hasFocus) {
		if (hasFocus)
			ViewUtil.enableImmersive(activity);
	}

	/**
	 * The flag is set at once on the calling thread, while the pause is posted to the UI thread;
	 * the activity argument is used only for that posting.
	 */
	public void pauseUnity(Activity activity) {
		Logging.log(TAG, "pauseUnity");
		
		shouldResumeUnity = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				unityContainer.getUnityPlayer().pause();
				return;
			}
		});
	}
	
	public void removeLifecycleEventListener(LifecycleEventListener lifeCycleEventListener) {
		lifeCycleEventListeners.remove(lifeCycleEventListener);
	}

	public void removeUIChangeListener(UIChangeListener uiChangeListener) {
		uiChangeListeners.remove(uiChangeListener);
	}
	
	/**
	 * Sets the flag at once and posts the player resume to the UI thread, so it can be called from
	 * any thread.
	 */
	public void resumeUnity(Activity activity) {
		Logging.log(TAG, "resumeUnityFromBackgroundThread");
		
		shouldResumeUnity = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				unityContainer.getUnityPlayer().resume();
			}
		});
	}

	/**
	 * Receives activity results; null until setActivityObserver is called.
	 */
	private ActivityObserver mObserver;
	public void setActivityObserver(ActivityObserver observer) {
		mObserver = observer;
	}

	public void setBackButtonListener(BackButtonListener backButtonListener) {
		this.backButtonListener = backButtonListener;
	}

	
	//
	// Interfaces
	//

	interface UnityContainer {
		/**
		 * Implemented by the hosting activity; the interface reaches the player only through these
		 * methods.
		 */
		public RenraTiaUnityInterface getUnityInterface();

		public UnityPlayer getUnityPlayer();

		public void setUnityPlayer(UnityPlayer unityPlayer);
	}

	public interface BackButtonListener {
		/**
		 * Returns true to consume the back event, false to pass it on.
		 */
		public boolean onBackButtonPressed();
	}

	public static interface LifecycleEventListener {
		/**
		 * Values passed to callLifeCycleListeners to select which callback runs.
		 */
		public final static int DESTROY = 3;
		public final static int PAUSE = 2;
		public final static int RESUME = 1;

		public void onActivityDestroy();

		public void onActivityPause();

		public void onActivityResume();
	}

	public static interface UIChangeListener {
		/**
		 * Receives the raw system UI visibility flags unchanged.
		 */
		public void uiChanged(int flags);

		public void configurationChanged(Configuration config);
	}
}
