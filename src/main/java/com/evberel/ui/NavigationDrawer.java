/*
 * Builds a custom RelativeLayout that inflates the navigation drawer, wires its sidebar icons to
 * actions and switches between two ViewPager2 pagers: a general one for pages 0 to 2 and a
 * workstep-specific one for pages 3 and 4, which it addresses as 0 and 1. Callers install both
 * adapters through setViewPagerAdapter. After that, setCurMode, update and
 * updateListFragmentAtPosition route mode numbers or NavigationDrawerModes values to the right
 * pager and page. The flag tabWorkstepSpecific decides which pager is shown and which one receives
 * page changes. Page selection, setCurMode and update end in prepareViewSettings, which refreshes
 * the category icon and the file and template tab colors, and the current workstep sits in a
 * static field shared by every instance.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.evberel.enums.AppType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTitleStripListener;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

/**
 * Drawer view that owns the sidebar icons and both tab pagers and handles their clicks itself. It
 * also implements the title strip listener so other components can show or hide the general tab
 * strip.
 */
@SuppressLint("ClickableViewAccessibility")
public class NavigationDrawer extends RelativeLayout implements
        View.OnClickListener,
        NavigationDrawerTitleStripListener {

    /**
     * Static, so setWorkstep on any instance replaces the workstep seen by all of them and by
     * getAktWorkstep.
     */
    private static WorkstepDocument mAktWorkstep;

    private ImageView mFileTab;
    private ImageView mTemplateTab;
    private ImageView mFileAddView;
    private ImageView mQrCodeView;
    private ImageView mEditCategoryView;
    private ImageView mOptionItemView;
    private ImageView mBulkloadAddView;
    /**
     * Fixed at construction: true only for a client app whose resources enable templates. When
     * false, the template tab is hidden and general pager positions are shifted in
     * updateListFragmentAtPosition.
     */
    private boolean mTemplateUsageEnabled;
    private RelativeLayout mNavDrawerContainer;
    private RelativeLayout mContentSidebar;
    private TabLayout mTabLayout;
    private TabLayout mTabWorkstepSpecificLayout;
    private View mLeftSeparator;
    /**
     * Keeps the general pager's tab strip in step with its pages; created only when not a
     * standalone app.
     */
    private TabLayoutMediator wsTabMediator;
    /**
     * True while the workstep-specific pager is the visible one; changed by definePager,
     * setTabWorkstepSpecific and switchToTaskModeIfNecessary.
     */
    private boolean tabWorkstepSpecific;
    /**
     * Keeps the workstep-specific tab strip in step with its pager.
     */
    private TabLayoutMediator wsTaskTabMediator;
    /**
     * Starts true and is updated by handleTitleStripVisibility; the page callback uses it to
     * decide whether the general tab strip stays visible on the first page.
     */
    private boolean titleStripVisible;

    public ViewPager2 mContentTabView;
    public ViewPager2 mContentWorkstepTabView;

    /**
     * One callback is registered on both pagers, so a page selection from either one lands here
     * and is forwarded to whichever pager tabWorkstepSpecific marks as active.
     */
    private ViewPager2.OnPageChangeCallback mPageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Positions outside 0 to 4 are ignored before any pager is touched.
            if(position < 0 || position > 4) return;

            if(tabWorkstepSpecific && mContentWorkstepTabView != null) {
                mContentWorkstepTabView.setCurrentItem(position, true);
            } else if(mContentTabView != null){
                mContentTabView.setCurrentItem(position, true);
                if(!AppContext.isStandaloneApp()) {
                    // The strip shows when titleStripVisible is true or any page after the first
                    // is selected. With the strip hidden, position 0 gives GONE and position 1
                    // gives VISIBLE; standalone apps skip this.
                    mTabLayout.setVisibility((titleStripVisible | position > 0) ? View.VISIBLE : View.GONE);
                }
            }

            // Re-reads the category preference and recolors the file and template tabs for the
            // newly selected page.
            prepareViewSettings();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * All three constructors only pass through to RelativeLayout and then run the same initViews
     * setup.
     */
    public NavigationDrawer(Context context) {
        super(context);
        initViews(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {

        super(context, attrs);
        initViews(context);
    }

    public NavigationDrawer(Context context, AttributeSet attribs, int defStyle) {
        super(context, attribs, defStyle);
        initViews(context);
    }

    @SuppressLint("WrongConstant")
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.navigation_drawer_layout, this, true);

        mTemplateUsageEnabled = AppContext.isClientApp() && getResources().getBoolean(R.bool.pref_default_enable_template_usage);

        titleStripVisible = true;

        if(!getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
            // Only runs when the classic open icon is turned off, loading and tinting the
            // add-to-queue drawable with the drawer icon color.
            Drawable d = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_add_to_queue);
            d.setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color), PorterDuff.Mode.SRC_IN);
        }

        // Every lookup is null-checked because the layout resource may lack a view. Any exception
        // stops the remaining lookups, and later methods rely on their own null checks.
        try {
            mNavDrawerContainer = (RelativeLayout) findViewById(R.id.nav_drawer_container);
            mContentSidebar     = (RelativeLayout) findViewById(R.id.nav_drawer_sidebar);

            mFileAddView = (ImageView) findViewById(R.id.nav_file_add);
            if (mFileAddView != null) {
                // The file-add icon needs both an active storage permission and the classic open
                // icon. Otherwise it becomes INVISIBLE, which keeps its layout space, unlike the
                // GONE used for the other icons.
                if (PermissionsHandler.sharedInstance().isAnyStoragePermissionActive() && getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
                    mFileAddView.setClickable(true);
                    mFileAddView.setOnClickListener(this);
                } else {
                    mFileAddView.setClickable(false);
                    mFileAddView.setVisibility(View.INVISIBLE);
                }
            }

            mBulkloadAddView = (ImageView) findViewById(R.id.nav_bulkload_add);
            if (mBulkloadAddView != null) {
                if (getResources().getBoolean(R.bool.pref_default_use_bulkloading_icon)) {
                    mBulkloadAddView.setClickable(true);
                    mBulkloadAddView.setVisibility(View.VISIBLE);
                    mBulkloadAddView.setOnClickListener(this);
                } else {
                    mBulkloadAddView.setClickable(false);
                    mBulkloadAddView.setVisibility(View.GONE);
                }
            }

            mFileTab = (ImageView) findViewById(R.id.nav_file_tab);
            if (mFileTab != null) {
                mFileTab.setClickable(true);
                mFileTab.setOnClickListener(this);
            }

            mTemplateTab = (ImageView) findViewById(R.id.nav_template_tab);
            if (mTemplateTab != null) {
                if (mTemplateUsageEnabled) {
                    mTemplateTab.setClickable(true);
                    mTemplateTab.setOnClickListener(this);
                } else {
                    mTemplateTab.setClickable(false);
                    mTemplateTab.setVisibility(View.GONE);
                }
            }

            mQrCodeView = (ImageView) findViewById(R.id.nav_qrcode_category);
            if (mQrCodeView != null) {
                // The QR scanner icon needs the resource flag, a non-standalone app and a known
                // app type; all three are read once here.
                if (getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner) && !AppContext.isStandaloneApp() && AppContext.getAppType() != AppType.unknown) {
                    mQrCodeView.setClickable(true);
                    mQrCodeView.setOnClickListener(this);
                    mQrCodeView.setVisibility(View.VISIBLE);
                } else {
                    mQrCodeView.setClickable(false);
                    mQrCodeView.setVisibility(View.GONE);
                }
            }

            mEditCategoryView = (ImageView) findViewById(R.id.nav_drawer_edit_category);
            if (mEditCategoryView != null) {
                // The stored user preference wins; the resource boolean is only the default when
                // no preference is saved. prepareViewSettings repeats this check later so changes
                // take effect.
                if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), getResources().getBoolean(R.bool.pref_default_enable_folder_category))) {
                    mEditCategoryView.setClickable(true);
                    mEditCategoryView.setOnClickListener(this);
                } else {
                    mEditCategoryView.setClickable(false);
                    mEditCategoryView.setVisibility(View.GONE);
                }
            }

            mOptionItemView = (ImageView) findViewById(R.id.nav_drawer_option_item);

            if (mOptionItemView != null) {
                if (getResources().getBoolean(R.bool.pref_default_show_nav_drawer_option_item)) {
                    mOptionItemView.setClickable(true);
                    mOptionItemView.setOnClickListener(this);
                } else {
                    mOptionItemView.setClickable(false);
                    mOptionItemView.setVisibility(View.GONE);
                }
                // Tinted white whether or not the icon ended up visible.
                mOptionItemView.setColorFilter(Color.WHITE);
            }

            mContentTabView = findViewById(R.id.nav_drawer_workstep_pager);
            if(mContentTabView != null){
                mContentTabView.registerOnPageChangeCallback(mPageChangeListener);
                // Client apps keep two pages off screen on each side of the current one in the
                // general pager; other app types keep one.
                mContentTabView.setOffscreenPageLimit(AppContext.isClientApp() ? 2 : 1);
                mTabLayout = findViewById(R.id.nav_tab_selection_workstep);

                if (mTabLayout != null) {
                    // Both tab strips get the same fixed mode, top indicator and color resources,
                    // so the two pagers look alike when swapped.
                    mTabLayout.setTabMode(TabLayout.MODE_FIXED);
                    mTabLayout.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);
                    mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.view_pager_tab_layout_selected_indicator_color));
                    mTabLayout.setTabTextColors(getResources().getColor(R.color.view_pager_tab_layout_font_color), getResources().getColor(R.color.view_pager_tab_layout_font_selected_color));
                    mTabLayout.setTabRippleColorResource(R.color.view_pager_tab_layout_selected_indicator_color);
                }
            }

            mContentWorkstepTabView = findViewById(R.id.nav_drawer_workstep_specific_pager);
            if(mContentWorkstepTabView != null){
                // Registers the shared callback here as well, so the workstep-specific pager's
                // selections also pass through onPageSelected.
                mContentWorkstepTabView.registerOnPageChangeCallback(mPageChangeListener);
                mContentWorkstepTabView.setOffscreenPageLimit(1);
                mTabWorkstepSpecificLayout = findViewById(R.id.nav_tab_selection_workstep_specific);

                if (mTabWorkstepSpecificLayout != null) {
                    mTabWorkstepSpecificLayout.setTabMode(TabLayout.MODE_FIXED);
                    mTabWorkstepSpecificLayout.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);
                    mTabWorkstepSpecificLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.view_pager_tab_layout_selected_indicator_color));
                    mTabWorkstepSpecificLayout.setTabTextColors(getResources().getColor(R.color.view_pager_tab_layout_font_color), getResources().getColor(R.color.view_pager_tab_layout_font_selected_color));
                    mTabWorkstepSpecificLayout.setTabRippleColorResource(R.color.view_pager_tab_layout_selected_indicator_color);
                }
            }

            mLeftSeparator = findViewById(R.id.nav_drawer_left_seperator);

            if (mLeftSeparator != null) {
                // Evaluated once at construction, so the separator reflects the orientation at
                // that moment; it shows only on a tablet display in landscape.
                if (FeatureDetector.hasTabletDisplay() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mLeftSeparator.setVisibility(View.VISIBLE);
                } else {
                    mLeftSeparator.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            // The message names a NullPointerException, but the catch takes any Exception and only
            // logs it.
            SIGNificantLog.d("NullPointerException while trying to get Views for the NavigationDrawer");
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view's id with one sidebar icon; clicks from any other
        // view fall through with no effect.
        int id = v.getId();

        // Also rechecks the classic open icon resource, so a click on the file-add icon does
        // nothing when that resource is false.
        if (id == R.id.nav_file_add && getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {

            SdkManager.sharedInstance().openFileExplorer();

            SIGNificantLog.d("Navigation Drawer -> File add clicked.");

        } else if (id == R.id.nav_file_tab) {
            try{
                if(mContentTabView != null){
                    NavigationDrawerTabPagerAdapter adapter = (NavigationDrawerTabPagerAdapter)mContentTabView.getAdapter();
                    if(adapter != null){
                        // Page 0 of the general adapter is expected to be the workstep document
                        // list. A ClassCastException or any other failure is caught and only
                        // printed, and the mode switch below still runs.
                        WorkstepDocumentTabFragment f = (WorkstepDocumentTabFragment)adapter.getItem(0);
                        if(f != null){
                            NavigationDrawerWorkstepAdapter wsAdapter = (NavigationDrawerWorkstepAdapter)f.getListAdapter();
                            // Collapses all groups only when the general pager already shows page
                            // 0 in workstep mode, so tapping the file tab again while on that list
                            // folds it up.
                            if(!tabWorkstepSpecific && mContentTabView.getCurrentItem() == 0 && wsAdapter != null && wsAdapter.isModeWorkstep()) {
                                f.onCollapseAllGroups();
                            }
                        }
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
            // Mode 0 selects the first page of the general pager; see setCurMode.
            setCurMode((byte)0);
            SIGNificantLog.d("Navigation Drawer -> File tab clicked.");

        } else if (id == R.id.nav_template_tab) {
            // Mode 1 selects the template page of the general pager.
            setCurMode((byte)1);
            SIGNificantLog.d("Navigation Drawer -> Template tab clicked.");

        } else if (id == R.id.nav_drawer_edit_category) {
            // Opens dialog 82 on the current activity with an empty bundle.
            AppContext.mCurrentActivity.showDialog(82, new Bundle());
            SIGNificantLog.d("Navigation Drawer -> Rename Category clicked.");

        } else if(id == R.id.nav_drawer_option_item) {
            Intent settingsIntent = new Intent(AppContext.mCurrentActivity, MainSettingsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set on the settings intent before it is started from the
            // current activity.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.mCurrentActivity.startActivity(settingsIntent);
        } else if (id == R.id.nav_bulkload_add){
            // Opens dialog 95 on the current activity, with no bundle.
            AppContext.mCurrentActivity.showDialog(95);
        } else if (id == R.id.nav_qrcode_category) {
            SIGNificantLog.d("Navigation Drawer -> QrCode tab clicked.");
            // Delegates to the shared QrCodeHelper instance to start the scanner.
            QrCodeHelper.getInstance().executeQrCodeScanner();
        }
    }

    public void setWorkstep(WorkstepDocument workstep) {
        // Stores the workstep in the static field first, so the fragments refreshed by update can
        // read it through getAktWorkstep.
        mAktWorkstep = workstep;
        update();
    }

    /**
     * Returns the workstep last stored through setWorkstep or reset on any instance, or null.
     */
    public static WorkstepDocument getAktWorkstep() {
        return mAktWorkstep;
    }

    public void prepareViewSettings() {
        if (mEditCategoryView != null) {
            // Unlike initViews, the visible branch here also sets VISIBLE, so the icon reappears
            // if the preference is switched on later.
            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), getResources().getBoolean(R.bool.pref_default_enable_folder_category))) { // don't show if there is no need for showing category name
                mEditCategoryView.setClickable(true);
                mEditCategoryView.setOnClickListener(this);
                mEditCategoryView.setVisibility(View.VISIBLE);
            } else {
                mEditCategoryView.setClickable(false);
                mEditCategoryView.setVisibility(View.GONE);
            }
        }

        updateTabColors();
    }

    public void switchToTaskModeIfNecessary() {
        // Moves to the workstep-specific pager only when a workstep document is loaded and that
        // pager is not already active. It changes visibility but not the current page.
        if(WorkstepDocumentHandler.mWorkstepDocument != null && !tabWorkstepSpecific) {
            setTabWorkstepSpecific(true);
            handleViewPagerVisibility();
        }
    }

    // Modes 0-2 belong to the general pager, modes 3-4 to the workstep specific pager
    public void setCurMode(byte mode) {
        // Returns silently unless both pagers exist and the mode is between 0 and 4.
        if(mContentTabView == null || mContentWorkstepTabView == null || mode < 0 || mode > 4) return;

        // Picks the pager from the mode and swaps visibility if needed before the page is set, so
        // the page change goes to the pager that is now shown.
        definePager(mode);
        if(tabWorkstepSpecific) {
            // Page indices in the workstep-specific pager start at mode 3: mode 3 gives item 0 and
            // mode 4 gives item 1.
            mContentWorkstepTabView.setCurrentItem((byte)(mode - 3), true);
        } else {
            mContentTabView.setCurrentItem(mode, true);
        }
        // Both adapters are told their data changed, not just the one whose page moved.
        notifyAdapters();
        prepareViewSettings();
    }

    /**
     * Does nothing until both pagers have adapters, meaning setViewPagerAdapter must have run
     * first.
     */
    public void update() {
        if(mContentTabView == null || mContentTabView.getAdapter() == null
                || mContentWorkstepTabView == null || mContentWorkstepTabView.getAdapter() == null)
            return;

        // Every page of the general pager, then every page of the specific one, is refreshed
        // without updating the view settings each time. prepareViewSettings runs once at the end.
        for(byte i = 0; i < mContentTabView.getAdapter().getItemCount(); i++){
            updateListFragmentAtPosition(i, false, false);
        }

        for(byte i = 0; i < mContentWorkstepTabView.getAdapter().getItemCount(); i++){
            updateListFragmentAtPosition(i, true, false);
        }

        prepareViewSettings();
    }

    /**
     * Position is an index inside the chosen pager, 0 or 1 for the specific pager. When the
     * specific pager is missing, the call falls through to the general pager branch.
     */
    public void updateListFragmentAtPosition(int position, boolean specific, boolean updatePager){
        if(specific && mContentWorkstepTabView != null){
            NavigationDrawerSpecificWorkstepTabPagerAdapter adapterWorkstep = (NavigationDrawerSpecificWorkstepTabPagerAdapter) mContentWorkstepTabView.getAdapter();

            if(adapterWorkstep != null)
                adapterWorkstep.updateItem(position);
        } else if(mContentTabView != null){
            /* Without the template tab, the following tab moves down by one position */
            if(!mTemplateUsageEnabled && position == 2) position--;

            NavigationDrawerTabPagerAdapter adapter = (NavigationDrawerTabPagerAdapter)mContentTabView.getAdapter();

            if(adapter != null)
                adapter.updateItem(position);
        }

        // Only callers that want the icons and tab colors refreshed pass true; update passes false
        // and refreshes once itself.
        if(updatePager) prepareViewSettings();
    }

    public void updateListFragmentAtPosition(NavigationDrawerModes mode){
        // An unmapped mode yields -1, which the range check below rejects. In a standalone app
        // this covers TemplateList and SyncStateList.
        byte pos = convertModeToByte(mode);

        if(pos < 0 || pos > 4) return;

        boolean specific;
        // Assigns and tests in one step. For AttachmentList, specific is true and 4 becomes
        // position 1 in the specific pager; for SyncStateList, position 2 stays in the general
        // pager.
        if(specific = isModeWorkstepSpecific(mode)){
            pos -= 3;
        }

        updateListFragmentAtPosition(pos, specific, true);
    }

    public void reset() {
        // setWorkstep(null) clears the same static field and also calls update, so every page is
        // refreshed for the empty state.
        mAktWorkstep = null;
        setWorkstep(null);
    }

    /**
     * Must run before update or setCurMode have any effect, since both need the adapters installed
     * here. Either adapter may be null; the tab callbacks then leave tabs unconfigured.
     */
    public void setViewPagerAdapter(NavigationDrawerTabPagerAdapter adapter, NavigationDrawerSpecificWorkstepTabPagerAdapter adapterWorkstep) {
        if(mContentTabView != null) {
            mContentTabView.setAdapter(adapter);

            if(!AppContext.isStandaloneApp() && mTabLayout != null) {
                // Standalone apps get no general tab mediator, matching the strip being hidden for
                // them elsewhere.
                wsTabMediator = new TabLayoutMediator(mTabLayout, mContentTabView, (tab, position) -> {
                    if(adapter != null){
                        try {
                            // Page 0 of the general adapter is read as a
                            // WorkstepDocumentTabFragment and later pages as
                            // NavigationDrawerTabFragment. A mismatch throws, is printed, and
                            // leaves that tab without icon or text.
                            if(position == 0){
                                WorkstepDocumentTabFragment f = (WorkstepDocumentTabFragment)adapter.getItem(position);
                                tab.setIcon(f.getDrawable());
                                tab.setText(f.getTitle());
                            } else{
                                NavigationDrawerTabFragment f = (NavigationDrawerTabFragment)adapter.getItem(position);
                                tab.setIcon(f.getDrawable());
                                tab.setText(f.getTitle());
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // attach() builds the tabs from the adapter's current pages and keeps the strip in
                // step with later page changes.
                wsTabMediator.attach();
            }
        }

        if(mContentWorkstepTabView != null){
            mContentWorkstepTabView.setAdapter(adapterWorkstep);

            if(mTabWorkstepSpecificLayout != null) {
                wsTaskTabMediator = new TabLayoutMediator(mTabWorkstepSpecificLayout, mContentWorkstepTabView, (tab, position) -> {
                    if(adapterWorkstep != null){
                        try {
                            // Every page of the specific adapter is read as a
                            // NavigationDrawerTabFragment for its icon and title.
                            NavigationDrawerTabFragment f = adapterWorkstep.getItem(position);
                            tab.setIcon(f.getDrawable());
                            tab.setText(f.getTitle());
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                wsTaskTabMediator.attach();
            }
        }
    }

    private void notifyAdapters(){
        // Null checks let this run safely before adapters are installed; it is a no-op for a
        // missing pager.
        if(mContentTabView != null && mContentTabView.getAdapter() != null)
            mContentTabView.getAdapter().notifyDataSetChanged();

        if(mContentWorkstepTabView != null && mContentWorkstepTabView.getAdapter() != null)
            mContentWorkstepTabView.getAdapter().notifyDataSetChanged();
    }

    public boolean getTabWorkstepSpecific() { return tabWorkstepSpecific; }
    /**
     * Sets the flag without touching visibility; callers such as switchToTaskModeIfNecessary call
     * handleViewPagerVisibility afterwards.
     */
    public void setTabWorkstepSpecific(boolean tws) { tabWorkstepSpecific = tws; }

    /**
     * Modes 0 to 2 choose the general pager and 3 to 4 the specific one; any other value counts as
     * general. Visibility is only reapplied when the choice changes.
     */
    public void definePager(int mode) {
        boolean specific = false;

        if(mode >= 0 && mode <= 2){
            specific = false;
        } else if(mode >= 3 && mode <= 4){
            specific = true;
        }

        if(specific == tabWorkstepSpecific) return;

        tabWorkstepSpecific = specific;
        handleViewPagerVisibility();
    }

    /**
     * Shows exactly one pager with its tab strip. The general strip is also hidden in a standalone
     * app even when its pager is visible.
     */
    public void handleViewPagerVisibility(){
        if(mContentTabView != null) {
            mContentTabView.setVisibility(tabWorkstepSpecific ? View.GONE : View.VISIBLE);
            if(mTabLayout != null) mTabLayout.setVisibility(!AppContext.isStandaloneApp() && !tabWorkstepSpecific ? View.VISIBLE : View.GONE);
        }

        if(mContentWorkstepTabView != null) {
            mContentWorkstepTabView.setVisibility(tabWorkstepSpecific ? View.VISIBLE : View.GONE);
            if(mTabWorkstepSpecificLayout != null) mTabWorkstepSpecificLayout.setVisibility(tabWorkstepSpecific ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The returned numbers are the modes setCurMode takes. Standalone apps map only WorkstepList,
     * TaskList and AttachmentList; null or any other value returns -1.
     */
    public byte convertModeToByte(NavigationDrawerModes mode){
        if(AppContext.isStandaloneApp()){
            if(mode == NavigationDrawerModes.WorkstepList){
                return 0;
            } else if(mode == NavigationDrawerModes.TaskList){
                return 3;
            } else if(mode == NavigationDrawerModes.AttachmentList){
                return 4;
            }
        } else {
            if(mode == NavigationDrawerModes.WorkstepList){
                return 0;
            } else if(mode == NavigationDrawerModes.TemplateList){
                return 1;
            } else if(mode == NavigationDrawerModes.SyncStateList){
                return 2;
            } else if(mode == NavigationDrawerModes.TaskList){
                return 3;
            } else if(mode == NavigationDrawerModes.AttachmentList){
                return 4;
            }
        }

        return -1;
    }

    public boolean isModeWorkstepSpecific(NavigationDrawerModes mode){
        // TaskList and AttachmentList are the only modes that return true; every other value,
        // including null, returns false.
        return (mode == NavigationDrawerModes.WorkstepList || mode == NavigationDrawerModes.TemplateList || mode == NavigationDrawerModes.SyncStateList) ? false:
               (mode == NavigationDrawerModes.TaskList || mode == NavigationDrawerModes.AttachmentList) ? true : false;
    }

    /**
     * Highlights the file tab when the general pager is active on page 0 and the template tab on
     * page 1. Page 2 or the specific pager leaves both in the sidebar color.
     */
    private void updateTabColors() {
        final int clrSelected = ContextCompat.getColor(AppContext.mContext, R.color.pressed_significant);
        final int clrNotSelected = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_sidebar_color);

        boolean fileTabSelected = false;
        boolean templateTabSelected = false;

        if (!tabWorkstepSpecific && mContentTabView != null && mContentTabView.getCurrentItem() == 0) {
            fileTabSelected = true;
            templateTabSelected = false;
        } else if(!tabWorkstepSpecific && mContentTabView != null && mContentTabView.getCurrentItem() == 1) {
            fileTabSelected = false;
            templateTabSelected = true;
        }

        if (mFileTab != null) {
            if (fileTabSelected) {
                mFileTab.setBackgroundColor(clrSelected);
            } else {
                mFileTab.setBackgroundColor(clrNotSelected);
            }
        }

        if (mTemplateTab != null) {
            if (templateTabSelected) {
                mTemplateTab.setBackgroundColor(clrSelected);
            } else {
                mTemplateTab.setBackgroundColor(clrNotSelected);
            }
        }
    }

    /**
     * True shows the sidebar and false removes it from layout with GONE; nothing happens if the
     * sidebar view was not found.
     */
    public void showSideBar(boolean value) {
        if (mContentSidebar != null) {
            if (value) {
                mContentSidebar.setVisibility(View.VISIBLE);
            } else {
                mContentSidebar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void handleTitleStripVisibility(boolean value) {
        // Only when this resource flag is true does the callback value control the strip.
        // Otherwise titleStripVisible is forced true, so the page callback keeps the strip visible
        // on every page.
        boolean hideTitleStrip = AppContext.mResources.getBoolean(R.bool.pref_default_hide_title_strip_in_folder_hierarchie);

        // If the general tab strip was never found, titleStripVisible keeps its previous value.
        if (mTabLayout != null) {
            if (hideTitleStrip) {
                mTabLayout.setVisibility(value ? View.VISIBLE : View.GONE);
                titleStripVisible = value;
            } else {
                titleStripVisible = true;
            }
        }
    }

    public void setMargin(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if (mNavDrawerContainer != null) {
            // The container's layout params are cast to RelativeLayout.LayoutParams, so any other
            // params type would throw ClassCastException.
            LayoutParams params = (LayoutParams) mNavDrawerContainer.getLayoutParams();

            params.leftMargin    = leftMargin;
            params.topMargin     = topMargin;
            params.rightMargin   = rightMargin;
            params.bottomMargin  = bottomMargin;

            // Reapplies the edited params and requests a new layout pass so the new margins take
            // effect.
            mNavDrawerContainer.setLayoutParams(params);
            mNavDrawerContainer.requestLayout();
        }
    }
}
