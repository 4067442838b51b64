/*
 * Supplies a ViewPager2 with the two tabs of a single workstep: tasks at position 0 and
 * attachments at position 1. It keeps its own array of the tab fragments so callers can fetch one
 * with getItem or refresh it with updateItem. The constructor first looks for fragments of each
 * class already registered with the FragmentManager and reuses them, creating new ones otherwise.
 * createFragment writes each fragment it builds into the same array, so the array follows the
 * latest instance the pager requested.
 */
package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evberel.ui.fragments.AttachmentTabFragment;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.TaskTabFragment;

import java.util.List;

public class NavigationDrawerSpecificWorkstepTabPagerAdapter extends FragmentStateAdapter {
    /**
     * Indexed by page position; its length of two is also the page count reported by getItemCount.
     */
    private NavigationDrawerTabFragment[] tabFragments = new NavigationDrawerTabFragment[2];

    public NavigationDrawerSpecificWorkstepTabPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);

        // Reusing fragments the FragmentManager already holds keeps the array pointing at the
        // instances actually attached, instead of at fresh ones that are never shown.
        List<Fragment> fragments = FragmentHelper.getFragmentList(fm);
        NavigationDrawerTabFragment taskTabFragment = (NavigationDrawerTabFragment) FragmentHelper.getFragment(fragments, TaskTabFragment.class);
        if (taskTabFragment != null) {
            tabFragments[0] = taskTabFragment;
        } else {
            tabFragments[0] = createFragment(0);
        }

        NavigationDrawerTabFragment attachmentTabFragment = (NavigationDrawerTabFragment) FragmentHelper.getFragment(fragments, AttachmentTabFragment.class);
        if (attachmentTabFragment != null) {
            tabFragments[1] = attachmentTabFragment;
        } else {
            tabFragments[1] = createFragment(1);
        }
    }

    public void updateItem(int position) {
        // Out-of-range positions and pages whose fragment has not been built yet are ignored
        // rather than refreshed.
        if ((tabFragments != null) && (position >= 0) && (position < getItemCount())) {
            if (tabFragments[position] != null) {
                tabFragments[position].update();
            }
        }
    }

    public NavigationDrawerTabFragment getItem(int position) {
        // Returns null for a position outside 0 to 1 or for an empty slot.
        if ((tabFragments != null) && (position >= 0) && (position < getItemCount())) {
            return tabFragments[position];
        }
        return null;
    }

    @Override
    public NavigationDrawerTabFragment createFragment(int position) {
        // always build a new fragment for the given page, as the pager requires
        NavigationDrawerTabFragment fragment = null;

        if (fragment == null) {
            // Only positions 0 and 1 are valid; any other position throws.
            switch (position) {
                case 0: {
                    fragment = TaskTabFragment.newInstance();
                    break;
                }
                case 1: {
                    fragment = AttachmentTabFragment.newInstance();
                    break;
                }
                default: {
                    throw new RuntimeException("Wrong position passed on for creating tab fragment ...");
                }
            }
        }

        // Overwrites the cached reference, so updateItem and getItem reach the fragment the pager
        // will display, not an older one.
        tabFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getItemCount() {
        if (tabFragments != null) {
            return tabFragments.length;
        } else {
            return 0;
        }
    }
}
