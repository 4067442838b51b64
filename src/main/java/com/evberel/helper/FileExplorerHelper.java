/*
 * Gates a PDF file picker behind storage permission, starts it, and turns the picked files into ad
 * hoc workstep creation. executeFileExplorer either asks for the missing permission or calls
 * launchFileExplorer, which saves the open document and then either opens a ready private-app-dir
 * path directly or starts an ACTION_GET_CONTENT picker with request code 16. The hosting activity
 * must forward its results to onActivityResult, which loads the returned files under the
 * max-file-size preference and clears the launching flag. State shared across these calls is the
 * singleton, the launching flag and the global AppMembers.sIntentIsRunning flag.
 */
package com.evberel.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.evberel.enums.EditMode;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Helper class to provide the File Chooser Intent and handle the result of it.
 *
 */
public class FileExplorerHelper
{
    /**
     * Created on the first getInstance call and reused afterwards, so the launching flag is kept
     * across calls.
     */
    private static FileExplorerHelper instance;

    /**
     * True from the start of launchFileExplorer until onActivityResult handles request code 16 or
     * the launch returns early.
     */
    private boolean launching = false;

    @SuppressLint("InlinedApi")
    public static FileExplorerHelper getInstance()
    {
        if(instance == null)
        {
            instance = new FileExplorerHelper();
        }
        return instance;
    }

    public void executeFileExplorer()
    {
        // Without storage permission the picker is never started here; the user has to call this
        // again after granting.
        if(!PermissionsHandler.sharedInstance().hasStoragePermission(AppContext.mContext, true))
        {
            // Where all-files access is needed, that request replaces the read-external-storage
            // request below.
            if(PermissionsHandler.sharedInstance().needsAllFileAccessPermission())
            {
                PermissionsHandler.sharedInstance().requestAllFilesAccessPermission(true);
            }
            else
            {
                PermissionState permissionState =
                        PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);
                // These states still allow asking for the permission again, so the request is
                // repeated.
                if(permissionState == PermissionState.DENIED_ONE_TIME ||
                        permissionState == PermissionState.NOT_ASKED ||
                        permissionState == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
                {
                    PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext);
                }
                else if(permissionState == PermissionState.DENIED_ALWAYS)
                {
                    // For DENIED_ALWAYS a dialog is shown instead of a request; any state not
                    // listed here leads to no action.
                    AppContext.mCurrentActivity.showDialog(118);
                }
            }
        }
        else
        {
            launchFileExplorer();
        }
    }

    private void launchFileExplorer()
    {
        // Blocks a second launch until onActivityResult sees request code 16 and clears the flag,
        // or until this call ends without starting the picker.
        if(launching)
        {
            return;
        }
        else
        {
            launching = true;
        }

        // Editors are closed before the document is saved below, so the save sees the current
        // view.
        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

        // A non-null path means the file is already available, so the picker is skipped and the
        // flag is released at once.
        String privateAppDirPath = SdkManager.sharedInstance().onStartOpenFileIntent();
        // Save the currently open WorkstepDocument before choosing a file
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (workstepDocument != null) {
            // Stores the current page of the open document so nothing is lost while another file
            // is chosen.
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
        }
        // If there is a private app dir path, the file can be opened directly
        if (privateAppDirPath != null)
        {
            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(privateAppDirPath, null, null);
            launching = false;
            return;
        }

        // sIntentIsRunning is a global flag that is set here and cleared in this class only when
        // the picker fails to start.
        if (!AppMembers.sIntentIsRunning) {
            AppMembers.sIntentIsRunning = true;

            /* Start in the public signature data folder of the device */
            File mPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FileHandler.sPublicsigdatafolder);
            // When the public signature data folder does not exist, the picker's start location
            // falls back to the app's external files directory.
            if (!mPath.exists()) {
                /* Fall back to the external files directory of the application */
                mPath = new File(AppContext.mContext.getExternalFilesDir(null).toString());
            }

            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Multiple selection is only offered to the client app when the ad hoc envelope
                // preference is on, using the resource default if unset.
                boolean allowMultiple = AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation),
                        AppContext.mResources.getBoolean(R.bool.pref_default_allow_adhoc_envelope_creation));
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                // The folder path is passed as the data hint and the MIME type limits the picker
                // to PDFs.
                intent.setDataAndType(Uri.parse(mPath.getAbsolutePath()), "application/pdf");
                // Request code 16 must match the check in onActivityResult, or the launching flag
                // is never cleared.
                AppContext.mCurrentActivity.startActivityForResult(intent, 16);
            } catch (Exception ex) {
                SIGNificantLog.w("FileExplorerHelper", "failed to start file explorer", ex);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
                AppMembers.sIntentIsRunning = false;
                launching = false;
            }
        } else {
            launching = false;
        }
    }

    /**
     * Results with any other request code are ignored and leave the launching flag untouched.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // file browser activity finished
        if (requestCode == 16) {

            if (resultCode == Activity.RESULT_OK) {

                // Read before the try block so the catch can put the same limit into the file-size
                // dialog.
                int maxFileSize = Integer.valueOf(AppContext.mPreferences.getString(
                        AppContext.mResources.getString(R.string.pref_key_max_file_size),
                        AppContext.mResources.getString(R.string.pref_default_max_file_size)));

                // get the file path from the returned data
                try {
                    // multiple files
                    if (data.getClipData() != null) {
                        // Each clip item is wrapped in its own Intent because
                        // loadFileFromLocalSystem reads the single data Uri; one failing item
                        // aborts the whole batch into the catch.
                        ArrayList<String> fileArrayList = new ArrayList<String>();
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Intent clipIntent = new Intent();
                            clipIntent.setData(data.getClipData().getItemAt(i).getUri());
                            fileArrayList.add(FileHandler.loadFileFromLocalSystem(clipIntent, null, maxFileSize).getAbsolutePath());
                        }
                        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(fileArrayList, null, null);
                    }
                    // single file
                    else {
                        String receivedPath = data.getData().getPath();
                        // "/document/primary:" is exactly 18 characters, so this checks the path
                        // prefix; e.g. "/document/primary:Download/a.pdf" becomes
                        // "/storage/emulated/0/Download/a.pdf" without copying or size checks.
                        if (data.getDataString().contains("content://com.android") && receivedPath.length() > 18 && receivedPath.substring(0, 18).contains("/document/primary:")) {
                            SIGNificantLog.d("Significant", "Load single file from local storage. Received path: " + data.getData().getPath());
                            WorkstepDocumentHandler.prepareAdhocWorkstepCreation("/storage/emulated/0/" + receivedPath.substring(18), null, null);
                        } else {
                            SIGNificantLog.d("Significant", "Load single file from external storage. data: " + data);
                            // Other single results go through loadFileFromLocalSystem, which
                            // applies maxFileSize.
                            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(FileHandler.loadFileFromLocalSystem(data, null, maxFileSize).getAbsolutePath(), null, null);
                        }
                    }
                } catch (Exception e) {
                    // If the file is too large, show the maximum allowed file size.
                    if (e.getMessage() != null && e.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString())) {
                        // The size error is recognised by an exception message equal to the
                        // FILE_SIZE_EXCEEDED name; any other failure shows the cannot-be-loaded
                        // dialog.
                        Bundle params = new Bundle();
                        params.putInt("DialogParameter_MaxFileSize", maxFileSize);
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, params);
                    } else {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SIGNificantLog.i("Significant", "onActivityResult-FileExplorerHelper, Activity.RESULT_CANCELED");
            }
            // Cleared for every result code of this request, including codes that are neither OK
            // nor canceled.
            launching = false;
        }
    }
}
