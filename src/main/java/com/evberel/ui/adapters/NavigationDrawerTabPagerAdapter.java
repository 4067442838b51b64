/*
 * Supplies the top-level navigation drawer tabs for a ViewPager2. The workstep document tab is
 * always at position 0. In the client app a sync state tab follows it, with a template tab placed
 * in between when the template-usage boolean resource is true. The page count is fixed when the
 * adapter is built, and the constructor reuses fragments of each class already held by the
 * FragmentManager, creating missing ones through createFragment. createFragment also stores every
 * fragment it builds in the array that getItem and updateItem read.
 */
package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.SyncStateTabFragment;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.List;

public class NavigationDrawerTabPagerAdapter extends FragmentStateAdapter {
    private Fragment[] tabFragments;
    /**
     * Field initialisers run before the constructor body, so this flag is already read when the
     * page count is calculated.
     */
    private boolean templateUsageEnabled = AppContext.mResources.getBoolean(R.bool.pref_default_enable_template_usage);

    public NavigationDrawerTabPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);

        // Example: a client app with templates has 3 pages (documents, templates, sync state), a
        // client app without templates has 2 (documents, sync state), and any other app has only
        // the documents page.
        int numPages = 1;
        if (AppContext.isClientApp()) {
            numPages = 2;
            if (templateUsageEnabled)
                numPages++;
        }
        tabFragments = new Fragment[numPages];

        List<Fragment> fragments = FragmentHelper.getFragmentList(fm);
        final Fragment workstepDocumentTabFragment = FragmentHelper.getFragment(fragments, WorkstepDocumentTabFragment.class);
        if (workstepDocumentTabFragment != null) {
            tabFragments[0] = workstepDocumentTabFragment;
        } else {
            tabFragments[0] = createFragment(0);
        }

        if (AppContext.isClientApp()) {
            // offset is the index of the sync state tab: 1 without templates, or 2 with templates,
            // when the template tab takes index 1.
            int offset = 1;
            if (templateUsageEnabled) {
                offset = 2;
                final Fragment templateTabFragment = FragmentHelper.getFragment(fragments, TemplateTabFragment.class);
                if (templateTabFragment != null) {
                    tabFragments[offset - 1] = templateTabFragment;
                } else {

                    tabFragments[offset - 1] = createFragment(offset - 1);
                }
            }
            final Fragment syncStateTabFragment = FragmentHelper.getFragment(fragments, SyncStateTabFragment.class);
            if (syncStateTabFragment != null) {
                tabFragments[offset] = syncStateTabFragment;
            } else {
                tabFragments[offset] = createFragment(offset);
            }
        }
    }

    public void updateItem(int position) {
        // Out-of-range positions and empty slots are skipped without refreshing anything.
        if ((tabFragments != null) && (position >= 0) && (position < getItemCount())) {
            if (tabFragments[position] != null) {
                // Position 0 holds the document tab, which is refreshed through its own class;
                // every other tab is refreshed through the shared NavigationDrawerTabFragment
                // type.
                if (position == 0) {
                    ((WorkstepDocumentTabFragment)tabFragments[position]).update();
                } else {
                    ((NavigationDrawerTabFragment)tabFragments[position]).update();
                }
            }
        }
    }

    public Fragment getItem(int position) {
        // Returns null for a position outside the page count or for a slot that is still empty.
        if ((tabFragments != null) && (position >= 0) && (position < getItemCount())) {
            return tabFragments[position];
        }
        return null;
    }

    @Override
    public Fragment createFragment(int position) {
        // always build a new fragment for the given page, as the pager requires
        Fragment fragment = null;

        if (fragment == null) {
            switch (position) {
                case 0: {
                    fragment = WorkstepDocumentTabFragment.newInstance();
                    break;
                }
                default: {
                    // In the client app, position 1 becomes the template tab only when templates
                    // are enabled; any other position from 1 up becomes the sync state tab.
                    // Outside the client app, every position other than 0 throws.
                    if (AppContext.isClientApp()) {
                        if (templateUsageEnabled && position == 1) {
                            fragment = TemplateTabFragment.newInstance();
                        } else {
                            fragment = SyncStateTabFragment.newInstance();
                        }
                    } else {
                        throw new RuntimeException("Wrong position passed on for creating tab fragment ...");
                    }
                }
            }
        }

        // Keeps the array pointing at the instance the pager asked for, so later getItem and
        // updateItem calls reach it.
        tabFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Because the array is created in the constructor, this returns the page count fixed
        // there, which is 1, 2 or 3.
        if (tabFragments != null) {
            return tabFragments.length;
        } else {
            return 0;
        }
    }
}
