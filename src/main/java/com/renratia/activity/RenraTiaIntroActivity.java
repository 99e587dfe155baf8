/*
 * Shows the intro video from a raw resource on a white full-screen layout, starts playback in
 * onStart, and leaves for the main activity when playback completes or the screen is touched. An
 * empty intro_video string sets autoQuit, so onStart goes straight to getOut without building any
 * views. When needs_sensitive_landscape_orientation is set, accelerometer readings taken between
 * onResume and onPause choose which landscape side to lock. Activity results are forwarded to an
 * ActivityObserver supplied through setActivityObserver.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.renratia.R;

/**
 * Plays the intro video, then starts RenraTiaMainActivity; touching the screen or finishing the
 * video skips ahead.
 */
public class RenraTiaIntroActivity extends Activity implements SensorEventListener, MediaPlayer.OnCompletionListener, ObservableActivity
{
	/**
	 * Passed to getRotationMatrix as its magnetic input; no magnetometer is ever read.
	 */
	private final static float[] GEOMAGNETIC_FIELD = {1.0F,1.0F,1.0F};
	
	private float[] mAccelerometerValues;
	/**
	 * Sized 16 so getRotationMatrix and remapCoordinateSystem treat them as 4x4 matrices.
	 */
	private float[] mRemappedRotationMatrix;
	private float[] mRotationMatrix;
	private float[] mOrientationValues;
	
	/**
	 * True until the first orientation change is applied, which lets that first change skip the
	 * tilt threshold.
	 */
	private boolean mInitialRun;
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	private VideoView videoView;
	private LinearLayout layout;
	/**
	 * Set in onCreate when no intro video is configured, so onStart leaves at once.
	 */
	private boolean autoQuit = false;

	protected ActivityObserver mObserver;
	
	public RenraTiaIntroActivity()
	{
		mRotationMatrix = new float[16];
		mRemappedRotationMatrix = new float[16];
		mOrientationValues = new float[3];
		mAccelerometerValues = new float[3];
		mInitialRun = true;
	}
	
	/**
	 * May run more than once, since touch and completion can both fire; the isFinishing check
	 * avoids starting the main activity and finishing twice.
	 */
	private void getOut()
	{
		// layout is null on the autoQuit path, since no views were built.
		if (layout != null)
		{
			layout.removeAllViews();
			
			if (videoView.isPlaying()) 
			{
				videoView.stopPlayback();
			}
		}
		
		Intent intent = new Intent(this, RenraTiaMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (!isFinishing())
		{
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Locks whichever side the display is on now. A landscape app at ROTATION_270 gets
	 * REVERSE_LANDSCAPE, and a portrait app at ROTATION_90 gets REVERSE_PORTRAIT.
	 */
	private int getScreenOrientation()
	{
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		if (getResources().getBoolean(R.bool.is_landscape_app))
		{
			switch (rotation)
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
			}
		}
		else
		{
			switch (rotation)
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
			}
		}
		return orientation;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mObserver != null)
		{
			mObserver.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		getOut();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getResources().getString(R.string.intro_video).compareTo("") == 0)
		{
			autoQuit = true;
		}
		else
		{
			setRequestedOrientation(getScreenOrientation());
			// Must come before setContentView below; Android throws if a window feature is
			// requested after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// This one for a sensitive landscape orientation change.
			if (getResources().getBoolean(R.bool.needs_sensitive_landscape_orientation))
			{
				mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			
			getWindow().takeSurface(null);
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
			getWindow().setFormat(PixelFormat.RGB_565);
			getWindow().setBackgroundDrawableResource(android.R.color.white);
			
			layout = new LinearLayout(this);
			layout.setBackgroundColor(Color.WHITE);
			layout.setGravity(Gravity.CENTER);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			videoView = new VideoView(this);
			videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Puts the video surface above the window so the white background does not hide it.
			videoView.setZOrderOnTop(true);
			
			layout.addView(videoView);
			
			String videoUri = "android.resource://" + getPackageName() + "/raw/" + getResources().getString(R.string.intro_video);
			videoView.setVideoURI(Uri.parse(videoUri));
			videoView.setOnCompletionListener(this);
			
			setContentView(layout);
			layout.requestFocus();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mSensorManager != null)
		{
			// Registered only while resumed, so tilting the device while the activity is in the
			// background changes nothing.
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			mAccelerometerValues = event.values.clone();
			
			if (mAccelerometerValues != null)
			{
				// If getRotationMatrix fails, the remapped matrix keeps its previous contents, all
				// zeros before the first success, and getOrientation still reads it.
				if (SensorManager.getRotationMatrix(mRotationMatrix, null, mAccelerometerValues, GEOMAGNETIC_FIELD))
				{
					switch (getWindowManager().getDefaultDisplay().getRotation())
					{
						case Surface.ROTATION_0:
						case Surface.ROTATION_180:
						{
							SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y, mRemappedRotationMatrix);
							break;
						}
						case Surface.ROTATION_90:
						case Surface.ROTATION_270:
						{
							SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRemappedRotationMatrix);
							break;
						}
					}
				}
			}
			
			SensorManager.getOrientation(mRemappedRotationMatrix, mOrientationValues);
			// Index 1 of getOrientation's output is the pitch in radians.
			float pitch = mOrientationValues[1];
			int orientation;
			
			// Pick the landscape side from the sign of the pitch.
			if (pitch < 0F)
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			else
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			
			if (orientation != getRequestedOrientation())
			{
				// After the first update, ignore small tilts.
				if (mInitialRun || Math.abs(pitch) > 0.15D)
				{
					setRequestedOrientation(orientation);
					mInitialRun = false;
				}
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (autoQuit)
		{
			getOut();
		}
		else
		{
			// Runs on every start, so playback is started again each time the activity returns to
			// the foreground.
			videoView.start();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        // Any touch event, including the first ACTION_DOWN, leaves at once.
        getOut();
        return false;
    }
	
	/**
	 * Stores the observer that onActivityResult forwards results to; until it is set, results stop
	 * at super.
	 */
	@Override
	public void setActivityObserver(ActivityObserver observer)
	{
		mObserver = observer;
	}
}
