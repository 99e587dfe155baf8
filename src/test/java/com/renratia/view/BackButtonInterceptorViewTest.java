/*
 * Checks that BackButtonInterceptorView consumes both halves of a back press before the input
 * method sees them, calls its listener once for the pair, and ignores other keys.
 */
package com.renratia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.renratia.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackButtonInterceptorViewTest {

    @Test
    public void aBackPressReachesTheListenerOnce_otherKeysDoNot() {
        BackButtonInterceptorView view = new BackButtonInterceptorView(Host.app());
        // An array, so the lambda can change the count while capturing only an effectively final
        // variable.
        int[] backs = {0};
        view.setIMEBackButtonListener(() -> backs[0]++);

        assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(1, backs[0]);
    }
}
