package com.evberel.enums;

/**
 * The synchronization state of a workstep.
 */
public enum SyncState
{
	unsynced,
	syncing,
	downloading,
	loadingImages,
	error
}
