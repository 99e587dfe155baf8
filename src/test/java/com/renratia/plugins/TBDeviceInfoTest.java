/*
 * Checks that TBDeviceInfo reports the locale, SDK level, screen density, time zone and app
 * version of the game screen that PluginHost starts, under a Swedish xhdpi configuration.
 */
package com.renratia.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sv-rSE-xhdpi")
public class TBDeviceInfoTest {
    @Test
    public void describesTheDeviceAndTheApp() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is shared by the whole process, so it is swapped only for this
        // test and restored in the finally block; otherwise later tests would run on Stockholm
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            PluginHost.startGame();
            assertEquals("sv_SE", TBDeviceInfo.getLocale());
            assertEquals(35, TBDeviceInfo.getSDKLevel());
            // The xhdpi qualifier gives a density of 2.
            assertEquals(2f, TBDeviceInfo.getScreenDensity(), 0f);
            assertEquals("CET", TBDeviceInfo.getTimeZoneGMT());
            assertEquals("Europe/Stockholm", TBDeviceInfo.getTimeZoneName());
            assertEquals(1, TBDeviceInfo.getVersionCode());
            assertEquals("1.0", TBDeviceInfo.getVersionName());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
