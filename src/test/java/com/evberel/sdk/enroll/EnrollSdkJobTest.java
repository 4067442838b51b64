/*
 * A Robolectric test that follows EnrollSdkManager's intent from the calling activity into
 * SOPCaptureSignature, with ReservingPath installed as a shadow. The recorded start must carry the
 * request code and certificate given to the manager. The pad is then built from that same intent
 * to check that its drawing view is shown and accepts input.
 */
package com.evberel.sdk.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.ui.AbstractSOPCaptureSignature;
import com.evberel.ui.SOPCaptureSignature;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** EnrollSdkManager opens the signature pad for a biometric signature encrypted with the given certificate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReservingPath.class)
public class EnrollSdkJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void captureOpensTheSignaturePadWithTheCertificate() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        // 21 and the certificate text are arbitrary values that must come back unchanged on the
        // recorded start.
        EnrollSdkManager.startCaptureSignatureWithResult(app, 21, "MIIBcertificate");

        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(SOPCaptureSignature.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(21, started.requestCode);
        assertEquals("MIIBcertificate", started.intent.getStringExtra(AbstractSOPCaptureSignature.BUNDLE_BIO_ENCRYP_CERTIFICATE));

        // Robolectric does not launch started activities, so the pad is built explicitly from the
        // recorded intent and set up through its lifecycle.
        ActivityController<SOPCaptureSignature> pad = Robolectric.buildActivity(SOPCaptureSignature.class, started.intent).setup();
        try {
            View sigView = pad.get().findViewById(R.id.SigView);
            assertEquals(View.VISIBLE, sigView.getVisibility());
            assertTrue(sigView.isEnabled());
        } finally {
            // stops the pad's token polling
            pad.get().finish();
        }
    }
}
