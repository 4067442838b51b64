/*
 * Gathers a file or photo from the camera, the gallery, the system file picker or a caller-given
 * path and adds it to the loaded workstep, either as a file attachment or as a new page appended
 * to a document reference. The entry points check the workstep policy and store the pending choice
 * in static fields: tempAttachmentId, mTempFile, mChosenAttachmentMode and mTempDocRefNumber.
 * onActivityResult, loadFileFromLocalSystem and processImageFromIntent read those fields later, so
 * they must be set before the picker or camera result arrives. Images are decoded, scaled, rotated
 * by their EXIF orientation and re-encoded as JPEG. handleAddAttachment or handleAppendDocument
 * then chooses between a standalone PDF edit on a worker thread, a local offline update of the
 * workstep, or an asynchronous web-service upload. The remaining methods open or download existing
 * attachments and carry the pending state across activity recreation.
 */
package com.evberel.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Every member is static, so the singleton from sharedInstance holds no state of its own. All
 * pending-attachment state is in the static fields below and is shared by every caller and every
 * activity that uses this handler.
 */
public class AttachAndAppendHandler {
    /**
     * Created lazily by sharedInstance and set back to null by onDestroy; nothing else in this
     * class reads it.
     */
    private static AttachAndAppendHandler instance = null;

    /**
     * Holds either the id of the task being fulfilled or "adhoc_" plus the current milliseconds
     * for an attachment not tied to a task. The "adhoc_" prefix is checked throughout to decide
     * whether to ask the user for the mode or the document reference. Offline request data
     * replaces an adhoc id with an empty string.
     */
    private static String tempAttachmentId;
    /**
     * One-based document reference used when no task supplies one. Set by taskClicked (default 1),
     * addPictureAsNewPage and the state-restore methods, and read by processImageFromIntent and
     * uploadAttachment as the fallback doc ref.
     */
    public static int mTempDocRefNumber = 1;

    /**
     * Only written here (restore, addPictureAsNewPage); the branches in this class are driven by
     * the AttachType parameters passed along, not by this field.
     */
    public static AttachType mChosenAttachmentType = AttachType.CAMERA;
    /**
     * Decides in processImageFromIntent whether an image goes out as AddAttachment or
     * AppendDocument, and in sendAppendDocument which progress texts are shown. Task ids override
     * it from the task type.
     */
    public static AttachMode mChosenAttachmentMode = AttachMode.asNewPage;

    /**
     * Local copy of the picked, captured or given file. It is deleted before a new pick starts and
     * after the photo is decoded. handleAddAttachment and sendAppendDocument re-point it at the
     * workstep temp file they write.
     */
    public static File mTempFile = null;

    /**
     * Name set by addAttachment in asFile mode. uploadAttachment uses it once instead of the temp
     * file's own name and then clears it, so a later upload falls back to mTempFile's name.
     */
    private static String pendingAttachmentName = null;

    private AttachAndAppendHandler() {

    }

    public static AttachAndAppendHandler sharedInstance() {
        if (instance == null) {
            instance = new AttachAndAppendHandler();
        }
        return instance;
    }

    public static String getTempAttachmentId() {
        return tempAttachmentId;
    }

    /**
     * Needs a loaded workstep, a current page index of 0 or more, and either the add-attachment or
     * the append-document permission. A null path makes startWorkstepImageIntent launch the
     * camera, and -1 means no document reference was given.
     */
    public static void openCamera() {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
            if (isAttachmentAllowed()) {
                startWorkstepImageIntent(null, null, AttachType.CAMERA, -1);
            }
        }
    }

    /**
     * A non-empty filePath skips the gallery picker and loads that file directly. A null or empty
     * path opens the picker.
     */
    public static void openGallery(String filePath) {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
            if (isAttachmentAllowed()) {
                startWorkstepImageIntent(null, filePath, AttachType.GALLERY, -1);
            }
        }
    }

    /**
     * Unlike openCamera and openGallery, this needs the add-attachment permission itself; the
     * append-document permission alone is not enough.
     */
    public static void openFile(String filePath, final int docRefNumber, final boolean allowImages, String taskId) {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
            if (isAddAttachmentAllowed()) {
                startWorkstepFileIntent(taskId, filePath, docRefNumber, allowImages);
            }
        }
    }

    /**
     * Does not stop when attaching is disallowed. It passes the AddAttachment policy flag to
     * dialog 83 in the bundle so the dialog can act on it.
     */
    public static void createAttachment() { // for adhoc attachments
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
            Bundle b = new Bundle();
            boolean attachmentAllowed = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
                    .get(CurrentPossibleActionTypes.AddAttachment).booleanValue();
            b.putBoolean("attachmentAllowed", attachmentAllowed);
            AppContext.mCurrentActivity.showDialog(83, b);
        }
    }

    /**
     * Entry point for an SDK caller. It validates the path, document, doc ref and optional task,
     * then routes to file attach or page append. Every failed check throws, so nothing is queued
     * on bad input.
     */
    public static void addAttachment(String filePath, String attachmentName, AttachMode mode, int docRefNumber, final boolean showErrorDialog, String taskId) throws Exception {
        String dataPath = AppContext.mContext.getFilesDir().toString();
        // The allowed root is the parent of the app's files directory, taken up to its last slash.
        // For example, "/a/b/files" gives "/a/b". The check below is a plain string-prefix test.
        String secureFilePath = dataPath.substring(0, dataPath.lastIndexOf("/"));

        // throwAddAttachmentError always throws, so each failed check ends the method here and the
        // later checks are skipped.
        if (filePath == null || filePath.isEmpty() || !filePath.startsWith(secureFilePath)) {
            throwAddAttachmentError("The specified file must be in: " + secureFilePath);
        }

        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (workstepDocument == null) {
            throwAddAttachmentError("No workstep document is given");
        }
        else if (docRefNumber > workstepDocument.getEnvelopeCount() || docRefNumber <= 0) {
            String errorText = "Invalid docRefNumber entered.\nUsed: " + docRefNumber + "\nAvailable between 1 and " + WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeCount();
            throwAddAttachmentError(errorText);
        }
        else if (!(new File(filePath).exists())) {
            throwAddAttachmentError("No file under the filepath " + filePath + " found.");
        }
        else if (AppMembers.sDocumentView == null) {
            throwAddAttachmentError("Document view is null");
        }
        // A task id must name an existing task whose type matches the mode (AddAttachment for
        // asFile, AppendPages for asNewPage). The task must not be completed, must be enabled and
        // must carry the same doc ref. The loop stops at the first task with that id.
        if (taskId != null) {
            boolean taskIdExists = false;
            for (Task task : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                if (task.mID.equals(taskId)) {
                    taskIdExists = true;
                    if (mode.equals(AttachMode.asFile) && !task.mType.equals(TaskType.AddAttachment)) {
                        throw new Exception("The configured taskId does NOT belong to any addAttachment task!");
                    }
                    if (mode.equals(AttachMode.asNewPage) && !task.mType.equals(TaskType.AppendPages)) {
                        throw new Exception("The configured taskId does NOT belong to any appendPages task!");
                    }
                    if (task.isCompleted()) {
                        throw new Exception("Task is already completed!");
                    }
                    if (!task.mIsEnabled) {
                        throw new Exception("Task is not enabled!");
                    }
                    if (task.getDocRefNumber() != docRefNumber) {
                        throw new Exception("The configured docRefNumber does not match the docRefNumber of the task");
                    }
                    break;
                }
            }
            if (!taskIdExists) {
                throw new Exception("TaskId does not exist for current workstep");
            }
        }
        // The progress dialog is removed in the finally block, so it also closes when the
        // conversion throws.
        showProgressDialog(AppContext.mResources.getString(R.string.progressDialogConvertTitle), AppContext.mResources.getString(R.string.progressDialogConvertMessage));
        try {
            if (mode == AttachMode.asFile) {
                pendingAttachmentName = attachmentName;
                // With a non-empty path, openFile goes straight to loadFileFromLocalSystem with
                // allowImages true. An image is then attached as a file rather than triggering the
                // mode dialog. openFile re-checks the workstep, the current page and the add
                // permission.
                openFile(filePath, docRefNumber, true, taskId);
            } else if (mode == AttachMode.asNewPage) {
                // Without the append-document permission nothing happens here and no exception is
                // raised. The taskId is passed as addPictureAsNewPage's attachmentName, which
                // becomes tempAttachmentId there.
                if (isAppendDocumentAllowed()) {
                    addPictureAsNewPage(filePath, docRefNumber, showErrorDialog, taskId);
                }
            }
        }
        finally {
            removeProgressDialog();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads such as the upload thread in
     * loadFileFromLocalSystem. Dialog id 55 is the one removeProgressDialog and the standalone
     * paths later remove. It is a non-cancelable spinner.
     */
    public static void showProgressDialog(String title, String message) {
        if (AppContext.mCurrentActivity != null) {
            final Bundle b = new Bundle();
            b.putString("progress_dialog_title", title);
            b.putString("progress_dialog_message", message);
            b.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
            b.putBoolean("progress_dialog_cancelable", false);
            AppContext.mCurrentActivity.runOnUiThread(() -> AppContext.mCurrentActivity.showDialog(55, b));
        }
    }

    /**
     * Posts the removal to the UI thread, so callers on any thread can close the dialog that
     * showProgressDialog opened.
     */
    public static void removeProgressDialog() {
        Activity tempActivity = AppContext.mCurrentActivity;
        if (tempActivity != null) {
            tempActivity.runOnUiThread(() -> AppContext.mCurrentActivity.removeDialog(55));
        }
    }

    /**
     * True when either policy action is currently possible. Used as the gate for camera and
     * gallery, which can end in either mode.
     */
    private static boolean isAttachmentAllowed() {
        return isAddAttachmentAllowed() || isAppendDocumentAllowed();
    }

    /**
     * Reads the AddAttachment flag from the current possible actions of the workstep policy. It is
     * false when no workstep is loaded.
     */
    private static boolean isAddAttachmentAllowed() {
        return WorkstepDocumentHandler.mWorkstepDocument != null &&
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment).booleanValue();
    }

    /**
     * Same as isAddAttachmentAllowed, but for the AppendDocument action.
     */
    private static boolean isAppendDocumentAllowed() {
        return WorkstepDocumentHandler.mWorkstepDocument != null &&
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AppendDocument).booleanValue();
    }

    /**
     * Logs with a fresh Exception to record the stack, then throws a plain Exception with the same
     * text. It never returns normally.
     */
    private static void throwAddAttachmentError(String message) throws Exception {
        SIGNificantLog.e("SDK-addAttachment\n" + message, new Exception());
        throw new Exception(message);
    }

    /**
     * Only RESULT_OK with request codes 5, 3 and 6 does work; these are the codes the start
     * methods in this class pass. Other codes are ignored. A cancel resets both autostepping flags
     * and moves autostepping on.
     */
    @SuppressWarnings("deprecation")
    public static void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5: // picture from gallery
                    // The gallery result is passed as AttachType.CAMERA. loadFileFromLocalSystem
                    // only tells FILE from everything else, so this takes the same image branch
                    // GALLERY would.
                    loadFileFromLocalSystem(data, null, AttachType.CAMERA, -1, false);
                    break;
                case 3: // picture from camera
                    // Nothing reads the intent extra. The full photo is taken from mTempFile,
                    // which was prepared for the capture intent before launch.
                    if (data != null && data.hasExtra("data")) { // in extras["data"] ist nur ein thumbnail!
                        SIGNificantLog.d("thumbnail von der kamera!");
                    }
                    // Both flags default to true when no workstep is loaded. An adhoc photo then
                    // goes to dialog 84 instead of being processed, and mTempFile and
                    // tempAttachmentId stay pending.
                    boolean addAllowed = true;
                    boolean appendAllowed = true;

                    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                    if (workstepDocument != null) {
                        addAllowed = isAddAttachmentAllowed();
                        appendAllowed = isAppendDocumentAllowed();
                    }
                    if (addAllowed && appendAllowed && tempAttachmentId.startsWith("adhoc_")) {
                        AppContext.mCurrentActivity.showDialog(84);
                    } else {
                        // When only one action is allowed for an adhoc id, the mode is forced:
                        // asFile if adding is allowed, otherwise asNewPage. For a task id the mode
                        // is left as is and later taken from the task type.
                        if (tempAttachmentId.startsWith("adhoc_")) {
                            mChosenAttachmentMode = addAllowed ? AttachMode.asFile : AttachMode.asNewPage;
                        }
                        try {
                            // A processing failure shows the can't-load dialog, and the finally
                            // block removes the progress dialog on both paths.
                            showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle), AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                            processImageFromIntent(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
                        } finally {
                            removeProgressDialog();
                        }
                    }
                    break;
                case 6: // general file from the local system
                    loadFileFromLocalSystem(data, null, AttachType.FILE, -1, false);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    }

    // this is called from DocumentViewActivity
    // AttachmentType is set either in onActivityResult for TAKE_PICTURE_AS_NEW_ATTACHMENT
    // or in AttachmentChooserDialog
    @SuppressLint("InlinedApi")
    public static void startWorkstepFileIntent(String taskId, String filePath, int docRefNumber, boolean allowImages) {
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        // make sure a workstep was loaded!!! As a protection, as pressing the attachment button is possible, even if the loading of the workstep crashed
        if (workstepDocument == null || workstepDocument.getWorkstepId() == null ||
                workstepDocument.mWorkstepInfo == null
                || AppMembers.sDocumentView.mBitmapRefVector == null || AppMembers.sDocumentView.mBitmapRefVector.size() <= 0) {
            return;
        }
        // Maps the view's current index to its doc ref and page and persists that page's state
        // before anything new is added.
        SIGNificantDataPair<Integer, Integer> docNPageNr = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, docNPageNr.getValue(), docNPageNr.getKey());
        if (mTempFile != null && mTempFile.exists()) {
            mTempFile.delete();
        }
        // A null task id gets a fresh "adhoc_" plus milliseconds id, for example "adhoc_123". The
        // rest of the flow reads this prefix to treat the attachment as not tied to a task.
        tempAttachmentId = taskId == null ? ("adhoc_" + Long.toString(System.currentTimeMillis())) : taskId;
        if (filePath != null && !filePath.equals("")) {
            loadFileFromLocalSystem(null, filePath, AttachType.FILE, docRefNumber, allowImages);
            return;
        }
        // The flag is set before launching so a repeated tap does not start a second picker while
        // one is open.
        if (!AppMembers.sIntentIsRunning) {
            AppMembers.sIntentIsRunning = true;
            // Open File Explorer
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Single selection and any MIME type, so every kind of file can be picked.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                intent.setType("*/*");

                AppContext.mCurrentActivity.startActivityForResult(intent, 6);
            } catch (Exception e) {
                SIGNificantLog.w("AttachAndAppendHandler", "failed to start file explorer", e);
                DialogHandler.getInstance().showGenericDialog(DialogType.GENERIC_ERROR_SIMPLIFIED);
            }
        }
    }

    /**
     * Same guard and preparation as startWorkstepFileIntent, but it launches the camera (request
     * code 3) or the image gallery (request code 5). It loads the file directly when a path is
     * given.
     */
    public static void startWorkstepImageIntent(String taskId, String filePath, AttachType attachmentType, int docRefNumber) {

        // A device without a camera gets a dialog and none of the state below changes.
        if (attachmentType == AttachType.CAMERA && !AppContext.mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            DialogHandler.getInstance().showGenericDialog(DialogType.NO_CAMERA_AVAILABLE);
        } else {
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            // make sure a workstep was loaded!!! As a protection, as pressing the attachment button is possible, even if the loading of the workstep crashed
            if (workstepDocument == null || workstepDocument.getWorkstepId() == null ||
                    workstepDocument.mWorkstepInfo == null
                    || AppMembers.sDocumentView.mBitmapRefVector == null || AppMembers.sDocumentView.mBitmapRefVector.size() <= 0) {
                return;
            }
            SIGNificantDataPair<Integer, Integer> docNPageNr = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, docNPageNr.getValue(), docNPageNr.getKey());
            if (mTempFile != null && mTempFile.exists()) {
                mTempFile.delete();
            }

            if (taskId == null) {
                taskId = "adhoc_" + Long.toString(System.currentTimeMillis());
            }
            tempAttachmentId = taskId;

            if (filePath != null && !filePath.equals("")) {
                loadFileFromLocalSystem(null, filePath, attachmentType, docRefNumber, false);
                return;
            }

            if (attachmentType == AttachType.CAMERA) {
                // Check if an Activity is running and prevent StartActivityForResult to be started a second time
                if (!AppMembers.sIntentIsRunning) {
                    AppMembers.sIntentIsRunning = true;

                    // launch cameraActivity
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The capture file is named from the id, for example "adhoc_123_photo.jpg" or
                    // "<taskId>_photo.jpg".
                    String fileName = taskId + "_photo.jpg";
                    // mTempFile is assigned before the permission check, so its name is fixed
                    // before the capture result returns as code 3.
                    mTempFile = SIGNificantFileProvider.prepareIntentForReceivedFile(intent, fileName);

                    try {
                        // If the permission is not granted yet, nothing is launched. Only a
                        // permanently denied state shows dialog 117.
                        boolean cameraPermissionGranted = PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, false);

                        if (!cameraPermissionGranted) {
                            if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                                AppContext.mCurrentActivity.showDialog(117);
                            }
                            return;
                        }

                        AppContext.mCurrentActivity.startActivityForResult(intent, 3);
                    } catch (ActivityNotFoundException anf) {
                        // Clearing the flag here lets a later tap try again after no camera app
                        // was found.
                        AppMembers.sIntentIsRunning = false;
                        DialogHandler.getInstance().showGenericDialog(DialogType.NO_CAMERA_AVAILABLE);
                    }
                }
            } else if (attachmentType == AttachType.GALLERY) {
                // Check if an Activity is running and prevent StartActivityForResult to be started a second time
                if (!AppMembers.sIntentIsRunning) {
                    AppMembers.sIntentIsRunning = true;

                    // Open Image Gallery
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    AppContext.mCurrentActivity.startActivityForResult(intent, 5);
                }
            }
        }
    }

    /**
     * Appends the image at fullPath as a new page in doc ref docRefNumber. It sets the pending
     * state directly instead of going through a picker, then runs processImageFromIntent with
     * addingFromContextMenu true so this doc ref is not replaced by the document's current one.
     */
    public static void addPictureAsNewPage(String fullPath, int docRefNumber, boolean showErrorDialog, String attachmentName) throws Exception {
        String fotoSize = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_max_attachment_size), AppContext.mResources.getString(R.string.pref_default_max_attachment_size));
        // The size preference is stored as a string. It is parsed outside the try, so a
        // non-numeric value throws NumberFormatException without any dialog.
        int maxAttachmentSize = Integer.valueOf(fotoSize);
        try {
            mTempFile = FileHandler.loadFileFromLocalSystem(null, fullPath, maxAttachmentSize);
            mChosenAttachmentMode = AttachMode.asNewPage;
            mChosenAttachmentType = AttachType.GALLERY;
            tempAttachmentId = (attachmentName == null) ? ("adhoc_" + Long.toString(System.currentTimeMillis())) : attachmentName;
            mTempDocRefNumber = docRefNumber;
            // The fields set just before are what processImageFromIntent reads. For a non-adhoc
            // id, the task's own type and doc ref win over the values set here.
            processImageFromIntent(true);
        } catch (ImageProcessingException e) {
            e.printStackTrace();
            throw new Exception("Add picture as new page failed.", e);
        } catch (Exception e) {
            // Any other failure shows a dialog only when showErrorDialog is set, then is logged
            // and wrapped. The caller sees the same message on both catch paths.
            if (showErrorDialog)
            {
                if (e.getMessage() != null) {
                    // Oversize is detected by an exception message equal to FILE_SIZE_EXCEEDED's
                    // string form. The configured limit goes to that dialog in the bundle.
                    if (e.getMessage().equals(DialogType.FILE_SIZE_EXCEEDED.toString())) {
                        Bundle args = new Bundle();
                        args.putInt("DialogParameter_MaxFileSize", maxAttachmentSize);
                        DialogHandler.getInstance().showGenericDialog(DialogType.FILE_SIZE_EXCEEDED, args);
                    } else {
                        DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
                    }
                } else {
                    DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
                }
            }
            SIGNificantLog.d("Add picture as new page failed.\nException: " + e.getMessage());
            throw new Exception("Add picture as new page failed.", e);
        }
    }

    /**
     * Loads the file from the intent or from the path into mTempFile, within the size limit. FILE
     * type uploads it as an attachment on a worker thread. Any other type goes through the image
     * path like a camera result. showImages true attaches an image as a plain file.
     */
    public static void loadFileFromLocalSystem(Intent data, String path, AttachType attachType, final int docRefNumber, boolean showImages) {
        String fotoSize = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_max_attachment_size), AppContext.mResources.getString(R.string.pref_default_max_attachment_size));
        int maxAttachmentSize = Integer.valueOf(fotoSize);
        try {
            mTempFile = FileHandler.loadFileFromLocalSystem(data, path, maxAttachmentSize);
            if (attachType == AttachType.FILE) {
                // An image picked as an adhoc file with showImages false goes to dialog 84 instead
                // of being uploaded. A task id, a non-image file or showImages true continues to
                // the upload.
                if (!showImages && FileHandler.isFileAnImage(mTempFile.getAbsolutePath()) && tempAttachmentId.startsWith("adhoc_")) {
                    AppContext.mCurrentActivity.showDialog(84);

                } else {
                    mChosenAttachmentMode = AttachMode.asFile;

                    // The upload runs on a new thread, and showProgressDialog and
                    // removeProgressDialog post to the UI thread. Failures inside are only logged.
                    new Thread(() -> {
                        try {
                            showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle), AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                            // The extension is taken from mTempFile's path and passed on as the
                            // attachment's file extension.
                            uploadAttachment(FileHandler.getFileExtensionFromUrl(mTempFile.getAbsolutePath()), docRefNumber, WorkstepDocumentHandler.mWorkstepDocument);

                        } catch (Exception e) {
                            SIGNificantLog.w("AttachAndAppendHandler", "failed to process attachment", e);
                        } finally {
                            removeProgressDialog();
                        }
                    }).start();
                }
            } else {
                // Same mode decision as the camera branch of onActivityResult, for gallery images
                // and images loaded by path.
                boolean addAllowed = true;
                boolean appendAllowed = true;

                WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                if (workstepDocument != null) {
                    addAllowed = isAddAttachmentAllowed();
                    appendAllowed = isAppendDocumentAllowed();
                }
                if (addAllowed && appendAllowed && tempAttachmentId.startsWith("adhoc_")) {
                    AppContext.mCurrentActivity.showDialog(84);
                } else {
                    if (tempAttachmentId.startsWith("adhoc_")) {
                        mChosenAttachmentMode = addAllowed ? AttachMode.asFile : AttachMode.asNewPage;
                    }
                    try {
                        showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle), AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                        processImageFromIntent(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
                    } finally {
                        removeProgressDialog();
                    }
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                if (e.getMessage().equals(DialogType.FILE_SIZE_EXCEEDED.toString())) {
                    Bundle args = new Bundle();
                    args.putInt("DialogParameter_MaxFileSize", maxAttachmentSize);
                    DialogHandler.getInstance().showGenericDialog(DialogType.FILE_SIZE_EXCEEDED, args);
                } else {
                    DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
                }
            } else {
                DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
            }
        }
    }

    /**
     * Reads mTempFile into an AddAttachmentToWorkstepDocument_v4 request and settles its doc ref.
     * It then sends the request or lets the user choose the doc ref first. Nothing happens when
     * mTempFile is missing.
     */
    private static void uploadAttachment(String fileExtension, int docRefNumber, WorkstepDocument workstepDocument) throws Exception {
        if (mTempFile != null && mTempFile.exists()) {
            String selectedImagePath = mTempFile.getName();
            // pendingAttachmentName is consumed once and cleared, so only the upload started by
            // addAttachment gets the caller's name.
            if (pendingAttachmentName != null) {
                selectedImagePath = pendingAttachmentName;
                pendingAttachmentName = null;
            }

            if (selectedImagePath == null) {
                return;
            }

            // Any earlier async web-service task held by DocumentImage is taken down before a new
            // request is built.
            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

            // load tempfile
            byte[] bytes = null;
            try {
                bytes = FileHandler.readFile(mTempFile);
            } catch (IOException e) {
                SIGNificantLog.e("Significant", "processAttachmentFileFromIntent, IOException, readFile failed", e);
                throw e;
            }

            WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
            workstepWebserviceRequestData.mAttachmentbytes = bytes;
            workstepWebserviceRequestData.mAttachmentFilename = selectedImagePath;
            workstepWebserviceRequestData.mAttachmentFileExtension = fileExtension;
            workstepWebserviceRequestData.mAttachmentId = tempAttachmentId;
            workstepWebserviceRequestData.mLocalTimeInUtc = new Date();
            // The picker paths pass -1, so the doc ref is only set here for a positive number and
            // otherwise filled in below.
            if (docRefNumber > 0) {
                workstepWebserviceRequestData.mDocRefNumber = docRefNumber;
            }

            // This is the negation of the preference. The chooser dialog is used when the
            // preference is false, and the document's own doc ref is used when it is true.
            boolean useCurrentDocRef = !AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_currentDocRef_for_appendAttach), AppContext.mResources.getBoolean(R.bool.pref_default_use_currentDocRef_for_appendAttach));

            // The condition reduces to: a non-null id that is not adhoc, or no document, or a
            // document without envelopes. Such requests go straight out with mTempDocRefNumber as
            // the fallback. An adhoc id with envelopes either opens DocRefChooserDialog or takes
            // workstepDocument.mDocRefNumber.
            if (tempAttachmentId != null && (tempAttachmentId == null || !tempAttachmentId.startsWith("adhoc_") || workstepDocument == null || !workstepDocument.hasEnvelopes())) {
                if (docRefNumber <= 0) {
                    workstepWebserviceRequestData.mDocRefNumber = mTempDocRefNumber;
                }
                handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
            } else if (useCurrentDocRef) {
                DocRefChooserDialog alert = DocRefChooserDialog.newInstance(workstepWebserviceRequestData);
                alert.show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
            } else {
                if (docRefNumber <= 0) {
                    workstepWebserviceRequestData.mDocRefNumber = workstepDocument.mDocRefNumber;
                }
                handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
            }
        }
    }

    /**
     * Sends a file attachment in one of three ways. The standalone app edits the PDF, offline or
     * syncable documents are updated locally, and otherwise the bytes are written to the workstep
     * temp file and an async AddAttachment call is started. Null request data is ignored.
     */
    public static void handleAddAttachment(WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument) throws Exception {
        if (workstepWebserviceRequestData == null) return;

        // The view's text annotations go with the request, so every path below can apply them
        // together with the attachment.
        workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

        if (AppContext.isStandaloneApp()) {
            standaloneFileAttach(workstepWebserviceRequestData, workstepWebserviceRequestData.mAttachmentFileExtension);
            return;
        }

        // Locally, the text annotations are applied first and the attachment is stored after them.
        if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
            TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
            offlineFileAttach(workstepWebserviceRequestData, workstepWebserviceRequestData.mAttachmentFileExtension);
        } else {
            // Async Upload of elements
            FileOutputStream out = null;
            try {
                // The file is named from getPath4Saving2Disk plus the request's extension.
                // mTempFile is deleted afterwards and re-pointed at this copy.
                workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + workstepWebserviceRequestData.mAttachmentFileExtension);
                out = new FileOutputStream(workstepDocument.mTempFile);
                out.write(workstepWebserviceRequestData.mAttachmentbytes);
                out.flush();
                mTempFile.delete();
                mTempFile = workstepDocument.mTempFile;
            } catch (IOException e) {
                SIGNificantLog.e("Significant", "onActivityResult, IOException, konnte file nicht erzeugen!", e);
                throw e;
            } finally {
                GeneralUtils.closeQuietly(out);
            }

            // Cleared because this result comes from the server; the offline paths set it
            // themselves.
            AppMembers.sOfflineResult = null;

            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

            // Auth headers are set before they are copied into the shared web service, which is
            // then given to the new task.
            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

            TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAddAttachmentMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAddAttachmentTitle);

            ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<>();
            workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
            // Requests built in this class carry v4. Any other call value in the request sends v3.
            if (workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
                DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddAttachmentToWorkstepDocument_v4);
            } else {
                DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddAttachmentToWorkstepDocument_v3);
            }
        }
    }

    /**
     * Routes a page append to the standalone PDF edit, to a local offline append with text
     * annotations applied first, or to the server upload in sendAppendDocument. Null request data
     * is ignored.
     */
    public static void handleAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument) throws Exception {
        if (workstepWebserviceRequestData == null) return;
        workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
        if (AppContext.isStandaloneApp()) {
            standaloneAppendDocumentBitmap(workstepWebserviceRequestData);
            return;
        }
        if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
            TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
            offlineAppendDocument(workstepWebserviceRequestData, workstepDocument);
        } else {
            sendAppendDocument(workstepWebserviceRequestData, workstepDocument);
        }
        return;
    }

    /**
     * Writes the JPEG bytes to the workstep ".jpg" temp file, re-points mTempFile there, and
     * starts an async AppendDocumentToWorkstepDocument_v3 call. The progress texts depend on
     * mChosenAttachmentMode.
     */
    private static void sendAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument) throws Exception {
        // Async Upload of Elements
        FileOutputStream out = null;
        try {
            // The old mTempFile is deleted only after the bytes reached the new file. A write
            // failure is logged and rethrown to the caller.
            workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + ".jpg");
            out = new FileOutputStream(workstepDocument.mTempFile);
            out.write(workstepWebserviceRequestData.mAttachmentbytes);
            mTempFile.delete();
            mTempFile = workstepDocument.mTempFile;
        } catch (IOException e) {
            SIGNificantLog.e("Significant", "onActivityResult, IOException, konnte JPG file vom foto nicht erzeugen!", e);
            throw e;
        } finally {
            GeneralUtils.closeQuietly(out);
        }

        AppMembers.sOfflineResult = null;

        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

        TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());
        // Append progress texts are used only for asNewPage; any other or null mode shows the
        // attachment texts.
        if (mChosenAttachmentMode != null && mChosenAttachmentMode == AttachMode.asNewPage) {
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAppendMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAppendTitle);
        } else {
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAddAttachmentMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAddAttachmentTitle);
        }

        ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<>();
        workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AppendDocumentToWorkstepDocument_v3);

    }

    @SuppressLint("NewApi")
    public static void offlineAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument) {
        Bitmap fotoBitmap = null;

        // Decode the jpeg data into a bitmap
        fotoBitmap = BitmapFactory.decodeByteArray(workstepWebserviceRequestData.mAttachmentbytes, 0, workstepWebserviceRequestData.mAttachmentbytes.length);


        SIGNificantDataPair<Integer, Integer> docNPageNr = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, docNPageNr.getValue(), docNPageNr.getKey());

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decode returns no pixels and only fills outWidth and
        // outHeight. Those give the size of the blank page built below.
        options.inJustDecodeBounds = true;
        options.inMutable = true;

        Bitmap docBitmap = null;

        // appendIndex is the sum of the page counts of doc refs 1 to the target. For counts [3, 2,
        // 4] and doc ref 2 it is 5: index 4 is doc 2's last page, and the new page is inserted at
        // 5, before doc 3's first page.
        AbstractList<Integer> pcount = workstepDocument.getEnvelopePageCounts();
        int appendIndex = 0;
        for (int i = 1; i <= workstepWebserviceRequestData.mDocRefNumber; i++) {
            appendIndex += pcount.get(i - 1);
        }

        // just get one of the bitmaps for the docReference
        BitmapReference ref = workstepDocument.mBitmapRefVector.get(appendIndex - 1);

        try {
            docBitmap = BitmapFactory.decodeFile(ref.getPath2File(), options);
        } catch (OutOfMemoryError e) {
            // Out of memory only shows a dialog. The bounds decode uses little memory, and
            // outWidth and outHeight are still read below.
            DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MEMORY);
        }

        docBitmap = Bitmaps.dumpBitmap(docBitmap);

        // create a new white bitmap in the size of the document page
        Bitmap tBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
        tBitmap.eraseColor(Color.WHITE);

        // Create a canvas with which we will draw on the new bitmap
        Canvas canvas = new Canvas(tBitmap);

        Rect srcRect = new Rect(); // src
        Rect dstRect = new Rect(); // dst

        FileOutputStream out = null;
        try {
            // A JPEG copy of the photo at quality 90 is kept in the workstep temp file. A write
            // failure is only printed.
            workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + ".jpg");
            out = new FileOutputStream(WorkstepDocumentHandler.mWorkstepDocument.mTempFile);
            fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(out);
        }

        // The request DPI (96 when the request comes from processImageFromIntent) converts the
        // photo's pixel size into rounded PDF points.
        float xDPI = workstepWebserviceRequestData.mFotoXDPI;
        float yDPI = workstepWebserviceRequestData.mFotoYDPI;

        float dstwPics = Math.round(Calculate.Pixel2Points(fotoBitmap.getWidth(), xDPI));
        float dsthPics = Math.round(Calculate.Pixel2Points(fotoBitmap.getHeight(), yDPI));

        float wPics = tBitmap.getWidth(); // width of the destination bitmap
        float hPics = tBitmap.getHeight(); // height of the destination bitmap

        ArrayList<DimensionF> pSizes = workstepDocument.mWorkstepInfo.mPageSizes;
        // The page size in points is taken from the last entry of mPageSizes.
        float wPages = Math.round(pSizes.get(pSizes.size() - 1).getWidth()); // width of the appended document in the PDF document
        float hPages = Math.round(pSizes.get(pSizes.size() - 1).getHeight()); // height of the appended document in the PDF document

        // ist das foto gr\u00f6\u00dfer als die seite?
        if (dstwPics > wPages || dsthPics > hPages) {
            SIGNificantLog.d("DocumentImage, offlineAppendDocument, das foto pdfunit gr\u00f6\u00dfe: " + dstwPics + "x" + dsthPics + ", seite pdfunit gr\u00f6\u00dfe: " + wPages + "x" + hPages + ". foto mu\u00df verkleinert werden!");
            float fac = Math.min(wPages / dstwPics, hPages / dsthPics);
            dstwPics *= fac;
            dsthPics *= fac;
            int intw = Math.round(dstwPics);
            int inth = Math.round(dsthPics);
            int pixelw = Math.round(fotoBitmap.getWidth() * fac);
            int pixelh = Math.round(fotoBitmap.getHeight() * fac);
            SIGNificantLog.d("DocumentImage, offlineAppendDocument, das skalierte foto pdfunit gr\u00f6\u00dfe: " + intw + "x" + inth + ", pixel gr\u00f6\u00dfe: " + pixelw + "x" + pixelh + ".");
        }

        // scale the foto size in pdf units to the pixel size of the background image
        float fac = Math.min(wPages / wPics, hPages / hPics);
        wPics = dstwPics / fac; // dstwPics
        hPics = dsthPics / fac;
        SIGNificantLog.d("DocumentImage, offlineAppendDocument, backgroundimage gr\u00f6\u00dfe: " + (float) tBitmap.getWidth() + "x" + (float) tBitmap.getHeight() + ". foto gr\u00f6\u00dfe auf backgroundimage: " + wPics + "x" + hPics + ".");

        // The whole photo is scaled into a rectangle anchored at the top-left corner of the page
        // bitmap.
        srcRect.set(0, 0, Math.round(fotoBitmap.getWidth()), Math.round(fotoBitmap.getHeight())); // src: alles im quellbild
        dstRect.set(0, 0, Math.round(wPics), Math.round(hPics)); // dst: auf ziel rectangel
        canvas.drawBitmap(fotoBitmap, srcRect, dstRect, paint);
        fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);


        try {
            // The PNG and thumbnail paths are built after this call, from the document's path for
            // saving.
            workstepDocument.generateNewOfflineFilename();
            GfxFormats gfxFormat = GfxFormats.png;
            File tempFileHandle = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + "." + gfxFormat.toString());
            try (OutputStream ostream = new FileOutputStream(tempFileHandle)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                tBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
            }

            float newPageWidth = tBitmap.getWidth();
            float newPageHeight = tBitmap.getHeight();

            // save a thumbnail
            Thumbnail.createAndSaveThumbnail(tBitmap, AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepThumbnail(workstepDocument.getThumbnailPath4Saving2Disk() + ".jpg"));

            tBitmap = Bitmaps.dumpBitmap(tBitmap);

            BitmapReference bref = new BitmapReference();
            bref.setCached2Disk(true);
            // The new page reuses the DPI of the reference page. It points to the PNG on disk and
            // gets its own "adhoc_" doc id.
            bref.setDPI(ref.getDPI());
            bref.setPath2File(tempFileHandle.getAbsolutePath());

            // generate a new adhoc doc_ id
            String docId = "adhoc_" + Long.toString(System.currentTimeMillis());
            bref.setDocId(docId);
            // Inserting at appendIndex places the page right after the target doc ref's last page,
            // so the pages of later doc refs move up by one.
            workstepDocument.mBitmapRefVector.insertElementAt(bref, appendIndex);

            workstepDocument.mDocRefNumber = workstepWebserviceRequestData.mDocRefNumber;
            // The page count read before the insert addresses the new last page. For a doc ref
            // that had 2 pages this is 2.
            workstepDocument.mPageIndex = pcount.get(workstepDocument.mDocRefNumber - 1); // append, not add

            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
            if (!AppContext.isStandaloneApp()) {
                workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
            }

            // An adhoc id is cleared to an empty string, which offlineCompleteAppendDocument and
            // the task lookup below then receive.
            if (workstepWebserviceRequestData.mAttachmentId.startsWith("adhoc_")) {
                workstepWebserviceRequestData.mAttachmentId = "";
            }

            workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
            workstepDocument.mWorkstepInfo.offlineCompleteAppendDocument(workstepWebserviceRequestData.mAttachmentId, workstepWebserviceRequestData.mAttachmentFilename, newPageWidth, newPageHeight, workstepWebserviceRequestData.mDocRefNumber);

            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
            // The offline result is recorded here. Outside the standalone app, the shared result
            // handler and the SDK listener are told at once.
            AppMembers.sOfflineResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;

            if (!AppContext.isStandaloneApp()) {
                Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(workstepWebserviceRequestData.mAttachmentId);
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
                SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
            }
        } catch (IOException e) {
            SIGNificantLog.e("Significant", "AttachAndAppendHandler - offlineAppendDocument crashed", e);
        }
    }

    /**
     * Stores the attachment bytes as a file in the workstep directory under a collision-free name.
     * It registers the attachment in the workstep info and saves the document. Outside the
     * standalone app it also reports the result and the finished task. Empty bytes only show a
     * toast.
     */
    public static void offlineFileAttach(WorkstepWebserviceRequestData workstepWebserviceRequestData, String fileExtension) {
        if (workstepWebserviceRequestData.mAttachmentbytes.length > 0) {
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            // The extension always gets a leading dot, so "pdf" becomes ".pdf".
            if (!fileExtension.startsWith(".")) {
                fileExtension = "." + fileExtension;
            }

            String attachmentID = workstepWebserviceRequestData.mAttachmentId;

            SIGNificantDataPair<Integer, Integer> docNPageNr = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, docNPageNr.getValue(), docNPageNr.getKey());

            workstepDocument.generateNewOfflineFilename();

            // Names not starting with "adhoc" keep their own name. On a collision a counter is
            // added before the extension: "report.pdf" becomes "report_1.pdf", then
            // "report_2.pdf". A name with no dot after its first character keeps its whole text
            // before the counter.
            if (!workstepWebserviceRequestData.mAttachmentFilename.startsWith("adhoc")) {
                workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk(workstepWebserviceRequestData.mAttachmentFilename));
                int cnt = 0;
                while (workstepDocument.mTempFile.exists()) {
                    // if file already exists, increase filenameending
                    String filename = workstepWebserviceRequestData.mAttachmentFilename;
                    int pos = filename.lastIndexOf('.');
                    if (pos > 0)
                        filename = workstepWebserviceRequestData.mAttachmentFilename.substring(0, pos);

                    cnt++;
                    workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk(filename + "_" + cnt + fileExtension));
                }
            } else {
                // Adhoc names get the document's generated path plus the extension instead.
                workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + fileExtension);
            }

            FileOutputStream out = null;
            try {
                // Only ".jpg" is decoded and re-encoded at quality 90. Photos from
                // processImageFromIntent carry ".jpeg" and, like every other extension, are
                // written byte for byte.
                if (fileExtension.equals(".jpg")) {
                    Bitmap b = BitmapFactory.decodeByteArray(workstepWebserviceRequestData.mAttachmentbytes, 0, workstepWebserviceRequestData.mAttachmentbytes.length);
                    out = new FileOutputStream(workstepDocument.mTempFile);
                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    b = Bitmaps.dumpBitmap(b);
                } else {
                    FileHandler.writeFile(workstepDocument.mTempFile, workstepWebserviceRequestData.mAttachmentbytes);
                }
            } catch (Exception e1) {
                SIGNificantLog.e("Significant", "offlineFileAttach, Exception, konnte file nicht erzeugen!", e1);
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
            } finally {
                GeneralUtils.closeQuietly(out);
            }
            // The source temp file is deleted here, after its bytes are in the request.
            mTempFile.delete();

            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;

            if (!AppContext.isStandaloneApp()) {
                workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
            }

            // The request data is set before and after the id and filename change, so the stored
            // copy ends with the final file name.
            workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
            if (attachmentID.startsWith("adhoc_")) {
                workstepWebserviceRequestData.mAttachmentId = "";
            }
            workstepWebserviceRequestData.mAttachmentFilename = workstepDocument.mTempFile.getName();
            workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
            SIGNificantLog.d("Significant", "offlineAttach, workstepWebserviceRequestData.mAttachmentFilename: " + workstepWebserviceRequestData.mAttachmentFilename);
            // attachmentID keeps the id from before the adhoc clear, and it is what the workstep
            // info is completed with.
            workstepDocument.mWorkstepInfo.offlineCompleteAttachment(attachmentID, workstepDocument.mTempFile, workstepWebserviceRequestData.mDocRefNumber);
            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
            AppMembers.sOfflineResult = WebServiceResult.AttachmentToWorkstepDocument_v1Added;

            if (!AppContext.isStandaloneApp()) {
                // The task is looked up by the static tempAttachmentId, not by the request's
                // (possibly cleared) id.
                Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(tempAttachmentId);
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
                SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
            }
        } else {
            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.toast_attachment_0_bytes), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    public static void processImageFromIntent(boolean addingFromContextMenu) throws Exception {
        if (mTempFile != null && mTempFile.exists()) {
            // Defaults to 1 (no rotation) when there is no EXIF directory. A missing orientation
            // tag makes getInt throw, and the generic catch below leaves the value at 1.
            int orientierungN = 1;

            try {
                // lets try to get the Exif information from the JPEG foto
                Metadata metadata = ImageMetadataReader.readMetadata(mTempFile);

                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (directory != null) {

                    orientierungN = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    SIGNificantLog.d("onActivityResult, orientierung vom foto: " + orientierungN);
                    SIGNificantLog.d("onActivityResult, orientierung description: " + directory.getDescription(ExifIFD0Directory.TAG_ORIENTATION) + ", String: " + directory.getString(ExifIFD0Directory.TAG_ORIENTATION));
                }
            } catch (ImageProcessingException e) {
                SIGNificantLog.e("Process image from intent failed.\nException: " + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode reads only the bounds, so its result holds no pixels and is
            // released right away.
            options.inJustDecodeBounds = true;
            options.inMutable = true;
            Bitmap fotoBitmap = null;
            try {
                fotoBitmap = BitmapFactory.decodeFile(mTempFile.getPath(), options);
            } catch (OutOfMemoryError e) {
                DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MEMORY);
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
            }
            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);

            String selectedImagePath = mTempFile.getName();

            // Default maxSize is in pixels
            // set fotoSize value according to orientation
            // which means if its portrait or landscape.
            int fotoSize = -1;
            int fotoHeight = -1;

            // The preference sets the long side. Portrait photos use it as the height limit and
            // landscape or square photos as the width limit.
            if (options.outHeight > options.outWidth) {
                fotoHeight = Integer.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_fotoSize), AppContext.mResources.getString(R.string.pref_default_fotoSize)));
            } else {
                fotoSize = Integer.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_fotoSize), AppContext.mResources.getString(R.string.pref_default_fotoSize)));
            }
            // fotosize Factor for normal 4:3 Picture
            float scalefac = 0.75f;
            if (fotoSize > 0) {
                fotoHeight = Math.round((float) fotoSize / scalefac);
            } else if (fotoHeight > 0) {
                fotoSize = Math.round((float) fotoHeight * scalefac);
            }

            JniBitmapHolder holder = new JniBitmapHolder();

            options.inJustDecodeBounds = false; // muss auf false, sonst schmiert jni
            try {
                fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                SIGNificantLog.i("Significant", "onActivityResult, Lade foto vom file " + mTempFile.getAbsolutePath());
                // The full decode reuses the options, so inMutable still applies. The temp file is
                // deleted right after; its name was captured before.
                fotoBitmap = BitmapFactory.decodeFile(mTempFile.getPath(), options);
                mTempFile.delete();
                SIGNificantLog.d("onActivityResult, fotoBitmapdimensionen nach dem laden: width: " + fotoBitmap.getWidth() + ", height: " + fotoBitmap.getHeight());

                //Resize the image if desired and valid
                if (fotoSize > 0) {
                    scalefac = Calculate.CalcScale(fotoSize, fotoHeight, fotoBitmap.getWidth(), fotoBitmap.getHeight());
                    if (fotoBitmap.getWidth() > fotoSize || fotoBitmap.getHeight() > fotoHeight) {
                        holder.storeBitmap(fotoBitmap);

                        int w = Math.round(fotoBitmap.getWidth() * scalefac);
                        int h = Math.round(fotoBitmap.getHeight() * scalefac);
                        fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                        holder.scaleBitmap(w, h, JniBitmapHolder.ScaleMethod.BilinearInterpolation);
                    }
                }

                Matrix matrix = new Matrix();

                float rotation = 0;
                switch (orientierungN) {
                    // For orientation 3 and 6 an unscaled bitmap is first stored in the holder.
                    // The holder rotates by 180 or 90 degrees clockwise and hands back the bitmap.
                    case 3:
                        if (fotoBitmap != null) {
                            holder.storeBitmap(fotoBitmap);
                            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);

                        }
                        holder.rotateBitmap180();
                        fotoBitmap = holder.getBitmapAndFree();
                        break;
                    case 6:
                        if (fotoBitmap != null) {
                            holder.storeBitmap(fotoBitmap);
                            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);

                        }
                        holder.rotateBitmapCw90();
                        fotoBitmap = holder.getBitmapAndFree();
                        // landscal to portrait, portrait is default
                        break;
                    // Orientation 8 is turned by 270 degrees with a Matrix after the switch. A
                    // scaled bitmap is first taken back from the holder.
                    case 8: // portrait to landscape
                        rotation = 270;
                        if (fotoBitmap == null) {
                            fotoBitmap = holder.getBitmapAndFree();
                        }
                        break;
                    default:
                        // the scaled bitmap is still in the holder
                        if (fotoBitmap == null) {
                            fotoBitmap = holder.getBitmapAndFree();
                        }
                }

                // createBitmap with filtering makes a rotated copy, and the unrotated bitmap is
                // released.
                if (rotation > 0) {
                    SIGNificantLog.d("onActivityResult, foto mu\u00df um " + rotation + " grad gedreht werden!");
                    matrix.postRotate(rotation);
                    Bitmap tempBitmap = Bitmap.createBitmap(fotoBitmap, 0, 0, fotoBitmap.getWidth(), fotoBitmap.getHeight(), matrix, true);
                    fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);

                    fotoBitmap = tempBitmap;
                }
            } catch (OutOfMemoryError e) {
                DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MEMORY);
                fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                AutoSteppingHandler.sAutostepping = false;
                return;
            }

            if (selectedImagePath == null) return;
            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

            byte[] jpegData = null;

            // convert Bitmap to byte[]
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The photo is re-encoded as JPEG at quality 90, and these bytes become the request
            // payload.
            fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
            jpegData = baos.toByteArray();
            GeneralUtils.closeQuietly(baos);

            WebServiceCall webServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;

            Task task = null;

            // For a task id the task type overrides the mode: AddAttachment gives asFile, any
            // other type gives asNewPage. The task's doc ref is used below. A lookup failure stops
            // autostepping and keeps the earlier mode.
            if (!tempAttachmentId.startsWith("adhoc_")) {
                try {
                    task = null;
                    for (Task t : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                        if (t.mID.equals(tempAttachmentId)) {
                            task = t;
                            break;
                        }
                    }
                    if (task != null) {
                        if (task.mType == TaskType.AddAttachment) mChosenAttachmentMode = AttachMode.asFile;
                        else mChosenAttachmentMode = AttachMode.asNewPage;
                    }
                } catch (Exception e) {
                    AutoSteppingHandler.sAutostepping = false;
                    e.printStackTrace();
                }
            }

            if (mChosenAttachmentMode != null && mChosenAttachmentMode == AttachMode.asNewPage) {
                webServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
            }

            WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
            workstepWebserviceRequestData.mAttachmentbytes = jpegData;
            workstepWebserviceRequestData.mAttachmentFilename = selectedImagePath;
            workstepWebserviceRequestData.mAttachmentId = tempAttachmentId;

            // The extension ".jpeg" and 96 DPI are fixed. offlineAppendDocument uses the DPI to
            // turn the photo's pixels into PDF points.
            String fileExtension = ".jpeg";
            workstepWebserviceRequestData.mAttachmentFileExtension = fileExtension;
            workstepWebserviceRequestData.mFotoXDPI = 96;
            workstepWebserviceRequestData.mFotoYDPI = 96;
            // A task's doc ref wins; otherwise the pending mTempDocRefNumber is used.
            workstepWebserviceRequestData.mDocRefNumber = (task != null) ? task.getDocRefNumber() : mTempDocRefNumber;
            workstepWebserviceRequestData.mLocalTimeInUtc = new Date();

            // check if TextAnnotations exist and add them to the request
            workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

            // As in uploadAttachment, the chooser dialog opens when the preference is false.
            boolean useCurrentDocRef = !AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_currentDocRef_for_appendAttach), AppContext.mResources.getBoolean(R.bool.pref_default_use_currentDocRef_for_appendAttach));

            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            // Same routing as uploadAttachment. The only differences are that the call type picks
            // add or append, and addingFromContextMenu keeps the preset doc ref instead of taking
            // the document's current one.
            if (tempAttachmentId != null && (tempAttachmentId == null || !tempAttachmentId.startsWith("adhoc_") || workstepDocument == null || !workstepDocument.hasEnvelopes())) {
                if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
                    handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
                } else {
                    handleAppendDocument(workstepWebserviceRequestData, workstepDocument);
                }
            } else {
                if (useCurrentDocRef)
                {
                    DocRefChooserDialog alert = DocRefChooserDialog.newInstance(workstepWebserviceRequestData);
                    alert.show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
                }
                else
                {
                    if (!addingFromContextMenu) {
                        workstepWebserviceRequestData.mDocRefNumber = workstepDocument.mDocRefNumber;
                    }
                    if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
                        handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
                    } else {
                        handleAppendDocument(workstepWebserviceRequestData, workstepDocument);
                    }
                }
            }
        }
    }

    /**
     * Maps the EXIF orientation to degrees of rotation: 3 gives 180, 6 gives 90, 8 gives 270, and
     * anything else (including no EXIF) gives 0. Read errors are printed and also give 0, so it
     * does not throw despite its signature.
     */
    public static int getPictureOrientation(File pictureFile) throws Exception {
        int orientierungN = 0;

        try {
            Metadata metadata = ImageMetadataReader.readMetadata(pictureFile);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null) {
                orientierungN = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (orientierungN) {
            case 3:
                return 180;
            case 6: // landscal to portrait, portrait is default
                return 90;
            case 8: // portrait to landscape
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Queues a chunked download of the attachment with this file id on the thread pool. The task
     * is keyed "GetFileInformation_v3_" plus the id, and dialog 55 is refreshed with download
     * texts. A null or blank id is only logged.
     */
    private static void downloadAttachmentById(String fileId, WorkstepDocument workstepDocument) {
        if (fileId != null && fileId.trim().length() != 0) {

            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            // A separate WebService instance is built from the document's URL and the shared
            // header and query settings, after auth was written into those settings.
            WebService webService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

            GetFileWithIdChunk_v3_Parameters getFileWithIdChunk_v3_parameters = new GetFileWithIdChunk_v3_Parameters();
            getFileWithIdChunk_v3_parameters.setWebService(webService);
            getFileWithIdChunk_v3_parameters.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
            getFileWithIdChunk_v3_parameters.setNeedDocumentContentInformation(true);
            getFileWithIdChunk_v3_parameters.setFileId(fileId);
            String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle);
            String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
            ConfigChangeAwareAsyncTask lTask = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(getFileWithIdChunk_v3_parameters, DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            lTask.mTaskID = "GetFileInformation_v3_" + fileId;
            ThreadPool.sharedInstance().enqueue(lTask);

            Bundle args = new Bundle();
            args.putString("progress_dialog_message", progressDialogMessage);
            args.putString("progress_dialog_title", progressDialogTitle);
            args.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
            DialogHandler.refreshAlertDialog(55, false, args);

        } else {
            SIGNificantLog.w("Significant", "GetFileWithIdChunk_v2, fileId war null!");
        }
    }

    /**
     * Looks the attachment up by doc id and shows it. A missing workstep, info, attachment list or
     * attachment does nothing.
     */
    public static void showAttachment(String attachmentdocID) {
        WorkstepDocument wsDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (wsDocument != null) {
            WorkStepInformation wsi = wsDocument.mWorkstepInfo;
            if (wsi != null && wsi.mAttachments != null) {
                Attachment a = wsi.getAttachmentById(attachmentdocID);
                if (a != null) {
                    showAttachment(a);
                }
            }
        }
    }

    /**
     * False when no workstep, info or attachment list is loaded.
     */
    public static boolean hasAttachments() {
        WorkstepDocument wsDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (wsDocument != null) {
            WorkStepInformation wsi = wsDocument.mWorkstepInfo;
            if (wsi != null && wsi.mAttachments != null) {
                return wsi.mAttachments.size() > 0;
            }
        }
        return false;
    }

    // if the attachment is already cached, then it will be taken
    // and started, otherwise it will be downloaded
    public static void showAttachment(Attachment a) {
        if (a != null) {
            WorkstepDocument wsDocument = WorkstepDocumentHandler.mWorkstepDocument;
            if (a.isCached2Disk()) {
                File tempFile = new File(a.getPath2File());
                // file must exist
                if (tempFile.exists()) {
                    showAttachmentFile(tempFile);
                } else {
                    downloadAttachment(a, wsDocument);
                }
            } else {
                downloadAttachment(a, wsDocument);
            }
        }
    }

    /**
     * A locked document blocks opening unless attachments are explicitly allowed during the lock.
     */
    public static void showAttachmentFile(File tempFile) {
        if (LockPatternHandler.isDocumentLocked() && !LockPatternHandler.sDocumentLockAllowAttachments) {
            DialogHandler.getInstance().showGenericDialog(DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
        } else {
            AttachmentFileHandler.startIntentByMimeType(tempFile);
        }
    }

    /**
     * The standalone app writes the attachment's own bytes to disk and shows the file. Otherwise
     * the path is restored and a server download is queued. Attachments not in the workstep's list
     * are ignored.
     */
    public static void downloadAttachment(Attachment a, WorkstepDocument workstepDocument) {
        if (AppContext.isStandaloneApp()) {
            downloadAndShowAttachment(a, true, workstepDocument);
            return;
        }

        if (workstepDocument == null) {
            return;
        }
        WorkStepInformation wsi = workstepDocument.mWorkstepInfo;
        if (wsi == null) {
            return;
        }
        if (wsi.mAttachments.contains(a)) {
            a.restorePath(workstepDocument);
            downloadAttachmentById(a.getDocID(), workstepDocument);
        }
    }

    /**
     * Writes the attachment bytes to its path on the calling thread while dialog 55 is shown, and
     * marks it cached. Only when show is set does it call showAttachment again, which now finds
     * the file and opens it. A write failure shows an error dialog.
     */
    private static void downloadAndShowAttachment(Attachment a, boolean show, WorkstepDocument wsDocument) {
        if (a == null) {
            return;
        }

        if (wsDocument == null) {
            return;
        }
        WorkStepInformation wsi = wsDocument.mWorkstepInfo;
        if (wsi == null) {
            return;
        }
        if (wsi.mAttachments.contains(a)) {
            a.restorePath(wsDocument);
            boolean failure = false;

            // Show progressDialog
            String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle);
            String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
            Bundle args = new Bundle();
            args.putString("progress_dialog_message", progressDialogMessage);
            args.putString("progress_dialog_title", progressDialogTitle);
            args.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
            AppContext.mCurrentActivity.showDialog(55, args);

            try {
                // create the attachment file
                FileHandler.writeFile(new File(a.getPath2File()), a.getBytes());
                a.setCached2Disk(true);
            } catch (Exception e) {
                e.printStackTrace();
                failure = true;
            }
            // remove progressDialog
            AppContext.mCurrentActivity.removeDialog(55);

            if (!failure) {
                if (show) {
                    showAttachment(a);
                }
            } else {
                DialogHandler.getInstance().showGenericDialog(DialogType.STANDALONE_ATTACHMENT_DOWNLOAD_ERROR);
            }
        }
    }

    /**
     * Prepares the pending state for a tapped task: the doc ref (1 without a task) and the mode
     * from the task type. Dialog 83 or 85 opens only for an open, enabled task on an unlocked
     * document. The SDK listener hears onWillStartTask after the type checks, whether or not a
     * dialog opened.
     */
    public static void taskClicked(Task task) {
        mTempDocRefNumber = task != null ? task.getDocRefNumber() : 1;
        // if the task is an attachment, then as the user to choose the file (attachment)
        if (task.mType == TaskType.AddAttachment) {
            if (!task.isCompleted() && task.mIsEnabled && !LockPatternHandler.isDocumentLocked()) {
                mChosenAttachmentMode = AttachMode.asFile;
                Bundle b = new Bundle();
                b.putString("clickedTaskId", task.mID);
                // Passed as true because only an AddAttachment task reaches this branch.
                boolean attachmentAllowed = true; // in this case: task.mType == TaskType.AddAttachment;
                b.putBoolean("attachmentAllowed", attachmentAllowed);
                AppContext.mCurrentActivity.showDialog(83, b);
            }
        }
        // if the task is an append abtract,
        // then show the context menu to select the attachment type (take or select file)
        else if (task.mType == TaskType.AppendPages) {
            if (!task.isCompleted() && task.mIsEnabled && !LockPatternHandler.isDocumentLocked()) {
                mChosenAttachmentMode = AttachMode.asNewPage;
                Bundle b = new Bundle();
                b.putString("clickedTaskId", task.mID);
                AppContext.mCurrentActivity.showDialog(85, b);
            }
        }

        SdkEventListenerWrapper.sharedInstance().onWillStartTask(task);
    }

    public static void onSavedInstanceState(Bundle savedInstanceState) {
        // was passiert bei 2 activities, die den AttachAndAppendHandler benutzen?!
        // liegt tempAttachmentId im statischen bereich? wird pro activity was erzeugt?
        mChosenAttachmentType = (AttachType) savedInstanceState.getParcelable("attachmentType");
        mChosenAttachmentMode = (AttachMode) savedInstanceState.getParcelable("attachmentMode");

        String tempFileString = savedInstanceState.getString("TempFile");
        if (tempFileString != null)
            mTempFile = new File(tempFileString);

        tempAttachmentId = savedInstanceState.getString("TempAttachmentId");
        mTempDocRefNumber = savedInstanceState.getInt("docRefNumber");
    }

    @SuppressWarnings("unchecked")
    public static void onLastDocumentViewData(HashMap<String, Object> data) {
        mChosenAttachmentType = (AttachType) data.get("attachmentType");
        mChosenAttachmentMode = (AttachMode) data.get("attachmentMode");
        mTempFile = (File) data.get("TempFile");
        tempAttachmentId = (String) data.get("TempAttachmentId");
        mTempDocRefNumber = (int) data.get("docRefNumber");
    }

    /**
     * Only the singleton is cleared; the static pending fields keep their values.
     */
    public static void onDestroy() {
        instance = null;
    }

    /**
     * Standalone attach: it stores the file and text annotations locally, then rewrites the PDF
     * with the attachment on a worker thread. It re-renders the current page when annotations
     * exist and refreshes the UI on the main thread. On failure it shows an error, cancels
     * autostepping and undoes the last workstep change.
     */
    public static void standaloneFileAttach(WorkstepWebserviceRequestData workstepWebserviceRequestData, String fileExtension) {
        final File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
        // The input PDF path is taken before offlineFileAttach calls generateNewOfflineFilename,
        // so it names the PDF as it was before this attach.
        final File pdfFile = new File(standalonePdfDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");

        offlineFileAttach(workstepWebserviceRequestData, fileExtension);

        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);

        // The annotations are copied after they were applied locally, so the worker thread works
        // on a fixed list. When there are some, one entry is popped from mOfflineFilenames before
        // the output name is read.
        final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);
        if (!textAnnotations.isEmpty()) {
            WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
        }

        // offlineFileAttach left the stored attachment in the workstep temp file, and its path is
        // what the PDF gets as the attachment name.
        final String attachmentFilename = WorkstepDocumentHandler.mWorkstepDocument.mTempFile.getAbsolutePath();
        final byte[] attachmentBytes = workstepWebserviceRequestData.mAttachmentbytes;

        showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle), AppContext.mResources.getString(R.string.progressDialogAttachMessage));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PdfDocument pdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(pdfFile, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);
                    // The output file is built from getLastOfflineFileName at run time, after the
                    // filename changes above.
                    final File pdfFile = new File(standalonePdfDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
                    StandaloneWorkstepHandler.addAttachment(pdfDocument, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, attachmentFilename, null, attachmentBytes, pdfFile);
                    if (!textAnnotations.isEmpty()) {
                        PdfDocument newPdfDocument = new PdfDocument(pdfFile.getAbsolutePath(), WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);
                        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                        // The current page's doc ref and page index map to a zero-based index in
                        // mBitmapRefVector. RenderPage is given that index plus one and overwrites
                        // the page's cached bitmap, so the view shows the annotations.
                        int originalPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
                        BitmapReference ref = workstepDocument.mBitmapRefVector.get(originalPageIndex);
                        String tempBitmapPath = ref.getPath2File();
                        newPdfDocument.RenderPage(originalPageIndex + 1, ref.getDPI(), true, tempBitmapPath);
                        newPdfDocument.Close();
                    }

                    // The result handling and the UI refresh run on the main thread after the PDF
                    // is written.
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);

                            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                            }
                            WorkstepDocumentHandler.setupWorkstepMode();
                            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                        }
                    });
                } catch (Exception e) {
                    // On any failure the progress dialog is removed, a generic error is shown and
                    // running or paused autostepping is cancelled. undoWorkstep_v1 is then posted
                    // to the main thread.
                    e.printStackTrace();

                    AppContext.mCurrentActivity.removeDialog(55);
                    Bundle args = new Bundle();
                    args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_attach_standalone_workstep));
                    DialogHandler.getInstance().showGenericDialog(DialogType.TOTALLY_GENERIC, args);
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                        AutoSteppingHandler.autoStepCanceled();
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Standalone append: it applies the text annotations and records the append as the current
     * request and offline result. It then appends the image bytes to the PDF on a worker thread
     * and reloads the document on the main thread, showing the last page. Failures are handled
     * like standaloneFileAttach.
     */
    public static void standaloneAppendDocumentBitmap(WorkstepWebserviceRequestData workstepWebserviceRequestData) {
        final File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
        // Input PDF path taken before the worker thread changes any offline filename.
        final File pdfFile = new File(standalonePdfDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");

        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
        final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);

        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;

        WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

        AppMembers.sOfflineResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;

        final byte[] attachmentBytes = workstepWebserviceRequestData.mAttachmentbytes;

        Bundle args = new Bundle();
        args.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogAppendTitle));
        args.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogAppendMessage));
        args.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
        args.putBoolean("progress_dialog_cancelable", false);
        AppContext.mCurrentActivity.showDialog(55, args);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PdfDocument pdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(pdfFile, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);

                    // A new offline filename is generated here only when there are no text
                    // annotations. The output file below comes from getLastOfflineFileName after
                    // that.
                    if (textAnnotations != null && textAnnotations.isEmpty()) {
                        WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();
                    }

                    final File pdfFile = new File(standalonePdfDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName()  + ".pdf");
                    StandaloneWorkstepHandler.appendDocument(pdfDocument, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, attachmentBytes, pdfFile);

                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
                            // The last document index (page count minus one) is mapped to its doc
                            // ref and page, so the reloaded screen opens on the appended page.
                            SIGNificantDataPair<Integer, Integer> docNPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() - 1);
                            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docNPageNr.getKey();
                            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docNPageNr.getValue();
                            WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                        }
                    });
                } catch (Exception e) {
                    // Same failure handling as in standaloneFileAttach, with the append-specific
                    // error message.
                    e.printStackTrace();

                    AppContext.mCurrentActivity.removeDialog(55);
                    Bundle args = new Bundle();
                    args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_append_standalone_workstep));
                    DialogHandler.getInstance().showGenericDialog(DialogType.TOTALLY_GENERIC, args);
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                        AutoSteppingHandler.autoStepCanceled();
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        }).start();
    }
}
