package com.renratia.video;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity game;
    private int finished;

    @Before
    public void start() {
        Host.install();
        controller = Robolectric.buildActivity(RenraTiaGameActivity.class).setup();
        game = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Opens the player as the engine does, then gives it its surface as the device would. */
    private VideoPlayer play(VideoPlayerProperties props) {
        VideoPlayer player = new VideoPlayer();
        player.setVideoPlayerListener(() -> finished++);
        player.init(game, props, null);
        idle(0);
        TextureView surface = game.findViewById(R.id.video_texture_surface);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        idle(0);
        return player;
    }

    @Test
    public void playsTheObbEntryOverThePausedGameAndClosesAtTheEnd() throws Exception {
        DevicePart.installObb("intro.mp4", new byte[64]);
        String copy = new File(game.getFilesDir(), "intro.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = mediaPlayer);
        VideoPlayer player = play(new VideoPlayerProperties.Builder("intro.mp4").build());
        List<String> engine = DevicePart.engine();
        assertEquals("pause()", engine.get(engine.size() - 1));
        assertTrue(created[0].isPlaying());
        View curtain = game.findViewById(R.id.video_texture_surface_curtain);
        assertEquals(View.VISIBLE, curtain.getVisibility());
        shadowOf(created[0]).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.GONE, curtain.getVisibility());

        idle(3000);
        assertTrue(player.isFinished());
        assertEquals(1, finished);
        assertNull(game.findViewById(R.id.video_texture_surface));
        engine = DevicePart.engine();
        assertEquals("resume()", engine.get(engine.size() - 1));
    }

    @Test
    public void pausesWithTheGameAndClosesOnBack() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = mediaPlayer);
        VideoPlayer player = play(new VideoPlayerProperties.Builder(clip.getPath()).isAbsolutePath(true).build());
        idle(1000);
        controller.pause();
        assertFalse(created[0].isPlaying());
        int before = DevicePart.engine().size();
        controller.resume();
        assertTrue(created[0].isPlaying());
        assertFalse(DevicePart.engine().subList(before, DevicePart.engine().size()).contains("resume()"));

        game.onBackPressed();
        assertTrue(player.isFinished());
        assertEquals(1, finished);
        List<String> engine = DevicePart.engine();
        assertEquals("resume()", engine.get(engine.size() - 1));
    }

    @Test
    public void closesItselfWhenTheMovieCannotBeFoundOrOpened() throws Exception {
        DevicePart.installObb("intro.mp4", new byte[64]);
        VideoPlayer missing = play(new VideoPlayerProperties.Builder("missing.mp4").build());
        assertTrue(missing.isFinished());
        assertEquals(1, finished);
        assertFalse(new File(game.getFilesDir(), "missing.mp4").exists());

        VideoPlayer unopenable = play(new VideoPlayerProperties.Builder("/sdcard/missing.mp4").isAbsolutePath(true).build());
        assertTrue(unopenable.isFinished());
        assertEquals(2, finished);
        List<String> engine = DevicePart.engine();
        assertEquals("resume()", engine.get(engine.size() - 1));
    }

    @Test
    public void closeOnClickWithoutCloseOnFinishWaitsForATap() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoPlayer player = play(new VideoPlayerProperties.Builder(clip.getPath()).isAbsolutePath(true)
                .closeOnClick(true).closeOnFinish(false).showCloseButton(false).build());
        assertEquals(View.GONE, game.findViewById(R.id.video_texture_close).getVisibility());
        idle(4000);
        assertFalse(player.isFinished());
        game.findViewById(R.id.video_texture_touchreceiver).performClick();
        assertTrue(player.isFinished());
    }
}
