package com.evberel.enums;

/**
 * Whether the signed-with note is shown, and why.
 */
public enum ShowSignedWithResult
{
	Do,
	DoBecauseNoMoreFreeWorkstepSignsAvailable,
	DoBecauseNotSubscribed,
	DontBecauseFreeWorkstepSignsAvailable,
	Dont
}
