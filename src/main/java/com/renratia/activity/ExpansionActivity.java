/*
 * Gates the app on a main expansion file. onLicensed calls the subclass's onReady only when that
 * file is already on external storage; otherwise onCreate shows a download screen and starts the
 * downloader service. Progress and state reach this activity through a client stub, which connects
 * in onResume and disconnects in onStop. In onServiceConnected the service is handed a messenger
 * back to that stub. When the service reports STATE_COMPLETED the bar is set full and onReady
 * runs, and with expansion turned off onLicensed goes straight to onReady.
 */
package com.renratia.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.renratia.R;
import com.renratia.licensing.RenraTiaDownloaderService;
import com.renratia.view.TBProgressBar;

import java.io.File;

public abstract class ExpansionActivity extends LicensingActivity implements IDownloaderClient
{
	private static final String TAG = "ExpansionActivity";
	/**
	 * Placed between the storage root and the package name to form the directory that holds the
	 * expansion file.
	 */
	private static final String EXP_PATH = "/Android/obb/";
	
	/**
	 * Proxy to the download service, set only in onServiceConnected.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Stays null unless onCreate found that a download is needed; onResume and onStop test it
	 * before connecting or disconnecting.
	 */
	private IStub mDownloaderClientStub;
	private TextView downloadingTextView;
	private TBProgressBar downloadingProgress;
	
	/**
	 * Looks for the main expansion file named for this build's versionCode, such as
	 * main.12.<package>.obb under <root>/Android/obb/<package>/ for versionCode 12. Returns false
	 * when external storage is not mounted or the package lookup throws.
	 */
	protected boolean expansionFileExists()
	{
		String packageName = getPackageName();
		boolean exists = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File root = Environment.getExternalStorageDirectory();
			File expFilePath = new File(root.toString() + EXP_PATH + packageName);
			
			try
			{
				File main = new File(expFilePath, Helpers.getExpansionAPKFileName(getApplicationContext(), true, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
				if (main != null)
				{
					Log.d(TAG, "XAPK: Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + " - " + main.getAbsolutePath());
					exists = main.exists();
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return exists;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// super.onCreate has already started the license check. When no check is needed it has
		// already called onLicensed synchronously, before this layout is set.
		if (getResources().getBoolean(R.bool.uses_apk_expansion))
		{
			if (!expansionFileExists())
			{
				setContentView(R.layout.downloader);
				downloadingTextView = (TextView) findViewById(R.id.downloadingTextView);
				downloadingProgress = (TBProgressBar) findViewById(R.id.downloadingProgress);

				// Attempt to apply a custom font.
				try
				{
					// A missing or unreadable asset makes createFromAsset throw a
					// RuntimeException; the catch below keeps the default font.
					Typeface font = Typeface.createFromAsset(getAssets(), "fonts/vag_rounded_bold.ttf");
					downloadingTextView.setTypeface(font);
					
					// ORs subpixel and linear text flags into the flags the paint already has
					// instead of replacing them.
					downloadingTextView.getPaint().setFlags(downloadingTextView.getPaint().getFlags() |
					Paint.SUBPIXEL_TEXT_FLAG |
					Paint.LINEAR_TEXT_FLAG);
					downloadingTextView.getPaint().setAntiAlias(true);
					
				}
				catch (RuntimeException e) {
					Log.e(TAG, "Failed to load custom font");
				}

				try
				{
					Intent launchIntent = getIntent();
					// Rebuilt with the launch intent's action and categories so the download
					// notification reopens this same activity; CLEAR_TOP removes activities above
					// an existing instance of it.
					Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

					// getCategories returns null when the intent has no categories, hence the
					// check.
					if (launchIntent.getCategories() != null)
					{
						for (String category: launchIntent.getCategories())
						{
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}

					// Build PendingIntent used to open this activity from
					// Notification
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
					// Request to start the download
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, RenraTiaDownloaderService.class);

					// NO_DOWNLOAD_REQUIRED leaves the stub null, so onResume and onStop do nothing
					// and no progress callbacks arrive.
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
					{
						// The DownloaderService has started downloading the files,
						// show progress
						mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService.class);
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Overall bytes as a whole-number percentage: 250 of 1000 gives 25.0, cast to 25. A total
		// of 0 makes the float division yield NaN or infinity rather than throwing.
		float percentOverall = (float) progress.mOverallProgress / progress.mOverallTotal * 100.0f;
		if (downloadingProgress != null)
		{
			downloadingProgress.setProgress((int) percentOverall);
		}
	}
	
	@Override
	public void onDownloadStateChanged(int newState)
	{
		// The views exist only when onCreate chose the download layout.
		if (downloadingTextView != null)
		{
			// The label shows the library's string resource for each state.
			downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(this, newState));
		}
		
		// Only STATE_COMPLETED changes behaviour; every other case just logs.
		switch (newState)
		{
			case IDownloaderClient.STATE_CONNECTING:
				Log.d(TAG, "STATE_IDLE");
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				Log.d(TAG, "STATE_DOWNLOADING");
				break;
			case IDownloaderClient.STATE_FAILED:
				Log.d(TAG, "STATE_FAILED");
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				Log.d(TAG, "STATE_FAILED_UNLICENSED");
				break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				Log.d(TAG, "STATE_FAILED_FETCHING_URL");
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				Log.d(TAG, "STATE_FAILED_CANCELED");
				break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				Log.d(TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION");
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				Log.d(TAG, "STATE_PAUSED_BY_REQUEST");
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				Log.d(TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				Log.d(TAG, "STATE_PAUSED_ROAMING");
				break;
			case IDownloaderClient.STATE_FETCHING_URL:
				Log.d(TAG, "STATE_FETCHING_URL");
				break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				Log.d(TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE");
				break;
			case IDownloaderClient.STATE_COMPLETED:
				Log.d(TAG, "STATE_COMPLETED");
				if (downloadingProgress != null)
				{
					downloadingProgress.setProgress(100);
				}
				// Hands control to the subclass once the download finishes, independently of
				// onLicensed.
				onReady();
				break;
			case IDownloaderClient.STATE_IDLE:
				Log.d(TAG, "STATE_IDLE");
				break;
		}
	}
	
	@Override
	protected void onLicensed()
	{
		// If we need expansion file.
		if (getResources().getBoolean(R.bool.uses_apk_expansion))
		{
			// When the file is missing, onReady is left to the completed state in
			// onDownloadStateChanged.
			if (expansionFileExists())
			{
				onReady();
			}
		}
		// No expansion file, we're good to go.
		else
		{
			onReady();
		}
	}
	
	protected abstract void onReady();
	
	@Override
	protected void onResume()
	{
		// Connecting here, after onCreate and after each onStop, keeps the stub bound only while
		// the activity is in the foreground.
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		Log.d(TAG, "onServiceConnected");
		// Registers this client's messenger with the service so progress and state callbacks come
		// back to this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	@Override
	protected void onStop()
	{
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}
}
