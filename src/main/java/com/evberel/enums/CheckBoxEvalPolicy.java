package com.evberel.enums;

/**
 * How the server evaluates a check box of a forms group.
 */
public enum CheckBoxEvalPolicy
{
	None
}
