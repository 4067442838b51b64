package com.evberel.ui.adapters;

import android.view.View;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;

/**
 * Sync icon of a row of the workstep list: the row's document is the icon's tag; after the sync
 * the workstep list is shown again.
 */
class WorkstepSyncClickListener implements View.OnClickListener
{
	private final WorkstepListAdapter mAdapter;

	WorkstepSyncClickListener(WorkstepListAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		mAdapter.listener.onSyncWorkstepSelected((WorkstepDocument) v.getTag(), PostSyncAction.ShowWorkstepListDialog);
	}
}
