package com.evberel.helper.listeners;

/**
 * Sets up the navigation drawer's top bar: whether it is shown, its title, divider and buttons.
 */
public interface NavigationDrawerTopBarSetupListener
{
	boolean shouldTitleBarBeUsed();

	String getTitleText();

	boolean shouldTitleBarDividerBeUsed();

	NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener();

	NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener();
}
