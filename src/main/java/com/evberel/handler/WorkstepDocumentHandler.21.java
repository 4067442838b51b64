package com.evberel.handler;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps the current workstep document and the list it belongs to in static fields, and runs undo,
 * local finish and reject, and link sending on them.
 */
public class WorkstepDocumentHandler {

    // counters stepped along the code paths below
    private static int flowCounter = 1;
    private static int lastFlowCounter;

    final static String ID_KEY = "id";

    final static String FOLDER_KEY = "folder";

    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

    public static WorkstepDocument mWorkstepDocument;

    /**
     * Does nothing without a current document and refuses while it is syncing. Online documents
     * send an undo request through an async task. Offline documents drop their newest saved state
     * and fall back to the previous one, or reload from the server when none is left.
     */
    public static void undoWorkstep_v1() {
        if (mWorkstepDocument == null) {
            return;
        }
        SyncState syncState = SyncStateManager.sharedInstance()
                .getSyncstateOfWorkstepByWorkstepId(mWorkstepDocument.getWorkstepId());
        // Undo is blocked while syncing, so nothing has been deleted or changed when the dialog
        // shows.
        if (SyncState.syncing == syncState) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
            return;
        }
        // Runs before the online/offline branch, so the standalone PDF of the newest state is
        // deleted in both cases.
        if (AppContext.isStandaloneApp()) {
            File outpath = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
            File pdfFile = new File(outpath, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
        }

        if (mWorkstepDocument.isOnline()) {
            SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");
            WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            // The same call value is stored on the request data and passed to execute below.
            WebServiceCall call = workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.UndoLastAction_v2;
            if (!AppContext.isStandaloneApp()) {
                workstepWebserviceRequestData.generateTransactionInformation(mWorkstepDocument);
            }
            mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

            // On-screen input of the current page is saved before the undo request is built. The
            // pair is passed value first, then key.
            SIGNificantDataPair<Integer, Integer> docRefIdPageNumber = mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docRefIdPageNumber.getValue(), docRefIdPageNumber
                    .getKey());
            AppMembers.sOfflineResult = null;

            // The previous task is removed before a new one replaces it, so the static field holds
            // only one task.
            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();

            WorkstepDocument doc = mWorkstepDocument;
            // Auth, headers and base URL are set on the shared web service before the task gets
            // it.
            WebService.setAuthInRequestHeaderProperties(doc.mURLpre, doc.mServerUsername, doc.mServerPassword, doc, false);
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties,
                    AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);

            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(
                    new TransactionInformation(mWorkstepDocument).toXMLString());
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogUndoWorkstep_v1Message);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogUndoWorkstep_v1Title);
            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<>();
            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
            DocumentImage.mAsyncWebServiceTask.execute(call);
        } else {
            // Set first, because the restore branch hands this result to the async result handler.
            AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;
            // Order matters: the newest state is removed and its file name popped, so the save
            // path then resolves against the remaining names.
            mWorkstepDocument.removeFromDisk();
            mWorkstepDocument.mOfflineFilenames.pop();
            WorkstepDocument previousDocument = loadWorkstepDocumentfromFile(mWorkstepDocument.getPath4Saving2Disk());
            // Null means no earlier offline state could be loaded.
            if (previousDocument == null) {
                // no earlier offline state left: reset the document and reload it
                mWorkstepDocument.removeOldOfflineFiles();
                mWorkstepDocument.mOfflineFilenames.clear();
                mWorkstepDocument.mWorkstepInfo = null;
                mWorkstepDocument.mImagesDownloadCompleted = false;
                mWorkstepDocument.mHasAnyImageDocIdLoaded = false;
                mWorkstepDocument.mRects = new ArrayList<>();
                mWorkstepDocument.mPictureRects = new ArrayList<>();
                mWorkstepDocument.mBitmapRefVector = null;
                mWorkstepDocument.mReadingRects = new ArrayList<>();
                mWorkstepDocument.setTextAnnotations(new ArrayList<>());
                mWorkstepDocument.reset(true, true);
                if (!AppContext.isStandaloneApp()) {
                    // The default server URL is used as fallback when splitting the stored base
                    // URL.
                    Bundle urlParts = CheckString.splitUrlPre(mWorkstepDocument.mURLpre,
                            AppContext.mResources.getString(R.string.pref_default_server4_url));
                    String protocol = urlParts.getString("protocol");
                    String server = urlParts.getString("server");
                    String portString = urlParts.getString("port");
                    int port = 0;
                    try {
                        // A missing or non-numeric port leaves port at 0.
                        port = Integer.parseInt(portString);
                        int i2 = lastFlowCounter + 77;
                        flowCounter = i2 % 128;
                        int i3 = i2 % 2;
                    } catch (Exception e) {
                        // port stays 0
                    }
                    String path = urlParts.getString("path");
                    ArrayList<String> workstepIds = new ArrayList<>();
                    workstepIds.add(mWorkstepDocument.getWorkstepIdOnServer());
                    ArrayList<Folder> folders = new ArrayList<>();
                    folders.add(mWorkstepDocument.mFolder);
                    // Reloads only this workstep, in its own folder.
                    loadWorkstepsFromNewWorkstepList(workstepIds, folders, server, port, protocol, path, false);
                    int i4 = lastFlowCounter + 73;
                    flowCounter = i4 % 128;
                    int i5 = i4 % 2;
                }
                // Standalone apps skip the server reload and only redisplay the reset document.
                loadWorkstepDocumentToScreen(true, false, true);
                SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(mWorkstepDocument.getWorkstepId(), false);
            } else {
                WorkStepInformation workstepInfo = previousDocument.mWorkstepInfo;
                // Form groups get their on-screen values set up so the restored fields show the
                // saved state.
                if (workstepInfo != null && workstepInfo.mPdfForms.getPdfFormsGroups() != null) {
                    int i6 = lastFlowCounter + 11;
                    flowCounter = i6 % 128;
                    int i7 = i6 % 2;
                    for (PdfFormsGroup group : previousDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
                        group.initOnScreenValues();
                    }
                }
                // The current document must be in the list. The previous state takes its slot at
                // the same index.
                int index = mWorkstepDocumentList.indexOf(mWorkstepDocument);
                mWorkstepDocumentList.set(index, previousDocument);
                mWorkstepDocument = previousDocument;
                // The offline undo is reported through the same handler the online task uses.
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult,
                        mWorkstepDocument);
            }
        }
        // Running or paused auto-stepping is cancelled after any undo.
        if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
            AutoSteppingHandler.autoStepCanceled();
        }
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        }
        AppMembers.sDocumentView.unsetAllRects();
    }

    /**
     * Finishes the workstep locally, saves it and reports FinishedWorkstep_v1 through the async
     * result handler. The document's workstep info must be set.
     */
    static void offlineFinish(WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument WorkstepDocument) {
        int i = lastFlowCounter + 99;
        flowCounter = i % 128;
        int i1 = i % 2;

        SIGNificantDataPair<Integer, Integer> docRefIdPageNumber = WorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        updateWorkstepDocumentFromViewAndSave(WorkstepDocument, docRefIdPageNumber.getValue(), docRefIdPageNumber.getKey());


        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;

        if (!AppContext.isStandaloneApp()) {
            int i2 = lastFlowCounter + 13;
            flowCounter = i2 % 128;
            int i3 = i2 % 2;
            workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocument);
        }
        WorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

        WorkStepInformation workstepInfo = WorkstepDocument.mWorkstepInfo;
        workstepInfo.offlineFinish();
        AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false); // remove rects (disabled/enabled) before saving
        // Ad-hoc signature and picture rects are removed so they are not written with the finished
        // state.
        WorkstepDocument.removeAdhocSignRects();
        WorkstepDocument.removeAdhocPictureRects();

        // The file name is read before the save and again after it, so the PDF of the previous
        // state is copied under the name the save leaves.
        File outpath = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocument.getWorkstepId());
        File sourceFile = new File(outpath, WorkstepDocument.getLastOfflineFileName() + ".pdf");

        saveWorkstepDocument2File(WorkstepDocument, true);

        if (AppContext.isStandaloneApp()) {
            File x = new File(outpath, WorkstepDocument.getLastOfflineFileName() + ".pdf");
            try {
                FileHandler.copy(sourceFile, x, false);
            } catch (Exception e) {
                SIGNificantLog.d("offlineFinish: Could not copy PDF file!");
                e.printStackTrace();
            }
        }

        AppMembers.sOfflineResult = WebServiceResult.FinishedWorkstep_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocument);
    }

    /**
     * Rejects the workstep locally with the reason from the request data, saves it and reports
     * RejectedWorkstep_v1.
     */
    public static void offlineReject(WorkstepWebserviceRequestData workstepWebserviceRequestData,
                                     WorkstepDocument WorkstepDocument) {
        int i = lastFlowCounter + 15;
        flowCounter = i % 128;
        int i2 = i % 2;

        // Read before the request data is changed below.
        String rejectReason = workstepWebserviceRequestData.mRejectReason;

        SIGNificantDataPair<Integer, Integer> docRefIdPageNumber = WorkstepDocument
                .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        updateWorkstepDocumentFromViewAndSave(WorkstepDocument, docRefIdPageNumber.getValue(), docRefIdPageNumber
                .getKey());


        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;

        if (!AppContext.isStandaloneApp()) {
            workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocument);
            int i3 = flowCounter + 111;
            lastFlowCounter = i3 % 128;
            int i4 = i3 % 2;
        }

        WorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

        WorkstepDocument.mWorkstepInfo.offlineReject(rejectReason);
        AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false); // remove rects before saving
        WorkstepDocument.removeAdhocSignRects();
        WorkstepDocument.removeAdhocPictureRects();

        File outpath = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocument.getWorkstepId());
        File sourceFile = new File(outpath, WorkstepDocument.getLastOfflineFileName() + ".pdf");

        saveWorkstepDocument2File(WorkstepDocument, true);

        if (AppContext.isStandaloneApp()) {
            File x = new File(outpath, WorkstepDocument.getLastOfflineFileName() + ".pdf");
            try {
                FileHandler.copy(sourceFile, x, false);
            } catch (IOException e) {
                SIGNificantLog.d("offlineReject: Could not copy PDF file!");
                e.printStackTrace();
            }
        }
        AppMembers.sOfflineResult = WebServiceResult.RejectedWorkstep_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocument);
        int i5 = flowCounter + 51;
        lastFlowCounter = i5 % 128;
        if (i5 % 2 == 0) {
            return;
        }
        throw null;
    }
    /**
     * Builds a mail intent holding the document links and the workstep name. It does nothing in
     * the standalone app or without a current document.
     */
    public static void sendWorkstepLinkToIntent() {
        if(AppContext.isStandaloneApp()) {
            // document links are not sent from the standalone app
            return;
        }
        if (mWorkstepDocument == null) {
            return;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // This MIME type limits the chooser to mail apps.
        intent.setType("message/rfc822");


        WorkstepDocument doc = WorkstepDocumentHandler.mWorkstepDocument;
        String DocName = doc.mWorkstepName;
        String retMsg = WorkstepDocumentHandler.generateDocumentLinks(doc);

        // Both parts stay empty when no links are generated, and the second stays empty when only
        // one part exists.
        String opt_send_document = "";
        String opt_send_documentlink = "";
        if (retMsg != null) {
            int i7 = flowCounter + 41;
            lastFlowCounter = i7 % 128;
            int i8 = i7 % 2;
            // the generated links are separated by a degree sign
            String[] no = retMsg.split("°");
            if (no != null && no.length > 0) {
                opt_send_document = no[0];
                if (no.length > 1) {
                    int i9 = flowCounter + 13;
                    lastFlowCounter = i9 % 128;
                    int i10 = i9 % 2;
                    opt_send_documentlink = no[1];
                }
            }
        }

        // The parts go into an HTML body so Html.fromHtml can turn them into styled text.
        String text = "<!DOCTYPE html><html><body><p>\n"
                + opt_send_document + "</p><p>\n" + opt_send_documentlink
                + "</p><p>\n"
                + AppContext.mCurrentActivity.getString(R.string.documentName)
                + ": " + DocName +
                "</p>\n</body></html>";

        // The overload with flags exists only from API 24. Mode 0 is the legacy parsing mode.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text, 0));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        }
        AppContext.mCurrentActivity.startActivity(Intent.createChooser(intent, AppContext.mCurrentActivity.getText(R.string.opt_send_documentlink_title) + ":"));
    }
    /**
     * Entry point that delegates to sendWorkstepLinkToIntent.
     */
    public static void sendDocumentLink() {
        int i = lastFlowCounter + 99;
        flowCounter = i % 128;
        int i2 = i % 2;
        sendWorkstepLinkToIntent();
        int i3 = flowCounter + 89;
        lastFlowCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 81 : 28) != 28) {
            int i4 = 17 / 0;
        }
    }
}
