/*
 * Drives VideoPlayer inside a started game activity under Robolectric, where no real decoding or
 * drawing happens. ShadowMediaPlayer is told which paths hold a 3-second movie and hands each
 * MediaPlayer it creates to the media field, so tests can query and steer playback. play() repeats
 * the order the player needs: init against the activity, then the TextureView's surface becoming
 * available, with an idle after each step. The tests follow engine pause and resume calls, clips
 * from the expansion file, activity pause, back presses, missing files and tap-to-close.
 */
package com.renratia.video;

import static com.renratia.DevicePart.idle;
import static com.renratia.DevicePart.lastEngineCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;

import com.renratia.DevicePart;
import com.renratia.Host;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity game;
    private MediaPlayer media;
    /**
     * Counts listener calls; tests expect exactly one per closed player.
     */
    private int finished;

    @Before
    public void start() {
        controller = Host.startGame();
        game = controller.get();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** A 3 s movie at path, as far as MediaPlayer can tell. */
    private static String movie(String path) {
        // Duration 3000 ms and no preparation delay; the key is the exact path string the player
        // will open, so callers must build it the same way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return path;
    }

    /** Opens the player as the engine does, then gives it its surface as the device would. */
    private VideoPlayer play(VideoPlayerProperties.Builder props) {
        VideoPlayer player = new VideoPlayer();
        player.setVideoPlayerListener(() -> finished++);
        player.init(game, props.build(), null);
        idle(0);
        TextureView surface = game.findViewById(R.id.video_texture_surface);
        // The player set this listener on the view; calling it by hand does what the device does
        // once the surface is ready, here at 320×470.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        idle(0);
        return player;
    }

    @Test
    public void playsTheObbEntryOverThePausedGameAndClosesAtTheEnd() throws Exception {
        // The entry sits under assets/ in the expansion file, yet the player asks for intro.mp4
        // and is expected to open it from the files folder, where the media info is registered.
        Host.installObb("assets/intro.mp4", "clip");
        movie(new File(game.getFilesDir(), "intro.mp4").getPath());
        VideoPlayer player = play(new VideoPlayerProperties.Builder("intro.mp4").showUi(true));
        assertEquals("pause()", lastEngineCall());
        assertTrue(media.isPlaying());
        View curtain = game.findViewById(R.id.video_texture_surface_curtain);
        assertEquals(View.VISIBLE, curtain.getVisibility());
        // The curtain hides the surface until the first frame renders.
        shadowOf(media).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.GONE, curtain.getVisibility());

        // 3000 ms is the movie's full length, so playback completes here.
        idle(3000);
        assertTrue(player.isFinished());
        assertEquals(1, finished);
        assertNull(game.findViewById(R.id.video_texture_surface));
        assertEquals("resume()", lastEngineCall());
    }

    @Test
    public void playsAnObbEntryFromASubfolder() throws Exception {
        Host.installObb("assets/movies/intro.mp4", "clip");
        movie(new File(game.getFilesDir(), "movies/intro.mp4").getPath());
        VideoPlayer player = play(new VideoPlayerProperties.Builder("movies/intro.mp4"));
        assertFalse(player.isFinished());
        assertTrue(media.isPlaying());
    }

    @Test
    public void pausesWithTheGameAndClosesOnBack() throws Exception {
        VideoPlayer player = play(new VideoPlayerProperties.Builder(movie("/sdcard/clip.mp4")).isAbsolutePath(true));
        idle(1000);
        controller.pause();
        assertFalse(media.isPlaying());
        // Remembers how many engine calls came before the resume, so only the calls after it are
        // searched; the game must stay paused while the video shows.
        int calls = DevicePart.engine().size();
        controller.resume();
        assertTrue(media.isPlaying());
        assertFalse(DevicePart.engine().subList(calls, DevicePart.engine().size()).contains("resume()"));

        game.onBackPressed();
        assertTrue(player.isFinished());
        assertEquals(1, finished);
        assertEquals("resume()", lastEngineCall());
    }

    @Test
    public void aSizeChangeAfterAResumePlaysOnFromWhereItIs() {
        // 1000 ms played before the pause and 1000 ms after the resume give the expected position
        // of 2000; the size change must neither seek nor lose it.
        play(new VideoPlayerProperties.Builder(movie("/sdcard/clip.mp4")).isAbsolutePath(true));
        idle(1000);
        controller.pause();
        controller.resume();
        idle(1000);
        media.pause(); // as the controller's pause button does
        TextureView surface = game.findViewById(R.id.video_texture_surface);
        surface.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 470, 320);
        idle(0);
        assertEquals(2000, media.getCurrentPosition());
    }

    @Test
    public void closesItselfWhenTheMovieCannotBeFoundOrOpened() throws Exception {
        Host.installObb("assets/intro.mp4", "clip");
        assertTrue(play(new VideoPlayerProperties.Builder("missing.mp4")).isFinished());
        // A failed lookup must leave no empty file behind in the files folder.
        assertFalse(new File(game.getFilesDir(), "missing.mp4").exists());
        assertTrue(play(new VideoPlayerProperties.Builder("/sdcard/missing.mp4").isAbsolutePath(true)).isFinished());
        // Both players closed, one listener call each.
        assertEquals(2, finished);
        assertEquals("resume()", lastEngineCall());
    }

    @Test
    public void closeOnClickWithoutCloseOnFinishWaitsForATap() throws Exception {
        VideoPlayer player = play(new VideoPlayerProperties.Builder(movie("/sdcard/clip.mp4")).isAbsolutePath(true)
                .closeOnClick(true).closeOnFinish(false).showCloseButton(false));
        assertEquals(View.GONE, game.findViewById(R.id.video_texture_close).getVisibility());
        // 4000 ms runs past the 3 s movie's end, yet with closeOnFinish off the player stays open.
        idle(4000);
        assertFalse(player.isFinished());
        game.findViewById(R.id.video_texture_touchreceiver).performClick();
        assertTrue(player.isFinished());
    }
}
