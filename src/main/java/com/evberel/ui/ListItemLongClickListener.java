package com.evberel.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * Long click on an entry of the file explorer: chooses it, also a folder, and returns its
 * absolute path.
 */
class ListItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	private final AndroidExplorer mExplorer;

	ListItemLongClickListener(AndroidExplorer explorer)
	{
		mExplorer = explorer;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object name = parent.getItemAtPosition(position);
		if (name == null)
		{
			return false;
		}
		File chosen = new File(mExplorer.currentPath, name.toString());
		Intent result = new Intent();
		result.putExtra(AndroidExplorer.INTENT_BUNDLE_ABSOLUTEPATH, chosen.getAbsolutePath());
		mExplorer.setResult(Activity.RESULT_OK, result);
		mExplorer.finish();
		return true;
	}
}
