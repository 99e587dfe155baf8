/*
 * Tests FileManager's asset copying in a started game: setup resolves where PluginHost.ASSET lands
 * in internal storage, and each test compares that file with PluginHost.asset() after a copy call,
 * including an unknown folder name and a folder name wrapped in slashes.
 */
package com.renratia.utils;

import static com.renratia.plugins.PluginHost.asset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renratia.plugins.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private File copy;

    @Before
    public void startGame() throws Exception {
        copy = new File(PluginHost.startGame().getFilesDir(), PluginHost.ASSET);
    }

    @Test
    public void copiesAnAssetFolderOverAnOldCopy() throws Exception {
        copy.getParentFile().mkdirs();
        // Stale contents are written first, so the check below proves the copy replaces an
        // existing file; Files.write needs the folder made above.
        Files.write(copy.toPath(), "old".getBytes());
        assertTrue(FileManager.copyAssetToInternalStorage("fonts"));
        assertArrayEquals(asset(), Files.readAllBytes(copy.toPath()));
        assertTrue(FileManager.copyAssetToInternalStorage("no-such-folder"));
        assertFalse(new File(copy.getParentFile().getParentFile(), "no-such-folder").exists());
    }

    @Test
    public void copiesAnAssetFolderGivenWithSlashesIntoTheFilesFolder() throws Exception {
        assertTrue(FileManager.copyAssetToDestination("/fonts/", "/sdcard/elsewhere"));
        assertArrayEquals(asset(), Files.readAllBytes(copy.toPath()));
    }
}
