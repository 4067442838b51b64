package com.evberel.enums;

/**
 * What follows a confirmed reading task.
 */
public enum ConfirmReadingNextAction
{
	Nothing,
	KeepSelected,
	AutoStepNext,
	AutoStepCancel
}
