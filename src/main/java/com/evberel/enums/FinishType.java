package com.evberel.enums;

/**
 * How a workstep was left.
 */
public enum FinishType
{
	Unfinished,
	Finish,
	Reject
}
