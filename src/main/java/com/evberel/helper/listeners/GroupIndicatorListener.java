package com.evberel.helper.listeners;

/**
 * Shows or hides the group indicator of the workstep list, e.g. when a filter leaves no results.
 */
public interface GroupIndicatorListener
{
	void setGroupIndicatorVisibility(boolean visible);
}
