package com.evberel.enums;

/**
 * The order in which a workstep's tasks must be done (WorkstepTasks SequenceMode attribute).
 */
public enum SequenceMode
{
	NoSequenceEnforced,
	SequenceOnlyRequiredTasks,
	SequenceAllTasks
}
