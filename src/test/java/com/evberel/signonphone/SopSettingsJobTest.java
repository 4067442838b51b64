/*
 * Drives the SignOnPhone token screen (SOPOnlineActivity) under Robolectric. The test sets the
 * custom-URL flag, starts the token screen and opens the settings activity through the menu item
 * that screen handles. It then edits the custom-name preference on the service-provider page and
 * checks the summary, the stored value and the token screen's toolbar. Every activity controller
 * created goes into the shared started list, which the @After method tears down.
 * openServiceProviderSettings and leave are static and take that list as a parameter, so other
 * tests can reuse them with their own list.
 */
package com.evberel.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.SOPSettingsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The SOP settings screen, opened from the token screen, stores a changed value the token screen uses. */
@RunWith(RobolectricTestRunner.class)
public class SopSettingsJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    /**
     * Preference keys are string resources, so each key is read through the application rather
     * than written out in the test.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private final List<ActivityController<?>> started = new ArrayList<>();
    /** Ends the screens as leaving them does (the token screen ends its web-service session). */
    static void leave(List<ActivityController<?>> started) {
        // Walks the list backwards so the most recently started screen is destroyed first. For
        // example, with [token, settings] it destroys settings, then token.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    @After
    public void leave() {
        leave(started);
    }

    /** Opens the settings from the online screen's menu and goes to the "Service provider" page. */
    static PreferenceFragmentCompat openServiceProviderSettings(SOPOnlineActivity online, List<ActivityController<?>> started) {
        online.onOptionsItemSelected(new RoboMenuItem(R.id.opt_prefs));
        // Selecting the menu item only records the intent with Robolectric and nothing is
        // launched, so the settings activity is built from that intent below.
        Intent settingsIntent = shadowOf(online).getNextStartedActivity();
        assertEquals(SOPSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        ActivityController<SOPSettingsActivity> controller = Robolectric.buildActivity(SOPSettingsActivity.class, settingsIntent).setup();
        started.add(controller);
        SOPSettingsActivity settings = controller.get();
        // Runs what setup posted to the main looper, so the overview fragment is in the
        // settings_main container before it is looked up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat overview = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_main);
        // Clicks the first entry of the overview, which replaces the fragment in the same
        // container; after idling, that container holds the service-provider page the caller
        // checks.
        overview.getPreferenceScreen().getPreference(0).performClick();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_main);
    }

    @Test
    public void customServerNameIsStoredAndShownByTheTokenScreen() {
        // Set before the token screen is built, so the screen starts with the custom-URL flag
        // already on.
        AppContext.mPreferences.putBoolean(key(R.string.pref_key_signonphone_use_custom_url), true);
        ActivityController<SOPOnlineActivity> controller = Robolectric.buildActivity(SOPOnlineActivity.class, new Intent()).setup();
        started.add(controller);
        SOPOnlineActivity online = controller.get();

        PreferenceFragmentCompat page = openServiceProviderSettings(online, started);
        assertTrue(page instanceof SOPSettingsActivity.ServiceProviderPreferenceFragment);
        EditTextPreference name = page.findPreference(key(R.string.pref_key_signonphone_custom_name));
        // what the preference's edit dialog does on OK
        if (name.callChangeListener("Test bank")) {
            name.setText("Test bank");
        }

        assertEquals("Test bank", name.getSummary().toString());
        assertEquals("Test bank", AppContext.mPreferences.getString(key(R.string.pref_key_signonphone_custom_name), null));
        // The token screen was not restarted, so its toolbar shows the new name only if it picks
        // up the stored change while it runs.
        assertEquals("Test bank", ((TextView) online.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
