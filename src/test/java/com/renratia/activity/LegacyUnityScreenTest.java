/*
 * Tests the older Unity player activity together with the RenraTiaUnityInterface that
 * getInstanceFromActivity finds for it. The checks cover hosting the player, passing lifecycle and
 * configuration to registered listeners, audio focus, the pauseUnity/resumeUnity hold, back
 * handling and activity results. Each test installs the device state and sets up a tracked
 * activity, and Host.destroyAll ends it afterwards. The engine's side is read from the messages
 * logged under UnityPlayer.TAG.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.renratia.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyUnityScreenTest {
    private ActivityController<RenraTiaUnityPlayerActivity> controller;
    private RenraTiaUnityPlayerActivity screen;
    private RenraTiaUnityInterface unity;
    /**
     * Records what listeners and observers receive, in order, so one list checks the order across
     * different callbacks.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() {
        Host.install();
        controller = Host.track(Robolectric.buildActivity(RenraTiaUnityPlayerActivity.class)).setup();
        screen = controller.get();
        unity = RenraTiaUnityInterface.getInstanceFromActivity(screen);
    }

    @After
    public void end() {
        Host.destroyAll();
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been logged yet.
     */
    private static String lastEngineCall() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return calls.get(calls.size() - 1).msg;
    }

    @Test
    public void hostsThePlayerAndIsFoundFromTheActivity() {
        assertSame(screen, UnityPlayer.currentActivity);
        assertSame(screen.getUnityPlayer(), ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        // After setup the last engine call is resume(); a bare Activity that never hosted a player
        // yields no interface.
        assertEquals("resume()", lastEngineCall());
        assertEquals(null, RenraTiaUnityInterface.getInstanceFromActivity(new Activity()));
    }

    @Test
    public void listenersHearTheLifecycleAndConfiguration() {
        unity.addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
            public void onActivityDestroy() { heard.add("destroy"); }
            public void onActivityPause() { heard.add("pause"); }
            public void onActivityResume() { heard.add("resume"); }
        });
        unity.addUIChangeListener(new RenraTiaUnityInterface.UIChangeListener() {
            public void uiChanged(int flags) { heard.add("ui"); }
            public void configurationChanged(Configuration config) { heard.add("config"); }
        });
        // A configuration copied unchanged still reaches both the listener and the player.
        screen.onConfigurationChanged(new Configuration(screen.getResources().getConfiguration()));
        assertTrue(lastEngineCall().startsWith("configurationChanged"));
        controller.pause().resume();
        controller.pause().stop().destroy();
        // Trace: config from onConfigurationChanged, then pause and resume, then pause and
        // destroy. Stop has no listener method and uiChanged is never triggered, so no ui entry
        // appears.
        assertEquals(List.of("config", "pause", "resume", "pause", "destroy"), heard);
        assertEquals("quit()", lastEngineCall());
    }

    @Test
    public void audioFocusLossIsSentToTheEngineAsALoss() {
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("UnitySendMessage(TocaGrowTool, OnAudioFocusChange, AUDIOFOCUS_LOSS)", lastEngineCall());
    }

    @Test
    public void pauseUnityOutlastsAResumeUntilResumeUnity() {
        unity.pauseUnity(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // The Android resume does not undo pauseUnity: the last engine call stays pause() until
        // resumeUnity.
        controller.pause().resume();
        assertEquals("pause()", lastEngineCall());
        unity.resumeUnity(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resume()", lastEngineCall());
    }

    @Test
    public void backListenerTakesBack_otherKeysAndResultsPassOn() {
        unity.setBackButtonListener(() -> heard.add("back"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        screen.onBackPressed();
        // Key down, key up and onBackPressed together call the listener twice; back is consumed,
        // so the activity does not finish.
        assertEquals(List.of("back", "back"), heard);
        assertFalse(screen.isFinishing());

        screen.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // A non-back key goes on to the player; KEYCODE_A is 29.
        assertEquals("onKeyDown(29)", lastEngineCall());

        Intent data = new Intent();
        screen.setActivityObserver((activity, requestCode, resultCode, result) -> heard.add(requestCode + " " + (result == data)));
        shadowOf(screen).callOnActivityResult(7, Activity.RESULT_OK, data);
        // Index 2 follows the two backs. True shows the observer got the same Intent object passed
        // to callOnActivityResult, with request code 7.
        assertEquals("7 true", heard.get(2));
    }
}
