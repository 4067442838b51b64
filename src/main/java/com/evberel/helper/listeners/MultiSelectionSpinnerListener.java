package com.evberel.helper.listeners;

/**
 * Told when the selection of a multi-selection list (e.g. the category filter) changes.
 */
public interface MultiSelectionSpinnerListener
{
	void onSelectionChanged(boolean[] selected);
}
