package com.evberel.ui;

import android.view.View;

/**
 * Root button of the file explorer: lists the root folder.
 */
class RootFolderClickListener implements View.OnClickListener
{
	private final AndroidExplorer mExplorer;

	RootFolderClickListener(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public void onClick(View v)
	{
		mExplorer.loadDirectory(mExplorer.rootPath);
	}
}
