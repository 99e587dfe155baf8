/*
 * Checks the settings that TocaConfiguration and ResourceUtil read from build resources, how
 * ScreenOrientationManager maps orientation names, which lines the remote config parser keeps, and
 * how DynamicJsonAdapter handles its data field. Host.destroyAll runs after each test to end any
 * activities the test started.
 */
package com.renratia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.renratia.Host;
import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.extensions.ActivityExtensionsKt;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @After
    public void end() {
        Host.destroyAll();
    }

    @Test
    public void initReadsTheBuildSettings() {
        // init fills static fields from the app's build settings. The Unity version is split into
        // a dotted version string, a suffix letter and a suffix number.
        TocaConfiguration.init(Host.app());

        assertEquals(TocaConfiguration.Platform.GooglePlay, TocaConfiguration.platform);
        assertEquals("renratia0000", TocaConfiguration.ADJUST_TOKEN);
        assertEquals("", TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY);
        assertTrue(TocaConfiguration.IS_LANDSCAPE_APP);
        assertFalse(TocaConfiguration.USES_APK_EXPANSION);
        assertEquals("landscape", TocaConfiguration.SCREEN_ORIENTATION);
        assertEquals("21", TocaConfiguration.MIN_SDK);
        assertEquals("2019.4.28", TocaConfiguration.UNITY_VERSION.getVersionString());
        assertEquals(1, TocaConfiguration.UNITY_VERSION.getSuffixVersion());
        assertEquals('f', TocaConfiguration.UNITY_VERSION.getSuffix());
    }

    @Test
    public void playerPrefsNameFollowsTheUnityVersion_andMissingResourcesAreHandledAsWritten() {
        Host.install();
        Activity game = Host.track(Robolectric.buildActivity(RenraTiaGameActivity.class)).setup().get();
        assertEquals("com.renratia.v2.playerprefs", ResourceUtil.getSharedPreferenceName(game));

        // Missing resources are handled in two ways: a missing string gives an empty string, but a
        // missing boolean throws.
        assertEquals("", ResourceUtil.getResourceString(game, "no_such_string"));
        try {
            ResourceUtil.getResourceBoolean(game, "no_such_bool");
            fail();
        } catch (Resources.NotFoundException expected) {
        }
        try {
            // An empty part in the version throws NumberFormatException, and its message names the
            // input. A version with only two parts reports a patch of -1.
            new ResourceUtil.UnityVersion("5..1");
            fail();
        } catch (NumberFormatException expected) {
            assertTrue(expected.getMessage().contains("5..1"));
        }
        assertEquals(-1, new ResourceUtil.UnityVersion("5.3").getPatch());
    }

    @Test
    public void orientationSettingGivesRequestedAndAllowedOrientations() {
        Host.install();
        Activity game = Host.track(Robolectric.buildActivity(RenraTiaGameActivity.class)).setup().get();
        // The landscape setting asks for sensor landscape and allows landscape only.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertTrue(ActivityExtensionsKt.supportsOrientation(game, Configuration.ORIENTATION_LANDSCAPE));
        assertFalse(ActivityExtensionsKt.supportsOrientation(game, Configuration.ORIENTATION_PORTRAIT));

        // " Portrait" still maps to portrait, so the name is trimmed and case is ignored. "auto"
        // gives full sensor. An empty or unknown name falls back to landscape when the flag is
        // true and to portrait when it is false.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ScreenOrientationManager.orientationFor(" Portrait", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ScreenOrientationManager.orientationFor("auto", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ScreenOrientationManager.orientationFor("", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ScreenOrientationManager.orientationFor("sideways", false));
    }

    @Test
    public void configFileKeepsWellFormedLinesTrimmed() {
        // Only lines with exactly three semicolon-separated fields are kept, each field trimmed.
        // "bad line", the blank line and the four-field "sv;extra" line are dropped, so "en" is
        // the only ui entry left.
        String file = "audio; volume ; 0.8\nbad line\n\nui;lang;sv;extra\nui;lang;en\n";
        List<ConfigEntry> entries = RemoteConfigManagerKt.parseConfigFile(new ByteArrayInputStream(file.getBytes())).getEntries();
        assertEquals(List.of(new ConfigEntry("audio", "volume", "0.8"), new ConfigEntry("ui", "lang", "en")), entries);
    }

    @Test
    public void dynamicJsonRoundTrips_andDataIsRequired() throws Exception {
        DynamicJsonAdapter adapter = new DynamicJsonAdapter(new Moshi.Builder().build());
        // Fields other than data are skipped, and numbers come back as Double, so 3 reads as 3.0.
        // toJson writes only the data object.
        Dynamic dynamic = adapter.fromJson("{\"skip\":[1,2],\"data\":{\"level\":3,\"name\":\"Mo\"}}");
        assertEquals(3.0, dynamic.getData().get("level"));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", "Mo");
        assertEquals("{\"data\":{\"name\":\"Mo\"}}", adapter.toJson(new Dynamic(data)));

        // Data that is missing or null is rejected with JsonDataException.
        for (String bad : new String[] {"{\"skip\":1}", "{\"data\":null}"}) {
            try {
                adapter.fromJson(bad);
                fail(bad);
            } catch (JsonDataException expected) {
            }
        }
    }
}
