package com.evberel.ui.adapters;

import android.view.View;

import com.evberel.enums.PostSyncAction;

/**
 * Sync icon of an unsynced row of the sync-state list: the row's position is the icon's tag;
 * after the sync the sync-state list is shown again.
 */
class SyncClickListener implements View.OnClickListener
{
	private final WorkstepSyncStateListAdapter mAdapter;

	SyncClickListener(WorkstepSyncStateListAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		mAdapter.listListener.onSyncWorkstepSelected(mAdapter.workstepSyncStates.get((Integer) v.getTag()).getWorkstepDocument(),
				PostSyncAction.ShowWorkstepSyncStateDialog);
	}
}
