/*
 * Activity that hosts Unity by creating a RenraTiaUnityInterface in onCreate and handing it every
 * callback. The interface creates the UnityPlayer and stores it here through setUnityPlayer, and
 * reads it back through getUnityPlayer. Paired callbacks place super between the before and after
 * calls; onStart, onStop and onActivityResult call super first.
 */
package com.renratia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renratia.Logging;
import com.renratia.tracking.SessionTrackedActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Delegates every lifecycle and input callback to RenraTiaUnityInterface and holds the UnityPlayer
 * it creates.
 */
public class RenraTiaUnityPlayerActivity extends Activity implements ObservableActivity, SessionTrackedActivity, RenraTiaUnityInterface.UnityContainer {
	private static final String TAG = RenraTiaUnityPlayerActivity.class.getSimpleName();
	
	private RenraTiaUnityInterface unityInterface;
	/**
	 * Null until onCreateBeforeSuper creates the player and stores it.
	 */
	private UnityPlayer mUnityPlayer;

	//
	// Methods
	//

	@Override
	public RenraTiaUnityInterface getUnityInterface() {
		return unityInterface;
	}

	@Override
	public UnityPlayer getUnityPlayer() {
		return mUnityPlayer;
	}

	@Override
	public void onBackPressed() {
		Logging.log(TAG, "onBackPressed");
		// Default back handling runs only when the interface declines the event.
		if (!unityInterface.onBackPressed()) {
			Logging.log(TAG, "onBackPressed -> Passing on onBackPressed()");
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		unityInterface.onConfigurationChangedBeforeSuper(newConfig);
		super.onConfigurationChanged(newConfig);
		unityInterface.onConfigurationChangedAfterSuper(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		unityInterface = new RenraTiaUnityInterface();
		// Must run before super.onCreate, since it requests a window feature that has to precede
		// content.
		unityInterface.onCreateBeforeSuper(this);
		super.onCreate(savedInstanceState);
		unityInterface.onCreateAfterSuper();
	}
	
	@Override
	protected void onDestroy() {
		// The interface is null only if onCreate never ran, in which case only the platform
		// destroy runs.
		if (unityInterface != null) {
			unityInterface.onDestroyBeforeSuper();
			super.onDestroy();
			unityInterface.onDestroyAfterSuper();
		} else {
			super.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Forwarded whole, so back key-downs are swallowed while a back listener is set.
		return unityInterface.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		boolean consume = unityInterface.onKeyUp(keyCode, keyEvent);

		Logging.log(TAG, "onKeyUp returns: " + (consume ? "true" : "false"));
		return consume;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches the result to the ActivityObserver
		super.onActivityResult(requestCode, resultCode, data);
		unityInterface.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		unityInterface.onPauseBeforeSuper();
		super.onPause();
		unityInterface.onPauseAfterSuper();
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onResume() {
		unityInterface.onResumeBeforeSuper();
		super.onResume();
		unityInterface.onResumeAfterSuper();
	}

	@Override
	protected void onStart() {
		super.onStart();
		unityInterface.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unityInterface.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		unityInterface.onWindowFocusChangedBeforeSuper(hasFocus);
		super.onWindowFocusChanged(hasFocus);
		unityInterface.onWindowFocusChangedAfterSuper(hasFocus);
	}

	@Override
	public void setActivityObserver(ActivityObserver activityObserver) {
		// Works only after onCreate, since unityInterface is null before then.
		unityInterface.setActivityObserver(activityObserver);
	}

	@Override
	public void setUnityPlayer(UnityPlayer unityPlayer) {
		mUnityPlayer = unityPlayer;
		
	}
}
