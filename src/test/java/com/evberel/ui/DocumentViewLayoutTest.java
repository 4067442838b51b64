package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.PopupMenu;

import com.evberel.client.SIGNificant4AndroidActivity;
import com.evberel.helper.AppMembers;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher inflates layout/documentview in onCreate and menu/documentview in onCreateOptionsMenu;
 * onCreate also sets the app configuration (the workstep link scheme).
 * onCreate stops later, in WorkstepCounter's hidden strings (README); the layout is set before that.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewLayoutTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void launcherInflatesDocumentViewLayoutAndMenu() throws Exception {
        SIGNificant4AndroidActivity activity = Host.startLauncher();
        assertTrue(activity.findViewById(R.id.DocumentViewPager) instanceof TouchImageViewPager);
        assertNotNull(activity.findViewById(R.id.multiwindow_dragindicator_container));
        // onCreate's app configuration sets the workstep link scheme before it stops
        assertEquals(activity.getString(R.string.URL_KEY_SIGNIFICANT_SCHEME), AppMembers.sUrlKeySignificantScheme);

        Menu menu = new PopupMenu(activity, null).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.opt_sign));
        assertNotNull(menu.findItem(R.id.opt_close));
        assertNotNull(menu.findItem(R.id.opt_sync));
    }
}
