package com.renratia.plugins;

import android.app.Activity;
import android.os.Environment;

import com.renratia.Host;
import com.renratia.plugins.apptoapp.NativeBridge;
import com.renratia.plugins.jarfilereader.CachedFileStreamNativeBridge;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The game screen that the engine's plug-ins run on, with mounted external storage. */
public class PluginHost {
    public static final String ASSET = "fonts/vag_rounded_bold.ttf";

    /** One place for the whole run: apptoapp.FileStorage fixes its folder there when it loads. */
    private static final File STORAGE = new File("target/plugin-storage").getAbsoluteFile();

    /**
     * Wipes and remounts the storage folder and resets the bridges' once-a-process state, then
     * starts the game. Each test therefore sees fresh files and a fresh expansion-file lookup.
     */
    public static Activity startGame() throws IOException {
        if (STORAGE.exists()) {
            try (Stream<Path> files = Files.walk(STORAGE.toPath())) {
                // Reverse order puts the deepest paths first, so files are deleted before their
                // folders. Failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bridges look for the expansion file once a process, and keep it open.
        ReflectionHelpers.setStaticField(NativeBridge.class, "_shouldCheckForExpansionFile", true);
        // Cleared together with the flag above so that the previous test's storage does not carry
        // over.
        ReflectionHelpers.setStaticField(com.renratia.plugins.apptoapp.FileStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(CachedFileStreamNativeBridge.class, "shouldCheckForExpansionFile", true);
        ReflectionHelpers.setStaticField(com.renratia.plugins.jarfilereader.FileStorage.class, "instance", null);
        return Host.startGame().get();
    }

    /**
     * The asset's bytes as the app's assets give them, used as the expected value for the bridges.
     * The stream is closed before returning.
     */
    public static byte[] asset() throws IOException {
        try (InputStream in = Host.app().getAssets().open(ASSET)) {
            return in.readAllBytes();
        }
    }
}
