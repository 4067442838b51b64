package com.evberel.enums;

/**
 * The unit of the field positions of a signature template.
 */
public enum PositionUnit
{
	PdfUnits
}
