package com.evberel.enums;

/**
 * The outcome of looking a workstep up in the list of free signed worksteps.
 */
public enum WorkstepFreeCounterlistCheckResult
{
	found,
	added,
	noMoreFreeAvailable,
	savingFailed
}
