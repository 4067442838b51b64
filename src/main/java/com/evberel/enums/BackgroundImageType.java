package com.evberel.enums;

/**
 * Which background image a screen shows.
 */
public enum BackgroundImageType
{
	Idle,
	Document,
	Help
}
