package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.helper.AppMembers;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ManagedDialogs;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.dialog.TransactionCodeDialog.TransactionCodeDialogState;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;



/**
 * Signing a transaction-code (TAN) field opens dialog 94 and sends SendTransactionCode_v2
 * to the stand-in server, which makes a code for the field (read here from the server, as the
 * signer's phone would receive it); the code entered goes with the signature, cancel drops it on the
 * server. DocumentImage is the host the program uses (dialogs, ErrorHandler), built but not created:
 * its onCreate stops in WorkstepCounter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class TransactionCodeJobTest extends SigningHost {

    private static final String TASK_ID = "SendTransactionCode_v2_Signature_1";

    private String workstepId;

    @Before
    public void tanFieldSelected() throws Exception {
        workstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
        rect.mParamsBundle = new Bundle();
        rect.mParamsBundle.putString("trModType", "TransactionCodeSenderPlugin");
        AppMembers.sDocumentView.mAktRect = rect;
    }

    @After
    public void awaitTheLastAnswer() throws InterruptedException {
        awaitQueued(TASK_ID);
        TransactionCodeHandler.onDestroy();
    }

    private static void awaitQueued(String taskId) throws InterruptedException {
        Host.awaitOnMainLooper(() -> !ThreadPool.sharedInstance().taskExists(taskId));
    }

    /** Signs the field and waits for the server's answer to the code request. */
    private TransactionCodeDialog signTheField() throws InterruptedException {
        SignHandler.captureSignature();
        TransactionCodeDialog dialog = TransactionCodeHandler.sTransactionCodeDialog;
        assertTrue(dialog.isShowing());
        assertTrue(ThreadPool.sharedInstance().taskExists(TASK_ID));
        awaitQueued(TASK_ID);
        return dialog;
    }

    @Test
    public void theCodeSentForTheFieldIsEnteredAndGoesWithTheSignature() throws Exception {
        TransactionCodeDialog dialog = signTheField();
        assertEquals(TransactionCodeDialogState.WaitingForTokenInput, dialog.getCurState());
        String transactionId = dialog.getTransactionCodeResult().getTransactionId();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_transaction_code_transaction_id)).getText().toString().contains(transactionId));
        String code = server.getTransactionCode(workstepId, "Signature_1");
        assertNotNull(code);

        // the launcher's web service (DocumentImage.onCreate, which can't run here)
        AppMembers.sWebService = new WebService();
        ((EditText) dialog.findViewById(R.id.dialog_transaction_code_token_textview)).setText(code);
        // the sign task waits until its request is read
        List<Runnable> signTask = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(signTask::add);
        dialog.getButton(TransactionCodeDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        ConfigChangeAwareAsyncTaskGeneral task = DocumentImage.mAsyncWebServiceTask;
        TransactionCodeSignatureValues values = task.mWorkstepWebserviceRequestDataArrayList.get(0)
                .mSignatureConfig.mTransactionCodeSignatureValues;
        assertEquals(transactionId, values.transactionId);
        assertEquals(code, values.transactionToken);
        // SignWorkstepDocument_v2 for the field stops in Signature.ToXml: the field id's element name
        // (Signature.XmlNameSigFieldId) is a hidden string left empty, so the server never sees it
        // (the task ends in WebService_Generic_Error with an IllegalNameException)
        signTask.forEach(Runnable::run);
        task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aSecondSignOfTheSameFieldWhileTheRequestRunsSendsNothing() {
        SignHandler.captureSignature();
        TransactionCodeDialog first = TransactionCodeHandler.sTransactionCodeDialog;
        TransactionCodeHandler.sendTransactionCode_v2(rect, true);
        assertSame(first, TransactionCodeHandler.sTransactionCodeDialog);
        assertEquals(1, ThreadPool.sharedInstance().getTasksWithWorkstepId(workstepId).size());
    }

    @Test
    public void withoutAnOpenDialogTheCodeIsRequestedForTheSignedField() {
        TransactionCodeHandler.sTransactionCodeDialog = null;
        TransactionCodeHandler.sendTransactionCode_v2(rect, false);
        assertTrue(ThreadPool.sharedInstance().taskExists(TASK_ID));
    }

    @Test
    public void cancelDropsTheCodeOnTheServerAndEndsAutoStepping() throws Exception {
        TransactionCodeDialog dialog = signTheField();
        String transactionId = dialog.getTransactionCodeResult().getTransactionId();
        assertNotNull(server.getTransactionCode(workstepId, "Signature_1"));
        AutoSteppingHandler.sAutostepping = true;

        dialog.getButton(TransactionCodeDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(AutoSteppingHandler.sAutostepping);
        awaitQueued("CancelTransactionCode_v1_" + transactionId);
        assertNull(server.getTransactionCode(workstepId, "Signature_1"));
        // the server's ok answer reaches the dialog
        Host.awaitOnMainLooper(() -> dialog.getCurState() == TransactionCodeDialogState.TransactionCodeCanceled);
        assertEquals(TransactionCodeDialogState.TransactionCodeCanceled, dialog.getCurState());
    }

    @Test
    public void theServersRefusalToSendACodeIsShownInTheDialog() throws Exception {
        new WebService(server.getWorkstepControllerUrlPre()).RejectWorkstep_v2(workstepId, "no", "");

        TransactionCodeDialog dialog = signTheField();
        assertFalse(ThreadPool.sharedInstance().taskExists(TASK_ID));
        assertEquals(TransactionCodeDialogState.ErrorOccurred, dialog.getCurState());
        // the server's own message
        assertEquals("The workstep is already rejected.",
                ((TextView) dialog.findViewById(R.id.dialog_transaction_code_information)).getText().toString());
    }
}
