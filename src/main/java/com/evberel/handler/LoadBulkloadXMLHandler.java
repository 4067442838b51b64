/*
 * Fetches a bulkload XML file in the background and turns the answer into worksteps.
 * loadBulkloadXml shows a progress dialog and enqueues a task keyed by the first stored attribute
 * value, so setAttributeValues must be called first; while a task with that key is still in the
 * thread pool, further calls do nothing. handleLoadBulkloadingXMLAsyncTaskResult closes the
 * dialog, hands the text to WorkstepDocumentHandler, records whether parsing failed and removes
 * the task key so a new request can start.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.LoadBulkloadXMLDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadBulkloadingXMLAsyncTask;
import com.evberel.webservice.thread.ThreadPool;

import java.util.ArrayList;

public class LoadBulkloadXMLHandler {
    /**
     * Replaced on every getLoadBulkloadDialog call and set back to null in onDestroy.
     */
    public static LoadBulkloadXMLDialog sLoadBulkloadDialog;

    /**
     * True after an empty result or a parse that returned false; reset only by a later successful
     * result or by onDestroy.
     */
    private static boolean sLastRequestFailed = false;

    /**
     * The first element is both the suffix of the task key and the value put into the progress
     * text, so a non-null list must hold at least one element.
     */
    private static ArrayList<String>
            sAttributeValues;

    public static LoadBulkloadXMLDialog
        getLoadBulkloadDialog() {
        // make sure there is only one instance of the dialog
        AppContext.mCurrentActivity.removeDialog(95);

        sLoadBulkloadDialog = new LoadBulkloadXMLDialog(AppContext.mCurrentActivity);
        return sLoadBulkloadDialog;
    }

    public static void loadBulkloadXml(String bulkloadFileUuid){
        // A null list makes the call a no-op, as does a key already queued: two calls with the
        // same first value before the result arrives enqueue only one task.
        if (null != sAttributeValues
            && !ThreadPool.sharedInstance().taskExists("GetDocumentList_v1_" + sAttributeValues
                .get(0))) {
            // The second placeholder gets the formatted user line only when the first attribute
            // value is non-empty; for an empty value it is an empty string, leaving just the UUID
            // in the message.
            String msg = String.format(
                    AppContext.mResources.getString(R.string.progress_message_bulkloading_dialog),
                    bulkloadFileUuid,
                    !TextUtils.isEmpty(sAttributeValues.get(0)) ?
                        String.format(AppContext.mResources
                                          .getString(R.string.progress_message_for_user_bulkloading_dialog),
                                          sAttributeValues.get(0)) :
                            "");
            String dialogTitle =
                AppContext.mResources.getString(R.string.progress_title_bulkloading_dialog);

            Bundle dialogBundle = new Bundle();
            dialogBundle.putString("progress_dialog_message", msg);
            dialogBundle.putString("progress_dialog_title", dialogTitle);
            dialogBundle.putInt("progress_dialog_style", 0);

            // show updating progress dialog
            AppContext.mCurrentActivity.showDialog(55,
                                                   dialogBundle);

            WebService webService = new WebService("", AppMembers.sRequestHeaderProperties,
                                                   AppMembers.sCustomQueryParams);
            ConfigChangeAwareAsyncTask t
                    = new ConfigChangeAwareLoadBulkloadingXMLAsyncTask(
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler,
                            webService,
                            bulkloadFileUuid,
                            sAttributeValues);
            // Must match the key checked above and removed in the result handler, or duplicate
            // suppression and cleanup stop lining up.
            t.mTaskID = "GetDocumentList_v1_" + sAttributeValues.get(0);
            ThreadPool.sharedInstance().enqueue(t);
        }
    }


    public static void handleLoadBulkloadingXMLAsyncTaskResult(String result) {
        // dismiss updating progress dialog
        AppContext.mCurrentActivity.removeDialog(55);

        if (!TextUtils.isEmpty(result)) {
            SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is not null");
            // The parser reports success as true, so the flag stores its negation.
            sLastRequestFailed = !WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString(result);

            if (sLastRequestFailed) {
                SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is not null, but an error occurred in getWorkstepsFromBulkLoadString()");
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOAD_BULKLOAD_XML_ERROR);
            }
        } else {
            SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is null");
            sLastRequestFailed = true;

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOAD_BULKLOAD_XML_ERROR);
        }

        // Frees the key so loadBulkloadXml will enqueue again; if the attribute list was replaced
        // meanwhile, the key built here follows the new first value.
        if (null != sAttributeValues) {
            ThreadPool.sharedInstance().remove("GetDocumentList_v1_" + sAttributeValues.get(0));
        }
    }

    public static boolean didLastRequestFail() {
        return sLastRequestFailed;
    }

    /**
     * Attribute values survive this reset, so a later load reuses the last list that was set.
     */
    public static void onDestroy() {
        sLoadBulkloadDialog = null;
        sLastRequestFailed = false;
    }

    public static ArrayList<String> getAttributeValues() {
        return sAttributeValues;
    }

    public static void setAttributeValues(ArrayList<String> attributeValues) {
        sAttributeValues = attributeValues;
    }
}
