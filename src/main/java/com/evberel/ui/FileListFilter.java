package com.evberel.ui;

import java.io.File;
import java.io.FileFilter;

/**
 * Entries the file explorer lists: folders and files, without hidden ones (name starting with a
 * dot).
 */
class FileListFilter implements FileFilter
{
	private final AndroidExplorer mExplorer;

	FileListFilter(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public boolean accept(File file)
	{
		return !file.getName().startsWith(".");
	}
}
