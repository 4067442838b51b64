/*
 * Turns errors from the SignOnPhone workflow into a dialog title and message, mapping known codes
 * to localized texts. The message is first handed to the SDK event listener wrapper, and the
 * dialog is shown only if the wrapper returns true. The dialog goes through an ErrorHandler that
 * is created lazily and kept for later calls, so the singleton keeps it and its fragment manager
 * across errors. A bad-password code also opens the activity's authentication dialog, and a
 * permission activity is closed after any error that reaches the end.
 */
package com.evberel.signonphone;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ErrorHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPPermissionActivity;
import com.evberel.workstepcontroller.ErrorInfo;

/**
 * This class is responsible for handling errors thrown during the SOP workflow.
 *
 */
public class SOPErrorHandling
{
    private static final String DEBUG_TAG = "SOPErrorHandling";

    private static SOPErrorHandling sSOPErrorHandling = null;

    /**
     * Built the first time a dialog is to be shown, using that call's activity, and reused
     * afterwards; setFragmentManager has no effect before it exists.
     */
    private ErrorHandler mErrorHandler;

    /**
     * Singleton implementation
     */
    public static SOPErrorHandling sharedInstance()
    {
        if (sSOPErrorHandling == null)
        {
            sSOPErrorHandling = new SOPErrorHandling();
        }
        return sSOPErrorHandling;
    }

    /**
     * private constructor
     */
    private SOPErrorHandling()
    {
    }

    /**
     * Handles the thrown error.
     *
     * @param context The context from which handleError is called.
     * @param errorCode The error code.
     * @param errorMessage The error message.
     */
    public void handleError(FragmentActivity context, String errorCode, String errorMessage, String additionalArgument)
    {
        SIGNificantLog.d(DEBUG_TAG, "ErrorCode: " + errorCode + ", ErrorMessage: " + errorMessage);

        String errorGeneric = AppContext.mResources.getString(R.string.error_generic);
        
        // With neither code nor message, a generic title and the unknown network message are used.
        if(errorCode == null && errorMessage == null)
        {
        	errorCode = errorGeneric;
        	errorMessage = AppContext.mResources.getString(R.string.error_network_unknown);
        }

        // A message without a code is dropped entirely: no dialog, no listener call, and no
        // permission activity is finished.
        if (errorCode == null)
        {
        	return;
        }

        // unknown error codes are shown with the given code and message
        String dialogTitle = errorCode;
        String dialogMessage = errorMessage;

        String tokenErrorTitle = AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error);
        // Codes match exactly and case-sensitively; additionalArgument fills the format
        // placeholder of those texts that take one.
        switch (errorCode)
        {
            case "ERR0002":
            	dialogTitle = tokenErrorTitle;
                dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_no_task_found, additionalArgument);
                break;
            case "ERR0003":
                dialogTitle = tokenErrorTitle;
                dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_has_invalid_length, additionalArgument);
                break;
            case "ERR0005":
                dialogTitle = tokenErrorTitle;
                dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_task_already_processed);
                break;
                
            // Both codes share the modified-token text.
            case "ERR0007":
            case "ERR0004":
                dialogTitle = tokenErrorTitle;
                dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_was_modified, additionalArgument);
                break;
            case "Token does not exist anymore":
                dialogTitle = AppContext.mResources.getString(R.string.signonphone_dialog_title_information);
                dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, additionalArgument);
                break;
            case "Invalid link error":
                dialogTitle = errorGeneric;
                dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_invalid_link);
                break;
            case "Finger is not allowed to sign":
                dialogTitle = AppContext.mResources.getString(R.string.warning_generic);
                dialogMessage = AppContext.mResources.getString(R.string.dialog_message_finger_is_not_allowed_to_sign);
                break;
            case "Device is not allowed to sign":
            	dialogTitle = AppContext.mResources.getString(R.string.warning_generic);
                dialogMessage = AppContext.mResources.getString(R.string.dialog_message_device_is_not_allowed_to_sign);
                break;
            case "ERR_ACCESSORY_0001":
                dialogTitle = AppContext.mResources.getString(R.string.warning_generic);
                dialogMessage = AppContext.mResources.getString(R.string.dialog_message_device_not_compatible_accessory);
                break;
            case "ERR_ACCESSORY_0002":
                dialogTitle = AppContext.mResources.getString(R.string.warning_generic);
                dialogMessage = AppContext.mResources.getString(R.string.dialog_message_accessory_detached);
                break;
            default:
                // Opens authentication dialog 106 first. With a stored username the
                // wrong-credentials texts follow; without one the method returns before the
                // listener is told anything.
                if (errorCode.equals(WebServiceResult.BadPasswordException.toString())) 
                {
                	AppContext.mCurrentActivity.showDialog(106);
                	if(SOPAuthenticationHandler.sharedInstance().isUsernameAvailable())
                	{
                		dialogTitle = AppContext.mResources.getString(R.string.signonphone_dialog_title_wrong_user_credentials);
                		dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_wrong_user_credentials_without_scan_alert);
                	}
                	else
                	{
                		// without a username only the authentication dialog is shown
                		return;
                	}
                }
                else if (errorCode.equals(WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString()))
                {
                    dialogTitle = AppContext.mResources.getString(R.string.signonphone_dialog_title_wrong_user_credentials);
                    dialogMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_wrong_user_credentials_with_scan_alert);
                }
                break;
        }

        // Called for every error that gets this far, even when context is null.
        boolean eventCatched = SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult(dialogMessage);

        // A null context suppresses the dialog and the finish step, but not the listener call
        // above.
        if(context != null)
        {
            if (eventCatched == true)
            {
                if (mErrorHandler == null)
                {
                    // Created only once, so later errors from another activity still go through
                    // the handler built with the first activity.
                    mErrorHandler = new ErrorHandler(context);
                }

                mErrorHandler.handleError(new ErrorInfo(dialogTitle, dialogMessage));
            }

            // A permission activity is closed after the error whether or not the dialog was shown.
            if (context instanceof SOPPermissionActivity)
            {
                context.finish();
            }
        }
    }

    /**
     * Passes the fragment manager on to the error handler, if one exists.
     *
     * @param fragmentManager The fragment manager to use.
     */
    public void setFragmentManager(FragmentManager fragmentManager)
    {
        // Only forwards once handleError has created the handler; a call before that is ignored
        // and not remembered.
        if (mErrorHandler != null)
        {
            mErrorHandler.setFragmentManager(fragmentManager);
        }
    }
}
