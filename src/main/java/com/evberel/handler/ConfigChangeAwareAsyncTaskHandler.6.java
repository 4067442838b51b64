package com.evberel.handler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Compress;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.picture.PictureRectangle;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles the results of the configuration-change-aware web service tasks. The current task lives
 * in the static field DocumentImage.mAsyncWebServiceTask. Every branch that finishes a task
 * releases it through GeneralUtils.removeAsyncWebServiceTask and stores the returned value back
 * into that field. Anything still needed from the task is read before the release.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{

    // Returns true if the given file lies within the given folder.
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        // Canonical paths resolve "..", "." and symbolic links before the prefix test, so a name
        // that only looks local cannot pass. For example, with the shared folder /s, the name
        // "1_a/../../x.pdf" becomes /x.pdf and is rejected.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling folder sharing the same prefix does not
        // count as inside. With folder /data/shared, the file /data/shared2/x.pdf is tested
        // against "/data/shared/" and fails. The folder path itself never passes either, because
        // it lacks the trailing separator. A path that already ends in the separator, such as the
        // root "/", is used unchanged so no double separator appears.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    // Dispatches the result of the finished web service task to the matching success, error or offline handling.
    @Override
    public void handleAsyncTaskResult(final WebServiceResult result, WorkstepDocument workstepDocument)
    {
        try
        {
            // License configuration results are handled here and always return early, so they
            // never reach the workstep handling below.
            if ((DocumentImage.mAsyncWebServiceTask != null) &&
                result == WebServiceResult.LicenseConfigurationProcessed)
            {
                SharedPreferences prefs = LicenseHandler.getLicensePreference();

                if (prefs != null)
                {
                    SharedPreferences.Editor prefedit = prefs.edit();
                    prefedit.putString (DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                        DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail());
                    prefedit.apply();
                }

                // A configuration whose XML contains an ActiveState of 0 is followed by a license
                // details request. Its URL prefix and email are read first because the release
                // below replaces the task field.
                if (DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString().contains("<ActiveState>0</ActiveState>"))
                {
                    String urlPre = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                    String activationemail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail();

                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    //=============================
                    // Webservice Call: LicenseService: GetLicenseDetailsForUser_v1
                    //=============================
                    LicenseHandler.getLicenseDetailsForUser_v1(urlPre, activationemail);
                }
                else
                {
                    // The duration argument 1 is the value of Toast.LENGTH_LONG.
                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.device_activated), 1).show();

                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SdkManager.sharedInstance().onProductGotLicensed();
                }

                return;
            }
            //=============================
            // Webservice Call: LicenseService: GetLicenseDetailsForUser_v1
            //=============================
            else if ((DocumentImage.mAsyncWebServiceTask != null) &&
                     result == WebServiceResult.GetLicenseDetailsForUserProcessed)
            {
                WorkstepControllerResult wscresult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;

                // A result that is not ok does not return here. It falls through into the generic
                // handling below with GetLicenseDetailsForUserProcessed as the result.
                if (wscresult.mBaseResult == BaseResult.ok)
                {
                    GetLicenseDetailsForUserResult licenseDetailsResult = new GetLicenseDetailsForUserResult(wscresult.mOkInfo);

                    String aktualEmailAndDeviceId = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                    boolean isEqual = false;

                    // An empty client identifier list means no device is registered yet, so the
                    // active state is updated instead of comparing identifiers.
                    if (licenseDetailsResult.getClientIdentifiers().length > 0)
                    {
                        Bundle args = new Bundle();
                        args.putParcelable("licenseResult", licenseDetailsResult);
                        args.putString("ActivationEmail", DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                        args.putString("urlPre", DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre());

                        for (int clientIndex = 0; clientIndex < licenseDetailsResult.getClientIdentifiers().length; clientIndex++)
                        {
                            // Identifiers are compared without regard to case, and the first match
                            // ends the search.
                            if (licenseDetailsResult.getClientIdentifiers()[clientIndex].equalsIgnoreCase(aktualEmailAndDeviceId))
                            {
                                isEqual = true;
                                break;
                            }
                        }
                        if (isEqual == true)
                        {
                            SharedPreferences prefs = LicenseHandler.getLicensePreference();

                            if (prefs != null)
                            {
                                SharedPreferences.Editor prefedit = prefs.edit();
                                prefedit.putString (DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                                    DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                                prefedit.apply();
                            }

                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.device_already_activated), 1).show();

                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            SdkManager.sharedInstance().onProductGotLicensed();
                        }
                        else
                        {
                            // The activation dialog appears only when the SDK listener returns
                            // false, that is, when it leaves the failure to the app.
                            if (SdkManager.sharedInstance().onProductFailedToBeLicensed(null) == false)
                            {
                                AppContext.mCurrentActivity.showDialog(75, args);

                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            }
                        }
                    }
                    else
                    {
                        // All request values are copied before the release, because the follow-up
                        // call needs them after the field has been reassigned.
                        String linkedUrlPre = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                        String productXML = TransactionInformation.mNameProductName;
                        String productversion = SdkManager.getAppVersion();
                        String buildstring = SdkManager.getAppBuildDate();
                        String activationemail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString();

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        //=============================
                        // Webservice Call: LicenseService: UpdateLicenseActiveState_v1
                        //=============================
                        LicenseHandler.updateLicenseActiveState_v1 (linkedUrlPre, activationemail, aktualEmailAndDeviceId, productXML, productversion, buildstring, true);
                    }
                    return;
                }
            }

            SIGNificantLog.d("WorkstepControllerResult: ergebnis: init bioVerificationWasUsed 1: " + false);
            // Both flags stay false for offline results and for tasks without request data.
            boolean bioVerificationWasUsed = false;
            boolean remoteSignLicensed = false;
            //=============================
            // remember if bioverification was used or not
            //=============================
            if ((result != AppMembers.sOfflineResult) &&
                (DocumentImage.mAsyncWebServiceTask != null) &&
                (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) &&
                (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0))
            {
                // Only the first request data entry decides about bio verification and remote
                // signing.
                bioVerificationWasUsed = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mUseBioVerification;

                Signature signatureInfo = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mSignatureConfig;
                if (signatureInfo != null)
                {
                    AdditionalInformationConfigValues addInformation = signatureInfo.mAdditionalInformationConfigValues;
                    if (addInformation != null)
                    {
                        // Remote signing counts as active only when both the one-time password and
                        // the device password are present.
                        if (addInformation.mNamirialOtp != null &&
                            addInformation.mNamirialDevicePassword != null)
                        {
                            remoteSignLicensed = true;
                        }
                    }
                }
            }
            // This runs before the switch, so error results also notify the signature capture that
            // bio verification did not complete. The same code pair 3 and -1 is sent from the
            // generic branch further down.
            if (result != WebServiceResult.SignedWorkstepDocument_v1 && bioVerificationWasUsed == true)
            {
                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other error while trying the bioverification!", null);
                DocumentImage.sendBroadcast2CaptureSignature (3, -1);
            }

            WorkstepDocument processingWorkstepDocument = workstepDocument;
            // The document registered for the task's server workstep id takes precedence. The
            // passed-in document is used only when the task carries no workstep id.
            if ((DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepId != null))
            {
                // work with the document currently registered for the task's workstep id
                processingWorkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(DocumentImage.mAsyncWebServiceTask.mWorkstepId);
            }

            // A null result cannot be switched on, so it is handled first as an unknown network
            // error and the method returns.
            if (result == null)
            {
                WebServiceCall webservice2Call = null;
                String workstepId = null;
                Exception ex = null;
                if (DocumentImage.mAsyncWebServiceTask != null)
                {
                    // The exception, the call type and the workstep id are copied out of the task
                    // before it is released, so the error listener still receives them.
                    ex = DocumentImage.mAsyncWebServiceTask.mException;
                    webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                    // The finish-on-error callback still gets the call type from the live task,
                    // because it runs before the release.
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                }
                Action2CallAfterSyncHandler.clear();

                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, result from AsyncTask is null!");

                // Removing the dialog and clearing mProgressDialog are paired throughout this
                // method, so the handler never keeps a reference to a dialog that is gone.
                AppContext.mCurrentActivity.removeDialog(55);
                DialogHandler.getInstance().mProgressDialog = null;

                if (SdkManager.sharedInstance().onWebServiceResultError(result, webservice2Call, ex, workstepId) == false)
                {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                }
                // Puts the workstep screen back into a usable mode after the error.
                WorkstepDocumentHandler.setupWorkstepMode();
                return;
            }

            // If this stays true, updateInvalidWorkstepDocuments runs after the switch. Branches
            // that return skip both that check and the final sync-state refresh. Branches that set
            // it to false skip only the check.
            boolean invalidCheckNeeded = true;
            switch (result)
            {
                case CreateNewWorkstepReport_v1_Error:
                case GetNotYetSyncedAttachementWorkstepsList_v1_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The sync state is set to error for the task's workstep and the navigation
                    // drawer switches to the sync state list. The task is still needed here, so it
                    // is released only afterwards.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    break;
                case OutOfMemory_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                    }
                    break;
                case WorkstepDocumentFinishingNotCompleted_v1:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                    }
                    break;
                case WebService_Wrong_Result_Error:
                {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    // The controller result is copied before the release, because the error id
                    // lookup below needs it afterwards.
                    WorkstepControllerResult wscresult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    int actualErrorResourceId = -1;
                    int unknownErrorResourceId = -1;

                    // A readable server message is resolved only for a failed result that carries
                    // an error id.
                    if ((wscresult != null) && (wscresult.mBaseResult == BaseResult.failed) && (wscresult.mErrorInfo != null) && (wscresult.mErrorInfo.mErrorID != null))
                    {
                        try
                        {
                            Class c = R.string.class;
                            // Resource field names cannot contain '-', so the server's error id is
                            // mapped to a field name by replacing it with '_'. For example,
                            // "ERROR-12461" becomes ERROR_12461. Field.getInt ignores its object
                            // argument for a static field, so passing the field itself is
                            // harmless.
                            Field id = c.getDeclaredField(wscresult.mErrorInfo.mErrorID.replace("-", "_"));
                            actualErrorResourceId = id.getInt(id);
                            // The second lookup runs only if the first succeeded. When the
                            // server's error id has no resource, both ids stay -1, and the removal
                            // check below requires a resolved id.
                            id = c.getDeclaredField("ERROR_12461");
                            unknownErrorResourceId = id.getInt(id);
                        }
                        catch (SecurityException|IllegalAccessException|IllegalArgumentException|NoSuchFieldException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    Action2CallAfterSyncHandler.clear();

                    if (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false)
                    {
                        // A resolved resource gives a localized server message, while an
                        // unresolved one falls back to the generic wrong-result dialog.
                        if (actualErrorResourceId != -1)
                        {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WebService_Wrong_Result_Error, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR)", null);

                            Bundle bundle = new Bundle();
                            bundle.putString("DialogParameter_LocalizedErrorMessage",  AppContext.mResources.getString(actualErrorResourceId));

                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, bundle);
                        }
                        else
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                        }
                    }

                    // The workstep is dropped only when the server error resolves to the same
                    // resource as ERROR_12461. The return then skips the global sync-state refresh
                    // and the invalid-document check.
                    if (actualErrorResourceId != -1 && actualErrorResourceId == unknownErrorResourceId)
                    {
                        // ERROR_12461 -> remove the associated workstep
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                        return;
                    }
                    else
                    {
                        DocumentImage.updateGlobalSyncState();
                    }
                    break;
                }
                case SignedWorkstepDocument_v1Error:
                {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The task is released before the dialog arguments are built. The dialog only
                    // needs the document, which is passed in the bundle.
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();

                    Bundle args = new Bundle();
                    args.putParcelable("processingWorkstepDocument", processingWorkstepDocument);

                    if (DocumentImage.mAsyncWebServiceTask != null)
                    {
                        if (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false)
                        {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            AppContext.mCurrentActivity.showDialog(52, args);
                        }
                    }
                    else
                    {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        AppContext.mCurrentActivity.showDialog(52, args);
                    }

                    // A failed signing call leaves the workstep unsynced rather than in the error
                    // state, so it can be synced again. processingWorkstepDocument must be
                    // non-null here.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(processingWorkstepDocument.getWorkstepIdOnServer(), SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    break;
                }
                case Authentication_Error:
                {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    if (DocumentImage.mAsyncWebServiceTask != null)
                    {
                        // keep a copy of the task, so it can be run again after the dialog
                        ConfigChangeAwareAsyncTaskGeneral clonedTask = DocumentImage.mAsyncWebServiceTask.clone();
                        // The listener's return value is ignored, so the authentication dialog is
                        // shown in every case.
                        SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId);
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        // After the original is released, the copy becomes the current task again.
                        DocumentImage.mAsyncWebServiceTask = clonedTask;
                        AppContext.mCurrentActivity.showDialog(68);
                        // The title is refreshed only when no workstep document is open.
                        if (WorkstepDocumentHandler.mWorkstepDocument == null)
                        {
                            AppContext.getDocumentImage().refreshDocumentTitle();
                        }
                    }
                    break;
                }
                case DocumentContent_v3_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                case ReportAdded:
                    // A report result only releases the task. It shows no dialog and skips the
                    // invalid-document check.
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ReportAdded!");
                    invalidCheckNeeded = false;
                    break;
                case FinishedWorkstep_v1:
                case RejectedWorkstep_v1:
                case AttachmentToWorkstepDocument_v1Added:
                case DocumentToWorkstepDocument_v1Appended:
                case SignedWorkstepDocument_v1:
                case FilledFormsGroup_v1:
                case ConfirmReadingResult_v1:
                case AddPictureAnnotation_v1_Result:
                case RotateWorkstepDocumentPages_v1_Result:
                case UndoneLastAction_v1:
                case FreeHandAnnotations_v1Added:
                case WorkstepDocumentChanged:
                case OfflineWorkstepsSynced:
                {
                    // This is the online path: the result is not the offline marker and the
                    // document is not an offline document. processingWorkstepDocument must be
                    // non-null from here on.
                    if (result != AppMembers.sOfflineResult && processingWorkstepDocument.isOffline() == false)
                    {
                        // Without a task or a controller result, the online path is skipped and
                        // the offline fallback further down takes over.
                        if (DocumentImage.mAsyncWebServiceTask != null &&
                            DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null)
                        {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // Without a document list and without a document on the task, nothing
                            // can be updated, so the sync is aborted with an SDK error.
                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null && DocumentImage.mAsyncWebServiceTask.mWorkstepDocument == null)
                            {
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.WorkstepListIsNull, null, null);
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                Action2CallAfterSyncHandler.clear();

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, online result, mWorkstepDocumentList is null!");
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                                WorkstepDocumentHandler.setupWorkstepMode();

                                return;
                            }

                            boolean textAnnotationsAdded = false;
                            // Text annotations in the first request entry decide later whether
                            // finish and reject wait for the page images to be reloaded.
                            if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null &&
                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0)
                            {
                                if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations != null &&
                                    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations.size() > 0)
                                {
                                    textAnnotationsAdded = true;
                                }
                            }
                            WorkstepControllerResult summaryResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                            WebServiceCall webServiceNumber = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                            String transactionInformationXMLString = DocumentImage.mAsyncWebServiceTask.getTransactionInformationXMLString();
                            String transactionId = null;
                            try
                            {
                                // A transaction id that cannot be parsed is only logged and left
                                // null.
                                TransactionInformation transactionInformation = TransactionInformation.FromXMLString(transactionInformationXMLString);
                                transactionId = transactionInformation.mTransactionId;
                            }
                            catch (Exception exc)
                            {
                                SIGNificantLog.w("Retrieving transactionId for webservice with failed result did not succeed...");
                            }

                            ArrayList<WorkstepModification> serverModifications = new ArrayList<>();

                            // Server modifications are fetched only for failed results. The fetch
                            // uses the task's web service, so it has to run before the task is
                            // released below.
                            if (summaryResult != null && summaryResult.mBaseResult == BaseResult.failed)
                            {
                                // get the workstep modifications known by the server for this transaction
                                serverModifications = AsyncMethods.retrieveServerModifications(DocumentImage.mAsyncWebServiceTask.mWebService,
                                                                                               processingWorkstepDocument.getWorkstepIdOnServer(),
                                                                                               transactionInformationXMLString);
                            }

                            // Every value needed later has been copied into locals above, because
                            // this assignment replaces the static task field.
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            // Without a controller result, the error and update handling is
                            // skipped and only the follow-up work below runs.
                            if (summaryResult == null)
                            {
                                SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                            }
                            else
                            {
                                if (summaryResult.mBaseResult != BaseResult.ok)
                                {
                                    // Without a transaction id the outcome on the server cannot be
                                    // matched, so the workstep information is always reloaded
                                    // afterwards.
                                    boolean refreshWorkstepInformation = (transactionId == null);
                                    boolean errorDialogMustBeShown = true;

                                    // if the transaction already got executed on the server, the error is ignored
                                    if (serverModifications != null)
                                    {
                                        for (WorkstepModification serverModification : serverModifications)
                                        {
                                            // The transaction counts as already executed only when
                                            // a server modification carries the same id. With a
                                            // null transactionId no entry can match, so the error
                                            // dialog stays, and the earlier default already forces
                                            // a workstep information refresh.
                                            if (serverModification.getTransactionId().equals(transactionId))
                                            {
                                                SIGNificantLog.d("Significant", "ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, BaseResult.failed received, but transaction with id '" + transactionId + "' previously got executed on the server successfully! Therefore no error message will be shown and the WSInfo should get updated as well as the page images...");
                                                SIGNificantLog.w("Significant", "=> Ignored WSC error:\n" + summaryResult.mErrorInfo.getErrorID() + " - " + summaryResult.mErrorInfo.getErrorMessage());

                                                errorDialogMustBeShown = false;
                                                refreshWorkstepInformation = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (remoteSignLicensed == true)
                                    {
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                    }
                                    // The sync state is set by the local workstep id here, while
                                    // the online error branches use the task's id.
                                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(processingWorkstepDocument.getWorkstepId(), SyncState.error);
                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                                    // The bio verification flag is kept only for a signing result.
                                    bioVerificationWasUsed = (result == WebServiceResult.SignedWorkstepDocument_v1) && bioVerificationWasUsed;
                                    SIGNificantLog.i("Significant", "WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + processingWorkstepDocument.getWorkstepId() + ": " + summaryResult.mBaseResult);

                                    // Bio verification errors are handled only for the document
                                    // that is currently open. Other documents go through the
                                    // generic error parsing below.
                                    if (processingWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && bioVerificationWasUsed)
                                    {
                                        // save errorInfo
                                        processingWorkstepDocument.mWorkstepErrorInfo = summaryResult.mErrorInfo;

                                        int actualErrorResourceId = -1;
                                        int bioverificationResourceId = -1;
                                        int bioverificationUserSuspendedResource = -1;
                                        int bioverificationDecryptionProblemResourceId = -1;
                                        int unknownErrorResourceId = -1;

                                        try
                                        {
                                            Class c = R.string.class;
                                            // The lookups run in order, and the first failure
                                            // leaves all later ids at -1. If the server's error id
                                            // has no matching string resource, nothing else is
                                            // resolved, and the generic branch below handles it.
                                            // Precondition: mWorkstepErrorInfo and its mErrorID
                                            // are non-null here, because only reflection failures
                                            // are caught.
                                            Field errorField = c.getDeclaredField(processingWorkstepDocument.mWorkstepErrorInfo.mErrorID.replace("-", "_"));
                                            actualErrorResourceId = errorField.getInt(errorField);
                                            Field id = c.getDeclaredField("ERROR_12864");
                                            bioverificationResourceId = id.getInt(id);
                                            id = c.getDeclaredField("ERROR_13407");
                                            bioverificationUserSuspendedResource = id.getInt(id);
                                            id = c.getDeclaredField("ERROR_13409");
                                            bioverificationDecryptionProblemResourceId = id.getInt(id);
                                            id = c.getDeclaredField("ERROR_12461");
                                            unknownErrorResourceId = id.getInt(id);
                                        }
                                        catch (SecurityException|IllegalAccessException|IllegalArgumentException|NoSuchFieldException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ErrorId: " + processingWorkstepDocument.mWorkstepErrorInfo.mErrorID + ", ErrorMessage: " + processingWorkstepDocument.mWorkstepErrorInfo.mErrorMessage);

                                        // Each comparison is guarded by actualErrorResourceId !=
                                        // -1. If every reflection lookup failed, all ids stay -1,
                                        // and without the guard -1 == -1 would wrongly classify
                                        // the error as a bio verification failure.
                                        if (actualErrorResourceId != -1 && actualErrorResourceId == bioverificationResourceId)
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification failed!", null);
                                            // The specific bio verification failures are reported
                                            // to signature capture with their own code. They also
                                            // suppress the workstep information refresh.
                                            DocumentImage.sendBroadcast2CaptureSignature (12864, actualErrorResourceId);
                                            refreshWorkstepInformation = false;
                                        }
                                        else if (actualErrorResourceId != -1 && actualErrorResourceId == bioverificationDecryptionProblemResourceId)
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification decryption failed!", null);
                                            DocumentImage.sendBroadcast2CaptureSignature (13409, actualErrorResourceId);
                                            refreshWorkstepInformation = false;
                                        }
                                        else if (actualErrorResourceId != -1 && actualErrorResourceId == bioverificationUserSuspendedResource)
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification User Suspended error!", null);
                                            DocumentImage.sendBroadcast2CaptureSignature (13407, actualErrorResourceId);
                                            refreshWorkstepInformation = false;
                                        }
                                        else
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other sync error while trying the bioverification!", null);
                                            DocumentImage.sendBroadcast2CaptureSignature (3, -1);

                                            // Pending post-sync actions are dropped, so nothing
                                            // queued runs after this failed sync.
                                            Action2CallAfterSyncHandler.clear();

                                            if (actualErrorResourceId != -1)
                                            {
                                                processingWorkstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(actualErrorResourceId);

                                                WebServiceWrongResultException wscException = new WebServiceWrongResultException(processingWorkstepDocument.mLocalizedErrorMessage);

                                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: " + processingWorkstepDocument.getWorkstepId(), null);
                                                SIGNificantLog.d ("Original error message: ", summaryResult.mErrorInfo.mErrorMessage);

                                                if (errorDialogMustBeShown == true)
                                                {
                                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.BioVerification_Error, webServiceNumber, wscException, processingWorkstepDocument.getWorkstepId()) == false)
                                                    {
                                                        Bundle bundle = new Bundle();

                                                        bundle.putString("DialogParameter_LocalizedErrorMessage", processingWorkstepDocument.mLocalizedErrorMessage);

                                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, bundle);
                                                    }
                                                }

                                                // This check is reached only when the server error
                                                // resolved to a resource.
                                                if (actualErrorResourceId == unknownErrorResourceId)
                                                {
                                                    // ERROR_12461 -> remove the associated workstep
                                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                                    return;
                                                }
                                            }
                                            else
                                            {
                                                SIGNificantLog.e("Significant", "DocumentImage, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);

                                                if (errorDialogMustBeShown == true)
                                                {
                                                    String errorResultString = "";
                                                    // Without stored error info, the message stays empty
                                                    // and the error dialog shows no error code.
                                                    if (processingWorkstepDocument.mWorkstepErrorInfo != null)
                                                    {
                                                        errorResultString = AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":"
                                                                + "\n" + AppContext.mResources.getString(R.string.error_code) + ": " + summaryResult.mErrorInfo.mErrorID
                                                                + "\n" + summaryResult.mErrorInfo.mErrorMessage;
                                                    }
                                                    ErrorHandler.showErrorDialog(summaryResult.mErrorInfo.mErrorID, errorResultString,
                                                                                 WebServiceResult.BioVerification_Error, webServiceNumber, processingWorkstepDocument.getWorkstepId(),
                                                                                 GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR);
                                                }
                                            }
                                        }
                                    }
                                    else if (errorDialogMustBeShown == true)
                                    {
                                        // When parseErrorInfo returns true, the document is
                                        // removed and nothing else is done with it.
                                        if (ErrorHandler.parseErrorInfo(processingWorkstepDocument, summaryResult.mErrorInfo, true, webServiceNumber, null) == true)
                                        {
                                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                            return;
                                        }
                                    }

                                    // After any failed result the document is cleaned of old
                                    // offline files and saved. The method returns before the
                                    // result-specific follow-ups below.
                                    processingWorkstepDocument.removeOldOfflineFiles();
                                    WorkstepDocumentHandler.saveWorkstepDocument2File(processingWorkstepDocument, false);

                                    DocumentImage.updateGlobalSyncState();

                                    Action2CallAfterSyncHandler.clear();

                                    WorkstepDocumentHandler.setupWorkstepMode();
                                    // The workstep information is reloaded only when the
                                    // transaction had no id, or the server had already executed
                                    // it. A recognized bio verification failure clears this
                                    // request.
                                    if (refreshWorkstepInformation == true)
                                    {
                                        WorkstepDocumentHandler.getWorkstepInformation_v1(processingWorkstepDocument);
                                    }

                                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
                                    return;
                                }

                                if (remoteSignLicensed == true)
                                {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                                }
                                // The open document is skipped only for an offline sync result
                                // when it already reports as synced. In every other case the
                                // update below runs.
                                boolean alreadySynced = (processingWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && result == WebServiceResult.OfflineWorkstepsSynced)
                                        ? processingWorkstepDocument.isSynced() : false;
                                SIGNificantLog.d("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + processingWorkstepDocument.getWorkstepId() + ": " + summaryResult.mBaseResult);

                                try
                                {
                                    // An ok result without WorkStepInformation is treated as a
                                    // failed download and the document is removed. mOkInfo must be
                                    // non-null here.
                                    if (summaryResult.mOkInfo.getChild("WorkStepInformation") == null)
                                    {
                                        if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, webServiceNumber, null, processingWorkstepDocument.getWorkstepId()) == false)
                                        {
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                        }
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                        return;
                                    }
                                    if (alreadySynced == false)
                                    {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processingWorkstepDocument, result, summaryResult, null, true);
                                    }
                                    boolean bioVerificationSigned = result == WebServiceResult.SignedWorkstepDocument_v1 && bioVerificationWasUsed;
                                    if (processingWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && bioVerificationSigned)
                                    {
                                        // After a signing with bio verification on the open
                                        // document, capture is told about success once the sync
                                        // completes.
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendBroadcast2CaptureSignatureBioVerificationOk);
                                    }
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(processingWorkstepDocument.getWorkstepId(), processingWorkstepDocument.getWorkstepIdOnServer());
                                    // The finished task is looked up by the id of the current
                                    // signature rectangle in the open document's policy.
                                    if (bioVerificationWasUsed && result == WebServiceResult.SignedWorkstepDocument_v1 && AppMembers.sDocumentView.mAktRect != null)
                                    {
                                        Task taskById = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktRect.mId);
                                        SdkEventListenerWrapper.sharedInstance().didFinishTask(taskById);
                                    }
                                }
                                catch (IllegalArgumentException e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, webServiceNumber, e, processingWorkstepDocument.getWorkstepId()) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                    return;
                                }
                                catch (UnsupportedWorkstepinformationException e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, webServiceNumber, e, processingWorkstepDocument.getWorkstepId()) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                    return;
                                }
                                catch (InvalidWorkstepinformationException e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, webServiceNumber, e, processingWorkstepDocument.getWorkstepId()) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                    return;
                                }
                            }

                            // The global state, screen mode and recent document links are
                            // refreshed before the result-specific follow-ups, which may start new
                            // requests.
                            DocumentImage.updateGlobalSyncState();
                            WorkstepDocumentHandler.setupWorkstepMode();
                            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                            switch (result)
                            {
                                case FinishedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(processingWorkstepDocument.getWorkstepIdOnServer(), true);

                                    // With text annotations, the finish action is left to the
                                    // post-sync action registered here, after new page images have
                                    // been requested. Without them it runs at once.
                                    if (textAnnotationsAdded == true)
                                    {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                                        processingWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    }
                                    else
                                    {
                                        Action2CallAfterSyncHandler.callFinishAction(true, WorkstepDocumentHandler.mWorkstepDocument, FinishType.Finish);
                                    }
                                    break;
                                case RejectedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), true);

                                    if (textAnnotationsAdded == true)
                                    {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                                        processingWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    }
                                    else
                                    {
                                        Action2CallAfterSyncHandler.callFinishAction(true, processingWorkstepDocument, FinishType.Reject);
                                    }
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    // Toasts are suppressed while autostepping, so the sequence is
                                    // not interrupted.
                                    if (AutoSteppingHandler.sAutostepping == false)
                                    {
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_file_added), Toast.LENGTH_LONG).show();
                                    }

                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);

                                    if (textAnnotationsAdded == true)
                                    {
                                        processingWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    }

                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);
                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (AutoSteppingHandler.sAutostepping == false)
                                    {
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_foto_added_new_page), Toast.LENGTH_LONG).show();
                                    }

                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);

                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                case SignedWorkstepDocument_v1:
                                {
                                    // Autostepping continues only for plain signatures. Bio
                                    // verification and remote signing continue through their own
                                    // handlers.
                                    if (bioVerificationWasUsed == false && remoteSignLicensed == false)
                                    {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    }
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);

                                    // an adhoc signature rect is removed from the workstep document once it got signed on the server
                                    SignatureRectangle lastCreatedSignatureRect = AppMembers.sDocumentView.mAktRect;
                                    if (lastCreatedSignatureRect != null && lastCreatedSignatureRect.isSignatureAdhoc())
                                    {
                                        processingWorkstepDocument.mRects.remove(AppMembers.sDocumentView.mAktRect);
                                    }
                                    break;
                                }
                                case FilledFormsGroup_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                case ConfirmReadingResult_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                {
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);

                                    // an adhoc picture rect is removed from the workstep document once it got added on the server
                                    PictureRectangle lastCreatedPictureRect = AppMembers.sDocumentView.mPictureRect;
                                    if (lastCreatedPictureRect != null && lastCreatedPictureRect.isPictureAdhoc())
                                    {
                                        processingWorkstepDocument.mPictureRects.remove(AppMembers.sDocumentView.mPictureRect);
                                    }
                                    break;
                                }
                                case UndoneLastAction_v1:
                                    // The index is the last entry of mOfflineFilenames. With three
                                    // offline files it passes 2, and with an empty list it passes
                                    // -1.
                                    processingWorkstepDocument.invalidateBitmapReferences(processingWorkstepDocument.mOfflineFilenames.size() - 1);
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallSDKOnWorkstepUndoneWithOnline);
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                // Covers rotation, document changes and synced offline worksteps.
                                // These reload the images of the open document, not of the
                                // processing one.
                                default:
                                {
                                    WorkstepDocument currentWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                                    if (currentWorkstepDocument != null)
                                    {
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(currentWorkstepDocument);
                                    }
                                    break;
                                }
                            }
                            DocumentImage.updateGlobalSyncState();
                            return;
                        }

                        // The online attempt produced no controller result, so the app switches to
                        // offline mode and the stored request is applied locally.
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            // The offline flag is global and is set before any offline handler
                            // runs.
                            AppMembers.sIsOffline = true;

                            switch (result)
                            {
                                case FinishedWorkstep_v1:
                                {
                                    // Only the first request entry is applied, and it is read
                                    // before the task is released.
                                    ArrayList<WorkstepWebserviceRequestData> finishData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (finishData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = finishData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        WorkstepDocumentHandler.offlineFinish(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case RejectedWorkstep_v1:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> rejectData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (rejectData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = rejectData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        WorkstepDocumentHandler.offlineReject(wsrd, WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                                }
                                case AttachmentToWorkstepDocument_v1Added:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> attachment = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (attachment != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = attachment.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        AttachAndAppendHandler.offlineFileAttach(wsrd, ".jpg");
                                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);
                                    }
                                    break;
                                }
                                case DocumentToWorkstepDocument_v1Appended:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> appendDocumentData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (appendDocumentData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = appendDocumentData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        AttachAndAppendHandler.offlineAppendDocument(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case SignedWorkstepDocument_v1:
                                {
                                    boolean immediateSign = false;

                                    // The immediate-sign preference applies only to the client app
                                    // and defaults to the resource value.
                                    if (AppContext.isClientApp() == true)
                                    {
                                        immediateSign = (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                                                                    AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection)) == true);
                                    }

                                    // Remote signing is checked before immediate signing. Neither
                                    // is applied offline, and both only report that the sync
                                    // failed.
                                    if (remoteSignLicensed == true)
                                    {
                                        // remote signature processed offline
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);

                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGN_SYNC_FAILED);
                                        break;
                                    }
                                    if (immediateSign == true)
                                    {
                                        // immediate signature processed offline
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_SYNC_FAILED);
                                        break;
                                    }

                                    // normal signature processed offline
                                    ArrayList<WorkstepWebserviceRequestData> signatureData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (signatureData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = signatureData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        SignHandler.offlineSign(wsrd, WorkstepDocumentHandler.mWorkstepDocument);

                                        // The thumbnail list is refreshed only if it exists.
                                        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                        {
                                            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                        }
                                    }
                                    break;
                                }
                                case FilledFormsGroup_v1:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> forms = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (forms != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = forms.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        FormFillingHandler.offlineFillFormsGroup(wsrd);
                                    }
                                    break;
                                }
                                case ConfirmReadingResult_v1:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> confirmReadList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (confirmReadList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = confirmReadList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        ConfirmReadingHandler.offlineConfirmRead(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case AddPictureAnnotation_v1_Result:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> pictureAnnotationDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (pictureAnnotationDataList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = pictureAnnotationDataList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        PictureAnnotationHandler.sharedInstance().offlinePictureAnnotate(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case RotateWorkstepDocumentPages_v1_Result:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> rotateWorkstepDocumentsPagesList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (rotateWorkstepDocumentsPagesList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = rotateWorkstepDocumentsPagesList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        RotateDocumentHandler.sharedInstance().offlineRotate(wsrd);
                                    }
                                    break;
                                }
                                case FreeHandAnnotations_v1Added:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> freehandAnnotationDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (freehandAnnotationDataList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = freehandAnnotationDataList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        FreehandAnnotationHandler.sharedInstance().offlineFreehandAnnotate(wsrd);
                                    }
                                    break;
                                }
                                // Other results have no offline counterpart, so they end as a
                                // failed download without applying anything.
                                default:
                                {
                                    WebServiceCall lastParameterCall = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                                    String offlineWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);
                                    Action2CallAfterSyncHandler.clear();

                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, lastParameterCall, null, offlineWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    break;
                                }
                            }
                            // Offline handling skips the invalid-document check.
                            invalidCheckNeeded = false;
                            break;
                        }
                        // Reached when there was no task at all, so there is nothing to apply
                        // offline.
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);

                        String lastWorkstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            // The workstep id is copied before the release so the error listener
                            // still gets it.
                            lastWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        Action2CallAfterSyncHandler.clear();

                        if (SdkManager.sharedInstance().onWebServiceResultError(result, null, null, lastWorkstepId) == false)
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                        }
                        invalidCheckNeeded = false;
                        break;
                    }

                    // offline result or offline workstep document
                    if (remoteSignLicensed == true)
                    {
                        // Offline signing counts as handled successfully for remote signatures.
                        RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                    }

                    // Only worksteps created from a template and not yet synced get a fresh expire
                    // date.
                    if (processingWorkstepDocument != null && processingWorkstepDocument.isTemplateCreatedDocumentNotYetSyncedWithServer())
                    {
                        // the expire date of a workstep created from a template is taken from its original configuration
                        FileInputStream configStream = null;
                        int timeToLive;
                        try
                        {
                            File configFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(processingWorkstepDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
                            configStream = new FileInputStream(configFile);
                            // The default resource string must parse as an integer, or
                            // Integer.valueOf throws NumberFormatException. Here that lands in the
                            // catch block, which parses the same string again.
                            timeToLive = XmlHandling.getTimeToLiveFromConfigXML(configStream, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            timeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue();
                        }
                        finally
                        {
                            GeneralUtils.closeQuietly(configStream);
                        }
                        // A time to live of 0 leaves the existing expire date untouched.
                        if (timeToLive != 0)
                        {
                            Calendar expireDate = Calendar.getInstance();
                            // The time to live is counted in minutes from now. For example, 1440
                            // sets the expiry exactly 24 hours ahead, and Calendar rolls over days
                            // and months by itself.
                            expireDate.add(Calendar.MINUTE, timeToLive);
                            processingWorkstepDocument.mWorkstepInfo.mExpireDate = expireDate.getTime();
                        }
                    }

                    // Only the open document is redrawn. The second flag is true just for a newly
                    // attached file.
                    if (WorkstepDocumentHandler.mWorkstepDocument == processingWorkstepDocument)
                    {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, result == WebServiceResult.AttachmentToWorkstepDocument_v1Added, true);
                    }
                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    switch (result)
                    {
                        case FinishedWorkstep_v1:
                        case RejectedWorkstep_v1:
                        {
                            FinishType finishType;
                            if (result == WebServiceResult.FinishedWorkstep_v1)
                            {
                                SdkEventListenerWrapper.sharedInstance().onFinishDocument(processingWorkstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Finish;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                            }
                            else
                            {
                                SdkEventListenerWrapper.sharedInstance().onRejectDocument(processingWorkstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Reject;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                            }
                            // The finish action runs with false because the result is offline.
                            Action2CallAfterSyncHandler.callFinishAction(false, processingWorkstepDocument, finishType);
                            // In the client app the document is synced right away, and screen
                            // updates are requested only when it is the open document.
                            if (AppContext.isClientApp())
                            {
                                WorkstepDocument currentWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                                WorkstepDocumentHandler.syncWorkstepDocument(processingWorkstepDocument,
                                                                             processingWorkstepDocument == currentWorkstepDocument,
                                                                             processingWorkstepDocument == currentWorkstepDocument);
                            }
                            break;
                        }
                        case AttachmentToWorkstepDocument_v1Added:
                            if (AutoSteppingHandler.sAutostepping == true)
                            {
                                AutoSteppingHandler.autoStepNext();
                            }
                            else
                            {
                                // This handler can run off the main thread. A toast needs a thread
                                // with a looper, so it is posted to the main looper when called
                                // from elsewhere.
                                if (Looper.myLooper() == Looper.getMainLooper())
                                {
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_file_added), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_file_added), Toast.LENGTH_LONG).show();
                                    });
                                }
                            }
                            break;
                        case DocumentToWorkstepDocument_v1Appended:
                            if (AutoSteppingHandler.sAutostepping == true)
                            {
                                AutoSteppingHandler.autoStepNext();
                            }
                            else
                            {
                                if (Looper.myLooper() == Looper.getMainLooper())
                                {
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_foto_added_new_page), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // Same main-thread rule as for the attachment toast above.
                                    new Handler(Looper.getMainLooper()).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_foto_added_new_page), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            break;
                        case SignedWorkstepDocument_v1:
                        case FilledFormsGroup_v1:
                        case ConfirmReadingResult_v1:
                        case AddPictureAnnotation_v1_Result:
                        case RotateWorkstepDocumentPages_v1_Result:
                            // These results always advance autostepping, with no check of the
                            // autostepping flag.
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case UndoneLastAction_v1:
                            SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(processingWorkstepDocument.getWorkstepId(), false);
                            break;
                        default:
                            break;
                    }
                    DocumentImage.updateGlobalSyncState();
                    // Returning here skips the invalid-document check after the switch.
                    return;
                }
                case DocumentContent_v3:
                case DocumentContent_v3Ready2Send:
                {
                    ConfigChangeAwareAsyncTaskGeneral asyncWebserviceTask = DocumentImage.mAsyncWebServiceTask;
                    // The task must be non-null here. Every value is copied from it before the
                    // release below.
                    WorkstepControllerResult summaryResult = asyncWebserviceTask.mWorkstepControllerResult;
                    if (summaryResult != null)
                    {
                        WorkstepControllerResult flattenedSummaryResult = asyncWebserviceTask.mWorkstepControllerResult2;
                        SendOrExportFileMode sendOrExportFileMode = asyncWebserviceTask.mSendOrExportFileMode;
                        DocumentContentNeeded4 documentContentNeeded4 = asyncWebserviceTask.mSave4Mode;
                        ArrayList<WorkstepControllerResult> workstepControllerResultList = asyncWebserviceTask.mWorkstepControllerResultList;
                        WebServiceCall webservice2Call = asyncWebserviceTask.mWebservice2Call;

                        String lastDownloadedAsyncWorkstepId = null;
                        if (asyncWebserviceTask != null)
                        {
                            lastDownloadedAsyncWorkstepId = asyncWebserviceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(asyncWebserviceTask);

                        // The first controller result in the list carries the workstep
                        // information. Failures in that update are only printed, and the download
                        // of the content goes on.
                        if (workstepControllerResultList != null && workstepControllerResultList.size() > 0)
                        {
                            try
                            {
                                // apply the workstep information delivered with the document content
                                WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processingWorkstepDocument,
                                                                                                            result,
                                                                                                            workstepControllerResultList.get(0),
                                                                                                            null,
                                                                                                            true);
                                processingWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                            }
                            catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if (summaryResult.mBaseResult == BaseResult.ok)
                        {
                            FileContainer docContFileContainer;
                            String filename;
                            String flattenedFilename;
                            FileContainer docContFlattenedFileContainer;

                            try
                            {
                                docContFileContainer = FileContainer.FromXmlElement(summaryResult.mOkInfo.getChild("FileContainer"));
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer id: " + docContFileContainer.getDocumentId());
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer filename: " + docContFileContainer.getSourceFileName());

                                filename = processingWorkstepDocument.getDocument().getProcessedFilename();
                                // Mode original writes one file under the processed name, and mode
                                // flattened writes one file under the flattened name. Mode both
                                // writes the processed file plus a second file from
                                // mWorkstepControllerResult2 under the flattened name.
                                if (sendOrExportFileMode == SendOrExportFileMode.flattened)
                                {
                                    filename = processingWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                }
                                if (sendOrExportFileMode == SendOrExportFileMode.both)
                                {
                                    docContFlattenedFileContainer = FileContainer.FromXmlElement(flattenedSummaryResult.mOkInfo.getChild("FileContainer"));
                                    flattenedFilename = processingWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                }
                                else
                                {
                                    docContFlattenedFileContainer = null;
                                    flattenedFilename = null;
                                }
                            }
                            catch (IllegalArgumentException e)
                            {
                                e.printStackTrace();

                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                break;
                            }

                            FileOutputStream fileOutputStream = null;
                            try
                            {
                                String directory;
                                // A plain save writes next to the document. The ready-to-send
                                // variant writes into the file provider's shared folder instead.
                                if (result == WebServiceResult.DocumentContent_v3)
                                {
                                    directory = processingWorkstepDocument.getDocument().getFilePathOnly();
                                }
                                else
                                {
                                    directory = SIGNificantFileProvider.getSharedFolder().getAbsolutePath();
                                }
                                File file = new File(directory, filename);

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, GetDocumentContent_v1 file: " + directory + "/" + filename);

                                fileOutputStream = new FileOutputStream(file);
                                fileOutputStream.write(docContFileContainer.getSourceFileContent());

                                if (sendOrExportFileMode == SendOrExportFileMode.both)
                                {
                                    File flattenedFile = new File(directory, flattenedFilename);
                                    // The first stream is closed before the variable is reused for
                                    // the flattened file. The finally block only closes whichever
                                    // stream was opened last.
                                    GeneralUtils.closeQuietly(fileOutputStream);
                                    fileOutputStream = new FileOutputStream(flattenedFile);
                                    fileOutputStream.write(docContFlattenedFileContainer.getSourceFileContent());
                                }
                            }
                            catch (IOException exc)
                            {
                                exc.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", exc);
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            catch (NullPointerException exc)
                            {
                                exc.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", exc);
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            finally
                            {
                                GeneralUtils.closeQuietly(fileOutputStream);
                            }

                            // For sending, the file names are passed on. flattenedFilename is
                            // non-null only in mode both.
                            if (result == WebServiceResult.DocumentContent_v3Ready2Send)
                            {
                                WorkstepDocumentHandler.sendDocument(filename, flattenedFilename, documentContentNeeded4);
                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            if (result == WebServiceResult.DocumentContent_v3)
                            {
                                if (processingWorkstepDocument.getDocument() != null)
                                {
                                    Bundle bundle = new Bundle();
                                    // A null flattenedFilename means a single file was saved, and
                                    // the current mode decides which name the dialog shows.
                                    if (flattenedFilename == null)
                                    {
                                        if (sendOrExportFileMode == SendOrExportFileMode.flattened)
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly()) + "/" + processingWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
                                        }
                                        else
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly()) + "/" + processingWorkstepDocument.getDocument().getProcessedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
                                        }
                                    }
                                    else
                                    {
                                        bundle.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly()) + "/" + processingWorkstepDocument.getDocument().getProcessedFilename() + " and " + FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly() + "/" + processingWorkstepDocument.getDocument().getProcessedFlattenedFilename()));
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                                    }
                                }
                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            invalidCheckNeeded = false;
                            break;
                        }
                        else
                        {
                            // A result that is not ok writes no file and shows the document
                            // content error.
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;
                            if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, null, lastDownloadedAsyncWorkstepId) == false)
                            {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            break;
                        }
                    }
                    else
                    {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, DocumentContent_v1 failed!", null);

                        String lastSyncStateWorkstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            lastSyncStateWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, lastSyncStateWorkstepId) == false)
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        break;
                    }
                }
                case EnvelopeContent_v3Ready2Send:
                case EnvelopeContent_v3:
                {
                    SIGNificantLog.d("handleAsyncTaskResult ... entered EnvelopeContent_v3");
                    // The task must be non-null here. The envelope is processed only when the list
                    // holds at least one result.
                    ArrayList<WorkstepControllerResult> workstepControllerResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;
                    if (workstepControllerResultList != null && workstepControllerResultList.isEmpty() == false)
                    {
                        ConfigChangeAwareAsyncTaskGeneral asyncWebserviceTask = DocumentImage.mAsyncWebServiceTask;
                        SendOrExportFileMode sendOrExportFileMode = asyncWebserviceTask.mSendOrExportFileMode;
                        DocumentContentNeeded4 documentContentNeeded4 = asyncWebserviceTask.mSave4Mode;
                        WorkstepControllerResult summaryResult = asyncWebserviceTask.mWorkstepControllerResult;
                        WebServiceCall webservice2Call = asyncWebserviceTask.mWebservice2Call;

                        String lastDownloadedAsyncWorkstepId = null;
                        if (asyncWebserviceTask != null)
                        {
                            lastDownloadedAsyncWorkstepId = asyncWebserviceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(asyncWebserviceTask);

                        // The workstep information update is optional. A missing summary still
                        // lets the single documents be written.
                        if (summaryResult != null)
                        {
                            try
                            {
                                // apply the workstep information delivered with the envelope content
                                WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processingWorkstepDocument,
                                                                                                            result,
                                                                                                            summaryResult,
                                                                                                            null,
                                                                                                            true);
                                processingWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                            }
                            catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        File sharedFolder = SIGNificantFileProvider.getSharedFolder();
                        // The zip goes next to the document for a plain save and into the shared
                        // folder for sending. The single files are always written to the shared
                        // folder first.
                        String directory = result == WebServiceResult.EnvelopeContent_v3
                                ? processingWorkstepDocument.getDocument().getFilePathOnly() : sharedFolder.getAbsolutePath();
                        // the resulting zip containing all documents
                        String zipFileName = processingWorkstepDocument.getDocument().getProcessedFilename();
                        if (zipFileName != null)
                        {
                            // the filename without the .pdf ending is used for the zip file name
                            int pos = zipFileName.lastIndexOf(".pdf");
                            if (pos > 0)
                            {
                                zipFileName = zipFileName.substring(0, pos);
                            }
                        }
                        // Only an empty name falls back to the workstep name with
                        // "_envelopeDocuments". A null name is not replaced, and string
                        // concatenation then turns it into the text "null".
                        if (zipFileName != null && zipFileName.isEmpty())
                        {
                            zipFileName = processingWorkstepDocument.mWorkstepName + "_envelopeDocuments";
                        }
                        String zipFilePath = directory + File.separator + zipFileName + ".zip";

                        // the single documents are written to the shared folder and zipped afterwards
                        String[] zipfiles = new String[workstepControllerResultList.size()];
                        boolean zipNeeded = true;
                        // Starts as false because a complete envelope needs no invalid-document
                        // check. Every failure path inside the loop sets it back to true before
                        // leaving the loop.
                        invalidCheckNeeded = false;

                        for (int index = 0; index < workstepControllerResultList.size(); ++index)
                        {
                            WorkstepControllerResult workstepControllerResult = workstepControllerResultList.get(index);
                            // An entry that is missing or not ok stops the loop as a failure.
                            if (workstepControllerResult != null && workstepControllerResult.mBaseResult == BaseResult.ok)
                            {
                                FileContainer docContFileContainer;
                                String filename;

                                try
                                {
                                    docContFileContainer = FileContainer.FromXmlElement(workstepControllerResult.mOkInfo.getChild("FileContainer"));
                                    SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer id: " + docContFileContainer.getDocumentId());
                                    SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer filename: " + docContFileContainer.getSourceFileName());

                                    // the file names get an ascending number prefix: 1_first.pdf 2_second.pdf ...
                                    if (sendOrExportFileMode == SendOrExportFileMode.original)
                                    {
                                        // Numbering starts at 1 and follows list order, so index 0
                                        // gives "1_" and index 4 gives "5_".
                                        filename = (index + 1) + "_" + docContFileContainer.getProcessedSourceFileName();
                                    }
                                    else if (sendOrExportFileMode == SendOrExportFileMode.flattened)
                                    {
                                        filename = (index + 1) + "_" + docContFileContainer.getProcessedFlattenedSourceFileName();
                                    }
                                    else
                                    {
                                        // original and flattened results alternate
                                        filename = ((index + 2) / 2) + "_" + (index % 2 == 0 ? docContFileContainer.getProcessedSourceFileName() : docContFileContainer.getProcessedFlattenedSourceFileName());
                                    }
                                }
                                catch (IllegalArgumentException e)
                                {
                                    e.printStackTrace();
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    invalidCheckNeeded = true;
                                    break;
                                }
                                catch (NullPointerException e)
                                {
                                    e.printStackTrace();
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    invalidCheckNeeded = true;
                                    break;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    invalidCheckNeeded = true;
                                    break;
                                }

                                FileOutputStream fileOutputStream = null;
                                try
                                {
                                    File file = new File(sharedFolder, filename);
                                    // The file name is taken from the server's file container and
                                    // is joined onto the shared folder. A name whose path parts
                                    // resolve outside that folder is turned into an IOException.
                                    // It then takes the same error route as a failed write, and no
                                    // zip is built.
                                    if (isInsideFolder(sharedFolder, file) == false)
                                    {
                                        throw new IOException("File name points outside of the shared folder: " + filename);
                                    }
                                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file: " + sharedFolder.getAbsolutePath() + File.separator + filename);

                                    fileOutputStream = new FileOutputStream(file);
                                    fileOutputStream.write(docContFileContainer.getSourceFileContent());

                                    // The absolute path is stored only after a successful write.
                                    zipfiles[index] = file.getAbsolutePath();
                                }
                                catch (IOException exc)
                                {
                                    exc.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", exc);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    zipNeeded = false;
                                }
                                catch (NullPointerException exc)
                                {
                                    exc.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!", exc);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    zipNeeded = false;
                                }
                                finally
                                {
                                    GeneralUtils.closeQuietly(fileOutputStream);
                                }

                                // The first write failure ends the loop, so later entries are
                                // neither written nor zipped.
                                if (zipNeeded == false)
                                {
                                    invalidCheckNeeded = true;
                                    break;
                                }
                            }
                            else
                            {
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, null, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                invalidCheckNeeded = true;
                                break;
                            }
                        }

                        if (zipNeeded)
                        {
                            // make a zip file out of the file array
                            Compress zipUtil = new Compress(zipfiles, zipFilePath);
                            zipUtil.zip();

                            // A ready-to-send result passes the zip on, while a plain save shows
                            // the zip path.
                            if (result == WebServiceResult.EnvelopeContent_v3Ready2Send)
                            {
                                WorkstepDocumentHandler.sendDocumentZip(zipFilePath, documentContentNeeded4);
                                DocumentImage.updateGlobalSyncState();
                            }
                            else if (result == WebServiceResult.EnvelopeContent_v3)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("DOCUMENTSAVED_PATH", zipFilePath);
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                                DocumentImage.updateGlobalSyncState();
                            }
                        }

                        // The progress dialog is removed after the loop, whatever the outcome.
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                    }
                    else
                    {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, (Envelope)DocumentContent_v3 failed!", null);

                        String lastDownloadedAsyncWorkstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            lastDownloadedAsyncWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, lastDownloadedAsyncWorkstepId) == false)
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                    }
                    break;
                }
                // Results without handling here only release their task.
                default:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    invalidCheckNeeded = false;
                    break;
            }

            if (invalidCheckNeeded)
            {
                // Reached only by branches that leave the switch with break and did not clear the
                // flag.
                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
            }

            // Every branch that leaves the switch with break ends with a sync-state refresh.
            DocumentImage.updateGlobalSyncState();
        }
        catch (Throwable throwable)
        {
            // Every failure inside the handler, checked or not, leaves through this one rethrow,
            // and nothing is swallowed at this level.
            throw rethrowUnchecked(throwable);
        }
    }
}
