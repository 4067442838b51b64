package com.evberel.ui;

import android.app.Activity;
import android.view.View;

/**
 * Cancel button of the file explorer: leaves it without a file.
 */
class CancelClickListener implements View.OnClickListener
{
	private final AndroidExplorer mExplorer;

	CancelClickListener(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public void onClick(View v)
	{
		mExplorer.setResult(Activity.RESULT_CANCELED);
		mExplorer.finish();
	}
}
