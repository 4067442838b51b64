package com.evberel.helper.listeners;

/**
 * Shows or hides the title strip of the navigation drawer's tab pager.
 */
public interface NavigationDrawerTitleStripListener
{
	void handleTitleStripVisibility(boolean value);
}
