/*
 * Tests the bio-verification round trip between CaptureSignature and DocumentImage's receiver over
 * LocalBroadcastManager. Before each test, a DocumentImage is built but not created, and its
 * receiver is registered for the "bio-verification" action. The static result flag is then
 * cleared, and a CaptureSignature with bio-verification on gets a 20-move stroke and the progress
 * dialog. The first test sends the request and checks that DocumentImage took it; the other three
 * send one kind of answer each and check how the capture ends or continues. The receiver is
 * unregistered after each test.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.testing.ManagedDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * The LocalBroadcast "bio-verification" between CaptureSignature and DocumentImage's
 * receiver, registered as DocumentImage.onCreate registers it (its onCreate itself stops in
 * WorkstepCounter). In the program the request is sent by processCompletedSignature after the
 * free-signature counter, which is blocked; the test sends it with CaptureSignature's own
 * sendBioVerificationBroadcast, after showing the progress dialog as processCompletedSignature does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, ManagedDialogs.class}, qualifiers = "w1024dp-h768dp")
public class BioVerificationJobTest {

    private DocumentImage documentImage;
    private DocumentImageBroadcastReceiver receiver;
    private CaptureSignature capture;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void registerAndCapture() {
        // Only constructed: the controller is never moved through create, so the receiver gets a
        // DocumentImage instance without running its onCreate.
        documentImage = Robolectric.buildActivity(DocumentImage.class).get();
        receiver = new DocumentImageBroadcastReceiver(documentImage);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter("bio-verification"));
        // The flag is static and the asserts read it to see whether DocumentImage handled the
        // request, so it is reset before each test.
        AppMembers.sOnActivityForResultCalled = false;

        capture = CaptureSignatureJobTest.start(true);
        // Twenty moves 40 ms apart span 800 ms, which passes the capture's minimum of 10 packets
        // in 500 ms.
        CaptureSignatureJobTest.stroke(capture.mSigView, 20, 40);
        // Shown as processCompletedSignature shows it before sending, so the tests can check
        // whether each answer closes it.
        capture.showDialog(CaptureSignature.DIALOG_BIO_PROGRESS);
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    @Test
    public void theSignatureGoesToDocumentImagesCaptureResult() throws Exception {
        Intent signed = new Intent();
        signed.putExtra(CaptureSignature.INTENT_BUNDLE_AktRectId, "Signature_1");
        signed.putExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId, "workstep-1");
        // sendBioVerificationBroadcast is private, so it is reached by reflection. Any exception
        // it throws arrives wrapped in InvocationTargetException.
        Method send = CaptureSignature.class.getDeclaredMethod("sendBioVerificationBroadcast", Intent.class);
        send.setAccessible(true);
        send.invoke(capture, signed);
        // LocalBroadcastManager delivers through the main looper, so the receivers have run only
        // after this idle.
        ShadowLooper.idleMainLooper();

        assertTrue(AppMembers.sOnActivityForResultCalled);
        assertSame(documentImage, AppContext.mCurrentDocumentImage);
        // CaptureSignature's own receiver leaves its request alone: it waits for the answer
        assertFalse(capture.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aVerifiedAnswerEndsTheCaptureAndDocumentImageIgnoresIt() {
        // The answer carries RESULT_OK, but the capture ends with RESULT_FIRST_USER, as asserted
        // below.
        DocumentImage.sendBroadcast2CaptureSignature(CaptureSignature.BIO_VERIFICATION_OK, Activity.RESULT_OK);
        ShadowLooper.idleMainLooper();

        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(capture).getResultCode());
        // The flag stays false, so DocumentImage's receiver did not handle this answer as a
        // request.
        assertFalse(AppMembers.sOnActivityForResultCalled);
    }

    @Test
    public void aFailedVerificationShowsTheServersErrorAndLetsTheUserSignAgain() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The error answer carries a string resource id, and the capture shows that string as the
        // dialog's message.
        DocumentImage.sendBroadcast2CaptureSignature(CaptureSignature.BIO_VERIFICATION_ERROR, R.string.ERROR_12864);
        ShadowLooper.idleMainLooper();

        assertFalse(progress.isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(capture.getString(R.string.ERROR_12864), shadowOf(error).getMessage());
        // The packets are cleared, so the signature view is empty and ready for a new attempt.
        assertTrue(capture.mSigView.getSignaturePackets().isEmpty());
        assertFalse(capture.isFinishing());
    }

    @Test
    public void anOtherErrorCancelsTheCapture() {
        // Only the kind of answer matters here: with this kind, the capture finishes with
        // RESULT_CANCELED.
        DocumentImage.sendBroadcast2CaptureSignature(CaptureSignature.BIO_VERIFICATION_OTHER_ERROR, -1);
        ShadowLooper.idleMainLooper();

        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
