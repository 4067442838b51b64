/*
 * Turns an ErrorResult's error code into a GenericSimpleDialog and shows it through the held
 * FragmentManager, keeping the result's message for getLastErrorMessage. The constructor takes the
 * activity's support fragment manager, and setFragmentManager swaps it for later calls. Codes
 * about a bio user or a profile pass that id to the dialog in a Bundle, while unrecognised codes
 * pass the raw code and message instead.
 */
package com.evberel.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.result.ErrorResult;

public class ErrorHandler {

    private FragmentManager fragmentManager;
    private FragmentActivity activity;
    /**
     * Message of the latest non-null result; it stays null until handleError first gets a result.
     */
    private String lastErrorMessage;

    public ErrorHandler(FragmentActivity activity) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * A null result is ignored, so no dialog appears and the last message is unchanged; a non-null
     * result must carry a non-null error code, since equals is called on it.
     */
    protected void handleError(ErrorResult result, String bioUser, String profileId) {
        if (result != null) {
            lastErrorMessage = result.getErrorMessage();

            GenericSimpleDialog genericDialog;
            String error = result.getError();
            result.getError();
            if (error.equals("DeviceProfileAlreadyEnrolled")) {
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_ALREADY_ENROLLED);
            } else if (error.equals("BioUserUnknown")) {
                Bundle args = new Bundle();
                args.putString("BIOUSER_UNKNOWN_BIOUSER", bioUser);
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_UNKNOWN, args);
            } else if (error.equals("EncryptedSignatureDataDecryptionFailed")) {
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.SIGNATURE_DECYPTION_FAILD);
            } else if (error.equals("Network_Generic_Error")) {
                // The dialog depends on current connectivity: with no active network or a
                // disconnected one, the generic network dialog is shown; otherwise the
                // malformed-URL dialog is shown.
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo _netInfo = cm.getActiveNetworkInfo();
                if (_netInfo == null || (!_netInfo.isConnected())) {
                    genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                } else {

                    genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MALFORMED_URL);
                }
            } else if (error.equals("MalformedURLError")) {
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MALFORMED_URL);
            } else if (error.equals("WebService_Generic_Error")) {
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.ENROL_GENERIC_ERROR);
            } else if (error.equals("ProfileUnknown")) {
                Bundle args = new Bundle();
                args.putString("PROFILE_UNKNOWN_PROFILE", profileId);
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_UNKNOWN, args);
            } else if (error.equals("NoProfileToCompare")) {
                // A non-empty profile id, for example "p1", yields the inactive-profile dialog
                // naming it; a null or empty id yields the no-profile dialog.
                if (profileId != null && profileId.length() > 0) {
                    Bundle args = new Bundle();
                    args.putString("PROFILE_INACTIVE_PROFILE", profileId);
                    genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, args);
                } else {
                    genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NO_PROFILE_TO_COMPARE);
                }
            } else if (error.equals("BioUserInactive")) {
                Bundle args = new Bundle();
                args.putString("BIOUSER_INACTIVE_BIOUSER", bioUser);
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_INACTIVE, args);
            } else if (error.equals("SignaturePlausibilityCheckFailed")) {
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_SIGNATURE);
            } else {
                // Any unrecognised code falls through to a dialog that shows the code as its title
                // and the server message as its body.
                Bundle args = new Bundle();
                args.putString("UNKNOWN_ERROR_TITLE", result.getError());
                args.putString("UNKNOWN_ERROR_MESSAGE", result.getErrorMessage());
                genericDialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.UNKNOWN_ERROR, args);
            }
            // Every dialog uses the same tag, whichever error code led to it.
            genericDialog.show(fragmentManager.beginTransaction(), "Generic_Error");
        }
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Replaces the manager that later dialogs are shown through.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
