/*
 * Tests the shared TocaToast instance showing messages as a view inside the game activity: text,
 * the icon chosen by ToastIcon, font, bottom placement, a fade-in and removal about two seconds
 * later, and what happens when a new toast arrives before or while one shows. Teardown idles 3000
 * ms so no toast is still running when the activity is destroyed.
 */
package com.renratia.view;

import static com.renratia.DevicePart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.DevicePart;
import com.renratia.Host;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyTypeface;

@RunWith(RobolectricTestRunner.class)
public class TocaToastTest {
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity game;

    @Before
    public void start() {
        controller = Host.startGame();
        game = controller.get();
    }

    @After
    public void stop() {
        idle(3000);
        controller.pause().stop().destroy();
    }

    private void toast(String message, TocaToast.ToastIcon icon) {
        TocaToast.getInstance().toastMessage(game, message, icon, 0);
    }

    private int iconRes() {
        ImageView icon = game.findViewById(R.id.toca_toast_icon);
        // Gives the drawable's resource id when the icon shows, and View.GONE as a marker when it
        // is hidden.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : View.GONE;
    }

    @Test
    public void anOkToastFadesInAtTheBottomInItsFontAndGoesAfterTwoSeconds() {
        toast("Saved", TocaToast.ToastIcon.OK);
        TextView message = game.findViewById(R.id.toca_toast_message);
        View toast = (View) message.getParent();
        assertEquals("Saved", message.getText().toString());
        assertEquals(R.drawable.toast_ok, iconRes());
        assertEquals("fonts/vag_rounded_bold.ttf", ((ShadowLegacyTypeface) shadowOf(message.getTypeface())).getFontDescription().getFamilyName());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) toast.getLayoutParams()).gravity);
        // 400 ms completes the fade-in; 2000 ms more, 2400 in all, and the toast has been removed.
        idle(400);
        assertEquals(1f, toast.getAlpha(), 0f);
        idle(2000);
        assertNull(game.findViewById(R.id.toca_toast_message));
    }

    @Test
    public void failShowsTheFailIconAndNoneNoIcon() {
        toast("Failed", TocaToast.ToastIcon.FAIL);
        assertEquals(R.drawable.toast_fail, iconRes());
        idle(3000);
        toast("Plain", TocaToast.ToastIcon.NONE);
        assertEquals(View.GONE, iconRes());
    }

    @Test
    public void aToastAskedForBeforeTheLastHasAppearedTakesItsPlace() {
        toast("First", TocaToast.ToastIcon.OK);
        toast("Second", TocaToast.ToastIcon.OK);
        idle(400);
        // By the end of the fade-in the second message is the one on screen.
        assertEquals("Second", DevicePart.toast(game));
        idle(3000);
        assertNull(game.findViewById(R.id.toca_toast_message));
    }

    @Test
    public void aToastWhileOneShowsTakesItsPlaceAndRestartsTheClock() {
        toast("First", TocaToast.ToastIcon.OK);
        idle(1500);
        // At 1500 ms, while the first shows, the second reuses the same view with new text and
        // icon.
        toast("Second", TocaToast.ToastIcon.FAIL);
        TextView message = game.findViewById(R.id.toca_toast_message);
        assertEquals("Second", message.getText().toString());
        assertEquals(R.drawable.toast_fail, iconRes());
        idle(1500);
        // 3000 ms in, the first toast's time would be up, but the second, shown at 1500, still
        // shows; it is gone by 4000.
        assertEquals(message, game.findViewById(R.id.toca_toast_message));
        idle(1000);
        assertNull(game.findViewById(R.id.toca_toast_message));
    }
}
