/*
 * Runs a Google Play license check when the activity is created and calls the subclass's
 * onLicensed once access is allowed, or at once when build flags skip the check. While the check
 * runs, a non-cancelable progress dialog is shown. The inner callback dismisses it, and on a
 * refusal or error posts a LicenseDialogFragment through mHandler. That dialog's buttons come back
 * through the LicenseDialogListener methods here, which open the store page, repeat the check or
 * finish the activity, choosing by the mPolicyResponse the callback saved.
 */
package com.renratia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.renratia.R;
import com.renratia.licensing.RenraTiaPolicy;

public abstract class LicensingActivity extends FragmentActivity implements LicenseDialogFragment.LicenseDialogListener
{
	private static final String TAG = "LicensingActivity";

	/**
	 * Local error codes that applicationError turns into names for its log line.
	 */
	public static final int ERROR_INVALID_PACKAGE_NAME = 1;
	public static final int ERROR_NON_MATCHING_UID = 2;
	public static final int ERROR_NOT_MARKET_MANAGED = 3;
	public static final int ERROR_CHECK_IN_PROGRESS = 4;
	public static final int ERROR_INVALID_PUBLIC_KEY = 5;
	public static final int ERROR_MISSING_PERMISSION = 6;
	
	private final static String kRenraTiaSystemApp = "com.renratia.system_app";

	// Salt for the obfuscator of the cached license response.
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private String errorMessage;
	/**
	 * Last reason given to dontAllow; onPositiveClick reads it after the user answers the dialog.
	 */
	private int mPolicyResponse;
	private Handler mHandler;
	private LicenseChecker mLicenseChecker;
	private RenraTiaLicenseCheckerCallback mLicenseCheckerCallback;
	private ProgressDialogFragment mProgressDialogFragment;

	/**
	 * True when R.bool.build_for_amazon or is_system_app is set; either one skips the check
	 * entirely.
	 */
	private boolean doNotCheckLicense()
	{
		// Amazon builds are not checked against Google Play.
		if (getResources().getBoolean(R.bool.build_for_amazon))
		{
			return true;
		}
		
		if (isSystemApp())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Meta-data of this activity's manifest entry, or null when the lookup fails or the entry
	 * declares none.
	 */
	protected Bundle getMetaData()
	{
		Bundle bundle = null;
		try
		{
			ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			bundle = ai.metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return bundle;
	}
	
	protected boolean isSystemApp()
	{
		return getResources().getBoolean(R.bool.is_system_app);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With no check, onLicensed runs inside super.onCreate of any subclass, before that
		// subclass's own onCreate body.
		if (doNotCheckLicense())
		{
			onLicensed();
			return;
		}
		
		// Created on the thread running onCreate, so Runnables posted from the license callbacks
		// show their dialogs on that thread.
		mHandler = new Handler();

		// Android Id
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		AESObfuscator obfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
		
		mProgressDialogFragment = new ProgressDialogFragment();
		// Shown before checkAccess so it covers the whole check; each callback method dismisses
		// it.
		mProgressDialogFragment.show(getSupportFragmentManager(), "loader");
		
		// Construct the LicenseChecker with a Policy.
		try
		{
			String value = getResources().getString(R.string.google_play_license_key);
			mLicenseChecker = new LicenseChecker(getApplicationContext(), new RenraTiaPolicy(this, obfuscator), value);
			
			mLicenseCheckerCallback = new RenraTiaLicenseCheckerCallback();
			mLicenseChecker.checkAccess(mLicenseCheckerCallback);
		}
		catch (NullPointerException e)
		{
			try
			{
				boolean enableDebug = (getPackageManager().getApplicationInfo(getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				
				if (enableDebug)
				{
					onLicensed();
				}
			}
			catch (Exception exception1)
			{
				exception1.printStackTrace();
			}
		}
	}
	
	protected abstract void onLicensed();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Null when the check was skipped or construction failed; otherwise the checker's
		// onDestroy lets it release what it holds.
		if (mLicenseChecker != null)
		{
			mLicenseChecker.onDestroy();
		}
	}
	
	@Override
	public void onPositiveClick()
	{
		// Positive button clicked.
		if (mPolicyResponse == 561)
		{
			System.out.println("Going to market...");
			Uri uri = Uri.parse("http://market.android.com/details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		else if (mPolicyResponse == 291)
		{
			mLicenseChecker.checkAccess(mLicenseCheckerCallback);
		}
	}
	
	@Override
	public void onNegativeClick()
	{
		// "Cancel" button clicked or dialog dismissed.
		System.out.println("User cancelled, quit");
		// The guard avoids a second finish when both a button click and the dismissal reach this
		// method.
		if (!isFinishing())
		{
			finish();
		}
	}
	
	@Override
	public void onNeutralClick()
	{
		if (!isFinishing())
		{
			finish();
		}
	}
	
	/**
	 * Receives the checker's verdict; each of its methods dismisses the progress dialog.
	 */
	private class RenraTiaLicenseCheckerCallback implements LicenseCheckerCallback
	{
		@Override
		public void allow(int reason)
	    {
			onLicensed();
			mProgressDialogFragment.dismiss();
	    }
		
		@Override
	    public void dontAllow(int policyReason)
		{
    		// Make sure to dismiss the progress dialog.
			mProgressDialogFragment.dismiss();
			mPolicyResponse = policyReason;
			
			System.out.println("policy dontAllow: " + policyReason);

			// Not licensed: offer to open Google Play.
	        if (mPolicyResponse == 561)
	        {
				// Posted so the dialog is shown on mHandler's thread. Reasons other than 561 and
				// 291 get no dialog and no retry, only the log line.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						LicenseDialogFragment dialog = new LicenseDialogFragment.Builder()
							.setTitle(R.string.unlicensed_title)
							.setMessage(getString(R.string.unlicensed_message))
							.setPositiveButton(R.string.unlicensed_positive)
							.setNegativeButton(R.string.unlicensed_negative)
							.create();
						dialog.show(getSupportFragmentManager(), "google-play");
					}
				});        		
	        }
	        // The policy states "try again", so check again right away.
	        else if (mPolicyResponse == 291)
	        {
	        	// No dialog for this reason: the recheck goes out at once and reports back to this
	        	// same callback.
	        	mLicenseChecker.checkAccess(mLicenseCheckerCallback);
	        }
	    }
		
		@Override
	    public void applicationError(int errorCode)
		{
			mProgressDialogFragment.dismiss();
			String result = "unknown";
			
			    // Codes outside 1 to 6 keep the name unknown; the name only feeds the log.
			    switch (errorCode)
				{
					case ERROR_INVALID_PACKAGE_NAME: result = "ERROR_INVALID_PACKAGE_NAME"; break;
					case ERROR_NON_MATCHING_UID: result = "ERROR_NON_MATCHING_UID"; break;
					case ERROR_NOT_MARKET_MANAGED: result = "ERROR_NOT_MARKET_MANAGED"; break;
					case ERROR_CHECK_IN_PROGRESS: result = "ERROR_CHECK_IN_PROGRESS"; break;
					case ERROR_INVALID_PUBLIC_KEY: result = "ERROR_INVALID_PUBLIC_KEY"; break;
					case ERROR_MISSING_PERMISSION: result = "ERROR_MISSING_PERMISSION"; break;
				}
			
			Log.d(TAG, "applicationError: " + result);
			
			// The error dialog offers only a neutral button, and both that button and a dismissal
			// lead to finish.
			mHandler.post(new Runnable()
			{
				public void run()
				{
					LicenseDialogFragment dialog = new LicenseDialogFragment.Builder()
						.setTitle(R.string.error_title)
						.setMessage(errorMessage)
						.setNeutralButton(R.string.error_neutral)
						.create();
					dialog.show(getSupportFragmentManager(), "error");
				}
			});
	    }
	}
}
