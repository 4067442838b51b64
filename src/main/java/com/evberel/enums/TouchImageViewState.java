package com.evberel.enums;

/**
 * The gesture state of a touch image view.
 */
public enum TouchImageViewState
{
	NONE,
	DRAG,
	ZOOM,
	CLICK
}
