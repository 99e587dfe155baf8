package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity results of an ObservableActivity.
 */
public interface ActivityObserver {
	/**
	 * The arguments are those of the observed activity's own onActivityResult.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
