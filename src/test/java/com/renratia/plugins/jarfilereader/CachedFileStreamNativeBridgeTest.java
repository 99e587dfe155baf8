/*
 * Checks that CachedFileStreamNativeBridge.ReadFile returns the bytes of a file from the APK by
 * jar URL, or from an expansion file once one is installed, and null for a path that does not
 * exist. PluginHost.startGame runs before each test and resets the bridge's expansion-file check.
 */
package com.renratia.plugins.jarfilereader;

import static com.renratia.plugins.PluginHost.ASSET;
import static com.renratia.plugins.PluginHost.asset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.renratia.Host;
import com.renratia.plugins.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CachedFileStreamNativeBridgeTest {
    @Before
    public void startGame() throws IOException {
        PluginHost.startGame();
    }

    @Test
    public void readsAFileOfTheApk() throws IOException {
        assertArrayEquals(asset(), CachedFileStreamNativeBridge.ReadFile("jar:file:///data/app/com.renratia-1/base.apk!/assets/" + ASSET));
        assertNull(CachedFileStreamNativeBridge.ReadFile("fonts/missing.ttf"));
    }

    @Test
    public void readsAFileOfTheExpansionFile() throws IOException {
        // The entry is stored under assets/ but read by the path beneath it.
        Host.installObb("assets/data/level.bin", "LEVEL");
        assertArrayEquals("LEVEL".getBytes(), CachedFileStreamNativeBridge.ReadFile("data/level.bin"));
        assertNull(CachedFileStreamNativeBridge.ReadFile("data/missing.bin"));
    }
}
