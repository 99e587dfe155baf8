/*
 * Tests the static NativeBridge calls that the engine makes. They cover saving and loading named
 * data, reading another app's playset version from its meta-data, jumping to another app with a
 * scene to open, and finding, reading and copying files from storage, the APK and an expansion
 * file. Before each test, PluginHost.startGame empties the storage folder and resets the bridges'
 * cached state, so no test sees another test's files. Other apps are faked by registering packages
 * with Robolectric's package manager shadow.
 */
package com.renratia.plugins.apptoapp;

import static com.renratia.plugins.PluginHost.ASSET;
import static com.renratia.plugins.PluginHost.asset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.renratia.Host;
import com.renratia.plugins.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * The other app that the install and jump tests target.
     */
    private static final String CARS = "com.renratia.playset.cars";
    /**
     * A jar URL into the APK's assets folder. The tests append an asset path to it to check that a
     * full URL and a bare asset path reach the same file.
     */
    private static final String APK_URL = "jar:file:///data/app/com.renratia-1/base.apk!/assets/";
    /**
     * The folder under the app's files directory that the "bundles/" argument of the file calls
     * points to, as the copy tests confirm.
     */
    private File bundles;

    /**
     * Runs before every test, so each one starts with cleared storage and reset bridge statics.
     */
    @Before
    public void startGame() throws IOException {
        PluginHost.startGame();
        bundles = new File(Host.app().getFilesDir(), "bundles");
    }

    /**
     * Registers a fake package carrying the given meta-data. Passing null stands for an app that
     * declares no meta-data at all.
     */
    private static void install(String name, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.metaData = metaData;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
    }

    /**
     * Puts the version under the key that GetPlaysetVersion reads, as the case with 7 shows.
     */
    private static Bundle version(int version) {
        Bundle metaData = new Bundle();
        metaData.putInt("com.renratia.playset.version", version);
        return metaData;
    }

    @Test
    public void savesLoadsAndDeletesPlaysetData() {
        NativeBridge.Save("garage", "{\"cars\":2}");
        // A second save under the same name replaces the first value instead of adding to it.
        NativeBridge.Save("garage", "{\"cars\":3}");
        assertEquals("{\"cars\":3}", NativeBridge.Load("garage"));
        NativeBridge.Delete("garage");
        // After Delete, and for a name that was never saved, Load gives null rather than an empty
        // string.
        assertNull(NativeBridge.Load("garage"));
        assertNull(NativeBridge.Load("never-saved"));
    }

    @Test
    public void readsThePlaysetVersionOfAnotherApp() {
        install(CARS, version(7));
        install("com.renratia.playset.old", new Bundle());
        // An app that has the key gives its value. An app without the key gives 0, and so does an
        // app that is not installed.
        assertEquals(7, NativeBridge.GetPlaysetVersion(CARS));
        assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.playset.old"));
        assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.playset.none"));
    }

    @Test
    public void readsNoPlaysetVersionOfAnAppWithoutMetaData() {
        install("com.renratia.playset.plain", null);
        assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.playset.plain"));
    }

    @Test
    public void jumpsToAnotherAppThatThenOpensTheScene() {
        install(CARS, version(7));
        // JumpTo starts the target package's RenraTiaMainActivity and leaves the scene pending.
        NativeBridge.JumpTo(CARS, "Garage");
        assertEquals(new ComponentName(CARS, "com.renratia.activity.RenraTiaMainActivity"),
                shadowOf(Host.app()).getNextStartedActivity().getComponent());
        assertEquals("Garage", NativeBridge.ShouldTransitionToScene());
        // The pending scene is handed out once; asking again gives null.
        assertNull(NativeBridge.ShouldTransitionToScene());

        // For an app that is not installed, no activity starts and no scene is left pending.
        NativeBridge.JumpTo("com.renratia.playset.none", "Beach");
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertNull(NativeBridge.ShouldTransitionToScene());
    }

    @Test
    public void opensNoSceneWhenTheVersionFileCannotBeRead() {
        // A directory placed where renratia/version.txt would be makes the file unreadable.
        // ShouldTransitionToScene must then give null instead of failing.
        new File(Environment.getExternalStorageDirectory(), "renratia/version.txt").mkdirs();
        assertNull(NativeBridge.ShouldTransitionToScene());
    }

    @Test
    public void tellsItsVersionAndPackage() {
        assertEquals("1.0", NativeBridge.GetNativeVersion());
        assertEquals("com.renratia", NativeBridge.GetBundleIdentifier());
    }

    @Test
    public void findsAndReadsFilesInStorageAndTheApk() throws IOException {
        // Counts as existing: a file in the given storage folder, an asset named by its bare path,
        // and the same asset named by its full jar URL. A name found in none of these gives false,
        // or null when read.
        bundles.mkdirs();
        Files.write(new File(bundles, "download.bin").toPath(), "DL".getBytes());
        assertTrue(NativeBridge.FileExists("download.bin", "bundles/"));
        assertArrayEquals("DL".getBytes(), NativeBridge.ReadAllFile("download.bin", "bundles/", true));
        assertTrue(NativeBridge.FileExists(ASSET, "bundles/"));
        assertTrue(NativeBridge.FileExists(APK_URL + ASSET, "bundles/"));
        assertFalse(NativeBridge.FileExists("fonts/missing.ttf", "bundles/"));
        assertArrayEquals(asset(), NativeBridge.ReadAllFile(APK_URL + ASSET, "bundles/", false));
        assertNull(NativeBridge.ReadAllFile("fonts/missing.ttf", "bundles/", false));
    }

    @Test
    public void readsUrlsFromACopyOutOfTheApk() throws IOException {
        // With the third argument true, a bare asset path is read through a copy. The copy lands
        // in bundles under the file name alone, with the fonts/ folder dropped, as the next line
        // checks.
        assertArrayEquals(asset(), NativeBridge.ReadAllFile(ASSET, "bundles/", true));
        assertTrue(new File(bundles, "vag_rounded_bold.ttf").exists());
        assertNull(NativeBridge.ReadAllFile("fonts/missing.ttf", "bundles/", true));
    }

    @Test
    public void copiesAnAssetBundleAndReturnsItsPath() throws IOException {
        // Returns the path of the copy in the given folder, named by the asset's last path
        // segment. A missing asset gives null.
        String path = NativeBridge.CopyAssetBundleToExternalStorage(ASSET, "bundles/");
        assertEquals(new File(bundles, "vag_rounded_bold.ttf").getPath(), path);
        assertArrayEquals(asset(), Files.readAllBytes(new File(path).toPath()));
        assertNull(NativeBridge.CopyAssetBundleToExternalStorage("fonts/missing.ttf", "bundles/"));
    }

    @Test
    public void replacesEveryBundleCopiedBeforeAnUpdate() throws IOException {
        // The app's update time of 2000 is later than the copies' modification time of 1000, so
        // both stale copies must be replaced with the asset's bytes. Checking two folders shows
        // that every earlier copy is refreshed, not only the first.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo("com.renratia").lastUpdateTime = 2000;
        for (String folder : new String[] {"bundles/", "more/"}) {
            File old = new File(Host.app().getFilesDir(), folder + "vag_rounded_bold.ttf");
            old.getParentFile().mkdirs();
            Files.write(old.toPath(), "OLD".getBytes());
            old.setLastModified(1000);
        }
        assertArrayEquals(asset(), Files.readAllBytes(new File(NativeBridge.CopyAssetBundleToExternalStorage(ASSET, "bundles/")).toPath()));
        assertArrayEquals(asset(), Files.readAllBytes(new File(NativeBridge.CopyAssetBundleToExternalStorage(ASSET, "more/")).toPath()));
    }

    @Test
    public void findsAndReadsFilesInTheExpansionFileOnly() throws IOException {
        // The entry is stored under assets/ in the expansion file. Once that file is installed,
        // lookups go to it: its entry is found by URL and by bare path, and the APK-only font is
        // no longer reported. Copies with true are still made into bundles.
        Host.installObb("assets/data/level.bin", "LEVEL");
        assertTrue(NativeBridge.FileExists(APK_URL + "data/level.bin", "bundles/"));
        assertFalse(NativeBridge.FileExists(ASSET, "bundles/"));
        assertArrayEquals("LEVEL".getBytes(), NativeBridge.ReadAllFile("data/level.bin", "bundles/", false));
        assertNull(NativeBridge.ReadAllFile("data/missing.bin", "bundles/", false));
        assertArrayEquals("LEVEL".getBytes(), NativeBridge.ReadAllFile("data/level.bin", "bundles/", true));
        assertTrue(new File(bundles, "level.bin").exists());
        assertNull(NativeBridge.ReadAllFile("data/missing.bin", "bundles/", true));
    }
}
