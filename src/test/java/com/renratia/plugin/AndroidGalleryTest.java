/*
 * Checks that AndroidGallery.SavePhoto copies an image file into a named album under the public
 * Pictures directory, names it from the given title, and broadcasts a media scan for the new file.
 * A missing source file saves nothing and sends no broadcast.
 */
package com.renratia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.renratia.Host;
import com.renratia.plugins.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidGalleryTest {
    @Test
    public void savesAPhotoIntoTheNamedGalleryFolder() throws Exception {
        Activity game = PluginHost.startGame();
        File shot = new File(game.getCacheDir(), "shot.png");
        // A few bytes are enough because the file is copied byte for byte, never decoded.
        Files.write(shot.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        AndroidGallery.SavePhoto(game, shot.getPath(), "Drawing", "RenraTia");

        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RenraTia");
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // The expected name is the title, a space, a four-digit field, five two-digit fields
        // joined by hyphens, and ".png".
        assertTrue(saved[0].getName(), saved[0].getName().matches("Drawing \\d{4}(-\\d\\d){5}\\.png"));
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(saved[0].toPath()));
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        // The broadcast count is kept so the failed save can be shown to add none.
        int sent = broadcasts.size();
        // The last broadcast is the media-scanner request, and it carries the saved file's URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(sent - 1).getAction());
        assertEquals(Uri.fromFile(saved[0]), broadcasts.get(sent - 1).getData());

        // The source does not exist, so the album still holds one file and no broadcast is added.
        AndroidGallery.SavePhoto(game, new File(game.getCacheDir(), "missing.png").getPath(), "Drawing", "RenraTia");
        assertEquals(1, album.list().length);
        assertEquals(sent, shadowOf(Host.app()).getBroadcastIntents().size());
    }
}
