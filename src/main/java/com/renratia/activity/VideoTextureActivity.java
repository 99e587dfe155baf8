/*
 * Plays one video onto a TextureView with optional playback controls, a close button and a tinted
 * background, all chosen by intent extras that initParams reads in onCreate. Nothing plays until
 * the TextureView reports its surface texture, and only then does initVideoPlayer resolve the file
 * and create the MediaPlayer. The file is opened either as a path taken directly from the intent
 * or from a copy in internal storage, made from the assets or from the main expansion zip. The
 * activity is also the MediaController's MediaPlayerControl, so every controller call goes through
 * mMediaPlayer. Destroying the surface releases both the controller and the player.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.ScreenOrientationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoTextureActivity extends Activity implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    private static final String TAG = VideoTextureActivity.class.getSimpleName();

    private TextureView mSurface;
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    private ImageButton mCloseButton;
    private boolean aspectFit;
    private String mFileName;
    /**
     * Written by the buffering listener and read back by the controller through
     * getBufferPercentage.
     */
    private int mBufferPercentage = 0;

    /**
     * Intent extra keys; initParams gives the defaults that apply when an extra is absent.
     */
    public static final String MOVIE_URI = "movieuri_key";

    public static final String ALPHA = "alpha";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String ASPECT_FIT = "aspectFit";
    public static final String START_POS = "startpos";
    public static final String SHOW_UI = "showUI";
    public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
    public static final String SHOW_CLOSE_BUTTON = "showCloseButton";

    /**
     * Each channel is expected in 0..1 and defaults to 1.
     */
    private float alpha, red, green, blue; // Colour parameters
    /**
     * Seconds from the start of the video, converted to milliseconds before seeking.
     */
    private float startPos;
    private boolean showUI;
    private boolean isAbsolutePath;
    private boolean showCloseButton;

    /**
     * Created with the activity, so posted work runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Maps 0..1 to 0..255 by truncation, so 1f gives 255 and 0.5f gives 127, not 128.
     */
    private int colorFromFloat(float channelValue) {
        return (int) (channelValue * 255);
    }

    private void initVideoPlayer(Surface surface) {
        Logging.log(TAG, String.format("initVideoPlayer(); with file: %s, r: %s, g: %s, b: %s, a: %s, abs.path: %s, show ui: %s", mFileName, red, green, blue, alpha, isAbsolutePath, showUI));

        // At the defaults of 1 the layout's own background stays; any channel below 1 tints it, so
        // red=0 with the rest at 1 gives argb(255, 0, 255, 255).
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            int colorBg = Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue));
            findViewById(R.id.video_texture_container).setBackgroundColor(colorBg);
        }

        if (!aspectFit) {
        }

        // An absolute path skips the copy into internal storage and is handed to MediaPlayer as it
        // stands.
        if (isAbsolutePath) {
            Logging.log(TAG, "Treating " + mFileName + " as an absolute path.");
            mMediaPlayer = MediaPlayer.create(this, Uri.parse(mFileName));
        } else {
            // Get file path from assets (hack)
            final String assetsPath = getFilePathFromAssets(mFileName);

            if (assetsPath == null) {
                Logging.logError(TAG, "Failed to get file path from assets for file: " + mFileName);
                // The name is tried as a path on disk only after the asset and expansion lookups
                // have failed.
                if (new File(mFileName).exists()) {
                    Logging.logWarning(TAG, "Using path " + mFileName + " as absolute path. Please update referencing call to add correct prop.");
                    mMediaPlayer = MediaPlayer.create(this, Uri.parse(mFileName));
                } else {
                    Logging.logError(TAG, "And path is not absolute");
                    finish();
                    return;
                }
            } else {
                Logging.log(TAG, "Setting video uri to " + assetsPath);
                mMediaPlayer = MediaPlayer.create(this, Uri.parse(assetsPath));
            }
        }
        // MediaPlayer.create returns null when it cannot open the file; the activity closes then too.
        if (mMediaPlayer == null) {
            finish();
            return;
        }

        // The player renders into the Surface that onSurfaceTextureAvailable wrapped around the
        // TextureView's texture.
        mMediaPlayer.setSurface(surface);

        if (showUI) { // Show playback controls
            // The back key finishes the activity and is still passed on, so the controller handles
            // it as usual.
            mMediaController = new MediaController(this) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {

                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((Activity) getContext()).finish();
                    }

                    return super.dispatchKeyEvent(event);
                }
            };

            mMediaController.setAnchorView(mSurface);
            mMediaController.setMediaPlayer(this);
        }

        // A start position of 2.5 seconds becomes seekTo(2500); zero or negative values leave
        // playback at the beginning.
        if (startPos > 0) {
            Logging.log(TAG, "Setting start pos to " + (startPos * 1000));

            mMediaPlayer.seekTo((int) (startPos * 1000));
        }

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Logging.log(TAG, "onBufferingUpdate -> " + percent);
                mBufferPercentage = percent;
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Logging.log(TAG, "onCompletionListener()");
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Logging.log(TAG, "onPrepared");

                // Enabling the controller is posted to the UI-thread handler instead of being done
                // directly in the player callback.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mMediaController != null) {
                            mMediaController.setEnabled(true);
                        }
                    }
                });

                mMediaPlayer.start();
            }
        });

        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
            }
        });

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (mMediaController != null) {
            mMediaController.setAnchorView(mSurface);
            mMediaController.setMediaPlayer(this);
        }
    }

    /**
     * This method attempts to get the file path for a file, in a hacky way
     * Attempts at the following:
     *  1. Check internal storage
     *  2. Copy file from assets to internal storage
     *  3. Copy file from expansion file to internal storage
     *
     * @param filename name of the video file
     * @return absolute path of the file in internal storage, or null if it could not be found
     */
    private String getFilePathFromAssets(String filename) {
        // For "intro.mp4" this is "<files dir>/intro.mp4"; a name with folders gives nested
        // folders, which copyVideo creates.
        String destinationPath  = getFilesDir().getAbsolutePath() + "/" + filename; 

        File file = new File(destinationPath);
        // Only existence is checked, so a file already in place is reused whatever its contents.
        if (file.exists()) { //just use the file if it is already there in the internal storage. 
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            return file.getAbsolutePath();
        }

        Logging.log(TAG, "Trying to copy file from assets to internal storage.");

        // copyVideo deletes its output when a read or write fails, so the existence check after it
        // passes only for a finished copy.
        copyFileFromAssets(destinationPath, filename);

        // The result of the copy is not passed back; success is read from whether the destination
        // file now exists.
        File fileFromAssets = new File(destinationPath);
        if (fileFromAssets.exists()) {
            Logging.log(TAG, "File copied to internal storage. Returning " + fileFromAssets.getAbsolutePath()  + " for playing the file.");
            return fileFromAssets.getAbsolutePath();
        }

        Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");

        copyFileFromExpansionFile(destinationPath, filename);
        
        File fileFromExpansionFile = new File(destinationPath);

        if (fileFromExpansionFile.exists()) {
            return fileFromExpansionFile.getAbsolutePath();
        }

        Logging.log(TAG, "Failed to find video file.");

        return null;
    }

    /**
     * Copies the file from assets.
     * @param destinationPath destination path
     * @param filename asset name
     */
    private void copyFileFromAssets(String destinationPath, String filename) {
        InputStream inputStream = null;

        try {
            // Any exception, including a missing asset, is caught below and leaves no file behind
            // for the caller to find.
            inputStream = getAssets().open(filename);
            copyVideo(inputStream, destinationPath);

        } catch (Exception e) {
            // Asset could not be opened or read; the caller tries the next source
            return;
        }
    }

    /**
     * Copy file from expansion zip file to the given path
     * @param destinationPath destination path
     * @param filename file name inside the expansion file's assets folder
     */
    private void copyFileFromExpansionFile(String destinationPath, String filename) {
        ZipResourceFile expansionFile = null;
        try {
            // Looks up the main expansion file for the app's current version code with patch
            // version 0; on an IOException the lookup is logged and the method does nothing more.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, getVersionCode(), 0);                
        } catch (IOException e1) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e1);
        }

        if (expansionFile != null) {
            InputStream movieStream;
            try {
                // Entries are looked up under an "assets/" folder inside the zip, mirroring the
                // APK's asset names.
                movieStream = expansionFile.getInputStream("assets/" + filename);
                if (movieStream != null) {
                    copyVideo(movieStream, destinationPath);
                }
            } catch (IOException e) {
                Logging.logError(TAG, "Exception while trying to read " + filename + " from expansion file.", e);
            }
        }
    }

    /**
     * Copy video from input stream to file path
     * @param inputStream source stream, closed afterwards
     * @param outputFileString destination path
     * @return true if the copy succeeded
     */
    private Boolean copyVideo(InputStream inputStream,  String outputFileString) {
        BufferedOutputStream bufOut = null;


        // Copies in 1 KB chunks until read returns -1 at end of stream.
        byte[] buf = new byte[1024];
        int len;

        try {

            // Parent folders must exist before FileOutputStream can create the file.
            new File(outputFileString).getParentFile().mkdirs();
            bufOut = new BufferedOutputStream(new FileOutputStream(new File(outputFileString)));
            Logging.log(TAG, "Created fileoutputstream for video.");
            long size = 0;
            while ((len = inputStream.read(buf)) != -1) {
                bufOut.write(buf, 0, len);
                size += len;
            }
            bufOut.flush();

            return true;

        } catch (IOException e) {
            Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
            // The partial file is removed so that getFilePathFromAssets does not treat it as a
            // finished copy.
            new File(outputFileString).delete();
        } finally {
            // Both streams are closed here on success and on failure, so the callers never close
            // the input stream themselves.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Exception e) {
                    // Nothing
                }
            }
            if (bufOut != null) {
                try {
                    bufOut.close();
                } catch (final Exception e) {
                    // Nothing
                }
            }
        }

        return false;
    }

    // Get version code
    private int getVersionCode() {
        // Stays 0 if the package lookup fails, and the expansion file lookup then uses that 0.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {}

        return versionCode;
    }

    /** MEDIA CONTROLLER CALLBACKS **/

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // These controller callbacks read mMediaPlayer directly; the controller is hidden and
        // dropped before the player is released, so they run only while a player exists.
        return mMediaPlayer.getCurrentPosition() > 0;
    }

    @Override
    public boolean canSeekForward() {
        // Forward seeking is offered while the position is short of the duration.
        return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        // Holds the last percentage the buffering listener reported, 0 until the first update.
        return mBufferPercentage;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        mMediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    /** CALLBACKS **/

    @Override
    public void onBackPressed() {
        // Closes straight away, with no confirmation and no pause first.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is set before super.onCreate and before any view is inflated.
        ScreenOrientationManager.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        // Hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must come before setContentView, which is why the title is hidden
        // first.
        setContentView(R.layout.activity_texture_video);

        // The parameters must be read before the background, close button or surface listener use
        // them.
        initParams();

        // Same tint rule as in initVideoPlayer, applied here so the background shows before the
        // surface is ready.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue + ", a: " + alpha);
            findViewById(R.id.video_texture_container).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        // Registering as the listener is what later triggers initVideoPlayer once the texture is
        // available.
        mSurface = (TextureView) findViewById(R.id.video_texture_surface);
        mSurface.setSurfaceTextureListener(this);

        mCloseButton = (ImageButton) findViewById(R.id.video_texture_close);

        // With the button shown it finishes the activity; when hidden it is GONE and takes up no
        // space.
        if (showCloseButton) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            mCloseButton.setVisibility(View.GONE);
        }

    }

    private void initParams() {
        // Without an intent every field keeps its Java default (null, 0, false), not the extra
        // defaults below.
        if (getIntent() != null) {
            mFileName = getIntent().getStringExtra(VideoTextureActivity.MOVIE_URI);
            // Colour channels default to 1 (opaque white), which also means no tint is applied.
            alpha = getIntent().getFloatExtra(VideoTextureActivity.ALPHA, 1f);
            blue = getIntent().getFloatExtra(VideoTextureActivity.BLUE, 1f);
            green = getIntent().getFloatExtra(VideoTextureActivity.GREEN, 1f);
            red = getIntent().getFloatExtra(VideoTextureActivity.RED, 1f);
            // Defaults: aspect fit on, start at 0 seconds, no controls, relative name, close
            // button shown.
            aspectFit = getIntent().getBooleanExtra(VideoTextureActivity.ASPECT_FIT, true);
            startPos = getIntent().getFloatExtra(VideoTextureActivity.START_POS, 0f);
            showUI = getIntent().getBooleanExtra(VideoTextureActivity.SHOW_UI, false);
            isAbsolutePath = getIntent().getBooleanExtra(VideoTextureActivity.IS_ABSOLUTE_PATH, false);
            showCloseButton = getIntent().getBooleanExtra(VideoTextureActivity.SHOW_CLOSE_BUTTON, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** SURFACE TEXTURE LISTENER **/

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
        // A new player is built each time a surface becomes available, which pairs with the
        // release in onSurfaceTextureDestroyed.
        initVideoPlayer(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logging.log(TAG, "onSurfaceTextureDestroyed");
        // The player goes with its surface; a new surface builds a new one. The controller is
        // hidden and dropped first so it does not call into the released player.
        if (mMediaController != null) {
            mMediaController.hide();
            mMediaController = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logging.log(TAG, "onSurfaceTextureSizeChanged");

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMediaController != null) {
            // A touch shows the controls for 5000 ms when showUI created a controller.
            mMediaController.show(5000);
        }
        // The touch is never consumed, so it stays available for other handling.
        return false;
    }

}
