package com.evberel.ui.adapters;

import android.view.View;

/**
 * Remove icon of an error row of the sync-state list: the row's position is the icon's tag.
 */
class RemoveClickListener implements View.OnClickListener
{
	private final WorkstepSyncStateListAdapter mAdapter;

	RemoveClickListener(WorkstepSyncStateListAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		mAdapter.listListener.onRemoveWorkstepSelected(mAdapter.workstepSyncStates.get((Integer) v.getTag()));
	}
}
