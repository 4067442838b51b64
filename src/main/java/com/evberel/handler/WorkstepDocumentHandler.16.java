package com.evberel.handler;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.Bundle;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * Static helpers for the open workstep document. The methods read mWorkstepDocument, the
 * process-wide current document, so whoever sets it decides which document they act on.
 */
public class WorkstepDocumentHandler {
    private static int flowCounter = 1;
    public static WorkstepDocument mWorkstepDocument;
    private static int lastFlowCounter;

    public static void setWorkstepDocumentPageAsPageBitmap(boolean fullScreen) {
        int last = lastFlowCounter;
        int counter = last + 85;
        flowCounter = counter % 128;
        if (counter % 2 != 0) {
            Matrix stashedDocumentMatrix = mWorkstepDocument.mMatrix;
            if (stashedDocumentMatrix != null) {
                last += 5;
                flowCounter = last % 128;
                if (last % 2 == 0) {
                    stashedDocumentMatrix.isIdentity();
                    throw null;
                }
                // The stored zoom matrix is only restored in full screen, and only when it differs
                // from identity. Otherwise the page is fitted as a whole below.
                if (!stashedDocumentMatrix.isIdentity() && fullScreen) {
                    // The view's matrix is set before the bitmap is drawn with FullKeep, so the
                    // drawing keeps that zoom.
                    AppMembers.sDocumentView.setMatrix(mWorkstepDocument.mMatrix);
                    DocumentImage documentImage = AppContext.getDocumentImage();
                    WorkstepDocument document = mWorkstepDocument;
                    documentImage.setPageBitmap(document.mPageIndex, document.mDocRefNumber, ZoomMode.FullKeep);
                    int next = flowCounter + 79;
                    lastFlowCounter = next % 128;
                    if (next % 2 == 0) {
                        return;
                    }
                    throw null;
                }
            }
            // This fallback fits the whole page when there is no stored matrix, it is identity, or
            // the view is not full screen.
            DocumentImage documentImage = AppContext.getDocumentImage();
            WorkstepDocument document = mWorkstepDocument;
            documentImage.setPageBitmap(document.mPageIndex, document.mDocRefNumber, ZoomMode.FullPage);
            return;
        }
        Matrix stashedDocumentMatrix = mWorkstepDocument.mMatrix;
        throw null;
    }

    @SuppressLint("NewApi")
    public static void startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocument wsDocument, Template tpl,
                                                            WebServiceCall sendOrSave,
                                                            SendOrExportFileMode sendOrExportFileMode,
                                                            DocumentContentNeeded4 save4Mode) {
        AbstractCollection<Object> tasks = new ArrayList<>();
        int i = 0;
        PDFDocument pdfDocument = null;
        String urlPre;
        String workstepID;
        if (wsDocument == null) {
            if (tpl == null) {
                workstepID = null;
                urlPre = null;
            } else {
                pdfDocument = tpl.getPDFDocument();
                workstepID = tpl.getOriginalWorkstepId();
                urlPre = tpl.getUrlPre();
                WebService.setAuthInRequestHeaderProperties(tpl.getUrlPre(), tpl.getServerUsername(),
                        tpl.getServerPassword(), null, false);
            }
        } else {
            pdfDocument = wsDocument.getDocument();
            workstepID = wsDocument.getWorkstepIdOnServer();
            urlPre = wsDocument.mURLpre;
            WorkstepDocument current = mWorkstepDocument;
            WebService.setAuthInRequestHeaderProperties(current.mURLpre, current.mServerUsername,
                    current.mServerPassword, current, false);
        }
        // A negative byte position means nothing has been requested yet, so it counts as 0.
        int startPosition = pdfDocument.getBytePosition() < 0 ? 0 : pdfDocument.getBytePosition();
        int length = pdfDocument.getBytes().length;
        String fileIdZwei = pdfDocument.getDocId();
        // The shared header properties were filled for this server just above, so this service has
        // to be built after that call.
        WebService noAuthWebService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        int defaultChunkSize = 262144;
        // The number of chunk tasks per call is capped by the pool's running-task limit.
        // startPosition carries on from the last call's stored position, so chunks are not
        // requested twice.
        while (i < ThreadPool.sharedInstance().getMaxRunningTasks()) {
            int counter = lastFlowCounter + 73;
            int next = counter % 128;
            flowCounter = next;
            if (startPosition >= length) {
                break;
            }
            int remaining = length - startPosition;
            // the last chunk only holds the bytes that are left
            if (remaining < defaultChunkSize) {
                next += 5;
                lastFlowCounter = next % 128;
                if (next % 2 != 0) {
                    defaultChunkSize = length + startPosition;
                } else {
                    defaultChunkSize = remaining;
                }
            }
            GetPDFFileWithIdChunk_v3_Parameters getparams = new GetPDFFileWithIdChunk_v3_Parameters();
            getparams.setWorkstepId(workstepID);
            getparams.setWebService(noAuthWebService);
            if (wsDocument != null) {
                getparams.setTransactionInformationXMLString(new TransactionInformation(wsDocument).toXMLString());
            } else {
                getparams.setTransactionInformationXMLString(new TransactionInformation(tpl).toXMLString());
            }
            getparams.setFileId(fileIdZwei);
            getparams.setLength(defaultChunkSize);
            getparams.setStartIdx(startPosition);
            getparams.setSendOrSave(sendOrSave);
            getparams.setSendOrExportFileMode(sendOrExportFileMode);
            getparams.setSave4Mode(save4Mode);

            if (wsDocument != null) {
                ConfigChangeAwareAsyncTask dlTask = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(getparams,
                        DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                // The start index and workstep id make each chunk's task ID unique, so parallel
                // chunks of the same file do not collide.
                dlTask.mTaskID = "GetPDFFileWithIdChunk_v2_" + getparams.getStartIdx() + "_" + getparams.getWorkstepId();
                ThreadPool.sharedInstance().enqueue(dlTask);
                tasks.add(dlTask);
            } else {
                ConfigChangeAwareTemplateDownloadAsyncTask dlTask = new ConfigChangeAwareTemplateDownloadAsyncTask(
                        DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                // Template downloads have no workstep document, so the template name plus start
                // index keeps the task ID unique.
                dlTask.mTaskID = tpl.getName() + "_StartNextGetFileIdChunkAsyncTasks_" + getparams.getStartIdx();
                dlTask.mTransactionInformationXMLString = new TransactionInformation(tpl).toXMLString();
                dlTask.mTemplateDownloadParameters = new TemplateDownloadParameters();
                dlTask.mTemplateDownloadParameters.setGetFileWithIdChunkParameters(getparams);
                dlTask.mTemplateDownloadParameters.setTemplate(tpl);
                dlTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
                ThreadPool.sharedInstance().enqueue(dlTask);
                tasks.add(dlTask);
                flowCounter = (lastFlowCounter + 75) % 128;
            }
            i++;
            startPosition += defaultChunkSize;
        }
        // The next call resumes from here. Once it equals the byte count, no further chunks are
        // started.
        pdfDocument.setBytePosition(startPosition);
    }

    @SuppressLint("NewApi")
    public static void startNextGetFileIdChunkAsyncTasks(WorkstepDocument wsDocument,
                                                         Attachment attachment) {
        AbstractCollection<Object> tasks = new ArrayList<>();
        // Both the document and its workstep info are required. If either is missing, the warning
        // at the end is logged and nothing is started.
        if (wsDocument != null) {
            lastFlowCounter = (flowCounter + 113) % 128;
            if (wsDocument.mWorkstepInfo != null) {
                // Without an attachment there is nothing to download, so this logs an error and
                // returns before any auth headers are changed.
                if (attachment == null) {
                    SIGNificantLog.e("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! attachment war null!",
                            null);
                    return;
                }
                String workstepID = wsDocument.getWorkstepIdOnServer();
                String urlPre = wsDocument.mURLpre;
                String serverUsername = wsDocument.mServerUsername;
                String serverPassword = wsDocument.mServerPassword;
                int taskCount = 0;
                WebService.setAuthInRequestHeaderProperties(urlPre, serverUsername, serverPassword, wsDocument, false);
                int startPosition;
                if (attachment.getBytePosition() < 0) {
                    int last = lastFlowCounter;
                    flowCounter = (last + 99) % 128;
                    flowCounter = (last + 95) % 128;
                    startPosition = 0;
                } else {
                    startPosition = attachment.getBytePosition();
                }
                int length = attachment.getBytes().length;
                String attachmentID = attachment.getDocID();
                WebService noAuthWebService = new WebService(urlPre, AppMembers.sRequestHeaderProperties,
                        AppMembers.sCustomQueryParams);
                int defaultChunkSize = 262144;
                // Each call starts at most getMaxRunningTasks() chunks and saves where it stopped,
                // so a later call picks up the rest. Example: 600000 bytes, position 0, limit 4:
                // chunks at 0 and 262144 of 262144 bytes, then one of 75712 at 524288, and the
                // position becomes 600000.
                for (; taskCount < ThreadPool.sharedInstance().getMaxRunningTasks() && startPosition < length;
                     taskCount++, startPosition += defaultChunkSize) {
                    int remaining = length - startPosition;
                    // Only the final chunk can be shorter. After it shrinks, startPosition reaches
                    // length and the loop ends, so the smaller size is never used again.
                    if (remaining < defaultChunkSize) {
                        defaultChunkSize = remaining;
                    }
                    GetFileWithIdChunk_v3_Parameters getparams = new GetFileWithIdChunk_v3_Parameters();
                    getparams.setWebService(noAuthWebService);
                    getparams.setTransactionInformationXMLString(new TransactionInformation(wsDocument).toXMLString());
                    getparams.setFileId(attachmentID);
                    getparams.setLength(defaultChunkSize);
                    getparams.setStartIdx(startPosition);
                    ConfigChangeAwareAsyncTask dlTask = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(getparams,
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                    // The start index and workstep id keep each chunk task's ID distinct.
                    dlTask.mTaskID = "GetFileWithIdChunk_v2_" + getparams.getStartIdx() + "_" + workstepID;
                    ThreadPool.sharedInstance().enqueue(dlTask);
                    tasks.add(dlTask);
                }
                // The next call continues at this offset. It equals the attachment length once
                // every chunk has been requested.
                attachment.setBytePosition(startPosition);
                return;
            }
        }
        SIGNificantLog.w("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! ein startparameter war null!");
    }

    public static void getDocumentContent_v1(String newDocumentName, EvberelBoolean overrideExisting) {
        flowCounter = (lastFlowCounter + 121) % 128;
        // With no open document there is nothing to save, so the call returns without any dialog.
        if (mWorkstepDocument == null) {
            return;
        }
        // Every save path below writes files. Without storage permission only the hint dialog is
        // shown.
        if (PermissionsHandler.sharedInstance().hasStoragePermission()) {
            // An ad hoc document with no new name, no envelopes, "original" save mode and no
            // modifications can be offered as the file already on disk instead of rendering a new
            // one.
            if (newDocumentName == null && mWorkstepDocument.isAdhocDocument()) {
                flowCounter = (lastFlowCounter + 117) % 128;
                if (!mWorkstepDocument.hasEnvelopes()
                        && SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
                        AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)))
                        == SendOrExportFileMode.original) {
                    WorkStepInformation workstepInfo = mWorkstepDocument.mWorkstepInfo;
                    // Java binds && tighter than ||, so this reads as client app, or standalone
                    // app with exactly one offline file, never as (client or standalone) and one
                    // file. Add brackets only if that is the meaning you want.
                    if (workstepInfo != null && (workstepInfo.getWorkstepModifications() == null
                            || mWorkstepDocument.mWorkstepInfo.getWorkstepModifications().isEmpty())
                            && (AppContext.isClientApp() || AppContext.isStandaloneApp()
                            && mWorkstepDocument.mOfflineFilenames.size() == 1)) {
                        WorkstepDocument document = mWorkstepDocument;
                        if (document != null) {
                            int counter = lastFlowCounter + 67;
                            flowCounter = counter % 128;
                            if (counter % 2 == 0) {
                                PDFDocument pdfDocument = document.getDocument();
                                int crash = 25 / 0;
                                if (pdfDocument == null) {
                                    return;
                                }
                            } else if (document.getDocument() == null) {
                                return;
                            }
                            File pdf = new File(mWorkstepDocument.getDocument().getFilewithAbsolutePath());
                            // When exporting to the sigdata folder is switched on, even the
                            // unchanged original goes through the generic save so it ends up in
                            // that folder.
                            boolean extraExportSetting = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
                                    AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder));
                            // the unchanged original already lies on disk, so only its path is shown
                            if (!extraExportSetting && pdf.exists()) {
                                Bundle b = new Bundle();
                                b.putString("DOCUMENTSAVED_PATH",
                                        FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument()
                                                .getFilewithAbsolutePath()));
                                DialogHandler.getInstance()
                                        .showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, b);
                                return;
                            }
                            genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExisting);
                            return;
                        }
                        return;
                    }
                }
            }
            // A template-created document that exists only locally is saved in "original" mode by
            // copying the file kept in the internal app folder. No content is requested.
            if (mWorkstepDocument.isTemplateCreatedDocument()
                    && !mWorkstepDocument.isTemplateCreatedDocumentOnServer()
                    && !mWorkstepDocument.hasEnvelopes()
                    && SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)))
                    == SendOrExportFileMode.original) {
                File sourcePDF = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(mWorkstepDocument.getWorkstepId()),
                        mWorkstepDocument.getDocument().getFileNameOnly());
                String filename;
                // A name of only whitespace counts as no name, so the file keeps its current path.
                if (newDocumentName != null && newDocumentName.trim().length() > 0) {
                    filename = mWorkstepDocument.getDocument().getFilePathOnly() + File.separator + newDocumentName;
                } else {
                    filename = mWorkstepDocument.getDocument().getFilewithAbsolutePath();
                }
                File destinationPDF = new File(filename);
                try {
                    FileHandler.copyUsingGoogleCommonLibrary(sourcePDF, destinationPDF);
                } catch (Exception e) {
                    SIGNificantLog.e("Significant",
                            "DocumentImage, GetDocumentContent_v1: Error while copying pdf: " + e.toString(), e);
                    DialogHandler.getInstance()
                            .showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    return;
                }
                Bundle b = new Bundle();
                b.putString("DOCUMENTSAVED_PATH", filename);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, b);
                // Listeners get the destination file, which may differ from the internal source
                // when a new name was given.
                SdkEventListenerWrapper.sharedInstance()
                        .onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), destinationPDF);
                flowCounter = (lastFlowCounter + 61) % 128;
                return;
            }
            // A given name becomes the processed filename before saving, so the generic save
            // writes under that name.
            if (newDocumentName != null && newDocumentName.trim().length() > 0) {
                int counter = lastFlowCounter + 91;
                flowCounter = counter % 128;
                if (counter % 2 != 0) {
                    mWorkstepDocument.getDocument().setProcessedFilename(newDocumentName);
                    genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExisting);
                    return;
                }
                mWorkstepDocument.getDocument().setProcessedFilename(newDocumentName);
                genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExisting);
                throw null;
            }
            // Without a usable name, dialog 64 asks for one. The bundle passes on the save mode,
            // the envelope and template flags, and the overwrite choice for after the user
            // answers.
            Bundle b = new Bundle();
            b.putSerializable("save4Mode", DocumentContentNeeded4.SaveOnly);
            b.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
            b.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
            b.putSerializable("overrideExistingFile", overrideExisting);
            AppContext.mCurrentActivity.showDialog(64, b);
            return;
        }
        PermissionsHandler.sharedInstance()
                .showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
    }

    public static void getDocumentContent_v1_4Send(DocumentContentNeeded4 save4Mode, String newDocumentName) {
        if (mWorkstepDocument == null) {
            int counter = flowCounter + 109;
            lastFlowCounter = counter % 128;
            if (counter % 2 == 0) {
                return;
            }
            throw null;
        }
        if (save4Mode != DocumentContentNeeded4.Save4ViewIn) {
            SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode)));
        } else {
            SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode)));
        }

        // The generic path is taken unless the document was made from a template locally and the
        // save-file-mode preference is "original". That is the save preference, not the send or
        // view-in one.
        if (!mWorkstepDocument.isTemplateCreatedDocument()
                || mWorkstepDocument.isTemplateCreatedDocumentOnServer()
                || SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
                AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)))
                != SendOrExportFileMode.original) {
            // A missing or blank name opens dialog 64 to ask for one, passing the requested mode
            // along.
            if (newDocumentName == null || newDocumentName.trim().length() <= 0) {
                Bundle b = new Bundle();
                b.putSerializable("save4Mode", save4Mode);
                b.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
                b.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
                AppContext.mCurrentActivity.showDialog(64, b);
                return;
            }
            mWorkstepDocument.getDocument().setProcessedFilename(newDocumentName);
            // For sending, an existing file with the chosen name is always overwritten.
            genericGetDocumentContent_v1(save4Mode, EvberelBoolean.True);
            return;
        }
        // The local original is copied from the internal app folder into a shared file under the
        // given name and then sent. Nothing is fetched from the server.
        File sharedPDF = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(mWorkstepDocument.getWorkstepId()),
                mWorkstepDocument.getDocument().getFileNameOnly());
        try {
            SIGNificantFileProvider.copySharedFile(sharedPDF, newDocumentName);
        } catch (Exception e) {
            SIGNificantLog.e("Significant",
                    "DocumentImage, GetDocumentContent_v1_4Send: Error while copying pdf: " + e.toString(), e);
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
            return;
        }
        flowCounter = (lastFlowCounter + 111) % 128;
        sendDocument(newDocumentName, null, save4Mode);
    }

}
