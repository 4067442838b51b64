package com.evberel.enums;

/**
 * What a sync state item stands for.
 */
public enum WorkstepSyncStateType
{
	WorkstepDocument,
	WorkstepLink,
	URL
}
