/*
 * Drives the game activity under Robolectric and checks how it passes lifecycle, configuration,
 * input, audio focus and bus events to the player, and how it lays out its overlay and cross-promo
 * tiles. The checks read two sources: the engine calls logged under UnityPlayer.TAG, and the
 * events this test hears on the app's EventBus. Each test gets a fresh activity from
 * Host.startGame, which also grants the storage permissions. The test registers on the bus only
 * after setup, so start-up lifecycle events never reach its list. The bus is a static that
 * outlives a test, so the test unregisters itself before Host.destroyAll ends every tracked
 * activity.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renratia.Host;
import com.renratia.TocaConfiguration;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.events.Events;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity game;
    /**
     * Lifecycle events and new orientations heard from the bus, in arrival order; both subscribers
     * append here, so one list shows how they interleave.
     */
    private final List<Object> bus = new ArrayList<>();

    @Before
    public void start() {
        controller = Host.startGame();
        game = controller.get();
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        Host.destroyAll();
    }

    @Subscribe
    public void onLifecycle(Events.OnLifecycleEvent event) {
        bus.add(event.getEvent());
    }

    @Subscribe
    public void onConfiguration(Events.OnConfigurationChangedEvent event) {
        bus.add(event.getNewConfig().orientation);
    }

    /**
     * Messages logged under UnityPlayer.TAG, oldest first, each naming one call the activity made
     * on the player.
     */
    private static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Reads index size minus one, so it throws IndexOutOfBoundsException when nothing has been
     * logged yet.
     */
    private static String lastEngineCall() {
        List<String> calls = engine();
        return calls.get(calls.size() - 1);
    }

    /**
     * The player is expected to be the first child of the content frame; the cast fails if that
     * child is not a ViewGroup.
     */
    private ViewGroup unityView() {
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void overlayCoversTheEngineUntilRemoveOverlayEvent() {
        ViewGroup unity = unityView();
        assertTrue(unity instanceof UnityPlayer);
        assertEquals(3, unity.getChildCount()); // the engine's view, the white overlay, the x86 pixel
        // Zero tolerance, so the third child's alpha must be exactly 0.1.
        assertEquals(0.1f, unity.getChildAt(2).getAlpha(), 0f);

        EventBus.getDefault().post(new Events.RemoveOverlayEvent());
        // Idles the main looper so any work the handler posted there has run before the count is
        // read; one of the three children must then be gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, unity.getChildCount());
    }

    @Test
    public void lifecycleReachesPlayerAndBus_andPauseEventOutlastsResume() {
        controller.pause();
        assertEquals("pause()", lastEngineCall());
        // A bus pause must hold across an Android resume: the resume below leaves the last engine
        // call at pause(), and only ResumeUnityEvent brings back resume().
        EventBus.getDefault().post(new Events.PauseUnityEvent());
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        assertEquals("pause()", lastEngineCall());

        EventBus.getDefault().post(new Events.ResumeUnityEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resume()", lastEngineCall());

        controller.pause().stop().destroy();
        assertEquals("quit()", lastEngineCall());
        // Trace: pause gives PAUSE, resume gives RESUME, and the final pause and destroy give
        // PAUSE and DESTROY. Stop adds nothing, and the Unity events posted above are other types,
        // so they never land in bus.
        assertEquals(List.of(Events.Lifecycle.PAUSE, Events.Lifecycle.RESUME, Events.Lifecycle.PAUSE, Events.Lifecycle.DESTROY), bus);
    }

    @Test
    public void supportedOrientationChangeGoesToPlayerAndBus() {
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        game.onConfigurationChanged(landscape);
        // ORIENTATION_LANDSCAPE is 2, so the player's log shows the raw orientation number.
        assertEquals("configurationChanged(orientation 2)", lastEngineCall());

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        game.onConfigurationChanged(portrait); // the app is landscape only
        // Only the landscape change reached the bus; the portrait one was dropped.
        assertEquals(List.of(Configuration.ORIENTATION_LANDSCAPE), bus);
    }

    @Test
    public void inputGoesToPlayer_backToListenerWhenSet() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // KEYCODE_A is 29; the key arrives through dispatchKeyEvent and reaches the player's
        // onKeyDown.
        assertEquals("onKeyDown(29)", lastEngineCall());
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("injectEvent(ACTION_DOWN)", lastEngineCall());
        game.onWindowFocusChanged(true);
        assertEquals("windowFocusChanged(true)", lastEngineCall());

        int[] backs = {0};
        // The listener counts each back and always returns true, since ++backs[0] is at least 1.
        game.setBackButtonListener(() -> ++backs[0] > 0);
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        game.onBackPressed();
        // Both the back key-up and onBackPressed reach the listener, which consumes them, so the
        // activity is not finishing.
        assertEquals(2, backs[0]);
        assertFalse(game.isFinishing());

        game.setBackButtonListener(null);
        game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With no listener, the back key-up (KEYCODE_BACK is 4) goes to the player like any other
        // key.
        assertEquals("onKeyUp(4)", lastEngineCall());
    }

    @Test
    public void crossPromoEventShowsTilesWhoseTapsReachTheEngine() throws InterruptedException {
        Map<Events.CrossPromoAction, Boolean> actions = new EnumMap<>(Events.CrossPromoAction.class);
        actions.put(Events.CrossPromoAction.SETTINGS, true);
        actions.put(Events.CrossPromoAction.GROWNUPS, true);
        actions.put(Events.CrossPromoAction.PROMO, true);
        // Three enabled actions add three tiles, taking the player's children from three to six;
        // ENABLE is not set here.
        EventBus.getDefault().post(new Events.CrossPromoEvent(actions, "https://example.test/promo"));
        ViewGroup unity = unityView();
        assertEquals(6, unity.getChildCount());
        // Two simulated seconds let each tile's spring settle before its resting position is
        // compared with its top margin, within half a pixel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 3; i < 6; i++) { // where TileAnimationSpring brings each tile to rest
            assertEquals(((ViewGroup.MarginLayoutParams) unity.getChildAt(i).getLayoutParams()).topMargin, unity.getChildAt(i).getY(), 0.5f);
        }
        // Thread.sleep passes real time, which idling the looper does not.
        Thread.sleep(1100); // a tile takes no tap within a second of the last one, or of its creation
        for (int i = 3; i < 6; i++) {
            assertTrue(unity.getChildAt(i).performClick());
        }
        // The last three engine calls are compared as a set, so the order of the tap messages is
        // not tested; the promo tap carries the event's URL and the other two send OK.
        assertEquals(java.util.Set.of("UnitySendMessage(TocaGrowTool, OnSettingsTap, OK)", "UnitySendMessage(TocaGrowTool, OnParentsTap, OK)",
                "UnitySendMessage(TocaGrowTool, OnPromoTap, https://example.test/promo)"), new java.util.HashSet<>(engine().subList(engine().size() - 3, engine().size())));

        Map<Events.CrossPromoAction, Boolean> off = new EnumMap<>(Events.CrossPromoAction.class);
        off.put(Events.CrossPromoAction.ENABLE, false);
        off.put(Events.CrossPromoAction.SETTINGS, false);
        // ENABLE and SETTINGS turned off, with a null URL.
        EventBus.getDefault().post(new Events.CrossPromoEvent(off, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Engine call count taken before the taps; it must not grow.
        int calls = engine().size();
        Thread.sleep(1100);
        int hidden = 0;
        for (int i = 3; i < 6; i++) {
            unity.getChildAt(i).performClick();
            hidden += unity.getChildAt(i).getVisibility() == View.GONE ? 1 : 0;
        }
        assertEquals(calls, engine().size());
        // Exactly one of the three tiles is expected to be GONE after the update.
        assertEquals(1, hidden);
    }

    @Test
    public void audioFocusChangesAreSentToTheEngine() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // The activity is expected to have asked for audio focus during setup; its listener is
        // called directly with a loss, which must reach the engine as a named message.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("UnitySendMessage(TocaGrowTool, OnAudioFocusChange, AUDIOFOCUS_LOSS)", lastEngineCall());
    }

    @Test
    public void zioskResetRestartsFromTheLauncher() {
        // The platform is a static field, read by a fresh activity built below rather than by the
        // one from start(); the finally block restores Unknown so later tests do not run as Ziosk.
        TocaConfiguration.platform = TocaConfiguration.Platform.Ziosk;
        try {
            RenraTiaGameActivity ziosk = Host.track(Robolectric.buildActivity(RenraTiaGameActivity.class)).setup().get();
            ziosk.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
            // Idling delivers the reset broadcast; the activity it starts is read from the
            // application's shadow and must be the intro activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(RenraTiaIntroActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            TocaConfiguration.platform = TocaConfiguration.Platform.Unknown;
        }
    }

    @Test
    public void revokedPermissionSendsTheUserBackToTheChain() {
        // Denying write storage after startGame granted it mimics a user revoking it; a newly
        // built game activity must then start the main activity and tell it to skip
        // initialisation.
        shadowOf(Host.app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        RenraTiaGameActivity again = Host.track(Robolectric.buildActivity(RenraTiaGameActivity.class)).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(RenraTiaMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SKIP_INITIALISATION", false));
    }
}
