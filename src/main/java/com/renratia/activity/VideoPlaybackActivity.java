/*
 * Plays a video full screen from a name passed in the launching Intent, with optional controls, a
 * background tint, a start offset in seconds and a close button. With isAbsolutePath the name is
 * used directly as a URI. Otherwise it is resolved to a copy in internal storage taken from assets
 * or the main expansion zip; if that fails, an existing file at the name itself is played, and if
 * there is none the activity finishes. initVideoPlayer does its full setup on every onResume, so
 * each resume sets the video URI and the start seek again. The back key, the close button and back
 * pressed inside the controller all finish the activity.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.tracking.SessionTrackedActivity;
import com.renratia.utils.ScreenOrientationManager;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoPlaybackActivity extends Activity implements SessionTrackedActivity {

    private static final String TAG = VideoPlaybackActivity.class.getSimpleName();

    /**
     * Extra keys for the launching Intent; colours default to 1, START_POS (in seconds) to 0, and
     * SHOW_CLOSE_BUTTON to true.
     */
    public static final String MOVIE_URI = "movieuri_key";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String ALPHA = "alpha";
    public static final String ASPECT_FIT = "aspectFit";
    public static final String START_POS = "startpos";
    public static final String SHOW_UI = "showUI";
    public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
    public static final String SHOW_CLOSE_BUTTON = "showCloseButton";

    private String fileName;
    private float red;
    private float green;
    private float blue;
    private float alpha;
    private boolean aspectFit;
    private float startPos;
    private boolean showUI;
    /**
     * When true, the name is parsed as a URI and no copy is attempted.
     */
    private boolean isAbsolutePath;
    /**
     * Read before onCreate wires up the close button; false removes the button from the layout
     * with GONE.
     */
    private boolean showCloseButton;
    private ImageButton closeButton;

    private VideoView videoView;

    /**
     * Truncates to 0..255: 0.25 * 255 = 63.75 becomes 63.
     */
    private int colorFromFloat(float f) {
        return (int) (f * 255);
    }

    /**
     * Any failure is ignored here; getFilePathFromAssets then sees no file and moves on to the
     * expansion file.
     */
    private void copyFileFromAssets(String destinationPath, String sourcePath) {
        try {
            InputStream videoStream = getAssets().open(sourcePath);
            copyVideo(videoStream, destinationPath);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the main expansion file for the current version code; if it cannot be opened the error
     * is logged, and if it or the entry is missing nothing is written.
     */
    private void copyFileFromExpansionFile(String destinationPath, String sourcePath) {
        int versionCode = getVersionCode();
        ZipResourceFile expansionFile = null;
        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, versionCode, 0);
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
        }
        if (expansionFile != null) {
            try {
                // The lookup uses the assets/ prefix so the same relative name works for both
                // sources; a null stream means the entry is absent.
                InputStream fileStream = expansionFile.getInputStream("assets/" + sourcePath);
                if (fileStream != null) {
                    copyVideo(fileStream, destinationPath);
                }
            } catch (IOException e) {
                Logging.logError(TAG, "Exception while trying to read " + sourcePath + " from expansion file.", e);
            }
        }
    }

    /**
     * Closes both streams in every case. The file's folder is made first, and after an IOException
     * the partial file is deleted, so a later exists() check finds only whole copies.
     */
    private Boolean copyVideo(InputStream videoStream, String videoPath) {
        BufferedOutputStream output = null;
        boolean success = false;
        try {
            // Creates missing parent folders, so a name with subfolders can be copied under the
            // files directory.
            new File(videoPath).getParentFile().mkdirs();
            output = new BufferedOutputStream(new FileOutputStream(new File(videoPath)));
            Logging.log(TAG, "Created fileoutputstream for video.");
            // Reads 1 KB at a time until -1 marks the end; 3000 bytes arrive as 1024, 1024 and
            // 952.
            byte[] buffer = new byte[1024];
            long total = 0;
            for(;;) {
                int len = videoStream.read(buffer);
                if (len == -1) {
                    break;
                }
                output.write(buffer, 0, len);
                total += len;
            }
            // The flush is the step where a write failure can still reach the catch and delete the
            // file; errors on close are swallowed.
            output.flush();
            success = true;
        } catch (IOException e) {
            Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
            new File(videoPath).delete();
            success = false;
        } finally {
            if (videoStream != null) {
                try { videoStream.close(); } catch (Exception e) {}
            }
            if (output != null) {
                try { output.close(); } catch (Exception e) {}
            }
        }
        return success;
    }

    /**
     * Resolves a relative name such as intro.mp4 to the files directory plus /intro.mp4. An
     * existing file is reused, then assets are tried, then the expansion file, and null is
     * returned when none produced the file.
     */
    private String getFilePathFromAssets(String sourceFileName) {
        String videoPath = getFilesDir().getAbsolutePath() + "/" + sourceFileName;

        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
            return videoFile.getAbsolutePath();
        } else {
            Logging.log(TAG, "Trying to copy file from assets to internal storage.");
            copyFileFromAssets(videoPath, sourceFileName);
            videoFile = new File(videoPath);
            if (videoFile.exists()) {
                Logging.log(TAG, "File copied to internal storage. Returning " + videoFile.getAbsolutePath() + " for playing the file.");
                return videoFile.getAbsolutePath();
            } else {
                Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
                copyFileFromExpansionFile(videoPath, sourceFileName);
                videoFile = new File(videoPath);
                if (videoFile.exists()) {
                    return videoFile.getAbsolutePath();
                } else {
                    Logging.log(TAG, "Failed to find video file.");
                    return null;
                }
            }
        }
    }

    /**
     * versionCode selects the expansion file; it is 0 if the lookup throws.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Defaults: no tint (all components 1), start 0, no controls, a relative name, and the close
     * button shown.
     */
    private void initParams() {
        if (getIntent() != null) {
            fileName = getIntent().getStringExtra(MOVIE_URI);
            alpha = getIntent().getFloatExtra(ALPHA, 1);
            blue = getIntent().getFloatExtra(BLUE, 1);
            green = getIntent().getFloatExtra(GREEN, 1);
            red = getIntent().getFloatExtra(RED, 1);
            aspectFit = getIntent().getBooleanExtra(ASPECT_FIT, true);
            startPos = getIntent().getFloatExtra(START_POS, 0);
            showUI = getIntent().getBooleanExtra(SHOW_UI, false);
            isAbsolutePath = getIntent().getBooleanExtra(IS_ABSOLUTE_PATH, false);
            showCloseButton = getIntent().getBooleanExtra(SHOW_CLOSE_BUTTON, true);
        }
    }

    /**
     * Called from each onResume, so the source, controller, seek and prepared listener are all set
     * again after every pause.
     */
    private void initVideoPlayer() {
        Logging.log(TAG, String.format("initVideoPlayer(); with file: %s, r: %s, g: %s, b: %s, a: %s, abs.path: %s, show ui: %s", fileName, red, green, blue, alpha, isAbsolutePath, showUI));
        // Tints both the video view and the root layout when any component is below 1; for
        // example, alpha 0.5 with colours 0 gives black at alpha 127.
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            videoView.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
            findViewById(R.id.video_playback_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }
        if (!aspectFit) {
        }
        videoView.requestFocus();
        if (isAbsolutePath) {
            Logging.log(TAG, "Treating " + fileName + " as an absolute path.");
            videoView.setVideoURI(Uri.parse(fileName));
        } else {
            String filePath = getFilePathFromAssets(fileName);
            if (filePath == null) {
                Logging.logError(TAG, "Failed to get file path from assets for file: " + fileName);
                // Check if this is an absolute path
                File file = new File(fileName);
                // Handles callers that pass a real path without IS_ABSOLUTE_PATH: if no copy was
                // made and nothing exists at that path, the activity finishes.
                if (!file.exists()) {
                    Logging.logError(TAG, "And path is not absolute");
                    finish();
                } else {
                    Logging.logWarning(TAG, "Using path " + fileName + " as absolute path. Please update referencing call to add correct prop.");
                    videoView.setVideoURI(Uri.parse(fileName));
                }
            } else {
                Logging.log(TAG, "Setting video uri to " + filePath);
                videoView.setVideoURI(Uri.parse(filePath));
            }
        }
        if (showUI) {
            // While shown, the controller receives key events itself, so back pressed there would
            // not reach onBackPressed; this override finishes the activity and still passes the
            // event on.
            MediaController mediaController = new MediaController(this) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((Activity) getContext()).finish();
                    }
                    return super.dispatchKeyEvent(event);
                }
            };

            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        } else {
            videoView.setMediaController(null);
        }
        // Seconds are converted to milliseconds: 1.5 becomes seekTo(1500), which applies once the
        // video is prepared.
        if (startPos > 0) {
            Logging.log(TAG, "Setting start pos to " + (startPos * 1000));
            videoView.seekTo((int)(startPos * 1000));
        }
        // Playback starts only after preparation, because the prepared listener calls start.
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Logging.log(TAG, "Video prepared. Playing video");
                videoView.start();
            }
        });
    }

    /**
     * Back always closes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenOrientationManager.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The flags are set once here; the listener that reapplies them is installed in onResume.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            getWindow().getDecorView().setSystemUiVisibility(ViewUtil.getSystemUIFlags());
        }

        setContentView(R.layout.activity_video_playback);
        initParams();
        if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
            Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue + ", a: " + alpha);
            findViewById(R.id.video_playback_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
        }

        // The button is wired to finish only when requested; otherwise GONE removes it from the
        // layout.
        closeButton = (ImageButton)findViewById(R.id.video_playback_close);
        if( showCloseButton ) {
        	closeButton.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					finish();
    				}
    		});
        }
        else
        	closeButton.setVisibility(View.GONE);
        
        videoView = (VideoView) findViewById(R.id.video_playback);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initVideoPlayer();

        // Installed again on each resume, and it checks for the menu key on every change before
        // reapplying the UI flags.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (!ViewConfiguration.get(VideoPlaybackActivity.this).hasPermanentMenuKey()) {
                    getWindow().getDecorView().setSystemUiVisibility(ViewUtil.getSystemUIFlags());
                }
            }
        });
        
    }

}
