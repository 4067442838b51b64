/*
 * Shows the stored templates as a list in a navigation drawer tab and sets up the tab's top bar.
 * newInstance builds the fragment in mode 1. onCreateView wires the top bar to the SDK's listener
 * for the TemplateList mode, with local fallbacks. update fills the item list from the template
 * cache in TemplateHandler, which is loaded from the file system when empty. Item clicks and the
 * end button of the top bar open numbered dialogs on the current activity, and a single item
 * passes its template name.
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
import com.evberel.handler.TemplateHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerTemplateAdapter;

public class TemplateTabFragment extends NavigationDrawerTabFragment
{
    /**
     * Set in onCreateView and stays null when the layout has no top bar, in which case update
     * skips refreshing it.
     */
    private NavigationDrawerTopBar topBar;

    public static TemplateTabFragment newInstance()
    {
        TemplateTabFragment fragment = new TemplateTabFragment();
        // The mode is kept both in the field and in the arguments under "MODE", and the item list
        // is initialized here, before any view or update exists.
        fragment.mCurMode = 1;
        fragment.initializeArrayList();

        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);
        this.topBar = (NavigationDrawerTopBar) rootView.findViewById(R.id.navigation_drawer_tab_fragment_topbar);

        if (topBar != null)
        {
            // Fetched once per view creation. The wrapper below asks it on each query and falls
            // back to local defaults whenever it is absent, so the top bar works without an SDK
            // listener for this mode.
            final NavigationDrawerTopBarSetupListener setupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.TemplateList);
            this.topBar.setSetupListener(new NavigationDrawerTopBarSetupListener()
            {
                @Override
                public boolean shouldTitleBarBeUsed()
                {
                    // Without an SDK listener, title visibility comes from a boolean resource and
                    // the title text from a string resource, while the divider defaults to shown.
                    if (setupListener != null)
                        return setupListener.shouldTitleBarBeUsed();
                    else
                        return AppContext.mResources.getBoolean(R.bool.pref_default_template_fragment_show_nav_title);
                }

                @Override
                public String getTitleText()
                {
                    if (setupListener != null)
                        return setupListener.getTitleText();
                    else
                        return AppContext.mResources.getString(R.string.opt_templatelist_title);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed()
                {
                    if (setupListener != null)
                        return setupListener.shouldTitleBarDividerBeUsed();
                    else
                        return true;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener()
                {
                    NavigationDrawerTopBarButtonSetupListener startTitleButtonSetupListener = null;
                    if (setupListener != null)
                        startTitleButtonSetupListener = setupListener.getStartTitleButtonSetupListener();

                    // A null answer, either from the SDK listener or because there is none, yields
                    // a start button that is unused, has no image (-1) and ignores clicks.
                    if (startTitleButtonSetupListener == null)
                    {
                        startTitleButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener()
                        {
                            @Override
                            public boolean shouldTitleButtonBeUsed()
                            {
                                return false;
                            }

                            @Override
                            public int getTitleButtonImageResource()
                            {
                                return -1;
                            }

                            @Override
                            public void executeTitleButtonClick()
                            {

                            }
                        };
                    }

                    return startTitleButtonSetupListener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener()
                {
                    NavigationDrawerTopBarButtonSetupListener endTitleButtonSetupListener = null;
                    if (setupListener != null)
                        endTitleButtonSetupListener = setupListener.getEndTitleButtonSetupListener();

                    // Uses the same fallback pattern as the start button, but the default end
                    // button is live.
                    if (endTitleButtonSetupListener == null)
                    {
                        endTitleButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener()
                        {

                            @Override
                            public boolean shouldTitleButtonBeUsed()
                            {
                                Bundle templateList = SdkManager.sharedInstance().getTemplateList();
                                // Checked on every query, so the button appears only while the SDK
                                // reports a non-null, non-empty template list and disappears for
                                // an empty one.
                                return ((templateList != null) && !templateList.isEmpty());
                            }

                            @Override
                            public int getTitleButtonImageResource()
                            {
                                return R.drawable.ic_menu_clear_playlist;
                            }

                            @Override
                            public void executeTitleButtonClick()
                            {
                                SIGNificantLog.d("Navigation Drawer -> Remove-All-Templates-Button clicked.");
                                // Logs the click and shows dialog 71 without options.
                                AppContext.mCurrentActivity.showDialog(71, null);
                            }
                        };
                    }

                    return endTitleButtonSetupListener;
                }
            });
        }

        return rootView;
    }

    @Override
    public Drawable getDrawable()
    {
        // Without loaded resources the tab has no icon; otherwise the drawable is resolved through
        // the application context.
        if (AppContext.mResources == null)
            return null;

        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_template);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        NavigationDrawerItem selectedItem = (NavigationDrawerItem) getListView().getItemAtPosition(position);
        // Items of type -1 open nothing.
        if (selectedItem.getType() == -1)
            return;

        Bundle options = new Bundle();
        // The dialog reads the selected template's name under the key "template_".
        options.putString("template_", selectedItem.getName());

        AppContext.mCurrentActivity.showDialog(74, options);


        SIGNificantLog.d(selectedItem.toString());
    }

    @Override
    public void setListAdapter()
    {
        // The adapter wraps mItems, the list that loadTemplates fills.
        setListAdapter(new NavigationDrawerTemplateAdapter(mItems));
    }


    private void loadTemplates()
    {
        boolean loadTemplatesToNavigationDrawer;
        // The list is kept only when the cache holds templates and mItems has the same count. For
        // example, 3 cached and 3 shown skips the rebuild, while 4 cached and 3 shown, an empty
        // cache or no list forces one.
        if (mItems != null)
        {
            if (!TemplateHandler.sTemplatesList.isEmpty() && (mItems.size() == TemplateHandler.sTemplatesList.size()))
            {
                loadTemplatesToNavigationDrawer = false;
            }
            else
            {
                loadTemplatesToNavigationDrawer = true;
            }
        }
        else
        {
            loadTemplatesToNavigationDrawer = true;
        }

        if (loadTemplatesToNavigationDrawer)
        {
            // The list is re-initialized before the checks, so the early return on a null SDK list
            // leaves it in that initialized state.
            initializeArrayList();
            try
            {
                if (SdkManager.sharedInstance().getTemplateList() == null)
                    return;

                // The file system is read only when the cache is empty.
                if (TemplateHandler.sTemplatesList.isEmpty())
                    TemplateHandler.createTemplatesListFromFileSystem();

                if (!TemplateHandler.sTemplatesList.isEmpty())
                    for (String templateKey : TemplateHandler.sTemplatesList.keySet())
                    {
                        final Template template = TemplateHandler.sTemplatesList.getParcelable(templateKey);
                        // Entries without a Template are skipped, so the item count can fall below
                        // the cache size and the next call rebuilds again.
                        if (template != null)
                            mItems.add(new NavigationDrawerItem(template));
                    }
            }
            catch (Exception e)
            {
                // A failure is logged and swallowed, keeping any items already added.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void update()
    {
        // An adapter must exist before the items change. listChanged then signals the new items,
        // and the top bar updates last so its end button reflects the reloaded list.
        if (this.getListAdapter() == null)
            this.setListAdapter();

        this.loadTemplates();
        this.listChanged();

        if (topBar != null)
            topBar.update();
    }
}
