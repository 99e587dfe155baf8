/*
 * Builds an alert dialog whose title, message and up to three buttons come from fragment arguments
 * filled in by Builder. Every button press and every dismissal is routed to the hosting activity,
 * which must implement LicenseDialogListener. Buttons whose resource ID was never set read back as
 * 0 and are left out.
 */
package com.renratia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

public class LicenseDialogFragment extends DialogFragment
{
	private static final String DIALOG_TITLE = "title";
	private static final String DIALOG_MESSAGE = "message";
	private static final String DIALOG_POSITIVE_BUTTON = "positive";
	private static final String DIALOG_NEGATIVE_BUTTON = "negative";
	private static final String DIALOG_NEUTRAL_BUTTON = "neutral";
	
	/**
	 * Implemented by the host activity; the click handlers cast getActivity() to it, so any other
	 * host throws ClassCastException.
	 */
	public interface LicenseDialogListener
	{
		public void onPositiveClick();
		public void onNegativeClick();
		public void onNeutralClick();
	}
	
	public static class Builder
	{
		/**
		 * Stored as the fragment's arguments so the values survive the fragment being recreated,
		 * for example on rotation.
		 */
		private Bundle args = new Bundle();
		
		public Builder()
		{
		}
		
		public LicenseDialogFragment create()
		{
			LicenseDialogFragment dialog = new LicenseDialogFragment();
			dialog.setArguments(args);
			return dialog;
		}
		
		public Builder setTitle(int title)
		{
			args.putInt(DIALOG_TITLE, title);
			return this;
		}
		
		public Builder setMessage(String message)
		{
			args.putString(DIALOG_MESSAGE, message);
			return this;
		}
		
		public Builder setPositiveButton(int text)
		{
			args.putInt(DIALOG_POSITIVE_BUTTON, text);
			return this;
		}
		
		public Builder setNeutralButton(int text)
		{
			args.putInt(DIALOG_NEUTRAL_BUTTON, text);
			return this;
		}
		
		public Builder setNegativeButton(int text)
		{
			args.putInt(DIALOG_NEGATIVE_BUTTON, text);
			return this;
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle values = getArguments();
		
		// Bundle.getInt returns 0 for absent keys, which is why a 0 below means no button.
		int title = values.getInt(DIALOG_TITLE);
		String message = values.getString(DIALOG_MESSAGE);
		int positiveStringId = values.getInt(DIALOG_POSITIVE_BUTTON);
		int negativeStringId = values.getInt(DIALOG_NEGATIVE_BUTTON);
		int neutralStringId = values.getInt(DIALOG_NEUTRAL_BUTTON);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		
		// A message that was never set, or was set to null, gives a dialog with no body text.
		if (message != null)
		{
			builder.setMessage(message);
		}
		
		if (positiveStringId != 0)
		{
			builder.setPositiveButton(positiveStringId, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((LicenseDialogListener) getActivity()).onPositiveClick();
				}
			});
		}
		
		if (negativeStringId != 0)
		{
			builder.setNegativeButton(negativeStringId, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((LicenseDialogListener) getActivity()).onNegativeClick();
				}
			});
		}

		if (neutralStringId != 0)
		{
			builder.setNeutralButton(neutralStringId, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((LicenseDialogListener) getActivity()).onNeutralClick();
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * Runs on every dismissal, whatever closed the dialog, and reports it as a negative click so
	 * the host finishes. The null check covers a fragment already detached from its activity.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Notify activity about the cancelled dialog
		if (getActivity() != null)
		{
			((LicenseDialogListener) getActivity()).onNegativeClick();
		}
	}
}
