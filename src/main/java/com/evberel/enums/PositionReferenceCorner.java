package com.evberel.enums;

/**
 * The corner field positions of a signature template are measured from.
 */
public enum PositionReferenceCorner
{
	Lower_Left,
	Upper_Left
}
