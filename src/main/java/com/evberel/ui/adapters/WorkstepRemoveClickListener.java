package com.evberel.ui.adapters;

import android.view.View;

import com.evberel.signature.WorkstepDocument;

/**
 * Remove icon of a row of the workstep list: the row's document is the icon's tag.
 */
class WorkstepRemoveClickListener implements View.OnClickListener
{
	private final WorkstepListAdapter mAdapter;

	WorkstepRemoveClickListener(WorkstepListAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		mAdapter.listener.onRemoveWorkstepSelected((WorkstepDocument) v.getTag());
	}
}
