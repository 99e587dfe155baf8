/*
 * A plain View that turns the Back key into a callback. Every key dispatch method and key callback
 * it overrides hands the event to handleKeyEvent and returns its answer. When a listener is set,
 * both halves of a Back press are consumed and the listener is invoked on key up. Every other key,
 * and Back with no listener, is reported unhandled.
 */
package com.renratia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.renratia.Logging;

public class BackButtonInterceptorView extends View {
    private static final String TAG = BackButtonInterceptorView.class.getSimpleName();
    /**
     * Null until set; while it is null, Back passes through like any other key.
     */
    private IMEBackButtonListener listener;

    public BackButtonInterceptorView(Context context) {
        super(context);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    public BackButtonInterceptorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BackButtonInterceptorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Logging.log(TAG, "BackButtonInterceptorView created.");
    }

    /**
     * super is never called, so View's own routing of this event to onKeyDown and onKeyUp does not
     * happen here; those overrides run only when something calls them directly.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logging.log(TAG, "dispatchKeyEvent");
        // Every dispatch and key callback funnels into handleKeyEvent, which passes a Back press
        // to the listener once, on its up event.
        return handleKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Logging.log(TAG, "dispatchKeyEventPreIme");
        return handleKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        Logging.log(TAG, "dispatchKeyShortcutEvent");
        return handleKeyEvent(event);
    }

    /**
     * Returns true only for Back with a listener set; all other keys are left unhandled.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Logs the key code and action as integers, whichever method forwarded the event.
        Logging.log(TAG, String.format("dispatchKeyEventPreIme(Event(keycode: %s, action: %s))", event.getKeyCode(), event.getAction()));
        if (listener != null) {
            //back keyboard buttonInput listener
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Logging.log(TAG, "Backbutton detected. Passing it on to listener.");
                // The down event is consumed too, so the press goes nowhere else.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Only ACTION_UP reaches here; an event from onKeyLongPress or onKeyMultiple
                    // carries another action and is consumed without a callback.
                    listener.onBackButtonClicked();
                }
                return true;
            } else {
                Logging.log(TAG, "Ignoring KeyEvent");
            }
        } else {
            Logging.log(TAG, "No listener, ignoring key event.");
        }
        // Any other key is left unhandled, as a plain View's pre-IME default does. (Calling
        // super.dispatchKeyEventPreIme here would call onKeyPreIme, and so this method, again.)
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyDown");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyLongPress");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        Logging.log(TAG, "onKeyMultiple");
        return handleKeyEvent(event);
    }

    /**
     * Returning true at this pre-IME stage keeps a consumed Back from reaching the input method.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyPreIme");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyShortcut");
        return handleKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logging.log(TAG, "onKeyUp");
        return handleKeyEvent(event);
    }

    /**
     * Replaces any earlier listener; passing null stops the view from consuming Back.
     */
    public void setIMEBackButtonListener(IMEBackButtonListener listener) {
        this.listener = listener;
        Logging.log(TAG, "BackButtonInterceptorView listener added.");
    }

    /**
     * Package-private, so only code in com.renratia.view can implement it.
     */
    interface IMEBackButtonListener {
        void onBackButtonClicked();
    }
}
