/*
 * Exercises the settings screen through its own widgets. A preference is tapped by its list
 * position, the choice dialog it opens is answered, and the stored value and the summary are
 * checked. On an extra-large screen, the header list and the fragment that a header opens are
 * checked instead.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main settings (opt_prefs / the drawer's option icon start MainSettingsActivity). A value the
 * user picks is stored where the app reads its settings (AppContext.mPreferences), and on an extra-large
 * screen the headers open their preference screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    /**
     * Taps the preference at its adapter position and idles so its choice dialog shows. It then
     * clicks entry item and idles again, so the choice is saved before the caller reads it.
     */
    private static void pick(Preference preference, int item) {
        ((PreferenceActivity) preference.getContext()).getPreferenceScreen()
                .onItemClick(null, null, order(preference), 0);
        ShadowLooper.idleMainLooper();
        ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the preference's row by identity in the screen's root adapter; a preference not listed
     * there fails with its key.
     */
    private static int order(Preference preference) {
        PreferenceActivity activity = (PreferenceActivity) preference.getContext();
        android.widget.ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        throw new AssertionError(preference.getKey());
    }

    @Test
    public void pickedSignatureColourIsStoredForTheApp() {
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        String key = activity.getString(R.string.pref_key_sigcolor);
        ListPreference colour = (ListPreference) activity.findPreference(key);
        pick(colour, 2);
        assertEquals("#FF0000", AppContext.mPreferences.getString(key, null));
        assertEquals(colour.getEntries()[2], colour.getSummary());
    }

    /**
     * The xlarge qualifier gives PreferenceActivity its multi-pane header layout, where switching
     * to a header shows that header's fragment.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void headersOpenTheirPreferenceScreens() {
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        // Four headers are expected; the fourth, at index 3, is the signature one.
        assertEquals(4, headers.size());

        activity.switchToHeader(headers.get(3));
        // switchToHeader only commits the fragment transaction, so it is run now, before the
        // fragment list is read.
        activity.getFragmentManager().executePendingTransactions();
        Fragment shown = activity.getFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof MainSettingsActivity.SignaturePreferenceFragment);
        assertNotNull(((PreferenceFragment) shown).findPreference(activity.getString(R.string.pref_key_sigcolor)));
    }
}
