package com.evberel.enums;

/**
 * The baseResult of a server answer: ok, or failed with an errorInfo.
 */
public enum BaseResult
{
	ok,
	failed
}
