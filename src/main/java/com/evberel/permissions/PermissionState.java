package com.evberel.permissions;

/**
 * State of a permission the app uses, as shown in the permissions dialog and stored in the
 * preferences by its name.
 */
public enum PermissionState
{
	NOT_ASKED,
	GRANTED,
	GRANTED_BUT_REQUIRES_ADDITIONAL_INFO,
	DENIED_ONE_TIME,
	DENIED_ALWAYS
}
