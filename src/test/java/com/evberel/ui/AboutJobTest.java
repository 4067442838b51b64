/*
 * Starts AboutActivity and checks its header buttons. The list must hold more than one item, the
 * first special button must start a view of the privacy-policy link, and the third must show an
 * alert dialog with exactly one line of app name and version.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.helper.AppContext;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * About (opt_about starts AboutActivity): the libraries page with its buttons for the privacy
 * policy (browser) and the change log (ChangeLogHandler, headed by the installed version).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void privacyPolicyOpensTheBrowserAndChangeLogShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
        // Runs what setup posted to the main looper before the list and buttons are queried.
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
        // the header with the buttons, then the libraries
        assertTrue(list.getAdapter().getItemCount() > 1);

        activity.findViewById(R.id.aboutSpecial1).performClick();
        // Robolectric records the started intent instead of opening a browser, so the test reads
        // it back here.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url_link), browser.getDataString());

        activity.findViewById(R.id.aboutSpecial3).performClick();
        AlertDialog changeLog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changeLog.isShowing());
        ArrayList<View> lines = new ArrayList<>();
        // Searches the dialog's views for text containing the name, a space and the version; a
        // name "App" with version "1.2" gives "App 1.2". Exactly one match means the change log is
        // headed by the installed version once.
        changeLog.getWindow().getDecorView().findViewsWithText(lines,
                AppContext.getAppName() + " " + SdkManager.getAppVersion(), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, lines.size());
    }
}
