package com.evberel.ui.adapters;

import android.view.View;

/**
 * Reload icon of an error row of the sync-state list: the row's position is the icon's tag.
 */
class ReloadClickListener implements View.OnClickListener
{
	private final WorkstepSyncStateListAdapter mAdapter;

	ReloadClickListener(WorkstepSyncStateListAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		mAdapter.listListener.onReloadWorkstepSelected(mAdapter.workstepSyncStates.get((Integer) v.getTag()), true);
	}
}
