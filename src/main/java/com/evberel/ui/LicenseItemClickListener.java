package com.evberel.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A row of the licence list of the settings (server and licensed user) was picked: the list is
 * closed.
 */
public class LicenseItemClickListener implements DialogInterface.OnClickListener
{
	private final Activity mActivity;

	public LicenseItemClickListener(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (dialog != null && mActivity != null && !mActivity.isFinishing())
		{
			dialog.dismiss();
		}
	}
}
