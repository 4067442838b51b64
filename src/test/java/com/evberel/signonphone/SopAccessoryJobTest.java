/*
 * Drives the accessory signing switch on the service provider settings page of SOPOnlineActivity
 * and checks what the app does with AccessoryService. Before each test, the USB accessory feature
 * is declared and notification posting is granted. The page is opened through
 * SopSettingsJobTest.openServiceProviderSettings, and every activity controller is recorded in
 * started so SopSettingsJobTest.leave can tear them all down afterwards. Switching on must store
 * the preference and start the service, and the running service must show the waiting notification
 * in the foreground; switching off must stop and unbind it.
 */
package com.evberel.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.evberel.accessory.AccessoryService;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.ui.SOPOnlineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The settings switch for accessory signing starts AccessoryService, which runs in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class SopAccessoryJobTest {

    private Application app;
    /**
     * Holds the controllers opened during a test, including those the settings helper adds; they
     * are handed to SopSettingsJobTest.leave after each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void usbAccessoryDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void leave() {
        SopSettingsJobTest.leave(started);
    }

    private TwoStatePreference accessorySwitch() {
        ActivityController<SOPOnlineActivity> controller = Robolectric.buildActivity(SOPOnlineActivity.class, new Intent()).setup();
        started.add(controller);
        PreferenceFragmentCompat page = SopSettingsJobTest.openServiceProviderSettings(controller.get(), started);
        return page.findPreference(app.getString(R.string.pref_key_enable_accessorysigning));
    }

    @Test
    public void switchingOnStartsTheServiceInTheForeground() {
        TwoStatePreference accessorySwitch = accessorySwitch();
        assertTrue(accessorySwitch.isEnabled());
        accessorySwitch.performClick();

        assertTrue(AppContext.mPreferences.getBoolean(app.getString(R.string.pref_key_enable_accessorysigning), false));
        // Inside this method, this local Intent hides the started field.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccessoryService.class.getName(), started.getComponent().getClassName());

        // The service is built from the intent the app sent, created, and given one start command
        // with flags 0 and start id 1; the foreground notification is then read from its shadow.
        AccessoryService service = Robolectric.buildService(AccessoryService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.accessory_foregroundservice_notification_connection_waiting),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void switchingOffUnbindsAndStopsTheService() {
        // Storing true before the page opens makes the switch start checked, so the click turns it
        // off.
        AppContext.mPreferences.putBoolean(app.getString(R.string.pref_key_enable_accessorysigning), true);
        TwoStatePreference accessorySwitch = accessorySwitch();
        assertTrue(accessorySwitch.isChecked());
        accessorySwitch.performClick();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AccessoryService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
