/*
 * Checks the three video screens (playback, callback and texture), each opened by an intent
 * carrying a movie name, a start position and optional boolean flags. A plain name is read from
 * the installed OBB under assets and copied into the app's files directory before it plays. A path
 * sent with the isabsolutepath_key flag is played exactly as given. A movie that cannot be found
 * or opened makes the screen finish. Robolectric's VideoView and MediaPlayer shadows are used to
 * fire the prepare and completion callbacks by hand and to read back the URI and player state.
 */
package com.renratia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.renratia.DevicePart;
import com.renratia.Host;
import com.renratia.Logging;
import com.renratia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    /**
     * The bytes are only ever copied and compared, never decoded as video, so any text serves as
     * the OBB entry.
     */
    private static final String CLIP = "not really a movie";
    private static final String FILE = "/sdcard/Movies/clip.mp4";

    /**
     * Each flag becomes a boolean true extra, and setup() runs the activity through create, start
     * and resume before it is returned.
     */
    private static <T extends Activity> T open(Class<T> type, String movie, String... flags) {
        Host.install();
        Intent intent = new Intent(Host.app(), type).putExtra("movieuri_key", movie).putExtra("startpos", 2.5f);
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        return Host.track(Robolectric.buildActivity(type, intent)).setup().get();
    }

    @Test
    public void playbackCopiesTheObbEntryAndPlaysItFromTheStartPosition() throws Exception {
        Host.installObb("assets/intro.mp4", CLIP);
        VideoPlaybackActivity screen = open(VideoPlaybackActivity.class, "intro.mp4");
        File copy = new File(screen.getFilesDir(), "intro.mp4");
        assertArrayEquals(CLIP.getBytes(), Files.readAllBytes(copy.toPath()));
        VideoView video = screen.findViewById(R.id.video_playback);
        assertEquals(copy.getPath(), shadowOf(video).getVideoURIString());
        // The start position of 2.5f becomes 2500, so the screen converts seconds to milliseconds
        // before seeking.
        assertEquals(2500, video.getCurrentPosition());
        // The shadow VideoView never prepares on its own, so the prepared listener is called
        // directly to start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        screen.findViewById(R.id.video_playback_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playbackKeepsNoFileOfAFailedCopy() throws Exception {
        File zip = File.createTempFile("main", ".zip");
        // A single entry is written with ZipOutputStream's default deflate method.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/intro.mp4"));
            out.write(CLIP.getBytes());
        }
        try (RandomAccessFile damaged = new RandomAccessFile(zip, "rw")) {
            // A zip local file header is 30 fixed bytes followed by the file name, so this offset
            // skips both.
            damaged.seek(30 + "assets/intro.mp4".length()); // the entry's first compressed byte
            // Writing 0xFF over that byte damages the deflate data, so copying the entry fails.
            damaged.write(0xFF);
        }
        Host.installObb(zip);
        VideoPlaybackActivity screen = open(VideoPlaybackActivity.class, "intro.mp4");
        assertTrue(screen.isFinishing());
        // After the failed copy, no partial file is left in the files directory.
        assertFalse(new File(screen.getFilesDir(), "intro.mp4").exists());
    }

    @Test
    public void playbackPlaysAnAbsolutePathAsGiven() {
        VideoPlaybackActivity screen = open(VideoPlaybackActivity.class, FILE, "isabsolutepath_key");
        assertEquals(FILE, shadowOf((VideoView) screen.findViewById(R.id.video_playback)).getVideoURIString());
        // Nothing exists at FILE, yet the screen stays open, so the playback screen does not check
        // an absolute path when it is created.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void callbackIntroFromTheObbClosesWhenItEndsOrIsTapped() throws Exception {
        Host.installObb("assets/intro.mp4", CLIP);
        VideoCallbackActivity screen = open(VideoCallbackActivity.class, "intro.mp4", "isIntroMovie");
        VideoView video = screen.findViewById(R.id.video);
        assertEquals(new File(screen.getFilesDir(), "intro.mp4").getPath(), shadowOf(video).getVideoURIString());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        // A completion callback with a null player is enough to close an intro movie.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(screen.isFinishing());

        // A fresh screen is opened because the first one is already finishing, and this one tests
        // the tap path.
        screen = open(VideoCallbackActivity.class, "intro.mp4", "isIntroMovie");
        screen.findViewById(R.id.video_input_receiver).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void callbackPlaysAPathLogsTheOrientationAndClosesOnBack() {
        // Debug logging is turned on so the screen writes its orientation line.
        Logging.enableDebugging();
        VideoCallbackActivity screen = open(VideoCallbackActivity.class, FILE);
        assertEquals(FILE, shadowOf((VideoView) screen.findViewById(R.id.video)).getVideoURIString());
        // Under the "land" qualifier, the first line logged under the screen's tag reports the
        // landscape orientation from onCreate.
        assertEquals("onCreate -> Current rotation: SCREEN_ORIENTATION_LANDSCAPE (0)",
                DevicePart.logs("VideoCallbackActivity").get(0));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void textureActivityPlaysTheObbEntryOnItsSurface() throws Exception {
        Host.installObb("assets/intro.mp4", CLIP);
        VideoTextureActivity screen = open(VideoTextureActivity.class, "intro.mp4");
        File copy = new File(screen.getFilesDir(), "intro.mp4");
        // The copied path is registered with a duration of 3000 and no preparation delay, so the
        // shadow player can prepare it without failing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        // Advancing time lets the player's asynchronous prepare finish before playback is checked.
        DevicePart.idle(100);
        assertTrue(screen.isPlaying());
        assertArrayEquals(CLIP.getBytes(), Files.readAllBytes(copy.toPath()));
        screen.findViewById(R.id.video_texture_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void textureActivityReleasesItsPlayerWithItsSurface() {
        MediaPlayer[] made = new MediaPlayer[1];
        // The create listener captures the player the screen makes, so its state can be read after
        // release.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoTextureActivity screen = open(VideoTextureActivity.class, FILE, "isabsolutepath_key");
        SurfaceTexture texture = new SurfaceTexture(0);
        screen.onSurfaceTextureAvailable(texture, 320, 470);
        DevicePart.idle(100);
        screen.onSurfaceTextureDestroyed(texture);
        // END is the state the shadow player enters once it is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
    }

    @Test
    public void eachScreenClosesOnAMovieItCannotFindOrOpen() throws Exception {
        Host.installObb("assets/intro.mp4", CLIP);
        // "missing.mp4" is not in the OBB; the playback and callback screens finish as soon as
        // they are created.
        assertTrue(open(VideoPlaybackActivity.class, "missing.mp4").isFinishing());
        assertTrue(open(VideoCallbackActivity.class, "missing.mp4", "isIntroMovie").isFinishing());
        VideoTextureActivity texture = open(VideoTextureActivity.class, "missing.mp4");
        // The texture screen only fails once its surface arrives, and it leaves no copy behind.
        texture.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        assertTrue(texture.isFinishing());
        assertFalse(new File(texture.getFilesDir(), "missing.mp4").exists());

        // An absolute path to a missing file makes the texture screen finish, whereas the playback
        // screen accepted FILE without checking it.
        texture = open(VideoTextureActivity.class, "/sdcard/missing.mp4", "isabsolutepath_key");
        texture.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        assertTrue(texture.isFinishing());
    }
}
