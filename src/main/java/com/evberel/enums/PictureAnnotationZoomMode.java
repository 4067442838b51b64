package com.evberel.enums;

/**
 * How a picture annotation is zoomed.
 */
public enum PictureAnnotationZoomMode
{
	FullPage
}
