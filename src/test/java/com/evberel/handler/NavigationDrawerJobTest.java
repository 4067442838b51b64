/*
 * Tests the launcher's navigation drawer through NavigationDrawerHandler's shared instance. The
 * tasks and attachments menu items open it on the workstep tab at pages 0 and 1. SdkManager's hide
 * call closes it and locks it shut, and its show call opens it and unlocks it. A workstep is set
 * as shown before the menu test.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The launcher's navigation drawer, opened on a tab by the menu (opt_tasks, opt_attachments)
 * and shown/hidden by the SDK calls an embedding app makes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerJobTest extends LauncherHost {

    private static NavigationDrawerHandler drawers() {
        return NavigationDrawerHandler.sharedInstance();
    }

    @Test
    public void tasksAndAttachmentsMenuItemsOpenTheDrawerOnTheirWorkstepTab() {
        WorkstepDocumentHandler.mWorkstepDocument = new WorkstepDocument("ws-1");
        NavigationDrawer drawer = drawers().mNavigationDrawer;
        // The drawer starts closed, so the opening below comes from the menu item.
        assertFalse(drawers().isNavigationDrawerOpen());

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.opt_tasks)));
        assertTrue(drawers().isNavigationDrawerOpen());
        assertTrue(drawer.getTabWorkstepSpecific());
        // Tasks selects page 0 of the workstep tab view; attachments, below, selects page 1 on the
        // same drawer.
        assertEquals(0, drawer.mContentWorkstepTabView.getCurrentItem());

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.opt_attachments)));
        assertEquals(1, drawer.mContentWorkstepTabView.getCurrentItem());
    }

    @Test
    public void sdkHidesTheDrawerLockedShutAndShowsItUnlocked() {
        // The start drawer ends up closed and locked, so user gestures cannot open it until the
        // show call unlocks it.
        SdkManager.sharedInstance().hideNavigationDrawer(false);
        assertFalse(drawers().isNavigationDrawerOpen());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawers().mDrawerLayout.getDrawerLockMode(GravityCompat.START));

        SdkManager.sharedInstance().showNavigationDrawer();
        assertTrue(drawers().isNavigationDrawerOpen());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawers().mDrawerLayout.getDrawerLockMode(GravityCompat.START));
    }
}
