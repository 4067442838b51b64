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
import com.evberel.webservice.WebService;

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
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 63: the SOP settings screen, opened from the token screen, stores a changed value the token screen uses. */
@RunWith(RobolectricTestRunner.class)
public class SopSettingsJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private final List<ActivityController<?>> started = new ArrayList<>();
    private final Map<Field, Integer> webServiceCounters = webServiceCounters();

    /**
     * WebService's static call counters. The token screen's logo download (loadMappingLogo_v1) moves
     * them, and later tests' calls check their parity; they get them back as LicenseDialogJobTest does.
     */
    static Map<Field, Integer> webServiceCounters() {
        Map<Field, Integer> counters = new HashMap<>();
        for (Field field : WebService.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == int.class) {
                field.setAccessible(true);
                counters.put(field, ReflectionHelpers.getStaticField(field));
            }
        }
        return counters;
    }

    /** Ends the screens as leaving them does (the token screen ends its web-service session). */
    static void leave(List<ActivityController<?>> started, Map<Field, Integer> webServiceCounters) {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        for (Map.Entry<Field, Integer> counter : webServiceCounters.entrySet()) {
            ReflectionHelpers.setStaticField(counter.getKey(), counter.getValue());
        }
    }

    @After
    public void leave() {
        leave(started, webServiceCounters);
    }

    /** Opens the settings from the online screen's menu and goes to the "Service provider" page. */
    static PreferenceFragmentCompat openServiceProviderSettings(SOPOnlineActivity online, List<ActivityController<?>> started) {
        online.onOptionsItemSelected(new RoboMenuItem(R.id.opt_prefs));
        Intent settingsIntent = shadowOf(online).getNextStartedActivity();
        assertEquals(SOPSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        ActivityController<SOPSettingsActivity> controller = Robolectric.buildActivity(SOPSettingsActivity.class, settingsIntent).setup();
        started.add(controller);
        SOPSettingsActivity settings = controller.get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat overview = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_main);
        overview.getPreferenceScreen().getPreference(0).performClick();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_main);
    }

    @Test
    public void customServerNameIsStoredAndShownByTheTokenScreen() {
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
        assertEquals("Test bank", ((TextView) online.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
