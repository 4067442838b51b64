package com.evberel.handler;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evberel.crypto.EncryptedSerialization;
import com.evberel.dataTypes.WorkstepDocumentLoaded;
import com.evberel.dataTypes.WorkstepDocumentLoadedList;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.BaseResult;
import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.FinishType;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.SigTypeChecker;
import com.evberel.helper.SignatureParams;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.helper.XmlHandling;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.ParsedSignatureField;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormComboBox;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormRadioButton;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.preference.EncryptedPreferenceDataStore;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepTasks;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.support.crypto.StylusStateManager;

import exceptions.InvalidWorkstepinformationException;
import exceptions.PdfFileTooLargeException;
import exceptions.ProductLicenseException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * The {@link WorkstepDocumentHandler} handles workstep documents (e.g. closing, saving, sending, removing, syncing).
 *
 * Routes incoming URIs by type: PDFs become adhoc worksteps, and XML or .significant files become
 * bulk loads, kiosk advertisement screens or product licenses.
 *
 * Builds workstep documents and keeps the current one and the list of known ones in static fields.
 *
 * Holds the workstep shown on screen in a public static field, so any code path may replace or
 * clear it between the steps below.
 *
 * Static helper that applies workstep information to a WorkstepDocument. mWorkstepDocument is the
 * document whose rects are handed to the document view.
 *
 * this class manages the workstep documents like:
 * - saving worksteps to the file system
 * - selecting a workstep to load/edit
 * - removing worksteps from memory and file system.
 *
 * Static helpers for the open workstep document. The methods read mWorkstepDocument, the
 * process-wide current document, so whoever sets it decides which document they act on.
 *
 * Static holder for the current workstep document. It starts either the download of its content or
 * the hand-off of shared files to other apps.
 *
 * Static helpers that send, detach, finish and reject workstep documents. All state is kept in
 * static fields shared across the app.
 *
 * Keeps the current workstep document and the list it belongs to in static fields, and runs undo,
 * local finish and reject, and link sending on them.
 *
 * Static helpers for a WorkstepDocument: ordering and enqueuing page image downloads, building the
 * quickstart guide document, and building the workstep links. mWorkstepDocument is the document
 * currently shown on screen.
 */
@SuppressWarnings("unused")
public class WorkstepDocumentHandler {

    final static String WORKSTEP_TAG = "Workstep";

    final static String WORKSTEPS_FOLDER = "Worksteps";

    final static String CONTROL_TAG = "SIGNificantControl";

	// The server preprocessing config that we upload when requesting the document images
	private static Element convertpdf2jpgConfig;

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

  /**
   * Workstep ids mapped to paths. They are written into the link map the same way as the listed
   * documents' saving paths.
   */
  public static HashMap<String, String> mFaultyLoadedWorksteps;

  /**
   * Null when there are no worksteps. setWorkstepDocumentList never stores an empty list.
   */
  public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    /**
     * While this list is non-empty, new adhoc envelope creation is refused with a wait dialog.
     */
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

    public static final String sRecentWorkstepDocumentLinksFilename = "recentWorkstepDocLinks";
    public static final String sRecentWorkstepsDirname = "recentWorkstepsDir";

    /**
     * Shared static state. Every method here reads this document, and only the final result dialog
     * checks it for null, so it must be set before any save is started.
     */
    public static WorkstepDocument mWorkstepDocument;
    /**
     * This defaults to 1 until it is set from the loaded document's mDocRefNumber or from the
     * DocRef chooser.
     */
    public static int mDocRefNumberToViewIn = 1;
    public static HashMap<String, PDFDocument> sDocumentsToUpload = new HashMap<String, PDFDocument>();
    public static HashMap<String, String> sDocumentsToUploadIdRelations = new HashMap<String, String>();

    /**
     * If saving is disabled, the parameters of the save function call are stored here to be then used after the
     * permission was granted by the user (in the prompt).
     */
    public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission;

   // flow counters, only used to decide the control flow of some branches
    private static int flowCounter = 1;
/**
 * Between calls flowCounter stays odd and lastFlowCounter even. Every update adds an odd number
 * mod 128, which flips parity, so each guard passes only if that holds. For example, flowCounter 1
 * gives (1 + 91) % 128 = 92, which is even, so the check passes.
 */
private static int lastFlowCounter;

    // State values that steer the branch selection below.
    private static int controlFlowState = 1;

    private static int controlFlowCounter;

	private static int flowCounterShadow;

	private static int sRoundCounter = 1;

	private static int sStepCounter;

	// control-flow counters, updated by other members of this class
	private static int sFlowCounter = 1;

	private static int sFlowIndex;

	// running counters shared with other members of this class
	private static int sSequenceCounter = 1;

	private static int sSequenceCounterAlt;

    static final String WORKSTEPS = "Worksteps";

    private static int sFlowState = 0;

    private static int sFlowRemainder;

	// rolling counters shared with other members of this class
	private static int sBranchCounter = 1;

	private static int sBranchRemainder;

  /**
   * Name of the file in the app's private files directory.
   */
  private static final String recentWorkstepDocLinkMapFilename = "recentWorkstepDocLinks";

	private static int sFlowSeed;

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

    /**
     * Writes the text annotations just drawn offline from the PDF before annotating into the new
     * offline PDF (same file when nothing was drawn), then saves or hands it on for the purpose.
     */
    private static void handleAnnotatedDocument(File sourceFile, File annotatedFile, final DocumentContentNeeded4 call) {
        boolean annotated = true;
        if (!sourceFile.equals(annotatedFile)) {
            try {
                StandaloneWorkstepHandler.textAnnotateDocument(sourceFile, mWorkstepDocument.getDocument().mDocumentPassword, true,
                        mWorkstepDocument.getWorkstepWebserviceRequestData().mTextAnnotations, annotatedFile);
            } catch (Exception e) {
                SIGNificantLog.e("Significant", "handleAnnotatedDocument, PDF cannot be annotated!", e);
                annotated = false;
            }
        }
        final boolean success = annotated;
        AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppContext.mCurrentActivity.removeDialog(55);
                if (success) {
                    genericGetDocumentContent_v1(call, EvberelBoolean.True);
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                bundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
            }
        });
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

    /**
     * Closes the current document.
     */
    public static void closeCurrentDocument() {
        // Reads the current document once; with no open document, or one without a workstep id,
        // nothing is saved or closed.
        WorkstepDocument currentDocument = mWorkstepDocument;
        if (currentDocument != null) {
            int step = flowCounter + 13;
            lastFlowCounter = step % 128;
            if (step % 2 != 0) {
                currentDocument.getWorkstepId();
                throw null;
            }
            if (currentDocument.getWorkstepId() != null) {
                lastFlowCounter = (flowCounter + 107) % 128;
                // Maps the view's current item to a document reference and page, so the saved
                // state belongs to the page on screen. The save runs before the close event and
                // the detach, while the view still shows the document.
                SIGNificantDataPair<Integer, Integer> refAndPage = mWorkstepDocument
                        .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, refAndPage.getValue(),
                        refAndPage.getKey());
                SdkEventListenerWrapper.sharedInstance().onCloseDocument();
                detachDocumentFromView(true, -1);
                flowCounter = (lastFlowCounter + 25) % 128;
            }
        }
    }

    /**
     * Sets the workstep document as template.
     */
    public static void setWorkstepDocumentAsTemplate() {
        flowCounter = (lastFlowCounter + 41) % 128;
        
        // A standalone app has no server to sync with, so nothing is set as template.
        if (AppContext.isStandaloneApp()) {
            return;
        }
        
        if (mWorkstepDocument != null) {
            if (mWorkstepDocument.getWorkstepId() != null) {
                closeAllEditors(EditMode.none, true);
                // The post-sync action is registered before the sync starts. If the sync does not
                // start (returns false), the action is cleared so a later, unrelated sync does not
                // run it, and dialog 72 is shown.
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SetAsTemplate);
                if (!syncWorkstepDocument(mWorkstepDocument, true, true)) {
                    Action2CallAfterSyncHandler.clear();
                    (AppContext.mCurrentActivity).showDialog(72);
                }
            }
        }
        lastFlowCounter = (flowCounter + 95) % 128;
    }

    /**
     * Synchronizes a workstep document using the provided workstepId value.
     * @param inWorkstepId The workstepId which identifies the document to synchronize.
     * @param bulkloadImages Passed on to the document sync.
     * @param sync Passed on to the document sync.
     * @return True if the document exists and its sync returned true, otherwise false.
     */
    public static boolean syncWorkstepDocument(String inWorkstepId, boolean bulkloadImages, boolean sync) {
        if (inWorkstepId != null) {
            // A blank id such as "  " trims to length 0 and returns false without a lookup; a null
            // id also returns false.
            if (inWorkstepId.trim().length() == 0) {
                return false;
            }
            
            WorkstepDocument workstepDocument = findWorkstepDocumentById(inWorkstepId);
            if (workstepDocument != null) {
                // Overwrites any pending post-sync action with DoNothing, so this sync triggers no
                // follow-up action.
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);
                return syncWorkstepDocument(workstepDocument, bulkloadImages, sync);
            }
            // No document with this id exists, so nothing is synced.
            flowCounter = (lastFlowCounter + 51) % 128;
            lastFlowCounter = (flowCounter + 15) % 128;
        }
        return false;
    }

    /**
     * Saves the workstep document.
     * @param pFilename The file name to save the workstep.
     * @param pFilePath The path to the folder where to save the workstep document.
     * @param inIsSendCBExist Passed on when the document content is requested.
     */
    public static void saveDocument(String pFilename, String pFilePath, EvberelBoolean inIsSendCBExist) {
        flowCounter = (lastFlowCounter + 107) % 128;
        // Without storage permission, the arguments are kept at the end of this method so the save
        // can be repeated once the user grants it.
        if (PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext)) {
            // Only when the caller gives no path and the preference (default from resources) asks
            // for it is the public sigdata folder under "/storage/emulated/0/" used.
            if ((pFilePath == null) && (AppContext.mPreferences.getBoolean(
                    AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
                    AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder)))) {
                pFilePath = new StringBuilder("/storage/emulated/0/")
                        .append(com.evberel.handler.FileHandler.sPublicsigdatafolder).toString();
            }
            // The save goes ahead now, so any stored retry request is dropped.
            sSaveFunctionCalledStateForDisabledPermission = null;
            
            WorkstepDocument currentDocument = mWorkstepDocument;
            if (currentDocument != null) {
                int step = flowCounter + 55;
                lastFlowCounter = step % 128;
                if (step % 2 != 0) {
                    currentDocument.getWorkstepId();
                    throw new ArithmeticException("/ by zero");
                }
                if (currentDocument.getWorkstepId() != null) {
                    if (mWorkstepDocument.getDocument() != null) {
                        step = flowCounter + 83;
                        lastFlowCounter = step % 128;
                        if (step % 2 != 0) {
                            throw null;
                        }
                        // A null or blank path keeps the document's existing folder; a given path
                        // is stored trimmed.
                        if (pFilePath != null) {
                            if (pFilePath.trim().length() > 0) {
                                mWorkstepDocument.getDocument().setFilePathOnly(pFilePath.trim());
                            }
                        }
                        
                        File folder = new File(mWorkstepDocument.getDocument().getFilePathOnly());
                        // The result of mkdirs is not checked; the following exists test decides,
                        // and a folder that could not be created leads to the export error dialog.
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        if (folder.exists()) {
                            closeAllEditors(EditMode.none, true);
                            // Unsynced documents and documents created from a template not yet on the server
                            // are synced first; the content is fetched after the sync.
                            boolean needsSync = mWorkstepDocument.isUnSynced();
                            if (!needsSync && mWorkstepDocument.isTemplateCreatedDocument()) {
                                flowCounter = (lastFlowCounter + 121) % 128;
                                needsSync = !mWorkstepDocument.isTemplateCreatedDocumentOnServer();
                            }
                            if (needsSync) {
                                // The file name is stored under "filename2SaveSend" before the
                                // sync, so the content fetch that runs after the sync can use it.
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1);
                                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString(
                                        "filename2SaveSend", pFilename);
                                syncWorkstepDocument(mWorkstepDocument, true, true);
                                
                            } else {
                                // A standalone app annotates the document locally instead of
                                // fetching its content from the server.
                                if (AppContext.isStandaloneApp()) {
                                    flowCounter = (lastFlowCounter + 97) % 128;
                                    annotateOfflineDocument(DocumentContentNeeded4.SaveOnly, pFilename,
                                            inIsSendCBExist);
                                } else {
                                    getDocumentContent_v1(pFilename, inIsSendCBExist);
                                }
                            }
                        } else {
                            flowCounter = (lastFlowCounter + 49) % 128;
                            DialogHandler.getInstance().showGenericDialog(
                                    GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                        }
                    } else {
                        // A document without content cannot be exported.
                        DialogHandler.getInstance().showGenericDialog(
                                GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                    }
                }
            }
        } else {
            sSaveFunctionCalledStateForDisabledPermission = new Pair<>(pFilename, pFilePath);
        }
    }

    /**
     * Removes a given workstep document given by its workstepId from the {@link WorkstepDocument} list and deletes its
     * local files.
     * @param pWorkstepId The workstepId to be removed
     * @param tryRemove If true, removal goes through {@code tryRemoveWorkstep}, otherwise the workstep document is
     *            removed from the list and its files directly.
     */
    public static void removeWorkstepDocumentFromListAndFile(String pWorkstepId, boolean tryRemove) {
        flowCounter = (lastFlowCounter + 21) % 128;
        
        // An unknown id removes nothing.
        WorkstepDocument workstepDocument = findWorkstepDocumentById(pWorkstepId);
        if (workstepDocument != null) {
            if (tryRemove) {
                lastFlowCounter = (flowCounter + 3) % 128;
                tryRemoveWorkstep(workstepDocument);
            } else {
                removeWorkstepDocumentFromListAndFile(workstepDocument);
            }
        }
    }

    /**
     * @return The list of workstepIds which can be found on mobile device.
     */
    public static ArrayList<String> getWorkstepIds() {
        // Never returns null: a missing or empty document list gives an empty list. Ids keep the
        // list order and may include null if a document has no id.
        ArrayList<String> arrayList = new ArrayList<String>();
        
        if (mWorkstepDocumentList != null) {
            
            flowCounter = (lastFlowCounter + 51) % 128;
            
            if (!mWorkstepDocumentList.isEmpty()) {
                for (WorkstepDocument doc : mWorkstepDocumentList) {
                    flowCounter = (lastFlowCounter + 93) % 128;
                    arrayList.add(doc.getWorkstepId());
                }
            }
        }
        
        return arrayList;
    }

    /**
     * Synchronizes all available unsynced workstep documents.
     */
    public static void syncAllWorkstepDocuments(boolean bulkLoad, boolean autoSync) {
        // A standalone app has no server, so nothing is synced.
        if (AppContext.isStandaloneApp()) {
            return;
        }
        
        // Auto-sync runs only when no post-sync action is pending or the pending one is a finish
        // action; any other pending action cancels the run, which is logged.
        PostSyncAction tmpAction = Action2CallAfterSyncHandler.getAction2CallAfterSync();
        if (tmpAction == null
                || tmpAction == PostSyncAction.DoNothing
                || tmpAction == PostSyncAction.CallFinishActionAfterFinish
                || tmpAction == PostSyncAction.CallFinishActionAfterReject) {
            
            if (mWorkstepDocumentList != null) {
                
                for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
                    flowCounter = (lastFlowCounter + 115) % 128;
                    WorkstepDocument workstepDocument = mWorkstepDocumentList.get(i);
                    
                    // The open document is synced only when autoSync is set, or it is finished or
                    // rejected, or it is the only document during a bulk load. Other documents are
                    // synced whenever they are unsynced.
                    boolean autoSyncAction = autoSync || workstepDocument != mWorkstepDocument;
                    
                    if (workstepDocument != null) {
                        if (workstepDocument.isUnSynced()) {
                            if (autoSyncAction
                                    || workstepDocument.isFinished()
                                    || workstepDocument.isRejected()
                                    || (mWorkstepDocumentList.size() == 1 && bulkLoad)) {
                                
                                // Images are bulk loaded only for a single-document list; with
                                // three documents and bulkLoad true, bulk is false while bulkLoad
                                // is still passed as the sync flag.
                                boolean bulk = false;
                                if ((mWorkstepDocumentList.size() == 1)
                                        && (bulkLoad)) {
                                    lastFlowCounter = (flowCounter + 3) % 128;
                                    bulk = true;
                                } else {
                                    bulk = false;
                                }
                                if (syncWorkstepDocument(workstepDocument, bulk, bulkLoad)) {
                                    // The state becomes syncing only if the sync was started
                                    // (returned true).
                                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                                            workstepDocument.getWorkstepId(), SyncState.syncing);
                                }
                            }
                        }
                    }
                }
            }
            
            ArrayList<WorkstepSyncState> syncStates = SyncStateManager.sharedInstance()
                    .getWorkstepSyncStateListe();
            // The reloads run over a separate list of the error entries, so changes the reloads
            // make to the state list do not affect which entries are reloaded.
            ArrayList<WorkstepSyncState> tmpSyncErrorList = new ArrayList<WorkstepSyncState>();
            for (int i = 0; i < syncStates.size(); i++) {
                WorkstepSyncState tmpState = syncStates.get(i);
                if (tmpState.getSyncState() == SyncState.error) {
                    tmpSyncErrorList.add(tmpState);
                }
            }
            for (int j = 0; j < tmpSyncErrorList.size(); j++) {
                WorkstepSyncState state = tmpSyncErrorList.get(j);
                DocumentImage.sWorkstepListenerHandler.onReloadWorkstepSelected(state, bulkLoad);
            }
            // The global sync state is updated once, after all syncs and reloads were started.
            DocumentImage.updateGlobalSyncState();
        } else {
            SIGNificantLog.d(new StringBuilder(
                    "Auto-Sync: syncAllWorkstepDocuments: postSyncAction = ")
                    .append(tmpAction).append(". Auto-Sync cancelled").toString());
        }
    }

    /**
     * Prepares the current document for sending under the given file name, syncing it first if needed.
     * @param filename the filename to call the document by.
     */
    public static void sendDocument(String filename) {
        if (mWorkstepDocument != null) {
            lastFlowCounter = (flowCounter + 5) % 128;
            if (mWorkstepDocument.getWorkstepId() != null) {
                // Editors are closed before the content is synced or requested.
                closeAllEditors(EditMode.none, true);
                // Unsynced documents, and template-created documents not yet on the server, are
                // synced first; the content for sending is fetched after the sync.
                boolean needsSync = mWorkstepDocument.isUnSynced();
                if (!needsSync) {
                    lastFlowCounter = (flowCounter + 71) % 128;
                    if (mWorkstepDocument.isTemplateCreatedDocument()) {
                        lastFlowCounter = (flowCounter + 79) % 128;
                        needsSync = !mWorkstepDocument.isTemplateCreatedDocumentOnServer();
                    }
                }
                if (needsSync) {
                    
                    Action2CallAfterSyncHandler
                            .setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
                    // Stored under the same key as in saving, so the post-sync content fetch uses
                    // this file name.
                    Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString(
                            "filename2SaveSend", filename);
                    syncWorkstepDocument(mWorkstepDocument, true, true);
                } else {
                    if (AppContext.isStandaloneApp()) {
                        // A standalone app annotates the document locally for sending instead of
                        // fetching its content from the server.
                        annotateOfflineDocument(DocumentContentNeeded4.Save4Send, filename, EvberelBoolean.True);
                        int step = lastFlowCounter + 115;
                        flowCounter = step % 128;
                        if (step % 2 == 0) {
                            throw null;
                        }
                    } else {
                        getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, filename);
                    }
                }
            }
        }
    }

    /**
     * Loads the workstep document specified by the {@link Uri}.
     * @param infoFileUri The path from where to load the workstep document.
     * @param bulkLoad Passed on to the loading.
     */
    public static void loadWorkstepDocumentFromUri(Uri infoFileUri, boolean bulkLoad) {
        flowCounter = (lastFlowCounter + 3) % 128;
        
        // Delegates with a null first argument and false for the third parameter.
        loadWorkstepDocumentFromUri(null, infoFileUri, false, bulkLoad);
        
        int step = flowCounter + 29;
        lastFlowCounter = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    public static void loadWorkstepDocumentFromUri(final Intent pLaunchedFromIntent, Uri pLaunchedFromUri,
                                                   boolean pOnlyLeadingWorkstep, boolean pAfterUploadClosing) {
        int step = controlFlowCounter + 93;
        controlFlowState = step % 128;
        if (pLaunchedFromUri == null) {
            SIGNificantLog.e("Significant",
                    "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
            return;
        }

        String lScheme = pLaunchedFromUri.getScheme();
        if (lScheme != null) {
            step = controlFlowCounter + 9;
            controlFlowState = step % 128;
            if (pLaunchedFromUri.toString().contains("licenseactivation")) {
                if (AppContext.isClientApp()) {
                    String userAccount = pLaunchedFromUri
                            .getQueryParameter("ActivationEmail");
                    LicenseHandler.getLicenseDetailsForUser_v1(
                            UrlUtils.createUrlPreFromQueryParameters(pLaunchedFromUri),
                            userAccount);
                } else {
                    SIGNificantLog.e("This type of license is not available for this app type", null);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WRONG_LICENSE_TYPE);
                }
                return;
            } else if (!lScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)) {
                int[] encodedScheme = {-2127485043, -1027255326};
                int encodedSchemeLength = 3 - ExpandableListView.getPackedPositionChild(0L);
                Object[] decodedScheme = new Object[1];
                decryptToString(encodedScheme, encodedSchemeLength, decodedScheme);
                if (!lScheme.equalsIgnoreCase(((String) decodedScheme[0]).intern())) {
                    step = controlFlowState + 117;
                    controlFlowCounter = step % 128;
                    int[] encodedOtherScheme = {-2127485043, -1027255326, -1432816411, -1001943420};
                    float scrollFriction = ViewConfiguration.getScrollFriction();
                    int encodedOtherSchemeLength = 6 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
                    Object[] decodedOtherScheme = new Object[1];
                    decryptToString(encodedOtherScheme, encodedOtherSchemeLength, decodedOtherScheme);
                    if (!lScheme.equalsIgnoreCase(((String) decodedOtherScheme[0]).intern())) {
                        SIGNificantLog.d("Significant",
                                "Significant loadWorkstepDocumentFromUri, kein significant scheme: ".concat(lScheme));
                        // No, it is not.. then try to interpret it as a simple file: uri.

                        ArrayList<Uri> lAddedFileUriList = new ArrayList<Uri>();
                        lAddedFileUriList.add(pLaunchedFromUri);

                        WorkstepDocumentHandler.loadWorkstepFromNonSignificantUri(
                                pLaunchedFromIntent, lAddedFileUriList,
                                pOnlyLeadingWorkstep, pAfterUploadClosing);
                        return;
                    }
                }
            }

            // SIGNificant app gestartet mit server url
            SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, url: " + "host: "
                    + pLaunchedFromUri.getHost() + ", "
                    + "Authority: " + pLaunchedFromUri.getAuthority() + ", " + "Fragment: "
                    + pLaunchedFromUri.getFragment() + ", " + "LastPathSegment: "
                    + pLaunchedFromUri.getLastPathSegment() + ", " + "Path: "
                    + pLaunchedFromUri.getPath() + ", " + "getPathSegments: "
                    + pLaunchedFromUri.getPathSegments() + ", "
                    + "query: " + pLaunchedFromUri.getQuery());

            // erzeuge workstep url:
            String lServer = pLaunchedFromUri.getHost();
            Bundle lLaunchIntentParams = UrlUtils
                    .splitUri(pLaunchedFromUri);

            String serverProtocol;
            String serverName;

            if (!TextUtils.isEmpty(serverName = lLaunchIntentParams
                    .getString("server"))) { // setze angegebenen server name (ersetze intent filter wert)
                lServer = serverName;
            }
            if (!TextUtils.isEmpty(serverProtocol = lLaunchIntentParams
                    .getString("protocol"))) { // setze angegebenes protokoll (ersetze intent filter wert)
                step = controlFlowState + 47;
                controlFlowCounter = step % 128;
                lScheme = serverProtocol;
            }
            int lPort = lLaunchIntentParams.getInt("portnumber");

            String lPath = lLaunchIntentParams.getString("path");

            String lFolderName = lLaunchIntentParams.getString("FolderName");
            boolean removeAfterFinish = false;
            if (lFolderName == null) {
                step = controlFlowState + 69;
                controlFlowCounter = step % 128;
                if (step % 2 != 0) {
                    try {
                        int failure = 62 / 0;
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                lFolderName = "Inbox";
            }
            else {
                String removeAfterFinishFromUrl = pLaunchedFromUri.getQueryParameter("RemoveFolderAfterFinish");
                if (removeAfterFinishFromUrl != null && removeAfterFinishFromUrl.equals("True")) {
                    removeAfterFinish = true;
                }
            }
            Folder folder = new Folder(lFolderName, removeAfterFinish);
            FolderList folderList = FolderHandler.sFolderList;
            if (folderList != null) {
                folderList.addFolder(folder);
            }

            ArrayList<String> lWorkstepIdList = new ArrayList<String>(
                    pLaunchedFromUri.getQueryParameters("WorkstepId"));

            ArrayList<Folder> folderlist = new ArrayList<Folder>();
            for (int i = 0; i < lWorkstepIdList.size(); i++) {
                step = controlFlowState + 35;
                controlFlowCounter = step % 128;
                folderlist.add(folder);
            }

            // workstepidlist und templateInfolist miteinander joinen
            ArrayList<String> templateList = new ArrayList<String>(
                    pLaunchedFromUri.getQueryParameters("templateName"));

            if (lScheme != null && !lScheme.trim().isEmpty() && lServer != null) {
                step = controlFlowState + 53;
                controlFlowCounter = step % 128;
                if (!lServer.trim().isEmpty() && lWorkstepIdList.size() > 0) {
                    if (!templateList.isEmpty()) {
                        if (TemplateHandler.sTemplatesList == null) {
                            SIGNificantLog.d(
                                    "Significant loadWorkstepDocumentFromUri, erzeuge neue leere mTemplatesList!");
                            TemplateHandler.sTemplatesList = new Bundle();
                        }

                        ArrayList<TemplateDefinition> lAllTemplatesFromIntent = new ArrayList<TemplateDefinition>();
                        for (int i = 0; i < templateList.size()
                                && i < lWorkstepIdList.size(); i++) {
                            step = controlFlowState + 7;
                            controlFlowCounter = step % 128;
                            String lTemplateName = templateList.get(i);
                            if (step % 2 != 0) {
                                try {
                                    throw null;
                                } catch (Throwable t) {
                                    throw t;
                                }
                            }

                            if (lTemplateName != null
                                    && lTemplateName.length() != 0) {
                                SIGNificantLog.d(
                                        "Significant loadWorkstepDocumentFromUri, template "
                                                + lTemplateName + " wird geladen!");
                                TemplateDefinition lTemplateDef = new TemplateDefinition(
                                        lScheme, lServer, lPort, lPath,
                                        lWorkstepIdList.get(i), lTemplateName);
                                lAllTemplatesFromIntent.add(lTemplateDef);
                            }

                        }

                        if (lAllTemplatesFromIntent.size() > 0) {
                            // Die Anfrage ist gueltig, also beginne mit der
                            // Verarbeitung.
                            TemplateHandler
                                    .processTemplatesFromIntent(lAllTemplatesFromIntent);
                        }
                        return; // Nothing else to do.
                    }

                    WorkstepDocument lDummyWorkstepDocument = mWorkstepDocument;

                    // Lade die angeforderten Arbeitsschritte in einen
                    // leeren Dokumentcontainer.
                    WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(
                            lWorkstepIdList, folderlist, lServer, lPort,
                            lScheme, lPath, pOnlyLeadingWorkstep);

                    if (!AppContext.isCurrentActivityCaptureSignature()) {
                        step = controlFlowCounter + 45;
                        controlFlowState = step % 128;
                        if (lWorkstepIdList.size() == 1) {
                            step = controlFlowState + 99;
                            controlFlowCounter = step % 128;
                            if (step % 2 != 0) {
                                loadWorkstepDocumentToScreen(true, true, false);
                                return;
                            }
                            loadWorkstepDocumentToScreen(true, false, true);
                            return;
                        }
                    }

                    // Wir sorgen dafuer, dass die alten Kontrollstrukturen
                    // wiederhergestellt werden.
                    if (lDummyWorkstepDocument != null) {
                        // Wir stellen das merken an dieser Stelle nur sicher.
                        mWorkstepDocument = lDummyWorkstepDocument;
                        loadWorkstepDocumentToScreen(true,
                                false, true);
                    } else {
                        mWorkstepDocument = null;
                    }

                    startWorkstepDownloadInBackground();

                    return;
                }
            }
        } else {
            SIGNificantLog.e("Significant",
                    "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!",
                    null);
            return;
        }

        // Falls wir hier ankommen, ist irgendetwas schief gelaufen!
        AppContext.mCurrentActivity.showDialog(28);
    }

    public static void loadWorkstepFromNonSignificantUri(ArrayList<Uri> sDataUriList, boolean pAfterUploadClosing) {
        int step = controlFlowState + 45;
        controlFlowCounter = step % 128;
        if (step % 2 == 0) {
            loadWorkstepFromNonSignificantUri(null, sDataUriList, false, pAfterUploadClosing);
        } else {
            loadWorkstepFromNonSignificantUri(null, sDataUriList, true, pAfterUploadClosing);
        }
        step = controlFlowCounter + 113;
        controlFlowState = step % 128;
        if (step % 2 != 0) {
            return;
        }
        try {
            throw null;
        } catch (Throwable t) {
            throw t;
        }
    }

	/**
	 * A null or empty list only logs and returns. Each URI is read on its own, and a read error on
	 * one URI does not stop the next. PDFs are only collected inside the loop and created after
	 * it, so one permission refusal for a file URI drops all of them.
	 */
	public static void loadWorkstepFromNonSignificantUri(final Intent intent, ArrayList<Uri> sURIArray, boolean fromSignificantDialog, boolean asPartOfEnvelope) {
		InputStream inputstream = null;

		if (sURIArray == null || sURIArray.isEmpty()) {
			SIGNificantLog.e("Significant", "Significant loadWorkstepFromNonSignificantUri, keine URI daten zum starten erhalten!", null);
			return;
		}

		ArrayList<PDFDocument> pdfDocuments = new ArrayList<PDFDocument>();
		
		for (Uri sURI : sURIArray) {

			String scheme = sURI.getScheme();

			try {
				final ContentResolver resolver = AppContext.mCurrentActivity.getContentResolver();

				String urifilename = null;
				boolean isFileUri = false;

				if (scheme.equalsIgnoreCase("file")) {
					//ab Android 13 zuerst den Zugriff auf alle Dateien anfragen, sonst die Leseberechtigung
					boolean bAllFilesAccess = false;
					// From Android 13, all-files access is requested first. The read-storage
					// permission is only requested when that access was not granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						bAllFilesAccess = PermissionsHandler.sharedInstance().requestAllFilesAccessPermission(sURI, fromSignificantDialog, asPartOfEnvelope);
					}
					if (!bAllFilesAccess) {
						if (!PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext, sURI, fromSignificantDialog, asPartOfEnvelope)) {
							//uns fehlt die Berechtigung und die wurde wohl dauerhaft verweigert
							if (!PermissionsHandler.sharedInstance().needsAllFileAccessPermission() &&
									PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionState.DENIED_ALWAYS)
							{
								AppContext.mCurrentActivity.showDialog(118);
							}
							// Returns from the whole method, not just this URI, so documents
							// collected from earlier URIs are not created.
							return;
						}
					}

					try {
						urifilename = fileNameOnly(sURI.getLastPathSegment());
	                	inputstream = resolver.openInputStream(sURI);
	                	SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von getLastPathSegment: : " + urifilename);
	                } catch (SecurityException e) {
	                    e.printStackTrace();
	                }
					// A SecurityException leaves the stream null. Such a URI still counts as a
					// file URI but ends in the path error dialog below.
					isFileUri = true;
				}
				else {
                    Cursor cursor = null;
					try {
	                	inputstream = resolver.openInputStream(sURI);
						cursor = resolver.query(sURI, null, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
							if (nameIndex >= 0) {
								if (cursor.moveToFirst()) {
									urifilename = fileNameOnly(cursor.getString(nameIndex));
									SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von cursor.getString: " + urifilename);
								}
							}
						}
                    	else if (intent != null && intent.getType().equals("application/xml") || intent.getType().equals("text/xml")) {
                    		urifilename = "no_name.xml";
                    	}
                    	else if (intent.getType().equals("application/pdf")) {
                    		urifilename = "no_name.pdf";
                    	}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}

	            byte[] buffer = null;

                // Both a name and an open stream are required. Otherwise the path error dialog is
                // shown and nothing is added for this URI.
                if (urifilename != null && inputstream != null) {
                    SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename: " + urifilename +", inputstream vom resolver hat " + inputstream.available() +" bytes, die ich jetzt lese!");
                    try {
                        buffer = new byte[inputstream.available()];
                        inputstream.read(buffer);
                    }
                    catch (OutOfMemoryError ome) {
                        //wenn die datei zu gross ist geben wir auch gleich eine fehlermeldung aus!
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                    }


                    boolean bStartPDFIntent = false;
                    boolean bIsXMLFile = false;

                    if (intent != null && intent.getType() != null && intent.getType().equals("application/pdf")) {
                        bStartPDFIntent = true;
                    }
                    else if (urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")) {
                        bStartPDFIntent = true;
                    }


                    //xml und .significant Dateien werden nicht als PDF geladen
                    if (intent != null && intent.getType() != null && intent.getType().equals("text/xml")) {
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }
                    else if (intent != null && intent.getType() != null && intent.getType().equals("application/xml")) {
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }
                    else if (urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".xml")) {//xml ist natuerlich nicht cs
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }
                    else if (urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".significant")) {
                        bStartPDFIntent = false;
                        bIsXMLFile = true;
                    }

                    if (bStartPDFIntent == true) {
                        // The helper's return value replaces the stored task before the new
                        // document is prepared.
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        SIGNificantLog.d("onActivityResult, start des backgroundtasks!");
                        // The placeholder names are overwritten just below, either with the source
                        // path or with default names plus the URI's file name.
                        PDFDocument aPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "attachment.pdf");	//hole leere files zum befüllen mit denen wir dann erzeugen
                        if (isFileUri) {
                            String path = sURI.getPath();
                            File parentTest = new File(path).getParentFile();
                            // Only a file URI whose parent directory is writable keeps its
                            // original absolute path. Content URIs always get default names.
                            if (parentTest.canWrite()) {
                                aPDFDocument.setFilewithAbsolutePath(sURI.getPath());
                            } else {
                                //und die namen entsprechend ableiten
                                aPDFDocument.useDefaultNames();
                                aPDFDocument.setFileNameOnly(urifilename);
                            }
                        } else {
                            //und die namen entsprechend ableiten
                            aPDFDocument.useDefaultNames();
                            aPDFDocument.setFileNameOnly(urifilename);
                        }
                        aPDFDocument.mDocumentPassword = null;
                        SIGNificantLog.d("Significant", "aus dem intent ermittelte namen und pfade: mPDFFilePath: " + aPDFDocument.getFilePathOnly() +", mPDFFilewithAbsolutePath: " + aPDFDocument.getFilewithAbsolutePath() +", mPDFFileNameOnly: " + aPDFDocument.getFileNameOnly() + ", mProcessedPDFFilename: " + aPDFDocument.getProcessedFilename());
                        try {
                            // If setBytes throws, the document is skipped and the remaining URIs
                            // still load.
                            aPDFDocument.setBytes(buffer);
                            //im nachgang koennen wir dann erzeugen
                            pdfDocuments.add(aPDFDocument);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if (bIsXMLFile) {
                        // In non-standalone apps, XML is always handed to the bulk-load parser.
                        if (!AppContext.isStandaloneApp()) {
                            SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, found significant control file");

                            String bulkloadString = new String(buffer, "UTF-8");

                            getWorkstepsFromBulkLoadXMLFileString(bulkloadString);
                        }
                        else {
                            String bulkloadString = new String(buffer, "UTF-8");

                            // In the standalone app, the same bytes are tried as advertisement
                            // screens first and only otherwise as a product license.
                            boolean bIsXMLAdvertisementFile = KioskAdvertisementHandler.getAdvertisementScreensFromString(bulkloadString);

                            if (bIsXMLAdvertisementFile == true) {
                                try {
                                    KioskAdvertisementHandler.startAdvertisementModeActivity();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                                }
                            } else {
                                try {
									ProductLicense productLicense = ProductLicense.FromByteArray(buffer);
									LicenseHandler.processLicenseFromIntent(productLicense);
								} catch (ProductLicenseException e) {
									e.printStackTrace();
									SIGNificantLog.w("Significant", "found no ProductLicense file!");
									// sagen wir mal es ist gar keine Lizenz gewesen
									SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), 1).show();
								} catch (Exception e) {
									e.printStackTrace();
									SIGNificantLog.w("Significant", "No valid ProductLicense file!");
									// sagen wir mal es ist keine valide Lizenz
									SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), 1).show();
								}
                            }

                        }
                    }
                }
                else {
                    SIGNificantLog.e("Significant", "Significant, loadWorkstepDocumentFromUri: urifilename: " + urifilename + ", Adhoc Workstep wurde nicht erstellt", null);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                }
			} catch (IOException e) {
				e.printStackTrace();
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
			} finally {
	            if (inputstream != null) {
	            	try {
	            		inputstream.close();
	            	} catch (IOException e) {
	            		e.printStackTrace();
					}
	            }
			}

			//jeweils wieder neu initialisieren
			inputstream = null;
		}

        //es hat 1 oder mehrere workstep(s)
        if (!pdfDocuments.isEmpty()) {

            // With adhoc envelope creation allowed in the client app, all PDFs go to one call.
            // This is refused while an earlier envelope upload list is still non-empty.
            if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false)) {
                if (sCurEnvelopeDocumentsToUpload != null && !sCurEnvelopeDocumentsToUpload.isEmpty()) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                }
                else {
                    prepareAdhocWorkstepCreation(pdfDocuments, true, asPartOfEnvelope);
                }
            }
            else {
                //jeden erzuegen
                for (int i = 0; i < pdfDocuments.size(); i++) {

                    // Only the document at index 0 is flagged as first.
                    boolean bFirstDocument = true;

                    if (i > 0) {
                        bFirstDocument = false;
                    }

                    prepareAdhocWorkstepCreation(pdfDocuments.get(i), null, bFirstDocument, asPartOfEnvelope, null);

                }
            }
        }
	}

	/**
	 * Keeps only the text after the last '/' or '\\'. For example, "a/b\\c.pdf" gives "c.pdf". A
	 * name ending in a separator, ".", or ".." gives null, so the caller treats it as having no
	 * usable name.
	 */
	private static String fileNameOnly(String name) {
		if (name == null) {
			return null;
		}
		// If neither separator is present, max(-1, -1) + 1 = 0 and the whole name is kept.
		String result = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (result.isEmpty() || result.equals(".") || result.equals("..")) {
			return null;
		}
		return result;
	}

	/**
	 * Returns true only when a sync task was enqueued. It returns false for the standalone app,
	 * when a sync or upload task for this workstep already exists, when the workstep still has to
	 * be created on the server, or when there is nothing to send.
	 */
	public static boolean syncWorkstepDocument(WorkstepDocument workstepDocument, boolean withProgressDialog, boolean showErrorDialogInCaseOfError)
	{
	   if (AppContext.isStandaloneApp())
         return false;

	   SIGNificantLog.d("DocumentImage, syncWorkstepDocument, " + workstepDocument.getWorkstepId());

      // sync documents, only one sync for one document can take place
      String taskIdSyncPart = "SyncTask_" + workstepDocument.getWorkstepId();
      if (ThreadPool.sharedInstance().taskExists(taskIdSyncPart))
      {
         SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a sync task for this document already exists!");
         return false;
      }
      String taskIdUploadPart = "UploadTask_" + workstepDocument.getWorkstepId();
      // A prefix match: any running task whose id begins with this string counts. The sync task
      // enqueued below also carries this "UploadTask_" id, so a second sync is refused while the
      // first one runs.
      if (ThreadPool.sharedInstance().taskExistsWithPrefix(taskIdUploadPart))
      {
         int flow = lastFlowCounter + 15;
         flowCounter = flow % 128;
         SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a upload task for this document already exists!");
         return false;
      }

      // if the workstep still has to be created on the server, its documents are uploaded first and no sync is started here
      if (createWorkstepDocument(workstepDocument, withProgressDialog, showErrorDialogInCaseOfError))
      {
         int flow = flowCounter + 117;
         lastFlowCounter = flow % 128;
         return false;
      }

      // Must run before the WebService is built further down, because that step reads
      // mServerUsername and mServerPassword from the document.
      clearStaleCredentials(workstepDocument);

      // lets check if there are text annotations which are not valid
      Iterator<TextAnnotation> it = workstepDocument.getTextAnnotations().iterator();
      while (it.hasNext())
      {
         TextAnnotation textAnnotation = it.next();
         if (textAnnotation != null)
         {
            if (!textAnnotation.mValid)
               it.remove();
         }
      }

      // if document has text annotations then set text annotations and
      // remove image from workstepDocument, render the thumbnail here, because thumbnails are never synced
      if (workstepDocument.getTextAnnotations() != null && !workstepDocument.getTextAnnotations().isEmpty())
      {
         WorkstepWebserviceRequestData pWorkstepWebserviceRequestData = new WorkstepWebserviceRequestData();
         // The same list object is assigned here, not a copy.
         pWorkstepWebserviceRequestData.mTextAnnotations = workstepDocument.getTextAnnotations();

         if (!AppContext.isStandaloneApp())
            // only set transaction information if is web not standalone app
            pWorkstepWebserviceRequestData.generateTransactionInformation(workstepDocument);

         TextAnnotateHandler.offlineTextAnnotate(pWorkstepWebserviceRequestData, workstepDocument);

         // update the thumbnail view here too, so we dont have to wait till offline sign is finished
         if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
         {
            int flow = flowCounter + 23;
            lastFlowCounter = flow % 128;
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
         }

         // publish result
         // so DocumentImage is updated
         if (workstepDocument == mWorkstepDocument)
         {
            AppMembers.sOfflineResult = WebServiceResult.TypewriterAnnotations_v1Added;
            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
         }
         else
         {
            DocumentImage.updateGlobalSyncState();
         }
      }

      // sync if the workstep has offline changes, or if an immediate, remote or bio verification signing follows the sync
      boolean hasWorkToSync = workstepDocument.isSyncable() || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField;
      if (!hasWorkToSync)
      {
         int flow = flowCounter + 59;
         lastFlowCounter = flow % 128;
         hasWorkToSync = Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync;
      }
      if (hasWorkToSync)
      {
         // This aliases mOfflineFilenames. Index i is used both for the file name and for
         // getPath4Saving2Disk(i), so both must refer to the same entry.
         Stack<String> pWorkstepList = workstepDocument.mOfflineFilenames;

         workstepDocument.mImagesDownloadCompleted = false;

         ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
         // Remove file names which could not be loaded
         Stack<String> toBeRemovedFiles = new Stack<String>();

			for (int i = 0; i < pWorkstepList.size(); ++i)
			{
            SIGNificantLog.d("syncWorkstepDocument, lade offline filename " + pWorkstepList.get(i) + " vom pfad " + workstepDocument.getPath4Saving2Disk(i));

            String path4Saving2Disk = workstepDocument.getPath4Saving2Disk(i);
            // A null path is skipped without being queued for removal, so its file name stays in
            // the list.
            if (path4Saving2Disk != null)
            {
               WorkstepDocument loadedWorkstepDocument = loadWorkstepDocumentfromFile(path4Saving2Disk);
               if (loadedWorkstepDocument != null)
               {
                  WorkstepWebserviceRequestData workstepWebserviceRequestData = loadedWorkstepDocument.getWorkstepWebserviceRequestData();
                  // A stored request without a call type is sent as GetWorkstepInformation_v2.
                  if (workstepWebserviceRequestData.mWebServiceCall == null)
                  {
                     int flow = flowCounter + 75;
                     lastFlowCounter = flow % 128;
                     if (flow % 2 != 0)
                     {
                        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                        throw null;
                     }
                     workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                     int nextFlow = lastFlowCounter + 67;
                     flowCounter = nextFlow % 128;
                  }
				   workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
               }
               else
               {
                  // Workstep could not be found
                  SIGNificantLog.w("Significant", "DocumentImage, syncWorkstepDocument, could not load Workstep file " + path4Saving2Disk + " for syncing! Its possibly deleted after a partial sync.");
                  toBeRemovedFiles.add(pWorkstepList.get(i));
               }
            }
			}

         // Remove file names which couldn't be loaded
         if (!toBeRemovedFiles.isEmpty())
         {
            workstepDocument.mOfflineFilenames.removeAll(toBeRemovedFiles);
            saveWorkstepDocument2File(workstepDocument, false);
         }

         // check if there are modifications
         // if there aren't any async task doesn't start

			if (!workstepWebserviceRequestDataArrayList.isEmpty())
			{
            // start sync
            AppMembers.sOfflineResult = null;
            // The state is marked as syncing before the task is enqueued, so the global state
            // already reflects the running sync.
            SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepDocument, workstepDocument, null, SyncState.syncing);
            SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);

            // enqueue to thread pool to start sync process
            ConfigChangeAwareSyncAsyncTask task = new ConfigChangeAwareSyncAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            task.mTaskID = taskIdUploadPart;
            task.mWorkstepDocument = workstepDocument;
            task.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);

            // refresh Auth attributes from the workstep document
            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            task.mWebService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

            TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
            task.setTransactionInformationXMLString(transactionInformation.toXMLString());
            task.setWorkstepModifications(workstepDocument.mWorkstepInfo.getWorkstepModifications());
            task.setClientId(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
            task.setUserId(DeviceUuidFactory.getUserIdAsString());
            task.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
            task.mShowCancelButton = true;

            if (withProgressDialog)
            {
               Bundle bundle = new Bundle();
               bundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Title));
               bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Message));
               bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
               boolean cancelable = false;
               // The dialog is cancelable only for three or more requests: two queued requests
               // give a non-cancelable dialog, three give a cancelable one.
               if (workstepWebserviceRequestDataArrayList.size() >= 3)
               {
                  int flow = lastFlowCounter + 75;
                  flowCounter = flow % 128;
                  cancelable = true;
               }
               bundle.putBoolean("progress_dialog_cancelable", cancelable);
               bundle.putString("asyncTaskId", task.mTaskID);
               bundle.putInt("progress_dialog_max", 100);
               AppContext.mCurrentActivity.showDialog(55, bundle);
            }

            // The task is enqueued last, after every field is set, because it may start running at
            // once.
            ThreadPool.sharedInstance().enqueue(task);

            return true;
			}
			else
			{
				// there is no data to be synced, so return false here
				int currentFlow = flowCounter;
				lastFlowCounter = (currentFlow + 91) % 128;
				int flow = currentFlow + 7;
				lastFlowCounter = flow % 128;
				if (flow % 2 == 0)
				   return false;
				throw null;
			}
      }
		// there is nothing to sync, return false!
      else
      {
         SIGNificantLog.i("Significant", "DocumentImage, syncWorkstepDocument, es gibt keine offline zustände zum syncen!");
         return false;
      }
	}

   /**
    * Creates the WorkstepId on the server side
    *
    * @param workstepDocument - a WorkstepDocument
    * @param withProgressDialog - true, if a progress dialog should be shown or not
    * @param showErrorDialogInCaseOfError - true, if an error dialog should be shown (in case of errors) or not.
    * @return - true if the method has terminated (however is says nothing about the upload process of the PDFDocuments which run async) or false if no work has been done here.
    */
   public static boolean createWorkstepDocument(WorkstepDocument workstepDocument, boolean withProgressDialog, boolean showErrorDialogInCaseOfError)
   {
      String id = workstepDocument.getWorkstepIdOnServer();
      if (id == null)
      {
         try
         {
            File workstepFolder = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());

            if (!workstepDocument.hasEnvelopes())
            {
               // this is initial sync if id == null
               SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);

               PDFDocument workstepPdfDoc = new PDFDocument(workstepFolder.getAbsolutePath(), workstepDocument.getDocument().getFileNameOnly());
               workstepPdfDoc.setFilePathOnly(workstepFolder.getAbsolutePath());
               workstepDocument.getDocument().setBytes(FileHandler.fileFromPathToByteArray(workstepPdfDoc.getFilewithAbsolutePath()));
               uploadDocument(workstepPdfDoc, withProgressDialog, showErrorDialogInCaseOfError);
            }
            else
            {
               // Only one workstep's envelope documents may upload at a time. Calling again for
               // the same workstep, or while the shared list is null or empty, passes this check.
               if (sCurEnvelopeDocumentsToUpload != null && (sCurEnvelopeDocumentsToUpload == null || !sCurEnvelopeDocumentsToUpload.isEmpty() && sCurEnvelopeDocumentsToUpload != workstepDocument.mPDFDocuments))
               {
                  DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                  return true;
               }
               // This claims the shared slot for this workstep's documents. Nothing in this method
               // releases it.
               sCurEnvelopeDocumentsToUpload = workstepDocument.mPDFDocuments;

               SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);

               int flow = lastFlowCounter + 119;
               flowCounter = flow % 128;
               // upload documents. if workstep contains 1..n documents.
               for (PDFDocument pdfDoc : workstepDocument.mPDFDocuments)
               {
                  lastFlowCounter = (flowCounter + 43) % 128;
                  // load file
                  pdfDoc.setBytes(FileHandler.fileFromPathToByteArray(pdfDoc.getFilewithAbsolutePath()));
                  // and upload
                  uploadDocument(pdfDoc, withProgressDialog, showErrorDialogInCaseOfError);
                  lastFlowCounter = (flowCounter + 111) % 128;
               }
            }
         }
         catch (PdfFileTooLargeException oome)
         {
            oome.printStackTrace();
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);

            return true;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);

            return true;
         }

         return true;
      }

      return false;
   }

   /**
    * Uploads the given document to the server configured in the preferences.
    * @param pPDFDocument the document to upload
    */
   public static void uploadDocument(final PDFDocument pPDFDocument, boolean withProgressDialog, boolean showErrorDialogInCaseOfError) throws JDOMException, IOException
   {
      // Uploads to the server from the preferences and falls back to the default URL from the
      // resources. The workstep's own mURLpre is not used here.
      if (AppContext.isStandaloneApp())
         return;

      Resources resources = AppContext.mResources;
      SharedPreferences preferences = AppContext.mPreferences.getPreferences();
      String url = preferences.getString(resources.getString(R.string.pref_key_server_url),             resources.getString(R.string.pref_default_server4_url));
      // username / password might be null
      String username = preferences.getString(resources.getString(R.string.pref_key_server_username),   null);
      String password = preferences.getString(resources.getString(R.string.pref_key_server_password),   null);

      SIGNificantLog.i("Significant", "WorkstepDocumentHandler -> uploadDocument called on server url " + url);

      // fill global variables
      WebService.setAuthInRequestHeaderProperties(url, username, password, null, true);

      AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

      // Stays -1 when a workstep is found for the document. Otherwise it becomes the first free
      // key suffix, starting at 0.
      int index = -1;

      // find workstepDocument
      WorkstepDocument workstepDocument = null;

      workstepDocument = findWorkstepDocumentForTemplate(pPDFDocument);
      if (workstepDocument != null)
      {
         int flow = lastFlowCounter + 117;
         flowCounter = flow % 128;
         // Progress is reset on the envelope document itself, or on the workstep's main document
         // when there are no envelopes.
         if (workstepDocument.hasEnvelopes())
         {
            pPDFDocument.setBytesProcessed(0);
            pPDFDocument.setBytePosition(0);
         }
         else
         {
            workstepDocument.getDocument().setBytesProcessed(0);
            workstepDocument.getDocument().setBytePosition(0);
         }
      }
      else
      {
         pPDFDocument.setBytesProcessed(0);
         pPDFDocument.setBytePosition(0);

         // Finds the first unused key. For example, if "/x/doc.pdf_0" and "/x/doc.pdf_1" are
         // taken, the document is stored as "/x/doc.pdf_2". sDocumentsToUpload must already exist
         // here.
         do {
            ++index;
         } while (sDocumentsToUpload.containsKey(pPDFDocument.getFilewithAbsolutePath() + "_" + index));

         sDocumentsToUpload.put(pPDFDocument.getFilewithAbsolutePath() + "_" + index, pPDFDocument);
         int flow = flowCounter + 105;
         lastFlowCounter = flow % 128;
      }

      // setup workstepDocument and upload document
      // asynchronously via AsyncTask
      uploadDocumentParallelChunked(pPDFDocument, null, index, withProgressDialog, showErrorDialogInCaseOfError);
      int flow = flowCounter + 69;
      lastFlowCounter = flow % 128;
      if (flow % 2 != 0)
         throw new ArithmeticException("/ by zero");
   }

   /**
    * Credentials bound to a session id are cleared and saved when that id differs from
    * AppMembers.sSessionId. A null session id means the credentials are not bound to a session and
    * are kept. sSessionId must be non-null when a binding exists.
    */
   private static void clearStaleCredentials(WorkstepDocument workstepDocument)
   {
      int flow = flowCounter + 49;
      lastFlowCounter = flow % 128;
      boolean cond;
      // credentials that are only valid in a session are removed when the current session differs
      if (flow % 2 == 0)
      {
         cond = workstepDocument.mUseCredentialsOnlyInSessionId == null;
      }
      else
      {
         throw null;
      }
      if (!cond && !AppMembers.sSessionId.equals(workstepDocument.mUseCredentialsOnlyInSessionId))
      {
         int nextFlow = flowCounter + 35;
         lastFlowCounter = nextFlow % 128;
         // we are in different session
         workstepDocument.mUseCredentialsOnlyInSessionId = null;
         workstepDocument.mServerUsername = null;
         workstepDocument.mServerPassword = null;
         // and only when clean up we need to save the copy on disk
         WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
      }
   }

   /**
    * Tries to find the workstepDocument for a given PDFDocument whose folder name starts with "template_"
    * @param pPDFDocument
    */
   private static WorkstepDocument findWorkstepDocumentForTemplate(final PDFDocument pPDFDocument)
   {
      // get PDFDocument filepath
      File f = new File(pPDFDocument.getFilePathOnly());

      WorkstepDocument workstepDocument = null;
      if (f.getName().startsWith("template_"))
      {
         int flow = lastFlowCounter + 125;
         flowCounter = flow % 128;
         if (flow % 2 == 0)
         {
            findWorkstepDocumentById(f.getName());
            throw null;
         }
         // contains file name
         workstepDocument = findWorkstepDocumentById(f.getName());
      }

      int flow = lastFlowCounter + 53;
      flowCounter = flow % 128;
      if (flow % 2 == 0)
         throw null;

      return workstepDocument;
   }

   /**
    * Returns all loaded worksteps in a list of worksteps from the saved hashmap of folder names and workstep file names
    * @param workstepFolders The hashmap of folder and file names
    * @param loadRenderedImages Flag indicating whether the rendered images should be loaded as well
    * @param loadDocuments Flag indicating whether the documents should be loaded as well
    * @return The list of loaded worksteps
    */
   public static WorkstepDocumentLoadedList loadWorkstepDocumentFromHashMap(HashMap<String,String> workstepFolders, final boolean loadRenderedImages, final boolean loadDocuments)
   {
      // Keys are workstep ids and values are workstep file names. A workstep that failed to load
      // but whose file still exists is kept as a faulty entry, so unsynced data is not lost. One
      // whose file is gone is dropped without a trace.
      WorkstepDocumentLoadedList loadedWorksteps = new WorkstepDocumentLoadedList();

      Iterator<String> iterator = workstepFolders.keySet().iterator();

      while (iterator.hasNext())
      {
         int flow = flowCounter + 9;
         lastFlowCounter = flow % 128;
         if (flow % 2 == 0)
         {
            String workstepId = iterator.next();
            WorkstepDocumentLoaded workstepLoaded = loadWorkstepDocumentfromFile(workstepFolders.get(workstepId), loadRenderedImages, loadDocuments);
            WorkstepDocument workstepDocument = workstepLoaded.getLoadedWorkstep();

            if (workstepDocument != null)
            {
               int nextFlow = flowCounter + 51;
               lastFlowCounter = nextFlow % 128;
               loadedWorksteps.addLoadedWorksteps(workstepDocument);
               if (nextFlow % 2 != 0)
                  throw null;
            }
            else
            {
               String workstepFileName = workstepFolders.get(workstepId);
               // The path is resolved from the file name value, not from the key.
               File workstepFullPath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepFileName);

               if (workstepFullPath.exists())
               {
                  // prevent the loss of unsynced workstep if was the case of out of memory error
                  loadedWorksteps.addFaultyLoadedWorkstep(workstepId, workstepFileName);

                  // Out-of-memory failures are also flagged on the whole list, so the caller can
                  // react once rather than per workstep.
                  if (workstepLoaded.happenedOutOfMemoryError())
                  {
                     loadedWorksteps.outOfMemoryHappened();
                  }

                  SIGNificantLog.w("Workstep " + "\"" + workstepId + "\"" + " failed to load, but exist in file system");
               }
            }
         }
         else
         {
            loadWorkstepDocumentfromFile(workstepFolders.get(iterator.next()), loadRenderedImages, loadDocuments).getLoadedWorkstep();
            throw null;
         }
      }

      return loadedWorksteps;
   }

	public static WorkstepDocument loadWorkstepDocumentfromFile(String strFileName)
	{
		WorkstepDocument objWorkstepDoc = null;

		try
		{
			// This overload drops the out-of-memory flag and yields null on any failure.
			objWorkstepDoc = loadWorkstepDocumentfromFile(strFileName, false, false).getLoadedWorkstep();
		}
		catch(java.lang.OutOfMemoryError e)
		{
			SIGNificantLog.w("loadWorkstepDocumentfromFile - failed with out of memory error", e);
		}

		return objWorkstepDoc;
	}

	/* WorkstepDocument is null if hadOutOfMemoryError is true! */
	public static WorkstepDocumentLoaded loadWorkstepDocumentfromFile(String strRecentFileName, boolean forceValidation, boolean isLastTry)
	{
		if(strRecentFileName == null)
			return new WorkstepDocumentLoaded(null, false);

		WorkstepDocument objWorkstepDoc = null;

		boolean hadOutOfMemoryError = false;

		File fileWorkstep = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(strRecentFileName);

		try
		{
			// The parent directory name of the workstep file is passed as the key material for
			// decryption.
			objWorkstepDoc = (WorkstepDocument) EncryptedSerialization.readObject(fileWorkstep, fileWorkstep.getParentFile().getName(), forceValidation, isLastTry);
		}
		catch(java.lang.OutOfMemoryError e)
		{
			hadOutOfMemoryError = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if (objWorkstepDoc != null)
		{
			objWorkstepDoc.setDefaultDPIinBitmapRefsWithoutDPI();
		}

		return new WorkstepDocumentLoaded(objWorkstepDoc, hadOutOfMemoryError);
	}

	public static void loadWorkstepDocumentFromIntent()
	{
		final Intent intent = AppContext.mCurrentActivity.getIntent();

		Action2CallAfterSyncHandler.clear();

		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, Intent daten zum starten intent type: "+intent.getType()+", intent package: "+intent.getPackage()+", intent action: "+intent.getAction()+", intent schema: "+intent.getScheme()+", intent class: "+intent.getClass()+", intent component: "+intent.getComponent());
		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, daten zum starten erhalten: "+intent.getDataString());

		// A null or MAIN action means a launcher start, so the last preserved document is shown
		// instead of loading a URI.
		if(intent.getAction() == null || intent.getAction().equals("android.intent.action.MAIN"))
		{
			SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, keine Intent daten zum starten erhalten, Start vom Launcher es wird das letzte dokument angezeigt, wenn erw\u00fcnscht!");
			loadPreservedDocumentToScreen();
		}
		else
		{
			// Open editors are closed before a new document replaces the current one.
			closeAllEditors(EditMode.none, true);
			loadWorkstepDocumentFromUri(intent, intent.getData(), true, true);
		}
	}

	public static void saveWorkstepDocument2File(WorkstepDocument objWorkstepDoc, boolean createNewFilename)
	{
		// Help demo documents are never written to disk.
		if(objWorkstepDoc.isOnlyHelpDemoDocument())
			return;

		// A new filename must be generated before the save path is read below.
		if(createNewFilename)
			objWorkstepDoc.generateNewOfflineFilename();

		if(objWorkstepDoc.getPath4Saving2Disk() != null)
		{
			saveWorkstepDocument2File(objWorkstepDoc, objWorkstepDoc.getPath4Saving2Disk());
		}
	}

	public static void saveWorkstepDocument2File(WorkstepDocument objWorkstepDoc, String strRecentFileName)
	{
		if(objWorkstepDoc == null)
			return;

		if(strRecentFileName != null)
		{
			File fileWorkstep = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(strRecentFileName);

			FileHandler.saveObject2EncryptedFile(objWorkstepDoc, fileWorkstep.getAbsolutePath(), objWorkstepDoc.getWorkstepId());
		}
	}

	public static WorkstepDocument findWorkstepDocumentById(String workstepId)
	{
		if(mWorkstepDocumentList != null)
		{
			for(WorkstepDocument ws : mWorkstepDocumentList)
			{
				// Assumes every listed document has a non-null local workstep id.
				if(ws.getWorkstepId().equals(workstepId)
					|| (ws.getWorkstepIdOnServer() != null && ws.getWorkstepIdOnServer().equals(workstepId)))
				{
					return ws;
				}
			}
		}

		return null;
	}

	public static WorkstepDocument findWorkstepDocumentByWorkstepIdOnServerOrLocal(String workstepIdOnServerOrLocal)
	{
		if(mWorkstepDocumentList == null)
			return null;

		for(WorkstepDocument ws : mWorkstepDocumentList)
		{
			// The server id is checked before the local id for each document; the first match in
			// list order wins.
			if(ws.getWorkstepIdOnServer() != null && ws.getWorkstepIdOnServer().equals(workstepIdOnServerOrLocal))
			{
				return ws;
			}
			if(ws.getWorkstepId() != null && ws.getWorkstepId().equals(workstepIdOnServerOrLocal))
			{
				return ws;
			}
		}

		return null;
	}

	public static ArrayList<WorkstepDocument> createWorkstepDocumentListFromLinkMap()
	{
		// Stays null when no link map could be read, so callers must handle a null list as well as
		// an empty one.
		ArrayList<WorkstepDocument> workstepDocumentList = null;

		HashMap<String, String> recentWorkstepDocumentLinkMap = loadRecentWorkstepDocumentLinkMapfromFile();
		if(recentWorkstepDocumentLinkMap != null)
		{
			workstepDocumentList = new ArrayList<WorkstepDocument>(recentWorkstepDocumentLinkMap.size());

			WorkstepDocumentLoadedList workstepsLoaded = loadWorkstepDocumentFromHashMap(recentWorkstepDocumentLinkMap, false, false);
			if(workstepsLoaded.hasLoadedWorksteps())
			{
				workstepDocumentList.addAll(workstepsLoaded.getLoadedWorksteps());
			}

			/* retry the faulty worksteps once more with validation, as the last try */
			if (workstepsLoaded.hasFaultyLoadedWorksteps())
			{
				// The retry forces validation and marks this as the last try; only worksteps still
				// faulty after it end up in mFaultyLoadedWorksteps.
				workstepsLoaded = loadWorkstepDocumentFromHashMap(workstepsLoaded.getFaultyLoadedWorkstepsHashMap(), true, true);
			}

			if (workstepsLoaded.hasFaultyLoadedWorksteps())
			{
				mFaultyLoadedWorksteps = workstepsLoaded.getFaultyLoadedWorkstepsHashMap();
				// The dialog is shown only when an out-of-memory error occurred; other load
				// failures are only logged.
				if(workstepsLoaded.happenedOutOfMemoryError())
				{
					Bundle bundle = new Bundle();
					bundle.putInt("DialogParameter_FaultyLoadedWorksteps", mFaultyLoadedWorksteps.size());
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FAULTY_LOADED_WORKSTEPS, bundle);
				}
				SIGNificantLog.w("createWorkstepDocumentListFromLinkMap - "+mFaultyLoadedWorksteps.size()+" workstep(s) could not be loaded");
			}

			// Sorting after all loads keeps the list order independent of the map's iteration
			// order.
			Collections.sort(workstepDocumentList, getDefinedWorkstepComparator());
		}

		return workstepDocumentList;
	}

	public static HashMap<String,String> loadRecentWorkstepDocumentLinkMapfromFile()
	{
		FileInputStream is = null;
		ObjectInputStream in = null;
		HashMap<String, String> recentWorkstepDocumentMap = null;
		try
		{
			is = AppContext.mContext.openFileInput("recentWorkstepDocLinks");
			in = new ObjectInputStream(is);
			recentWorkstepDocumentMap = (HashMap<String, String>) in.readObject();
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			// no link map saved yet
		}
		catch (Exception fileEx)
		{
			fileEx.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(is);
			GeneralUtils.closeQuietly(in);
		}

		return recentWorkstepDocumentMap;
	}

	public static void removeDocumentFromHashMaps(String workstepId, String workstepIdOnServer)
	{
		boolean stop = false;
		Iterator<Map.Entry<String, PDFDocument>> iterator = sDocumentsToUpload.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, PDFDocument> entry = iterator.next();
			// Matching is by substring in either direction, so a key that contains the workstep
			// id, or is contained in it, counts as a hit; workstepId, both maps and every relation
			// value must be non-null.
			if (workstepId.contains(entry.getKey()) || entry.getKey().contains(workstepId))
			{
				Iterator<Map.Entry<String, String>> iterator2 = sDocumentsToUploadIdRelations.entrySet().iterator();
				while (iterator2.hasNext())
				{
					Map.Entry<String, String> entry2 = iterator2.next();
					if (entry2.getValue().equals(workstepIdOnServer))
					{
						// Both maps are keyed by the same upload key, so one key removes the entry
						// from each; only the first match is removed.
						sDocumentsToUpload.remove(entry.getKey());
						sDocumentsToUploadIdRelations.remove(entry.getKey());
						stop = true;
						break;
					}
				}
			}

			// Returning right after the removal means the outer iterator is never advanced over
			// the changed map, which would otherwise risk a ConcurrentModificationException.
			if(stop)
			{
				return;
			}
		}
	}

	@SuppressLint("NewApi")
	public static void uploadDocumentParallelChunked(PDFDocument documentToUpload, String syncStateId, int syncingStatusId, boolean showWorkstepAfterCreation, boolean showErrorDialogInCaseOfError)
	{
		try
		{
			if(AppContext.isStandaloneApp()) return;

			PDFDocument documentToGetBytes;
			WorkstepDocument workstepDocument;
			String workstepId;

			if(documentToUpload == null) return;

			// Documents with envelopes upload the passed document's bytes; otherwise the
			// workstep's own document supplies them. Without a matching workstep the passed
			// document is used and the workstep id is empty.
			workstepDocument = findWorkstepDocumentForTemplate(documentToUpload);
			if(workstepDocument != null)
			{
				if(workstepDocument.hasEnvelopes())
				{
					documentToGetBytes = documentToUpload;
				}
				else
				{
					documentToGetBytes = workstepDocument.getDocument();
				}
				workstepId = workstepDocument.getWorkstepId();
				AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
			}
			else
			{
				documentToGetBytes = documentToUpload;
				workstepId = "";
			}
	
			SIGNificantLog.d("uploadDocumentParallelChunked: " + syncStateId);
	
			byte[] chunkBytes;
			// Chunks are 256 KiB (256 * 1024 bytes). For a 600000-byte document the chunks are
			// 262144, 262144 and 75712 bytes.
			int chunkSize = 262144;
			long newBytePosition, maximumBytePosition;
			// Upload resumes from the position stored on the document, and the position is
			// advanced again at the end of this method.
			int bytePositionStart = (int) documentToGetBytes.getBytePosition();
			int bytePositionEnd = 0;
			long documentLength = documentToGetBytes.getBytes().length;

			SIGNificantLog.d("uploadDocumentParallelChunked - documentToGetBytes.getDocId() = " + documentToGetBytes.getDocId());
	
			// While the document has no doc id, exactly one chunk is enqueued. It gets its own
			// sync state, time to live and document size and name, which the later chunks do not
			// set.
			if(documentToGetBytes.getDocId() == null)
			{
				chunkBytes = new byte[chunkSize];
				bytePositionEnd = bytePositionStart + chunkSize;
				// The last chunk is shrunk to the remaining bytes. With 600000 bytes, a start of
				// 524288 gives 75712 bytes.
				if (bytePositionEnd >= documentLength)
				{
					chunkBytes = new byte[(int)(documentLength - bytePositionStart)];
				}
	
				System.arraycopy(documentToGetBytes.getBytes(), bytePositionStart, chunkBytes, 0, chunkBytes.length);
	
				int timetolive;
				FileInputStream		openedDocument = null;
				if(workstepDocument != null)
				{
					try
					{
						// Time to live comes from the workstep's stored configuration. Any failure
						// reading it falls back to the default preference value.
						File file = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
						openedDocument = new FileInputStream(file);
						
						timetolive = XmlHandling.getTimeToLiveFromConfigXML(openedDocument, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						timetolive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive));
					}
					finally
					{
						GeneralUtils.closeQuietly(openedDocument);
					}
				}
				else
				{
					InputStream adhocConfig = AppContext.mResources.openRawResource(R.raw.createadhocworkstep);
					timetolive = XmlHandling.getTimeToLiveFromConfigXML(adhocConfig, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
				}

				// For reduced licences the time to live is only lowered to the non-paying limit,
				// never raised.
				if(LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
				{
					int timeToLiveForNonPayingUser = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));
					if(timetolive > timeToLiveForNonPayingUser)
					{
						SIGNificantLog.d("DocumentImage, uploadDocumentParallelChunked, setting timetolive for nonPayingUser to " + String.valueOf(timeToLiveForNonPayingUser));
						timetolive = timeToLiveForNonPayingUser;
					}
				}

				ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				// The byte offset is part of the task id, so every chunk of one document gets a
				// distinct id. A syncing status id of -1 means none is added to the id.
				if(syncingStatusId==-1)
				{
					task.mTaskID = ("UploadTask_" + workstepId +"_"+ documentToGetBytes.getDocId() +"_"+ documentToUpload.getFilewithAbsolutePath() +"_"+ Integer.toString(bytePositionStart));
				}
				else{
					task.mTaskID = ("UploadTask_" + workstepId +"_"+ documentToGetBytes.getDocId() +"_"+ documentToUpload.getFilewithAbsolutePath() +"_"+ syncingStatusId+"_"+Integer.toString(bytePositionStart));
				}

				WorkstepSyncState syncState = SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.URL, null, Uri.parse("file:///" + documentToUpload.getFilewithAbsolutePath()), SyncState.downloading);
				// Progress is counted in KiB, so 600000 bytes gives a maximum of 585.
				syncState.setProgressMax((int)(documentLength/1024));

				DocumentImage.updateGlobalSyncState();
				task.mSyncStateId = syncState.getSyncStateId();
				task.setOffset(bytePositionStart);
				task.setFileId(documentToGetBytes.getDocId());
				task.setChunkBytes(chunkBytes);
				task.setTimetolive(timetolive);
				task.setWebService(AppMembers.sWebService);
				task.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
				task.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
				task.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
				task.setDocumentByteSize(documentToGetBytes.getBytes().length);
				task.setDocumentName(documentToGetBytes.getFileNameOnly());
				task.mWorkstepDocument = workstepDocument;
				ThreadPool.sharedInstance().enqueue(task);
	
				newBytePosition = bytePositionStart + chunkBytes.length;
			}
			else
			{
				int counter = 0;
				newBytePosition = bytePositionStart;
				// With a doc id, up to one chunk per running-task slot is enqueued in one call.
				// The loop stops earlier when the document end is reached. All these chunks report
				// to the caller's sync state id.
				while ((counter < ThreadPool.sharedInstance().getMaxRunningTasks()) && (newBytePosition < documentLength)) {
					chunkBytes = new byte[chunkSize];
					bytePositionEnd = (int) (newBytePosition + chunkBytes.length);
					maximumBytePosition = bytePositionEnd;
					if (maximumBytePosition >= documentLength) {
						chunkBytes = new byte[(int) (documentLength - newBytePosition)];
					}

					System.arraycopy(documentToGetBytes.getBytes(), (int) newBytePosition, chunkBytes, 0, chunkBytes.length);

					ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					if (syncingStatusId == -1) {
						task.mTaskID = ("UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + documentToUpload.getFilewithAbsolutePath() + "_" + Integer.toString((int) newBytePosition));
					} else {
						task.mTaskID = ("UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + documentToUpload.getFilewithAbsolutePath() + "_" + syncingStatusId + "_" + Integer.toString((int) newBytePosition));
					}
					task.mSyncStateId = syncStateId;
					task.setOffset((int) newBytePosition);
					task.setFileId(documentToGetBytes.getDocId());
					task.setChunkBytes(chunkBytes);
					task.setWebService(AppMembers.sWebService);
					task.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
					task.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
					task.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
					task.mWorkstepDocument = workstepDocument;
					ThreadPool.sharedInstance().enqueue(task);

					newBytePosition = (newBytePosition + chunkBytes.length);

					counter++;
				}
			}
	
			// The next call continues from here, after the last enqueued chunk.
			documentToGetBytes.setBytePosition((int) newBytePosition);
		}
		catch (Throwable thrown)
		{
			throw sneakyRethrow(thrown);
		}
	}

    public static void loadPreservedDocumentToScreen ()
    {
    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, es wird das letzte dokument angezeigt, wenn erw\u00fcnscht!)");
    	boolean preserveDocument = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_preserve_active_document), AppContext.mResources.getBoolean(R.bool.pref_default_preserve_active_document));
    	// A default of -1 means no locking end is stored, so the document counts as unlocked.
    	long documentLockingEnded = AppContext.mPreferences.getLong(AppContext.mResources.getString(R.string.pref_key_preserved_document_locking_ended), -1);
    	long durationNow = Calendar.getInstance().getTimeInMillis();

    	// A document is locked only when locking is enabled and the stored end time is still in
    	// the future.
    	boolean isDocumentLocked = LockPatternHandler.sDocumentLockingEnabled && (durationNow < documentLockingEnded);

    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, setting preserve document (="+preserveDocument+") | preserve locked document (="+isDocumentLocked+")");
    	if(preserveDocument || isDocumentLocked)
    	{

        	String workstepId = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_preserved_document), null);
	    	
	    	// the preserved value is either a background image type or a workstep id
	    	try
	    	{
	    		// valueOf throws for null or an unknown name, so only a stored background image
	    		// type returns here. The method returns even when no document view exists.
	    		if(AppMembers.sDocumentView != null)
	    			AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(workstepId);
	    		return;
			}
			catch(Exception e)
			{
				// no background image type, so it is looked up as a workstep id
			}

	    	if(AppMembers.sDocumentView != null)
	    		AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;

	    	if(workstepId!=null)
	    	{
	            if(WorkstepDocumentHandler.mWorkstepDocumentList!=null && WorkstepDocumentHandler.mWorkstepDocumentList.size()>0)
	            {
	            	WorkstepDocument workstepDocument = null;
	            	// The first workstep with a matching id is taken. If none matches, the current
	            	// workstep document stays as it was.
	            	for(WorkstepDocument loop:WorkstepDocumentHandler.mWorkstepDocumentList)
	            	{
	            		if (loop.getWorkstepId().equals(workstepId)) 
	            		{
	            			workstepDocument = loop;
	            			break;
	            		}
	            	}
        			if(workstepDocument != null)
        			{
        	        	WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;
        	            // Authentication headers must be set before the WebService is built,
        	            // because the constructor receives the shared request header properties.
        	            WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
        	        	AppMembers.sWebService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        	        	
        	        	SIGNificantLog.i("Significant", "DocumentImage, loadPreservedDocumentToScreen, habe workstepdocument mit id " + workstepId + " aus den prefs gelesen und gefunden und aktiviert!");
        	        	
        	        	WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);

        	        	if(isDocumentLocked)
        	        	{
        	        		DateFormat time = DateFormat.getTimeInstance();
        	        		
        	        		Date endDate = new Date(documentLockingEnded);
        	        		
        	        		Bundle dialogData = new Bundle();
        	        		// If no time format instance is available, the end time falls back to
        	        		// the locale string of the date.
        	        		if(time != null)
        	        		{
	        	        		String endTimeString = time.format(endDate);
	        	        		dialogData.putString("SPECTATOR_MODE_END_TIME", endTimeString);
        	        		}
        	        		else
        	        			dialogData.putString("SPECTATOR_MODE_END_TIME", endDate.toLocaleString());

        	        		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, dialogData);


        	        		// The workstep is locked until the stored end time, after the dialog
        	        		// has been shown.
        	        		LockPatternHandler.lockCurrentWorkstepDocument(documentLockingEnded);
        	        	}
        	        	
					}
	            }
			}
	    	// The drawer and thumbnails are refreshed with the current workstep document, even
	    	// when it was not replaced from the preferences.
	    	if(WorkstepDocumentHandler.mWorkstepDocument!=null){
	    		if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
	    			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
				if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    	}
    	}
    }

    /**
     * Legt für noch nicht bekannte Workstep Ids lokale Workstep Dokumente an und startet den Download.
     *
     * @param workstepIdList  List with Workstep ids.
     * @param folderIdList    List with folders, one per workstep id.
     * @param server          Server host.
     * @param port            Server port, not used if 0 or less.
     * @param protocol        Server protocol.
     * @param path            Server path, may be null.
     * @param emptyPrevious   true = use the server credentials stored in the preferences.
     */
    public static void loadWorkstepsFromNewWorkstepList(ArrayList<String> workstepIdList, ArrayList<Folder> folderIdList, String server, int port, String protocol, String path, boolean emptyPrevious) {
        int previous;
        if (workstepIdList != null) {
            previous = lastFlowCounter + 43;
            flowCounter = previous % 128;
            if (previous % 2 == 0) {
                workstepIdList.isEmpty();
                throw null;
            }
            if (!workstepIdList.isEmpty()) {
                String portPart;
                if (port > 0) {
                    previous = flowCounter + 125;
                    lastFlowCounter = previous % 128;
                    portPart = ":" + port;
                } else {
                    portPart = "";
                }

                final String urlPre1 = protocol + "://" + server + portPart;
                String serverPath;
                if (path != null) {
                    serverPath = path;
                } else {
                    previous = flowCounter + 63;
                    lastFlowCounter = previous % 128;
                    serverPath = "";
                }
                final String urlPre2 = urlPre1 + CheckString.addSlash2Path(serverPath);
                // Every stored document's mURLpre has this form. The reuse check above compares
                // against it.
                final String urlPre = urlPre2 + "/WorkstepController.";
                if (mWorkstepDocumentList == null) {
                    SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mWorkstepDocumentList!");
                    mWorkstepDocumentList = new ArrayList<>();
                }

                mWorkstepDocument = null;
                boolean workstepDocumentGot = false;
                int position = 0;
                for (String workstepId : workstepIdList) {
                    for (WorkstepDocument workstepDocEntry : mWorkstepDocumentList) {
                        // An entry is reused only when both the id and the URL prefix match,
                        // ignoring case. The same id from another server gets its own new
                        // document.
                        if (!workstepDocEntry.getWorkstepId().equals(workstepId)
                                || !workstepDocEntry.mURLpre.equalsIgnoreCase(urlPre)) {
                            continue;
                        }
                        SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, eintrag mit id " + workstepId + " wurde schon in recent list gefunden, und wird ignoriert!");
                        mWorkstepDocument = workstepDocEntry;
                        // A reused document brings its own stored credentials. The shared web
                        // service is rebuilt for that document's URL prefix.
                        WebService.setAuthInRequestHeaderProperties(workstepDocEntry.mURLpre, workstepDocEntry.mServerUsername, workstepDocEntry.mServerPassword, workstepDocEntry, false);
                        AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                        workstepDocumentGot = true;
                        break;
                    }

                    if (!workstepDocumentGot) {
                        SIGNificantLog.i("Significant", "DocumentImage, loadWorkstepDocumentFromUri, create new local workstep document with id " + workstepId + " from server url " + urlPre2);
                        WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
                        mWorkstepDocument = workstepDocument;
                        workstepDocument.mPageIndex = 0;
                        workstepDocument.mDocRefNumber = 1;
                        workstepDocument.mURLpre = urlPre;
                        // folderIdList is indexed in parallel with workstepIdList, so it needs at
                        // least as many entries. position advances for reused ids too, which keeps
                        // the two lists aligned.
                        workstepDocument.mFolder = folderIdList.get(position);

                        boolean saveAllCredentials = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials));

                        SIGNificantLog.d("DocumentImage, loadWorkstepDocumentFromUri, save-checkbox: " + saveAllCredentials);

                        // Without "save all credentials" the document is bound to the current
                        // session id. null means no session restriction.
                        if (!saveAllCredentials) {
                            mWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
                        } else {
                            mWorkstepDocument.mUseCredentialsOnlyInSessionId = null;
                        }
                        String userName;
                        String password;
                        if (!emptyPrevious) {
                            previous = flowCounter + 125;
                            lastFlowCounter = previous % 128;
                            // credentials are taken from the "user:password" Authorization header
                            String authorization = AppMembers.sRequestHeaderProperties.get("Authorization");
                            if (authorization != null) {
                                previous = flowCounter + 51;
                                lastFlowCounter = previous % 128;
                                // Only the first two colon-separated parts are used. For example,
                                // "user:pa:ss" gives userName "user" and password "pa". A value
                                // without a colon gives null for both.
                                String[] credentials = authorization.split(":");
                                if (credentials.length > 1) {
                                    userName = credentials[0];
                                    password = credentials[1];
                                } else {
                                    userName = null;
                                    password = null;
                                }
                            } else {
                                userName = null;
                                password = null;
                            }
                            previous = flowCounter + 5;
                            lastFlowCounter = previous % 128;
                        } else {
                            // With emptyPrevious the credentials come from the preferences and
                            // default to "" when not stored.
                            userName = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
                            password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), "");
                        }
                        // Authentication is registered for urlPre2, the URL without the
                        // "/WorkstepController." suffix. The web service itself uses the full
                        // urlPre.
                        WebService.setAuthInRequestHeaderProperties(urlPre2, userName, password, mWorkstepDocument, emptyPrevious);
                        AppMembers.sWebService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                        mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
                        mWorkstepDocument.getDocument().useDefaultNames();
                        mWorkstepDocumentList.add(mWorkstepDocument);
                        FolderList folderList = FolderHandler.sFolderList;
                        if (folderList != null) {
                            folderList.addFolder(mWorkstepDocument.mFolder);
                        }

                        // before any downloads happened, ensure a correct order
                        Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());

                        String launchUrl1 = AppMembers.sUrlKeySignificantScheme + "://launch.app.example";
                        String launchUrl2 = launchUrl1 + "?WorkstepId=" + workstepId;
                        String launchUrl3 = launchUrl2 + "&server=" + server;
                        if (port > 0) {
                            launchUrl3 = launchUrl3 + "&port=" + port;
                        }
                        // The path parameter is added only when the path is not blank. The port
                        // parameter is added only when the port is above 0.
                        if (serverPath != null && serverPath.trim().length() > 0) {
                            launchUrl3 = launchUrl3 + "&path=" + serverPath;
                        }
                        String launchUrl5 = launchUrl3 + "&protocol=" + protocol;

                        // New documents are registered with their launch URI as downloading.
                        // Reused ones only get their state updated.
                        SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepLink, mWorkstepDocument, Uri.parse(launchUrl5), SyncState.downloading);
                        DocumentImage.updateGlobalSyncState();
                    } else {
                        SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.downloading);
                        DocumentImage.updateGlobalSyncState();
                        // Reset per id, so the next id is looked up fresh instead of inheriting
                        // this match.
                        workstepDocumentGot = false;
                    }
                    position++;
                }

                // mWorkstepDocument now holds the document of the last id in the list. A
                // background download starts only when there is none, or when that document has
                // workstep info and all page images.
                WorkstepDocument currentWorkstepDocument = mWorkstepDocument;
                if (currentWorkstepDocument != null) {
                    previous = lastFlowCounter + 13;
                    flowCounter = previous % 128;
                    if (previous % 2 == 0) {
                        throw null;
                    }
                    if (currentWorkstepDocument.mWorkstepInfo != null && currentWorkstepDocument.allPageImagesDownloaded()) {
                        startWorkstepDownloadInBackground();
                    }
                } else {
                    startWorkstepDownloadInBackground();
                }
                previous = flowCounter + 79;
                lastFlowCounter = previous % 128;
            }
        }
    }

    /**
     * Parses a bulk load XML string and loads folders, worksteps, templates and advertisement
     * screens from it. Returns false for empty input or a parse error. Otherwise it returns
     * whether usable content was found; outside the client app only advertisements count.
     */
    public static boolean getWorkstepsFromBulkLoadXMLFileString(String xmlString) {
        int previous;
        if (TextUtils.isEmpty(xmlString)) {
            previous = flowCounter + 27;
            lastFlowCounter = previous % 128;
            return false;
        }

        SAXBuilder builder = new SAXBuilder();
        // external entities are never loaded
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        try {
            Element rootElement = builder.build(new StringReader(xmlString)).getRootElement();
            // remember previous workstepDocument, to reload it later (if necessary)
            WorkstepDocument workstepDocumentBeforeLoading = mWorkstepDocument;
            boolean folderProcessingSucceeded;
            boolean workstepProcessingSucceeded;
            boolean templatesHasContent;
            int workstepsCount;
            // Non-client apps skip folders, worksteps and templates. With all these flags false,
            // only advertisement content can make the result true.
            if (!AppContext.isClientApp()) {
                workstepsCount = 0;
                folderProcessingSucceeded = false;
                workstepProcessingSucceeded = false;
                templatesHasContent = false;
            } else {
                previous = flowCounter + 125;
                lastFlowCounter = previous % 128;
                Pair<Integer, Integer> foldersAndWorkstepCount = FolderHandler.getFoldersFromBulkLoadXML(rootElement);
                int folderCount;
                if (foldersAndWorkstepCount == null) {
                    folderCount = 0;
                } else {
                    folderCount = foldersAndWorkstepCount.first;
                    previous = flowCounter + 9;
                    lastFlowCounter = previous % 128;
                }
                // Folder processing counts as successful when any folder was found. Failing that,
                // it succeeds when the folders held at least one workstep.
                if (folderCount > 0) {
                    folderProcessingSucceeded = true;
                } else if (foldersAndWorkstepCount != null) {
                    previous = lastFlowCounter + 71;
                    flowCounter = previous % 128;
                    if (previous % 2 == 0) {
                        foldersAndWorkstepCount.second.intValue();
                        throw null;
                    }
                    folderProcessingSucceeded = foldersAndWorkstepCount.second > 0;
                } else {
                    folderProcessingSucceeded = false;
                }

                int folderWorkstepsCount = foldersAndWorkstepCount != null ? foldersAndWorkstepCount.second : 0;
                int bulkLoadWorkstepsCount = countWorkstepsInBulkLoad(rootElement);
                // Counts from folders and from Bulkloading elements are added. For example, 2
                // folder worksteps plus 3 bulk worksteps give 5. Only a count above 0 restores the
                // previous document and starts downloads.
                workstepsCount = folderWorkstepsCount + bulkLoadWorkstepsCount;
                // Only Bulkloading worksteps set this flag. Worksteps found inside folders count
                // toward folderProcessingSucceeded instead.
                if (bulkLoadWorkstepsCount > 0) {
                    previous = flowCounter + 39;
                    lastFlowCounter = previous % 128;
                    workstepProcessingSucceeded = true;
                } else {
                    workstepProcessingSucceeded = false;
                }
                templatesHasContent = TemplateHandler.getTemplatesFromBulkLoadXML(rootElement);
            }

            boolean advertisementHasContent = KioskAdvertisementHandler.getAdvertisementScreensFromXML(rootElement);
            if (advertisementHasContent) {
                // A failure to start advertisement mode is reported in a dialog. The rest of the
                // bulk load still runs.
                try {
                    KioskAdvertisementHandler.startAdvertisementModeActivity();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                }
            }

            boolean bulkLoadingHasContent = folderProcessingSucceeded | workstepProcessingSucceeded | templatesHasContent;
            if (!(bulkLoadingHasContent | advertisementHasContent)) {
                // the bulkloading file has no usable content, so lets open a specific dialog
                Bundle showGenericDialogArgs = new Bundle();
                // True when no Bulkloading worksteps were found, even if folders or templates were
                // present.
                showGenericDialogArgs.putBoolean("BULKLOAD_ERROR_EMPTY", !workstepProcessingSucceeded);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR, showGenericDialogArgs);
            }
            if (workstepsCount > 0) {
                // Loading replaces mWorkstepDocument, so it is put back to the document shown
                // before the bulk load. It is cleared if there was none.
                if (workstepDocumentBeforeLoading == null) {
                    mWorkstepDocument = null;
                } else {
                    previous = flowCounter + 119;
                    lastFlowCounter = previous % 128;
                    if (previous % 2 == 0) {
                        mWorkstepDocument = workstepDocumentBeforeLoading;
                        loadWorkstepDocumentToScreen(true, false, true);
                    } else {
                        mWorkstepDocument = workstepDocumentBeforeLoading;
                        loadWorkstepDocumentToScreen(true, false, false);
                    }
                }
                startWorkstepDownloadInBackground();
            }
            if (!AppContext.isClientApp()) {
                return advertisementHasContent;
            }
            previous = flowCounter + 11;
            lastFlowCounter = previous % 128;
            return bulkLoadingHasContent;
        } catch (IOException | JDOMException e3) {
            e3.printStackTrace();
            return false;
        }
    }

    // returns worksteps counter in bulkloading file

    /**
     * Count all worksteps in a Bulkload and load them.
     *
     * @param rootElement root element of Bulkload.
     * @return count of all worksteps in bulkload file, 0 if the file is invalid.
     */
    private static int countWorkstepsInBulkLoad(Element rootElement) {
        int previous = flowCounter + 45;
        lastFlowCounter = previous % 128;
        if (previous % 2 != 0) {
            rootElement.getName().equals("SIGNificantControl");
            throw null;
        }
        // A wrong root name or a root without children yields 0, so nothing is loaded.
        if (!rootElement.getName().equals("SIGNificantControl")) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node " + rootElement.getName() + "!", null);
            return 0;
        }
        if (rootElement.getChildren().isEmpty()) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node " + rootElement.getName() + "!", null);
            return 0;
        }
        List<Element> bulkloadingElementList = rootElement.getChildren("Bulkloading", rootElement.getNamespace());
        if (bulkloadingElementList == null) {
            previous = lastFlowCounter + 91;
            flowCounter = previous % 128;
            if (previous % 2 != 0) {
                return 0;
            }
            return 1;
        }

        int toReturn = 0;
        // portInt lives outside the loop, so a Bulkloading element without a usable port attribute
        // reuses the port of the previous element. It stays 0, meaning no port in the URL, until
        // one parses.
        int portInt = 0;
        for (Element element : bulkloadingElementList) {
            String server = element.getAttributeValue("server");
            String protocol = element.getAttributeValue("protocol");
            String port = element.getAttributeValue("port"); // Get port
            if (port != null) {
                previous = flowCounter + 19;
                lastFlowCounter = previous % 128;
                if (!port.isEmpty()) {
                    try {
                        portInt = Integer.parseInt(port);
                        previous = flowCounter + 27;
                        lastFlowCounter = previous % 128;
                    } catch (Exception ex) {
                        // an invalid port keeps the previous value
                    }
                }
            }

            // Get path
            String path = element.getAttributeValue("path");
            SIGNificantLog.d("getWorkstepsFromBulkLoadXML, server: " + server + ", port: " + port + ", protocol: " + protocol + ", path: " + path);
            // A missing or blank server ends the whole count with 0. Worksteps of earlier
            // Bulkloading elements have already been passed to loadWorkstepsFromBulkLoadXml by
            // then.
            if (server == null) {
                return 0;
            }
            previous = flowCounter + 53;
            lastFlowCounter = previous % 128;
            if (previous % 2 != 0) {
                server.trim().length();
                throw null;
            }
            if (server.trim().length() == 0) {
                return 0;
            }
            if (protocol != null) {
                previous = lastFlowCounter + 45;
                flowCounter = previous % 128;
            }
            if (protocol == null || protocol.trim().length() == 0) {
                // default protocol
                int[] stringArray = {-2127485043, -1027255326};
                int stringKey = 4 - Color.blue(0);
                Object[] stringResult = new Object[1];
                decryptToString(stringArray, stringKey, stringResult);
                protocol = ((String) stringResult[0]).intern();
            }
            // Worksteps may be nested under a Worksteps element or placed directly as Workstep
            // children. Both lists are loaded. The nested list is null when there is no Worksteps
            // element.
            Element workstepElements = element.getChild("Worksteps", rootElement.getNamespace());
            List<Element> workstepsBulkloadList;
            if (workstepElements != null) {
                workstepsBulkloadList = workstepElements.getChildren("Workstep", rootElement.getNamespace());
            } else {
                workstepsBulkloadList = null;
            }
            List<Element> directwork = element.getChildren("Workstep", rootElement.getNamespace());
            if (workstepsBulkloadList != null && !workstepsBulkloadList.isEmpty() || directwork != null && !directwork.isEmpty()) {
                loadWorkstepsFromBulkLoadXml(workstepsBulkloadList, server, portInt, protocol, path);
                loadWorkstepsFromBulkLoadXml(directwork, server, portInt, protocol, path);
                if (workstepsBulkloadList != null) {
                    // The result counts every Workstep element found in both places. For example,
                    // 2 under Worksteps plus 1 direct gives 3.
                    toReturn += workstepsBulkloadList.size();
                }
                if (directwork != null) {
                    toReturn += directwork.size();
                }
            }
        }
        return toReturn;
    }

	static void loadWorkstepsFromBulkLoadXml(List<Element> workstepElements, String mPreloadBulkLoadTitle, int mPreloadBulkLoadSize, String mPreloadBulkLoadDueDate, String mPreloadBulkLoadOwner)
	{

		// A null list loads nothing. An empty list still reaches loadWorkstepsFromNewWorkstepList
		// with empty lists.
		if (null == workstepElements)
        {
			return;
		}

		int currentWorkstepsSize = workstepElements.size();

		ArrayList<String> workstepIdList = new ArrayList<String>();
		ArrayList<Folder> destinationFolderList = new ArrayList<Folder>();

		for (int i = 0; i < currentWorkstepsSize; i++)
		{

			Element currentWorkstep = workstepElements.get(i);

			String folderPath;
			String currentWorkstepId = currentWorkstep.getAttributeValue("id");
			workstepIdList.add(currentWorkstepId);

			folderPath = currentWorkstep.getAttributeValue(FOLDER_KEY);

			Folder currentFolder;

			// A missing or empty folder attribute puts the workstep into the inbox. A path not yet
			// known creates a new folder.
			if (TextUtils.isEmpty(folderPath))
			{
				currentFolder = Folder.inboxFolder;
			}
			else
			{
				currentFolder = FolderHandler.sFolderList.getFolder(folderPath);
				if (null == currentFolder)
				{
					currentFolder = new Folder(folderPath);
				}
			}

			// Both lists get exactly one entry per element, even when the id is missing, so index
			// i in each refers to the same workstep.
			destinationFolderList.add(currentFolder);

			if (null != FolderHandler.sFolderList)
			{
				FolderHandler.sFolderList.addFolder(currentFolder);
			}

			SIGNificantLog.d("getWorkstepsFromBulkLoadXML, workstep id: " + currentWorkstepId);
		}

		loadWorkstepsFromNewWorkstepList(
				workstepIdList,
				destinationFolderList,
				mPreloadBulkLoadTitle,
				mPreloadBulkLoadSize,
				mPreloadBulkLoadDueDate,
				mPreloadBulkLoadOwner,
				true
			);

	}

	public static void prepareAdhocWorkstepCreation(
			final String filename, String workstepName, final Bundle pBundle
		)
	{
		// A null filename is ignored without a message.
		if (null != filename)
		{
			// The document is built with a fixed name and then pointed at the given file.
			final PDFDocument currentPDFDocument = new PDFDocument(
					FileHandler.sPublicsigdatapath, "document.pdf"
				);
			currentPDFDocument.setFilewithAbsolutePath(filename);

			prepareAdhocWorkstepCreation(currentPDFDocument, workstepName, true, true, pBundle);
		}
	}

	/**
	 * Prepare everything for Workstep Creation and call the synchronization
	 * @param adhocDocument
	 * @param workstepName
	 * @param showProgressDialog
	 * @param pBundle
	 * 			can be null because it is only needed for the Standalone-Workstep
	 */
	public static void prepareAdhocWorkstepCreation(final PDFDocument adhocDocument, String workstepName, boolean showProgressDialog, boolean keepActivityOpen, Bundle pBundle)
	{
		if (AppContext.isStandaloneApp())
		{
			if (showProgressDialog && null != AppContext.mCurrentActivity)
			{
				Bundle pb = new Bundle();
				pb.putString("progress_dialog_title", AppContext.mResources
					.getString(R.string.progressDialogConvertTitle));
				pb.putString("progress_dialog_message", AppContext.mResources
					.getString(R.string.progressDialogConvertMessage));
				pb.putInt("progress_dialog_style",
					ProgressDialog.STYLE_SPINNER);
				pb.putBoolean("progress_dialog_cancelable", false);
				AppContext.mCurrentActivity.showDialog(
					55, pb
				);
			}

			// The file check, copy and creation run off the calling thread. The progress dialog is
			// shown before the thread starts.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{

					String filename;
					File fileForTemp = null;

					File filecheck = new File(adhocDocument.getFilewithAbsolutePath());

					// Path exists and Standalone App has permission to read from
					// external storage
					if (filecheck.exists()
							&& PermissionsHandler.sharedInstance()
													.hasStoragePermission()
					)
					{
						filename = adhocDocument.getFilewithAbsolutePath();
					}
					// otherwise the document bytes are written to a temporary file
					else
					{
						// The copy goes into the app's "temp" directory under the document's own
						// file name, so the workstep is created from a file written by the app
						// itself.
						fileForTemp = AbsoluteFile.getAbsoluteInternalAppDirPath2File(
								"temp", adhocDocument.getFileNameOnly()
							);

						try
						{
							FileHandler.writeFile(fileForTemp,
									adhocDocument.getBytes()
								);

						}
						catch (IOException e3)
						{
							e3.printStackTrace();
							// Closes the progress dialog opened above with the same id 55 before
							// the error dialog is shown.
							AppContext.mCurrentActivity.removeDialog(55);
							Bundle pBundle = new Bundle();
							pBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
							pBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
							DialogHandler.getInstance().showGenericDialog(DialogType.TOTALLY_GENERIC ,pBundle);
							return;
						}

						filename = fileForTemp.getAbsolutePath();
					}

					standaloneCreateWorkstep(adhocDocument, filename, workstepName, pBundle, showProgressDialog);

					// Only the temporary copy made in this thread is deleted, after
					// standaloneCreateWorkstep has returned. The document at its original path is
					// never removed.
					if (null != fileForTemp && fileForTemp.exists())
					{
						fileForTemp.delete();
					}
				}
			}).start();
		}
		else
		{
			// A document without a path is ignored without a message, even when its bytes are
			// already set.
			if (null != adhocDocument.getFilewithAbsolutePath())
			{

				SIGNificantLog.i("Significant", "CreateAndUploadPDFDocument, " + "uns wurde die datei " + adhocDocument.getFilewithAbsolutePath() + " übergeben!");
				// clear pending actions after sync
				Action2CallAfterSyncHandler.clear();

				// The prefix for web service calls is the server url preference with
				// "/WorkstepController." appended. It is rebuilt from the preference on every
				// call.
				String serverurl = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url), AppContext.mResources.getString(R.string.pref_default_server4_url));
				serverurl += "/WorkstepController.";

				AppMembers.sWebService.setURLpre(serverurl);

				try
				{
					String newProcessedFilename = CheckString.replaceInvalidFilenameString(adhocDocument.getProcessedFilename());
					adhocDocument.setProcessedFilename(newProcessedFilename);

					if (!newProcessedFilename.equals(adhocDocument.getProcessedFilename()))
					{
						Bundle b = new Bundle();
						b.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", newProcessedFilename);
						DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, b);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					return;
				}

				try
				{
					// File bytes are read from the path only when none are held yet. A document
					// over the size limit ends in the PDF_TOO_LARGE dialog.
					if (adhocDocument.getBytes() == null)
					{
						adhocDocument.setBytes(FileHandler
							.fileFromPathToByteArray(adhocDocument.getFilewithAbsolutePath()));
					}

					uploadDocument(adhocDocument, showProgressDialog, keepActivityOpen);
				}
				catch (PdfFileTooLargeException e)
				{
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDF_TOO_LARGE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					return;
				}
			}
		}
	}

	/**
	 * Use this Function if you want to create an adhoc Workstep from a list of filenames
	 *
	 * @param filenames
	 * @param workstepName
	 */
	public static void prepareAdhocWorkstepCreation(ArrayList<String> filenames, String workstepName,
													ArrayList<PredefinedSignRect> signatureRects
												   )
	{
		ArrayList<PDFDocument> pdfDocuments = new ArrayList<>();
		// A null list does nothing. An empty list is still passed on.
		if (filenames == null)
		{
			return;
		}

		for (String filename : filenames)
		{

			PDFDocument currentPDFDocument = new PDFDocument(FileHandler
				.sPublicsigdatapath, "document.pdf");
			currentPDFDocument.setFilewithAbsolutePath(filename);
			pdfDocuments.add(currentPDFDocument);
		}

		prepareAdhocWorkstepCreation(pdfDocuments, true, true);

	}

	/**
	 * Use this Function if you have several PDFDocuments at hand
	 *
	 * @param pdfDocuments
	 *            the list of PDFDocuments to be uploaded to the Server
	 * @param keepActivityOpen
	 */
	public static void prepareAdhocWorkstepCreation(ArrayList<PDFDocument> pdfDocuments, boolean keepActivityOpen, boolean showProgressDialog)
	{
		// Creating a workstep from several documents is not done in the standalone app. The call
		// returns without any dialog.
		if (AppContext.isStandaloneApp())
		{
			return;
		}

		// The whole list stays reachable through this static field until the next call replaces
		// it. An empty list still replaces it.
		sCurEnvelopeDocumentsToUpload = pdfDocuments;

		for (PDFDocument currentPDFDocument : pdfDocuments)
		{
			// A document counts as part of an envelope only when more than one document is passed.
			// A single document is uploaded on its own.
			currentPDFDocument.setIsPartOfEnvelope(pdfDocuments.size() > 1);

			if (null != currentPDFDocument.getFilewithAbsolutePath())
			{
				SIGNificantLog.i(
						"Significant",
						"CreateAndUploadPDFDocument, "
								+ "uns wurde die datei "
								+ currentPDFDocument.getFilewithAbsolutePath()
								+ " übergeben!");
				// clear pending actions after sync
				Action2CallAfterSyncHandler.clear();

				String serverurl = AppContext.mPreferences.getString(
						AppContext.mResources
								.getString(R.string.pref_key_server_url),
						AppContext.mResources
								.getString(R.string.pref_default_server4_url));
				serverurl += "/WorkstepController.";

				AppMembers.sWebService.setURLpre(serverurl);

				try
				{
					String newProcessedFilename = CheckString.replaceInvalidFilenameString(currentPDFDocument.getProcessedFilename());
					currentPDFDocument.setProcessedFilename(newProcessedFilename);

					if (!newProcessedFilename.equals(currentPDFDocument.getProcessedFilename()))
					{
						Bundle b = new Bundle();
						b.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", newProcessedFilename);
						DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, b);
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					// A failure while cleaning the file name ends the whole call, so later
					// documents in the list are not uploaded at all.
					return;
				}

				try
				{
					if (currentPDFDocument.getBytes() == null)
					{
						currentPDFDocument.setBytes(
								FileHandler.fileFromPathToByteArray(currentPDFDocument.getFilewithAbsolutePath())
						);
					}

					uploadDocument(currentPDFDocument, keepActivityOpen, showProgressDialog);
				}
				catch (PdfFileTooLargeException e1)
				{
					e1.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDF_TOO_LARGE);
				}
				catch (Exception e3)
				{
					e3.printStackTrace();
					// An upload failure only skips this document, and the loop goes on with the
					// next one.
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
				}
			}
		}
	}

	public static void standaloneCreateWorkstep(PDFDocument pdfDocument, String pdfDocumentPath, String workstepName, Bundle pBundle)
	{
		// This overload never shows a progress dialog.
		standaloneCreateWorkstep(pdfDocument, pdfDocumentPath, workstepName, pBundle, false);
	}

	/**
	 * Creates a workstep from a plain pdf (standalone mode). Signatures are
	 * taken from the signature fields of the pdf, from predefined sign rects
	 * passed in the additional params or, if there are none, from signature
	 * strings found in the pdf by pattern.
	 *
	 * @param _pdfDocument already loaded document, or null to load it from _filePath
	 * @param _filePath path of the pdf file
	 * @param _password pdf password
	 * @param _additionalParams optional parameters, may be null
	 * @param _showProgressDialog whether the loading dialog is shown; the result is then loaded to screen
	 */
	public static void standaloneCreateWorkstep(final PDFDocument _pdfDocument, final String _filePath,
		final String _password, final Bundle _additionalParams, final boolean _showProgressDialog)
	{
		// This id also names the bitmaps, the page image files and the internal pdf folder.
		final String workstepId = GeneralUtils.generateRandomUUIDString();
		final WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
		setDpiFromPrefs(workstepDocument);

		final WorkStepInformation workstepInfo = new WorkStepInformation();
		workstepDocument.setWorkstepInfo(workstepInfo);
		workstepDocument.mURLpre = AppContext.mResources.getString(R.string.pref_default_server4_url)
			+ "/WorkstepController.";

		if (_pdfDocument != null)
		{
			workstepDocument.mPDFDocument = _pdfDocument;
		}
		else
		{
			// create pdf document
			workstepDocument.mPDFDocument = new PDFDocument(_filePath);
			workstepDocument.getDocument().mDocumentPassword = _password;
			workstepDocument.getDocument().setFilewithAbsolutePath(_filePath);
		}

		workstepInfo.mPdfForms = new PdfForms();
		workstepInfo.mPdfForms.setPdfFormsGroups(new ArrayList<PdfFormsGroup>());

		workstepDocument.mRects = new ArrayList<SignatureRectangle>();
		workstepDocument.mPictureRects = new ArrayList<>();

		workstepDocument.mWorkstepName = workstepDocument.getDocument().getFileNameOnly();

		// fill needed data
		workstepInfo.mPicturesInfo = new PictureAnnotationTaskInfo();
		workstepInfo.mCreationDate = new Date();
		try
		{
			// Parsed in UTC with a US locale, so the far-future expire date does not depend on
			// device settings. On a ParseException mExpireDate stays unset.
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			workstepInfo.mExpireDate = format.parse("9999-12-31T23:59:59.9999999Z");
		}
		catch (final ParseException e1)
		{
			e1.printStackTrace();
		}

		// The parsing library always opens _filePath with _password, even when a loaded
		// _pdfDocument was passed in. The password exceptions it throws are handled by the catch
		// blocks below.
		try
		{
			// start loading pdf into a suitable pdf lib
			// we should be able to read files with a pdf password set
			PdfDocument parsedPdfDoc = new PdfDocument(_filePath, _password);

			boolean enableFinishAndReject;
			boolean st_allowModificationsAfterSignature;

			if (null == _additionalParams)
			{
				enableFinishAndReject = AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
				// The preference value wins over the resource default, which applies only when the
				// preference is unset.
				st_allowModificationsAfterSignature = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
					AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}
			else
			{
				// Each key falls back to the same default as without params when it is missing.
				enableFinishAndReject = _additionalParams.containsKey("enableFinishAndReject") ? _additionalParams.getBoolean("enableFinishAndReject") : AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
				st_allowModificationsAfterSignature = _additionalParams.containsKey("st_allowModificationsAfterSignature") ? _additionalParams.getBoolean("st_allowModificationsAfterSignature") : AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
					AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}

			// Set some values needed
			workstepInfo.mDocumentName = workstepDocument.getDocument().getFileNameOnly();
			workstepInfo.mWorkstepLabel = workstepInfo.mDocumentName;
			workstepInfo.mNumberOfPages = parsedPdfDoc.NumberOfPages();

			workstepInfo.mSignaturesInfo = new SignatureTemplate();
			workstepInfo.mSignaturesInfo.mSignatures = new Vector<Sig>();

			// here we create all those policies that are needed for the
			// functionality of this workstep
			workstepInfo.mPolicyInfo = new Policy();
			workstepInfo.mPolicyInfo.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();

			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocFreeHandAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfAttachments, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfPageAppending, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocSignatures, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocTypewriterAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowEmailDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowPrintDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveAuditTrail, false);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPictureAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, Boolean.TRUE);

			workstepInfo.mPolicyInfo.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndSignField, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndStampField, Boolean.FALSE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAttachment, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddFreeHandAnnotation, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddTextAnnotations, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AppendDocument, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, Boolean.FALSE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddPictureAnnotation, Boolean.TRUE);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RotatePages, Boolean.TRUE);

			workstepInfo.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
			// Tasks are sequenced as set by SequenceOnlyRequiredTasks; the required task rule is
			// applied below.
			workstepInfo.mPolicyInfo.mWorkstepTasks.setSequenceMode(SequenceMode.SequenceOnlyRequiredTasks);
			workstepInfo.mPolicyInfo.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mAdhocPolicies.put(AdhocPolicyTypes.AllowModificationsAfterSignature, st_allowModificationsAfterSignature);

			// before we create any signatures, we find out which signature
			// fields
			// exist and already has annotations
			int totalSignatures = 0;
			// Only acrofields can be counted here, since predefined and parsed signatures always
			// start as not completed.
			int alreadySigned = 0;
			// find all acrofields

			final ArrayList<ParsedSignatureField> signatureFields = parsedPdfDoc.FindAllSignatureFields();
			for (final ParsedSignatureField sf : signatureFields)
			{
				final Sig sig = new Sig();
				// The acrofield name becomes the id that tasks and UI rects are matched by.
				sig.mId = sf.mName;
				sig.mX = (float) sf.mPositionLowerLeft.mX;
				sig.mY = (float) sf.mPositionLowerLeft.mY;
				sig.mPage = sf.mPositionPage;
				sig.setDocRefNumber(sf.mDocRefNumber);

				sig.mWidth = (float) sf.size().mWidth;
				sig.mHeight = (float) sf.size().mHeight;

				sig.mParamsBundle = new Bundle();
				sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
				sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());

				sig.mIsEnabled = true;
				sig.mIsBioVerificationEnabled = false;
				sig.mIsCompleted = sf.mSigned;
				sig.mRequired = sf.mIsRequired;

				workstepInfo.mSignaturesInfo.mSignatures.add(sig);

				// And a lot of links between our model and the UI
				final SignatureRectangle rect = new SignatureRectangle();
				rect.mId = sig.mId;
				// This is an assignment, not a comparison. It copies the completed flag and counts
				// already signed fields in the same step.
				if (rect.mIsCompleted = sig.mIsCompleted)
					alreadySigned++;
				rect.mIsEnabled = sig.mIsEnabled;
				rect.setPage(sig.mPage);
				rect.setDocRefNumber(sig.getDocRefNumber());
				rect.mRequired = sig.mRequired;

				rect.mPDF_X = sig.mX;
				rect.mPDF_Y = sig.mY;
				rect.mPDF_Height = sig.mHeight;
				rect.mPDF_Width = sig.mWidth;

				rect.mParamsBundle = sig.mParamsBundle;
				rect.mAllowedSigTypes = sig.mAllowedSigTypes;

				workstepDocument.mRects.add(rect);

				SIGNificantLog.d("Found signature field with id " + sig.mId + " on page " + sig.mPage);
			}
			totalSignatures += signatureFields.size();

			// additionally we create signatures based on defined sign rects (passed in by the sdk caller)
			final HashMap<String, Integer> signatureOrder = new HashMap<String, Integer>();
			final ArrayList<PredefinedSignRect> rects = null == _additionalParams?
					null : _additionalParams.getParcelableArrayList("predefinedSignRects");
			// Predefined rects and sig string parsing exclude each other. Sig strings are parsed
			// only when no rects are passed, or the list is empty.
			if (null != rects && !rects.isEmpty())
			{
				for (final PredefinedSignRect predefinedRect : rects)
				{
					final Sig sig = new Sig();

					// specified id?
					boolean _alreadyHasId = !TextUtils.isEmpty(sig.mId = predefinedRect.getId());
					if (_alreadyHasId)
					{
						// is it uniquely?
						for (final Sig currentSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							// Ids are checked against every signature collected so far: acrofields
							// and earlier predefined rects. Generated UUIDs and acrofield names
							// are not checked.
							if (currentSig.mId.equals(sig.mId))
							{
								throw new Exception("Failed to create workstep: Signature field '" + sig.mId
									+ "' has a already used id!");
							}
						}
					}
					else
					{
						sig.mId = GeneralUtils.generateRandomUUIDString();
					}

					sig.mX = predefinedRect.getX();
					sig.mY = predefinedRect.getY();
					sig.mPage = predefinedRect.getPage();
					sig.setDocRefNumber(predefinedRect.getDocRefNumber());

					sig.mWidth = predefinedRect.getWidth();
					sig.mHeight = predefinedRect.getHeight();

					sig.mParamsBundle = predefinedRect.getParamsBundle();
					if (null == sig.mParamsBundle)
					{
						sig.mParamsBundle = new Bundle();
					}
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());

					// An UNKNOWN positioning falls back to onpage. sigType is always overwritten
					// to biometricsignature, whatever the bundle held.
					final SigPositioningType spt = SignatureParams.getSigPositioning(sig.mParamsBundle);
					if (spt != SigPositioningType.UNKNOWN)
					{
						sig.mParamsBundle.putString("positioning", spt.toString());
					}
					else
					{
						sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					}

					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;
					sig.mIsCompleted = false;
					sig.mRequired = predefinedRect.isRequired();

					// check if signature rect is inside the pdf page size.
					final RectF DIASignRectAsRect = new RectF(sig.mX, sig.mY, sig.mX + sig.mWidth,
						sig.mY + sig.mHeight);
					final PdfPageInformation DIAPageSizeInfo = parsedPdfDoc.GetPageSize(sig.mPage);
					final RectF DIAPageRect = new RectF(0, 0, (float) DIAPageSizeInfo.mPageSizeInPoints.mWidth,
						(float) DIAPageSizeInfo.mPageSizeInPoints.mHeight);
					// Zero-sized rects and rects not fully inside the page (origin 0,0) fail the
					// whole workstep.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId
							+ "' has invalid size.");
					}
					else if (!DIAPageRect.contains(DIASignRectAsRect))
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId
							+ "' is not inside page bounds.");
					}

					workstepInfo.mSignaturesInfo.mSignatures.add(sig);

					// This should contain all signatures visible on the page,
					// pay attention on ids
					final SignatureRectangle rect = new SignatureRectangle();
					rect.mId = sig.mId;
					rect.mIsCompleted = sig.mIsCompleted;
					rect.mIsEnabled = sig.mIsEnabled;
					rect.setPage(sig.mPage);
					rect.setDocRefNumber(sig.getDocRefNumber());
					rect.mRequired = sig.mRequired;

					rect.mPDF_X = sig.mX;
					rect.mPDF_Y = sig.mY;
					rect.mPDF_Height = sig.mHeight;
					rect.mPDF_Width = sig.mWidth;

					rect.mParamsBundle = sig.mParamsBundle;
					rect.mAllowedSigTypes = sig.mAllowedSigTypes;
					workstepDocument.mRects.add(rect);

					SIGNificantLog.d("Found predefined sig rect with id " + sig.mId + " on page " + sig.mPage);
				}
				totalSignatures += rects.size();
			}
			// without predefined sign rects, the sig strings in the pdf become signatures
			// and are removed from the pdf afterwards
			else
			// handle sig string like signatures, find all signatures by a specific pattern
			// create a pattern handler
			{
				final FieldInformationCollection fieldSignatureInfos;
				ArrayList<ParsePattern> handlers = new ArrayList<ParsePattern>();
				ParsePattern simplePattern = new ParsePattern();
				simplePattern.mStartPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_start);
				simplePattern.mEndPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_end);
				handlers.add(simplePattern);

				//parse the pdf for information, execute all handlers now
				fieldSignatureInfos = parsedPdfDoc.ParseDocument(handlers);
				for (final FieldInformation sfi : fieldSignatureInfos)
				{
					// save values to an intermediate object
					final Sig parsedSig = new Sig();

					// Parsed sig strings never carry an own id. The UUID keys signatureOrder and
					// the task lookup.
					parsedSig.mId = GeneralUtils.generateRandomUUIDString();
					parsedSig.mX = (float) sfi.lowerLeft().mX;
					parsedSig.mY = (float) sfi.lowerLeft().mY;
					parsedSig.mPage = sfi.mPageNumber;
					parsedSig.setDocRefNumber(sfi.mDocRefNumber);
					// Default size for sig strings, in the same units as the page size in points
					// it is checked against. The sfw/sfh parameters override it.
					parsedSig.mWidth = 170;
					parsedSig.mHeight = 72;
					parsedSig.mParamsBundle = new Bundle();
					parsedSig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					parsedSig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());

					parsedSig.mIsEnabled = true;
					parsedSig.mIsBioVerificationEnabled = false;
					parsedSig.mIsCompleted = false;
					parsedSig.mRequired = false;

					// parsing of additional params is done here
					if (null != sfi.mParameters)
					{
						// Null values are skipped, and keys not handled in the switch are ignored.
						for (final String key : sfi.mParameters.keySet())
						{
							String value = sfi.mParameters.get(key);
							if (null == value)
							{
								continue;
							}

							try
							{
								switch (key)
								{
									case "fd_dateformat":
									case "fd_timeformat":
									case "fd":
									{
										// field format, kept in the signature params
										parsedSig.mParamsBundle.putString(key, value);
										// This continue applies to the key loop, not the switch,
										// so it moves on to the next parameter.
										continue;
									}
									case "offx":
									{
										// xDelta [int]
										parsedSig.mX += Integer.parseInt(value);
										continue;
									}
									case "offy":
									{
										// yDelta [int]
										parsedSig.mY += Integer.parseInt(value);
										continue;
									}
									case "sfw":
									{
										// width [int]
										parsedSig.mWidth = Integer.parseInt(value);
										continue;
									}
									case "sfh":
									{
										// height [int]
										parsedSig.mHeight = Integer.parseInt(value);
										continue;
									}
									case "sq":
									{
										// sequence index of the signature task [int]
										signatureOrder.put(parsedSig.mId, Integer.parseInt(value));
										continue;
									}
									case "req":
									{
										// required [boolean 1/0]
										parsedSig.mRequired = value.equals("1");
										continue;
									}
									case "positioning":
									{
										// signature positioning
										value = value.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?  Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).trim();
										final SigPositioningType spt = SigPositioningType.valueOf(value);
										if (spt == SigPositioningType.UNKNOWN)
										{
											throw new Exception();
										}

										parsedSig.mParamsBundle.putString(key, value);
										continue;
									}
								}
								// other keys are ignored
							}
							catch (final NumberFormatException nfex)
							{
								SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"
									+ key + "'. Ignoring it.", nfex);
							}
							catch (final Exception e)
							{
								throw new Exception("Failed to create workstep: Found invalid signature positioning: '"
									+ value + "'", e);
							}

						}
					}

					// check if signature is inside the pdf page size.
					final RectF DIASignRectAsRect = new RectF(parsedSig.mX, parsedSig.mY, parsedSig.mX
						+ parsedSig.mWidth, parsedSig.mY + parsedSig.mHeight);
					final PdfPageInformation DIAPageSizeInfo = parsedPdfDoc.GetPageSize(parsedSig.mPage);
					final RectF DIAPageRect = new RectF(0, 0, (float) DIAPageSizeInfo.mPageSizeInPoints.mWidth,
						(float) DIAPageSizeInfo.mPageSizeInPoints.mHeight);
					// A width or height of 0, for example from sfw=0, fails the whole workstep.
					if (parsedSig.mWidth == 0 || parsedSig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + parsedSig.mId
							+ "' has invalid size.");
					}

					// So, now improve the "creative" placement of the
					// signature, move it left/right or up/down
					//
					// first check if the matching signature area is not fitting
					// into the relevant page anyway
					final RectF cropped = new RectF(DIASignRectAsRect);
					// A rect larger than the page is first shrunk to the page size, keeping its
					// left/top corner. The shift below then moves it inside.
					if (DIASignRectAsRect.width() > DIAPageRect.width()
						|| DIASignRectAsRect.height() > DIAPageRect.height())
					{
						SIGNificantLog
							.d("sig string based signature is too big for the page, now crop it");
						final float xl = DIASignRectAsRect.left;
						final float yt = DIASignRectAsRect.top;

						final float w = Math.min(DIASignRectAsRect.width(), DIAPageRect.width());
						final float h = Math.min(DIASignRectAsRect.height(), DIAPageRect.height());
						cropped.set(xl, yt, xl + w, yt + h);
					}
					// Check if it is offside horizontally or vertically
					float xDelta = 0;
					float yDelta = 0;
					// Shifts the rect back onto the page, horizontally and vertically on their
					// own. Example: page width 595, left 500, width 170 gives right 670 and xDelta
					// -75, so the rect becomes 425..595.
					if (cropped.right > DIAPageRect.right)
					{
						xDelta = DIAPageRect.right - cropped.right;
					}
					else if (cropped.left < DIAPageRect.left)
					{
						xDelta = DIAPageRect.left - cropped.left;
					}
					if (cropped.bottom > DIAPageRect.bottom)
					{
						yDelta = DIAPageRect.bottom - cropped.bottom;
					}
					else if (cropped.top < DIAPageRect.top)
					{
						yDelta = DIAPageRect.top - cropped.top;
					}
					cropped.set(cropped.left + xDelta, cropped.top + yDelta, cropped.right + xDelta, cropped.bottom
						+ yDelta);

					if (xDelta != 0 || yDelta != 0)
					{
						SIGNificantLog
							.d("sig string based signature is offside the page, now move it (left/right: "
								+ xDelta + " | top/bottom: " + yDelta + ")");
					}
					if (!DIAPageRect.contains(cropped))
					{
						throw new Exception("Failed to create workstep: Signature field '" + parsedSig.mId
								+ "' is not inside page bounds.");
					}
					else
					{
						workstepInfo.mSignaturesInfo.mSignatures.add(parsedSig);

						// This should contain all signatures visible on the page,
						// pay attention on ids
						final SignatureRectangle sigRectUI = new SignatureRectangle();

						sigRectUI.mId = parsedSig.mId;
						sigRectUI.mIsCompleted = parsedSig.mIsCompleted;
						sigRectUI.mIsEnabled = parsedSig.mIsEnabled;
						sigRectUI.setPage(parsedSig.mPage);
						sigRectUI.setDocRefNumber(parsedSig.getDocRefNumber());
						sigRectUI.mRequired = parsedSig.mRequired;

						// The UI rect takes the cropped and shifted position, while parsedSig
						// keeps the unadjusted coordinates and size.
						sigRectUI.mPDF_X = cropped.left;
						sigRectUI.mPDF_Y = cropped.top;
						sigRectUI.mPDF_Height = cropped.height();
						sigRectUI.mPDF_Width = cropped.width();

						sigRectUI.mParamsBundle = parsedSig.mParamsBundle;
						sigRectUI.mAllowedSigTypes = parsedSig.mAllowedSigTypes;
						workstepDocument.mRects.add(sigRectUI);

						SIGNificantLog.d("Found sig string with id " + parsedSig.mId + " on page " + parsedSig.mPage);
					}
				}

				totalSignatures += fieldSignatureInfos.size();
				// The parsed sig strings are removed from the parsed document, so the pdf saved
				// below no longer contains them.
				parsedPdfDoc.RemoveFields(fieldSignatureInfos);
			}

			// find all available acroforms now
			final ArrayList<PdfFormField> formFields = new ArrayList<PdfFormField>();
			final ArrayList<PdfFormsGroup> pdfFormGroups = new ArrayList<PdfFormsGroup>();
			final ArrayList<PdfForm> formFieldListFinally = parsedPdfDoc.GetFormFields().mPdfForms;
			if (formFieldListFinally != null)
			{
				for (final PdfForm formField : formFieldListFinally)
				{
					SIGNificantLog.d("Found form field with id " + formField.mId + " on page "
						+ formField.mPageNumber);

					// Global group ID will become valid once the corresponding groups are created
					PdfFormField _formField;
					// this could/should be a factory method(switch case)
					if (formField instanceof PdfFormTextField)
					{
						final TextBox newFormField = new TextBox();
						_formField = newFormField;

						newFormField.setMultiLine(((PdfFormTextField) formField).mIsMultiline);
						newFormField.setIsPassword(((PdfFormTextField) formField).mIsPassword);
						newFormField.setFileSelect(((PdfFormTextField) formField).mIsFileSelect);
						newFormField.setMaxLength(((PdfFormTextField) formField).mMaxLength);
						newFormField.setInitialValue(((PdfFormTextField) formField).mDefaultValue);
						newFormField.setValue(((PdfFormTextField) formField).mValue);
					}
					else if (formField instanceof PdfFormListBox)
					{
						final ListBox newFormField = new ListBox();
						_formField = newFormField;

						newFormField.setMultiSelect(((PdfFormListBox) formField).mIsMultiselect);

						final ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
						if (((PdfFormListBox) formField).mItems != null)
						{
							for (final PdfFormListBoxEntry lbi : ((PdfFormListBox) formField).mItems)
							{
								final ListBoxItem item = new ListBoxItem();
								// for each item
								final BasicNameValuePair keyValuePair = lbi.mListBoxEntry;
								item.setSelected(lbi.mIsSelected);
								if (keyValuePair != null)
								{
									item.setKey(keyValuePair.getName());
									item.setValue(keyValuePair.getValue());
								}
								items.add(item);
							}
						}
						newFormField.setItems(items);
					}
					else if (formField instanceof PdfFormComboBox)
					{
						final ComboBox newFormField = new ComboBox();
						_formField = newFormField;

						newFormField.setEditable(((PdfFormComboBox) formField).mIsEditable);
						final String value = ((PdfFormComboBox) formField).mValue;

						final ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
						if (((PdfFormComboBox) formField).mItems != null)
						{
							for (final PdfFormListBoxEntry lbi : ((PdfFormComboBox) formField).mItems)
							{
								final ListBoxItem item = new ListBoxItem();
								// for each item
								final BasicNameValuePair keyValuePair = lbi.mListBoxEntry;
								if (keyValuePair != null)
								{
									// An item is selected only when its value equals the combo's
									// current value.
									item.setSelected(value.equals(keyValuePair.getValue()));
									item.setKey(keyValuePair.getName());
									item.setValue(keyValuePair.getValue());
								}
								items.add(item);
							}
						}

						newFormField.setItems(items);
					}
					else if (formField instanceof PdfFormCheckBox)
					{
						final CheckBox newFormField = new CheckBox();
						_formField = newFormField;

						newFormField.setRequiredEvalPolicy(CheckBoxEvalPolicy.None);
						newFormField.setChecked(((PdfFormCheckBox) formField).mIsChecked);
					}
					else if (formField instanceof PdfFormRadioButton)
					{
						final RadioButton newFormField = new RadioButton();
						_formField = newFormField;

						newFormField.setGroupName(((PdfFormRadioButton) formField).mGroupName);
						newFormField.setChecked(((PdfFormRadioButton) formField).mIsChecked);
						newFormField.setSelectUnison(((PdfFormRadioButton) formField).mIsSelectInUnison);
						newFormField.setToggleToOff(((PdfFormRadioButton) formField).mIsToggleToOff);
						newFormField.setValue(((PdfFormRadioButton) formField).mValue);
					}
					else
					{
						// an unsupported form field type ends the collection of form fields
						break;
					}

					// Common properties are set after the type-specific ones, on whichever
					// subclass was created.
					_formField.setId(formField.mId);

					_formField.setRequired(formField.mIsRequired);
					_formField.setReadonly(formField.mIsReadonly);

					_formField.setPositionPage(formField.mPageNumber);
					if (formField.mPosition != null)
					{
						_formField.setPositionX(formField.mPosition.x);
						_formField.setPositionY(formField.mPosition.y);
					}
					if (formField.mSize != null)
					{
						_formField.setHeight(formField.mSize.mHeight);
						_formField.setWidth(formField.mSize.mWidth);
					}
					formFields.add(_formField);
				}
			}

			// Groups are built per zero-based page index. Pages without form fields get no group.
			for (int page = 0; page < parsedPdfDoc.NumberOfPages(); page++)
			{
				final PdfFormsGroup group = new PdfFormsGroup();
				group.setId(GeneralUtils.generateRandomUUIDString());
				final ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>();

				final ArrayList<RadioButtonGroup> radioButtonGroups = new ArrayList<RadioButtonGroup>();

				for (final PdfFormField field : formFields)
				{
					if (field.getPositionPageIndex() == page)
					{
						field.setFormsGroup(group);
						fields.add(field);
						// bind each group
					}
				}

				// only pages with form fields get a group
				if (!fields.isEmpty())
				{
					final ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();

					for (final PdfFormField field : fields)
					{
						if (field instanceof RadioButton)
						{
							radioButtonList.add((RadioButton) field);
						}
					}

					if (!radioButtonList.isEmpty())
					{
						final ArrayList<String> groupNames = new ArrayList<String>();
						for (final RadioButton radioButton : radioButtonList)
						{
							if (!groupNames.contains(radioButton.getGroupName()))
							{
								groupNames.add(radioButton.getGroupName());
							}
						}

						for (final String name : groupNames)
						{
							final RadioButtonGroup rbg = new RadioButtonGroup(name);
							byte count = 0;
							for (final RadioButton radioButton : radioButtonList)
							{
								if (name.equals(radioButton.getGroupName()))
								{
									rbg.addRadioButton(radioButton);
									// assign radio button ids
									radioButton.setId((name + "#EvberelIndexSeparator#") + count++);
								}
							}
							radioButtonGroups.add(rbg);
						}
					}

					group.setFormFields(fields);
					group.setRadioButtonGroups(radioButtonGroups);
					group.setEnabled(true);
					pdfFormGroups.add(group);
				}
			}

			workstepInfo.mPdfForms.setPdfFormsGroups(pdfFormGroups);

			final ArrayList<Task> finalTasks = new ArrayList<Task>();

			// Create a task for each forms group that has form fields
			for (final PdfFormsGroup formGroup : workstepInfo.mPdfForms.getPdfFormsGroups())
			{
				// Form group tasks come first; signature tasks are inserted relative to them
				// below.
				if (formGroup.getFirstFormField() != null)
				{
					finalTasks.add(new Task(formGroup));
				}
			}

			// Create a bunch of tasks for each signature field and add it in
			// correct order
			for (final SignatureRectangle rect : workstepDocument.mRects)
			{
				// not create a task for an ad-hoc or an already completed signature
				if (!rect.isSignatureAdhoc() && !rect.mIsCompleted)
				{
					final Task newTask = new Task(rect);
					final Integer index = signatureOrder.get(rect.mId);
					if (index != null)
					{
						boolean added = false;
						for (int i = 0; i < finalTasks.size(); i++)
						{
							// Looks up the task id in signatureOrder, which holds only signature
							// ids that came with an sq value.
							final Integer currentTaskIndex = signatureOrder.get(finalTasks.get(i).mID);
							if (currentTaskIndex == null || currentTaskIndex > index)
							{
								finalTasks.add(i, newTask);
								added = true;
								break;
							}
						}
						if (!added)
						{
							finalTasks.add(newTask);
						}
					}
					else
					{
						finalTasks.add(newTask);
					}
				}
			}

			// Once a required task is seen, every later task and its matching Sig are disabled.
			// The required task itself stays enabled. The SignatureRectangle entries are not
			// touched here.
			boolean anotherTaskRequired = false;
			for (final Task task : finalTasks)
			{
				if (anotherTaskRequired)
				{
					task.mIsEnabled = false;

					// and now disable the correspondent signature field
					for (final Sig sig : workstepInfo.mSignaturesInfo.mSignatures)
					{
						// Matches the task to its Sig by id; only the first match is disabled.
						if (sig.mId.equals(task.mID))
						{
							sig.mIsEnabled = false;
							break;
						}
					}

					continue;
				}
				if (task.mIsRequired)
				{
					anotherTaskRequired = true;
				}
			}

			workstepInfo.mPolicyInfo.mWorkstepTasks.setTasks(finalTasks);

			// now we update the finish/reject state of the final object
			workstepInfo.updateFinishRejectState();

			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			workstepInfo.mPageSizes = new ArrayList<DimensionF>();

			// index 0 stays empty, page numbers start with 1
			workstepInfo.mPageSizes.add(null);
			final List<PdfPageInformation> tmpPageSizeList = parsedPdfDoc.GetPageSizes();
			final String filePrefix = AppContext.mCurrentActivity.getFilesDir() + File.separator
				+ CheckString.replaceInvalidFilenameString(workstepInfo.mDocumentName);
			final String imageType = GfxFormats.png.toString();
			for (int i = 0; i < workstepInfo.mNumberOfPages; ++i)
			{
				final PdfPageInformation currentPI = tmpPageSizeList.get(i);
				// The DPI comes from the page size, the fixed limits passed here and the
				// document's default DPI.
				final BitmapReference bitmapRef = new BitmapReference(workstepId + "_" + i, Calculate
					.getMaxPossibleDPI((float) currentPI.mPageSizeInPoints.mWidth,
						(float) currentPI.mPageSizeInPoints.mHeight, 842,
						1191, workstepDocument.getDefaultDocumentDPI()));
				bitmapRef.setCached2Disk(true);
				final String lastFileName = filePrefix + "_" + i + "_WorkstepId_" + workstepId + "." + imageType;
				bitmapRef.setPath2File(lastFileName);

				workstepDocument.mBitmapRefVector.add(bitmapRef);
				final DimensionF size = new DimensionF();

				size.setWidth((float) currentPI.mPageSizeInPoints.mWidth);
				size.setHeight((float) currentPI.mPageSizeInPoints.mHeight);
				workstepInfo.mPageSizes.add(size);

				// Every page is rendered to a png file at creation time. Render page numbers are
				// one-based, while bitmap ids and file names use the zero-based index.
				Bitmaps.dumpBitmap(parsedPdfDoc.RenderPage(i + 1, bitmapRef.getDPI(), true, lastFileName));
			}

			// An identity matrix means the form field rects are computed without any view
			// transform.
			workstepDocument.updatePdfFormFieldsDocRect(new Matrix());

			// init form fields
			for (final PdfFormsGroup group : pdfFormGroups)
			{
				group.initOnScreenValues();
			}

			// no text annotations yet
			workstepDocument.setTextAnnotations(new ArrayList<>());

			// take over the attachments embedded in the pdf
			final ArrayList<PdfAttachmentInformation> embeddedFiles = parsedPdfDoc.ExtractAttachments();
			final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
			if (embeddedFiles != null)
			{
				for (final PdfAttachmentInformation f : embeddedFiles)
				{
					// Attachments that cannot be converted come back as null and are skipped.
					final Attachment a = Attachment.fromPdfAttachmentInfo(f, workstepDocument);
					if (a != null)
					{
						attachments.add(a);
					}
				}
			}
			workstepDocument.mWorkstepInfo.mAttachments = attachments;

			// save values to map
			workstepInfo.mWorkstepStatus = new HashMap<>();
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, alreadySigned);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, 0);
			// Every collected signature minus the signed acrofields. Example: 3 acrofields with 1
			// signed, plus 2 sig strings, gives 5 - 1 = 4.
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, totalSignatures - alreadySigned);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, "");
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, new ArrayList<>());

			// save workstep + pdf stuff
			WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, true);
			final File internalDir = AbsoluteFile
				.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
			internalDir.mkdir();

			// The pdf file name follows the workstep's last offline file name.
			final String fileOut = workstepDocument.getLastOfflineFileName() + ".pdf";
			parsedPdfDoc.SaveToFile(new File(internalDir, fileOut));
			parsedPdfDoc.Close();

			if (mWorkstepDocumentList == null)
			{
				mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
			}
			mWorkstepDocumentList.add(workstepDocument);
			// The list is re-sorted after every add, so it always follows the defined comparator.
			Collections.sort(mWorkstepDocumentList, WorkstepDocumentHandler.getDefinedWorkstepComparator());
			WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

			// so in the end we have to prepare some static stuff for a given
			// workstep (maybe:-)
			mWorkstepDocument = workstepDocument;

			// if all goes ok notify the upper layer, all went ok here
			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(workstepDocument.getWorkstepId());

			// and display result to user now
			if (_showProgressDialog)
			{
				// Screen loading and dialog handling run on the UI thread of the current activity.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						loadWorkstepDocumentToScreen(false, false, true);
						// Dialog 55 is removed on success and in every error path, but only when
						// it was shown.
						AppContext.mCurrentActivity.removeDialog(55);
						if (false)
						{
							DialogHandler.getInstance().showGenericDialog(
								GenericSimpleDialog.DialogType.STANDALONE_DPI_CORRECTION);
						}
					}
				});
			}

		}
		catch (final PdfReadPasswordIsRequiredException prper)
		{
			prper.printStackTrace();
			if (_showProgressDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					final Bundle bundle = new Bundle();
					// The dialog gets the original document and additional params, so the creation
					// input travels with it.
					bundle.putParcelable("pdfDocument", _pdfDocument);
					bundle.putParcelable("additionalParams", _additionalParams);
					AppContext.mCurrentActivity.showDialog(92, bundle);
				}
			});
		}
		catch (final PdfReadPasswordIsInvalidException prpii)
		{
			prpii.printStackTrace();
			if (_showProgressDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					final Bundle bundle = new Bundle();
					bundle.putParcelable("pdfDocument", _pdfDocument);
					bundle.putParcelable("additionalParams", _additionalParams);
					bundle.putString("invalidPassword", _password);
					AppContext.mCurrentActivity.showDialog(93, bundle);
				}
			});
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			if (_showProgressDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			final Bundle b = new Bundle();
			b.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
			b.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));

			// Validation failures thrown above end here as well: duplicate id, invalid size, out
			// of bounds, invalid positioning. The user sees only the generic message; the detail
			// goes to the stack trace.
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, b);
		}
	}

    public static void setupWorkstepMode() {
        // With no workstep loaded, the document is detached from the view first; the title and
        // icon refresh still run afterwards.
        if (mWorkstepDocument == null) {
            int step = sFlowCounter + 57;
            sFlowState = step % 128;
            if (step % 2 != 0) {
            }
            detachDocumentFromView(true, -1);
        }
        try {
            // The title and icons are views, so off the main thread the refresh is posted to the
            // UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // block until the UI thread has refreshed title and icons
                final Semaphore semaphore = new Semaphore(0);
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getDocumentImage().refreshDocumentTitle();
                        AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
                        semaphore.release();
                    }
                });
                try {
                    semaphore.acquire();
                    return;
                } catch (InterruptedException pE) {
                    pE.printStackTrace();
                    return;
                }
            }
        } catch (ClassCastException ignore) {
            return;
        }
        int step = sFlowCounter + 29;
        sFlowState = step % 128;
        try {
            if (step % 2 == 0) {
                AppContext.getDocumentImage().refreshDocumentTitle();
                AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
                return;
            }
            AppContext.getDocumentImage().refreshDocumentTitle();
            AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
        } catch (ClassCastException ignore) {
        }
    }

    /**
     * loadWorkstepDocumentToScreen updates views, so from any other thread the call is posted to
     * the main looper and runs later, not before this method returns.
     */
    public static void loadWorkstepDocumentToScreenThreadSave(final boolean pAsPageBitmap, final boolean pShowDrawer, final  boolean pIsWorkstepCheckSigTypes) {
        boolean dealCount = !(Looper.myLooper() == Looper.getMainLooper());
        if (dealCount) {
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int step = sFlowCounter + 67;
                    sFlowState = step % 128;
                    loadWorkstepDocumentToScreen(pAsPageBitmap, pShowDrawer, pIsWorkstepCheckSigTypes);
                    int step2 = sFlowState + 91;
                    sFlowCounter = step2 % 128;
                    if ((step2 % 2 == 0)) {
                        int i2 = 83 / 0;
                    }
                }
            });
        } else {
            int step = sFlowCounter + 111;
            sFlowState = step % 128;
            loadWorkstepDocumentToScreen(pAsPageBitmap, pShowDrawer, pIsWorkstepCheckSigTypes);
            int step2 = sFlowState + 95;
            sFlowCounter = step2 % 128;
            if ((step2 % 2 == 0)) {
                int i = 56 / 0;
            }
        }
    }

    /**
     * Returns without any change while the CaptureSignature activity is shown. Nothing is loaded
     * unless both the workstep and AppMembers.sDocumentView are set.
     */
    public static void loadWorkstepDocumentToScreen(boolean pAsPageBitmap, boolean pShowDrawer, boolean pIsWorkstepCheckSigTypes) {
        int step = sFlowState + 27;
        sFlowCounter = step % 128;
        if (AppContext.isCurrentActivityCaptureSignature()) {
            step = sFlowState + 39;
            sFlowCounter = step % 128;
            SIGNificantLog.d("loadWorkstepDocumentToScreen is not allowed, because CaptureSignature activity is shown");
            return;
        }
        setupWorkstepMode();
        if (mWorkstepDocument != null && AppMembers.sDocumentView != null) {
            if (mWorkstepDocument.mWorkstepInfo != null) {
                mWorkstepDocument.mWorkstepInfo.applyAdhocPolicies();
            }
            clearStaleCredentials(mWorkstepDocument);
            // Reports the server workstep id, or the local id when the server id is null. The flag
            // passed here is still the value from before this load.
            SdkEventListenerWrapper.sharedInstance().onDocumentLoadedToScreen((mWorkstepDocument.getWorkstepIdOnServer() == null) ? mWorkstepDocument.getWorkstepId() : mWorkstepDocument.getWorkstepIdOnServer(), mWorkstepDocument.mHasNotBeenViewedAlready);
            // The listener callback may have cleared the static workstep, so it is checked again.
            if (mWorkstepDocument == null) {
                return;
            }
            // Clearing the flag and saving it means only the first load reports the document as
            // not yet viewed.
            if (mWorkstepDocument.mHasNotBeenViewedAlready) {
                step = sFlowState + 63;
                sFlowCounter = step % 128;
                mWorkstepDocument.mHasNotBeenViewedAlready = false;
                saveWorkstepDocument2File(mWorkstepDocument, false);
            }
            if (AppContext.isClientApp()) {
                LocationHandler.handleLocationPermission(false);
            }
            LicenseCombinationHandler licenseCombinationHandler = LicenseCombinationHandler.sharedInstance();
            boolean dealCount4 = false;
            // Counts as server-licensed only with license info present, not a demo license, and
            // licensed.
            if (mWorkstepDocument.mClientLicenseInformation != null && !mWorkstepDocument.mClientLicenseInformation.isDemoLicense() && mWorkstepDocument.mClientLicenseInformation.isLicensed()) {
                dealCount4 = true;
            }
            licenseCombinationHandler.updateIsServerLicensed(dealCount4);
            // Without workstep info or with zero pages, the information is requested and the
            // method returns before the navigation drawer update at the end.
            if (mWorkstepDocument.mWorkstepInfo != null && mWorkstepDocument.mWorkstepInfo.mNumberOfPages > 0) {
                step = sFlowCounter + 63;
                sFlowState = step % 128;
                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
                }
                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
                    // 8 is View.GONE.
                    ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(8);
                }
            } else {
                getWorkstepInformation_v1(mWorkstepDocument);
                return;
            }
            // Copies completion and enabled state from each Sig to the rectangle with the same id.
            // Sigs without a rectangle are skipped, and on duplicate ids the first rectangle wins.
            // A disabled rectangle is also deselected.
            for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.size(); i++) {
                Sig sig = mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(i);
                SignatureRectangle signatureRectangle = null;
                for (SignatureRectangle tempRect : mWorkstepDocument.mRects) {
                    if (tempRect.mId.equals(sig.mId)) {
                        signatureRectangle = tempRect;
                        break;
                    }
                }
                if (signatureRectangle != null) {
                    signatureRectangle.mIsCompleted = sig.mIsCompleted;
                    boolean boolCheck = sig.mIsEnabled;
                    signatureRectangle.mIsEnabled = boolCheck;
                    if ((!boolCheck)) {
                        signatureRectangle.mSelected = false;
                    }
                }
            }
            AppMembers.sDocumentView.mRects = mWorkstepDocument.mRects;
            if (mWorkstepDocument.mPictureRects != null && mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null) {
                step = sFlowCounter + 111;
                sFlowState = step % 128;
            }
            // Picture rectangles take position, size, resolution limits, document and page from
            // their configuration, matched by id.
            if (mWorkstepDocument.mPictureRects != null && mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null && mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
                for (int i2 = 0; i2 < mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.size(); i2++) {
                    PictureAnnotationConfiguration config = mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.get(i2);
                    PictureRectangle pictureRectangle = null;
                    for (PictureRectangle tempRect : mWorkstepDocument.mPictureRects) {
                        if (tempRect.mId.equals(config.mId)) {
                            pictureRectangle = tempRect;
                            break;
                        }
                    }
                    if (pictureRectangle != null) {
                        step = sFlowState + 29;
                        sFlowCounter = step % 128;
                        pictureRectangle.mId = config.mId;
                        pictureRectangle.mPDF_X = config.mPositionX;
                        pictureRectangle.mPDF_Y = config.mPositionY;
                        pictureRectangle.mPDF_Width = config.mWidth;
                        pictureRectangle.mPDF_Height = config.mHeight;
                        pictureRectangle.mMinResolution = config.mMinResolution;
                        pictureRectangle.mMaxResolution = config.mMaxResolution;
                        pictureRectangle.mDocRefNumber = config.mDocRefNumber;
                        pictureRectangle.mPage = config.mPageNumber;
                        pictureRectangle.setColorDepth(config.mColorDepth);
                        // Expects mPolicyInfo and mWorkstepTasks to be non-null here.
                        Task task = mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(pictureRectangle.mId);
                        if (task != null) {
                            step = sFlowCounter + 5;
                            sFlowState = step % 128;
                            pictureRectangle.mIsCompleted = task.isCompleted();
                            pictureRectangle.mIsEnabled = task.mIsEnabled;
                            pictureRectangle.mIsRequired = task.mIsRequired;
                            if (step % 2 != 0) {
                                throw null;
                            }
                        } else {
                            // Without a task, the picture counts as completed only when it has a
                            // non-empty image name. It is always enabled and never required.
                            boolean hasImage = false;
                            if (config.mImageName != null) {
                                step = sFlowCounter + 59;
                                sFlowState = step % 128;
                                hasImage = !config.mImageName.isEmpty();
                            }
                            pictureRectangle.mIsCompleted = hasImage;
                            boolean boolCheck = true;
                            pictureRectangle.mIsEnabled = boolCheck;
                            pictureRectangle.mIsRequired = false;
                        }
                    }
                }
                // When this block is skipped, the view keeps its previous picture rectangles.
                AppMembers.sDocumentView.mPictureRects = mWorkstepDocument.mPictureRects;

            }
            AppMembers.sDocumentView.mTextAnnotations = mWorkstepDocument.getTextAnnotations();

            AppMembers.sDocumentView.setPdfFormsGroups(mWorkstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
            AppMembers.sDocumentView.mReadingRects = mWorkstepDocument.mReadingRects;
            if (pIsWorkstepCheckSigTypes) {
                AppMembers.sOnlySupportedSigTypes = SigTypeChecker.check4UnsupportedSigTypes(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures);
                // With any unsupported signature type, every rectangle is disabled. The dialog is
                // shown only when check4ToMuchSigTypesSet returns false.
                if (!AppMembers.sOnlySupportedSigTypes) {
                    AppMembers.sDocumentView.setAllRectsIsEnableState(false);
                    boolean incompleteIsSigned = SigTypeChecker.check4ToMuchSigTypesSet(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures);
                    if ((!incompleteIsSigned)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
                    }
                }
            }
            boolean dealCount6 = mWorkstepDocument.mBitmapRefVector != null;
            if (dealCount6) {
                step = sFlowState + 13;
                sFlowCounter = step % 128;
                if (step % 2 == 0) {
                    AppMembers.sDocumentView.setBitmapRefVector(mWorkstepDocument.mBitmapRefVector);
                    AppMembers.sDocumentView.setAktBitmapIndex(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber);
                } else {
                    AppMembers.sDocumentView.setBitmapRefVector(mWorkstepDocument.mBitmapRefVector);
                    AppMembers.sDocumentView.setAktBitmapIndex(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber);
                }
                // mIsPortraitView records the orientation the matrix was set up for. On a change
                // the matrix is reset. Any orientation other than landscape counts as portrait.
                if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mWorkstepDocument.mIsPortraitView) {
                        mWorkstepDocument.mMatrix.reset();
                        mWorkstepDocument.mIsPortraitView = false;
                    }
                } else if (!mWorkstepDocument.mIsPortraitView) {
                    mWorkstepDocument.mMatrix.reset();
                    mWorkstepDocument.mIsPortraitView = true;
                }
                setWorkstepDocumentPageAsPageBitmap(pAsPageBitmap);
                // Help demo documents load no images. Missing document ids are requested before
                // the page PNGs are retrieved.
                if (!mWorkstepDocument.isOnlyHelpDemoDocument()) {
                    if (!mWorkstepDocument.hasAllDocIdsLoaded()) {
                        getWorkstepDocumentImages_v1(mWorkstepDocument);
                    }
                    retrieveAllPagePNGs(mWorkstepDocument);
                }
            } else {
                // Without page bitmaps, the view is reset to page index 0 of document 1 and images
                // are requested. The navigation bar, finish actions and drawer update are skipped.
                AppMembers.sDocumentView.setBitmapRefVector(null);
                AppMembers.sDocumentView.setAktBitmapIndex(0, 1);

                getWorkstepDocumentImages_v1(mWorkstepDocument);
                return;
            }
            // The navigation bar is 1-based: document index 0 of 5 bitmaps shows as 1 of 5.
            DocumentImage.updateNavigationBar(mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(mWorkstepDocument.mPageIndex,
                    mWorkstepDocument.mDocRefNumber) + 1, mWorkstepDocument.mBitmapRefVector.size());

            // A finished workstep counts as Finish even if it is also rejected.
            FinishType finishType = FinishType.Unfinished;
            if (mWorkstepDocument.isFinished()) {
                finishType = FinishType.Finish;
            } else if (mWorkstepDocument.isRejected()) {
                finishType = FinishType.Reject;
            }
            // Finish actions run here only for workstep documents that are not syncable and have
            // not had them called yet.
            if (finishType != FinishType.Unfinished && mWorkstepDocument.isNotSyncable()) {
                if (!mWorkstepDocument.mFinishActionsAlreadyCalled) {
                    step = sFlowState + 117;
                    sFlowCounter = step % 128;
                    boolean z5 = step % 2 == 0;
                    if (z5) {
                        Action2CallAfterSyncHandler.callFinishAction(false, mWorkstepDocument, finishType);
                    } else {
                        Action2CallAfterSyncHandler.callFinishAction(true, mWorkstepDocument, finishType);
                    }
                }
            }
        } else {
            return;
        }
        // The calls above may have cleared the workstep, so the drawer is updated only while one
        // is still set.
        if (mWorkstepDocument != null) {
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(pShowDrawer);
        }
    }

    /**
     * Starts the download of the next incomplete workstep document of the WorkstepList.<br />
     * Returns true if a download was started.
     */
    public static boolean startWorkstepDownloadInBackground()
    {
        boolean retVal = false;

        // No background download for a standalone app
        boolean bStandAloneApp = AppContext.isStandaloneApp();
        // A standalone app never downloads in the background and always gets false.
        if(bStandAloneApp == true)
            return retVal;

        boolean bIsConnectedToNetwork = true;
        // The network is checked only when the resource flag enables it; otherwise a connection is
        // assumed.
        if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection) == true)
            bIsConnectedToNetwork = Network.isNetworkAvailable();

        if(bIsConnectedToNetwork == false)
        {
            SIGNificantLog.d("No connection to the internet is given! startWorkstepDownloadInBackground will not executed.");
            return retVal;
        }

        if(WorkstepDocumentHandler.mWorkstepDocumentList != null)
        {
            // At most one document starts a download per call. A document with all images loaded
            // is skipped, and one whose info request returns false also lets the loop go on to the
            // next document.
            for (Iterator<WorkstepDocument> iter = WorkstepDocumentHandler.mWorkstepDocumentList.iterator(); iter.hasNext();)
            {
                WorkstepDocument mWorkstepDocument = iter.next();

                // First: download all the meta-data. Only after the administration and adjustment of the different Document Ids the images will be downloaded.
                if(mWorkstepDocument.mWorkstepInfo == null)
                {
                    SIGNificantLog.d("startImagesDownloadInBackground: WorkstepInfo null for Workstep " + mWorkstepDocument.getWorkstepId());
                    retVal = getWorkstepInformation_v1(mWorkstepDocument);
                    if(retVal == true)
                        break;
                }
                else if(mWorkstepDocument.hasAllDocIdsLoaded() == false)
                {
                    SIGNificantLog.d("startImagesDownloadInBackground: Calling GetWorkstepDocumentImages for Workstep " + mWorkstepDocument.getWorkstepId());
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepIdOnServer(), SyncState.downloading);

                    // The resolution preference is stored as a string. A non-numeric value makes
                    // Float.valueOf throw NumberFormatException here.
                    float fScalingFactor = Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))).floatValue();

                    mWorkstepDocument.initializeViewParameters(fScalingFactor, 0);
                    retVal = getWorkstepDocumentImages_v1(mWorkstepDocument);
                    break;
                }
                else if(mWorkstepDocument.allPageImagesDownloaded() == false)
                {
                    SIGNificantLog.d("startImagesDownloadInBackground: Calling retrieveAllPagePNGs for Workstep " + mWorkstepDocument.getWorkstepId());
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepIdOnServer(), SyncState.downloading);

                    int iRetCode = retrieveAllPagePNGs(mWorkstepDocument);
                    // A return code at or above the number of page bitmap slots counts as no
                    // download started, so false is returned, yet the loop still stops here.
                    if (iRetCode >= mWorkstepDocument.mBitmapRefVector.size())
                        retVal = false;
                    else
                        retVal = true;
                    break;
                }
                else
                {
                    SIGNificantLog.d("Workstep " + mWorkstepDocument.getWorkstepId() +" ist vollst\u00e4ndig, versuche n\u00e4chsten WS.");
                }
            }
        }

        return retVal;
    }

    public static void updateInvalidWorkstepDocuments()
    {
        if((WorkstepDocumentHandler.mWorkstepDocumentList != null) && (WorkstepDocumentHandler.mWorkstepDocumentList.size() != 0))
        {
            // Walking backwards keeps the indices still to visit valid if an entry is removed from
            // the list during the loop.
            for (int i = WorkstepDocumentHandler.mWorkstepDocumentList.size() - 1; i >= 0; i--)
            {
                WorkstepDocument mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocumentList.get(i);
                if(mWorkstepDocument.mWorkstepInfo == null)
                {
                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(mWorkstepDocument, false);
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.error);
                }
                else if(mWorkstepDocument.allPageImagesDownloaded() == false)
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.error);
            }
            // The drawer switches to the sync state list whenever the list is non-empty, even if
            // no document was marked as an error.
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
        }

        return;
    }

    /**
     * updated the workstep document with all available information of the workstep result.
     */
    public static void updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocument inWorkstepDocument,
    															   WebServiceResult outWebServiceResult,
                                                                   WorkstepControllerResult outWorkstepInfoWscr,
                                                                   WorkstepControllerResult outGetClientLicenseInformationWscr,
                                                                   boolean suppressLogFileSending)
    		throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
    {    	
        // Without an ok payload the document is left untouched and no file is written.
        if(outWorkstepInfoWscr.mOkInfo == null)
            return;

        Element workStepInfoElem = outWorkstepInfoWscr.mOkInfo.getChild("WorkStepInformation");
        // Parsing comes before saving, so an exception thrown here leaves no
        // WorkStepInformation.xml on disk.
        WorkStepInformation workStepInfo = WorkStepInformation.FromXmlElement(workStepInfoElem);

        ClientLicenseInformation mLicenseInfo = null;
        if(outGetClientLicenseInformationWscr != null && 
           outGetClientLicenseInformationWscr.mBaseResult != null &&
           outGetClientLicenseInformationWscr.mBaseResult == BaseResult.ok)
        {
        	// License information is optional. Any failure while reading it, including a null
        	// mOkInfo, leaves mLicenseInfo null and the update goes on without it.
        	try
        	{
	        	Element licenseInfoElem = outGetClientLicenseInformationWscr.mOkInfo.getChild("LicenseInformation");
	            mLicenseInfo = ClientLicenseInformation.FromXmlElement(licenseInfoElem);
        	}
        	catch(Exception ex)
        	{
        		SIGNificantLog.d("updateWorkstepDocumentFromWorkstepControllerResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + ex.getLocalizedMessage());
        	}
        }
        
        // save workstep information xml file
        File tmpFile = new File(inWorkstepDocument.getWorkstepId());
        // The storage folder is derived from the workstep id, so each workstep gets its own
        // WorkStepInformation.xml.
        File workStepInfoFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(tmpFile.getPath());
        String workstepInfoStorageFolder = workStepInfoFilePath.toString();
        String workstepInfoXmlFilename = "WorkStepInformation.xml";

        Element workStepInformationEl = outWorkstepInfoWscr.mOkInfo.getChild("WorkStepInformation");
        // The XML is written before the document is updated, so the file stays on disk even if the
        // update below throws.
        XmlHandling.ElementToXmlFileWithAbsoultePathAndFileName(workStepInformationEl, workstepInfoStorageFolder, workstepInfoXmlFilename);

        // update the workstep document from the parsed information
        updateWorkstepDocumentFromWorkstepInformation(inWorkstepDocument, outWebServiceResult,
								                  workStepInfo,
								                  mLicenseInfo, suppressLogFileSending);
        return;
    }

	/**
	 * Updates a workstep document from the given workstep information: document name,
	 * bitmap references, signature, picture and reading rects, the document view and
	 * the webservice call belonging to the last webservice result.
	 *
	 * @param workstepDocument
	 *            workstep document to update
	 * @param latestWsResult
	 *            last webservice result, null if there is none
	 * @param workstepInfo
	 *            workstep information to apply
	 * @param clientLicenseInformation
	 *            license information, may be null
	 * @param setRetrievedFromWebservice
	 *            passed to the document reset; if set, old offline files are replaced
	 */
	public static void updateWorkstepDocumentFromWorkstepInformation(
			WorkstepDocument workstepDocument,
			WebServiceResult latestWsResult, WorkStepInformation workstepInfo,
			ClientLicenseInformation clientLicenseInformation,
			boolean setRetrievedFromWebservice)
			throws UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException {
		int counter;

		// The first flag tells the reset whether this update follows a webservice result.
		workstepDocument.reset(latestWsResult != null, setRetrievedFromWebservice);
		workstepDocument.mWorkstepInfo = workstepInfo;
		if (clientLicenseInformation != null) {
			workstepDocument.mClientLicenseInformation = clientLicenseInformation;

			LicenseCombinationHandler licenseCombination = LicenseCombinationHandler.sharedInstance();
			// A demo license counts as not server licensed, even when it reports being licensed.
			boolean isServerLicensed = workstepDocument.mClientLicenseInformation != null && !workstepDocument.mClientLicenseInformation.isDemoLicense()
					&& workstepDocument.mClientLicenseInformation.isLicensed();
			licenseCombination.updateIsServerLicensed(isServerLicensed);
		}
		// Form field doc rects follow the current view matrix only when a document view exists.
		if(AppMembers.sDocumentView != null) {
			workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
		}

		// Special Filename convert
        try {
            SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName: " + workstepDocument.mWorkstepInfo.mDocumentName);
            String oldDocumentName = workstepDocument.mWorkstepInfo.mDocumentName;
            // If sanitizing throws, the exception is only printed and the document name stays
            // unchanged.
            workstepDocument.mWorkstepInfo.mDocumentName = CheckString.replaceInvalidFilenameString(oldDocumentName);
            if(!workstepDocument.mWorkstepInfo.mDocumentName.equals(oldDocumentName)) {
                SIGNificantLog.w("Significant", "DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName NACH der entfernung unerlaubter buchstaben: " + workstepDocument.mWorkstepInfo.mDocumentName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A designer document still carrying the default file name "MyDocument.pdf"
        // (case-insensitive) is renamed after the workstep's document name.
        if(workstepDocument.isDesignerDocument() && workstepDocument.getDocument() != null && workstepDocument.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf")) {
            String newFileNameOnly = workstepDocument.mWorkstepInfo.mDocumentName;
            // On API 24 and later the display locale is used for lowercasing. Without a ".pdf"
            // suffix, one is appended.
            if (!newFileNameOnly.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")) {
                newFileNameOnly = newFileNameOnly + ".pdf";
            }

            // The name is sanitized again after the extension is appended.
            newFileNameOnly = CheckString.replaceInvalidFilenameString(newFileNameOnly);
            workstepDocument.getDocument().setFileNameOnly(newFileNameOnly);
        }

		// An empty or null label falls back to the document name.
		if (workstepDocument.mWorkstepInfo.mWorkstepLabel != null && !workstepDocument.mWorkstepInfo.mWorkstepLabel.equalsIgnoreCase(""))
			workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mWorkstepLabel;
		else
			workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mDocumentName;

        // Existing rect lists are kept, so rects from a previous update can be matched by id and
        // reused below. Text annotations are always replaced by an empty list.
        if (workstepDocument.mRects == null)
			workstepDocument.mRects = new ArrayList<SignatureRectangle>();
		if (workstepDocument.mPictureRects == null)
			workstepDocument.mPictureRects = new ArrayList<PictureRectangle>();
		workstepDocument.setTextAnnotations(new ArrayList<>());
		if (workstepDocument.mReadingRects == null)
			workstepDocument.mReadingRects = new ArrayList<ReadingTaskRectangle>();
        // The DPI must be set before any BitmapReference is created, because page DPIs are derived
        // from getDefaultDocumentDPI().
        setDpiFromPrefs(workstepDocument);

		int pageCounter = 0;
		// A page without an entry in mPageSizes gets no BitmapReference, so the vector can hold
		// fewer entries than mNumberOfPages. mPageSizes is keyed by the 1-based page number, while
		// a reference is named by its 0-based index.
		if (workstepDocument.mBitmapRefVector == null) {
			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			// (re)create all BitmapReferences
			while (pageCounter < workstepDocument.mWorkstepInfo.mNumberOfPages) {
				int pageIndex = pageCounter + 1;
				DimensionF mediaBox = workstepDocument.mWorkstepInfo.mPageSizes.get(pageIndex);
				if (mediaBox != null) {
					float dpi = Calculate.getMaxPossibleDPI(
							mediaBox.getWidth(),
							mediaBox.getHeight(),
							842,
							1191,
							workstepDocument.getDefaultDocumentDPI());
					BitmapReference document = new BitmapReference(Integer
							.toString(pageCounter), dpi);
					workstepDocument.mBitmapRefVector.add(document);
				}
                pageCounter = pageIndex;
			}
		} else {
			flowCounter = (lastFlowCounter + 9) % 128;

			// When the new workstep has fewer pages, the current position is first moved to
			// document index mNumberOfPages - 1 if it lies beyond that. Only then are the surplus
			// references removed.
			if (workstepDocument.mBitmapRefVector.size() > workstepDocument.mWorkstepInfo.mNumberOfPages) {
				// if you are on last page ore further, go back to last existing page
				int currentDocumentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

				// go back to last page because we will delete BitmapReference greather document page count
				boolean isNowlastDocument = true;
				if (currentDocumentIndex > workstepDocument.mWorkstepInfo.mNumberOfPages - 1) {
					isNowlastDocument = false;
				}

				if (!isNowlastDocument) {
                    lastFlowCounter = (flowCounter + 37) % 128;
					Object object = workstepDocument.mWorkstepInfo.mNumberOfPages - 1;
					SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex((Integer)object);
					workstepDocument.mPageIndex = docRefAndPageNumberForDocumentIndex.getValue();
					workstepDocument.mDocRefNumber = docRefAndPageNumberForDocumentIndex.getKey();
				}

				// References are removed from the tail and their bitmaps deleted. For example, 5
				// references and 3 pages give docDiff 2, removing the references named "4" and
				// "3".
				int docDiff = workstepDocument.mBitmapRefVector.size() - workstepDocument.mWorkstepInfo.mNumberOfPages;
				// remove all too much BitmapReferences (pages)
				for (counter = 0; counter < docDiff; counter++) {
					BitmapReference docReference = workstepDocument.mBitmapRefVector
							.get(workstepDocument.mBitmapRefVector.size() - 1);
					workstepDocument.mBitmapRefVector.remove(docReference);
					DocumentImage.deleteBitmapReference(docReference);
				}
			} else if (workstepDocument.mBitmapRefVector.size() < workstepDocument.mWorkstepInfo.mNumberOfPages) {      // add new missing BitmapReferences (pages)

				// Missing pages are appended after the existing ones, so names continue the
				// sequence. For example, 3 references and 5 pages add "3" and "4".
				pageCounter = workstepDocument.mBitmapRefVector.size();
				while (pageCounter < workstepDocument.mWorkstepInfo.mNumberOfPages) {
					int pageIndex = pageCounter + 1;
					DimensionF mediaBox = workstepDocument.mWorkstepInfo.mPageSizes.get(pageIndex);
					if (mediaBox != null) {
						float dpi = Calculate.getMaxPossibleDPI(
								mediaBox.getWidth(),
								mediaBox.getHeight(),
								842,
								1191,
								workstepDocument.getDefaultDocumentDPI());

						BitmapReference document = new BitmapReference(
								Integer.toString(pageCounter),
								dpi);
						workstepDocument.mBitmapRefVector.add(document);
					}
					pageCounter = pageIndex;
				}
			}
		}

		// update signature rects
		AppMembers.sOnlySupportedSigTypes = true;

		// delete all completed adhoc signature rects
		Iterator<SignatureRectangle> sigRectCompletedIterator = workstepDocument.mRects.iterator();
		// Completed adhoc signature rects are dropped before matching, so they can never be
		// matched by id and reused.
		while (sigRectCompletedIterator.hasNext()) {
			SignatureRectangle currentSigRect = sigRectCompletedIterator.next();
			if (currentSigRect.mIsCompleted && currentSigRect.isSignatureAdhoc()) {
				SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "+currentSigRect.mId+" will be deleted!");
				sigRectCompletedIterator.remove();
			}
		}

		// add new signature rects from workstepInfo
		for (counter = 0; counter < workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures
				.size(); counter++) {
			Sig sig = workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures
					.get(counter);
			SignatureRectangle sigRect = null;
			Iterator<SignatureRectangle> it = workstepDocument.mRects.iterator();

			// search if the signorid is already featured in mRects
			while (it.hasNext()) {
				SignatureRectangle rect = it.next();
				if (rect.mId.equals(sig.mId)) {
					sigRect = rect;
					lastFlowCounter = (flowCounter + 11) % 128;
					if (lastFlowCounter % 2 != 0) {
						Action2CallAfterSyncHandler.getAction2CallAfterSync();
						throw new ArithmeticException("/ by zero");
					}
					// reposition the signature field unless a signing action follows the sync
					if (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField
							&& Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignSignatureFieldForImmediateSign
							&& Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignRemoteSignatureAfterSync) {
						sigRect.getDocRect().setEmpty();

						int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigRect.getPage(), sigRect.getDocRefNumber());

						// Positions arrive relative to the signature info's reference corner and
						// are converted to the lower left corner. mPageSizes is looked up with the
						// document index, the bitmap vector with the document index minus one.
						PointF pdfUpdatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
								sig.mX,
								sig.mY,
								sig.mWidth,
								sig.mHeight,
								workstepInfo.mPageSizes.get(documentIndex).getWidth(),
								workstepInfo.mPageSizes.get(documentIndex).getHeight(),
								workstepInfo.mSignaturesInfo.mPositionReferenceCorner,
								PositionReferenceCorner.Lower_Left);
						float pointInPixel = Calculate.Points2Pixel(sig.mWidth, workstepDocument.mBitmapRefVector.get(documentIndex - 1).getDPI());
						float pointInPixel1 = Calculate.Points2Pixel(sig.mHeight, workstepDocument.mBitmapRefVector.get(documentIndex - 1).getDPI());
						sigRect.setDocRect(new RectF(pdfUpdatedPosition.x, pdfUpdatedPosition.y, pdfUpdatedPosition.x + pointInPixel, pdfUpdatedPosition.y + pointInPixel1));
					}
					break;
				}
			}

            // remove adhoc signature rects which are outside of their page
            Iterator<SignatureRectangle> signatureRectangleClean = workstepDocument.mRects.iterator();
            // This cleanup runs once per signature in the outer loop. Adhoc rects that do not lie
            // fully inside their page, measured in pixels at that page's DPI, are removed.
            while (signatureRectangleClean.hasNext()) {
                SignatureRectangle currentSigRect = signatureRectangleClean.next();

                if (currentSigRect.isSignatureAdhoc()) {
                    int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(currentSigRect.getPage(), currentSigRect.getDocRefNumber());

                    DimensionF mediaBox = workstepInfo.mPageSizes.get(documentIndex);

                    float mPdfDocumentDPI = workstepDocument.getDPIofPage(documentIndex - 1);
                    RectF rectanglePageBounds = new RectF(0, 0, Calculate.Points2Pixel(mediaBox.getWidth(), mPdfDocumentDPI), Calculate.Points2Pixel(mediaBox.getHeight(), mPdfDocumentDPI));

                    if (!rectanglePageBounds.contains(currentSigRect.getDocRect())) {
                        signatureRectangleClean.remove();
                    }
                }
            }

            // add a new sig rect if none matched
			if (sigRect == null) {
				sigRect = new SignatureRectangle();
				workstepDocument.mRects.add(sigRect);
			}
			sigRect.mId = sig.mId;
			sigRect.mIsCompleted = sig.mIsCompleted;
			sigRect.mIsEnabled = sig.mIsEnabled;

			sigRect.setPage(sig.mPage);
			sigRect.setDocRefNumber(sig.getDocRefNumber());

			sigRect.mRequired = sig.mRequired;
			sigRect.mPDF_X = sig.mX;
			sigRect.mPDF_Y = sig.mY;
			sigRect.mPDF_Height = sig.mHeight;
			sigRect.mPDF_Width = sig.mWidth;
			sigRect.mParamsBundle = sig.mParamsBundle;
			sigRect.mAllowedSigTypes = sig.mAllowedSigTypes;

			// A single unsupported signature type clears the flag. The document view then disables
			// all rects and shows the unsupported-types dialog.
			if (!SigTypeChecker.check4SupportedSigType(sigRect.mParamsBundle, sigRect.mAllowedSigTypes)) {
				AppMembers.sOnlySupportedSigTypes = false;
			}
		}

		// delete all completed adhoc picture rects
		Iterator<PictureRectangle> pictureRectCompletedIterator = workstepDocument.mPictureRects.iterator();
		// Completed adhoc picture rects are dropped before the bounds check and matching.
		while (pictureRectCompletedIterator.hasNext()) {
			PictureRectangle currentPictureRect = pictureRectCompletedIterator
					.next();
			if (currentPictureRect.mIsCompleted
					&& currentPictureRect.isPictureAdhoc()) {
				SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "+currentPictureRect.mId+" will be deleted!");
				pictureRectCompletedIterator.remove();
			}
		}

		// Adhoc picture rects are removed unless their picture rect lies fully inside the page, in
		// pixels at that page's DPI.
		Iterator<PictureRectangle> pictureRectsIterator = workstepDocument.mPictureRects.iterator();
		while (pictureRectsIterator.hasNext()) {
			// clean picture rects which are outside of documents page size
			PictureRectangle pictureRect = pictureRectsIterator.next();
			if (pictureRect.isPictureAdhoc()) {

				int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRect.getPage(), pictureRect.getDocRefNumber());
				DimensionF documentPageSize = workstepInfo.mPageSizes.get(documentIndex);
				float documentDPI = workstepDocument.getDPIofPage(documentIndex - 1);

				RectF documentRect = new RectF(0, 0, Calculate.Points2Pixel(documentPageSize.getWidth(), documentDPI), Calculate.Points2Pixel(documentPageSize.getHeight(), documentDPI));

				if (!documentRect.contains(pictureRect.getPictureRect())) {
					pictureRectsIterator.remove();
				}
			}
		}

		// add new picture rects from workstepInfo
		if (workstepInfo != null) {
			flowCounter = (lastFlowCounter + 55) % 128;
			if (workstepInfo.mPicturesInfo != null) {
				flowCounter = (lastFlowCounter + 1) % 128;
				if (workstepInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
					for (counter = 0; counter < workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
							.size(); counter++) {
						PictureAnnotationConfiguration config = workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
								.get(counter);
						PictureRectangle pictureRect = null;
						Iterator<PictureRectangle> it = workstepDocument.mPictureRects.iterator();

						// search if the signorid is already feature in mRects
						while (it.hasNext()) {
							PictureRectangle item = it.next();
							// A matched picture rect always has its rect recomputed, with no
							// exception for post-sync actions. Positions are already lower-left
							// based.
							if (item.mId.equals(config.mId)) {
								pictureRect = item;


								// add new Picture docrect
								pictureRect.getPictureRect().setEmpty();

								int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRect.getPage(), pictureRect.getDocRefNumber());
								float dpi = workstepDocument.mBitmapRefVector.get(
										documentIndex - 1).getDPI();

								PointF pdfUpdatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
										config.mPositionX,
										config.mPositionY,
										config.mWidth,
										config.mHeight,
										workstepInfo.mPageSizes.get(documentIndex).getWidth(),
										workstepInfo.mPageSizes.get(documentIndex).getHeight(),
										PositionReferenceCorner.Lower_Left,
										PositionReferenceCorner.Lower_Left);
								float pixelInPoints = Calculate.Points2Pixel(config.mWidth, dpi);
								float pixelInPoints1 = Calculate.Points2Pixel(config.mHeight, dpi);
								pictureRect.setPictureRect(new RectF(pdfUpdatedPosition.x, pdfUpdatedPosition.y, pixelInPoints, pixelInPoints1));
								break;
							}
						}

						// add a new pic rect if none matched
						if (pictureRect == null) {
							pictureRect = new PictureRectangle();
							workstepDocument.mPictureRects.add(pictureRect);
						}
						pictureRect.mId = config.mId;
						pictureRect.mPDF_X = config.mPositionX;
						pictureRect.mPDF_Y = config.mPositionY;
						pictureRect.mPDF_Width = config.mWidth;
						pictureRect.mPDF_Height = config.mHeight;
						pictureRect.mMinResolution = config.mMinResolution;
						pictureRect.mMaxResolution = config.mMaxResolution;
						pictureRect.mDocRefNumber = config.mDocRefNumber;
						pictureRect.mPage = config.mPageNumber;
						pictureRect.setColorDepth(config.mColorDepth);
						pictureRect.mAddAsAttachment = config.mAddAsAttachment;

						// take the state from the workstep task if there is one
						Task t = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(pictureRect.mId);
						if (t != null) {
							pictureRect.mIsCompleted = t.isCompleted();
							config.mIsCompleted     = t.isCompleted();
							pictureRect.mIsEnabled   = t.mIsEnabled;
							pictureRect.mIsRequired  = t.mIsRequired;
						} else {
							// Without a task, a picture counts as completed only if its image name
							// is non-empty. It is always enabled and never required.
							boolean hasImage = false;
							if (config.mImageName != null) {
								flowCounter = (lastFlowCounter + 63) % 128;
								if (flowCounter % 2 == 0) {
									throw new NullPointerException();
								}
								hasImage = !config.mImageName.isEmpty();
							}
							pictureRect.mIsCompleted = hasImage;
							pictureRect.mIsEnabled  = true;
							pictureRect.mIsRequired = false;
						}
					}
				}
			}
		}

		// add new reading rects from workstepInfo
		if (workstepInfo.mReadingTaskInfo != null) {
			flowCounter = (lastFlowCounter + 97) % 128;
			Task readingTask = null;
			WorkstepTasks workstepTasks = null;
			try {
				// If the policy info cannot be read, workstepTasks stays null. readingTask then
				// stays null and every reading rect below ends up disabled and not required.
				workstepTasks = workstepInfo.mPolicyInfo.mWorkstepTasks;
				if (flowCounter % 2 == 0) {
					throw new ArithmeticException("/ by zero");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (counter = 0; counter < workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().size(); counter++) {
				ReadingTask readingTaskFromWorkstepInfo = (ReadingTask) workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().get(counter);

				if (workstepTasks != null) {
					readingTask = workstepTasks.getTaskById(readingTaskFromWorkstepInfo.getId());
				}
				ReadingTaskRectangle readingRect = null;

				Iterator<ReadingTaskRectangle> it = workstepDocument.mReadingRects.iterator();

				// search if the signorid is already feature in mRects
				while (it.hasNext()) {
					ReadingTaskRectangle item = it.next();
					// The position is computed from the mPDF_ values stored by the previous
					// update, since the values from this workstep information are only written
					// further below. It is converted from the task's reference corner to the upper
					// left corner.
					if (item.mId.equals(readingTaskFromWorkstepInfo.getId())) {
						readingRect = item;

						// reset DocRect before recomputing it
						readingRect.getDocRect().setEmpty();

						int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
								readingRect.getPage(), readingRect.getDocRefNumber());
						float dpi = workstepDocument.mBitmapRefVector.get(
								documentIndex - 1).getDPI();

						PointF pdfUpdatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
								readingRect.mPDF_X,
								readingRect.mPDF_Y,
								readingRect.mPDF_Width,
								readingRect.mPDF_Height,
								workstepInfo.mPageSizes.get(documentIndex).getWidth(),
								workstepInfo.mPageSizes.get(documentIndex).getHeight(),
								workstepInfo.mReadingTaskInfo.getPositionReferenceCorner(),
								PositionReferenceCorner.Upper_Left);
						float pixelInPoints = Calculate.Points2Pixel(readingRect.mPDF_Width, dpi);
						float pixelInPoints1 = Calculate.Points2Pixel(readingRect.mPDF_Height, dpi);
						readingRect.setDocRect(new RectF(pdfUpdatedPosition.x, pdfUpdatedPosition.y, pixelInPoints, pixelInPoints1));
						break;
					}
				}

				// add a new reading rect if none matched
				if (readingRect == null) {
					readingRect = new ReadingTaskRectangle();
					workstepDocument.mReadingRects.add(readingRect);
				}
				readingRect.mId = readingTaskFromWorkstepInfo.getId();

				readingRect.setPage(readingTaskFromWorkstepInfo.getPageNumber());
				readingRect.setDocRefNumber(readingTaskFromWorkstepInfo.getDocRefNumber());

				// select the rect if it is the reading rect currently selected in the document view
				if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
					// A rect is selected only if its id equals the reading rect currently selected
					// in the document view.
					readingRect.setSelected(readingRect.mId.equals(AppMembers.sDocumentView.mAktReadingRect.mId));
				} else {
					readingRect.setSelected(false);
				}

				// State is taken from the workstep task only while the workstep is not finished.
				// Otherwise the rect is disabled, not completed and not required.
				if (readingTask != null && !workstepDocument.isFinished()) {       // no state updates for finished or rejected worksteps
					flowCounter = (lastFlowCounter + 109) % 128;
					if (flowCounter % 2 == 0) {
						workstepDocument.isRejected();
						throw new ArithmeticException("/ by zero");
					}
					// The condition holds only when the workstep is not rejected: 90 % 30 is 0, so
					// a rejected workstep takes the else branch and its rect is disabled.
					if ((workstepDocument.isRejected() ? (90 %
							30) : 90) == 90) {          // no state updates for rejected worksteps
						readingRect.setIsCompleted(readingTask.isCompleted());
						readingRect.mIsEnabled = readingTask.mIsEnabled;
						readingRect.mRequired = readingTask.mIsRequired;
					} else {
						readingRect.setIsCompleted(false);
						readingRect.mIsEnabled = false;
						readingRect.mRequired = false;
					}
				} else {
					readingRect.setIsCompleted(false);
					readingRect.mIsEnabled = false;
					readingRect.mRequired = false;
				}

				// The new position is stored here and used for the doc rect on the next update.
				ReadingTaskPosition readingTaskPosition = readingTaskFromWorkstepInfo.getReadingTaskPosition();
				readingRect.mPDF_X = readingTaskPosition.positionX;
				readingRect.mPDF_Y = readingTaskPosition.positionY;
				readingRect.mPDF_Height = readingTaskPosition.mHeight;
				readingRect.mPDF_Width = readingTaskPosition.mWidth;
			}
		}

		// sanitize page index
		if (!(workstepDocument.mPageIndex >= 0)) {
			workstepDocument.mPageIndex = 0;
		}

		// sanitize document reference
		if (workstepDocument.mDocRefNumber <= 0)
			workstepDocument.mDocRefNumber = 1;

		// The resolution preference is parsed with Float.valueOf. A non-numeric stored value
		// throws NumberFormatException.
		workstepDocument.initializeViewParameters(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
				AppContext.mResources.getString(R.string.pref_default_gfx_resolution))), 0);
		// Only the document held in mWorkstepDocument hands its lists to the document view. The
		// view then works on the same list instances.
		if (workstepDocument == mWorkstepDocument) {
			if (AppMembers.sDocumentView != null) {
				AppMembers.sDocumentView.mRects = workstepDocument.mRects;
				AppMembers.sDocumentView.mPictureRects = workstepDocument.mPictureRects;
				AppMembers.sDocumentView.mTextAnnotations = workstepDocument.getTextAnnotations();
				AppMembers.sDocumentView.setPdfFormsGroups(workstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
				AppMembers.sDocumentView.mReadingRects = workstepDocument.mReadingRects;

				if (!AppMembers.sOnlySupportedSigTypes) {
					AppMembers.sDocumentView.setAllRectsIsEnableState(false);
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
				}
				AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
				AppMembers.sDocumentView.setBitmapRefVector(workstepDocument.mBitmapRefVector);

				int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

				// An index at or past the end of the bitmap vector is clamped to the last
				// reference before the view is moved.
				if (AppMembers.sDocumentView.getCurrentItem() != documentIndex) {
					if (documentIndex >= workstepDocument.mBitmapRefVector.size()) {
						Object object = workstepDocument.mBitmapRefVector.size() - 1;
						SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex((Integer)object);
						workstepDocument.mPageIndex = docRefAndPageNumberForDocumentIndex.getValue();
						workstepDocument.mDocRefNumber = docRefAndPageNumberForDocumentIndex.getKey();
					}
					documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

					AppMembers.sDocumentView.setAktBitmapIndex(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

					if (workstepDocument.mBitmapRefVector.get(documentIndex).isCached2Disk()) {
						flowCounter = (lastFlowCounter + 101) % 128;
						setWorkstepDocumentPageAsPageBitmap((flowCounter % 2) != 0);
					}
				}
			}
		}

		// restore attachment paths for this document
		if (workstepDocument.mWorkstepInfo.mAttachments != null) {
			Iterator<Attachment> attachmentIt = workstepDocument.mWorkstepInfo.mAttachments.iterator();
			Attachment itAttachment;

			// Each attachment's path is restored against this document.
			while (attachmentIt.hasNext()) {
				lastFlowCounter = (flowCounter + 53) % 128;
				itAttachment = attachmentIt.next();
				itAttachment.restorePath(workstepDocument);
			}
		}

		// Without a webservice result, no request data is set and nothing is saved.
		if (latestWsResult == null)
			return;

		workstepDocument.setWorkstepWebserviceRequestData(new WorkstepWebserviceRequestData());
		// Maps the last result to the call that produced it. Three results map to
		// CreateWorkstepAdobe_v1, and unlisted results map to GetWorkstepInformation_v2.
		switch (latestWsResult) {
		case WorkstepInformation_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
			break;
		case TypewriterAnnotations_v1Added:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
			break;
		case FreeHandAnnotations_v1Added:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
			break;
		case UndoneLastAction_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.UndoLastAction_v2;
			break;
		case FilledFormsGroup_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
			break;
		case AttachmentToWorkstepDocument_v1Added:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
			break;
		case SignedWorkstepDocument_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
			break;
		case RejectedWorkstep_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
			break;
		case FinishedWorkstep_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
			break;
		case DocumentToWorkstepDocument_v1Appended:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
			break;
		case ConfirmReadingResult_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.ConfirmReading_v2;
			break;
		case WorkstepDocumentCreatedFromTemplate:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
			break;
		case OfflineWorkstepsSynced:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
			break;
		case OriginalWorkstepConfiguration_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
			break;
		case PdfLoadedAndWorkstepCreated:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.LoadPdfAndCreateWorkstep;
			break;
		case WorkstepAdobeCreated:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
			break;
		default:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
		}

		// These two results save the document with true. Combined with the next block, a retrieved
		// WorkstepInformation_v1 result is saved twice.
		if ((latestWsResult == WebServiceResult.WorkstepInformation_v1)
				|| (latestWsResult == WebServiceResult.OfflineWorkstepsSynced))
			saveWorkstepDocument2File(workstepDocument, true);

		// Only retrieved documents that were not created from a template replace their old offline
		// files.
		if ((latestWsResult != WebServiceResult.WorkstepDocumentCreatedFromTemplate) && (setRetrievedFromWebservice)) {
			workstepDocument.removeOldOfflineFiles();
			saveWorkstepDocument2File(workstepDocument, false);
		}
	}

	/**
	 * Enqueues at most one GetWorkstepInformation_v1 task per server workstep id. Returns false
	 * when one is already in the thread pool.
	 */
	public static boolean getWorkstepInformation_v1(WorkstepDocument workstepDocument) {
		// Don't do anything in case there is already such a task in the threadpool!
		boolean taskExists = ThreadPool.sharedInstance().taskExists("GetWorkstepInformation_v1_" + workstepDocument.getWorkstepIdOnServer());
		if (!taskExists) {
			SIGNificantLog.d("GetWorkstepInformation_v1, start des backgroundtasks for workstep " + workstepDocument.getWorkstepIdOnServer());
			ConfigChangeAwareGetWorkstepInfoAsyncTask getWorkstepInformationTask = new ConfigChangeAwareGetWorkstepInfoAsyncTask(
					DocumentImage.sConfigChangeAwareAsyncTaskHandler);

			getWorkstepInformationTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
			getWorkstepInformationTask.mWorkstepDocument = workstepDocument;
			// Must be built exactly like the id checked by taskExists above, otherwise a second
			// call would enqueue a duplicate task.
			getWorkstepInformationTask.mTaskID = "GetWorkstepInformation_v1_" + workstepDocument.getWorkstepIdOnServer();

			//Build up custom headers with authentication info
			WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, 
																				  AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
			// The shared web service is reconfigured with this workstep's URL and headers before
			// being handed to the task.
			getWorkstepInformationTask.mWebService = AppMembers.sWebService;
			getWorkstepInformationTask.setTransactionInformationXMLString(
					new TransactionInformation(workstepDocument).toXMLString());

			// The progress dialog appears only for the document currently on screen and only while
			// an activity exists. Background documents load silently.
			if (mWorkstepDocument == workstepDocument && AppContext.mCurrentActivity != null) {
				Bundle args = new Bundle();
				args.putString("progress_dialog_title", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Title));
				args.putString("progress_dialog_message", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
				args.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
				args.putBoolean("progress_dialog_cancelable", false);
				AppContext.mCurrentActivity.showDialog(55, args);
			}
			ThreadPool.sharedInstance().enqueue(getWorkstepInformationTask);
			return true;
		}
		return false;
	}

	/**
	 * Requests images only for pages without a valid doc id or marked for forced reload. Returns
	 * without enqueuing when the template is null or no such page exists.
	 */
	public static void getWorkstepDocumentImages_v1(Template template) {

		if (template == null) {
			return;
		}

		// load the conversion config once and work on a copy
		if (convertpdf2jpgConfig == null)
		{
			convertpdf2jpgConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
		}
		// Works on a clone because the dpi, imageFormat and Pages edits below must not leak into
		// the cached config shared by later calls.
		Element serverConvertpdf2jpgConfig = convertpdf2jpgConfig.clone();
		
		// Get all page indizes which we have to download
		ArrayList<Integer> pageIndizes = new ArrayList<Integer>();
		Vector<BitmapReference> l_bitmaprefvector = template.getBitmapRefVector();
		for (int i = 0, size = l_bitmaprefvector.size(); i < size; ++i) {
			if (!l_bitmaprefvector.get(i).hasValidDocId() || l_bitmaprefvector.get(i).isForceReload()) {
				pageIndizes.add(i);
			}
		}

		SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: pageIndizes " + pageIndizes);
		if (pageIndizes.isEmpty()) {
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: no page indizes found to load!", null);
			return;
		}
		// find out whether all bitmaps have the same resolution
		Element dpiElement = serverConvertpdf2jpgConfig.getChild("dpi");
		// The first pending page sets the resolution for the whole request. For example, pending
		// pages with DPI 149.6, 150 and 300 round to 150, 150 and 300, so the third page is
		// dropped and stays pending for a later call.
		int bitmapResolution = Math.round(l_bitmaprefvector.get(pageIndizes.get(0)).getDPI());
		if (dpiElement != null) {
			// remove PageIndex entries that do not have the same dpi
			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, hole bilder mit " + bitmapResolution + " DPI.");
			dpiElement.setText(Integer.valueOf(bitmapResolution).toString());
			Iterator<Integer> pageIndicesIterator = pageIndizes.iterator();
			while (pageIndicesIterator.hasNext()) {
				Integer pageIndex = pageIndicesIterator.next();
				int resolution = Math.round(l_bitmaprefvector.get(pageIndex).getDPI());
				if (resolution != bitmapResolution) {
					SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, seite mit index " + pageIndex +
							" wird noch nicht geholt, weil sie folgende DPI hat: " + resolution + ".");
					pageIndicesIterator.remove();
				}
			}
			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: finale pageIndizes: " + pageIndizes);
		} else {
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: dpi not found in XML!", null);
			// Missing dpi or imageFormat aborts the template download entirely, and nothing is
			// enqueued.
			return;
		}

		Element imageFormatElement = serverConvertpdf2jpgConfig.getChild("imageFormat");
		if (imageFormatElement != null) {
			imageFormatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
		} else {
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template, imageFormat not found in XML", null);
			return;
		}

		Element pages = serverConvertpdf2jpgConfig.getChild("Pages");
		if (pages == null) {
			pages = new Element("Pages");
			serverConvertpdf2jpgConfig.addContent(pages);
		} else {
			// Clears any Page entries present in the loaded config, so only pages picked in this
			// call are sent.
			pages.removeChildren("Page");
		}

		// Add the pages we still want to download
		List<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();
		for (Integer pageIndex : pageIndizes) {
			// Relies on getPageNumbers being indexed like getBitmapRefVector, because pageIndizes
			// holds bitmap vector positions.
			SIGNificantDataPair<Integer, Integer> pageNumber = pageNumbers.get(pageIndex);
			Element pageDataNode = new Element("Page");
			pageDataNode.setAttribute("DocRefNumber", String.valueOf(pageNumber.getKey()));
			// Page values are zero-based but the server's Number is one-based, so value 0 is sent
			// as "1".
			pageDataNode.setAttribute("Number", String.valueOf((pageNumber.getValue() + 1)));
			pages.addContent(pageDataNode);
		}

		ConfigChangeAwareTemplateDownloadAsyncTask getDocumentImageTaskOnConfigChangeAwareServer =
				new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

		getDocumentImageTaskOnConfigChangeAwareServer.mTaskID = template.getName() + "_GetWorkstepDocumentImages_v1";
		getDocumentImageTaskOnConfigChangeAwareServer.mTransactionInformationXMLString =
				new TransactionInformation(template).toXMLString();
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters = new TemplateDownloadParameters();
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setTemplate(template);

		//Build up custom headers with authentication info
		WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(),
					template.getServerPassword(), null, false);
		WebService tempWebService;
		// Each download task gets its own WebService built from the headers just set, instead of
		// the shared instance.
		tempWebService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties,
										AppMembers.sCustomQueryParams);
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setWebService(tempWebService);
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setImageFormat(serverConvertpdf2jpgConfig);
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetWorkstepDocumentImages_v2);

		// add the download task to the shared thread pool for background processing
		ThreadPool.sharedInstance().enqueue(getDocumentImageTaskOnConfigChangeAwareServer);
	}

	/**
	 * Returns false when the document or its workstep info is null, or when nothing is left to
	 * request. Returns true once a doc id task is enqueued.
	 */
	public static boolean getWorkstepDocumentImages_v1(WorkstepDocument workstepDocument) {

		if (workstepDocument != null && workstepDocument.mWorkstepInfo != null)
		{
			// before we can load anything, we have to update the current page in the workstep document
			if (workstepDocument == mWorkstepDocument && AppMembers.sDocumentView != null) {
				// sDocumentView.getCurrentItem() is only the index, not the PageIndex
				int viewIndex = AppMembers.sDocumentView.getCurrentItem();
				// The view index is mapped to a (doc reference, page) pair and saved first, so the
				// page ordering below starts from the page being viewed.
				SIGNificantDataPair<Integer, Integer> pageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(viewIndex);
				updateWorkstepDocumentFromViewAndSave(workstepDocument, pageNumber.getValue(), pageNumber.getKey());
			}

			// collect the page of every document index
			ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

			for (int i = 0; i < workstepDocument.mWorkstepInfo.mNumberOfPages; ++i) {
				pageNumbers.add(workstepDocument.getDocRefAndPageNumberForDocumentIndex(i));
			}

			// find the page numbers that should be loaded
			pageNumbers = findPageOrder4Retrieve(
				pageNumbers, workstepDocument.mPageIndex, workstepDocument.mDocRefNumber, true, workstepDocument);

			boolean sortPageNumbersReanalyze = true;
			// The first time nothing is left to load, the flag is only set and this call falls
			// through to startWorkstepDownloadInBackground. On the next call the flag is already
			// set, so an empty list makes every doc id be forced and the order rebuilt.
			if (pageNumbers.isEmpty() && !workstepDocument.mGetAllImageDocIds) {
				// nothing left to load: request all image doc ids from now on
				workstepDocument.mGetAllImageDocIds = true;
				sortPageNumbersReanalyze = false;
			}
			if (sortPageNumbersReanalyze) {
				SIGNificantLog.d("GetWorkstepDocumentImages_v1, start des backgroundtasks!");
				if (convertpdf2jpgConfig == null)
				{
					convertpdf2jpgConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
				}
				Element serverConvertpdf2jpgConfig = convertpdf2jpgConfig.clone();
				if (workstepDocument.mGetAllImageDocIds) {
					SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: wstepdoc.mGetAllImageDocIds ist gesetzt, ich muß alle images auf force stellen, wenn die list leer ist!");
					// Runs only in the flag-set case, so forceAllDocIds2Load is never reached on
					// the call that first sets the flag.
					if (pageNumbers.isEmpty()) {
						// add all pages for the document reference in question
						workstepDocument.forceAllDocIds2Load();
						SIGNificantDataPair<Integer, Integer> temp;
						for (int i = 0; i < workstepDocument.mWorkstepInfo.mNumberOfPages; ++i) {
							temp = workstepDocument.getDocRefAndPageNumberForDocumentIndex(i);
							pageNumbers.add(temp);
						}
						SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: rufe jetzt findPageOrder4Retrieve erneut!");
						pageNumbers = findPageOrder4Retrieve(pageNumbers, workstepDocument.mPageIndex, workstepDocument.mDocRefNumber, true, workstepDocument);
					}
				}

				if (pageNumbers.isEmpty()) {
					SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1: no page indizes found to load!", null);
					return false;
				}
				// find out whether all bitmaps have the same resolution
				Element dpiElement = serverConvertpdf2jpgConfig.getChild("dpi");
				int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
						pageNumbers.get(0).getValue(), pageNumbers.get(0).getKey());
				SIGNificantLog.d("GetWorkstepDocumentImages_v1: benutze die DPI von seite: " + pageNumbers.get(0) +
						", und das ist: " + workstepDocument.mBitmapRefVector.get(documentIndex).getDPI());
				int bitmapResolution = Math.round(workstepDocument.mBitmapRefVector.get(documentIndex).getDPI());
				// Only pages with the same rounded DPI as the first ordered page stay in the
				// request, because the config carries a single dpi value. The others remain
				// pending for a later call.
				if (dpiElement != null) {
					// remove PageIndex entries that do not have the same dpi
					SIGNificantLog.d("GetWorkstepDocumentImages_v1, hole bilder mit " + bitmapResolution + " DPI.");
					dpiElement.setText(Integer.valueOf(bitmapResolution).toString());
					Iterator<SIGNificantDataPair<Integer,Integer>> pageNumberIterator = pageNumbers.iterator();
					while (pageNumberIterator.hasNext()) {
						SIGNificantDataPair<Integer, Integer> pageNumber = pageNumberIterator.next();
						documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pageNumber.getValue(), pageNumber.getKey());
						int resolution = Math.round(workstepDocument.mBitmapRefVector.get(documentIndex).getDPI());
						if (resolution != bitmapResolution) {
							SIGNificantLog.d("GetWorkstepDocumentImages_v1, seite mit index " + documentIndex +
									" wird noch nicht geholt, weil sie folgende DPI hat: " + resolution + ".");
							pageNumberIterator.remove();
						}
					}
				} else {
					// Unlike the template variant, a missing dpi element only warns here. The
					// request then goes out with no DPI filtering.
					SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1: dpi not found in XML!");
				}
				Element imageFormatElement = serverConvertpdf2jpgConfig.getChild("imageFormat");
				if (imageFormatElement != null) {
					imageFormatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
				} else {
					SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1, imageFormat not found in XML");
				}
				// restrict the number of images if not all docIds are loaded
				int maximumNumberOfImagesToRetreive = workstepDocument.mGetAllImageDocIds ? pageNumbers.size() :
					ThreadPool.sharedInstance().getMaxRunningTasks();
				// The Pages Node
				Element pages = serverConvertpdf2jpgConfig.getChild("Pages");
				if (pages == null) {
					pages = new Element("Pages");
					serverConvertpdf2jpgConfig.addContent(pages);
				} else {
					pages.removeChildren("Page");
				}
				Iterator<SIGNificantDataPair<Integer,Integer>> pageNumberIterator = pageNumbers.iterator();
				int i = 0;
				while (pageNumberIterator.hasNext()) {
					SIGNificantDataPair<Integer, Integer> pageNumber = pageNumberIterator.next();
					if (i < maximumNumberOfImagesToRetreive) {
						Element pageDataNode = new Element("Page");
						// The server page Number is one-based, so 0 becomes 1.
						pageDataNode.setAttribute("Number", Integer.toString(pageNumber.getValue() + 1));
						pageDataNode.setAttribute("DocRefNumber", String.valueOf(pageNumber.getKey()));
						pages.addContent(pageDataNode);
						++i;
					} else {
						break;
					}
				}

				ConfigChangeAwareGetDocIdAsyncTask getDocIdTaskOnConfigChangeAwareServer =
						new ConfigChangeAwareGetDocIdAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

				getDocIdTaskOnConfigChangeAwareServer.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

				//Build up custom headers with authentication info
				WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
				WebService tempWebService;
				tempWebService = new WebService(
						workstepDocument.mURLpre,
						AppMembers.sRequestHeaderProperties,
						AppMembers.sCustomQueryParams);
				getDocIdTaskOnConfigChangeAwareServer.mWebService = tempWebService;
				getDocIdTaskOnConfigChangeAwareServer.setTransactionInformationXMLString(
						new TransactionInformation(workstepDocument).toXMLString());
				// Each task receives its own cloned config, so concurrent tasks never share page
				// lists.
				getDocIdTaskOnConfigChangeAwareServer.mServerConvertpdf2jpgConfig = serverConvertpdf2jpgConfig;

				// add the download task to the shared thread pool for background processing
				ThreadPool.sharedInstance().enqueue(getDocIdTaskOnConfigChangeAwareServer);

				return true;
			}
			return startWorkstepDownloadInBackground();
		}

		return false;
	}

	public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument workstepDocument) {
		removeWorkstepDocumentFromListAndFile(workstepDocument, true);
	}

  // removes a document (parameter), which should be locally only
  public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument workstepDocument2Remove, final boolean removeWorkstepFromSyncManager)
  {
    // A document without workstep info or bitmaps, or with an empty bitmap vector, is swapped for
    // the listed one with the same id, so that remove() and the identity check against
    // mWorkstepDocument act on the listed object.
    lastFlowCounter = (flowCounter + 43) % 128;
    // first search current active workstep document in workstep list
    if((workstepDocument2Remove.mWorkstepInfo == null) || (workstepDocument2Remove.mBitmapRefVector == null))
      workstepDocument2Remove = findWorkstepDocumentById(workstepDocument2Remove.getWorkstepId());
    else
    {
      flowCounter = (lastFlowCounter + 79) % 128;
      if(workstepDocument2Remove.mBitmapRefVector.isEmpty())
        workstepDocument2Remove = findWorkstepDocumentById(workstepDocument2Remove.getWorkstepId());
    }

    if(workstepDocument2Remove != null)
    { // first clear image cache
      DocumentImage.deleteBitmapRefVector(workstepDocument2Remove.mBitmapRefVector);
  
      // then delete corresponding file and directory,
      // remove the workstep document from workstepDocumentList, as well as maybe
      // state of workstep in sync manager
      AbsoluteFile.deleteRecursive(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument2Remove.getWorkstepId()));
  
      // Bitmaps and files are already gone at this point. With no list, the link map is not saved
      // and the drawer is not updated.
      if(mWorkstepDocumentList == null)
        return;
      mWorkstepDocumentList.remove(workstepDocument2Remove);
      if(removeWorkstepFromSyncManager)
        SyncStateManager.sharedInstance().removeItemByWorkstepId(workstepDocument2Remove.getWorkstepId());
  
      // and save the updated recent workstep links to file
      saveRecentWorkstepDocumentLinkMap2File();
  
      // The link map saved just above is deleted again here, together with recentWorkstepsDir and
      // the in-memory list.
      if(mWorkstepDocumentList.size() <= 0)
      { // just remove RecentWorkstepDocumentLinkMapFile, if no worksteps exist anymore
        lastFlowCounter = (flowCounter + 7) % 128;
        removeRecentWorkstepDocumentLinkMapFile(true);
      }
      else if(workstepDocument2Remove == mWorkstepDocument)
      { // removed document was the current one: set up workstep mode again
        // Cleared first, so the removed document is no longer current when setupWorkstepMode runs.
        mWorkstepDocument = null;
        setupWorkstepMode();
      }
      else
        SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);
  
      // now finally delete local folder of this workstep
      FolderHandler.deleteFolderAfterFinish(workstepDocument2Remove.mFolder);

      // finally update navigation drawer
      NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
      
      // hide thumbnail list view, if existing
      if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
        ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
    }
  }

  // updates workstep document from changes made in document view and saves it to file
  public static void updateWorkstepDocumentFromViewAndSave(WorkstepDocument theWorkstepDocument, int pageIndex, int docRefNumber)
  {
    if(theWorkstepDocument == null)
      return;

    // The index is clamped to the last bitmap, e.g. 3 bitmaps and index 5 give 2. An empty vector
    // gives -1, which skips the page update and the matrix copy below.
    int theDocumentIndex = theWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pageIndex, docRefNumber);
    if(theWorkstepDocument.mBitmapRefVector != null)
    {
      lastFlowCounter = (flowCounter + 55) % 128;
      if(theDocumentIndex >= theWorkstepDocument.mBitmapRefVector.size())
      { // clamp to the last page of the bitmap vector
        theDocumentIndex = theWorkstepDocument.mBitmapRefVector.size() - 1;
        flowCounter = (lastFlowCounter + 119) % 128;
      }
    }
    // A negative index keeps the stored page and reference number. They only fall back to page 0
    // and reference number 1 when none was ever set.
    if(theDocumentIndex >= 0)
    { // only update, if document view contains valid workstep document
      lastFlowCounter = (flowCounter + 107) % 128;
      theWorkstepDocument.mPageIndex = pageIndex;
      theWorkstepDocument.mDocRefNumber = docRefNumber;
    }
    else if(theWorkstepDocument.mPageIndex < 0)
    { // in case of not set page index set page index to 0 and DRN to 1
      theWorkstepDocument.mPageIndex = 0;
      theWorkstepDocument.mDocRefNumber = 1;
      flowCounter = (lastFlowCounter + 41) % 128;
    }

    // The preference is a string parsed by Float.valueOf. A non-numeric value throws
    // NumberFormatException.
    if(theWorkstepDocument.getDefaultDocumentDPI() < 0)
    {  //use current resolution preference, if not set
      lastFlowCounter = (flowCounter + 81) % 128;
      theWorkstepDocument.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
    }
    //update pdf form field positions
    theWorkstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
    // The view matrix is copied only for a disk-cached page whose current view is transformed. An
    // identity matrix leaves the stored one as it is.
    if((theDocumentIndex >= 0) && (theWorkstepDocument.mBitmapRefVector != null))
    {
      lastFlowCounter = (flowCounter + 23) % 128;
      if(theWorkstepDocument.mBitmapRefVector.get(theDocumentIndex).isCached2Disk()
          && (AppMembers.sDocumentView.getCurView() != null) && (!AppMembers.sDocumentView.getCurView().matrix.isIdentity()))
        theWorkstepDocument.mMatrix.set(AppMembers.sDocumentView.getCurMatrix());
    }

    if(AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
      flowCounter = (lastFlowCounter + 85) % 128;
    // Any orientation other than landscape, including undefined, counts as portrait.
    theWorkstepDocument.mIsPortraitView = (AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    saveWorkstepDocument2File(theWorkstepDocument, false);
    lastFlowCounter = (flowCounter + 5) % 128;
  }

  /**
   * Removes nothing itself. It only opens dialog 54 with the document under
   * "processingWorkstepDocument", and does nothing if the document or the list is null.
   */
  public static void tryRemoveWorkstep(WorkstepDocument theWorkstepDocument)
  {
    flowCounter = (lastFlowCounter + 45) % 128;
    if((theWorkstepDocument != null) && (mWorkstepDocumentList != null))
    {
      Bundle bundle = new Bundle();
      bundle.putParcelable("processingWorkstepDocument", theWorkstepDocument);
      AppContext.mCurrentActivity.showDialog(54, bundle);
      return;
    }
    flowCounter = (lastFlowCounter + 111) % 128;
  }

  public static void saveRecentWorkstepDocumentLinkMap2File()
  { // write possible recent worksteps located in ArrayList mWorkstepDocumentList and faulty loaded worksteps, located in HashMap mFaultyLoadedWorksteps
    // to file, to be able to reopen worksteps at new app start / onResume
    FileOutputStream fos = null;
    ObjectOutputStream outputStream = null;

    try
    {
      lastFlowCounter = (flowCounter + 51) % 128;
      // With both collections null, nothing is written and any earlier file stays on disk.
      if((mWorkstepDocumentList != null) || (mFaultyLoadedWorksteps != null))
      {
        // Capacity is the sum of both sizes. Entries keep insertion order: listed worksteps first,
        // then faulty ones. A faulty id that is already listed overwrites the path but keeps its
        // position.
        LinkedHashMap<String, String> recentWorkstepIDLinkMap = new LinkedHashMap<String, String>((mWorkstepDocumentList == null ? 0 : mWorkstepDocumentList.size()) + (mFaultyLoadedWorksteps == null ? 0 : mFaultyLoadedWorksteps.size()));
        if(mWorkstepDocumentList != null)
        {
          for(WorkstepDocument aWorkstepDocument : mWorkstepDocumentList)
          {
            lastFlowCounter = (flowCounter + 57) % 128;
            recentWorkstepIDLinkMap.put(aWorkstepDocument.getWorkstepId(), aWorkstepDocument.getPath4Saving2Disk());
            flowCounter = (lastFlowCounter + 25) % 128;
          }
        }

        if(mFaultyLoadedWorksteps != null)
        {
          lastFlowCounter = (flowCounter + 121) % 128;
          for(String faultyLoadedWorkstepID : mFaultyLoadedWorksteps.keySet())
          {
            recentWorkstepIDLinkMap.put(faultyLoadedWorkstepID, mFaultyLoadedWorksteps.get(faultyLoadedWorkstepID));
            SIGNificantLog.i("Faulty loaded workstep \"" + faultyLoadedWorkstepID + "\" saved for next app start/onResume");
            flowCounter = (lastFlowCounter + 55) % 128;
          }
        }
        // MODE_PRIVATE replaces an existing file of this name.
        fos = AppContext.mContext.openFileOutput(recentWorkstepDocLinkMapFilename, Activity.MODE_PRIVATE);
        outputStream = new ObjectOutputStream(fos);
        outputStream.writeObject(recentWorkstepIDLinkMap);
      }
    }
    catch(Exception e)
    {
      // Failures are only printed. Callers get no signal that saving failed.
      e.printStackTrace();
    }
    finally
    {
      GeneralUtils.closeQuietly(fos);
      GeneralUtils.closeQuietly(outputStream);
    }
  }

  public static void removeRecentWorkstepDocumentLinkMapFile(boolean andRemoveWorkstepDocumentsFromMemory)
  {
    // first clear image cache of all workstep documents first, if existing
    if(mWorkstepDocumentList != null)
    {
      flowCounter = (lastFlowCounter + 99) % 128;
      for(WorkstepDocument aWorkstepDocument : mWorkstepDocumentList)
      {
        lastFlowCounter = (flowCounter + 79) % 128;
        DocumentImage.deleteBitmapRefVector(aWorkstepDocument.mBitmapRefVector);
      }
    }

    // Runs whether or not the documents are also dropped from memory.
    AbsoluteFile.deleteRecursive(AppContext.mContext.getDir("recentWorkstepsDir", Activity.MODE_PRIVATE)); // to remove all old worksteps located in /recentWorkstepsDir from file system
    AppContext.mContext.deleteFile(recentWorkstepDocLinkMapFilename); // to remove the recent workstep links file from file system
    // With false, the in-memory list survives while its files are gone.
    if(andRemoveWorkstepDocumentsFromMemory)
    {
      WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
      setupWorkstepMode();
    }

    // switch navigation drawer to workstep list
    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
  }

  public static void removeWorkstepDocumentsFromMemory()
  {
    flowCounter = (lastFlowCounter + 107) % 128;
    // A null list clears both the list and the current document. The index is not looked at.
    setWorkstepDocumentList(null, -1);
  }

  public static void setWorkstepDocumentList(ArrayList<WorkstepDocument> theWorkstepDocumentList, final int mainWorkstepDocListIndex)
  {
    lastFlowCounter = (flowCounter + 123) % 128;
    if(theWorkstepDocumentList == null)
    {
      mWorkstepDocumentList = null;
      mWorkstepDocument = null;
      return;
    }

    // An empty list is stored as null, so callers test mWorkstepDocumentList for null, not for
    // emptiness.
    if(theWorkstepDocumentList.isEmpty())
    {
      mWorkstepDocumentList = null;
      mWorkstepDocument = null;
    }
    else
    {
      lastFlowCounter = (flowCounter + 43) % 128;
      mWorkstepDocumentList = theWorkstepDocumentList;
      mWorkstepDocument = null;
      // An out-of-range index or a null entry leaves a list set with no current document.
      if((mainWorkstepDocListIndex >= 0) && (mainWorkstepDocListIndex < theWorkstepDocumentList.size()))
      {
        flowCounter = (lastFlowCounter + 31) % 128;
        if(theWorkstepDocumentList.get(mainWorkstepDocListIndex) != null)
          mWorkstepDocument = mWorkstepDocumentList.get(mainWorkstepDocListIndex);
      }
    }
  }

  /**
   * myDirIndex must be below the list size. Only the lower bound is checked here.
   */
  public static void selectWorkstepDocument(int myDirIndex)
  {
    if(myDirIndex < 0)
      return;
    flowCounter = (lastFlowCounter + 123) % 128;
    if((mWorkstepDocumentList != null) && (!mWorkstepDocumentList.isEmpty()) && (mWorkstepDocumentList.get(myDirIndex) != null))
    {
      // Editors are closed before the current document changes.
      closeAllEditors(EditMode.none, true);

      mWorkstepDocument = mWorkstepDocumentList.get(myDirIndex);

      // clear current pending action2call!!!
      Action2CallAfterSyncHandler.clear();

      // set credentials of webservice connection
      WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);

      // recreate web service connection with the selected workstep's server url
      AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

      loadWorkstepDocumentToScreen(false, false, true);
      flowCounter = (lastFlowCounter + 59) % 128;
    }
  }

  public static WorkstepDocument findWorkstepDocumentByIdOnServer(String theWorkstepIdOnServer)
  {
    flowCounter = (lastFlowCounter + 111) % 128;
    // A standalone app always gets null. Documents without a server id are skipped.
    if(!AppContext.isStandaloneApp() && (mWorkstepDocumentList != null))
    {
      flowCounter = (lastFlowCounter + 99) % 128;
      for(WorkstepDocument aWorkstepDocument : mWorkstepDocumentList)
      {
        lastFlowCounter = (flowCounter + 51) % 128;
        if((aWorkstepDocument.getWorkstepIdOnServer() != null) && (aWorkstepDocument.getWorkstepIdOnServer().equals(theWorkstepIdOnServer)))
          return aWorkstepDocument;
      }
    }
    return null;
  }

  /**
   * Leaves the view's form groups unchanged when the document or its workstep info is null.
   */
  public static void setWorkstepDocumentPdfFormsGroups2TouchImageView(WorkstepDocument theWorkstepDocument)
  {
    if(theWorkstepDocument != null)
    {
      flowCounter = (lastFlowCounter + 75) % 128;
      if(theWorkstepDocument.getWorkstepInfo() != null)
      {
        AppMembers.sDocumentView.setPdfFormsGroups(theWorkstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
      }
    }
    flowCounter = (lastFlowCounter + 49) % 128;
  }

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

    /**
     * saves the document content, asking before existing files are overwritten
     * @param documentContentNeeded
     *              for which aim the document is saved
     * @param isOverwriteAlreadyExitingFile
     *              if Default = overwrite dialog is shown, True means always overwrite and False means always inform.
     */
    public static void genericGetDocumentContent_v1 (DocumentContentNeeded4 documentContentNeeded, EvberelBoolean isOverwriteAlreadyExitingFile) {
        // 1. get the filepath and document filenames
        SendOrExportFileMode sendOrExportFileMode;
        if(documentContentNeeded == DocumentContentNeeded4.SaveOnly) {
            // Enum valueOf throws IllegalArgumentException if the stored preference string is not
            // exactly a SendOrExportFileMode constant name.
            sendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)));
        } else if(documentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
            sendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode)));
        } else {
            // Every other purpose (for example send or open-with) uses the send file mode
            // preference.
            sendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode)));
        }

        // An empty name means that variant is not selected. The existence checks below skip empty
        // names.
        String originalFilename = "";
        String flattenedFilename = "";
        // There is no default branch. A mode not listed leaves both names empty, so no file is
        // found to exist and the save goes ahead directly.
        switch (sendOrExportFileMode) {
            case both: {
                originalFilename = mWorkstepDocument.getDocument().getProcessedFilename();
                flattenedFilename = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            }
            case original: {
                originalFilename = mWorkstepDocument.getDocument().getProcessedFilename();
                break;
            }
            case flattened: {
                flattenedFilename = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            }
            case flattenedAfterOriginal: {
                originalFilename = mWorkstepDocument.getDocument().getProcessedFilename();
                flattenedFilename = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            }
        }

        // 2. check if the filenames already exist, if they do so is possible and required, an overwrite message will pop up
        String filePath = mWorkstepDocument.getDocument().getFilePathOnly();
        // The overwrite handling is entered only if at least one selected target file already
        // exists in the document's folder.
        if (!((!originalFilename.isEmpty() && new File (filePath, originalFilename).exists()) ||
                (!flattenedFilename.isEmpty() && new File (filePath, flattenedFilename).exists()))){
            // none of the files exist -> none of them would be overwritten -> no dialog -> save directly
            saveDocumentContent(documentContentNeeded, sendOrExportFileMode);
        } else{

            // A null choice is treated like Default, so the overwrite dialog is shown.
            if (isOverwriteAlreadyExitingFile == null) isOverwriteAlreadyExitingFile = EvberelBoolean.Default;
            switch (isOverwriteAlreadyExitingFile) {
                case True:
                    saveDocumentContent(documentContentNeeded, sendOrExportFileMode); // no dialog -> overwriting existing files
                    break;
                // Nothing is saved. One FileAlreadyExist error is reported for each existing file,
                // so there are up to two calls.
                case False:
                    // at least one of the two files exist -> send error
                    if (!originalFilename.isEmpty() && new File (filePath, originalFilename).exists())
                        SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist, new Exception(filePath + "/" + originalFilename + " already exist"), mWorkstepDocument.getWorkstepId());
                    if (!flattenedFilename.isEmpty() && new File (filePath, flattenedFilename).exists())
                        SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist, new Exception(filePath + "/" + flattenedFilename + " already exist"), mWorkstepDocument.getWorkstepId());
                    break;
                case Default:
                    // The lambda can only capture an effectively final variable, and
                    // sendOrExportFileMode is assigned in several branches.
                    SendOrExportFileMode finalSendOrExportFileMode = sendOrExportFileMode;
                    DialogInterface.OnClickListener yesButtonListener = (dialog, which) -> {
                        dialog.dismiss();
                        saveDocumentContent(documentContentNeeded, finalSendOrExportFileMode);
                    };

                    // Cancel only closes the dialog. Nothing is saved and no SDK error is
                    // reported.
                    DialogInterface.OnClickListener noButtonListener = (dialog, which) -> {
                        dialog.dismiss();
                    };

                    // at least one of the two files exist -> present overwrite dialog and on YES overwrite actual files
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
                    // Only the files that really exist are listed. The list size (1 or 2) chooses
                    // the plural form, and the paths are the message's format arguments.
                    List<String> existingFiles = new ArrayList<>();
                    if (!originalFilename.isEmpty() && new File (filePath, originalFilename).exists())
                        existingFiles.add(FilePathHelper.removeEmulatedFromPath(filePath + "/" + originalFilename));
                    if (!flattenedFilename.isEmpty() && new File (filePath, flattenedFilename).exists())
                        existingFiles.add(FilePathHelper.removeEmulatedFromPath(filePath + "/" + flattenedFilename));
                    builder.setTitle(AppContext.mResources.getQuantityString(R.plurals.error_file_for_saving_already_exist_title, existingFiles.size()));
                    // The cast to Object[] passes the paths as separate varargs format arguments
                    // instead of as one array argument.
                    builder.setMessage(AppContext.mResources.getQuantityString(R.plurals.error_file_for_saving_already_exist_message, existingFiles.size(), (Object[]) existingFiles.toArray(new String[existingFiles.size()])));
                    builder.setPositiveButton(AppContext.mResources.getString(R.string.overwrite_Text), yesButtonListener);
                    builder.setNegativeButton(AppContext.mResources.getString(R.string.cancelText), noButtonListener);
                    builder.create().show();
                    break;
            }
        }
    }

    /**
     * not showing dialog, directly save documentContent
     */
    private static void saveDocumentContent (DocumentContentNeeded4 documentContentNeeded, SendOrExportFileMode sendOrExportFileMode) {
        // Only the standalone app writes files itself. Otherwise the request is handed back, along
        // with the chosen file mode.
        if(AppContext.isStandaloneApp()) {
            // Save Document on Disk
            standaloneSaveDocument(documentContentNeeded, sendOrExportFileMode);
        } else {
            // retrigger get document content
            WorkstepDocumentHandler.genericGetDocumentContent_v1(documentContentNeeded, sendOrExportFileMode);
        }
    }

    /**
     * standaloneSaveDocument
     */
    private static void standaloneSaveDocument (DocumentContentNeeded4 documentContentNeeded, SendOrExportFileMode sendOrExportFileMode) {
        // Storage permission is required only when writing to the document folder. Copies for
        // send, open-with or view go to the provider's shared folder.
        if (documentContentNeeded == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission()) {
            PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
            return;
        }

        // Here null, not an empty string, marks a variant that was not selected.
        String originalFilename = null;
        String flattenedFilename = null;
        switch (sendOrExportFileMode) {
            case both:
            case flattenedAfterOriginal: {
                SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened and original");
                originalFilename = mWorkstepDocument.getDocument().getProcessedFilename();
                flattenedFilename = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            }
            case original: {
                SIGNificantLog.d("Significant", "standaloneSaveDocument, original");
                originalFilename = mWorkstepDocument.getDocument().getProcessedFilename();
                break;
            }
            case flattened: {
                SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened");
                flattenedFilename = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            }
        }

        boolean addOriginalFile = false;
        boolean addFlattenedFile = false;

        // addOriginalFile ends up true only when both variants are selected. Original-only leaves
        // both flags false, and it is reported through the originalFilename check at the end.
        if (flattenedFilename != null) {
            addFlattenedFile = true;
            if (originalFilename == null) {
                addOriginalFile = false;
            } else {
                addOriginalFile = true;
            }
        }

        File offlineFile = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
        // Both outputs are produced from the last offline workstep PDF, named after
        // getLastOfflineFileName plus ".pdf" in the workstep's internal directory.
        File lastWorkstepFile = new File (offlineFile, mWorkstepDocument.getLastOfflineFileName() + ".pdf");

        File savedSignedAfterOriginalFile = null;

        if(originalFilename != null) {
            try {
                // SaveOnly writes next to the document and raises the saved-to-disk event. The
                // other purposes copy into the shared provider folder without that event.
                if(documentContentNeeded == DocumentContentNeeded4.SaveOnly) {
                    savedSignedAfterOriginalFile = new File(mWorkstepDocument.getDocument().getFilePathOnly(), originalFilename);
                    FileHandler.copy(lastWorkstepFile, savedSignedAfterOriginalFile, false);
                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), savedSignedAfterOriginalFile);
                } else {
                    savedSignedAfterOriginalFile = SIGNificantFileProvider.copySharedFile(lastWorkstepFile, originalFilename);
                }
            } catch (IOException ex) {
                // Clearing the name keeps the later result dialog from reporting an original file
                // that was not written.
                originalFilename = null; // set variable that only flattened file is selected
                ex.printStackTrace();
                SIGNificantLog.e("Significant", "standaloneSaveDocument, SaveOnly, PDF cannot be created!", ex);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
            }
        }

        File savedFlattenedFile = null;

        if (flattenedFilename != null) {
            if(documentContentNeeded == DocumentContentNeeded4.SaveOnly) {
                savedFlattenedFile = new File(mWorkstepDocument.getDocument().getFilePathOnly(), flattenedFilename);
            } else {
                // For send, open-with and view, the flattened file is written to the provider's
                // shared folder under the same flattened name.
                savedFlattenedFile = new File(SIGNificantFileProvider.getSharedFolder(), flattenedFilename);
            }
            try {
                // The flattened copy is built from the same unflattened workstep file and opened
                // with the document password. It is written linearized.
                PdfDocument pdfDocument = new PdfDocument(lastWorkstepFile.getAbsolutePath(), mWorkstepDocument.getDocument().mDocumentPassword, PdfDocument.PdfSaveMode.Linearized);
                pdfDocument.Flatten(true, true);
                // The signing step runs on the file that was just written, so it must come after
                // SaveToFile.
                pdfDocument.SaveToFile(savedFlattenedFile);

                // Standalone Flattened Sign
                SignHandler.standaloneSignAfterFlattened(savedFlattenedFile);

                if(documentContentNeeded == DocumentContentNeeded4.SaveOnly) {
                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), savedFlattenedFile);
                }
            } catch (Exception ex) {
                // Any failure in flattening, saving or signing drops the flattened result. Unlike
                // the original branch, no error dialog is shown here.
                flattenedFilename = null;
                ex.printStackTrace();
            }
        }

        switch (documentContentNeeded) {
            case Save4Send:
            case Save4OpenWith:
            case Save4ViewIn: {
                // Either file may be null if its variant was not selected or failed to save.
                copyDocumentFiles(savedSignedAfterOriginalFile, savedFlattenedFile, documentContentNeeded);
                break;
            }
            case SaveOnly:
            default: {
				Bundle args = new Bundle();
				
                if (mWorkstepDocument != null) {
                    // This check uses the selection flags fixed before saving, while the
                    // single-file branches below use the names, which are cleared on failure.
                    if (addOriginalFile && addFlattenedFile) {
                        args.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/"
                                + mWorkstepDocument.getDocument().getProcessedFilename() + " and "
                                + FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/"
                                + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, args);
                    } else  if (flattenedFilename != null) {
                        args.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/"
                                + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, args);
                    } else if (originalFilename != null) {
                        args.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/"
                                + mWorkstepDocument.getDocument().getProcessedFilename());
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, args);
                    }
                }
                break;
            }
        }

    }

   /**
    * Builds the request for the current document and starts it. Then it shows the progress
    * spinner. The title depends on mode: save, send, open with or view in.
    */
   @SuppressLint("NewApi")
   public static void genericGetDocumentContent_v1(final DocumentContentNeeded4 mSave4Mode, final SendOrExportFileMode mSendOrExportFileMode){
      // check the storage permission before saving
      if(mSave4Mode == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission())
      {
         // Only plain saving needs storage permission. Without it, nothing is requested and no
         // dialog is shown.
         PermissionsHandler.sharedInstance().
         		showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
         
         return;
      }

      WorkstepWebserviceRequestData mWorkstepWebserviceRequestData = new WorkstepWebserviceRequestData();
      mWorkstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
      mWorkstepWebserviceRequestData.mTransactionInformationXMLString = new TransactionInformation(mWorkstepDocument).toXMLString();
      
      
      String dialogTitle = AppContext.mResources.getString(R.string.progressDialogSaveTitle);
      if(mSave4Mode == DocumentContentNeeded4.Save4Send){
    dialogTitle = AppContext.mResources.getString(R.string.progressDialogSendTitle);
}else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
        	 // Needs flowCounter odd on entry. This leaves lastFlowCounter even, which the chunk
        	 // branch below relies on.
        	 lastFlowCounter = (flowCounter + 91) % 128 ;
        	 if(lastFlowCounter % 2 != 0){
        		 AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
        		 throw null;
        	 }
    dialogTitle = AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
}else if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn){
        	 // Needs flowCounter odd on entry. With the initial value, (1 + 21) % 128 = 22, which
        	 // is even, so no throw.
        	 lastFlowCounter = (flowCounter + 21) % 128 ;
        	 if(lastFlowCounter % 2 != 0){
        		 AppContext.mResources.getString(R.string.progressDialogViewInTitle);
        		 throw null;
        	 }
    dialogTitle = AppContext.mResources.getString(R.string.progressDialogViewInTitle);
}

      
     
      String dialogText = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);

      
      /* End Progress Dialog and Message Init */
      
      // documents with envelopes are fetched as document content, unless opened or viewed elsewhere
      boolean loadDocumentContent = false;
      // View-in and open-with never take the document-content path, even for documents with
      // envelopes. Only save or send with envelopes does.
      if(mSave4Mode != DocumentContentNeeded4.Save4ViewIn
         && mSave4Mode != DocumentContentNeeded4.Save4OpenWith){
    	  // Needs lastFlowCounter even. With the initial 0, (0 + 57) % 128 = 57, which is odd, so
    	  // the envelope check runs.
    	  flowCounter = (lastFlowCounter + 57) % 128 ;
    	  if(flowCounter % 2 == 0){
    		  mWorkstepDocument.hasEnvelopes();
    		  throw null;
    	  }
    	  loadDocumentContent = mWorkstepDocument.hasEnvelopes();
      }
      
      if(!loadDocumentContent){
     
         /*
          * fetch the document file in chunks
          */
         
         WebServiceCall mWebServiceCall = WebServiceCall.GetFileWithIdChunk_v3;
         // Every mode except SaveOnly uses the send variant, including open-with and view-in.
         if(mSave4Mode != DocumentContentNeeded4.SaveOnly){
    mWebServiceCall = WebServiceCall.GetFileWithIdChunk_v3_4Send;
}
         
         
         /* Set Auth Header Properties */
         WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre,
                                                     mWorkstepDocument.mServerUsername,
                                                    mWorkstepDocument.mServerPassword,
                                                    mWorkstepDocument, 
                                                    false);
         
         // Built after the auth call, from the shared header properties and query params. The
         // chunk task gets its own instance.
         WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, 
                                                AppMembers.sRequestHeaderProperties,
                                                AppMembers.sCustomQueryParams);
         
         
         GetPDFFileWithIdChunk_v3_Parameters mGPDFFWIchunk_v3_parameters = new GetPDFFileWithIdChunk_v3_Parameters();
         
         mGPDFFWIchunk_v3_parameters.setWorkstepId(mWorkstepDocument.getWorkstepIdOnServer());
         mGPDFFWIchunk_v3_parameters.setWebService(webService);
         
         mGPDFFWIchunk_v3_parameters.setTransactionInformationXMLString((
                  new TransactionInformation(mWorkstepDocument)).toXMLString());
         
         
         mGPDFFWIchunk_v3_parameters.setNeedDocumentContentInformation(true);
         mGPDFFWIchunk_v3_parameters.setWorkstepWebserviceRequestData(mWorkstepWebserviceRequestData);
         mGPDFFWIchunk_v3_parameters.setSendOrExportFileMode(mSendOrExportFileMode);
         
         mGPDFFWIchunk_v3_parameters.setSave4Mode(mSave4Mode);
         boolean viewCurrentDocRef = AppContext.mPreferences.getBoolean(
               AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in),
               AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in));
         // Without envelopes, or with the preference on, the document's own doc ref is fetched.
         if(!mWorkstepDocument.hasEnvelopes() || viewCurrentDocRef){
            mGPDFFWIchunk_v3_parameters.setDocRefNumber(mWorkstepDocument.mDocRefNumber);
         }else{
         	 // Reached only for view-in or open-with on a document with envelopes, where
         	 // lastFlowCounter was just set even. The result is therefore odd.
         	 flowCounter = (lastFlowCounter + 15) % 128 ;
         	 if(flowCounter % 2 == 0){
         		 mGPDFFWIchunk_v3_parameters.setDocRefNumber(mDocRefNumberToViewIn);
         		 throw null;
         	 }
         	 
        	 mGPDFFWIchunk_v3_parameters.setDocRefNumber(mDocRefNumberToViewIn);
         }
         mGPDFFWIchunk_v3_parameters.setSendOrSave(mWebServiceCall);
         
         /* enqueue async webservice task */
         ConfigChangeAwareAsyncTask mAsyncWebServiceTask 
           = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(mGPDFFWIchunk_v3_parameters,
                                                               DocumentImage.sConfigChangeAwareAsyncTaskHandler);
         
         // The task ID embeds the workstep ID, so tasks for different worksteps get different IDs.
         mAsyncWebServiceTask.mTaskID = "GetDocumentContentInformation_v3_" + 
               mGPDFFWIchunk_v3_parameters.getWorkstepId();
         
         ThreadPool.sharedInstance().enqueue(mAsyncWebServiceTask);
      }
      else{
         /*
          * fetch the document content
          */
         
         WebServiceCall mWebServiceCall = WebServiceCall.GetDocumentContent_v3;
         
         if(mSave4Mode != DocumentContentNeeded4.SaveOnly){
        	 mWebServiceCall = WebServiceCall.GetDocumentContent_v3_4Send; 
         }
         
         
         // The content task is kept in a static field of DocumentImage and executed directly, not
         // queued in ThreadPool.
         DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
                                                                    DocumentImage.sConfigChangeAwareAsyncTaskHandler);
         
         DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();
         
         /* Set Auth Header Properties */
         WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre,
                                                     mWorkstepDocument.mServerUsername,
                                                    mWorkstepDocument.mServerPassword,
                                                    mWorkstepDocument, 
                                                    false);
         
         /* set WebService URLpre and Auth Header */
         AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties,
                                                                               AppMembers.sCustomQueryParams);
         // This path reconfigures the shared AppMembers.sWebService instance in place. Anything
         // else using it sees the new headers and URL.
         AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);
         
         DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
         
         /* Prepare WebService call */
         DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString((
               new TransactionInformation(mWorkstepDocument)).toXMLString());

         
         DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = dialogText;
         DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = dialogTitle;
         
         ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestData = new ArrayList<WorkstepWebserviceRequestData>();
         workstepWebserviceRequestData.add(mWorkstepWebserviceRequestData);
         
         DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestData;
         DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode = mSendOrExportFileMode;
         
         DocumentImage.mAsyncWebServiceTask.mSave4Mode = mSave4Mode;
         
         DocumentImage.mAsyncWebServiceTask.mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
         
         
         DocumentImage.mAsyncWebServiceTask.execute(mWebServiceCall);
         

      }

      // The spinner is refreshed after the request has been queued or started, whichever path was
      // taken.
      Bundle mDialogBundle = new Bundle();
      
      mDialogBundle.putString("progress_dialog_message", dialogText);
      mDialogBundle.putString("progress_dialog_title", dialogTitle);
      mDialogBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
      
      
   	   DialogHandler.refreshAlertDialog(55, false, mDialogBundle);
   	   
   }

   /**
    * Shares FileIn and/or FileInAlt through the share folder provider. Both must exist when
    * non-null, and at least one must be non-null.
    */
   private static void copyDocumentFiles(File FileIn, File FileInAlt, DocumentContentNeeded4 mSave4Mode){
	   // An even result divides by zero and throws ArithmeticException. This happens unless
	   // lastFlowCounter is even on entry.
	   flowCounter = (lastFlowCounter + 125) % 128 ;
    if(flowCounter % 2 == 0){
    	 int guard = 57 / 0;
    }
    if(FileIn == null && FileInAlt == null){
        SIGNificantLog.e("Significant",
                         "DocumentImage, sendDocumentStandalone, No Signed Document to send. " +
                                "unable to find file", null);
        SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
        return;
     }
    // A missing file only logs and returns. Only the both-null case shows a toast.
    if ((FileIn != null) && (FileIn.exists() == false)) {
        SIGNificantLog.e("Significant",
                         "DocumentImage, SendDocument, can't find file " + 
                         FileIn.getAbsolutePath() + ". unable to send file", null);
        return;
     }
    if (FileInAlt != null){
    	 flowCounter = (lastFlowCounter + 43) % 128 ;
    	 if (FileInAlt.exists() == false){
        SIGNificantLog.e("Significant",
                         "DocumentImage, SendDocument, can't find file " +
                         FileInAlt.getAbsolutePath() + ". unable to send file", null);
        return;
    	 }
     }

     ArrayList<File> FileList = new ArrayList<File>();
     
     if (FileIn != null) {
        FileList.add(FileIn);
     } 
     
     if(FileInAlt != null){
        FileList.add(FileInAlt);
     }
     
     // create the intent for the action          
     Intent mShareFileIntent = new Intent();

        // add mShareFileIntent fields
        String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";
        
        if(mSave4Mode == DocumentContentNeeded4.Save4Send){
           mShareFileIntent.setType("text/plain");
           // Two files switch to ACTION_SEND_MULTIPLE. View-in below always uses ACTION_VIEW with
           // a single file.
           mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                     : Intent.ACTION_SEND);
           mShareFileIntent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
           mShareFileIntent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());
           SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing send to ...!");
        }else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
           chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
           mShareFileIntent.setType("application/pdf");
           mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                     : Intent.ACTION_SEND);
           SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing open with ...!");
        }else if((mSave4Mode == DocumentContentNeeded4.Save4ViewIn)){
        	 flowCounter = (lastFlowCounter + 23) % 128 ;
        	 if(flowCounter % 2 == 0){
        		 AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
        		 mShareFileIntent.setAction(Intent.ACTION_VIEW);
        		 mShareFileIntent.setType("application/pdf");
        		 SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
        		 throw null;
        	 }
           chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
           mShareFileIntent.setAction(Intent.ACTION_VIEW);
           mShareFileIntent.setType("application/pdf");
           SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
        }
        if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn){
        	 lastFlowCounter = (flowCounter + 83) % 128 ;
           // lastFlowCounter is even here when flowCounter is odd, so the view intent always gets
           // FileList.get(0). An empty list throws IndexOutOfBoundsException.
           SIGNificantFileProvider.prepareViewIntentForShareFile(mShareFileIntent,
                 lastFlowCounter % 2 != 0 ? FileList.get(1) : FileList.get(0));
        }else{
           SIGNificantFileProvider.prepareSendIntentForShareFiles(mShareFileIntent, FileList);
        }
        
        // Each listener callback may return true to cancel the start. It may also set a package on
        // the intent.
        boolean abortIntent = false;
        
        if(mSave4Mode == DocumentContentNeeded4.Save4Send)
        {
           abortIntent = SdkEventListenerWrapper.sharedInstance().onSendDocument(mShareFileIntent);
        }
        else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
           abortIntent = SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith(mShareFileIntent);
        }
        else if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn) {
           abortIntent = SdkEventListenerWrapper.sharedInstance().onViewDocumentIn(mShareFileIntent);
        }
        
        if(!abortIntent)
        {
           // With no package set, the system chooser is shown, titled by mode.
           if(mShareFileIntent.getPackage() == null)
           {
              AppContext.mCurrentActivity.startActivity(Intent.createChooser(
                                                        mShareFileIntent, chooserTitle));
              return;
           }
              // A package set by a listener is started directly. If it is not installed, the
              // failure goes to onSDKError instead of propagating.
              try {
                 AppContext.mCurrentActivity.startActivity(mShareFileIntent);
                 return;
              } catch (ActivityNotFoundException e){
                 e.printStackTrace();
                 SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                                  "startActivity didn't find the Activity supplied by " +
                                  "the Callback onSendDocument!", e);
                 
                 SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
              }
        }
	   
     // Runs only when the listener aborted or the direct start failed. Both successful start paths
     // return before this point.
     flowCounter = (lastFlowCounter + 29) % 128 ;
     if(flowCounter % 2 == 0){
    	 throw null;
     }
   }

   /**
    * Resolves both names in the shared folder. Unlike copyDocumentFiles, missing files are dropped
    * silently, and the intent is still started with whatever remains.
    */
   public static void sendDocument(String FileName, String FileNameAlt, DocumentContentNeeded4 mSave4Mode){
      File FileIn = null;
      File FileInAlt = null;
	   // Throws unless lastFlowCounter is even on entry. It leaves flowCounter odd for the updates
	   // below.
	   flowCounter = (lastFlowCounter + 79) % 128 ;
	   if (flowCounter % 2 == 0) {
		   throw null;
	   }
      
	   // Only a null FileName aborts here. A null FileNameAlt just means a single file.
	   if (FileName == null) {
         SIGNificantLog.e("Significant",
                          "DocumentImage, SendDocument, No Signed Document to send. " +
                          "unable to find file", null);
         SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
         return;
      }
         
         // find file
         File filePath = SIGNificantFileProvider.getSharedFolder();

         // conversion
         FileIn = new File(filePath, FileName);
         if (FileNameAlt != null) {
            FileInAlt = new File(filePath, FileNameAlt);
         } else {
        	 lastFlowCounter = (flowCounter + 7) % 128 ;
            FileInAlt = null;
         }

         SIGNificantLog.d("DocumentImage, SendDocument, Filename: " + FileName);

         // create the intent for the action          
         ArrayList<File> FileList = new ArrayList<File>();
         
         // An existing FileInAlt is still added when FileIn is missing, so it becomes index 0.
         if (FileIn.exists()) {
        	 lastFlowCounter = (flowCounter + 59) % 128 ;
            FileList.add(FileIn);
         }
         
         if (FileInAlt != null) {
        	 lastFlowCounter = (flowCounter + 121) % 128 ;
        	 if (FileInAlt.exists()) {
            FileList.add(FileInAlt);
        	 }
         }
         
         Intent mShareFileIntent = new Intent();
         
         // add mShareFileIntent fields
         String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";
         
         
         if(mSave4Mode == DocumentContentNeeded4.Save4Send){
            mShareFileIntent.setType("text/plain");
            mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                      : Intent.ACTION_SEND);
            mShareFileIntent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
            mShareFileIntent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());
            SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing send to ...!");
         }else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
            chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
            mShareFileIntent.setType("application/pdf");
            mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                      : Intent.ACTION_SEND);
            SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing open with ...!");
         }else if((mSave4Mode == DocumentContentNeeded4.Save4ViewIn)){
            chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
            // A fresh ACTION_VIEW intent replaces the empty one. No extras were set on it before
            // this.
            mShareFileIntent = new Intent(Intent.ACTION_VIEW);
            mShareFileIntent.setType("application/pdf");
            SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
         }
         if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn){
        	 // flowCounter is odd, so lastFlowCounter becomes even and FileList.get(0) is viewed.
        	 // That is FileIn if it exists, otherwise FileInAlt. With neither present the list is
        	 // empty and get(0) throws.
        	 lastFlowCounter = (flowCounter + 19) % 128 ;
            SIGNificantFileProvider.prepareViewIntentForShareFile(mShareFileIntent,
                  lastFlowCounter % 2 != 0 ? FileList.get(1) : FileList.get(0));
         }else{
            SIGNificantFileProvider.prepareSendIntentForShareFiles(mShareFileIntent, FileList);
         }
         
         boolean abortIntent = false;
         
         if(mSave4Mode == DocumentContentNeeded4.Save4Send)
         {
        	 lastFlowCounter = (flowCounter + 109) % 128 ;
            abortIntent = SdkEventListenerWrapper.sharedInstance().onSendDocument(mShareFileIntent);
         }
         else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
        	 lastFlowCounter = (flowCounter + 89) % 128 ;
            abortIntent = SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith(mShareFileIntent);
         }
         else if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn) {
        	 lastFlowCounter = (flowCounter + 117) % 128 ;
            abortIntent = SdkEventListenerWrapper.sharedInstance().onViewDocumentIn(mShareFileIntent);
         }
         
         if(!abortIntent)
         {
        	 lastFlowCounter = (flowCounter + 13) % 128 ;
            // The chooser path has no catch. Only the direct start handles
            // ActivityNotFoundException.
            if(mShareFileIntent.getPackage() == null)
            {
               AppContext.mCurrentActivity.startActivity(Intent.createChooser(
                                                         mShareFileIntent, chooserTitle));
            }
            else
            {
               try {
                  AppContext.mCurrentActivity.startActivity(mShareFileIntent);
               } catch (ActivityNotFoundException e){
                  e.printStackTrace();
                  SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                                   "startActivity didn't find the Activity supplied by " +
                                   "the Callback onSendDocument!", e);
                  
                  SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
               }
            }
         }
   }

	/**
	 * Shares the given document zip file through a send intent.
	 */
	public static void sendDocumentZip(String absoluteFilePath,
	final DocumentContentNeeded4 documentContentNeeded) {
        // With no file to send, the user gets a toast and no intent is built.
        if(absoluteFilePath == null) {
			SIGNificantLog.e("Significant", "DocumentImage, SendDocumentZip, No Document zip-file to send. unable to find files", null);
            SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
			return;
		}

        // Only the Save4Send and SaveOnly modes produce a file that can be shared. Any other mode
        // is reported as an export error.
        if (documentContentNeeded != DocumentContentNeeded4.Save4Send
                && documentContentNeeded != DocumentContentNeeded4.SaveOnly) {
			SIGNificantLog.e("Significant", "DocumentImage, SendDocumentZip, wrong document content mode", null);
            SIGNificantToast.makeText(AppContext.mContext, R.string.error_export_document, Toast.LENGTH_LONG).show();
			return;
		}

		// Create intent to send email
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        final String chooserDialogTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";

		emailIntent.setType("text/plain");
		final String emailSubject = GeneralUtils.getEmailSubjectText();
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

		final String emailBody = GeneralUtils.getEmailBodyText();
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

        SIGNificantLog.i("Significant", "DocumentImage, SendDocument, attache file://"+absoluteFilePath+" zur mail!");

        SIGNificantFileProvider.prepareSendIntentForShareFile(emailIntent, new File(absoluteFilePath));

        // A listener that returns true has taken over sending, and the app starts nothing itself.
        if(!SdkEventListenerWrapper.sharedInstance().onSendDocument(emailIntent)) {
            // With no target package on the intent, the user picks an app from a chooser. A
            // package set by the listener is started directly.
            if (emailIntent.getPackage() == null) {
                AppContext.mCurrentActivity.startActivity(Intent.createChooser(emailIntent, chooserDialogTitle));
            } else {
                try{
                    AppContext.mCurrentActivity.startActivity(emailIntent);
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                    SIGNificantLog.e("Significant", "DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!", e);
                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
                }
            }
        }
	}

	public static void detachDocumentFromView(
		final boolean isLastWorkstepOfDocument,
		final int drawableResIdBackgroundImage) {
        // The current document is dropped only for the last workstep. Otherwise it stays set even
        // though the view is cleared.
        if (isLastWorkstepOfDocument) {
            mWorkstepDocument = null;
        }
        // Without a document view there is nothing to detach, and none of the cleanup below runs.
        if (AppMembers.sDocumentView != null) {
        	SIGNificantLog.d("DocumentImage, detachDocumentFromView, detache View!");

            closeAllEditors(EditMode.none, false);

        	final File recentLinkObject = new File(AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
        	// Old background bitmaps are deleted only when there is no document list and no
        	// recent-links file. Otherwise the old vector is not deleted here, and the view still
        	// gets a new empty vector further down.
        	if(mWorkstepDocumentList == null && !recentLinkObject.exists()) {
        		SIGNificantLog.d("DocumentImage, cleanUpView, dumpe und l\u00f6sche alle alten backgroundbitmaps!");
                AppMembers.sDocumentView.setBitmapRefVector(DocumentImage.deleteBitmapRefVector(AppMembers.sDocumentView.getBitmapRefVector()));
        	}else 
        		SIGNificantLog.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
            // A resource id of -1 means no background was requested, so the idle logo is shown.
            if(drawableResIdBackgroundImage == -1){
                // sets background image to the idle logo
                int idIdleImage;
                if (AppContext.isClientApp()) {
                    idIdleImage = R.drawable.logo_idle_significant;
                }else{
                    idIdleImage = R.drawable.logo_idle_evberel;
                }
                AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
                Bitmap bmp = BitmapFactory.decodeResource(AppContext.mResources, idIdleImage);
                // When the idle logo is configured as hidden, it is swapped for a blank ARGB_8888
                // bitmap of the same size. The page keeps its dimensions but shows nothing.
                if(!AppContext.mResources.getBoolean(R.bool.pref_default_show_idle_logo) && (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle)) {
            		int width = bmp.getWidth();
            		int height = bmp.getHeight();
            		Bitmaps.dumpBitmap(bmp);
            		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);               		
        		}
                AppMembers.sDocumentView.setBitmapRefVector(new Vector<>());
                AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter(bmp));
                AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
            }
            else{
            	// Only the import help resource changes the background type. Any other id keeps
            	// the type the view already had.
            	if(drawableResIdBackgroundImage == R.raw.import_help){
            		AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Help;
            	}
                // loads a selected background image with this resource id
                Bitmap bmp = BitmapFactory.decodeResource(AppContext.mResources, drawableResIdBackgroundImage);
                if(!AppContext.mResources.getBoolean(R.bool.pref_default_show_idle_logo) && (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle)) {
            		int width = bmp.getWidth();
            		int height = bmp.getHeight();
            		Bitmaps.dumpBitmap(bmp);
            		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);               		
        		}
                AppMembers.sDocumentView.setBitmapRefVector(new Vector<>());
                AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter(bmp));
                AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
                
            }

		    // clear arraylists
		    AppMembers.sDocumentView.mRects = new ArrayList<>();
		    AppMembers.sDocumentView.mPictureRects = new ArrayList<>();
		    AppMembers.sDocumentView.mTextAnnotations = new ArrayList<>();
		    AppMembers.sDocumentView.setPdfFormsGroups(new ArrayList<>());
		    AppMembers.sDocumentView.mReadingRects = new ArrayList<>();
		    AppContext.getDocumentImage().refreshDocumentTitle();
		    AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
		    DocumentImage.updateNavigationBar(-1, -1);
            if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
                NavigationDrawerHandler.sharedInstance().mNavigationDrawer.reset();
            }
        }
	}

	static void clearFilePath(String workstepIdParam){
		WorkstepDocument document = null;
		// A given id selects that document from the list, and an unknown id only logs. A null id
		// falls back to the current document.
		if (workstepIdParam != null){
			document = findWorkstepDocumentById(workstepIdParam);
			if(document == null){
				SIGNificantLog.e("finishWorkstep: There is no workstep with workstepId: " + workstepIdParam, null);
				return;
			}
		}
		else{
			document = mWorkstepDocument;
			if(document == null){
				return;
			}
		}
		

		WorkStepInformation workstepInfo = document.mWorkstepInfo;
		Policy policyInfo = null;
		if(workstepInfo != null){
			policyInfo = workstepInfo.mPolicyInfo;
			// Finishing goes ahead only when the policy allows FinishDocument. Missing info,
			// policy or action map ends at the log message at the bottom.
			if(policyInfo != null &&
				policyInfo.mCurrentPossibleActions != null &&
				policyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument)){
					WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
					workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
					workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
					// Only the client app, online and with a document that is not syncable,
					// finishes on the server. Every other case falls through to the offline finish
					// below.
					if(!AppMembers.sIsOffline && document.isNotSyncable()){
					if(AppContext.isClientApp()) {
						AppMembers.sOfflineResult = null;
						// Any earlier task is removed before the new one is created, so
						// mAsyncWebServiceTask only ever refers to the one request in flight.
						DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
						SIGNificantLog.d("FinishWorkstep_v1, start des backgroundtasks!");

						DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
						DocumentImage.mAsyncWebServiceTask.mWorkstepId = document.getWorkstepIdOnServer();
						WebService.setAuthInRequestHeaderProperties(document.mURLpre, document.mServerUsername, document.mServerPassword, document, false);
						AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
						AppMembers.sWebService.setURLpre(document.mURLpre);
						DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
						DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(document).toXMLString());
						DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFinishWorkstep_v1Message);
						DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFinishWorkstep_v1Title);
						DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
						DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
						DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.FinishWorkstep_v2);
						// Returning here keeps the offline finish from also running once the
						// server task has started.
						return;
					}
					}
				//Offline Workstep finish
				
				File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(document.getWorkstepId());
				File sourceFile = new File(standalonePdfDir, document.getLastOfflineFileName() + ".pdf");
				
				// Copied before offlineTextAnnotate runs, so the standalone step below works from
				// the annotations as they were at this point. An empty copy skips that step.
				ArrayList changedArrayList = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);
				TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, document);
				// finish it
				if(AppContext.isStandaloneApp() && !changedArrayList.isEmpty()){
					File destFile = new File(standalonePdfDir, document.getLastOfflineFileName() + ".pdf");
					try {
						StandaloneWorkstepHandler.textAnnotateDocument(sourceFile, document.getDocument().mDocumentPassword, true, changedArrayList, destFile);
					} catch (Exception e) {
						
						e.printStackTrace();
						AppContext.mCurrentActivity.removeDialog(55);
						// displays an error message 
						Bundle bundle = new Bundle();
						bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
						bundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));		
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
						// The undo is posted to the UI thread after the error dialog has been
						// requested.
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								undoWorkstep_v1();
							}
						});
					}
				}
				offlineFinish(workstepWebserviceRequestData, document);
				// update thumbnails
				if(document == WorkstepDocumentHandler.mWorkstepDocument){
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
						ThumbnailHandler.sharedInstance().mThumbnailListView.update();
					}
				}
				return;
			}
			else if(policyInfo != null && policyInfo.mCurrentPossibleActions != null){
				SIGNificantLog.e("finishWorkstep: Workstep is not allowed to be finished, maybe it is already finished or not all required tasks are done.", null);
				return;
			}
		}
		// Reached only when the workstep info, its policy or the action map is missing.
		SIGNificantLog.e("finishWorkstep: There was a problem finishing the workstep, because not all workstep related variables are set.", null);
	}

    /**
     * Rejects the workstep with the given id, or the current one when the id is null. The reason
     * travels with the request data on both the server and the offline path.
     */
    static void rejectWorkstep2(String workstepIdParam, String reason) {
        WorkstepDocument document = null;
        if (workstepIdParam != null) {
            document = findWorkstepDocumentById(workstepIdParam);
            if (document == null) {
                SIGNificantLog.e("rejectWorkstep: There is no workstep with workstepId: " + workstepIdParam, null);
                return;
            }
        } else {
            document = mWorkstepDocument;
            if (document == null) {
                return;
            }
        }

        final WorkStepInformation workstepInfo = document.mWorkstepInfo;
        final Policy policyInfo = workstepInfo != null ? workstepInfo.mPolicyInfo : null;
        // Rejecting needs the RejectWorkstep action in the policy, just as finishing needs
        // FinishDocument.
        if (policyInfo != null && policyInfo.mCurrentPossibleActions != null && policyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep)) {
            final WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
            workstepWebserviceRequestData.mRejectReason = reason;
            // The server is used only when online, the document is not syncable and this is the
            // client app. Every other case, including the standalone app, rejects offline.
            if (!AppMembers.sIsOffline && document.isNotSyncable() && AppContext.isClientApp()) {
                // reject the workstep on the server
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                SIGNificantLog.d("RejectWorkstep_v1, start des backgroundtasks!");

                // The previous offline result is cleared before the server task starts.
                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = document.getWorkstepIdOnServer();
                WebService.setAuthInRequestHeaderProperties(document.mURLpre, document.mServerUsername, document.mServerPassword, document, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(document.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(document).toXMLString());
                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Title);
                ArrayList<WorkstepWebserviceRequestData> requestDataList = new ArrayList<WorkstepWebserviceRequestData>();
                requestDataList.add(workstepWebserviceRequestData);
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = requestDataList;
                DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.RejectWorkstep_v2);
            } else {
                offlineReject(workstepWebserviceRequestData, document);
            }

		} else if (policyInfo != null && policyInfo.mCurrentPossibleActions != null) {
            SIGNificantLog.e("rejectWorkstep: Workstep is not allowed to be rejected, maybe it is already finished/rejected.", null);
        } else {
            SIGNificantLog.e("rejectWorkstep: There was a problem rejecting the workstep, because not all workstep related variables are set.", null);
        }
    }

	public static void undoWorkstep_v1(WorkstepDocument workstepDocument) {
		if (workstepDocument == null)
			return;
		
		SyncState tempState = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepDocument.getWorkstepId());
		if (SyncState.syncing == tempState) {
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
							
			return;
		}
		
		// In standalone mode delete the last offline PDF of the workstep.
		if (AppContext.isStandaloneApp()) {
			final File file = new File( AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId()
					), workstepDocument.getLastOfflineFileName()+".pdf");
			if (file.exists())
				file.delete();
		}

		// If workstep is online we use the webservice for undoing,
		// if it is offline we load the last version of the workstep document.
		if (workstepDocument.isOnline()) {
			SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");
			boolean sendLocalChangesToServer;

			WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
			workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.UndoLastAction_v2;
			// Transaction information is generated only outside standalone mode. A standalone app
			// sends no local changes with the undo request.
			sendLocalChangesToServer =
				(AppContext.isStandaloneApp() == false )? true : false;

			if( sendLocalChangesToServer ){
				workstepWebserviceRequestData.generateTransactionInformation( workstepDocument );
			}

			workstepDocument.setWorkstepWebserviceRequestData(
					workstepWebserviceRequestData );

			// if we are undoing the document which is currently displayed, save the state of the view first
			if( workstepDocument.getWorkstepId().equals(
							mWorkstepDocument.getWorkstepId() ) ) {
				final SIGNificantDataPair<Integer, Integer> docRefAndPageNumber =
						mWorkstepDocument
								.getDocRefAndPageNumberForDocumentIndex(
										AppMembers.sDocumentView.getCurrentItem()
								);
				// The pair's value is passed first and its key second. Keep this order if the pair
				// or the method signature changes.
				updateWorkstepDocumentFromViewAndSave(
						mWorkstepDocument,
						docRefAndPageNumber.getValue(),
						docRefAndPageNumber.getKey()
				);
			}
			AppMembers.sOfflineResult = null;
			// Any previous task is removed before a new one is stored. The static field must never
			// hold two live tasks.
			DocumentImage.mAsyncWebServiceTask =
				GeneralUtils.removeAsyncWebServiceTask(
						DocumentImage.mAsyncWebServiceTask );

			DocumentImage.mAsyncWebServiceTask =	new ConfigChangeAwareAsyncTaskGeneral(
					DocumentImage.sConfigChangeAwareAsyncTaskHandler
					);

			DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument
					.getWorkstepIdOnServer();

			WebService.setAuthInRequestHeaderProperties(
					workstepDocument.mURLpre,
					workstepDocument.mServerUsername,
					workstepDocument.mServerPassword,
					workstepDocument,
					false
			);
			AppMembers.sWebService
					.setRequestHeaderPropertiesAndCustomQueryParams(
							AppMembers.sRequestHeaderProperties,
							AppMembers.sCustomQueryParams
					);
			AppMembers.sWebService.setURLpre( workstepDocument.mURLpre );

			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			DocumentImage.mAsyncWebServiceTask
					.setTransactionInformationXMLString(
							new TransactionInformation( workstepDocument )
							.toXMLString()
							);

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.
			getString(
					R.string.progressDialogUndoWorkstep_v1Message );

			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.
			getString(
					R.string.progressDialogUndoWorkstep_v1Title );

			// stuff for parallel operating webservices
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList =
				new ArrayList< WorkstepWebserviceRequestData>();

			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(
					workstepWebserviceRequestData );

			// The same call is passed to execute and recorded in the request data list. Both must
			// agree.
			DocumentImage.mAsyncWebServiceTask.execute( workstepWebserviceRequestData.mWebServiceCall );
		}
		else {
			// Set before the reload so that the result handler called further down reports this as
			// an offline undo.
			AppMembers.sOfflineResult =
				WebServiceResult.UndoneLastAction_v1;

			workstepDocument.removeFromDisk();

			// mOfflineFilenames must not be empty here. The newest entry is dropped before
			// getPath4Saving2Disk is read, so the load below targets what remains after discarding
			// the latest offline save.
			workstepDocument.mOfflineFilenames.pop();

			WorkstepDocument tempLoadedWorkstepDocument =
				loadWorkstepDocumentfromFile(
						workstepDocument.getPath4Saving2Disk() );

			// if tempLoadedDocument is null, the workstep had no other saved stuff, so we need to
			// reset the workstep
			if( tempLoadedWorkstepDocument == null ){
				// No earlier saved version exists, so the workstep is cleared back to an unloaded
				// state. Lists are set to empty instances rather than null.
				workstepDocument.removeOldOfflineFiles();

				workstepDocument.mOfflineFilenames.clear();

				workstepDocument.mWorkstepInfo = null;

				workstepDocument.mImagesDownloadCompleted = false;

				workstepDocument.mHasAnyImageDocIdLoaded  = false;

				workstepDocument.mRects              = new ArrayList<>();

				workstepDocument.mPictureRects       = new ArrayList<>();

				workstepDocument.mBitmapRefVector    = null;

				workstepDocument.mReadingRects       = new ArrayList<>();
				workstepDocument.setTextAnnotations(new ArrayList<>());

				workstepDocument.reset( true, true );

				if( workstepDocument.getWorkstepId().equals( mWorkstepDocument.getWorkstepId() ) ) {
					if( AppContext.isStandaloneApp() == false ){
						// The second argument is the default server URL resource. It is used
						// together with mURLpre when splitting.
						final Bundle bundle = CheckString.splitUrlPre(
								workstepDocument.mURLpre,
								AppContext.mResources.getString(
										R.string.pref_default_server4_url )
								);

						final String protocol     = bundle.getString( "protocol" );
						final String server       = bundle.getString( "server" );

						// The port stays 0 when it is missing, empty or not a valid integer. Parse
						// failures are swallowed.
						int port = 0;
						final String portTemp = bundle.getString( "port" );
						if( portTemp != null && portTemp.isEmpty() == false ){
							try{
								port = Integer.parseInt( portTemp );
							}
							catch( Exception e ){
								port = 0;
							}
						}

						final String path = bundle.getString( "path" );

						final ArrayList<String>workstepIds = new ArrayList<String>();
						workstepIds.add( workstepDocument.getWorkstepIdOnServer() );

						final ArrayList<Folder> folders = new ArrayList<Folder>();
						folders.add( workstepDocument.mFolder );

						// The workstep is fetched again from its server, in its original folder,
						// as a one-element list.
						loadWorkstepsFromNewWorkstepList(
								workstepIds,
								folders,
								server,
								port,
								protocol,
								path,
								false
								);
					}

					loadWorkstepDocumentToScreen(
							true, // bClearAll
							false, // bLoadWsDocument
							true // bRedrawPages
							);

					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone( 
							mWorkstepDocument.getWorkstepId(), false );
				}
				else {
					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone( 
							mWorkstepDocument.getWorkstepId(), false );

					getWorkstepInformation_v1( workstepDocument );
				}

			}
			else {
				if( tempLoadedWorkstepDocument.mWorkstepInfo != null
						&&
						tempLoadedWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null ){
					for( PdfFormsGroup pdfFormsGroup : tempLoadedWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() ){
						pdfFormsGroup.initOnScreenValues();
					}
				}

				// replace workstepDocument by tempLoadedWorkstepDocument
				final int index = mWorkstepDocumentList.indexOf( workstepDocument );

				// workstepDocument must be an element of mWorkstepDocumentList. If it is not,
				// indexOf returns -1 and set throws IndexOutOfBoundsException.
				mWorkstepDocumentList.set( index, tempLoadedWorkstepDocument );

				DocumentImage.sConfigChangeAwareAsyncTaskHandler
						.handleAsyncTaskResult( AppMembers.sOfflineResult, mWorkstepDocument );

				// Reassigned so the same-workstep check at the end runs against the reloaded
				// instance. That check compares ids, so either instance gives the same answer.
				workstepDocument = tempLoadedWorkstepDocument;
			}
		}

		// The display is refreshed only when the undone workstep is the one on screen.
		// Autostepping is cancelled because the workstep's fields changed underneath it.
		if( workstepDocument.getWorkstepId().equals( mWorkstepDocument.getWorkstepId() ) ) {
			if( AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused ){
				AutoSteppingHandler.autoStepCanceled();
			}

			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
			if( ThumbnailHandler.sharedInstance().mThumbnailListView != null ){
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}

			// refresh the rects shown in the document view
			AppMembers.sDocumentView.unsetAllRects();
		}
	}

	/**
	 * Accepts or declines the read agreement of the displayed workstep, either locally or through
	 * a web service task. Returns without action when there is no document, in standalone mode, or
	 * when the agreement was already answered.
	 */
	public static void processWorkstepAgreement( final boolean actionAccept, final String message ){
		if( mWorkstepDocument == null )
			return;

		if( AppContext.isStandaloneApp() == true ){
			return;
		}
		// This check also shows a toast when it returns true.
		if( workstepAgreementAlreadyProcessed() ){
			return;
		}

		// The default is decline, and only actionAccept switches it to accept.
		WebServiceCall webServiceCall
		= WebServiceCall.DeclineWorkstepAgreement_v1;
		if( actionAccept ){
			webServiceCall = WebServiceCall.AcceptWorkstepAgreement_v1;
		}

		// Complete the agreement locally when in offline mode or when the workstep is not marked as not syncable
		if (AppMembers.sIsOffline || mWorkstepDocument.isNotSyncable() == false ) {
			// This path completes the agreement without starting any background task and without
			// saving the view first.
			WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.
			offlineCompleteReadAgreement(
					webServiceCall,
					actionAccept,
					message
			);

			return;
		}

		final SIGNificantDataPair<Integer, Integer> docRefAndPageNumber =
				mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
						AppMembers.sDocumentView.getCurrentItem()
				);
		// The current page state is saved before the request data and transaction information are
		// built from mWorkstepDocument.
		updateWorkstepDocumentFromViewAndSave(
				mWorkstepDocument,
				docRefAndPageNumber.getValue(),
				docRefAndPageNumber.getKey()
		);

		DocumentImage.mAsyncWebServiceTask =
				GeneralUtils.removeAsyncWebServiceTask(
						DocumentImage.mAsyncWebServiceTask
				);

		SIGNificantLog.d( "syncWorkstepAgreement, start des backgroundtasks!" );

		AppMembers.sOfflineResult = null;

		DocumentImage.mAsyncWebServiceTask =
				new ConfigChangeAwareAsyncTaskGeneral(
						DocumentImage.sConfigChangeAwareAsyncTaskHandler
				);


		DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();

		WebService.setAuthInRequestHeaderProperties(
				mWorkstepDocument.mURLpre,
				mWorkstepDocument.mServerUsername,
				mWorkstepDocument.mServerPassword,
				mWorkstepDocument,
				false
		);
		AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
				AppMembers.sRequestHeaderProperties,
				AppMembers.sCustomQueryParams
		);
		AppMembers.sWebService.setURLpre( mWorkstepDocument.mURLpre );

		DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

		DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(
				new TransactionInformation( mWorkstepDocument ).toXMLString()
		);

		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage =
				AppContext.mResources.getString(
						R.string.progressDialogAgreementTaskMessage
				);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle   =
				AppContext.mResources.getString(
						R.string.progressDialogAgreementTaskTitle
				);

		// stuff for parallel operating webservices
		WorkstepWebserviceRequestData workstepWebserviceRequestData =  new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
		// The message is sent as the reject reason for both accept and decline.
		workstepWebserviceRequestData.mRejectReason = message;
		workstepWebserviceRequestData.generateTransactionInformation( mWorkstepDocument );
		ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDatas =
			new ArrayList< WorkstepWebserviceRequestData>();

		workstepWebserviceRequestDatas
		.add(workstepWebserviceRequestData) ;

		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList =
			workstepWebserviceRequestDatas;

		DocumentImage.mAsyncWebServiceTask.execute( webServiceCall );
	}

	/**
	 * Requires mWorkstepDocument and its mWorkstepInfo to be non-null. Returns true only for
	 * Accepted or Declined, and in that case shows a long toast as a side effect. A missing entry
	 * or any other value returns false with no toast.
	 */
	public static boolean workstepAgreementAlreadyProcessed(){
		final WorkstepAgreementEnum agreementAccepted =
				(WorkstepAgreementEnum)mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.
				get(
						WorkstepStatusTypes.workstepAgreementAccepted
				);

		if( agreementAccepted != null ){
			if( agreementAccepted        == WorkstepAgreementEnum.Accepted
					||
					agreementAccepted == WorkstepAgreementEnum.Declined ) {
				SIGNificantToast.makeText(
						AppContext.mContext,
						AppContext.mResources.getString(
								R.string.toast_agreement_already_accepted_declined
								),
								Toast.LENGTH_LONG
						).show();
				return true;
			}
		}
		return false;
	}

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

    /**
     * Filters requestedPageOrder in place and returns the remaining pages in download order. Each
     * pair is (docRefNumber, zero-based page index). Order: the page (docRefNumber, pageNumber)
     * first, then pages holding signatures, then pages holding form fields, then pages holding
     * reading rectangles, then everything else in its requested order. The caller's list is
     * emptied of every page that gets moved into the result.
     */
    public static ArrayList<SIGNificantDataPair<Integer, Integer>> findPageOrder4Retrieve(ArrayList<SIGNificantDataPair<Integer, Integer>> requestedPageOrder, final int pageNumber, final int docRefNumber, final boolean doReorder, WorkstepDocument workstepDocument) {
        final ArrayList<SIGNificantDataPair<Integer, Integer>> pagesToRemove = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        final ArrayList<SIGNificantDataPair<Integer, Integer>> pagesAlsoNeededAsIndexPages = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        final ArrayList<SIGNificantDataPair<Integer, Integer>> sortedPagesToRetrievePNGs = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

        int documentIndex;
        // With reordering, only pages that already have a valid doc id and are not marked for
        // forced reload are dropped.
        if (doReorder) {
            int i_alt_1 = flowCounter + 47;
            lastFlowCounter = i_alt_1 % 128;

            for (SIGNificantDataPair<Integer, Integer> thisPage : requestedPageOrder) {
                documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                        thisPage.getValue(), thisPage.getKey());
                if (workstepDocument.mBitmapRefVector.get(documentIndex).hasValidDocId()
                        && !workstepDocument.mBitmapRefVector.get(documentIndex).isForceReload()) {

                    int i_alt_2 = flowCounter + 89;
                    lastFlowCounter = i_alt_2 % 128;

                    if (i_alt_2 % 2 == 0) {
                        pagesToRemove.add(workstepDocument
                                .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                    } else {
                        pagesToRemove.add(workstepDocument
                                .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                        throw null;
                    }
                }
            }
        } else {
            // Without reordering, a page is dropped if it is already cached on disk, has no valid
            // doc id, or already has a download task queued under the same
            // "documentIndex_workstepId" id that retrievePagePNG uses.
            for (SIGNificantDataPair<Integer, Integer> thisPage : requestedPageOrder) {
                int i_alt = lastFlowCounter + 109;
                flowCounter = i_alt % 128;

                documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                        thisPage.getValue(), thisPage.getKey());
                if (workstepDocument.mBitmapRefVector.get(documentIndex).isCached2Disk()) {
                    pagesToRemove.add(workstepDocument.getDocRefAndPageNumberForDocumentIndex(documentIndex));
                } else {
                    if (!((workstepDocument.mBitmapRefVector.get(documentIndex)
                            .hasValidDocId()))) {
                        pagesToRemove.add(workstepDocument
                                .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                    } else {
                        if (ThreadPool
                                .sharedInstance()
                                .taskExists(
                                        documentIndex + "_"
                                                + workstepDocument.getWorkstepId())) {
                            pagesToRemove.add(workstepDocument
                                    .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                        }
                    }
                }
            }
        }

        // removeAll and the contains/indexOf lookups below all depend on SIGNificantDataPair
        // equality, so keys must be built as (docRef, pageIndex) and never the other way round.
        if (!(pagesToRemove.isEmpty())) {
            requestedPageOrder.removeAll(pagesToRemove);
        }
        // Everything was filtered out, so an empty list is returned and the caller treats it as
        // nothing to download.
        if (requestedPageOrder.size() <= 0) {
            return sortedPagesToRetrievePNGs;
        }

        final SIGNificantDataPair<Integer, Integer> requestedPageThatNeedsToBeSortedFirst = new SIGNificantDataPair<Integer, Integer>(
                docRefNumber, pageNumber);

        if (requestedPageOrder.contains(requestedPageThatNeedsToBeSortedFirst)) {
            sortedPagesToRetrievePNGs
                    .add(requestedPageOrder.remove(requestedPageOrder
                            .indexOf(requestedPageThatNeedsToBeSortedFirst)));
        }
        SIGNificantDataPair<Integer, Integer> dataPair;
        // Sig.mPage is one-based, so it is reduced by one to match the zero-based page index. A
        // page with several signatures is moved only once, because later lookups no longer find
        // it.
        for (Sig sig : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures) {
            dataPair = new SIGNificantDataPair<Integer, Integer>(sig.getDocRefNumber(),
                    sig.mPage - 1);
            if (requestedPageOrder.contains(dataPair)) {
                pagesAlsoNeededAsIndexPages.add(requestedPageOrder.remove(requestedPageOrder
                        .indexOf(dataPair)));
            }
        }

        if (workstepDocument.mWorkstepInfo != null) {
            PdfForms pdfForms = workstepDocument.mWorkstepInfo.mPdfForms;
            if (pdfForms != null && pdfForms.getPdfFormsGroups() != null) {
                int i_alt_3 = flowCounter + 47;
                lastFlowCounter = i_alt_3 % 128;

                for (PdfFormsGroup pdfFormsGroup : (workstepDocument.mWorkstepInfo).mPdfForms
                        .getPdfFormsGroups()) {
                    // getPositionPageIndex is already zero-based and is used as it is.
                    for (PdfFormField pdfFormField : pdfFormsGroup.getFormFields()) {
                        dataPair = new SIGNificantDataPair<Integer, Integer>(pdfFormField
                                .getDocRefNumber(), pdfFormField.getPositionPageIndex());
                        if (requestedPageOrder.contains(dataPair)) {

                            int i_alt_6 = flowCounter + 57;
                            lastFlowCounter = i_alt_6 % 128;
                            if (i_alt_6 % 2 != 0) {
                                pagesAlsoNeededAsIndexPages.add(requestedPageOrder.remove(requestedPageOrder
                                        .indexOf(dataPair)));
                                try {
                                    int plus = 13 / 0;
                                } catch (Throwable t) {
                                    throw t;
                                }
                            } else {
                                pagesAlsoNeededAsIndexPages.add(requestedPageOrder
                                        .remove(requestedPageOrder
                                                .indexOf(dataPair)));
                            }
                        }
                    }
                }
            }
        }

        // Reading rectangle pages are one-based, like signature pages. For example, page 3 of doc
        // ref 1 becomes (1, 2).
        for (ReadingTaskRectangle readingTaskRectangle : workstepDocument.mReadingRects) {
            dataPair = new SIGNificantDataPair<Integer, Integer>(readingTaskRectangle
                    .getDocRefNumber(), readingTaskRectangle.getPage() - 1);
            if (requestedPageOrder.contains(dataPair)) {
                int i_alt_5 = flowCounter + 3;
                lastFlowCounter = i_alt_5 % 128;
                pagesAlsoNeededAsIndexPages.add(requestedPageOrder
                        .remove(requestedPageOrder.indexOf(dataPair)));
            }
        }

        if (pagesAlsoNeededAsIndexPages.size() > 0) {
            sortedPagesToRetrievePNGs.addAll(pagesAlsoNeededAsIndexPages);
        }
        if (requestedPageOrder.size() > 0) {
            int i_alt_4 = lastFlowCounter + 117;
            flowCounter = i_alt_4 % 128;
            sortedPagesToRetrievePNGs.addAll(requestedPageOrder);
        }
        return sortedPagesToRetrievePNGs;
    }

    @SuppressLint("NewApi")
    public static void retrievePagePNG(final ArrayList<SIGNificantDataPair<Integer, Integer>> requestedPageOrder, ZoomMode newZoomMode, WorkstepDocument workstepDocument) {
        if (workstepDocument != null) {
            int i_alt = lastFlowCounter + 7;
            flowCounter = i_alt % 128;
            if (i_alt % 2 == 0) {
                workstepDocument.getWorkstepId();
                throw null;
            }
        }
        if ((workstepDocument == null) || (workstepDocument.getWorkstepId() == null)) {
            SIGNificantLog.e("Significant",
					"retrievePagePNG, weiß nicht welcher webservice zum holen eines bildes benutzt werden soll, sowohl docid als auch mWorkstepId sind null!",
					null);
            return;
        }

        if (requestedPageOrder.size() <= 0) {
            return;
        }

        // The document's current position decides which page is fetched first.
        final int pageIndexToShowFirst = workstepDocument.mPageIndex;
        final int docRefNumberOfPageToShowFirst = workstepDocument.mDocRefNumber;

        final ArrayList<SIGNificantDataPair<Integer, Integer>> sortedPagesToRetrievePNGs = findPageOrder4Retrieve(
                requestedPageOrder, pageIndexToShowFirst, docRefNumberOfPageToShowFirst, false,
                workstepDocument);

        if (sortedPagesToRetrievePNGs.size() <= 0) {
            SIGNificantLog.d("retrievePagePNG: pagenumbers.size = 0 after findPageOrder4Retrieve");
            return;
        }

        WorkstepSyncState workstepSyncState = null;
        // Creates a sync state for this workstep the first time, and otherwise moves the existing
        // one to loadingImages. The download tasks report against its id.
        if (SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(
                workstepDocument.getWorkstepId()) == null) {
            int i_alt_2 = lastFlowCounter + 109;
            flowCounter = i_alt_2 % 128;
            workstepSyncState = SyncStateManager.sharedInstance().addItem(
                    WorkstepSyncStateType.WorkstepDocument, workstepDocument, null,
                    SyncState.loadingImages);
        } else {
            workstepSyncState = SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                    workstepDocument.getWorkstepId(), SyncState.loadingImages);
        }

        DocumentImage.updateGlobalSyncState();

        // Creates the PDFDocument on first use, so every task below writes into the same instance.
        if (workstepDocument.getDocument() == null) {
            workstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, workstepDocument.mWorkstepInfo.mDocumentName);
            workstepDocument.getDocument().useDefaultNames();
        }

        // Must run before the WebService is built, because the constructor reads
        // AppMembers.sRequestHeaderProperties, which this call fills in.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);

        final WebService webService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        SIGNificantLog.d("retrievePagePNG: threadAnz 0" + ", restpagesAnz 0");

        // number of download tasks enqueued by this call
        int startedTasks = 0;
        // At most getMaxRunningTasks new tasks are enqueued per call. Pages past that limit are
        // not queued here and need another call to be fetched.
        for (int i = 0; (startedTasks < ThreadPool.sharedInstance().getMaxRunningTasks()) && (i < sortedPagesToRetrievePNGs.size()); i++) {
            final int pageNumberToRetrievePNG = sortedPagesToRetrievePNGs.get(i).getValue();
            final int docRefNumberOfPageToRetrievePNG = sortedPagesToRetrievePNGs.get(i).getKey();
            final int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                    pageNumberToRetrievePNG, docRefNumberOfPageToRetrievePNG);

            // Task id format "documentIndex_workstepId", for example "4_abc". It uses the local
            // workstep id, while the download request uses the server-side id.
            final String taskID = documentIndex + "_" + workstepDocument.getWorkstepId();

            // Skips pages that already have a task, so repeated calls do not fetch the same image
            // twice. Pages skipped this way do not count against the limit.
            if (!(ThreadPool.sharedInstance().taskExists(taskID))) {
                final ImageDownloadParameters imageDownloadParameters = new ImageDownloadParameters();
                imageDownloadParameters.setWorkstepId(workstepDocument.getWorkstepIdOnServer());
                imageDownloadParameters.setWebService(webService);
                imageDownloadParameters.setTransactioninfoXMLString(new TransactionInformation(
                        workstepDocument).toXMLString());
                imageDownloadParameters.setUsedGfxFormat(AppContext.mResources
                        .getString(R.string.pref_default_gfx_quality));
                imageDownloadParameters.setPDFDocument(workstepDocument.getDocument());
                imageDownloadParameters
                        .setBitmapReference(workstepDocument.mBitmapRefVector.get(documentIndex));
                imageDownloadParameters.setPagenumber(pageNumberToRetrievePNG);
                imageDownloadParameters.setDocRefNumber(docRefNumberOfPageToRetrievePNG);

                ConfigChangeAwareAsyncTask downloadImageTask = new ConfigChangeAwareImageDownloadAsyncTask(
                        imageDownloadParameters,
                        DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                downloadImageTask.mTaskID = taskID;
                downloadImageTask.mWorkstepId = workstepDocument.getWorkstepId();
                downloadImageTask.mWorkstepDocument = workstepDocument;
                String syncStateId;
                if (workstepSyncState == null) {
                    int i_alt_3 = flowCounter + 93;
                    lastFlowCounter = i_alt_3 % 128;
                    syncStateId = null;
                } else {
                    syncStateId = workstepSyncState.getSyncStateId();
                }
                downloadImageTask.mSyncStateId = syncStateId;
                ThreadPool.sharedInstance().enqueue(downloadImageTask);
                startedTasks++;
            }
        }
    }

    /**
     * Requests every page that is not yet cached on disk and returns how many pages already are.
     * For example, 5 pages with 3 cached returns 3 and requests the 2 others.
     */
    public static int retrieveAllPagePNGs(WorkstepDocument workstepDocument) {
        final String workstepId = workstepDocument.getWorkstepIdOnServer();
        SIGNificantLog.d("retrieveAllPagePNGs: " + workstepId);
        final ArrayList<SIGNificantDataPair<Integer, Integer>> requestedPageOrder = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

        final int documentsAnz = workstepDocument.mBitmapRefVector.size();

        int allImagesOnDiskAnz = 0;

        for (int i = 0; i < documentsAnz; i++) {

            if (workstepDocument.mBitmapRefVector.get(i).isCached2Disk()) {
                allImagesOnDiskAnz++;
            } else {
                requestedPageOrder.add(workstepDocument.getDocRefAndPageNumberForDocumentIndex(i));
            }

        }
        // Only the document on screen updates the download indicator. A ClassCastException from
        // getDocumentImage is ignored.
        if (workstepDocument == mWorkstepDocument) {
            try {
                AppContext.getDocumentImage().updateDownloadTextAndIcon();
            } catch (ClassCastException classCast) {
                // ignore
            }
        }
        if (allImagesOnDiskAnz < documentsAnz) {

            int i_alt_7 = flowCounter + 51;
            lastFlowCounter = i_alt_7 % 128;
            if (i_alt_7 % 2 != 0) {
                throw null;
            }

            Matrix matrix = workstepDocument.mMatrix;
            ZoomMode refinteredZoomMode;
            // A non-identity matrix means the view is zoomed or panned, so FullKeep is chosen over
            // FullPage.
            if (matrix != null && !matrix.isIdentity()) {
                refinteredZoomMode = ZoomMode.FullKeep;
                int i_alt_8 = flowCounter + 113;
                lastFlowCounter = i_alt_8 % 128;
            } else {
                refinteredZoomMode = ZoomMode.FullPage;
            }
            retrievePagePNG(requestedPageOrder, refinteredZoomMode, workstepDocument);
        }
        int i_alt_9 = flowCounter + 89;
        lastFlowCounter = i_alt_9 % 128;
        return allImagesOnDiskAnz;
    }

    /**
     * Builds a local, download-free document from the bundled workstepinformation.xml and
     * quickstart images, and shows it. On any parse error a dialog is shown and the current
     * document is left in place.
     */
    public static void createDocumentFromQuickstartTemplate() {
		closeAllEditors(EditMode.none, true);

		// the template supplies the DPI setting
		Template mDocumentTemplate = new Template();
		// The preference string must parse as a float, otherwise Float.valueOf throws.
		mDocumentTemplate.setDPI(Float.valueOf(AppContext.mPreferences.getString(
				AppContext.mResources
						.getString(R.string.pref_key_gfx_resolution),
				AppContext.mResources
						.getString(R.string.pref_default_gfx_resolution))));

    	SIGNificantLog.d("DocumentImage, create quickstart guide");
		// create WorkstepDocument, starting at page index 0 of document reference 1
		String randomName = "template_" + GeneralUtils.generateRandomUUIDString();
		WorkstepDocument workstepDocument = new WorkstepDocument(randomName);
		workstepDocument.mPageIndex = 0;
		workstepDocument.mDocRefNumber = 1;
		workstepDocument.mGetAllImageDocIds = false;
		workstepDocument.setIsOnlyHelpDemoDocument(true);
		workstepDocument.setDefaultDocumentDPI(mDocumentTemplate.getDPI());

		// read in workstepinformation.xml
		Element rootElement = null;
		try {
			// Any failure to read the raw XML aborts with the TEMPLATE_INVALID dialog before
			// anything is copied.
			rootElement = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources
					.openRawResource(R.raw.workstepinformation));
		} catch (Exception e) {
			SIGNificantLog.e("Significant",
					"DocumentImage, createDocumentFromTemplate: Error reading file: " + e.toString(), e);
			// open error dialog
			Bundle extras = new Bundle();
			extras.putString("TEMPLATE_INVALID_TEMPLATE_NAME",
					"Quickstart Guide");
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID,
					extras);
			return;
		}

		int i_alt = lastFlowCounter + 77;
		flowCounter = i_alt % 128;

		workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();

		File intern_template_path = AppContext.mContext.getDir(
				"quickstart_guide", Context.MODE_PRIVATE);

		ArrayList<Integer> templateQuickstartImages = new ArrayList<Integer>();
		Field field = null;

		// collect the raw resources quickstart_0, quickstart_1, ... until one is missing
		int quickstartCount = 0;
		int i = 0;
		// Probes R.raw.quickstart_0, quickstart_1, and so on by reflection, stopping at the first
		// missing name or at 100. A gap in the numbering hides every later image.
		while (i < 100) {
			try {
				field = R.raw.class.getDeclaredField("quickstart_" + i);
				// Static field, so the argument to getInt is ignored.
				int ressourceId = field.getInt(field);
				quickstartCount++;
				i++;
				templateQuickstartImages.add(ressourceId);
			} catch (Exception e) {
				SIGNificantLog.d("found " + quickstartCount + " quickstartguide pages!");
				break;
			}
		}

		for (i = 0; i < quickstartCount; i++) {
			InputStream inputStream = AppContext.mResources
					.openRawResource(templateQuickstartImages.get(i));
			// Copied into the app-private "quickstart_guide" directory. An existing file with the
			// same name is the copy target.
			File copyFile = new File(intern_template_path.getAbsolutePath() + File.separator
					+ "quickstart_" + i + ".jpg");
			FileHandler.copy(inputStream, copyFile);

			BitmapReference bitmapReference = new BitmapReference();
			// Marked as cached with a local path, so no page ever needs a server download.
			bitmapReference.setCached2Disk(true);
			bitmapReference.setDocId("template_" + i);
			bitmapReference.setPath2File(copyFile.getAbsolutePath());
			workstepDocument.mBitmapRefVector.add(bitmapReference);
		}

		// parse workstepinformation.xml
		WorkStepInformation workstepInformation = null;
		try {
			workstepInformation = WorkStepInformation.FromXmlElement(rootElement);
			// No licence information is passed because this document has no server.
			updateWorkstepDocumentFromWorkstepInformation(workstepDocument,
					WebServiceResult.WorkstepDocumentCreatedFromTemplate,
					workstepInformation, null, false);
		} catch (UnsupportedWorkstepinformationException e) {
			e.printStackTrace();
			SIGNificantLog
					.e("Significant",
							"DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: "
									+ e.getLocalizedMessage(), e);
			// open error dialog
			DialogHandler
					.getInstance()
					.showGenericDialog(
							GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
			return;
		} catch (InvalidWorkstepinformationException e) {
			e.printStackTrace();
			SIGNificantLog
					.e("Significant",
							"DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: "
									+ e.getLocalizedMessage(), e);
			// open error dialog
			DialogHandler
					.getInstance()
					.showGenericDialog(
							GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
			return;
		}

		int i_alt_2 = lastFlowCounter + 23;
		flowCounter = i_alt_2 % 128;

		// Only becomes the current document after parsing succeeded.
		mWorkstepDocument = workstepDocument;

		// Pending post-sync actions are cleared so they do not run against the guide document.
		Action2CallAfterSyncHandler.clear();

		// show the quickstart guide
		loadWorkstepDocumentToScreen(true, false, true);
	}

	/**
	 * Returns "appLinkLabel°webLinkLabel", two HTML anchors joined by a degree sign, or null when
	 * splitUrlPre returns null. With a null document, the workstep id and server URL are null and
	 * splitUrlPre gets the default server URL.
	 */
	public static String generateDocumentLinks(WorkstepDocument workstepDocument) {
		int i_alt = flowCounter + 93;
		int counterValue = i_alt % 128;
		lastFlowCounter = counterValue;
		String workstepId = null;
		String sServerUrl = null;
		if (workstepDocument != null) {
			counterValue += 33;
			flowCounter = counterValue % 128;
			workstepId = workstepDocument.getWorkstepIdOnServer();
			sServerUrl = workstepDocument.mURLpre;
			int i_alt_2 = lastFlowCounter + 123;
			flowCounter = i_alt_2 % 128;
		}
		Bundle extras = CheckString.splitUrlPre(sServerUrl,
				AppContext.mResources.getString(R.string.pref_default_server4_url));
		if (extras != null) {
			String protocol = extras.getString("protocol");
			String serverId = extras.getString("server");
			String port = extras.getString("port");
			String path = extras.getString("path");

			// The query part is assembled from these pieces. For example, protocol "https", server
			// "h", port "443", path "/p" and id "W" give
			// "?WorkstepId=W&server=h&port=443&protocol=https&path=/p".
			port = "&port=" + port;
			path = "&path=" + path;

			String deviceOS = "Android/iOS";
			String workstepLinkTitle = String.format(AppContext.mCurrentActivity.getString(
					R.string.workstepLinkTitle), AppContext.getAppName(), deviceOS);
			
			String httpWorkstepLinkTitle = String.format(AppContext.mCurrentActivity.getString(
					R.string.httpWorkstepLinkTitle), AppContext.getAppName(), deviceOS);

			String linkPart = "launch.app-launcher.example/SignificantAndroidAppLauncher.aspx?WorkstepId="
					+ workstepId + "&server=" + serverId + port + "&protocol=" + protocol + path;

			String webLink = protocol + "://" + linkPart;
			String webLinkLabel = httpWorkstepLinkTitle + ": <a href='" + webLink + "'>"
					+ webLink + "</a>";

			// The app link uses the same query with the "significant" scheme, while the web link
			// uses the server's protocol.
			String appLink = "significant://" + linkPart;
			String appLinkLabel = workstepLinkTitle + ": <a href='" + appLink + "'>" + appLink
					+ "</a>";

			String ret = appLinkLabel + "°" + webLinkLabel;
			return ret;
		}

		return null;
	}

		/**
		 * A negative DPI means the document has none set. The stored preference is used, falling
		 * back to the resource default. The result is written back, so later calls leave the
		 * document unchanged. A non-numeric stored value makes Float.valueOf throw
		 * NumberFormatException.
		 */
		public static void setDpiFromPrefs(WorkstepDocument wrkdoc) {
			float dpi = wrkdoc.getDefaultDocumentDPI();
			if (dpi < 0) {
				int i = flowCounter + 33;
				lastFlowCounter = i % 128;
				int i1 = i % 2;
				dpi = Float.valueOf(AppContext.mResources.getString(R.string.pref_default_gfx_resolution));
				String dpi_str = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), Float.toString(dpi));
				dpi = Float.valueOf(dpi_str);
				wrkdoc.setDefaultDocumentDPI(dpi);
				int i2 = flowCounter + 83;
				lastFlowCounter = i2 % 128;
				int i3 = i2 % 2;
			}
		}

		/**
		 * The keys must match those written in onSaveInstanceState. A key that was skipped there
		 * because its field was null restores here as null.
		 */
		public static void onCreateSavedInstanceState(Bundle savedInstanceState)
		{
			int i = lastFlowCounter + 35;
			flowCounter = i % 128;
			int i1 = i % 2;
			sDocumentsToUpload = (HashMap<String,PDFDocument>)savedInstanceState.getSerializable("documentToUpload");
			sDocumentsToUploadIdRelations = (HashMap<String,String>)savedInstanceState.getSerializable("documentToUploadIdRelations");
			sCurEnvelopeDocumentsToUpload = savedInstanceState.getParcelableArrayList("envelope_upload_documents");
			int i2 = lastFlowCounter + 113;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
				return;
			}
			throw null;
		}

		/**
		 * This reads the same three keys that onRetainCustomNonConfigurationInstance puts into the
		 * map.
		 */
		public static void onCreateLastDocumentViewData(HashMap<String,Object> data)
		{
			int i = flowCounter + 57;
			lastFlowCounter = i % 128;
			sDocumentsToUpload = (HashMap<String,PDFDocument>)data.get("documentToUpload");
			sDocumentsToUploadIdRelations = (HashMap<String,String>)data.get("documentToUploadIdRelations");
			sCurEnvelopeDocumentsToUpload = (ArrayList<PDFDocument>)data.get("envelope_upload_documents");
			if (i % 2 != 0) {
				throw null;
			}
		}

		/**
		 * Null fields are not written. They therefore come back as null from
		 * onCreateSavedInstanceState.
		 */
		public static void onSaveInstanceState(Bundle savedInstanceState)
		{	
			if (sDocumentsToUpload != null)
			{
				savedInstanceState.putSerializable("documentToUpload",sDocumentsToUpload);
			}
			
			if (sDocumentsToUploadIdRelations != null)
			{
				savedInstanceState.putSerializable("documentToUploadIdRelations",sDocumentsToUploadIdRelations);
			}
			
			if (sCurEnvelopeDocumentsToUpload != null)
			{
				int i = lastFlowCounter + 5;
				flowCounter = i % 128;
				int i1 = i % 2;
				savedInstanceState.putParcelableArrayList("envelope_upload_documents",sCurEnvelopeDocumentsToUpload);
				int i2 = flowCounter + 45;
				lastFlowCounter = i2 % 128;
				int i3 = i2 % 2;
			}
			
		}

		/**
		 * All three entries are stored even when null, so onCreateLastDocumentViewData always
		 * finds the keys.
		 */
		public static void onRetainCustomNonConfigurationInstance(HashMap<String,Object> data)
		{
			int i = lastFlowCounter + 1;
			flowCounter = i % 128;
			int i1 = i % 2;
			data.put("documentToUpload",sDocumentsToUpload);	
			data.put("documentToUploadIdRelations",sDocumentsToUploadIdRelations);
			data.put("envelope_upload_documents",sCurEnvelopeDocumentsToUpload);
			int i2 = lastFlowCounter + 101;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
				return;
			}
			throw null;
		}

		/**
		 * Only the document references and the conversion config are dropped. The upload maps and
		 * lists are kept for the save and retain paths.
		 */
		public static void onDestroy() {
			int i = flowCounter + 87;
			lastFlowCounter = i % 128;
			int i2 = i % 2;
			mWorkstepDocument = null;
			mWorkstepDocumentList = null;
			convertpdf2jpgConfig = null;
			int i3 = flowCounter + 55;
			lastFlowCounter = i3 % 128;
			int i4 = i3 % 2;
		}

		/**
		 * The preference holds an enum constant name. An unknown name makes valueOf throw, which
		 * is caught here. Both that case and a null preference store fall back to NAME_ASCENDING.
		 */
		public static Comparator<WorkstepDocument> getDefinedWorkstepComparator() 
	    {
	    	Comparator<WorkstepDocument> comp = null;

	    	EncryptedPreferenceDataStore prefs = AppContext.mPreferences;
	    
	    	
	    	if (prefs != null)
	    	{
				int i = lastFlowCounter + 97;
				flowCounter = i % 128;
				int i2 = i % 2;
	    		try {
	    			String name;
					WorkstepDocumentComparatorTypes comptype;
		    		if (i2 != 0) {
						name = prefs.getString(AppContext.mResources.getString(R.string.pref_key_workstep_comparator_type_selection), AppContext.mResources.getString(R.string.pref_default_workstep_comparator_selection));
						comptype = WorkstepDocumentComparatorTypes.valueOf(name);
						comp = WorkstepDocumentComparator.getWorkstepDocumentComparator(comptype);
						return comp;
					} else {
						name = prefs.getString(AppContext.mResources.getString(R.string.pref_key_workstep_comparator_type_selection), AppContext.mResources.getString(R.string.pref_default_workstep_comparator_selection));
						comptype = WorkstepDocumentComparatorTypes.valueOf(name);
						comp = WorkstepDocumentComparator.getWorkstepDocumentComparator(comptype);
						throw null;
					}
				}
	    		catch (Exception e)
	    		{
					e.printStackTrace();
				}
	    	}
	    
	    	comp = WorkstepDocumentComparator.NAME_ASCENDING;
	    	int i3 = flowCounter + 47;
			lastFlowCounter = i3 % 128;
			if ((i3 % 2 != 0 ? '+' : 'K') != 'K') {
				throw null;
			}
			return comp;
	    }

	    // closes all active editors except the one of the given mode
	    public static void closeAllEditors(EditMode showMode, boolean page_is_selected)
	    {
	    	// Unlike closeSomeEditors, the one mode passed in stays open here and every other mode
	    	// is closed.
	    	if (EditMode.Autostep != showMode) {
            	AutoSteppingHandler.autoStepCanceled();
            }
			int i;
	    	if (EditMode.Formfilling != showMode)
            {
				FormFillingHandler.endFormFillingMode(page_is_selected);
			}
			if (
				EditMode.CreateNewSignRect != showMode
				&& AppMembers.sDocumentView != null)
			{
				i = flowCounter + 125;
				lastFlowCounter = i % 128;
				int i2 = i % 2;
				AppMembers.sDocumentView.setCreateNewAktRect(false);
			}
			if (EditMode.Textannotation != showMode) {
				i = lastFlowCounter + 105;
				flowCounter = i % 128;
				int i3 = i % 2;
				TextAnnotateHandler.cancelTextAnnotationEdit();
			}
			if (EditMode.FreehandAnnotation != showMode) {
				i = lastFlowCounter + 101;
				flowCounter = i % 128;
				if (!(i % 2 == 0)) {
					FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
				} else {
					FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
					throw null;
				}
			}
			if (EditMode.PictureAnnotation != showMode) {
				i = flowCounter + 55;
				lastFlowCounter = i % 128;
				if (i % 2 != 0) {
					throw null;
				}
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.setCreateNewPictRect(false);
					i = lastFlowCounter + 19;
					flowCounter = i % 128;
					int i4 = i % 2;
				}
				PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
			}
			// The thumbnail list is only hidden if it exists and is currently visible. A missing
			// list is left alone.
			if (
				EditMode.ThumbnailShow != showMode
				&& ThumbnailHandler.sharedInstance().mThumbnailListView != null
				&& ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			}
	    }

	    public static void rotateDocument()
	    {
	    	int i = flowCounter + 63;
			lastFlowCounter = i % 128;
			int i2 = i % 2;
			AppContext.mCurrentActivity.showDialog(115);
			i = lastFlowCounter + 15;
			flowCounter = i % 128;
			int i3 = i % 2;
	    }

	    /**
	     * Each mode whose number has all its bits set in modesToExclude gets closed; modes whose
	     * bits are clear stay open. For example, a mask holding only Formfilling's number ends
	     * form filling and nothing else.
	     */
	    public static void closeSomeEditors(int modesToExclude, boolean page_is_selected)
	    {
	    	EditMode showMode = EditMode.Autostep;
	    	
	        if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	        {
	        	AutoSteppingHandler.autoStepCanceled();
	        }
	        
	        showMode = EditMode.Formfilling;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
				int i3 = flowCounter + 7;
				lastFlowCounter = i3 % 128;
				if (i3 % 2 != 0) {
					FormFillingHandler.endFormFillingMode(page_is_selected);
					int i4 = 88 / 0;
				} else {
					FormFillingHandler.endFormFillingMode(page_is_selected);
				}
	    	}
	        
	        showMode = EditMode.CreateNewSignRect;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber() && AppMembers.sDocumentView != null)
			{
		    	AppMembers.sDocumentView.setCreateNewAktRect(false);
			}
	        
	    	showMode = EditMode.Textannotation;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
	    		TextAnnotateHandler.cancelTextAnnotationEdit();
	    	}
	    	
	    	showMode = EditMode.FreehandAnnotation;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
	    		int i = lastFlowCounter + 33;
				flowCounter = i % 128;
				int i2 = i % 2;
				FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
	    	}
	    	
	    	showMode = EditMode.PictureAnnotation;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber())
	    	{
	    		if (AppMembers.sDocumentView != null) {
					int i = flowCounter + 11;
					lastFlowCounter = i % 128;
					int i22 = i % 2;
					AppMembers.sDocumentView.setCreateNewPictRect(false);
				}
	    		PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
	    	}
	    	
	    	showMode = EditMode.ThumbnailShow;
	    	if ((showMode.getNumber() & modesToExclude) ==  showMode.getNumber()) {
				int i = flowCounter + 125;
				lastFlowCounter = i % 128;
				int i2 = i % 2;
				if ((ThumbnailHandler.sharedInstance().mThumbnailListView != null) && (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE)) {
					i = flowCounter + 71;
					lastFlowCounter = i % 128;
					int i3 = i % 2;
					ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
				}
			}

	    }

	    /**
	     * Resolves the id to a document and then uses the overload that takes a document.
	     */
	    public static boolean detectMidAirCollision(String curWorkstepDocumentId, ArrayList<WorkstepModification> localTransactions, ArrayList<WorkstepModification> transactionsToSync, ArrayList<WorkstepWebserviceRequestData> offlineTransactions)
	    {
	    	int i = flowCounter + 51;
			lastFlowCounter = i % 128;
			boolean ret = false;
			if ((i % 2 != 0 ? 'C' : ';') != 'C') {
				WorkstepDocument workstepDocument = findWorkstepDocumentById(curWorkstepDocumentId);
				ret = detectMidAirCollision(workstepDocument, localTransactions, transactionsToSync, offlineTransactions);
				i = lastFlowCounter + 35;
				flowCounter = i % 128;
				if (i % 2 == 0) {
					throw null;
				}
			} else {
				WorkstepDocument curWorkstepDocument3 = findWorkstepDocumentById(curWorkstepDocumentId);
				detectMidAirCollision(curWorkstepDocument3, localTransactions, transactionsToSync, offlineTransactions);
				throw null;
			}
	    	return ret;
	    }

	    /**
	     * Returns true on the first local transaction whose id is found nowhere else. Sources are
	     * checked in order: transactionsToSync, then offlineTransactions, then the documents saved
	     * to disk. A null or empty localTransactions yields false, and a null source is skipped.
	     */
	    public static boolean detectMidAirCollision(WorkstepDocument wrktecDocument, ArrayList<WorkstepModification> localTransactions, ArrayList<WorkstepModification> transactionsToSync, ArrayList<WorkstepWebserviceRequestData> offlineTransactions)
	    {

	    	boolean retVal = false;
	    	if (localTransactions != null) {
				int i = flowCounter + 45;
				lastFlowCounter = i % 128;
				int i1 = i % 2;
	    		for (WorkstepModification wsDocTransaction : localTransactions) {
					
	    			// Toggling policy and validity checks never counts as a collision. The type
	    			// match ignores case, but the id match below is case-sensitive.
	    			if (wsDocTransaction.getType().equalsIgnoreCase("DisablePolicyAndValidityChecks")
							|| wsDocTransaction.getType().equalsIgnoreCase("EnablePolicyAndValidityChecks"))
		    			continue;
	    			
	    			
	    			boolean transactionFound = false;
	    			String transactionId = wsDocTransaction.getTransactionId();
	    			if (transactionsToSync != null) {
						int i2 = flowCounter + 55;
						lastFlowCounter = i2 % 128;
						Iterator<WorkstepModification> it = transactionsToSync.iterator();
						if (i2 % 2 != 0) {
							int i3 = 84 / 0;
						}
						while (it.hasNext()) {
							WorkstepModification tmpTransaction = it.next();
							if (transactionId.equals(tmpTransaction.getTransactionId())) {
								transactionFound = true;
								break;
							}
						}
					}

					if (!transactionFound && offlineTransactions != null) {
						Iterator<WorkstepWebserviceRequestData> it2 = offlineTransactions.iterator();
						while (it2.hasNext()) {
							int i3 = flowCounter + 103;
							lastFlowCounter = i3 % 128;
							int i4 = i3 % 2;
							WorkstepWebserviceRequestData tmpRequestData2 = it2.next();
							if (transactionId.equals(tmpRequestData2.mTransactionId)) {
								int i5 = lastFlowCounter + 77;
								flowCounter = i5 % 128;
								int i6 = i5 % 2;
								transactionFound = true;
								break;
							}
						}
					}
					
    				// This is the most expensive check, so it only runs when neither in-memory
    				// list holds the id. Each saved offline file is loaded from disk and its
    				// modifications are scanned.
    				if (!transactionFound && wrktecDocument != null) {
						int i3 = lastFlowCounter + 23;
						flowCounter = i3 % 128;
						int i4 = i3 % 2;
						for (int i2 = 0; i2 < wrktecDocument.mOfflineFilenames.size(); i2++) {
							String prefPath = wrktecDocument.getPath4Saving2Disk(i2);
							if (prefPath != null) {
								// This local shadows the static field of the same name, so loading
								// here leaves the current document untouched.
								WorkstepDocument mWorkstepDocument = loadWorkstepDocumentfromFile(prefPath);
								if (mWorkstepDocument != null) {
				    				ArrayList<WorkstepModification> prefWSDocTransactions = mWorkstepDocument.mWorkstepInfo.getWorkstepModifications();
				    				if (prefWSDocTransactions != null) {
										int i5 = lastFlowCounter + 37;
										flowCounter = i5 % 128;
										int i6 = i5 % 2;
										for (WorkstepModification tmpTransaction : prefWSDocTransactions) {
											if (!transactionId.equals(tmpTransaction.getTransactionId())) {
												int i7 = flowCounter + 89;
												lastFlowCounter = i7 % 128;
												int i8 = i7 % 2;
												continue;
											}
											transactionFound = true;
											break;
										}
									}
								}
							}
						}
					}
	    				

					// A single unmatched transaction is enough. The loop stops here and the
					// remaining transactions are not checked.
					if (!transactionFound) {
						SIGNificantLog.w("AsyncMethods.detectMidAirCollision => WorkstepModification, userid: " + wsDocTransaction.getUserId() + ", clientid: " + wsDocTransaction.getClientId() +
								", transactionid: " + wsDocTransaction.getTransactionId() + " NOT found in my list: MidAir Collision Alarm!");
						return true;
					}

				}
			}
	    	
	    	return retVal;
	    }

    // Decodes an int-encoded string with a 16-round Feistel cipher.
    private static void decryptToString(int[] enc, int len, Object[] out){
        String str;
        // The cipher state (sIndex, sLeft, sRight) lives in static fields of StylusStateManager.
        // Every caller must hold sLock, or concurrent decodes would overwrite each other's blocks.
        synchronized (StylusStateManager.sLock)
        {
            char[] in = new char[4];
            // Each int carries two chars, so the output holds enc.length * 2 chars. For example, 4
            // ints give 8 chars, and len = 7 keeps the first 7. len must not exceed that size.
            char[] po = new char[enc.length << 1];
            // The rounds work on a copy, so writes through keys never reach mKeySchedule.
            // mKeySchedule must already be set by clearBulkLoading and hold at least 18 entries,
            // because keys[16] and keys[17] are read below.
            int[] keys = new int[mKeySchedule.length];
            System.arraycopy(mKeySchedule, 0, keys, 0, mKeySchedule.length);
            StylusStateManager.sIndex = 0;
            // Two ints form one block, so enc.length must be even; otherwise enc[sIndex+1] runs
            // past the end.
            for ( ;StylusStateManager.sIndex < enc.length; StylusStateManager.sIndex+=2)
            {
                // The signed shift followed by the char cast keeps only the upper 16 bits. The
                // plain cast keeps the lower 16.
                in[0] = (char)(enc[StylusStateManager.sIndex] >> 16);
                in[1] = (char)enc[StylusStateManager.sIndex];
                in[2] = (char)(enc[StylusStateManager.sIndex+1] >> 16);
                in[3] = (char)enc[StylusStateManager.sIndex+1];
                StylusStateManager.sLeft = (int) (in[0] << 16) + in[1];
                StylusStateManager.sRight = (int) (in[2] << 16) + in[3];
                StylusStateManager.generateKeySchedule(keys);
                for (int j = 0; j < 16;j++)
                {
                    StylusStateManager.sLeft = StylusStateManager.sLeft ^ keys[j];
                    StylusStateManager.sRight = StylusStateManager.roundFunction(StylusStateManager.sLeft) ^ StylusStateManager.sRight;
                    // These three XORs swap the two halves without a temporary variable.
                    StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                    StylusStateManager.sRight = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                    StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                }
                // This undoes the swap made by the last round, so the halves come out unswapped.
                StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                StylusStateManager.sRight = StylusStateManager.sLeft ^ StylusStateManager.sRight;
                StylusStateManager.sLeft = StylusStateManager.sLeft ^ StylusStateManager.sRight;

                // The final two schedule entries are XORed onto the halves after the 16 rounds.
                StylusStateManager.sRight = StylusStateManager.sRight ^ keys[16];
                StylusStateManager.sLeft = StylusStateManager.sLeft ^ keys[17];
                // The unsigned shift splits each half back into two chars, high part first.
                in[0] = (char)(StylusStateManager.sLeft >>> 16);
                in[1] = (char)StylusStateManager.sLeft;
                in[2] = (char)(StylusStateManager.sRight >>> 16);
                in[3] = (char)StylusStateManager.sRight;


                StylusStateManager.generateKeySchedule(keys);
                po[StylusStateManager.sIndex<<1]=in[0];
                po[(StylusStateManager.sIndex<<1)+1]=in[1];
                po[(StylusStateManager.sIndex<<1)+2]=in[2];
                po[(StylusStateManager.sIndex<<1)+3]=in[3];

            }
            str = new String(po,0,len);
        }
        out[0] = str;
    }

    static void clearBulkLoading() {
        // The schedule must have 18 entries, matching keys[0..15] for the rounds plus keys[16] and
        // keys[17] at the end.
        mKeySchedule = new int[]
        	{0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
        	0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000};
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
