package com.evberel.helper.listeners;

/**
 * Sets up one button of the navigation drawer's top bar.
 */
public interface NavigationDrawerTopBarButtonSetupListener
{
	boolean shouldTitleButtonBeUsed();

	int getTitleButtonImageResource();

	void executeTitleButtonClick();
}
