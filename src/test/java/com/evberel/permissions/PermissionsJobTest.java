package com.evberel.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.ui.SOPPermissionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Runtime permissions through PermissionsHandler, on the SDK's SOPPermissionActivity (which hands
 * its permission results to the handler). With the client's defaults no permission is required, so the
 * start shows no dialog 116 and an intent is not deferred (DocumentImage.processIntent, the deferred path,
 * is behind the blocked launcher). A feature's request (LocationHandler, as CaptureSignature calls it) goes
 * to the system and its answer is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobTest {

    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private static PermissionsRequest locationRequest(SOPPermissionActivity activity) {
        // as DocumentImage.onCreate does
        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(activity, true);
        assertNull(shadowOf(activity).getLastShownDialogId());
        assertTrue(PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(activity));

        // the user has switched location on in the settings
        AppContext.mPreferences.putBoolean(activity.getString(R.string.pref_key_use_location), true);
        LocationHandler.handleLocationPermission(false);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(FINE, request.requestedPermissions);
        return request;
    }

    @Test
    public void grantedLocationRequestIsKeptAsGranted() {
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        PermissionsRequest request = locationRequest(activity);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(request.requestCode, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionState.GRANTED, PermissionsHandler.sharedInstance().getPermissionState(FINE[0]));
    }

    @Test
    public void deniedWithoutRationaleCountsAsDeniedAlways() {
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        PermissionsRequest request = locationRequest(activity);

        activity.onRequestPermissionsResult(request.requestCode, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionState.DENIED_ALWAYS, PermissionsHandler.sharedInstance().getPermissionState(FINE[0]));
    }
}
