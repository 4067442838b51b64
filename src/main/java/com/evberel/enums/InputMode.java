package com.evberel.enums;

/**
 * What a touch on the document view does.
 */
public enum InputMode
{
	None,
	FormField,
	TextAnnotation,
	FreehandAnnotation,
	PictureAnnotation,
	DocumentLock
}
