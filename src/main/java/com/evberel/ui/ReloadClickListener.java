package com.evberel.ui;

import android.view.View;

/**
 * Reload button of the file explorer: lists the current folder again.
 */
class ReloadClickListener implements View.OnClickListener
{
	private final AndroidExplorer mExplorer;

	ReloadClickListener(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public void onClick(View v)
	{
		mExplorer.loadDirectory(mExplorer.currentPath);
	}
}
