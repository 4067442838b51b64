package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import com.evberel.helper.AppMembers;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.dialog.TransactionCodeDialog.TransactionCodeDialogState;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.testing.ManagedDialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;



/**
 * Job 20: signing a transaction-code (TAN) field opens dialog 94 and sends SendTransactionCode_v2
 * to the stand-in server, which has no code provider and refuses. DocumentImage is the host the
 * program uses (dialogs, ErrorHandler), built but not created: its onCreate stops in WorkstepCounter.
 * Entering a code needs a code the server has sent: not reachable with the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class TransactionCodeJobTest extends SigningHost {

    private static final String TASK_ID = "SendTransactionCode_v2_Signature_1";

    @Before
    public void tanFieldSelected() throws Exception {
        rect.mParamsBundle = new Bundle();
        rect.mParamsBundle.putString("trModType", "TransactionCodeSenderPlugin");
        AppMembers.sDocumentView.mAktRect = rect;
    }

    @After
    public void awaitTheLastAnswer() throws InterruptedException {
        awaitServerAnswer();
        TransactionCodeHandler.onDestroy();
    }

    private static void awaitServerAnswer() throws InterruptedException {
        for (int i = 0; i < 250 && ThreadPool.sharedInstance().taskExists(TASK_ID); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void signingATanFieldOpensTheDialogAndShowsTheServersRefusal() throws Exception {
        SignHandler.captureSignature();

        TransactionCodeDialog dialog = TransactionCodeHandler.sTransactionCodeDialog;
        assertTrue(dialog.isShowing());
        assertEquals(TransactionCodeDialogState.WaitingForWebServiceCall, dialog.getCurState());
        assertTrue(ThreadPool.sharedInstance().taskExists(TASK_ID));

        awaitServerAnswer();
        assertFalse(ThreadPool.sharedInstance().taskExists(TASK_ID));
        assertEquals(TransactionCodeDialogState.ErrorOccurred, dialog.getCurState());
        // the server's own message
        assertEquals("No transaction code provider is configured.",
                ((TextView) dialog.findViewById(R.id.dialog_transaction_code_information)).getText().toString());
    }

    @Test
    public void aSecondSignOfTheSameFieldWhileTheRequestRunsSendsNothing() {
        SignHandler.captureSignature();
        TransactionCodeDialog first = TransactionCodeHandler.sTransactionCodeDialog;
        TransactionCodeHandler.sendTransactionCode_v2(rect, true);
        assertSame(first, TransactionCodeHandler.sTransactionCodeDialog);
        assertEquals(1, ThreadPool.sharedInstance().getTasksWithWorkstepId(
                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()).size());
    }

    @Test
    public void cancelClosesTheDialogAndEndsAutoStepping() throws Exception {
        SignHandler.captureSignature();
        awaitServerAnswer();
        AutoSteppingHandler.sAutostepping = true;

        TransactionCodeDialog dialog = TransactionCodeHandler.sTransactionCodeDialog;
        dialog.getButton(TransactionCodeDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(AutoSteppingHandler.sAutostepping);
    }
}
