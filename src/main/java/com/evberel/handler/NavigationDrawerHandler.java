/*
 * Keeps one shared controller for the document screen's side navigation drawer and the document
 * area beside it. loadLayout binds the drawer, its layout and the document area from a
 * DocumentImage and builds a toggle whose callbacks switch screen buttons and shift the document
 * area. Lifecycle hooks re-apply lock mode, scrim and start margin from tablet detection,
 * orientation, multi-window state and the viewer-only resource flag. Mode requests go through
 * setCurrentNavigationDrawerMode to displayNavigationDrawer, which opens or closes the drawer.
 * loadLayout and setViewPagerAdapter have to run before the other calls.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.SIGNificantDrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * Implements the drawer listener so other components can switch the drawer's list mode and
 * visibility through the shared instance.
 */
public class NavigationDrawerHandler implements NavigationDrawerListener {

    // internal fields
    public NavigationDrawer mNavigationDrawer;

    public SIGNificantDrawerLayout mDrawerLayout;
    /**
     * A value of -1 means there is no folder to re-expand; onResume reads it to reopen that group
     * after collapsing all groups.
     */
    public int mLastDisplayedFolderIndex = -1;
    /**
     * Stays false until setViewPagerAdapter asks FeatureDetector, so before that every tablet
     * path, including isTabletLandscapeMode, gives the phone behaviour.
     */
    public boolean mIsTablet = false;

    /**
     * Layout params of the document area, captured once in loadLayout and changed in place; a
     * non-zero start margin leaves room for a drawer that stays open beside the document.
     */
    FrameLayout.LayoutParams mainLayoutParams;
    RelativeLayout mainRelativeLayout;


    /**
     * Null until loadLayout runs, which onPostCreate and onConfigurationChanged check for.
     */
    private ActionBarDrawerToggle drawerToggle;

    private NavigationDrawerHandler() {

    }

    /**
     * Created lazily by sharedInstance and cleared by onDestroy; after clearing, the next call
     * returns a handler with every instance field at its default, so loadLayout and
     * setViewPagerAdapter must run again.
     */
    private static NavigationDrawerHandler instance;

    public static NavigationDrawerHandler sharedInstance() {

        if (instance == null) {
            instance = new NavigationDrawerHandler();
        }

        return instance;
    }

    /**
     * Both flags are static, so they outlive onDestroy and a new instance inherits them.
     * drawerToggleEnabled gates the home button; drawerEnabledInLandscape is read on focus and
     * multi-window changes, flipped by home toggles in tablet landscape and set by
     * updateNavigationDrawerAndToggleBehaviour.
     */
    private static boolean drawerToggleEnabled = true;
    private static boolean drawerEnabledInLandscape = true;

    /**
     * Looks up all views from the given activity; the cast assumes the left_drawer view is a
     * NavigationDrawer, and the layout params cast assumes the main relative layout sits in a
     * FrameLayout.
     */
    public void loadLayout(final DocumentImage documentImage) {

        mainRelativeLayout = documentImage.findViewById(R.id.documentimage_main_relative);
        mainLayoutParams = (FrameLayout.LayoutParams) mainRelativeLayout.getLayoutParams();

        mDrawerLayout = documentImage.findViewById(R.id.drawer_layout);
        mNavigationDrawer = (NavigationDrawer) documentImage.findViewById(R.id.left_drawer);

        drawerToggle = new ActionBarDrawerToggle(documentImage, mDrawerLayout,
                R.string.nav_drawer_open, R.string.nav_drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // In tablet landscape the drawer sits beside the document, so buttons stay
                // clickable and thumbnails stay shown; in any other mode the drawer covers the
                // document, so buttons are disabled and the thumbnail list is hidden.
                if (!isTabletLandscapeMode()) {
                    documentImage.setUIButtonsClickable(false);

                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
                    }
                }

                // Rebuilds the options menu so its items match the open drawer.
                documentImage.supportInvalidateOptionsMenu();

                SIGNificantLog.d("onDrawerOpened() called");

            }


            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                // Buttons are re-enabled only when no thumbnail list is visible, since an open
                // thumbnail list keeps them disabled.
                if (ThumbnailHandler.sharedInstance().mThumbnailListView == null
                        || ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() != View.VISIBLE) {
                    documentImage.setUIButtonsClickable(true);
                }

                documentImage.supportInvalidateOptionsMenu();

                SIGNificantLog.d("onDrawerClosed() called");
            }


            @Override
            @SuppressLint("NewApi")
            public void onDrawerStateChanged(int newState) {

                // The margin changes only once motion has settled and only in tablet landscape;
                // elsewhere the drawer overlays the document, which keeps its full width. Closed
                // gives margin 0; open gives drawer_content_padding unless viewer-only mode is on.
                if (newState == DrawerLayout.STATE_IDLE &&
                        isTabletLandscapeMode()) {
                    // Drawer's motion settled
                    if (!isNavigationDrawerOpen()) {
                        mainLayoutParams.setMargins(0, 0, 0, 0);
                        mainLayoutParams.setMarginStart(0);
                        // Setting the params again makes the view lay out with the changed
                        // margins.
                        mainRelativeLayout.setLayoutParams(mainLayoutParams);
                    } else {
                        int startMargin = 0;
                        if (!isDocumentViewerOnlyMode() && !isMultiWindowActive()) {
                            startMargin = (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding);
                        }
                        mainLayoutParams.setMargins(startMargin, 0, 0, 0);
                        mainLayoutParams.setMarginStart(startMargin);
                        mainRelativeLayout.setLayoutParams(mainLayoutParams);
                    }

                }
            }

        };

        // Draws the shadow along the start-edge drawer.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

    }


    /**
     * Removing the toggle before adding it keeps it registered exactly once across repeated
     * resumes. On tablets the lock mode is LOCKED_CLOSED in viewer-only mode, LOCKED_OPEN in
     * landscape and UNLOCKED otherwise; in landscape the scrim is transparent so the document
     * beside the open drawer is not dimmed.
     */
    @SuppressLint("NewApi")
    public void onResume(DocumentImage documentImage) {

        if (mDrawerLayout != null) {

            mDrawerLayout.removeDrawerListener(drawerToggle);
            mDrawerLayout.addDrawerListener(drawerToggle);

            isMultiWindowActive();

            if (mIsTablet) {
                boolean isTabletLandscape = isTabletLandscapeMode();
                // Example: a tablet in landscape, not viewer-only, gets LOCKED_OPEN, a transparent
                // scrim and a start margin of drawer_content_padding; the same tablet in portrait
                // gets UNLOCKED and margin 0.
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ?
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                        (isTabletLandscape ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED),
                        GravityCompat.START);
                if (isTabletLandscape) {
                    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                    mDrawerLayout.setFocusableInTouchMode(false);
                }

                int startMargin = 0;
                if (!isDocumentViewerOnlyMode() && isTabletLandscapeMode()) {
                    startMargin = (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding);
                }
                mainLayoutParams.setMargins(startMargin, 0, 0, 0);
                mainLayoutParams.setMarginStart(startMargin);
                mainRelativeLayout.setLayoutParams(mainLayoutParams);

            } else {
                // On phones, touches on both drawer content views go to the DocumentImage as touch
                // listener.
                if (mNavigationDrawer != null) {
                    if (mNavigationDrawer.mContentTabView != null) {
                        mNavigationDrawer.mContentTabView.setOnTouchListener(documentImage);
                    }
                    if (mNavigationDrawer.mContentWorkstepTabView != null) {
                        mNavigationDrawer.mContentWorkstepTabView.setOnTouchListener(documentImage);
                    }
                }
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ?
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                        DrawerLayout.LOCK_MODE_UNLOCKED,
                        GravityCompat.START);

            }

            // In the standalone app the task list is refreshed, except when resuming from an
            // activity result.
            if (AppContext.isStandaloneApp() && !AppMembers.sOnActivityForResultCalled) {
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }

            // The tab pager adapter's item 0 is taken to be the workstep document tab fragment,
            // whose list adapter is the workstep adapter; any failure along this chain is printed
            // and the resume goes on.
            try {
                // let the workstep list adapter pick up changed shared preferences
                NavigationDrawerWorkstepAdapter workstepAdapter = (NavigationDrawerWorkstepAdapter) ((WorkstepDocumentTabFragment)((NavigationDrawerTabPagerAdapter)mNavigationDrawer.mContentTabView.getAdapter())
                        .getItem(0)).
                        getListAdapter();

                workstepAdapter.checkSharedPrefs();
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Skipped when resuming from an activity result, so folder expansion and list order
            // stay as they were.
            if (!AppMembers.sOnActivityForResultCalled) {
                // collapse all folders and re-expand the last displayed one
                try {
                    // The index is read before collapsing and used to re-expand afterwards; -1
                    // leaves all folders collapsed.
                    int lastIndex = mLastDisplayedFolderIndex;

                    // collapse first
                    ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView
                            .getAdapter())
                            .getItem(0)).onCollapseAllGroups();

                    // then expand the last displayed folder again
                    if (lastIndex != -1) {
                        ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView
                                .getAdapter())
                                .getItem(0)).onExpandGroup(lastIndex);
                    }
                }
                catch(Exception ex) {
                }


                // Sorts the shared list in place with the defined comparator before the workstep
                // list view is refreshed, so the drawer shows that order.
                if (WorkstepDocumentHandler.mWorkstepDocumentList != null) {
                    Collections.sort(WorkstepDocumentHandler.mWorkstepDocumentList,
                            WorkstepDocumentHandler.getDefinedWorkstepComparator());
                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
                }

            }
        }


    }

    /**
     * Aligns the toggle indicator with the drawer's current open state; does nothing before
     * loadLayout.
     */
    public void onPostCreate(Bundle savedInstanceState) {

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {

        // Only tablets are affected: the drawer closes in portrait, in landscape when the
        // landscape preference is off, when the document is locked or in multi-window mode.
        if (mIsTablet &&
                (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                        (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !drawerEnabledInLandscape) ||
                        LockPatternHandler.isDocumentLocked() ||
                        isMultiWindowActive())) {
            // close the drawer in portrait, in landscape when it was disabled, when the document is locked
            // or in multi-window mode
            displayNavigationDrawer(false);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Example: on a tablet in landscape with the drawer visible, a tap closes it and flips
     * drawerEnabledInLandscape from true to false, so later focus changes keep it closed until the
     * next tap reopens it and flips the flag back.
     */
    public void onOptionsItemHomeClicked() {

        // toggle the drawer, if toggling is enabled
        if (mNavigationDrawer != null &&
                drawerToggleEnabled) {
            // Uses view visibility, not isNavigationDrawerOpen, to pick the direction.
            displayNavigationDrawer(mNavigationDrawer.getVisibility() != View.VISIBLE);
            // Flips only on toggles made on a tablet in landscape.
            if (isTabletLandscapeMode()) {
                drawerEnabledInLandscape = !drawerEnabledInLandscape;
            }
        }
    }

    public void onOptionsItemCloseClicked() {
        // Acts only while the workstep-specific tab is shown: it returns to the workstep list and
        // keeps the drawer as open or closed as it is.
        if (mNavigationDrawer != null && mNavigationDrawer.getTabWorkstepSpecific()) {
            setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList,
                    isNavigationDrawerOpen());

        }
    }

    /**
     * Sets mIsTablet and installs two pager adapters sharing the activity's fragment manager and
     * lifecycle; mNavigationDrawer is dereferenced, so loadLayout must have run.
     */
    public void setViewPagerAdapter(FragmentActivity activity) {

        mIsTablet = FeatureDetector.hasTabletDisplay();

        NavigationDrawerTabPagerAdapter adapter = new NavigationDrawerTabPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle());
        NavigationDrawerSpecificWorkstepTabPagerAdapter pagerAdapterSpecificWorkstep = new NavigationDrawerSpecificWorkstepTabPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle());

        mNavigationDrawer.setViewPagerAdapter(adapter, pagerAdapterSpecificWorkstep);
    }

    /**
     * Saves the current document first: the pager's current index is mapped to a document
     * reference (key) and page number (value), passed in that swapped order. Then the new document
     * is selected by its position in the list; a document not in the list gives -1, which is
     * passed through as is.
     */
    public void selectWorkstepDocumentFromNavigationDrawer(WorkstepDocument document) {
        if (document != null && WorkstepDocumentHandler.mWorkstepDocumentList != null) {
            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                // check which signstep number is now displayed, we get this from the index of the viewpager
                SIGNificantDataPair<Integer, Integer> docRefAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                // save if it was changed beforehand
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPage.getValue(), docRefAndPage.getKey());
            }


            // now select new one
            WorkstepDocumentHandler.selectWorkstepDocument(WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(document));
        }
    }

    /**
     * runs updateNavigationDrawerVisibilityAfterDocumentLoaded on the main thread and waits until it has finished
     */
    public void updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(final boolean forceOpenAttachmentList) {
        // On the main thread the update runs directly, since waiting on the semaphore there would
        // block the very thread the posted task needs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateNavigationDrawerVisibilityAfterDocumentLoaded(forceOpenAttachmentList);
        } else {
            // run synchronously on UI-Thread
            final Semaphore tempSemaphore = new Semaphore(0);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                updateNavigationDrawerVisibilityAfterDocumentLoaded(forceOpenAttachmentList);
                tempSemaphore.release();
            });

            // Wait for semaphore to be released
            try {
                // If the waiting thread is interrupted, it prints the trace and returns without
                // waiting for the update to finish.
                tempSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateNavigationDrawerVisibilityAfterDocumentLoaded(final boolean forceOpenAttachmentList) {
        // select attachmentslist by default if no tasks available, but attachments are
        NavigationDrawerModes newMode = NavigationDrawerModes.TaskList;
        // Example: attachments present and no tasks give AttachmentList; forceOpenAttachmentList
        // gives AttachmentList regardless; any other case gives TaskList. mWorkstepDocument is
        // dereferenced only when attachments exist, because of short-circuit evaluation.
        if ((AttachAndAppendHandler.hasAttachments() && !WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable()) || forceOpenAttachmentList
        ) {
            newMode = NavigationDrawerModes.AttachmentList;
        }

        // An open drawer in tablet landscape stays open, since the one-argument overload forces it
        // open; in every other case the mode is set and the drawer closes.
        if (NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen()
                && isTabletLandscapeMode()) {
            // drawer is open on a tablet in landscape, set the mode and keep it open
            setCurrentNavigationDrawerMode(newMode);
        } else {
            // set the mode and close the drawer
            setCurrentNavigationDrawerMode(newMode, false);
        }
    }

    @Override
    public void updateNavigationDrawer() {
        mNavigationDrawer.update();
    }

    @Override
    public void updateNavigationDrawer(NavigationDrawerModes newMode) {
        if (mNavigationDrawer != null) {
            mNavigationDrawer.updateListFragmentAtPosition(newMode);
        }

        // when showing the task list, update the workstep icons visibility
        if (newMode == NavigationDrawerModes.TaskList && (AppContext.mCurrentDocumentImage != null)) {
            // Re-applies the stored workstep icon visibility each time the task list is refreshed.
            AppContext.mCurrentDocumentImage.setWorkstepIconsVisibility(AppMembers.sWorkstepIconsVisibility);
        }
    }

    @Override
    public void resetNavigationDrawer() {
        mNavigationDrawer.reset();
    }

    @Override
    public void setCurrentNavigationDrawerMode(NavigationDrawerModes newMode) {
        setCurrentNavigationDrawerMode(newMode, true);
    }

    @Override
    public void setCurrentNavigationDrawerMode(NavigationDrawerModes newMode, boolean forceOpen) {
        // While the document is locked neither the mode nor the drawer visibility changes.
        if (!LockPatternHandler.isDocumentLocked()) {
            // if document is locked, do not show the drawer
            if (mNavigationDrawer != null) {
                // The drawer stores its mode as a byte, so the enum is converted first.
                byte newModeByte = mNavigationDrawer.convertModeToByte(newMode);
                mNavigationDrawer.setCurMode(newModeByte);
                displayNavigationDrawer(forceOpen);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void displayNavigationDrawer(boolean forceOpen) {
        if (mDrawerLayout == null) {
            return;
        }

        if (isDocumentViewerOnlyMode()) {
            // Both margins are cleared on the params object, and the drawer is locked closed for
            // the start edge.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            mainLayoutParams.setMargins(0, 0, 0, 0);
            mainLayoutParams.setMarginStart(0);

            // no need to change layout of the document viewer (mainRelativeLayout), since
            // the drawer can never become enabled
            return;
        }

        // The start margin is applied only on tablets; a tablet in portrait gets 0. Closing
        // changes no margin here; in tablet landscape onDrawerStateChanged resets it to 0 once the
        // drawer settles.
        if (forceOpen) {
            mDrawerLayout.openDrawer(mNavigationDrawer);

            if (mIsTablet) {
                int startMargin = 0;
                if (!isDocumentViewerOnlyMode() && isTabletLandscapeMode()) {
                    startMargin = (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding);
                }
                mainLayoutParams.setMargins(startMargin, 0, 0, 0);
                mainLayoutParams.setMarginStart(startMargin);
                mainRelativeLayout.setLayoutParams(mainLayoutParams);
            }
        } else {
            // Closes every drawer in the layout, not only the start one.
            mDrawerLayout.closeDrawers();
        }
    }


    public void updateNavigationDrawerAndToggleBehaviour(boolean forceOpen, boolean forceEnableToggleBehaviour) {
        // forceOpen also becomes the landscape preference read on focus and multi-window changes.
        drawerEnabledInLandscape = forceOpen;
        // opens or closes drawer according to forceOpen, closes it if disabled
        displayNavigationDrawer(forceOpen);

        if (forceEnableToggleBehaviour) {
            drawerToggleEnabled = true;

            // unlock drawer is allowed again
            if (mDrawerLayout != null) {
                // Without a gravity argument the lock mode applies to every drawer edge.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

        } else {
            drawerToggleEnabled = false;

            // disables drawer completely
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Returns the stored landscape preference, not whether the drawer is actually open.
     */
    public boolean isNavigationDrawerEnabledOnTabletInLandscape() {
        return drawerEnabledInLandscape;
    }

    /**
     * returns true if the navigation drawer is visible
     *
     * @return true, if navigation drawer is visible
     */
    public boolean isNavigationDrawerOpen() {
        // Returns false before loadLayout has set the layout.
        if (mDrawerLayout != null) {
            return mDrawerLayout.isDrawerOpen(mNavigationDrawer);
        }

        return false;
    }

    /**
     * Down and move return false so the event keeps propagating; while a finger is down the drawer
     * is locked open on phones and unlocked in tablet landscape. Up and cancel unlock every edge,
     * unless viewer-only, and return the current activity's own handling result.
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {

        if (mNavigationDrawer == null) {
            return false;
        }

        // Logs the content tab view's id, so that view must exist whenever the drawer does.
        SIGNificantLog.d("view :" + v.getId() + " Drawer: " + mNavigationDrawer.getId() + " pager: " + mNavigationDrawer.mContentTabView.getId());
        SIGNificantLog.d("MotionEvent " + event.getAction());
        if (mNavigationDrawer.getVisibility() == View.GONE)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ?
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                        (isTabletLandscapeMode() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_OPEN), GravityCompat.START);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ?
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                        DrawerLayout.LOCK_MODE_UNLOCKED);

                return AppContext.mCurrentActivity.onTouchEvent(event);
        }

        return false;
    }

    public boolean isDocumentViewerOnlyMode() {
        // Reads a boolean resource on each call; the value is fixed for a given set of resources.
        return AppContext.mResources.getBoolean(R.bool.pref_default_document_viewer_only_mode_enabled);
    }

    /**
     * Clears only the shared instance; the static toggle and landscape flags keep their values.
     */
    public static void onDestroy() {
        instance = null;
    }


    /**
     * returns true if current configuration is a tablet in landscape mode
     *
     * @return true, if tablet and orientation is Landscape
     */
    private boolean isTabletLandscapeMode() {
        // Multi-window counts as not landscape, and any orientation other than portrait, including
        // undefined, counts as landscape.
        return mIsTablet && !isMultiWindowActive() && AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean isMultiWindowActive() {
        // isInMultiWindowMode exists from API 24; on older systems, or with no current activity,
        // this gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return AppContext.mCurrentActivity != null && AppContext.mCurrentActivity.isInMultiWindowMode();
        }

        return false;
    }

    /**
     * Entering multi-window closes the drawer; leaving it reopens and locks the drawer with a
     * transparent scrim only on a tablet in landscape whose landscape preference is on, and
     * otherwise changes nothing.
     */
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {

        // if multiwindow is started, then force closed drawer
        if (isInMultiWindowMode) {
            displayNavigationDrawer(false);
        } else {
            // on reset, readd locked state
            if (mIsTablet &&
                    AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    drawerEnabledInLandscape) {
                // tablet in landscape, with enabled drawer. So open it again, since multiwindow is closed
                NavigationDrawerHandler.this.displayNavigationDrawer(true);

                if (mDrawerLayout != null) {
                    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
                }
            }
        }
    }
}
