/*
 * Names a Unity GameObject and the methods Java code invokes on it, and forwards such calls
 * through UnityPlayer.UnitySendMessage after logging them.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

public class UnityMessenger {
	private static final String TAG = "UnityMessenger";

	/**
	 * Destination object name passed as the first argument of sendMessage.
	 */
	public static final String GO_CONTROLLER = "TocaGrowTool";

	public static final String CONTROLLER_INVOKE_ON_VIDEO_APPEAR = "InvokeOnVideoWillAppear";
	public static final String CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR = "InvokeOnVideoDidDisappear";

	public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";
	public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";
	public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";
	public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";
	public static final String CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE = "AUDIOFOCUS_GAIN";
	public static final String CONTROLLER_ON_AUDIOFOCUS_CHANGE = "OnAudioFocusChange";

	public static void sendMessage(String destination, String method, String message) {
		// A null message is logged as the text null; the message itself is passed to Unity
		// unchanged.
		Logging.log(TAG,"sendMessage("+destination+", "+method+", '"+((message != null)?message:"null")+"')");
		UnityPlayer.UnitySendMessage(destination, method, message);
	}
}
