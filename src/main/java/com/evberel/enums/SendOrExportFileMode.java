package com.evberel.enums;

/**
 * Which document a send or export uses: the original, the flattened one or both.
 */
public enum SendOrExportFileMode
{
	original,
	flattened,
	both,
	flattenedAfterOriginal
}
