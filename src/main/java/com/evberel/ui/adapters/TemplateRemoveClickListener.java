package com.evberel.ui.adapters;

import android.view.View;
import android.widget.ListAdapter;

/**
 * Remove icon of a row of the template list: the row's position is the icon's tag.
 */
class TemplateRemoveClickListener implements View.OnClickListener
{
	private final TemplateListAdapter mAdapter;
	private final ListAdapter mListAdapter;

	TemplateRemoveClickListener(TemplateListAdapter adapter, ListAdapter listAdapter)
	{
		mAdapter = adapter;
		mListAdapter = listAdapter;
	}

	@Override
	public void onClick(View v)
	{
		if (mAdapter.listener != null)
			mAdapter.listener.onRemoveSelected(mListAdapter, (Integer) v.getTag());
	}
}
