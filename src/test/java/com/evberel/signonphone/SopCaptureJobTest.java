/*
 * Opens SOPCaptureSignature with the extras of an active task, presses Cancel, and checks the task
 * state on a server started for each test. The server, inherited from StandInHost, knows only the
 * task for TOKEN. Cancelling that token rejects the task and leaves the screen open, while
 * cancelling 999999 is refused and finishes the screen with a cancelled result. captureScreen
 * keeps its controller in capture, and after each test stopServer destroys that screen unless it
 * is already destroyed.
 */
package com.evberel.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.testing.DeviceCpuTime;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.testing.StandInHost;
import com.evberel.ui.SOPCaptureSignature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import standin.server.StandInServer;

/**
 * SOPCaptureSignature, started with the sign task SOPOnlineCommunication hands over (its
 * extras), cancels the task on the provider's SignOnPhone server (CancelTask_V1) and then waits
 * for the next task; a cancel the server refuses ends the screen with the error and the token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, DeviceCpuTime.class})
public class SopCaptureJobTest extends StandInHost {

    private static final String TOKEN = "123456";
    private static final String BINDING = "<TransactionBinding><TransactionIdentifier>T-1</TransactionIdentifier></TransactionBinding>";

    private ActivityController<SOPCaptureSignature> capture;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the customer extra takes the resulting URL
        // from the server.
        server = StandInServer.start(0);
        // Registers an active task for TOKEN that carries the same BINDING the extras send.
        server.addSignTask(TOKEN, null, BINDING, null);
    }

    @After
    public void stopServer() {
        // Every test calls captureScreen first, so capture is set here.
        if (!capture.get().isDestroyed()) {
            capture.pause().stop().destroy();
        }
    }

    /** The extras SOPOnlineCommunication.captureSignature puts in for an active task with a description. */
    private SOPCaptureSignature captureScreen(String token) {
        Intent intent = new Intent();
        intent.putExtra("token", token);
        intent.putExtra("has_description", true);
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra("customer", (Parcelable) new SOPCustomer(server.getSignOnPhoneUrl(), "Stand-in bank"));
        // The signing rectangle in document coordinates runs 400 by 200 from the origin.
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
        capture = Robolectric.buildActivity(SOPCaptureSignature.class, intent).setup();
        return capture.get();
    }

    @Test
    public void cancelRejectsTheTaskOnTheServer() throws Exception {
        SOPCaptureSignature capture = captureScreen(TOKEN);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.SigView).getVisibility());

        capture.findViewById(R.id.CancelButton).performClick();

        // Waits on the main looper until the server's state for the task is no longer Active, then
        // expects the rejected state; the screen stays open for the next task.
        Host.awaitOnMainLooper(() -> !"Active".equals(server.getSignTaskState(TOKEN)));
        assertEquals("InactiveRejected", server.getSignTaskState(TOKEN));
        assertFalse(capture.isFinishing());
    }

    @Test
    public void cancelTheServerRefusesEndsTheScreenWithTheError() throws Exception {
        // 999999 matches no task on the server, so the cancel is refused.
        SOPCaptureSignature capture = captureScreen("999999");

        capture.findViewById(R.id.CancelButton).performClick();

        Host.awaitOnMainLooper(() -> capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(capture.getString(R.string.signonphone_dialog_text_cannot_cancel_task), result.getStringExtra("intent_error_message"));
        // The result carries the refusal text and the token that was cancelled.
        assertEquals("999999", result.getStringExtra(SOPCaptureSignature.INTENT_BUNDLE_TOKEN));
    }
}
