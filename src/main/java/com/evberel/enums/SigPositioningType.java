package com.evberel.enums;

/**
 * How a signature is placed (the server sends the ordinal or the lower-case name).
 */
public enum SigPositioningType
{
	onpage,
	withinfield,
	intersectswithfield,
	UNKNOWN
}
