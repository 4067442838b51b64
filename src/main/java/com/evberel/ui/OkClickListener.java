package com.evberel.ui;

import android.content.DialogInterface;

/**
 * OK of the file explorer's "folder can't be read" alert: closes it; the current folder stays.
 */
class OkClickListener implements DialogInterface.OnClickListener
{
	private final AndroidExplorer mExplorer;

	OkClickListener(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
