/*
 * Supplies a full-screen translucent dialog holding a centered indeterminate spinner, which
 * LicensingActivity shows during the license check and dismisses from its callback. The dialog
 * cannot be cancelled by touch or by the back key, so only a dismiss call removes it.
 */
package com.renratia.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ProgressDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the default progress bar.
		LinearLayout view = new LinearLayout(getActivity());
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		ProgressBar progress = new ProgressBar(getActivity());
		progress.setIndeterminate(true);
		view.addView(progress);
		
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setCancelable(false);
		dialog.setContentView(view);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
			{
				// Don't let the user cancel this dialog. 
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
}
