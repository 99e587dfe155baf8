/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which is not available
 * here. It does the engine's part only: a view (with one child, where the engine would render) and
 * a log line for every call the app makes into the engine, so a run can read what reached it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    private final Bundle settings = new Bundle();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        addView(new View(activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Log.i(TAG, "created for " + activity.getClass().getSimpleName());
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    /**
     * Both arguments are only logged and no rendering is set up, unlike Unity, which uses them to
     * set up its GL surface.
     */
    public void init(int glesMode, boolean trueColor8888) {
        Log.i(TAG, "init(gles_mode " + glesMode + ")");
    }

    public View getView() {
        return this;
    }

    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }

    public void quit() {
        Log.i(TAG, "quit()");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged(orientation " + newConfig.orientation + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp(" + keyCode + ")");
        return true;
    }

    public boolean injectEvent(MotionEvent event) {
        Log.i(TAG, "injectEvent(" + (event == null ? "null" : MotionEvent.actionToString(event.getAction())) + ")");
        return true;
    }

    public boolean injectEvent(KeyEvent event) {
        Log.i(TAG, "injectEvent(" + event + ")");
        return true;
    }

    private void nativeFile(String path) {
        Log.i(TAG, "nativeFile(" + path + ")");
    }
}
