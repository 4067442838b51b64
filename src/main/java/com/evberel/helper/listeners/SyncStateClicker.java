package com.evberel.helper.listeners;

import android.view.View;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.NavigationDrawerHandler;

/**
 * Click handling of the sync-state icon (and its progress circle) in the action bar: it opens the
 * navigation drawer on the sync-state list, where the worksteps can be synced, reloaded or removed.
 */
public class SyncStateClicker
{
	public final View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList, true);
		}
	};
}
