package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the tab fragments a fragment manager already holds (restored after a configuration
 * change), so the pager adapters reuse them instead of creating new ones.
 */
public class FragmentHelper
{
	public static List<Fragment> getFragmentList(FragmentManager fragmentManager)
	{
		return fragmentManager != null ? new ArrayList<Fragment>(fragmentManager.getFragments()) : new ArrayList<Fragment>();
	}

	/**
	 * The first fragment of the list of exactly that class, or null.
	 */
	public static Fragment getFragment(List<Fragment> fragments, Class<? extends Fragment> fragmentClass)
	{
		if (fragments != null)
		{
			for (Fragment fragment : fragments)
			{
				if (fragment != null && fragment.getClass() == fragmentClass)
				{
					return fragment;
				}
			}
		}
		return null;
	}
}
