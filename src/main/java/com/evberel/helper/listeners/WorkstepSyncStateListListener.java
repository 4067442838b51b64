/*
 * Callbacks for the actions a user picks on a sync-state list entry: reload, remove, or sync a
 * workstep with a follow-up action.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.WorkstepSyncState;

/**
 * Actions chosen on an entry of the sync-state list.
 */
public interface WorkstepSyncStateListListener
{
	void onReloadWorkstepSelected(WorkstepSyncState wsSyncState, boolean refresh);

	void onRemoveWorkstepSelected(WorkstepSyncState wsSyncState);

	void onSyncWorkstepSelected(WorkstepDocument workstepDocument, PostSyncAction action);
}
