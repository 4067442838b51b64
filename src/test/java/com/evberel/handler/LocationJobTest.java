/*
 * Tests the offer to open the location settings that a signature capture makes when location use
 * is switched on, the permission is granted and the device reports location as off. Setup sets
 * both location preferences and grants fine location; teardown removes the preferences and calls
 * LocationHandler.onDestroy. captureWithLocationOff turns location off on the shadow
 * LocationManager, starts a capture and returns the dialog it shows. The tests then press the
 * dialog's positive and neutral buttons.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.ui.CaptureSignatureJobTest;
import com.evberel.testing.ReservingPath;
import com.evberel.testing.ManagedDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The location for the signature stamp. With "use location" on and the permission given,
 * CaptureSignature starts the updates; with the device's location off it offers the location
 * settings (dialog 9).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, ManagedDialogs.class}, qualifiers = "w1024dp-h768dp")
public class LocationJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Before
    public void useLocation() {
        AppContext.mPreferences.putBoolean(key(R.string.pref_key_use_location), true);
        AppContext.mPreferences.putBoolean(key(R.string.pref_key_ask_4_location), true);
        // Granted on the application before any capture starts, so the flow reaches the device
        // location check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void locationOff() {
        AppContext.mPreferences.remove(key(R.string.pref_key_use_location));
        AppContext.mPreferences.remove(key(R.string.pref_key_ask_4_location));
        LocationHandler.onDestroy();
    }

    /** Starts the capture with the device's location off; returns the dialog it shows. */
    private static AlertDialog captureWithLocationOff() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location is turned off on the shadow manager before the capture starts, so the capture
        // finds the device's location off.
        shadowOf(locations).setLocationEnabled(false);
        CaptureSignatureJobTest.start(false);
        // The dialog is posted, so the main looper is idled before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void withTheDevicesLocationOffTheCaptureOffersItsSettings() {
        AlertDialog dialog = captureWithLocationOff();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts the system location settings screen, seen as the
        // application's next started activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void dontAskAgainTurnsTheOfferOff() {
        captureWithLocationOff().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The neutral button stores false for ask_4_location; the default of true passed here
        // means a missing key would fail the check.
        assertFalse(AppContext.mPreferences.getBoolean(key(R.string.pref_key_ask_4_location), true));
    }
}
