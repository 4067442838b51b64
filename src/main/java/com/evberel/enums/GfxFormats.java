package com.evberel.enums;

/**
 * The image file formats page images are stored in (the names are the file extensions).
 */
public enum GfxFormats
{
	png,
	jpg
}
