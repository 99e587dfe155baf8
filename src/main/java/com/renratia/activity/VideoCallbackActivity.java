/*
 * Plays a video full screen using settings from the launching Intent: the movie location, a
 * background tint given as floats from 0 to 1, a start offset in seconds, whether to show playback
 * controls and whether it is an intro movie. onCreate reads the extras, tints the root layout and
 * finds the views. Each onResume then calls initVideoPlayer. Its first run does the full setup,
 * and later runs only seek back to the position that onPause saved in currentPos. For an intro
 * movie the name is resolved to a copy in internal storage, filled first from assets and then from
 * the main expansion zip, and a tap or the end of playback closes the screen.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

public class VideoCallbackActivity extends Activity implements SessionTrackedActivity{

	private static final String TAG = VideoCallbackActivity.class.getSimpleName();

	/**
	 * Extra keys for the launching Intent; colour values are floats from 0 to 1 and START_POS is
	 * in seconds.
	 */
	public static final String MOVIE_URI = "movieuri_key";
	public static final String RED = "red";
	public static final String GREEN = "green";
	public static final String BLUE = "blue";
	public static final String ALPHA = "alpha";
	public static final String ASPECT_FIT = "aspectFit";
	public static final String START_POS = "startpos";
	public static final String IS_INTROMOVIE = "isIntroMovie";
	public static final String SHOW_UI = "showUI";
	public static final String IS_ABSOLUTE_PATH = "isabsolutepath_key";
	
	private String fileName;
	/**
	 * Colour components default to 1, and the code applies a tint only when at least one of them
	 * is below 1.
	 */
	private float red;
	private float green;
	private float blue;
	private float alpha;
	private boolean aspectFit;
	private float startPos;
	private boolean isIntroMovie;
	private boolean showUI;

	private VideoView videoView;
	private View videoInputReceiver;
	/**
	 * Stays false until the first full setup, so later resumes skip setting the URI and listeners
	 * again and only restore the position.
	 */
	private boolean inited = false;
	/**
	 * Playback position in milliseconds saved by onPause; 0 means the resume branch neither seeks
	 * nor restarts playback.
	 */
	private int currentPos = 0;

	/**
	 * Maps a 0..1 component to 0..255 by truncation: 0.5 * 255 = 127.5 becomes 127, and 1 becomes
	 * 255.
	 */
	private int colorFromFloat(float f) {
		return (int) (f * 255);
	}

	/**
	 * Any exception, such as a missing asset, is ignored; the caller learns the outcome only by
	 * checking whether the destination file exists afterwards.
	 */
	private void copyFileFromAssets(String destinationPath, String sourcePath) {
		try {
			InputStream videoStream = getAssets().open(sourcePath);
			copyVideo(videoStream, destinationPath);
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up the expansion zip with the installed version code as the main version and 0 as the
	 * patch version, then copies the entry to destinationPath.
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
				// The entry is read under the assets/ prefix, so the same relative name serves
				// both sources; a null stream means the entry is absent and nothing is written.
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
	 * Always closes both the input and output streams, including the stream passed in by the
	 * caller. The file's folder is made first, and a partial file is deleted after an IOException.
	 */
	private Boolean copyVideo(InputStream videoStream, String videoPath) {
		BufferedOutputStream output = null;
		boolean success = false;
		try {
			// Creates any missing folders first, so a name such as videos/intro.mp4 also creates
			// the videos folder under the files directory.
			new File(videoPath).getParentFile().mkdirs();
			output = new BufferedOutputStream(new FileOutputStream(new File(videoPath)));
			Logging.log(TAG, "Created fileoutputstream for video.");
			// Copies in 1 KB chunks until read returns -1; a 2500-byte stream takes writes of
			// 1024, 1024 and 452 bytes.
			byte[] buffer = new byte[1024];
			long total = 0;
			for (;;) {
				int len = videoStream.read(buffer);
				if (len == -1) {
					break;
				}
				output.write(buffer, 0, len);
				total += len;
			}
			// Flushing here lets a write failure reach the catch and delete the file, since errors
			// from the later close are swallowed.
			output.flush();
			success = true;
		} catch (IOException e) {
			Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
			new File(videoPath).delete();
			success = false;
		} finally {
			if (videoStream != null) {
				try {
					videoStream.close();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}

	/**
	 * Gives back an absolute path under getFilesDir, or null. A file already there is reused as
	 * is; otherwise assets are tried, then the expansion file. Only the file's existence marks
	 * success, so a copy already in place is never refreshed.
	 */
	private String getFilePathFromAssets(String sourceFileName) {
		String videoPath = getFilesDir().getAbsolutePath() + "/" + sourceFileName;
		File videoFile = new File(videoPath);
		if (videoFile.exists()) {
			return videoFile.getAbsolutePath();
		} else {
			copyFileFromAssets(videoPath, sourceFileName);
			videoFile = new File(videoPath);
			if (videoFile.exists()) {
				return videoFile.getAbsolutePath();
			} else {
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
	 * The installed versionCode selects the matching expansion file; it falls back to 0 if the
	 * package lookup throws.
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
	 * Defaults: opaque white, which the tint check treats as no tint, aspectFit true, start 0, and
	 * not an intro movie with no controls.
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
			isIntroMovie = getIntent().getBooleanExtra(IS_INTROMOVIE, false);
			showUI = getIntent().getBooleanExtra(SHOW_UI, false);
		}
	}

	/**
	 * Runs on every resume. The first call sets the source, controller, seek and prepared
	 * listener; later calls only restore currentPos.
	 */
	private void initVideoPlayer() {
		if (!inited) {
			// Example: red 0, green 0, blue 0 and alpha 1 give opaque black, while the default of
			// all 1s leaves the view's own background.
			if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
				videoView.setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
			}
			if (!aspectFit) {
			}
			videoView.requestFocus();
			// An intro movie that no source has closes the screen.
			if (isIntroMovie) {
				String filePath = getFilePathFromAssets(fileName);
				if (filePath == null) {
					finish();
					return;
				}
				videoView.setVideoURI(Uri.parse(filePath));
			} else {
				// A non-intro movie uses the extra as a URI string as given, with no copying.
				videoView.setVideoURI(Uri.parse(fileName));
			}
			if (showUI) {
				MediaController mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);
				videoView.setMediaController(mediaController);
			} else {
				videoView.setMediaController(null);
			}
			// Places the video surface above the activity window.
			videoView.setZOrderOnTop(true);
			// startPos is in seconds: 2.5 becomes seekTo(2500), requested before the video is
			// prepared.
			if (startPos > 0) {
				Logging.log(TAG, "Setting start pos to " + (startPos * 1000));
				videoView.seekTo((int) (startPos * 1000));
			}
			videoView.setOnPreparedListener(new OnPreparedListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					Logging.log(TAG, "Video prepared. Playing video");
					//Resize video view to match the video aspect ratio.
					WindowManager wm = getWindowManager();
					Display d = wm.getDefaultDisplay();
					int screenWidth = d.getWidth();
					int screenHeight = d.getHeight();
					
					float videoWidth = (float) mediaPlayer.getVideoWidth();
					float videoHeight = (float) mediaPlayer.getVideoHeight();
					float videoProportion = videoWidth / videoHeight;
					
					float screenProportion = (float)screenWidth / (float)screenHeight;
					ViewGroup.LayoutParams lp = videoView.getLayoutParams();

		            // Letterboxes to the screen. Example on 1920x1080 (ratio 1.78): a 4:3 video
		            // (1.33) takes the else branch, giving 1440x1080, and a 2.35 video is wider,
		            // giving 1920x817.
		            if (videoProportion > screenProportion) {
		                lp.width = screenWidth;
		                lp.height = (int) ((float) screenWidth / videoProportion);
		            } else {
		                lp.width = (int) (videoProportion * (float) screenHeight);
		                lp.height = screenHeight;
		            }
		            videoView.setLayoutParams(lp);
					videoView.start();
				}
			});
			inited = true;
		} else {
			// Restores the position saved by onPause; with currentPos 0, nothing is restarted
			// here.
			if (currentPos > 0) {
				videoView.seekTo(currentPos);
				videoView.start();
			}
		}
		// Set on every resume for intro movies: a tap on the overlay view stops playback and
		// closes, and so does reaching the end.
		if (isIntroMovie) {
			videoInputReceiver.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					videoView.stopPlayback();
					finish();
				}
			});
			videoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// For an intro movie, back moves the whole task to the background instead of closing. If
		// moveTaskToBack returns false, the home screen is launched.
		if (isIntroMovie) {
			boolean didMoveToBack = moveTaskToBack(true);
			if (!didMoveToBack) {
				Intent homeIntent = new Intent();
				homeIntent.setAction(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(homeIntent);
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        ScreenOrientationManager.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		Logging.log(TAG, "onCreate -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
		// The no-title request must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On devices without a hardware menu key, the listener reapplies the flags from ViewUtil
        // whenever the system changes visibility, for example after the navigation bar is
        // revealed.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(ViewUtil.getSystemUIFlags());
            decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    getWindow().getDecorView().setSystemUiVisibility(ViewUtil.getSystemUIFlags());
                }
            });
        }
		setContentView(R.layout.activity_video_callback);
		initParams();
		if (red < 1 || green < 1 || blue < 1 || alpha < 1) {
			Logging.log(TAG, "Showing video. Bg r: " + red + ", g: " + green + ", b: " + blue + ", a: " + alpha);
			findViewById(R.id.video_rootlayout).setBackgroundColor(Color.argb(colorFromFloat(alpha), colorFromFloat(red), colorFromFloat(green), colorFromFloat(blue)));
		}
		// Looked up after setContentView; initVideoPlayer and onPause rely on these views.
		videoView = (VideoView) findViewById(R.id.video);
        videoInputReceiver = findViewById(R.id.video_input_receiver);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onDestroy() {
		Logging.log(TAG, "onDestroy -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logging.log(TAG, "onPause -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
		super.onPause();
		// The position is read before pausing so that initVideoPlayer's resume branch can seek
		// back to it.
		currentPos = videoView.getCurrentPosition();
		videoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logging.log(TAG, "onResume -> Current rotation: " + ViewUtil.getScreenOrientationLog(this));
		initVideoPlayer();
	}
}
