/*
 * Checks, under Robolectric, that asking the shared QR code helper to scan starts a SCAN intent
 * for result from the current activity. It also checks that the intent resolves to the barcode
 * capture activity inside the app's own package, and that a second request made before the first
 * has answered starts nothing.
 */
package com.evberel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.evberel.testing.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The QR code scan starts the scanner embedded in the app. (Its result, a link, goes to
 * WorkstepDocumentHandler.loadWorkstepDocumentFromUri, which stops without DocumentImage: see the report.)
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeScanJobTest {

    @BeforeClass
    public static void host() {
        // Runs once before the class's test, so the key store is in place before the helper is
        // touched.
        Host.installKeyStore();
    }

    @Test
    public void scanStartsTheScannerInsideTheApp() throws Exception {
        // Grants the camera permission first, so the scan request is made while the permission is
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The test reads the started intent from this activity's shadow, so the helper must be
        // pointed at it as the current activity.
        AppContext.mCurrentActivity = screen;

        QrCodeHelper.getInstance().executeQrCodeScanner();

        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(15, scan.requestCode);
        // Resolving through the package manager shows where the intent really lands: an activity
        // of this package, not an outside app.
        ResolveInfo scanner = screen.getPackageManager().resolveActivity(scan.intent, 0);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.activityInfo.name);
        assertEquals(screen.getPackageName(), scanner.activityInfo.packageName);

        // a second scan waits until the first one answered
        QrCodeHelper.getInstance().executeQrCodeScanner();
        // Null means no further activity was started by the second call.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
