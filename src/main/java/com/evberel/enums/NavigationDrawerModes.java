package com.evberel.enums;

/**
 * The lists the navigation drawer shows (the ordinal indexes the listeners of each mode).
 */
public enum NavigationDrawerModes
{
	WorkstepList,
	SyncStateList,
	TaskList,
	AttachmentList,
	TemplateList
}
