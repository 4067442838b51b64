/*
 * Starts and finishes transaction-code web service calls and keeps the dialog that shows them in
 * static state. sendTransactionCode_v2 and cancelTransactionCode_v1 set auth headers, build a
 * WebService for the workstep's server URL and enqueue a task in the shared ThreadPool under a
 * string id. A request whose id already exists in the pool is dropped. The matching
 * handle...Result methods update sTransactionCodeDialog and remove that id from the pool, so a
 * later request with the same id can start. pendingRectangle remembers the rectangle of the last
 * send, which lets repeated requests reuse a still valid code.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.dialog.TransactionCodeDialog.TransactionCodeDialogState;
import com.evberel.webservice.PrepareSendTransactionCodeConfiguration;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.HashMap;

/**
 * This handler class is working with anything that is related to TransactionCodes.
 */
public class TransactionCodeHandler {

    /**
     * Set only by getTransactionCodeDialog; every other use in this class checks it for null
     * first, so all dialog updates are skipped while no dialog exists.
     */
    public static TransactionCodeDialog sTransactionCodeDialog;
    /**
     * Rectangle of the most recent send; it drives the reuse check and the task id removed in
     * handleSendTransactionCode_v2Result, and only onDestroy resets it to null.
     */
    private static SignatureRectangle pendingRectangle;

    /**
     * Holds the keys "transactionCodeResult" and "transactionDialogStateOrdinal", filled by
     * onSavedInstanceState or onLastDocumentViewData and set to null by onDestroy.
     */
    public static Bundle sSavedInstanceState;

    /**
     * The prefix "CancelTransactionCode_v1_" must match the one used in
     * handleCancelTransactionCode_v1Result; otherwise the pool entry stays and every later cancel
     * for the same id returns at this check.
     */
    public static void cancelTransactionCode_v1(final String xmlTaskId) {
        String taskIdInConfigHandler = "CancelTransactionCode_v1_" + xmlTaskId;
        if(ThreadPool.sharedInstance().taskExists(taskIdInConfigHandler)) {
            return;
        }

        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        // Runs before the WebService below is built with AppMembers.sRequestHeaderProperties, so
        // the task uses this workstep's server credentials.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername,
                workstepDocument.mServerPassword, workstepDocument, false);

        WebService ws = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        ConfigChangeAwareAsyncTask task = new ConfigChangeAwareCancelTransactionCodeAsyncTask(
                DocumentImage.sConfigChangeAwareAsyncTaskHandler, ws, xmlTaskId);
        // This id is the same string tested by taskExists above and removed by the result handler,
        // which ties the three together.
        task.mTaskID = taskIdInConfigHandler;
        task.mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        task.mLastWebServiceCall = WebServiceCall.CancelTransactionCode_v1;

        ThreadPool.sharedInstance().enqueue(task);
    }

    /**
     * Example: with the dialog open, forceResend false, a still valid code and the same rect
     * object, the dialog switches to WaitingForAlreadySendtTokenInput and no call is made; if any
     * of these differs, the state becomes WaitingForWebServiceCall and the code is sent. With no
     * dialog, the code is always sent.
     */
    public static void sendTransactionCode_v2(SignatureRectangle rect, boolean forceResend) {
        String taskIdInConfigHandler = "SendTransactionCode_v2_" + rect.mId;
        if(ThreadPool.sharedInstance().taskExists(taskIdInConfigHandler)) {
            return;
        }

        if(sTransactionCodeDialog != null) {
            // The non-short-circuit | evaluates isTransactionCodeStillValid even when forceResend
            // is true; rectangles are compared by reference, not by mId.
            boolean needToTransmitTransactionCode = forceResend | (!sTransactionCodeDialog.isTransactionCodeStillValid())
                    | rect != pendingRectangle;
            if(needToTransmitTransactionCode) {
                pendingRectangle = rect;
                sTransactionCodeDialog.setCurState(TransactionCodeDialogState.WaitingForWebServiceCall);
            }
            else {
                sTransactionCodeDialog.setCurState(TransactionCodeDialogState.WaitingForAlreadySendtTokenInput);
                return;
            }
        }

        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername,
                workstepDocument.mServerPassword, workstepDocument, false);

        WebService ws = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        // The configuration and task id use pendingRectangle, while the transaction mode below
        // comes from rect. The assignment below makes them the same object.
        pendingRectangle = rect;
        PrepareSendTransactionCodeConfiguration psrc =
                new PrepareSendTransactionCodeConfiguration(pendingRectangle.mId);
        ConfigChangeAwareAsyncTask task = new ConfigChangeAwareTransactionCodeAsyncTask(
                DocumentImage.sConfigChangeAwareAsyncTaskHandler, ws,
                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(),
                psrc.toJdomElement(), new TransactionInformation(
                        WorkstepDocumentHandler.mWorkstepDocument).toXMLString(),
                SignatureParams.getTransactionModeType(rect.mParamsBundle));
        // Equal to taskIdInConfigHandler, because pendingRectangle is rect at this point.
        task.mTaskID = "SendTransactionCode_v2_" + pendingRectangle.mId;
        task.mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        task.mLastWebServiceCall = WebServiceCall.SendTransactionCode_v2;

        ThreadPool.sharedInstance().enqueue(task);
    }

    /**
     * A null result does nothing except clean up the pool. BaseResult.ok notifies the dialog; any
     * other result goes to ErrorHandler if it carries error info, and is only logged otherwise.
     */
    public static void handleCancelTransactionCode_v1Result(WorkstepControllerResult wwpResult,
            String xmlTaskId) {
        try {
            if(wwpResult != null) {
                if(wwpResult.mBaseResult == BaseResult.ok) {
                    SIGNificantLog.d("handleCancelTransactionCode successfull.");

                    if(TransactionCodeHandler.sTransactionCodeDialog != null) {
                        TransactionCodeHandler.sTransactionCodeDialog.transactionCodeSuccessfullyCanceled();
                    }
                }
                else {
                    if(wwpResult.mErrorInfo != null) {
                        SIGNificantLog.d("CancelTransactionCode Error: "
                                + wwpResult.mErrorInfo.getErrorID() + ", message: "
                                + wwpResult.mErrorInfo.getErrorMessage());

                        ErrorHandler errHandler = new ErrorHandler(AppContext.getDocumentImage());
                        errHandler.handleError(wwpResult.mErrorInfo);
                    }
                    else {
                        SIGNificantLog.w("Significant", "Unknown result form server");
                    }
                }
            }
        }
        catch(Exception e) {
            SIGNificantLog.e("Significant", "Error in handleCancelTransactionCode", e);
        }

        // Outside the try, so the pool entry is removed even when handling the result threw; an
        // empty or null id skips the removal.
        if(!TextUtils.isEmpty(xmlTaskId)) {
            String taskIdInConfigHandler = "CancelTransactionCode_v1_" + xmlTaskId;
            ThreadPool.sharedInstance().remove(taskIdInConfigHandler);
        }
    }

    /**
     * A SendTransactionCodeInformation result is passed to the dialog. An ErrorInfo goes to
     * ErrorHandler and anything else is logged. Every non-success case, including a null result,
     * puts the dialog into ErrorOccurred.
     */
    public static void handleSendTransactionCode_v2Result(AbstractWebServiceResult wwpResult) {
        try {
            if(wwpResult != null) {
                if(wwpResult instanceof SendTransactionCodeInformation) {
                    SendTransactionCodeInformation result = (SendTransactionCodeInformation) wwpResult;

                    SIGNificantLog.d("handleSendTransactionCode successfull for "
                            + "transaction-ID: " + result.getTransactionId());

                    if(sTransactionCodeDialog != null) {
                        sTransactionCodeDialog.setTransactionCodeResult(result);
                    }
                }
                else {
                    if(wwpResult instanceof ErrorInfo) {
                        ErrorInfo result = (ErrorInfo) wwpResult;

                        SIGNificantLog.d("SendTransactionCode Error: " + result.getErrorID()
                                + ", message: " + result.getErrorMessage());

                        ErrorHandler errHandler = new ErrorHandler(AppContext.getDocumentImage());
                        errHandler.handleError(result);
                    }
                    else {
                        SIGNificantLog.w("Significant", "Unknown result form server");
                    }

                    if(sTransactionCodeDialog != null) {
                        sTransactionCodeDialog.setCurState(TransactionCodeDialogState.ErrorOccurred);
                    }
                }
            }
            else {
                if(sTransactionCodeDialog != null) {
                    sTransactionCodeDialog.setCurState(TransactionCodeDialogState.ErrorOccurred);
                }
            }
        }
        catch(Exception e) {
            SIGNificantLog.e("Significant", "Error in handleSendTransactionCode", e);
        }

        String xmlTaskId;
        // The send task was registered under pendingRectangle.mId, so that is tried first, then
        // the task id from a success result, then empty; for example, an mId of "r1" removes
        // "SendTransactionCode_v2_r1".
        if(pendingRectangle != null) {
            xmlTaskId = pendingRectangle.mId;
        }
        else if(wwpResult != null && wwpResult instanceof SendTransactionCodeInformation) {
            SendTransactionCodeInformation result = (SendTransactionCodeInformation) wwpResult;

            xmlTaskId = result.getTaskId();
        }
        else {
            xmlTaskId = "";
        }

        if(!TextUtils.isEmpty(xmlTaskId)) {
            String taskIdInConfigHandler = "SendTransactionCode_v2_" + xmlTaskId;
            ThreadPool.sharedInstance().remove(taskIdInConfigHandler);
        }
    }

    public static TransactionCodeDialog getTransactionCodeDialog() {
        // Dialog 94 is removed before a new TransactionCodeDialog is created, and the static field
        // is pointed at the newest instance.
        AppContext.mCurrentActivity.removeDialog(94);
        TransactionCodeDialog dia = new TransactionCodeDialog(AppContext.mCurrentActivity);
        sTransactionCodeDialog = dia;

        return dia;
    }

    public static void onDestroy() {
        // After this, any non-null rect differs from pendingRectangle, so the next send with an
        // open dialog always transmits.
        pendingRectangle = null;
        sSavedInstanceState = null;
    }

    public static void onSavedInstanceState(Bundle outState) {
        // A fresh bundle replaces the previous one even when outState is null; in that case the
        // stored result is null and the state takes the default.
        sSavedInstanceState = new Bundle();

        try {
            Parcelable transactionCodeResult = null;
            if(outState != null && outState.containsKey("transactionCodeResult")) {
                transactionCodeResult = outState.getParcelable("transactionCodeResult");
            }
            sSavedInstanceState.putParcelable("transactionCodeResult", transactionCodeResult);

            // The default is the last TransactionCodeDialogState constant; with five constants,
            // for example, the ordinal would be 4.
            int transactionDialogStateOrdinal = TransactionCodeDialogState.values().length - 1;
            if(outState != null && outState.containsKey("transactionDialogStateOrdinal")) {
                transactionDialogStateOrdinal = outState.getInt("transactionDialogStateOrdinal");
            }
            sSavedInstanceState.putInt("transactionDialogStateOrdinal", transactionDialogStateOrdinal);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void onLastDocumentViewData(HashMap<String, Object> data) {
        sSavedInstanceState = new Bundle();

        try {
            SendTransactionCodeInformation transactionCodeResult = null;
            if(data != null && data.containsKey("transactionCodeResult")) {
                // A value of another type throws ClassCastException, and a null mapped under the
                // ordinal key fails on unboxing; both are caught below and leave a partly filled
                // bundle.
                transactionCodeResult = (SendTransactionCodeInformation) data.get("transactionCodeResult");
            }
            sSavedInstanceState.putParcelable("transactionCodeResult", transactionCodeResult);

            int transactionDialogStateOrdinal = TransactionCodeDialogState.values().length - 1;
            if(data != null && data.containsKey("transactionDialogStateOrdinal")) {
                transactionDialogStateOrdinal = (Integer) data.get("transactionDialogStateOrdinal");
            }
            sSavedInstanceState.putInt("transactionDialogStateOrdinal", transactionDialogStateOrdinal);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
