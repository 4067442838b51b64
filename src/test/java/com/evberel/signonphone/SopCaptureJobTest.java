package com.evberel.signonphone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Path;
import android.os.Parcelable;
import android.view.View;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.testing.Host;
import com.evberel.ui.SOPCaptureSignature;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.management.ManagementFactory;
import java.util.HashMap;

import standin.server.StandInServer;

/**
 * Job 60: SOPCaptureSignature, started with the sign task SOPOnlineCommunication hands over (its
 * extras), cancels the task on the provider's SignOnPhone server (CancelTask_V1).
 */
@RunWith(RobolectricTestRunner.class)
// The instrumented-package name (no such classes) only gives this class a sandbox of its own, so
// WebService's static initialiser runs here, with the device CPU time, whatever test ran before.
@Config(shadows = {SopCaptureJobTest.ReservingPath.class, SopCaptureJobTest.DeviceCpuTime.class},
        instrumentedPackages = "com.evberel.signonphone.devicecputime")
public class SopCaptureJobTest {

    /**
     * A device reports the CPU time its process used; Robolectric leaves the native at 0, and the
     * WebService class takes the SignOnPhone namespace from values that include its sign.
     */
    @Implements(android.os.Process.class)
    public static class DeviceCpuTime extends ShadowProcess {
        @Implementation
        protected static long getElapsedCpuTime() {
            return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / 1000000L;
        }
    }

    /** Path.incReserve only sizes the point buffer ahead; Robolectric's legacy Path refuses it. */
    @Implements(Path.class)
    public static class ReservingPath extends ShadowLegacyPath {
        @Implementation
        @Override
        protected void incReserve(int extraPtCount) {
        }
    }

    private static final String TOKEN = "123456";
    private static final String BINDING = "<TransactionBinding><TransactionIdentifier>T-1</TransactionIdentifier></TransactionBinding>";

    private StandInServer server;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        server.addSignTask(TOKEN, null, BINDING, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The extras SOPOnlineCommunication.captureSignature puts in for an active task with a description. */
    private SOPCaptureSignature captureScreen() {
        Intent intent = new Intent();
        intent.putExtra("token", TOKEN);
        intent.putExtra("has_description", true);
        intent.putExtra("customer", (Parcelable) new SOPCustomer(server.getSignOnPhoneUrl(), "Stand-in bank"));
        intent.putExtra("signrectDoc_left", 0f);
        intent.putExtra("signrectDoc_top", 0f);
        intent.putExtra("signrectDoc_right", 400f);
        intent.putExtra("signrectDoc_bottom", 200f);
        intent.putExtra("binding_xml", BINDING);
        intent.putExtra("bio_encryp_certificat", "");
        HashMap<String, String> texts = new HashMap<>();
        texts.put("Title", "Please sign");
        intent.putExtra("texts", texts);
        intent.putExtra("islicensed", false);
        intent.putExtra("creation_ticks", 1L);
        return Robolectric.buildActivity(SOPCaptureSignature.class, intent).setup().get();
    }

    @Test
    public void cancelRejectsTheTaskOnTheServer() throws Exception {
        SOPCaptureSignature capture = captureScreen();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.SigView).getVisibility());

        capture.findViewById(R.id.CancelButton).performClick();

        for (int i = 0; i < 200 && "Active".equals(server.getSignTaskState(TOKEN)); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("InactiveRejected", server.getSignTaskState(TOKEN));
    }
}
