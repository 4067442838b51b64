package com.evberel.enums;

/**
 * How the document view fits a page.
 */
public enum ZoomMode
{
	FullPage,
	FullKeep,
	Fit2Width,
	Fit2Height
}
