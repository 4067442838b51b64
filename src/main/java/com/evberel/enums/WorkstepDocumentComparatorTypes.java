package com.evberel.enums;

/**
 * The orders the workstep list can be sorted in (stored by name).
 */
public enum WorkstepDocumentComparatorTypes
{
	NAME_ASCENDING,
	NAME_DESCENDING,
	CREATIONDATE_ASCENDING,
	CREATIONDATE_DESCENDING,
	EXPIRATIONDATE_ASCENDING,
	EXPIRATIONDATE_DESCENDING
}
