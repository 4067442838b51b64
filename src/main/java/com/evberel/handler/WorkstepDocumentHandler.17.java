package com.evberel.handler;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WorkstepDocumentHandler {
    /**
     * Shared static state. Every method here reads this document, and only the final result dialog
     * checks it for null, so it must be set before any save is started.
     */
    public static WorkstepDocument mWorkstepDocument;

    static final String WORKSTEP_TAG = "Workstep";
    static final String CONTROL_TAG = "SIGNificantControl";
    static final String FOLDER_KEY = "folder";

    static final String BULKLOADING_KEY = "Bulkloading";

    private static int controlFlowCounter = 1;
    private static int controlFlowState;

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

}
