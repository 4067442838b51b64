/*
 * Shows the sync state of each workstep as a list in a navigation drawer tab, and lets the user
 * open a document whose entry is still unsynced. newInstance stores the tab mode in the fragment
 * and its arguments. onCreateView inflates the layout and gives the title bar a setup listener.
 * That listener defers to the SDK-supplied listener for the SyncStateList mode when there is one,
 * and otherwise uses resource defaults. Each update() creates the adapter on first use, rebuilds
 * the items from SyncStateManager, signals listChanged and then refreshes the title bar.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;

public class SyncStateTabFragment extends NavigationDrawerTabFragment
{
    /**
     * Stays null until onCreateView finds the bar, or if the layout has none, so update() checks
     * it before refreshing.
     */
    private NavigationDrawerTopBar topBar = null;

    public SyncStateTabFragment()
    {
    }

    public static SyncStateTabFragment newInstance()
    {
        SyncStateTabFragment fragment = new SyncStateTabFragment();

        // The same mode value goes into the inherited field and into the arguments bundle under
        // "MODE"; putByte requires it to be a byte.
        fragment.mCurMode = 2;
        // Prepares the inherited item list before any view exists, so an early setListAdapter or
        // update has a list to work on.
        fragment.initializeArrayList();

        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);

        topBar = (NavigationDrawerTopBar)rootView.findViewById(R.id.navigation_drawer_tab_fragment_topbar);

        // setup the nav.-title-bar, in case it is used at the top of the tab
        if (topBar != null)
        {
            // Fetched once, when the view is created, and captured by the anonymous listener; if
            // it is null, every callback below falls back to a resource value or a built-in
            // default.
            NavigationDrawerTopBarSetupListener sdkListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.SyncStateList);
            topBar.setSetupListener(new NavigationDrawerTopBarSetupListener()
            {
                @Override
                public boolean shouldTitleBarBeUsed()
                {
                    if (sdkListener != null)
                    {
                        return sdkListener.shouldTitleBarBeUsed();
                    }

                    return AppContext.mResources.getBoolean(R.bool.pref_default_syncstate_fragment_show_nav_title);
                }

                @Override
                public String getTitleText()
                {
                    if (sdkListener != null)
                    {
                        return sdkListener.getTitleText();
                    }

                    return AppContext.mResources.getString(R.string.dialog_workstep_syncstate_list_title);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed()
                {
                    // With no SDK listener the divider is shown; otherwise the SDK listener
                    // decides.
                    return sdkListener == null || sdkListener.shouldTitleBarDividerBeUsed();
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener()
                {
                    NavigationDrawerTopBarButtonSetupListener startTitleButtonSetupListener = null;

                    if (sdkListener != null)
                    {
                        startTitleButtonSetupListener = sdkListener.getStartTitleButtonSetupListener();
                    }

                    // if no button should be shown return an "empty" button
                    return startTitleButtonSetupListener == null ? new NavigationDrawerTopBarButtonSetupListener()
                    {
                        @Override
                        public boolean shouldTitleButtonBeUsed()
                        {
                            return false;
                        }

                        @Override
                        public int getTitleButtonImageResource()
                        {
                            // -1 is never used as an image here, because shouldTitleButtonBeUsed
                            // for this button always returns false.
                            return -1;
                        }

                        @Override
                        public void executeTitleButtonClick()
                        {
                        }
                    } :  startTitleButtonSetupListener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener()
                {
                    NavigationDrawerTopBarButtonSetupListener endTitleButtonSetupListener = null;

                    if (sdkListener != null)
                    {
                        endTitleButtonSetupListener = sdkListener.getEndTitleButtonSetupListener();
                    }

                    // if no button should be shown return an "empty" button
                    return endTitleButtonSetupListener == null ? new NavigationDrawerTopBarButtonSetupListener()
                    {
                        @Override
                        public boolean shouldTitleButtonBeUsed()
                        {
                            // if the syncstate list is not empty, set the sync-button pressable
                            ArrayList<WorkstepSyncState> syncStates = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();

                            // Checked on every call, so the answer tracks the current list: a null
                            // or empty list turns the sync button off, and a list of three states
                            // turns it on.
                            return syncStates != null && !syncStates.isEmpty();
                        }

                        @Override
                        public int getTitleButtonImageResource()
                        {
                            return R.drawable.btn_sync;
                        }

                        @Override
                        public void executeTitleButtonClick()
                        {
                            SIGNificantLog.d("Navigation Drawer -> starting sync-all.");
                            // Syncs every workstep document through the SDK manager; this class
                            // adds no state of its own to the call.
                            SdkManager.sharedInstance().syncAllWorkstepDocuments(true, true);
                        }
                    } :  endTitleButtonSetupListener;
                }
            });
        }

        return rootView;
    }

    private void populateSyncStateItems()
    {
        // Each rebuild starts from initializeArrayList and then appends one drawer item per sync
        // state.
        this.initializeArrayList();

        try
        {
            ArrayList<WorkstepSyncState> syncStateList = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();

            // If there is no sync-state list we add an empty item to the list.
            if (syncStateList == null)
            {
                // A null list gives a single placeholder item, while an empty list leaves no items
                // at all; a placeholder item carries no sync state, so clicking it does nothing.
                mItems.add(new NavigationDrawerItem());
                return;
            }
            else
            {
                if (!syncStateList.isEmpty())
                {
                    for (final WorkstepSyncState syncState : syncStateList)
                    {
                        final NavigationDrawerItem item = new NavigationDrawerItem(syncState);

                        mItems.add(item);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An exception part-way through still appends a placeholder, after any items already
            // added.
            mItems.add(new NavigationDrawerItem());
        }
    }

    @Override
    public void update()
    {
        // The adapter is created lazily on the first update and then kept; later updates only
        // refill the items.
        if (this.getListAdapter() == null)
        {
            setListAdapter();
        }

        // populate the list-items and set the result to the listAdapter, if there is one.
        populateSyncStateItems();
        // Called after the items are rebuilt, so the adapter is told about the new contents and
        // not the old ones.
        listChanged();

        if (topBar != null)
        {
            // Refreshed last, after the list has been rebuilt.
            topBar.update();
        }
    }

    @Override
    public Drawable getDrawable()
    {
        // Returns null until AppContext resources have been set.
        if (AppContext.mResources == null)
        {
            return null;
        }
        return  ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_sync);
    }

    @Override
    public void onListItemClick(final ListView l, final View view, final int position, final long id)
    {
        // Reads the item at the clicked position from the list view itself.
        final NavigationDrawerItem item = (NavigationDrawerItem)this.getListView().getItemAtPosition(position);
        final WorkstepSyncState syncState = item.getSyncState();

        // Only entries in the unsynced state open their document; placeholders (null sync state)
        // and every other state are ignored.
        if (syncState != null && syncState.getSyncState() == SyncState.unsynced)
        {
            NavigationDrawerHandler.sharedInstance().selectWorkstepDocumentFromNavigationDrawer(syncState.getWorkstepDocument());
            SIGNificantLog.d(item.toString());
        }
    }

    @Override
    public void setListAdapter()
    {
        // The adapter shares mItems and receives the workstep listener handler held statically on
        // DocumentImage.
        setListAdapter(new NavigationDrawerSyncStateAdapter(mItems, getWorkstepListenerHandler()));
    }

    private WorkstepSyncStateListListener getWorkstepListenerHandler()
    {
        return DocumentImage.sWorkstepListenerHandler;
    }
}
