package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.jdom2.Element;

public class WorkstepDocumentHandler {

    final static String WORKSTEP_TAG = "Workstep";

    final static String WORKSTEPS_FOLDER = "Worksteps";

    final static String CONTROL_TAG = "SIGNificantControl";

    private static Element convertpdf2jpgConfig = null;

    /**
     * Files are transferred in chunks of 256 * 1024 = 262144 bytes.
     */
    public final static int FILECHUNKSIZE = 256 * 1024;

    public final static int MAX_PDFUNIT_WIDTH = 842;
    public final static int MAX_PDF_UNIT_HEIGHT = 1191;

    final static String ID_KEY = "id";

    final static String BULKLOADING_KEY = "Bulkloading";

    final static String FOLDER_KEY = "folder";

    private static int[] mKeySchedule;

    public static HashMap<String, String> mFaultyLoadedWorksteps;

    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

    public static final String sRecentWorkstepDocumentLinksFilename = "recentWorkstepDocLinks";
    public static final String sRecentWorkstepsDirname = "recentWorkstepsDir";

    public static WorkstepDocument mWorkstepDocument;
    /**
     * This defaults to 1 until it is set from the loaded document's mDocRefNumber or from the
     * DocRef chooser.
     */
    public static int mDocRefNumberToViewIn = 1;
    public static HashMap<String, PDFDocument> sDocumentsToUpload = new HashMap<String, PDFDocument>();
    public static HashMap<String, String> sDocumentsToUploadIdRelations = new HashMap<String, String>();

    public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission = null;

    private static int flowCounter = 1;
    private static int lastFlowCounter = 0;

    static {
        // Bulk-loading state is cleared once, when the class is loaded.
        clearBulkLoading();
    }

    public static boolean syncWorkstepDocument() {
        // if we are in standalone mode just return false
        if (AppContext.isStandaloneApp()) {
            return false;
        }

        // A post-sync action queued earlier is reset to DoNothing, so this plain sync does not
        // trigger it.
        if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null &&
                mWorkstepDocumentList != null) {
            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);
            return syncWorkstepDocument(mWorkstepDocument, true, true);
        }
        return false;
    }

    public static void finishWorkstep(String workstepId, boolean invokeSyncWorkSteps) {
        if (workstepId == null && mWorkstepDocument == null) {
            String exceptionMessage = "finishWorkstep call failed, because no current workstep document loaded or workstepId set as parameter";
            SIGNificantLog.e(exceptionMessage, null);
            return;
        } else if (workstepId == null) {
            if (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null) {
                String exceptionMessage = "finishWorkstep call failed, one of following values not set: workstepId = "
                        + mWorkstepDocument.getWorkstepId()
                        + " , workstep document list = "
                        + mWorkstepDocumentList;
                SIGNificantLog.e(exceptionMessage, null);
                return;
            }
        }

        // A null workstepId with invokeSyncWorkSteps set stops here after showing dialog 65.
        // Nothing is closed or cleared in that case.
        if (workstepId == null && invokeSyncWorkSteps == true) {
            AppContext.mCurrentActivity.showDialog(65);
            return;
        }

        // close editors only if the given workstep is the loaded one
        if (mWorkstepDocument != null
                && (workstepId == null || mWorkstepDocument.getWorkstepId().equals(workstepId))) {
            closeAllEditors(EditMode.none, true);
        }

        // This can run with a null workstepId when the loaded workstep is meant.
        clearFilePath(workstepId);
    }

    public static void rejectWorkstep(String workstepId, String rejectreason) {
        if (workstepId == null && mWorkstepDocument == null) {
            String exceptionMessage = "rejectWorkstep call failed, because no current workstep document loaded or workstepId set as parameter";
            SIGNificantLog.e(exceptionMessage, null);
            return;
        } else if (workstepId == null
                && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)) {
            String exceptionMessage = "rejectWorkstep call failed, one of following values not set: workstepId = "
                    + mWorkstepDocument.getWorkstepId()
                    + " , workstep document list = "
                    + mWorkstepDocumentList;
            SIGNificantLog.e(exceptionMessage, null);
            return;
        }

        // empty rejectreason is not allowed
        if (rejectreason == null || rejectreason.trim().length() == 0) {
            AppContext.mCurrentActivity.showDialog(23);
            return;
        }

        // close editors only if the given workstep is the loaded one
        if (mWorkstepDocument != null
                && (workstepId == null || mWorkstepDocument.getWorkstepId().equals(workstepId))) {
            closeAllEditors(EditMode.none, true);
        }

        rejectWorkstep2(workstepId, rejectreason);
    }

    public static void viewDocumentIn(String filename) {
        if (mWorkstepDocument == null || mWorkstepDocument.getWorkstepId() == null) {
            return;
        }
        closeAllEditors(EditMode.none, true);

        // An unsynced document, or a template-created one not yet on the server, must be synced
        // first. The post-sync action and its "filename2SaveSend" parameter are set before the
        // sync call, so the request runs once the sync completes.
        if (mWorkstepDocument.isUnSynced()
                || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument
                    .isTemplateCreatedDocumentOnServer())) {
            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4ViewIn);
            Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString(
                "filename2SaveSend", filename);
            syncWorkstepDocument(mWorkstepDocument, true,true);
        } else {
            if (AppContext.isStandaloneApp()) {
                annotateOfflineDocument(DocumentContentNeeded4.Save4ViewIn, filename, EvberelBoolean.True);
            } else if (!AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in),
                AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in))) {
                // -> ask for DocRef
                DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4ViewIn, filename).show(
                    AppContext.mCurrentActivity.getFragmentManager(),
                    DocRefChooserDialog.class.toString());
            } else { // -> return current DocRef
                // With the preference enabled, the current DocRef is used without asking. With it
                // disabled, the chooser dialog asks for one.
                mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
                WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4ViewIn,
                    filename);
            }
        }
    }

    public static void removeExpiredWorksteps() {
        if (AppContext.isStandaloneApp()) {
            return;
        }
        if (mWorkstepDocumentList != null) {
            // The loop walks a copy because removeWorkstepDocumentFromListAndFile changes the
            // original list while it is being iterated. Each expired workstep gets its own dialog.
            ArrayList<WorkstepDocument> workstepDocumentListCopy = new ArrayList<WorkstepDocument>(
                WorkstepDocumentHandler.mWorkstepDocumentList);
            for (WorkstepDocument workstepDocument : workstepDocumentListCopy) {
                if (workstepDocument != null && workstepDocument.mWorkstepInfo != null
                        && workstepDocument.mWorkstepInfo.isExpired()) {
                    removeWorkstepDocumentFromListAndFile(workstepDocument);
                    Bundle bundle = new Bundle();
                    bundle.putString(
                        "DOCUMENT_NAME",
                        workstepDocument.mWorkstepName);
                    bundle.putString(
                        "DOCUMENT_EXPIRE_DATE",
                        workstepDocument.mWorkstepInfo.getExpirationDate());
                    DialogHandler.getInstance().showGenericDialog(
                        GenericSimpleDialog.DialogType.WORKSTEP_EXPIRED, bundle);
                }
            }
        }
    }

    public static void openDocumentWith(String filename) {
        if (mWorkstepDocument == null || mWorkstepDocument.getWorkstepId() == null) {
            return;
        }
        closeAllEditors(EditMode.none, true);

        // The same sync-first rule as in viewDocumentIn applies. The action and filename must be
        // stored before syncing.
        if (mWorkstepDocument.isUnSynced()
                || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument
                    .isTemplateCreatedDocumentOnServer())) {
            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4OpenWith);
            Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString(
                "filename2SaveSend", filename);
            syncWorkstepDocument(mWorkstepDocument, true,true);
        } else {
            if (AppContext.isStandaloneApp()) {
                annotateOfflineDocument(DocumentContentNeeded4.Save4OpenWith, filename, EvberelBoolean.True);
                return;
            }
            if (AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in),
                AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in))) {
                // -> only current DocRef
                mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
                WorkstepDocumentHandler.getDocumentContent_v1_4Send(
                    DocumentContentNeeded4.Save4OpenWith, filename);
            } else { // -> ask for DocRef
                DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4OpenWith, filename).show(
                    AppContext.mCurrentActivity.getFragmentManager(),
                    DocRefChooserDialog.class.toString());
            }
        }
    }

    private static void annotateOfflineDocument(final DocumentContentNeeded4 call, final String filename2SaveSend, final EvberelBoolean isCommunityDoc) {
        // This does nothing outside standalone mode. Its callers reach it only when
        // isStandaloneApp() is true.
        if (AppContext.isStandaloneApp()) {
            Bundle bundle = new Bundle();
            bundle.putString("progress_dialog_title",
                    AppContext.mResources.getString(R.string.progressDialogConvertTitle));
            bundle.putString("progress_dialog_message",
                    AppContext.mResources.getString(R.string.progressDialogConvertMessage));
            bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
            bundle.putBoolean("progress_dialog_cancelable", false);
            // A spinner that cannot be cancelled stays up while the document is converted off the
            // UI thread.
            AppContext.mCurrentActivity.showDialog(55, bundle);
            WorkstepWebserviceRequestData workstepData = new WorkstepWebserviceRequestData();
            workstepData.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
            File baseDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
            // outFile takes the offline file name before annotating, and outFile2 takes it
            // afterwards. The order of these steps decides which names handleAnnotatedDocument
            // receives.
            final File outFile = new File(baseDir, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
            // The view's annotations are copied, so the request does not share the view's list.
            workstepData.mTextAnnotations = new ArrayList<>(AppMembers.sDocumentView.mTextAnnotations);
            TextAnnotateHandler.offlineTextAnnotate(workstepData, mWorkstepDocument);
            // The view gets a fresh copy of the document's annotations after annotating, and the
            // current annotation is unset before redraw.
            AppMembers.sDocumentView.setTextAnnotations(new ArrayList<>(mWorkstepDocument.getTextAnnotations()));
            AppMembers.sDocumentView.unsetAktTextAnnotation();
            AppMembers.sDocumentView.invalidate();
            WorkstepDocumentHandler.setupWorkstepMode();

            if ((ThumbnailHandler.sharedInstance().mThumbnailListView != null)) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            String lastPage = mWorkstepDocument.getLastOfflineFileName();;
            final File outFile2 = new File(baseDir, lastPage + ".pdf");

            // the annotated document is processed off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleAnnotatedDocument(outFile, outFile2, call);
                }
            }).start();
        }

    }

    public static void sendWorkstepLink() {

        if ((mWorkstepDocument == null || mWorkstepDocument.getWorkstepId() == null)) {
            return;
        }

        // The link is sent directly only when nothing is pending. Otherwise SendDocumentLink is
        // queued to run after the sync.
        if (mWorkstepDocument.isUnSynced()
                || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument
                    .isTemplateCreatedDocumentOnServer())) {
            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendDocumentLink);
            syncWorkstepDocument(mWorkstepDocument, true,true);
        } else {
            sendDocumentLink();
        }
    }

}
