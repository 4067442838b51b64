package com.evberel.enums;

/**
 * Whether the document view is locked.
 */
public enum DocumentLockState
{
	LOCKED,
	UNLOCKED
}
