package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;

/**
 * Actions chosen on an entry of the workstep list.
 */
public interface WorkstepListListener
{
	void onRemoveWorkstepSelected(WorkstepDocument workstepDocument);

	void onSyncWorkstepSelected(WorkstepDocument workstepDocument, PostSyncAction action);
}
