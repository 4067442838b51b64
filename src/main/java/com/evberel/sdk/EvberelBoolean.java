package com.evberel.sdk;

/**
 * A yes/no answer that can also be left open: {@link #Default} means that no decision was made
 * (e.g. no SDK listener answered), so the app does what it does by default.
 */
public enum EvberelBoolean
{
	True,
	False,
	Default
}
