package com.evberel.helper.listeners;

import com.evberel.enums.NavigationDrawerModes;

/**
 * Controls the navigation drawer and the mode (list) it shows.
 */
public interface NavigationDrawerListener
{
	void updateNavigationDrawer();

	void updateNavigationDrawer(NavigationDrawerModes newMode);

	void resetNavigationDrawer();

	void setCurrentNavigationDrawerMode(NavigationDrawerModes newMode);

	void setCurrentNavigationDrawerMode(NavigationDrawerModes newMode, boolean forceOpen);

	void displayNavigationDrawer(boolean forceOpen);
}
