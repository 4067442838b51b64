package com.evberel.ui;

import android.view.View;

import java.io.File;

/**
 * Up button of the file explorer: lists the parent of the current folder (the root stays).
 */
class ParentFolderClickListener implements View.OnClickListener
{
	private final AndroidExplorer mExplorer;

	ParentFolderClickListener(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public void onClick(View v)
	{
		String parent = new File(mExplorer.currentPath).getParent();
		mExplorer.loadDirectory(parent != null ? parent : mExplorer.rootPath);
	}
}
