package com.renratia.activity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the game screen: a plain Activity (the game sets its own full-screen theme) that holds
 * the UnityPlayer its subclass creates.
 */
public class RenraTiaBaseActivity extends Activity {
	/**
	 * Set by the subclass; it stays null until the subclass creates it.
	 */
	protected UnityPlayer mUnityPlayer;
}
