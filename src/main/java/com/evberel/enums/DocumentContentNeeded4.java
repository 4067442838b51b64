package com.evberel.enums;

/**
 * What a downloaded document content is needed for (kept by ordinal in saved state).
 */
public enum DocumentContentNeeded4
{
	SaveOnly,
	Save4ViewIn,
	Save4OpenWith,
	Save4Send
}
