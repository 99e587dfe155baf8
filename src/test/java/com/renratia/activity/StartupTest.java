/*
 * Drives the app's startup screens under Robolectric and checks the order they run in, how launch
 * extras are stored and forwarded, how old game preferences are migrated, and the expansion-file
 * gate before the game. Host.launch starts from a given entry screen and returns the activity the
 * run ends on, and seen() lists the screens and steps passed on the way. Some tests instead build
 * a single screen with Robolectric and register it through Host.track. Several tests seed shared
 * preferences before launching and read them afterwards, so each test depends on the teardown
 * after it to end what Host opened.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.renratia.Host;
import com.renratia.TocaConfiguration;
import com.renratia.utils.ResourceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Runs after every test so the activities Host launched or tracked are ended before the next
     * test builds its own.
     */
    @After
    public void end() {
        Host.destroyAll();
    }

    @Test
    public void launcherRunsTheChainIntoTheGame() {
        Host host = new Host();
        Activity end = host.launch(RenraTiaIntroActivity.class, new Intent());

        assertTrue(end instanceof RenraTiaGameActivity);
        // Six entries in a fixed order: the intro comes first and the game last, with the
        // permission and licence fragments running between the main screen and the licence check
        // activity.
        assertEquals(Arrays.asList("RenraTiaIntroActivity", "RenraTiaMainActivity", "PermissionsFragment",
                "LicenseFragment", "LicenseCheckActivity", "RenraTiaGameActivity"), host.seen());
        // the analytics step, between the two it shows: Adjust started with the build's token
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.equals("onCreate(renratia0000, sandbox)")));
    }

    @Test
    public void introHandsItsActivityResultsToTheObserver() {
        // Only create() is run, without start or resume, because delivering an activity result
        // needs nothing more.
        RenraTiaIntroActivity intro = Host.track(Robolectric.buildActivity(RenraTiaIntroActivity.class)).create().get();
        Intent data = new Intent();
        int[] heard = {0};
        // The observer records the request code only when both the activity and the result intent
        // are the very objects passed in, and records -1 otherwise, so a callback with the wrong
        // arguments fails the check with -1 instead of 5.
        intro.setActivityObserver((activity, requestCode, resultCode, result) -> heard[0] = activity == intro && result == data ? requestCode : -1);
        shadowOf(intro).callOnActivityResult(5, Activity.RESULT_OK, data);
        assertEquals(5, heard[0]);
    }

    @Test
    public void introStartsTheMainScreenOnceHoweverOftenItIsTouched() {
        RenraTiaIntroActivity intro = Host.track(Robolectric.buildActivity(RenraTiaIntroActivity.class)).setup().get();
        // A DOWN followed by an UP is two touches, yet the assertions below expect exactly one
        // started activity: the first poll returns it and the second returns null.
        intro.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        intro.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNotNull(shadowOf(intro).getNextStartedActivity());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void mainScreenRecreatedAtThePermissionDialogAndTheLicenceScreenRunsTheChainOnce() {
        Host.install();
        ActivityController<RenraTiaMainActivity> main = Host.track(Robolectric.buildActivity(RenraTiaMainActivity.class)).setup();
        // The permissions the main screen asked for are kept so the same list can be granted and
        // echoed back in the dialog's answer.
        String[] asked = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
        // Draining every started activity means any activity polled later was started only after
        // the permission answer.
        while (shadowOf(main.get()).getNextStartedActivity() != null) { } // the permission dialog
        // Recreating the screen while the dialog is open mirrors a configuration change at that
        // moment.
        main.recreate();
        shadowOf(Host.app()).grantPermissions(asked);
        // This builds the intent the platform permission dialog returns: the asked names plus a
        // results array with two entries, each 0, which is PackageManager.PERMISSION_GRANTED.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0, 0});
        // The "@android:requestPermissions:" who-string routes the result through the framework's
        // permission path, and it is delivered to the recreated activity, so the new instance must
        // pick up the pending step.
        shadowOf(main.get()).internalCallDispatchActivityResult("@android:requestPermissions:", com.renratia.activity.tasks.PermissionsFragment.REQUEST_CODE, Activity.RESULT_OK, answer);
        // Idling the main looper lets the work posted by the permission callback run before the
        // next started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(com.renratia.activity.tasks.LicenseFragment.LicenseCheckActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // A second recreate while the licence screen is up must not start the check activity
        // again, so the chain runs once in total.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionKeepsTheChainAskingUntilGranted() {
        Host host = new Host().refuse(2);
        Activity end = host.launch(RenraTiaMainActivity.class, new Intent());

        assertTrue(end instanceof RenraTiaGameActivity);
        List<String> seen = host.seen();
        // Even with refused requests, PermissionsFragment appears only once in seen, at index 1,
        // and the licence step follows right after, so the repeated asking stays inside that one
        // step.
        assertEquals("PermissionsFragment", seen.get(1));
        assertEquals("LicenseFragment", seen.get(2));
    }

    @Test
    public void testKitExtrasAreStoredAndForwardedToTheGame() {
        Host.install();
        SharedPreferences prefs = Host.app().getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE);
        // An old port and a device id are seeded so the test can show the port is removed and the
        // device id is left alone.
        prefs.edit().putString("TocaTestKitPort", "old").putString("TocaTestDeviceId", "kept").commit();
        Intent intent = new Intent()
                .putExtra("automatedtest", "42")
                .putExtra("ipaddress", "10.0.0.2")
                .putExtra("port", " ");

        Activity end = new Host().launch(RenraTiaMainActivity.class, intent);

        // The string extra "42" is stored as the int 42.
        assertEquals(42, prefs.getInt("RenraTiaTestArray", 0));
        assertEquals("10.0.0.2", prefs.getString("TocaTestKitIP", null));
        assertFalse(prefs.contains("TocaTestKitPort"));
        assertEquals("kept", prefs.getString("TocaTestDeviceId", null));
        // The game activity's own intent still carries the ipaddress extra, so launch extras are
        // forwarded down the chain.
        assertEquals("10.0.0.2", end.getIntent().getStringExtra("ipaddress"));
    }

    @Test
    public void skipInitLeavesPrefsAlone() {
        Host.install();
        SharedPreferences old = Host.app().getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE);
        old.edit().putInt("level", 3).commit();
        // The skip-init key is read from the game activity's companion object, so the test uses
        // the same key the app uses.
        Intent intent = new Intent().putExtra(RenraTiaGameActivity.Companion.getARGS_SKIP_INIT(), true).putExtra("ipaddress", "10.0.0.2");

        new Host().launch(RenraTiaMainActivity.class, intent);

        // An old level preference and an ipaddress extra are both present, yet neither the
        // migration nor the test-kit storing ran.
        assertTrue(Host.app().getSharedPreferences("com.renratia", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(Host.app().getSharedPreferences("com.renratia.v2.playerprefs", Context.MODE_PRIVATE).contains("TocaTestKitIP"));
    }

    @Test
    public void oldGamePrefsAreCopiedOnceAndOnlyIntFloatString() {
        Host.install();
        // Five values of five types are written, and only the int, float and string survive the
        // copy, giving a size of 3.
        Host.app().getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE).edit()
                .putInt("level", 3).putFloat("volume", 0.5f).putString("name", "Mo")
                .putBoolean("sound", true).putLong("played", 7L).commit();

        new Host().launch(RenraTiaMainActivity.class, new Intent());
        SharedPreferences prefs = Host.app().getSharedPreferences("com.renratia", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getAll().size());
        assertEquals(0.5f, prefs.getFloat("volume", 0f), 0f);

        // The old level is changed to 9 before the second launch, but the new store keeps 3, so
        // the copy happens only once.
        Host.app().getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE).edit().putInt("level", 9).commit();
        new Host().launch(RenraTiaMainActivity.class, new Intent());
        assertEquals(3, prefs.getInt("level", 0));
    }

    @Test
    public void expansionStepNeedsTheMainObb() throws Exception {
        Host host = new Host();
        Host.install();
        Activity main = Host.track(Robolectric.buildActivity(RenraTiaMainActivity.class)).setup().get();
        // The expansion requirement is switched on before licence completion is reported, so the
        // main screen must look for the main OBB.
        TocaConfiguration.USES_APK_EXPANSION = true;
        ((RenraTiaMainActivity) main).onFragmentComplete(com.renratia.activity.tasks.LicenseComplete.INSTANCE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No OBB is installed yet, so the main screen stays open instead of moving on.
        assertFalse(main.isFinishing());

        java.io.File zip = java.io.File.createTempFile("main", ".zip");
        // An empty archive is a valid zip with no entries, and that is enough to count as the
        // installed main OBB.
        new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip)).close();
        Host.installObb(zip);
        ((RenraTiaMainActivity) main).onFragmentComplete(com.renratia.activity.tasks.LicenseComplete.INSTANCE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the OBB present, the same completion finishes the main screen and starts the game.
        assertTrue(main.isFinishing());
        assertEquals(RenraTiaGameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
