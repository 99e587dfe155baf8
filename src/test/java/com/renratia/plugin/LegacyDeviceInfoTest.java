/*
 * Checks LegacyDeviceInfo's static getters for locale, SDK level, screen density, time zone and
 * app version on a Robolectric device configured for Swedish in Sweden at xhdpi. It also reads the
 * installer name before and after one is set.
 */
package com.renratia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.renratia.plugins.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/**
 * The "sv-rSE" part gives the locale sv_SE, and "xhdpi" gives a density of 320 dpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sv-rSE-xhdpi")
public class LegacyDeviceInfoTest {
    @Test
    public void describesTheDeviceAndTheApp() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is changed for this test and restored in the finally block, so
        // other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            Activity game = PluginHost.startGame();
            assertEquals("sv_SE", LegacyDeviceInfo.getLocale());
            assertEquals(35, LegacyDeviceInfo.getSDKLevel());
            assertEquals(320f, LegacyDeviceInfo.getScreenDensity(), 0f);
            // For Stockholm, both the GMT getter and the name getter return the short name "CET".
            assertEquals("CET", LegacyDeviceInfo.getTimeZoneGMT());
            assertEquals("CET", LegacyDeviceInfo.getTimeZoneName());
            assertEquals(1, LegacyDeviceInfo.getVersionCode());
            assertEquals("1.0", LegacyDeviceInfo.getVersionName());
            // No installer is recorded at first; once one is set for the app's own package, that
            // package name is returned.
            assertNull(LegacyDeviceInfo.getAppStoreName(game));
            game.getPackageManager().setInstallerPackageName("com.renratia", "com.android.vending");
            assertEquals("com.android.vending", LegacyDeviceInfo.getAppStoreName(game));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
