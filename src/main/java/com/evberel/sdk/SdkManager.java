package com.evberel.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evberel.enums.AttachMode;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.SSLConnectionManager;
import com.evberel.webservice.SSLServerCertificateData;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;

import exceptions.PermissionNotGrantedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

/**
 * This class implements some SDK methods meant to be used in your Activities.
 * e.g. an easy way to open a workstep document in an Activity
 */
public class SdkManager implements ApplicationEventListener, DocumentEventListener {
    private static final String DEBUG_TAG = "SDKManager";

    /**
     * Kinds of background tasks that can be cancelled for a workstep
     */
    public static enum TaskType {
        synchronizeWorkstep,
        loadingWorkstep
    }

    private static SdkManager mSharedInstance = null;

    public DocumentEventListener mDocumentEventListener = null;
    private ApplicationEventListener mApplicationEventListener = null;
    private SSLServerCertificateData mSslServerCertificateData = null;
    /**
     * Listeners are indexed by NavigationDrawerModes.ordinal(), which gives room for five modes. A
     * mode whose ordinal is 5 or more can neither be set nor read; the getter and setter below
     * reject it.
     */
    private final NavigationDrawerTopBarSetupListener mNavigationDrawerTopBarSetupListeners[] = new NavigationDrawerTopBarSetupListener[5];

    /**
     * Private constructor as it should not be called directly anyways
     */
    private SdkManager() {
    }

    /**
     * Created lazily on the first call, and after that, this same instance is always returned.
     */
    public static SdkManager sharedInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new SdkManager();
        }
        return mSharedInstance;
    }

    public void setDocumentEventListener(final DocumentEventListener eventListener) {
        // Assigning the manager to itself is ignored because every DocumentEventListener callback
        // in this class forwards to mDocumentEventListener. A self-reference would make each
        // callback call itself until the stack overflows.
        if (eventListener != this) {
            mDocumentEventListener = eventListener;
        }
    }

    public void setApplicationEventListener(final ApplicationEventListener eventListener) {
        // Assigning the manager to itself is ignored for the same reason as the document listener.
        // The ApplicationEventListener callbacks forward to mApplicationEventListener, so a
        // self-reference would recurse without end.
        if (eventListener != this) {
            mApplicationEventListener = eventListener;
        }
    }

    /**
     * This function starts DocumentImage as an Activity.
     *
     * @param context The current running Activity that should start the DocumentImage Activity
     */
    public static void startSIGNificantActivity(final Context context) {
        SIGNificantLog.d(DEBUG_TAG, "startSIGNificantActivity called");
        final Intent intent = new Intent(context, DocumentImage.class);
        context.startActivity(intent);
    }

    /**
     * This function loads the workstep document from the given Uri.
     *
     * @param workstepUri The file uri that is used for getting the workstep
     *                    document
     */
    public void loadWorkstepDocumentFromUri(final Uri workstepUri) {
        SIGNificantLog.d(DEBUG_TAG, "loadWorkstepDocumentFromUri called, uri: " + workstepUri);
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(workstepUri, true);
    }

    /**
     * This function loads the workstep document from the given Uri.
     *
     * @param workstepUri     The file uri that is used for getting the workstep
     *                        document
     * @param showErrorDialog True if an alert dialog should be shown to the end user in case of an error
     */
    public void loadWorkstepDocumentFromUri(final Uri workstepUri,
                                            final boolean showErrorDialog) {
        SIGNificantLog.d(DEBUG_TAG, "loadWorkstepDocumentFromUri called, uri: " + workstepUri + ", showErrorDialog: " + showErrorDialog);
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(workstepUri, showErrorDialog);
    }

    /**
     * This function creates an adhoc document from the given file.
     *
     * @param docPath String representing the path on the file system to the
     *                document.
     */
    public void createAdhocWorkstep(final String docPath) {
        SIGNificantLog.d(DEBUG_TAG, "createAdhocWorkstep called, path: " + docPath);
        // The two further arguments of the adhoc creation are passed as null.
        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(docPath, null, null);
    }

    /**
     * This function shows the task list in the navigation drawer
     */
    public void showTasklist() {
        SIGNificantLog.d(DEBUG_TAG, "showTasklist called");
        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
    }

    /**
     * This function shows the thumbnail list
     */
    public void showThumbnailList() {
        SIGNificantLog.d(DEBUG_TAG, "showThumbnailList called");
        ThumbnailHandler.sharedInstance().showThumbnailList();
    }

    /**
     * This function can be called (e.g.) inside the onKeyUp method to
     * immediately lock the currently displayed document
     */
    public void lockDocument() {
        SIGNificantLog.d(DEBUG_TAG, "lockDocument called");
        LockPatternHandler.lockDocument();
    }

    /**
     * This function can be called (e.g.) by a button in an activity to bring up
     * the screen to enter the unlock pattern
     */
    public void tryUnlockDocument() {
        SIGNificantLog.d(DEBUG_TAG, "tryUnlockDocument called");
        LockPatternHandler.tryUnlockDocument();
    }

    /**
     * This function can be used to check if a document is currently locked by
     * the pattern lock view
     *
     * @return boolean returns true if the document is locked, otherwise false
     */
    public boolean isDocumentLocked() {
        SIGNificantLog.d(DEBUG_TAG, "isDocumentLocked called");
        return LockPatternHandler.isDocumentLocked();
    }

    /**
     * This function can be used to check if a pattern has been created and
     * saved in the preferences
     *
     * @return boolean returns true if a pattern is already saved in the
     * preferences, otherwise false
     */
    public boolean isPatternSaved() {
        SIGNificantLog.d(DEBUG_TAG, "isPatternSaved called");
        return LockPatternHandler.isPatternSaved();
    }

    /**
     * This function opens the file explorer
     */
    public void openFileExplorer() {
        SIGNificantLog.d(DEBUG_TAG, "openFileExplorer called");
        FileExplorerHelper.getInstance().executeFileExplorer();
    }

    /**
     * This function returns a bundle containing the list of the templates.
     * The templates can be used in conjunction with
     * {@link #createTemplateBasedWorkstep
     * (String, String, Bundle)}
     *
     * @return Bundle containing the templates, null in standalone app mode
     */
    public Bundle getTemplateList() {
        SIGNificantLog.d(DEBUG_TAG, "getTemplateList called");
        if (AppContext.isStandaloneApp()) {
            return null;
        }
        // Returns the handler's shared bundle itself. Outside standalone mode the result is null.
        return TemplateHandler.sTemplatesList;
    }

    /**
     * This function removes all templates
     */
    public void removeAllTemplates() {
        SIGNificantLog.d(DEBUG_TAG, "removeAllTemplates called");
        TemplateHandler.removeAllTemplates();
    }

    /**
     * This function will start the sync for all the worksteps.
     *
     * @param showDialog         boolean to determine if the alert dialog should be shown
     * @param showSelectedResult Whether the currently selected document is synced as well
     */
    public void syncAllWorkstepDocuments(final boolean showDialog,
                                         final boolean showSelectedResult) {
        SIGNificantLog.d(DEBUG_TAG, "syncAllWorkstepDocuments called, showErrorDialog: " + showDialog + "syncCurrentDocument: " + showSelectedResult);
        WorkstepDocumentHandler.syncAllWorkstepDocuments(showDialog, showSelectedResult);
    }

    /**
     * This function will activate the product according to the given license URI.
     *
     * @param licenseFile The Uri of the license file
     */
    public void activateLicense(final Uri licenseFile) {
        SIGNificantLog.d(DEBUG_TAG, "activateLicense called");
        LicenseHandler.activateLicense(licenseFile);
    }

    /**
     * This function accepts the signature template file as a Uri, like from
     * intent data or on the SD card
     *
     * @param templateUri Uri to the template file.
     */
    public void loadTemplateFromServer(final Uri templateUri) {
        SIGNificantLog.d(DEBUG_TAG, "templateUri called, uri: " + templateUri);
        // Goes through the same loading path as loadWorkstepDocumentFromUri, with the error dialog
        // turned on.
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(templateUri, true);
    }

    /**
     * This function exports the current document as a file to the disk
     *
     * @param docId the filename of the exported document
     */
    public void exportDocument2Disk(final String docId) {
        SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + docId);
        // A null sub path makes the save use the default export path.
        WorkstepDocumentHandler.saveDocument(docId, null, EvberelBoolean.True);
    }

    /**
     * This function exports the current document as a file to the disk
     *
     * @param filename      the filename of the exported document
     * @param sdcardSubPath If not set, then the default exported document path is used.
     */
    public void exportDocument2Disk(final String filename, final String sdcardSubPath) {
        SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + filename + ", path: " + sdcardSubPath);
        WorkstepDocumentHandler.saveDocument(filename, sdcardSubPath, EvberelBoolean.True);
    }

    /**
     * This function will sync the current selected document
     */
    public boolean syncWorkstepDocument() {
        SIGNificantLog.d(DEBUG_TAG, "syncWorkstepDocument called");
        return WorkstepDocumentHandler.syncWorkstepDocument();
    }

    /**
     * This function will clear the recent documents history and will remove all
     * files associated with it, as well
     */
    public void clearRecentDocuments() {
        SIGNificantLog.d(DEBUG_TAG, "clearRecentDocuments called");
        WorkstepDocumentHandler.removeRecentWorkstepDocumentLinkMapFile(true);
    }

    /**
     * This function will create a workstep document from the given template
     *
     * @param templateName         The name of the template
     * @param workstepName         The name of the workstep to be created
     * @param createArgumentBundle a Bundle containing additional arguments
     */
    public void createTemplateBasedWorkstep(final String templateName,
                                            final String workstepName,
                                            final Bundle createArgumentBundle) {
        SIGNificantLog.d(DEBUG_TAG, "createTemplateBasedWorkstep called, templateName: " + templateName + ", workstepName: " + workstepName);
        TemplateHandler.createTemplateBasedWorkstep(templateName, workstepName, createArgumentBundle);
    }

    /**
     * This function is used to process a template definition
     *
     * @param templateDefinitionXMLString the template definition xml
     */
    public void processTemplateDefinitionXml(final String templateDefinitionXMLString) {
        SIGNificantLog.d(DEBUG_TAG, "processTemplateDefinitionXml called, templateDefinitionXml: " + templateDefinitionXMLString);
        TemplateHandler.processTemplateDefinitionXml(templateDefinitionXMLString);
    }

    /**
     * This function will sync the workstep document with the given id.
     *
     * @param workstepId         The id of the workstep document to be synced
     * @param showProgressDialog True if a progress dialog should be shown to the end
     *                           user during the syncing pending, otherwise false
     * @param showErrorDialog    True if an alert dialog should be shown to the end user in
     *                           case an error occurred when trying to sync the workstep
     * @return True if there was no immediate error, otherwise false
     */
    public boolean syncWorkstepDocument(final String workstepId,
                                        final boolean showProgressDialog,
                                        final boolean showErrorDialog) {
        SIGNificantLog.d(DEBUG_TAG, "syncWorkstepDocument called, workstepId: " + workstepId + ", showProgressDialog: " + showProgressDialog + ", showErrorDialog: " + showErrorDialog);
        return WorkstepDocumentHandler.syncWorkstepDocument(workstepId,
                showProgressDialog, showErrorDialog);
    }

    /**
     * This function should create the attachment and generally it is propogated
     * from the UI itself
     */
    public void createAttachment() {
        SIGNificantLog.d(DEBUG_TAG, "createAttachment called");
        AttachAndAppendHandler.createAttachment();
    }

    /**
     * This function adds an attachment to the current workstep document.
     *
     * @param attachUri       path to the attachment file.
     * @param attachmentName  Name of the attachment.
     * @param attachMode      how to handle the attachment, as defined in the
     *                        {@link AttachMode} enum.
     * @param docRefNr        document reference number
     * @param showErrorDialog show an error dialog when set to true.
     * @throws Exception if the attachment cannot be added
     */
    public void addAttachment(final String attachUri, final String attachmentName,
                              final AttachMode attachMode,
                              final int docRefNr, final boolean showErrorDialog) throws Exception {
        // attachMode must not be null. Its name() is read here for the log, before the handler is
        // called.
        SIGNificantLog.d(DEBUG_TAG, "addAttachment called, filePath: " + attachUri + ", attachmentName: " + attachmentName + ", " +
                "attachmentType: " + attachMode.name()
                + ", docRefNumber: " + docRefNr + ", showErrorDialog: " + showErrorDialog);

        AttachAndAppendHandler.addAttachment(attachUri, attachmentName,
                attachMode, docRefNr, showErrorDialog, null);
    }

    /**
     * This function adds an attachment to the current workstep document.
     *
     * @param attachUri       path to the attachment file.
     * @param attachmentName  Name of the attachment.
     * @param attachMode      how to handle the attachment, as defined in the
     *                        {@link AttachMode} enum.
     * @param docRefNr        document reference number
     * @param showErrorDialog show an error dialog when set to true.
     * @param taskId          Task Id of the attachment task.
     * @throws Exception if the attachment cannot be added
     */
    public void addAttachment(final String attachUri, final String attachmentName,
                              final AttachMode attachMode,
                              final int docRefNr, final boolean showErrorDialog, final String taskId) throws Exception {
        // attachMode must not be null, because name() is read for the log before the handler is
        // called.
        SIGNificantLog.d(DEBUG_TAG, "addAttachment called, filePath: " + attachUri + ", attachmentName: " + attachmentName + ", " +
                "attachmentType: " + attachMode.name()
                + ", docRefNumber: " + docRefNr + ", showErrorDialog: " + showErrorDialog + ", taskId: " + taskId);

        AttachAndAppendHandler.addAttachment(attachUri, attachmentName,
                attachMode, docRefNr, showErrorDialog, taskId);
    }

    /**
     * This function should allow to open the camera and generally it is
     * propogated from the UI itself
     */
    public void openCamera() {
        SIGNificantLog.d(DEBUG_TAG, "openCamera called");
        AttachAndAppendHandler.openCamera();
    }

    /**
     * This function should allow to open the gallery and generally it is
     * propagated from the UI itself
     */
    public void openGallery(final String taskDefId) {
        SIGNificantLog.d(DEBUG_TAG, "openGallery called");
        AttachAndAppendHandler.openGallery(taskDefId);
    }

    /**
     * This function should allow to open the given file and generally it is
     * propagated from the UI itself
     */
    public void openFile(final String filePath) {
        SIGNificantLog.d(DEBUG_TAG, "openFile called, filepath: " + filePath);
        AttachAndAppendHandler.openFile(filePath, -1, false, null);
    }

    /**
     * This function sets the current workstep document as a template
     */
    public void setWorkstepDocumentAsTemplate() {
        SIGNificantLog.d(DEBUG_TAG, "setWorkstepDocumentAsTemplate called");
        WorkstepDocumentHandler.setWorkstepDocumentAsTemplate();
    }

    /**
     * This function opens the import getting started info view
     */
    public void openImportHelp() {
        SIGNificantLog.d(DEBUG_TAG, "openImportHelp called");
        // The thumbnail list is hidden, if it exists, before the document is detached, so the help
        // content is not covered by it.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }
        WorkstepDocumentHandler.detachDocumentFromView(true,
                R.raw.import_help);
    }

    /**
     * This function returns the templates list as a {@link HashMap}
     *
     * @return {@link HashMap} of the templates
     */
    public HashMap<String, String> getTemplateListAsHashMap() {
        SIGNificantLog.d(DEBUG_TAG, "getTemplateListAsHashMap called");
        return TemplateHandler.getTemplateListAsHashMap();
    }

    /**
     * This function removes the workstep document from the list and its files.
     *
     * @param workstepId workstepID to be removed
     * @param askForgetConfirmation confirmation prompt is shown, if true
     */
    public void removeWorkstepDocumentFromListAndFile(final String workstepId, final boolean askForgetConfirmation) {
        SIGNificantLog.d(DEBUG_TAG, "removeWorkstepDocumentFromListAndFile called, workstepId: " + workstepId + ", showConfirmDeleteAlertDialog: " + askForgetConfirmation);
        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepId, askForgetConfirmation);
    }

    public boolean endFormFillingMode(final boolean saveValues) {
        SIGNificantLog.d(DEBUG_TAG, "endFormFillingMode called, saveValues: " + saveValues);
        return FormFillingHandler.endFormFillingMode(saveValues);
    }

    public boolean skipFormsGroup() {
        SIGNificantLog.d(DEBUG_TAG, "skipFormsGroup called");
        return FormFillingHandler.skipFormsGroup();
    }

    /**
     * This function will return the currently used Header
     *
     * @return {@link HashMap} the header which is been used
     */
    public HashMap<String, String> getRequestHeaderProperties() {
        SIGNificantLog.d(DEBUG_TAG, "getRequestHeaderProperties called");
        return AppMembers.sRequestHeaderProperties;
    }

    /**
     * This function sets the requesHeaderProperties
     *
     * @param headerProperties {@link HashMap}, may be null
     */
    public void setRequestHeaderProperties(final HashMap<String, String> headerProperties) {
        SIGNificantLog.d(DEBUG_TAG, "setRequestHeaderProperties called");
        AppMembers.sRequestHeaderProperties = headerProperties;

        // remember whether the Authorization header was set through the SDK
        if (headerProperties == null || !headerProperties.containsKey("Authorization")) {
            AppMembers.sAuthSetFromMe = false;
        } else {
            AppMembers.sAuthSetFromMe = true;
        }
    }

    /**
     * This function returns the version number of DocumentImage app as a
     * string.
     *
     * @return String app version number
     */
    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * This function returns the app Build date
     *
     * @return String app Build date
     */
    public static String getAppBuildDate() {
        SIGNificantLog.d(DEBUG_TAG, "getAppBuildDate called");
        return GeneralUtils.getProductCreationDate();
    }

    public void removeExpiredWorksteps() {
        SIGNificantLog.d(DEBUG_TAG, "removeExpiredWorksteps called");
        WorkstepDocumentHandler.removeExpiredWorksteps();
    }

    public void closeCurrentDocument() {
        SIGNificantLog.d(DEBUG_TAG, "closeCurrentDocument called");
        // The document is closed through the document handler first, then the drawer handler runs
        // its close action.
        WorkstepDocumentHandler.closeCurrentDocument();
        NavigationDrawerHandler.sharedInstance().onOptionsItemCloseClicked();
    }

    public void finishWorkstep(final boolean showConfirmDialog) {
        SIGNificantLog.d(DEBUG_TAG, "finishWorkstep called, showConfirmDialog: " + showConfirmDialog);
        WorkstepDocumentHandler.finishWorkstep(null, showConfirmDialog);
    }

    public void finishWorkstep(final String workstepId) {
        SIGNificantLog.d(DEBUG_TAG, "finishWorkstep called, workstepId: " + workstepId);
        WorkstepDocumentHandler.finishWorkstep(workstepId, false);
    }

    public void rejectWorkstep(final String rejectReason) {
        SIGNificantLog.d(DEBUG_TAG, "rejectWorkstep called, rejectReason: " + rejectReason);
        WorkstepDocumentHandler.rejectWorkstep(null, rejectReason);
    }

    public void rejectWorkstep(final String workstepId, final String rejectReason) {
        SIGNificantLog.d(DEBUG_TAG, "rejectWorkstep called, workstepId: " + workstepId + ", rejectReason: " + rejectReason);
        WorkstepDocumentHandler.rejectWorkstep(workstepId, rejectReason);
    }

    public void openDocumentWith(final String docId) {
        SIGNificantLog.d(DEBUG_TAG, "openDocumentWith called, filename: " + docId);
        WorkstepDocumentHandler.openDocumentWith(docId);
    }

    public void viewDocumentIn(final String docId) {
        SIGNificantLog.d(DEBUG_TAG, "viewDocumentIn called, filename: " + docId);
        WorkstepDocumentHandler.viewDocumentIn(docId);
    }

    public ArrayList<String> getWorkstepIds() {
        SIGNificantLog.d(DEBUG_TAG, "getWorkstepIds called");
        return WorkstepDocumentHandler.getWorkstepIds();
    }

    public boolean openWorkstep(final String workstepId) {
        SIGNificantLog.d(DEBUG_TAG, "openWorkstep called, workstepId: " + workstepId);

        // Opening by id works only in standalone app mode. In every other mode this returns false
        // without looking up the id.
        if (AppContext.isStandaloneApp()) {
            final WorkstepDocument workstep = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
            if (workstep != null) {
                // The found workstep must become the current document before it is loaded to the
                // screen. An unknown id leaves the current document untouched and returns false.
                WorkstepDocumentHandler.mWorkstepDocument = workstep;
                WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
            }

            return workstep != null;
        }

        return false;
    }

    /**
     * This function will launch the workstep link editor.
     */
    public void sendWorkstepLink() {
        SIGNificantLog.d(DEBUG_TAG, "sendWorkstepLink called");
        WorkstepDocumentHandler.sendWorkstepLink();
    }

    /**
     * This function will rotate the current document
     */
    public void rotateDocument() {
        SIGNificantLog.d(DEBUG_TAG, "rotateDocument called");
        WorkstepDocumentHandler.rotateDocument();
    }

    /**
     * This opens the text annotate view
     */
    public void openTextAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "openTextAnnotation called");
        TextAnnotateHandler.openTextAnnotation();
    }

    /**
     * This opens the freehand annotation
     */
    public void openFreehandAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "openFreehandAnnotation called");
        FreehandAnnotationHandler.sharedInstance().openFreehandAnnotation(false);
    }

    /**
     * This opens the freehand annotation in marker mode
     */
    public void openFreehandAnnotationMarkerMode() {
        SIGNificantLog.d(DEBUG_TAG, "openFreehandAnnotationMarkerMode called");
        FreehandAnnotationHandler.sharedInstance().openFreehandAnnotation(true);
    }

    /**
     * The given entries are concatenated as key-value pair by the equals
     * (=) sign. Between multiple entries, the ampersand (&) sign is used to
     * concatenate the characters. The result is stored in
     * {@link AppMembers#sCustomQueryParams}
     *
     * @param sCustomQueryParams a {@link HashMap} containing the key-value pairs of the
     *                 custom query params to be sent to the server.
     */
    public void setCustomQueryParams(final HashMap<String, String> sCustomQueryParams) {
        SIGNificantLog.d(DEBUG_TAG, "setCustomQueryParams called");
        String tempCustomQueryParams = null;
        for (final String name : sCustomQueryParams.keySet()) {
            final String value = sCustomQueryParams.get(name);

            if (tempCustomQueryParams == null) {
                tempCustomQueryParams = name + "=" + value;
            } else {
                tempCustomQueryParams = tempCustomQueryParams + "&" + name + "=" + value;
            }

        }
        SIGNificantLog.d(DEBUG_TAG, "setCustomQueryParams called, sCustomQueryParams: " + tempCustomQueryParams);
        AppMembers.sCustomQueryParams = tempCustomQueryParams;
    }

    public void showChangeLog() {
        SIGNificantLog.d(DEBUG_TAG, "showChangeLog called");
        ChangeLogHandler.showChangeLog();
    }

    public void prepareCaptureSignature() {
        SIGNificantLog.d(DEBUG_TAG, "prepareCaptureSignature called");
        SignHandler.prepareCaptureSignature();
    }

    public void prepareAddPictureAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "prepareAddPictureAnnotation called");
        PictureAnnotationHandler.prepareAddPictureAnnotation();
    }

    public Bundle getSyncStateList() {
        SIGNificantLog.d(DEBUG_TAG, "getSyncStateList called");
        final Bundle syncedWorkstepDocumentBundle = new Bundle();
        // The bundle is keyed by workstep id. States without a document are skipped, and if two
        // states share an id, the later one wins. Without a state list, an empty bundle is
        // returned, never null.
        final ArrayList<WorkstepSyncState> syncStateList = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
        if (syncStateList != null) {
            for (final WorkstepSyncState wsState : syncStateList) {
                if (wsState.getWorkstepDocument() != null) {
                    syncedWorkstepDocumentBundle.putParcelable(wsState.getWorkstepDocument().getWorkstepId(),
                            wsState.getSyncState());
                }
            }
        }
        return syncedWorkstepDocumentBundle;
    }

    public void sendDocument(final String docId) {
        SIGNificantLog.d(DEBUG_TAG, "sendDocument called, filename: " + docId);
        WorkstepDocumentHandler.sendDocument(docId);
    }

    public void sendFeedbackURLIntent() {
        SIGNificantLog.d(DEBUG_TAG, "sendFeedbackURLIntent called");
        // All editors are closed before leaving the app. The chooser is started from the current
        // activity, which must be set.
        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

        final Intent webpage = new Intent(Intent.ACTION_VIEW, Uri.parse(AppContext.mResources.getString(R.string.pref_default_support_url)));
        AppContext.mCurrentActivity.startActivity(Intent.createChooser(webpage, AppContext.mResources
                .getString(R.string.chooserDialogSendSupportTitle)));
    }

    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
        IssueReportHandler.sendIssueReport();
    }

    public void startAutoStepping() {
        SIGNificantLog.d(DEBUG_TAG, "startAutoStepping called");
        AutoSteppingHandler.startAutoStepping();
    }

    public void setGetDocumentListAttributeValues(final ArrayList<String> attributeList) {
        SIGNificantLog.d(DEBUG_TAG, "setGetDocumentListAttributeValues called");
        LoadBulkloadXMLHandler.setAttributeValues(attributeList);
    }

    public boolean undoLastAction() {
        SIGNificantLog.d(DEBUG_TAG, "undoLastAction called");
        return undoLastAction(false);
    }

    public boolean undoLastAction(final boolean showConfirmation) {
        SIGNificantLog.d(DEBUG_TAG, "undoLastAction called, withConfirmationDialog: " + showConfirmation);
        // Undo is offered only when the current workstep's policy lists UndoLastAction as a
        // possible action. Each link of the chain is null-checked first, so a missing document,
        // info or policy just yields false.
        if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null &&
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null &&
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null &&
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.UndoLastAction)) {
            // When a confirmation is asked for, this only shows the dialog and returns true before
            // the undo happens. Without a DocumentImage on screen, the undo runs at once without
            // asking.
            if (showConfirmation && AppContext.mCurrentDocumentImage != null) {
                try {
                    // undo confirmation dialog
                    AppContext.mCurrentDocumentImage.showDialog(63);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                WorkstepDocumentHandler.undoWorkstep_v1();
            }
            return true;
        } else {
            SIGNificantLog.w("Calling undo from SDK is not working, as this is currently not allowed though.");
        }
        return false;
    }

    public boolean getAdvertisementScreensFromFile(final File kioskFile) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: " + kioskFile);
        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(kioskFile);
    }

    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    /**
     * Returns the client id of this device.
     *
     * @param context context to extract the device id
     * @return the Client ID of the product
     * @throws PermissionNotGrantedException Runtime Permissions for device not granted.
     *                                       Please grant READ_PHONE_STATE and GET_ACCOUNTS at first
     */
    public String getClientId(final Context context) throws PermissionNotGrantedException {
        SIGNificantLog.d(DEBUG_TAG, "getClientId called");
        // A null context throws a RuntimeException. With a context, the permission check comes
        // first, so the id is never built while the needed permissions are missing.
        if (context != null) {
            if (!PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(context)) {
                throw new PermissionNotGrantedException("READ_PHONE_STATE and/or GET_ACCOUNTS are not already granted. Cannot get client ID." +
                        " Please call getClientId after permissions have been accepted by the user.");
            }
            return DeviceUuidFactory.getEmailAndDeviceIdAsString(context);
        } else {
            throw new RuntimeException("Context has to be set in getClientId(Context context)");
        }
    }

    /**
     * This function sets the SSL server certificate of the webservice.
     * If the resource id is not positive or the password is null, the
     * certificate data is cleared.
     *
     * @param certificateResourceId certificate resource id
     * @param certificatePassword   certificate password
     */
    public void setSSLServerCertificate(final int certificateResourceId, final String certificatePassword) {
        SIGNificantLog.d(DEBUG_TAG, "setSSLServerCertificate called, resourceId: " + certificateResourceId);
        // A resource id of 0 or below, or a null password, clears the stored data. An empty
        // password string is still accepted.
        if (certificateResourceId > 0 && certificatePassword != null) {
            mSslServerCertificateData = new SSLServerCertificateData();
            mSslServerCertificateData.mCertificateResourceId = certificateResourceId;
            mSslServerCertificateData.mCertificatePassword = certificatePassword;
        } else {
            mSslServerCertificateData = null;
        }
    }

    public SSLServerCertificateData getSSLServerCertificate() {
        SIGNificantLog.d(DEBUG_TAG, "getSSLServerCertificate called");
        // Returns the stored instance itself, or null if none is set.
        return mSslServerCertificateData;
    }

    public void setCustomTrustManager(final TrustManager customTrustManager) {
        SIGNificantLog.d(DEBUG_TAG, "setCustomTrustManager called, resourceId: " + customTrustManager);
        SSLConnectionManager.setCustomTrustManager(customTrustManager);
    }

    public WorkstepStatus getCurrentWorkstepStateForWorkstep(final String workstepId)
            throws IllegalArgumentException {
        SIGNificantLog.d(DEBUG_TAG, "getCurrentWorkstepStateForWorkstep called, workstepId: " + workstepId);
        // Each call builds a new WorkstepStatus for the given id. IllegalArgumentException is
        // declared for ids that the status constructor rejects.
        return new WorkstepStatus(workstepId);
    }

    /**
     * Obtain the {@link NavigationDrawerTopBarSetupListener} for the given
     * {@link NavigationDrawerModes} or null if no implementation is
     * available.
     *
     * @param navDrawerMode the {@link NavigationDrawerModes} for which a TopBar setup
     *                      listener is searched for
     * @return null or the {@link NavigationDrawerTopBarSetupListener} for an
     * available implementation of navDrawerMode.
     */
    public NavigationDrawerTopBarSetupListener getNavigationDrawerTopBarSetupListenerForMode(final NavigationDrawerModes navDrawerMode) {
        SIGNificantLog.d(DEBUG_TAG, "getNavigationDrawerTopBarSetupListenerForMode called, navDrawerMode: " + navDrawerMode);
        // A null mode, or an ordinal outside the array, returns null instead of throwing. A mode
        // that was never set also returns null.
        if (mNavigationDrawerTopBarSetupListeners != null && navDrawerMode != null &&
                navDrawerMode.ordinal() >= 0 && navDrawerMode.ordinal() < mNavigationDrawerTopBarSetupListeners.length)
            return mNavigationDrawerTopBarSetupListeners[navDrawerMode.ordinal()];

        return null;
    }

    /**
     * Set an implementation of the {@link NavigationDrawerTopBarSetupListener}
     * for the given {@link NavigationDrawerModes}.
     *
     * @param navDrawerMode the {@link NavigationDrawerModes} for which to set
     *                      the navigationDrawerTopBarSetupListener
     * @param listener      {@link NavigationDrawerTopBarSetupListener} implementation for
     *                      the given navDrawerMode.
     * @return true if the listener was set, otherwise false
     */
    public boolean setNavigationDrawerTopBarSetupListenerForMode(final NavigationDrawerModes navDrawerMode,
                                                                 final NavigationDrawerTopBarSetupListener listener) {
        SIGNificantLog.d(DEBUG_TAG, "setNavigationDrawerTopBarSetupListenerForMode 2 called, navDrawerMode: " + navDrawerMode);
        // A null listener is rejected and leaves the old entry in place, so an entry can be
        // replaced but never cleared through this method.
        if (mNavigationDrawerTopBarSetupListeners != null && listener != null
                && navDrawerMode != null && navDrawerMode.ordinal() >= 0 && navDrawerMode.ordinal() < mNavigationDrawerTopBarSetupListeners.length) {
            mNavigationDrawerTopBarSetupListeners[navDrawerMode.ordinal()] = listener;
            return true;
        }
        return false;
    }

    public boolean changeFolderExpandState(final boolean expandFolder, final int tasklistIndex) {
        SIGNificantLog.d(DEBUG_TAG, "changeFolderExpandState called, expand: " + expandFolder + ", folderIndex: " + tasklistIndex);
        try {
            if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                    && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null) {
                final NavigationDrawerTabPagerAdapter tabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView
                        .getAdapter();
                if (tabPagerAdapter != null) {
                    // Tab 0 of the drawer pager is cast to the workstep document tab. If the
                    // drawer holds something else, the cast throws, and the catch below reports
                    // false.
                    final WorkstepDocumentTabFragment tabFrag = (WorkstepDocumentTabFragment) tabPagerAdapter.getItem(0);
                    if (tabFrag != null) {
                        // A running search is closed first, because the group indexes refer to the
                        // unfiltered task list.
                        if (tabFrag.isSearchInProgress()) {
                            tabFrag.onClose();
                        }

                        // handle taskList expand / collapse etc.
                        final boolean combineFolders = AppContext.mPreferences.getBoolean(AppContext.mResources
                                        .getString(R.string.pref_key_combine_folder),
                                AppContext.mResources
                                        .getBoolean(R.bool.pref_default_combine_folder));
                        // When folders are not combined, all groups are collapsed first, so the
                        // expanded folder is the only one open.
                        if (expandFolder) {
                            if (!combineFolders) {
                                tabFrag.onCollapseAllGroups();
                            }
                            return tabFrag.onExpandGroup(tasklistIndex);
                        } else {
                            return tabFrag.onCollapseGroup(tasklistIndex);
                        }
                    }
                }
            }

        } catch (final Exception ex) {
            SIGNificantLog.w((expandFolder ? "Expanding" : "Collapsing") + " folder at index "
                    + tasklistIndex + " failed!");
        }
        return false;
    }

    public boolean changeAllFolderExpandStates(final boolean expandFolder) {
        SIGNificantLog.d(DEBUG_TAG, "changeAllFolderExpandStates called, expand: " + expandFolder);
        try {
            if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                    && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null) {
                final NavigationDrawerTabPagerAdapter tabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView
                        .getAdapter();
                if (tabPagerAdapter != null) {
                    final WorkstepDocumentTabFragment tabFrag = (WorkstepDocumentTabFragment) tabPagerAdapter.getItem(0);
                    if (tabFrag != null) {
                        if (tabFrag.isSearchInProgress()) {
                            tabFrag.onClose();
                        }

                        // handle taskList expand / collapse etc.
                        final boolean combineFolders = AppContext.mPreferences.getBoolean(AppContext.mResources
                                        .getString(R.string.pref_key_combine_folder),
                                AppContext.mResources
                                        .getBoolean(R.bool.pref_default_combine_folder));
                        if (expandFolder) {
                            // Expanding every folder at once is refused while folders are kept
                            // separate, and false is returned without touching the view.
                            if (!combineFolders) {
                                return false;
                            }
                            return tabFrag.onExpandAllGroups();
                        } else {
                            return tabFrag.onCollapseAllGroups();
                        }
                    }
                }
            }

        } catch (final Exception ex) {
            SIGNificantLog.w((expandFolder ? "Expanding" : "Collapsing") + " all folders failed!");
        }
        return false;
    }

    public void startTask(final String taskId) {
        SIGNificantLog.d(DEBUG_TAG, "startTask called, taskId: " + taskId);
        // Silently does nothing without a DocumentImage on screen, with a null or empty id, when
        // the current workstep has no tasks, or when no task has the given id.
        if (AppContext.mCurrentDocumentImage != null) {
            if (!TextUtils.isEmpty(taskId)
                    && WorkstepDocumentHandler.mWorkstepDocument != null &&
                    WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable()) {
                final Task workstepTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(taskId);
                if (workstepTask != null) {
                    AppContext.mCurrentDocumentImage.taskClicked(workstepTask, true);
                }
            }
        }
    }

    public void setLogToFile(final boolean bool) {
        SIGNificantLog.d(DEBUG_TAG, "setLogToFile called, bool: " + bool);
        // The in-memory flag changes before the preference is stored. The closing log line is
        // written after both, under the new setting.
        SIGNificantLog.sSaveLogs2File = bool;
        AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_log_to_file),
                bool);

        SIGNificantLog.d("Significant", DEBUG_TAG + ", setLogToFile called, end, bool: " + bool);
    }

    /**
     * This method cancels the loading and workstep document sync tasks that can
     * be referenced through a workstepId
     *
     * @param taskType         Can be either {@link TaskType#loadingWorkstep} or
     *                         {@link TaskType#synchronizeWorkstep}
     * @param workstepId       Id of the workstep. When the loading is cancelled, the document
     *                         will be removed from the list.
     * @param interruptIfActive if true, then even if the task is active, then the task kill will be sent to it as well..
     *                          like "Force stop task"
     * @return if the workstep is available, and it currently either in the progress of
     * uploading of loading, than return true, else false
     */
    public boolean cancelBackgroundTask(final TaskType taskType, final String workstepId, final boolean interruptIfActive) {
        SIGNificantLog.d(DEBUG_TAG, "cancelBackgroundTask called, taskType: " + taskType + ", workstepId: " + workstepId + ", interruptIfRunning: " + interruptIfActive);
        boolean cancelSuccess = false;
        // Two kinds of thread pool entries can belong to one sync. One is found by the prefix
        // "UploadTask_" plus the id, the other by the exact id "SyncTask_" plus the id. Both are
        // tried, and the result is true if either cancel succeeds.
        if (taskType == TaskType.synchronizeWorkstep) {
            String taskId = "UploadTask_" + workstepId;
            if (ThreadPool.sharedInstance().taskExistsWithPrefix(taskId)) {
                final List<ConfigChangeAwareAsyncTask> uploadTasks = ThreadPool.sharedInstance().getTasksWithWorkstepId(workstepId);
                if (uploadTasks != null) {
                    for (final ConfigChangeAwareAsyncTask uploadTask : uploadTasks) {
                        if (uploadTask.mTaskID != null && (uploadTask.mTaskID.equals(taskId) || uploadTask.mTaskID.startsWith(taskId + "_"))) {
                            cancelSuccess |= cancelSync(uploadTask.mTaskID, interruptIfActive);
                        }
                    }
                }
            }

            taskId = "SyncTask_" + workstepId;
            if (ThreadPool.sharedInstance().taskExists(taskId)) {
                // The bitwise "|=" always evaluates cancelSync, even when the upload cancel
                // already succeeded, so the sync task is never skipped.
                cancelSuccess |= cancelSync(taskId, interruptIfActive);
            }
            SIGNificantLog.d("Significant", DEBUG_TAG + ", cancel sync task, successfull: " + cancelSuccess);
        } else if (taskType == TaskType.loadingWorkstep) {
            final List<ConfigChangeAwareAsyncTask> list = ThreadPool.sharedInstance().getTasksWithWorkstepId(workstepId);
            // Without a task list nothing is cancelled, and the document stays in the list. Only a
            // non-null list, even an empty one, leads to the removal below.
            if (list == null) {
                return false;
            }
            for (final ConfigChangeAwareAsyncTask asyncTask : list) {
                // Tasks without an id cannot be looked up in the pool, so they are neither
                // cancelled nor removed. Every other task is removed from the pool, whether its
                // cancel succeeded or not.
                if (asyncTask.mTaskID != null) {
                    cancelSuccess |= cancelSync(asyncTask.mTaskID, interruptIfActive);
                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                }
            }

            // once loading of workstep is cancelled, remove it also from
            // listing
            removeWorkstepDocumentFromListAndFile(workstepId, false);
            SIGNificantLog.d("Significant", DEBUG_TAG + ", cancel loading workstep, successfull: " + cancelSuccess);
        }
        return cancelSuccess;
    }

    public void showNavigationDrawer() {
        SIGNificantLog.d(DEBUG_TAG, "showNavigationDrawer called");
        if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
            // The workstep list is built from the link map only when it does not exist yet; an
            // existing list is kept.
            WorkstepDocumentHandler.mWorkstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
        }

        // Shows the drawer and enables its toggle button.
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawerAndToggleBehaviour(true, true);
    }

    public void hideNavigationDrawer(final boolean enableNavigationDrawerToggle) {
        SIGNificantLog.d(DEBUG_TAG, "hideNavigationDrawer called, enableToggleButton: " + enableNavigationDrawerToggle);
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawerAndToggleBehaviour(false, enableNavigationDrawerToggle);
    }

    /**
     * @param taskId            id of the task in the {@link ThreadPool} to be cancelled
     * @param interruptIfActive if task is active, then the task kill will be sent to it as well..
     *                          like "Force stop task"
     * @return the result of the cancel request, false if no such task exists.
     */
    private boolean cancelSync(final String taskId, final boolean interruptIfActive) {
        SIGNificantLog.d(DEBUG_TAG, "cancelSync called, taskId: " + taskId + ", interruptIfRunning: " + interruptIfActive);
        // The lookup uses the exact id. Cancelling only requests the stop, and with
        // interruptIfActive set, a running task is also interrupted.
        final AsyncTask thread = ThreadPool.sharedInstance().get(taskId);
        if (thread != null) {
            return thread.cancel(interruptIfActive);
        }
        return false;
    }

    @Override
    public boolean onSDKError(final ApplicationEventListener.SDKError error, final Exception ex, final String message) {
        // Without a registered application listener, each callback returns a neutral default:
        // false, null or no action.
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onSDKError(error, ex, message);
        }
        return false;
    }

    @Override
    public boolean onWebServiceResultError(final WebServiceResult result,
                                           final WebServiceCall webserviceCall, final Exception exception,
                                           final String message) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onWebServiceResultError(result, webserviceCall, exception, message);
        }
        return false;
    }

    @Override
    public String onStartOpenFileIntent() {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onStartOpenFileIntent();
        }
        return null;
    }

    @Override
    public boolean onShowDialog(final GenericSimpleDialog.DialogType dialogType) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onShowDialog(dialogType);
        }
        return false;
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onDeviceNotAllowedToSign();
        }
        return false;
    }

    @Override
    public String onPreselectClientCertificateFromKeyChainForSSLConnections() {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onPreselectClientCertificateFromKeyChainForSSLConnections();
        }
        return null;
    }

    @Override
    public void onProductGotLicensed() {
        if (mApplicationEventListener != null) {
            mApplicationEventListener.onProductGotLicensed();
        }
    }

    @Override
    public boolean onProductFailedToBeLicensed(final Exception ex) {
        if (mApplicationEventListener != null) {
            return mApplicationEventListener.onProductFailedToBeLicensed(ex);
        }
        return false;
    }

    @Override
    public boolean onDocumentInitiallyLoadedToScreen(final String documentFilename) {
        // Without a registered document listener, each callback returns false, null, or
        // EvberelBoolean.Default for onCaptureSignature.
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onDocumentInitiallyLoadedToScreen(documentFilename);
        }
        return false;
    }

    @Override
    public boolean onDocumentLoadedToScreen(final String documentId, final boolean preparedAfterwork) {
        // With preparedAfterwork set, the listener first gets onDocumentInitiallyLoadedToScreen
        // and then onDocumentLoadedToScreen. The return value of the first call is dropped; only
        // the second is returned.
        if (preparedAfterwork) {
            // report the initial load as well
            onDocumentInitiallyLoadedToScreen(documentId);
        }

        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onDocumentLoadedToScreen(documentId, preparedAfterwork);
        }
        return false;
    }

    @Override
    public boolean onFinishDocument(final String documentId, final boolean returnToServer) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onFinishDocument(documentId, returnToServer);
        }
        return false;
    }

    @Override
    public boolean onRejectDocument(final String documentId, final boolean returnToServer) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onRejectDocument(documentId, returnToServer);
        }
        return false;
    }

    @Override
    public boolean onSendDocument(final Intent sendIntent) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSendDocument(sendIntent);
        }
        return false;
    }

    @Override
    public boolean onSaveDocument() {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSaveDocument();
        }
        return false;
    }

    @Override
    public boolean onCloseDocument() {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onCloseDocument();
        }
        return false;
    }

    @Override
    public boolean onOpenDocumentWith(final Intent OpenDocumentWithIntent) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onOpenDocumentWith(OpenDocumentWithIntent);
        }
        return false;
    }

    @Override
    public boolean onViewDocumentIn(final Intent viewDocumentInIntent) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onViewDocumentIn(viewDocumentInIntent);
        }
        return false;
    }

    @Override
    public boolean onSyncCanceled(final String workstepId) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSyncCanceled(workstepId);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentSynced(final String workstepId, final String filePath) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentSynced(workstepId, filePath);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentCreated(final String workstepId) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentCreated(workstepId);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentCompletelyDownloaded(final String documentId) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentCompletelyDownloaded(documentId);
        }
        return false;
    }

    @Override
    public boolean onWorkstepDocumentSaved2Disk(final String workstepId, final File documentFile) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepDocumentSaved2Disk(workstepId, documentFile);
        }
        return false;
    }

    @Override
    public boolean onTemplateCompletelyDownloaded(final String templateName, final String templateId) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onTemplateCompletelyDownloaded(templateName, templateId);
        }
        return false;
    }

    @Override
    public EvberelBoolean onCaptureSignature(final String signeeName, final String workstepId) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onCaptureSignature(signeeName, workstepId);
        }
        // EvberelBoolean.Default tells the caller that no listener made a decision.
        return EvberelBoolean.Default;
    }

    @Override
    public boolean onCaptureSignatureResult(final String workstepId, final String signatureId, final int resultCode) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onCaptureSignatureResult(workstepId, signatureId, resultCode);
        }
        return false;
    }

    @Override
    public boolean onSyncStateChange(final Bundle bundle) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onSyncStateChange(bundle);
        }
        return false;
    }

    @Override
    public boolean onWorkstepUndone(final String workstepId, final boolean openWorkstep) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onWorkstepUndone(workstepId, openWorkstep);
        }
        return false;
    }

    @Override
    public boolean onFreehandAnnotationResult(final String workstepId, final boolean isMarkerMode, final boolean isSaved) {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.onFreehandAnnotationResult(workstepId, isMarkerMode, isSaved);
        }
        return false;
    }

    @Override
    public String getAdditionalDeviceInformation() {
        if (mDocumentEventListener != null) {
            return mDocumentEventListener.getAdditionalDeviceInformation();
        }
        return null;
    }

    @Override
    public void onWillStartTask(final Task docTask) {
        if (mDocumentEventListener != null && docTask != null) {
            // The listener gets a deep copy, so changes it makes to the task cannot reach the
            // workstep's own task. A null task is not forwarded.
            mDocumentEventListener.onWillStartTask(docTask.getDeepCopy());
        }
    }

    @Override
    public void didFinishTask(final Task docTask) {
        if (mDocumentEventListener != null && docTask != null) {
            // A deep copy is passed for the same reason as in onWillStartTask, and a null task is
            // not forwarded.
            mDocumentEventListener.didFinishTask(docTask.getDeepCopy());
        }
    }

    @Override
    public void workstepAgreementAccepted(final String workstepId) {
        if (mDocumentEventListener != null) {
            mDocumentEventListener.workstepAgreementAccepted(workstepId);
        }
    }

    @Override
    public void workstepAgreementDeclined(final String workstepId) {
        if (mDocumentEventListener != null) {
            mDocumentEventListener.workstepAgreementDeclined(workstepId);
        }
    }
}
