/*
 * Turns error information from web service calls into SDK callbacks and dialogs for the user. The
 * instance methods turn an ErrorResult into an ErrorInfo and look up its id as an R.string field
 * by reflection. They then pick a GenericSimpleDialog type by matching the id against
 * WebServiceResult names and show it through the fragment manager. The static parseErrorInfo
 * stores the ErrorInfo on a workstep document, resolves the id to a message and reports it to
 * SdkManager. It shows a dialog only when asked and no SDK error callback handles it, words the
 * message by whether the document is the current one, and marks a sync state as failed.
 * showErrorDialog and getSpecificErrorMessage map the digits of an error code to a wsc_error_
 * string, falling back to the given message.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.AllowingStateLossDialogFragment;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.SyncStateManager;

import exceptions.WebServiceWrongResultException;

import java.lang.reflect.Field;

public class ErrorHandler {

    /**
     * Log tag for this class's debug output.
     */
    private static final String TAG = "ErrorHandler";
    /**
     * Used to load localized error strings.
     */
    private FragmentActivity activity;
    /**
     * Taken from the activity, and replaceable through setFragmentManager for later dialogs.
     */
    private FragmentManager fragmentManager;
    /**
     * Set only by the ErrorResult overload, so errors handled from an ErrorInfo alone leave the
     * last value unchanged.
     */
    private String lastErrorMessage;

    public ErrorHandler(FragmentActivity activity) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * Without a login or profile name, any dialog that puts them in its bundle receives null.
     */
    public void handleError(ErrorInfo errorInfo) {
        handleError(errorInfo, null, null);
    }

    public void handleError(ErrorResult result) {
        handleError(result, null, null);
    }

    /**
     * An ErrorResult of the enroll/verify and SignOnPhone calls: its error code and message are
     * handled as an ErrorInfo; the message is kept for getLastErrorMessage. A null result does
     * nothing.
     */
    public void handleError(ErrorResult result, String biouserLogin, String profileName) {
        if (result != null) {
            lastErrorMessage = result.getErrorMessage();
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo.mErrorID = result.getError();
            errorInfo.mErrorMessage = result.getErrorMessage();
            handleError(errorInfo, biouserLogin, profileName);
        }
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * The transaction is passed to dialog.show, which commits it, so there is no commit call here.
     */
    @SuppressLint("CommitTransaction")
    public void handleError(ErrorInfo errorInfo, String biouserLogin, String profileName) {
        if (errorInfo != null) {
            AllowingStateLossDialogFragment dialog;
            Field field = null;
            // -1 means the error id has no matching string. It stays -1 when the reflective lookup
            // throws for any reason, because every exception is swallowed.
            int errorMessage = -1;
            //retrieve error code from R.string to check if it exists
            try {
                // The error id is used as a field name. An id of "ERR0016" finds R.string.ERR0016,
                // and getInt reads that static field's resource id.
                field = R.string.class.getDeclaredField(errorInfo.mErrorID);
                errorMessage = field.getInt(field);
            } catch (Exception ex) {}

            //if we have a valid error code
            if (field != null && errorMessage != -1) {
                // ERR0016's string takes the product name as a format argument. Every other string
                // is loaded without arguments.
                if (errorInfo.mErrorID.equals(AppContext.mResources.getResourceEntryName(R.string.ERR0016))) {
                    errorInfo.mErrorMessage = activity.getString(errorMessage, AppContext.getProductName());
                } else {
                    errorInfo.mErrorMessage = activity.getString(errorMessage);
                }
                errorInfo.mErrorID = activity.getString(R.string.error_generic);
            }


            String errorResult = errorInfo.getErrorID();

            SIGNificantLog.d(TAG, errorInfo.getErrorID() + " occurred!");

            // Each branch compares the id with a WebServiceResult constant's string form and picks
            // the matching dialog type. Branches that name a bio user or profile also put that
            // name in the bundle.
            if (errorResult.equals(WebServiceResult.DeviceProfileAlreadyEnrolled.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_ALREADY_ENROLLED);
            } else if (errorResult.equals(WebServiceResult.BioUserUnknown.toString())) {
                Bundle bundle = new Bundle();
                bundle.putString("BIOUSER_UNKNOWN_BIOUSER", biouserLogin);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_UNKNOWN, bundle);
            } else if (errorResult.equals(WebServiceResult.EncryptedSignatureDataDecryptionFailed.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.SIGNATURE_DECYPTION_FAILD);
            } else if (errorResult.equals(WebServiceResult.Network_Generic_Error.toString()) || errorResult.equals(WebServiceResult.NoInternetConnection.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
            } else if (errorResult.equals(WebServiceResult.MalformedURLError.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MALFORMED_URL);
            } else if (errorResult.equals(WebServiceResult.WebService_Generic_Error.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.GENERIC_ERROR);
            } else if (errorResult.equals(WebServiceResult.ProfileUnknown.toString())) {
                Bundle bundle = new Bundle();
                bundle.putString("PROFILE_UNKNOWN_PROFILE", profileName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_UNKNOWN, bundle);
            } else if (errorResult.equals(WebServiceResult.NoProfileToCompare.toString())) {
                // Without a profile name (null or empty) the plain dialog is shown. With one, the
                // inactive-profile dialog is shown with that name, the same as for
                // ProfileNotActive.
                if (profileName == null || profileName.length() <= 0) {
                    dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NO_PROFILE_TO_COMPARE);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("PROFILE_INACTIVE_PROFILE", profileName);
                    dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, bundle);
                }
            } else if (errorResult.equals(WebServiceResult.BioUserInactive.toString())) {
                Bundle bundle = new Bundle();
                bundle.putString("BIOUSER_INACTIVE_BIOUSER", biouserLogin);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_INACTIVE, bundle);
            } else if (errorResult.equals(WebServiceResult.SignaturePlausibilityCheckFailed.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_SIGNATURE);
            } else if (errorResult.equals(WebServiceResult.ProfileNotActive.toString())) {
                Bundle bundle = new Bundle();
                bundle.putString("PROFILE_INACTIVE_PROFILE", profileName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, bundle);
            } else {
                // Unmatched ids show the raw id as the title and the message as the body.
                Bundle bundle = new Bundle();
                bundle.putString("UNKNOWN_ERROR_TITLE", errorInfo.getErrorID());
                bundle.putString("UNKNOWN_ERROR_MESSAGE", errorInfo.getErrorMessage());

                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.UNKNOWN_ERROR, bundle);
            }

            // This checks the app's current activity, not the one given to the constructor. If
            // none is present or it is finishing, the dialog is built but never shown.
            if (AppContext.mCurrentActivity != null && !AppContext.mCurrentActivity.isFinishing()) {
                dialog.show(fragmentManager.beginTransaction(), "Generic_Error");
            }
        }
    }

    /**
     * Name of the string resource whose id marks an error as legacy in parseErrorInfo.
     */
    static final String LEGACY_ERROR_ID_NAME = "ERROR_12461";
    private static final String ERROR_PREFIX = "ERROR_";
    private static final int LEGACY_ERROR_ID = 12461;


    /**
     * tries to parse the ErrorInfo and provide messages according to the errorId and errorMessage
     *
     * @param workstepDocument the WorkstepDocument the error belongs to; if null, a dummy document is used
     * @param errorInfo        the {@link ErrorInfo} to parse
     * @param showDialog       whether or not to show the respective dialog with the error messages
     * @param webServiceCall   the webservice call that caused the error
     * @param syncStateId      the sync state id of the sync state to be marked as error
     * @return true if the error id resolves to the ERROR_12461 string resource
     */
    public static boolean parseErrorInfo(WorkstepDocument workstepDocument, ErrorInfo errorInfo, boolean showDialog, WebServiceCall webServiceCall, String syncStateId) {
        // -1 means no string resource matched the error id.
        int errorMessageId = -1;
        boolean legacyError = false;

        // A null document is replaced by a new dummy, so storing the error and reading the
        // workstep id below work without a document.
        if (workstepDocument == null) {
            workstepDocument = new WorkstepDocument("adhoc_dummy");
        }

        // Stored first, so the branches below read this same ErrorInfo through mWorkstepErrorInfo.
        workstepDocument.mWorkstepErrorInfo = errorInfo;

        try {
            // Hyphens become underscores to form a field name: "ERROR-12461" becomes
            // "ERROR_12461", which is LEGACY_ERROR_ID_NAME, so legacyError turns true.
            Field field = R.string.class.getDeclaredField(errorInfo.mErrorID.replace("-", "_"));
            errorMessageId = field.getInt(field);

            Field legacyField = R.string.class.getDeclaredField(LEGACY_ERROR_ID_NAME);
            int legacyId = legacyField.getInt(legacyField);

            // If the first lookup throws, both values stay at their defaults. If only the legacy
            // lookup throws, the message id is kept and legacyError stays false.
            legacyError = errorMessageId != -1 && errorMessageId == legacyId;
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        SIGNificantLog.d("DocumentImage, parseErrorInfo, ErrorId: " + errorInfo.mErrorID + ", ErrorMessage: " + errorInfo.mErrorMessage);

        String workstepId = workstepDocument.getWorkstepId();
        // The document is compared by reference with the current one to choose between the
        // current-document and non-current-document wording.
        if (workstepDocument == WorkstepDocumentHandler.mWorkstepDocument) {
            // A resolved message is reported to the SDK as WebService_Server_Error. The dialog
            // appears only when requested and no SDK error callback handled it.
            if (errorMessageId != -1) {
                // set error message in workstepdocument
                workstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(errorMessageId);
                WebServiceWrongResultException wsExcept = new WebServiceWrongResultException(workstepDocument.mLocalizedErrorMessage);

                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: " + workstepDocument.getWorkstepId(), null);

                boolean errorCallbackActive = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCall, wsExcept, workstepId);

                if (showDialog && !errorCallbackActive) {
                    Bundle bundle = new Bundle();
                    bundle.putString("DialogParameter_LocalizedErrorMessage", workstepDocument.mLocalizedErrorMessage);
                    DialogHandler.getInstance().showGenericDialog(DialogType.ACTUAL_SERVER_ERROR, bundle);
                }

                // Pending after-sync actions are cleared in both branches for the current
                // document, but not for other documents.
                Action2CallAfterSyncHandler.clear();
            } else {
                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);

                if (showDialog) {
                    // These yield a message shaped "<get-workstep-info text>:\n<error code label>:
                    // <id>", and the raw id becomes the code for a specific message lookup.
                    String errorCode = "";
                    String errorMessage = "";

                    if (workstepDocument.mWorkstepErrorInfo != null) {
                        errorMessage =
                                AppContext.mResources.getString(R.string.error_getworkstepinfo_v1)
                                        + ":\n"
                                        + AppContext.mResources.getString(R.string.error_code)
                                        + ": "
                                        + workstepDocument.mWorkstepErrorInfo.mErrorID;

                        errorCode = workstepDocument.mWorkstepErrorInfo.mErrorID;
                    }

                    // showErrorDialog may replace this message with a wsc_error_ string for the
                    // code, and it skips the dialog when the SDK handles the error.
                    showErrorDialog(
                            errorCode,
                            errorMessage,
                            WebServiceResult.WebService_Server_Error,
                            webServiceCall,
                            workstepId,
                            DialogType.GETWORKSTEPINFOV1_ERROR);
                }

                Action2CallAfterSyncHandler.clear();
            }
        } else {
            // For a document that is not the current one, the message is prefixed with the text
            // for a failed earlier workstep.
            if (errorMessageId != -1) {

                String errorMessage =
                        AppContext.mResources.getString(R.string.error_workstep_old_failed)
                                + "\n"
                                + AppContext.mResources.getString(errorMessageId);
                WebServiceWrongResultException wsExcept = new WebServiceWrongResultException(errorMessage);

                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei NICHT aktuellem " +
                        "workstepdocument mit id: " + workstepDocument.getWorkstepId() + ", mit folgender meldung: " + errorMessage, null);

                boolean errorCallbackActive = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCall, wsExcept, workstepId);

                if (showDialog && !errorCallbackActive) {
                    Bundle bundle = new Bundle();
                    bundle.putString("DialogParameter_LocalizedErrorMessage", errorMessage);

                    DialogHandler.getInstance().showGenericDialog(DialogType.ACTUAL_SERVER_ERROR, bundle);
                }
            } else {
                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);

                if (showDialog) {
                    // Without a matching resource, the message carries the raw id and the server's
                    // original message.
                    String errorMessage =
                            AppContext.mResources.getString(R.string.error_workstep_old_failed)
                                    + "\n"
                                    + AppContext.mResources.getString(R.string.error_getworkstepinfo_v1)
                                    + ":\n"
                                    + errorInfo.mErrorID
                                    + "\n"
                                    + errorInfo.mErrorMessage;

                    showErrorDialog(
                            errorInfo.mErrorID,
                            errorMessage,
                            WebServiceResult.WebService_Server_Error,
                            webServiceCall,
                            workstepId,
                            DialogType.GETWORKSTEPINFOV1_ERROR);
                }
            }
        }

        // change sync state to error, if parameter hasn't been null
        if (syncStateId != null) {
            // Only when a sync state id is given is that state set to error and the navigation
            // drawer switched to the sync state list.
            SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
        }

        // True only when the id resolved to the ERROR_12461 resource. It does not report whether a
        // dialog was shown.
        return legacyError;
    }

    /**
     * The SDK callback is given the error first, and the dialog is shown only when it does not
     * handle it. An empty resolved text falls back to the generic error text.
     */
    public static void showErrorDialog(String errorCode, String errorMessage, WebServiceResult webServiceResult, WebServiceCall webServiceCall, String workstepId, DialogType dialogType) {
        WebServiceWrongResultException wsExcept = new WebServiceWrongResultException(errorMessage);
        boolean errorCallbackActive = SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, webServiceCall, wsExcept, workstepId);
        if (!errorCallbackActive) {
            String errorText = getSpecificErrorMessage(errorCode, errorMessage);

            if (TextUtils.isEmpty(errorText)) {
                errorText = AppContext.mResources.getString(R.string.error_generic_text);
            }

            Bundle bundle = new Bundle();
            bundle.putString("DialogParameter_WorkstepInfoErrorMessage", errorText);
            DialogHandler.getInstance().showGenericDialog(dialogType, bundle);
        }
    }

    public static String getSpecificErrorMessage(String errorCode, String fallbackErrorMessage) {
        if (!TextUtils.isEmpty(errorCode)) {
            // Every character except digits and dots is removed: "ERR-1234" becomes "1234" and
            // looks up wsc_error_1234.
            String s = errorCode.replaceAll("[^\\d.]", "");

            String resourceName = "wsc_error_" + s;
            int resourceId = AppContext.mResources.getIdentifier(resourceName, "string", AppContext.mContext.getPackageName());

            // getIdentifier returns 0 when no string has that name, and the given fallback message
            // is then returned.
            if (resourceId != 0) {
                try {
                    // If loading the found string fails, the method still returns the fallback.
                    return AppContext.mResources.getString(resourceId);
                } catch (Exception ignored) {
                }
            }
        }

        return fallbackErrorMessage;
    }


    /**
     * Later dialogs from handleError are shown through this manager instead of the one taken from
     * the constructor's activity.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
