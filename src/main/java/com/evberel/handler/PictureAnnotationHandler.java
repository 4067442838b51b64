/*
 * Drives the picture-annotation task of a document view: choosing an image source for a picture
 * rectangle, loading and optionally shrinking the picture into the editor, and committing the
 * accepted picture. acceptPictureAnnotation converts the edited rectangle to PDF units and then
 * takes one of three routes: an async web-service call, a local composite of the page bitmap saved
 * as PNG, or, in the standalone app, a background PDF rewrite followed by a page re-render.
 * Picture selection runs through startWorkstepImageIntent, which starts the camera with request 12
 * or the gallery with request 13. onActivityResult then passes the returned file to
 * setPictureFromTempFile. State is shared through static fields here and in AppMembers,
 * WorkstepDocumentHandler and DocumentImage, and setupGuiButtons must run before the zoom-button
 * setters.
 */
package com.evberel.handler;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evberel.enums.EditMode;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.enums.PictureAnnotationZoomMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Kept as a lazily created singleton. The button references live on that instance, while the
 * picture-source state is static so the static intent and activity-result methods can reach it.
 */
public class PictureAnnotationHandler {
    public static PictureAnnotationType mChosenPictureAnnotationType = PictureAnnotationType.CAMERA;
    public static File mTempFile; // file that is taken from gallery or camera, directly task related
    /**
     * Orientation read from the chosen picture file in setPictureFromTempFile, captured just
     * before that file is deleted.
     */
    public static int mPictureRotation;
    /**
     * Size bounds used only in the standalone app: setPictureFromTempFile shrinks larger pictures
     * to fit within 2560 by 1920 while keeping the aspect ratio.
     */
    public static int sDefaultMaxPicturesWidth = 2560;
    public static int sDefaultMaxPictureHeight = 1920;
    /**
     * Created on the first sharedInstance call and set back to null by onDestroy, so a later call
     * builds a fresh instance whose button fields stay null until setupGuiButtons runs again.
     */
    private static PictureAnnotationHandler sInstance;
    private ImageButton zoomInButton;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private ImageButton zoomOutButton;
    private ImageButton acceptButton;
    private ImageButton cancelButton;
    private ImageButton skipButton;
    /**
     * Image alphas for the zoom buttons: 255 is fully opaque and 125 dims the icon to roughly
     * half.
     */
    private final int enabledAlpha = 255;
    private final int disabledAlpha = 125;


    /**
     * Creates the instance on first use; the null check and the assignment are not synchronized.
     */
    public static PictureAnnotationHandler sharedInstance() {
        if (sInstance == null) {
            sInstance = new PictureAnnotationHandler();
        }

        return sInstance;
    }

    /**
     * Only sets the document view's flag for creating a new picture rectangle and shows a hint
     * toast. It does nothing without a loaded workstep document, a document view and a
     * non-negative current page index.
     */
    public static void prepareAddPictureAnnotation() {
        if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (AppMembers.sDocumentView != null) && (
                                                                    AppMembers.sDocumentView.getCurrentItem() >= 0)) {
            AppMembers.sDocumentView.mCreateNewPictureRect = true;
            SIGNificantToast.makeText(
                                      AppContext.mContext, R.string.hint_adhoc_picture, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The zoom factors 1.25 and 0.75 are not reciprocal: one zoom in followed by one zoom out
     * multiplies to 1.25 × 0.75 = 0.9375, not 1.
     */
    public void zoomInPictureAnnotation() {
        if (AppMembers.sDocumentView != null) {
            if (AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
                AppMembers.sDocumentView.mPictureAnnotationSourceView.zoom(1.25f, null);
            }
        }
    }

    public void zoomOutPictureAnnotation() {
        if (AppMembers.sDocumentView != null) {
            if (AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
                AppMembers.sDocumentView.mPictureAnnotationSourceView.zoom(0.75f, null);
            }
        }
    }

    /**
     * Left rotation passes 270 where right rotation passes 90, so the source view receives a
     * non-negative value in both directions.
     */
    public void rotatePictureAnnotationLeft() {
        if (AppMembers.sDocumentView != null) {
            if (AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
                AppMembers.sDocumentView.mPictureAnnotationSourceView.rotate(270);
            }
        }
    }

    public void rotatePictureAnnotationRight() {
        if (AppMembers.sDocumentView != null) {
            if (AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
                AppMembers.sDocumentView.mPictureAnnotationSourceView.rotate(90);
            }
        }
    }

    /**
     * Closes the editor without storing the picture and lets autostepping advance to the next
     * task; cancel closes the editor without advancing.
     */
    private void skipPictureAnnotation() {
        hideEditPictureAnnotation();

        AutoSteppingHandler.autoStepNext();
    }

    public void cancelPictureAnnotation() {
        hideEditPictureAnnotation();
    }

    /**
     * Commits the picture shown in the source view to its picture rectangle. It fills in the image
     * bytes, a timestamp and the PDF-unit geometry, wraps them in a request, and dispatches that
     * request online, offline or standalone. An OutOfMemoryError shows a dialog and cancels any
     * running or paused autostepping. Outside the standalone app, finally hides the editor on
     * every exit, including the early return on missing bytes. In the standalone app, the worker
     * thread's UI callbacks hide it instead.
     */
    private void acceptPictureAnnotation() {
        try {
            // The rectangle is looked up by the source view's ID before the switch below, so the
            // annotated object comes from the view's list by ID rather than from whichever
            // rectangle is current.
            String mPictureRectID = AppMembers.sDocumentView.mPictureAnnotationSourceView.getmPictureRectangleID();
            PictureRectangle mPictureRectangleAnnotation = AppMembers.sDocumentView
                                                               .findPictureRectById(mPictureRectID);
            // When no rectangle is current or the source view has no ID, the view first switches
            // to the rectangle. It then loads that rectangle's page at full-page zoom, where the
            // 1-based page 2 becomes index 1. Finally it selects the rectangle again on the newly
            // loaded page.
            if ((AppMembers.sDocumentView.mPictureRect == null) || (mPictureRectID == null)) {
                AppMembers.sDocumentView.switchToPictureRectWithId(mPictureRectID);

                AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView
                                                                .mPictureRect.getPage() - 1,
                                                            AppMembers.sDocumentView.mPictureRect
                                                                .getDocRefNumber(),
                                                            ZoomMode.FullPage
                );
                AppMembers.sDocumentView.switchToPictureRectWithId(mPictureRectID);
            }

            byte[] picture = AppMembers.sDocumentView.mPictureAnnotationSourceView.toByteArray();

            // Nothing to annotate without picture bytes
            if (picture == null) {
                return;
            }
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

            // Fill in picture information
            mPictureRectangleAnnotation.mPictureImageBytes = picture;
            mPictureRectangleAnnotation.mLocalTimeInUtc = new Date();

            // Screen-pixel rectangle of the annotation. The four assignments below convert it to
            // PDF points at the document's current DPI.
            RectF mPictureRect = mPictureRectangleAnnotation.getPictureRect();

            mPictureRectangleAnnotation.mPDF_Width = Calculate.Pixel2Points(
                                                                            mPictureRect.width(),
                                                                            workstepDocument.getCurrentDPI()
            );
            mPictureRectangleAnnotation.mPDF_Height = Calculate.Pixel2Points(
                                                                             mPictureRect.height(),
                                                                             workstepDocument.getCurrentDPI()
            );
            // The origin is the left and top edge rebuilt from the centre. For example, centreX
            // 250 and width 300 give 250 − 150 = 100 pixels before conversion.
            mPictureRectangleAnnotation.mPDF_X = Calculate.Pixel2Points(
                                                                        mPictureRect.centerX() - (mPictureRect.width() / 2f),
                                                                        workstepDocument.getCurrentDPI()
            );
            mPictureRectangleAnnotation.mPDF_Y = Calculate.Pixel2Points(
                                                                        mPictureRect.centerY() - (mPictureRect.height() / 2f),
                                                                        workstepDocument.getCurrentDPI()
            );

            // The request carries the call type, the picture rectangle and the view's text
            // annotations, and each dispatch route below reads these fields.
            WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();

            // The call type is set again in offlinePictureAnnotate; both places use
            // AddPictureAnnotation_v1.
            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddPictureAnnotation_v1;
            workstepWebserviceRequestData
                .mPictureRectangleAnnotation = mPictureRectangleAnnotation;
            // The text annotations of the document view are passed along with the picture.
            workstepWebserviceRequestData
                .mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;


            // The local route is taken when the app is offline or when isNotSyncable returns
            // false. The web service is called only when online and the document reports itself
            // not syncable. Within the local route, the standalone app rewrites the PDF; otherwise
            // text annotations are applied first and the picture is then composed onto the page
            // bitmap.
            if (AppMembers.sIsOffline || !workstepDocument
                                              .isNotSyncable()) {
                if (AppContext.isStandaloneApp()) {
                    standalonePictureAnnotate(workstepWebserviceRequestData);
                } else {
                    TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData,
                                                            workstepDocument
                    );
                    offlinePictureAnnotate(workstepWebserviceRequestData, workstepDocument);
                }
            } else {
                onlinePictureAnnotate(workstepWebserviceRequestData, workstepDocument);
            }
        } catch (OutOfMemoryError e) {
            // The dialog is shown before autostepping is cancelled, and the early return still
            // runs the finally block.
            e.printStackTrace();
            AppContext.mCurrentActivity.showDialog(114);
            if ((AutoSteppingHandler.sAutostepping) || (
                                                        AutoSteppingHandler.sAutosteppingPaused)) {
                AutoSteppingHandler.autoStepCanceled();
                return;
            }
        } finally {
            if (!AppContext.isStandaloneApp()) {
                hideEditPictureAnnotation();
            }
        }
    }

    /**
     * Starts the AddPictureAnnotation_v1 web-service call in the background. Any previous async
     * task is removed and replaced, so DocumentImage references only the task built here.
     */
    public void onlinePictureAnnotate(
                                      WorkstepWebserviceRequestData workstepWebserviceRequestData,
                                      WorkstepDocument workstepDocument
    ) {
        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(
                                                                                    DocumentImage.mAsyncWebServiceTask
        );
        SIGNificantLog.d("AddPictureAnnotation, start des backgroundtasks!");

        // reset the offline result before the webservice call
        AppMembers.sOfflineResult = null;

        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
                                                                                   DocumentImage.sConfigChangeAwareAsyncTaskHandler
        );
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

        // Authentication and custom headers are applied to the shared web service before it is
        // handed to the task, so the call carries this workstep's server URL and credentials.
        WebService.setAuthInRequestHeaderProperties(
                                                    workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword,
                                                    workstepDocument, false
        );
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
                                                                              AppMembers.sRequestHeaderProperties,
                                                                              AppMembers.sCustomQueryParams
        );
        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
        // Transaction information is built from the document's state at request time and passed to
        // the task as an XML string.
        DocumentImage
            .mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(
                                                                                                workstepDocument).toXMLString());

        DocumentImage.mAsyncWebServiceTask
            .mProgressDialogMessage = AppContext.mResources
                                          .getString(R.string.progressDialogPictureAnnotationMessage);
        DocumentImage.mAsyncWebServiceTask
            .mProgressDialogTitle = AppContext.mResources
                                        .getString(R.string.progressDialogPictureAnnotationTitle);

        // The task accepts a list of requests; here the list always holds exactly one.
        ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDatas = new ArrayList<WorkstepWebserviceRequestData>();

        workstepWebserviceRequestDatas.add(workstepWebserviceRequestData);
        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDatas;

        // execute receives only the call type; the request list assigned above supplies the data.
        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddPictureAnnotation_v1);
    }
    /**
     * Applies the picture locally, then on a worker thread writes it into the standalone workstep
     * PDF and re-renders the changed page image. pdfFile is captured from the last offline
     * filename before offlinePictureAnnotate runs, and that call generates a new offline filename.
     * The worker reads the last filename again to name its output file. Everything before the
     * thread starts runs on the calling thread.
     */
    public void standalonePictureAnnotate(
            WorkstepWebserviceRequestData workstepWebserviceRequestData
    ) {
        final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

        final File effectiveWorkstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(
                workstepDocument.getWorkstepId());
        final File pdfFile = new File(effectiveWorkstepFile,
                workstepDocument.getLastOfflineFileName() + ".pdf");

        offlinePictureAnnotate(workstepWebserviceRequestData, workstepDocument);
        // same standalone steps as offline-> Text annotations
        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);

        // Save data needed to pass into the thread to local variables.
        final PictureAnnotationConfiguration mPictureAnnotationConfiguration = new PictureAnnotationConfiguration(
                workstepWebserviceRequestData.mPictureRectangleAnnotation);
        // The list is copied so the worker thread works with the annotations present now, even if
        // the request's own list changes later.
        final ArrayList mTextAnnotations =
                new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);

        // When text annotations exist, one entry is popped from mOfflineFilenames before the
        // worker reads getLastOfflineFileName.
        if (!mTextAnnotations.isEmpty()) {
            workstepDocument.mOfflineFilenames.pop();
        }

        // A spinner progress dialog that the user cannot cancel. Both worker outcomes remove it by
        // the same ID on the UI thread.
        Bundle b = new Bundle();
        b.putString("progress_dialog_title", AppContext.mResources
                .getString(R.string.progressDialogPictureAnnotationTitle));
        b.putString("progress_dialog_message", AppContext.mResources
                .getString(R.string.progressDialogPictureAnnotationMessage));
        b.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
        b.putBoolean("progress_dialog_cancelable", false);
        AppContext.mCurrentActivity.showDialog(55, b);

        // The PDF work runs off the UI thread, and every UI change it needs is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                // Declared outside the try block so the catch block can close a document that was
                // opened before the failure.
                PdfDocument pdfOfWorkstepAfterPa = null;
                try {
                    // First rebuilds the document from the captured input PDF with the text
                    // annotations. It then writes the picture annotation into newPdfFile and
                    // reopens that file to render the changed page.
                    PdfDocument pdfOfWorkstep = StandaloneWorkstepHandler.getTextAnnotatedDocument(
                            pdfFile, workstepDocument.getDocument().mDocumentPassword,
                            true, mTextAnnotations);
                    final File newPdfFile =  new File(effectiveWorkstepFile,
                            workstepDocument.getLastOfflineFileName() + ".pdf");

                    StandaloneWorkstepHandler.pictureAnnotateDocument(
                            pdfOfWorkstep, mPictureAnnotationConfiguration, newPdfFile,
                            workstepDocument);
                    int pageNumber = mPictureAnnotationConfiguration.getPageNumber();

                    pdfOfWorkstepAfterPa = new PdfDocument(newPdfFile.getAbsolutePath()
                            , workstepDocument.getDocument().mDocumentPassword);

                    // render page to bitmapReference
                    AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
                            workstepDocument.getPath4Saving2Disk());
                    GfxFormats renderFormat = GfxFormats.png;
                    workstepDocument.getWorkstepId();
                    pdfOfWorkstepAfterPa.GetPageSize(pageNumber);


                    // The bitmap reference for the current page is found by page index and doc
                    // reference number, and its path is set to the PNG that RenderPage writes
                    // next. The workstep document is saved after this path change and before
                    // rendering.
                    int workstepDocumentIndex =
                            workstepDocument.getDocumentIndexForPageIndexInDocReference(
                                    workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
                    BitmapReference bitmapReferenceOfModifiedPage =
                            workstepDocument.mBitmapRefVector.get(workstepDocumentIndex);

                    File toDiskPngFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile
                            (workstepDocument.getPath4Saving2Disk() + "."
                                    + renderFormat.toString());
                    String toDiskPngFilePath = toDiskPngFile.getAbsolutePath();
                    bitmapReferenceOfModifiedPage.setPath2File(toDiskPngFilePath);

                    WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);

                    // Renders the page at the DPI stored in the bitmap reference, straight to the
                    // PNG path just assigned.
                    pdfOfWorkstepAfterPa.RenderPage(pageNumber, bitmapReferenceOfModifiedPage.getDPI(), true,
                            toDiskPngFilePath);


                    // The task is looked up before the PDF is closed, and listeners hear that the
                    // task finished only after the document is closed.
                    Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                            .getTaskById(
                                    workstepWebserviceRequestData.mPictureRectangleAnnotation.mId);
                    // close pdf document
                    pdfOfWorkstepAfterPa.Close();
                    pdfOfWorkstepAfterPa = null;

                    SdkEventListenerWrapper.sharedInstance().didFinishTask(task);

                    // synchronize offline stuff with UI thread
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses sOfflineResult, which offlinePictureAnnotate set to
                            // AddPictureAnnotation_v1_Result earlier on the calling thread, so the
                            // result handler receives the annotation result.
                            AppContext.mCurrentActivity.removeDialog(55);
                            hideEditPictureAnnotation();
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler
                                    .handleAsyncTaskResult(AppMembers.sOfflineResult,
                                            WorkstepDocumentHandler.mWorkstepDocument);
                            // Thumbnails are refreshed only when the thumbnail list view exists.
                            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                            }
                            // continue with the next step
                            AutoSteppingHandler.autoStepNext();
                        }
                    });



                } catch (Exception | OutOfMemoryError e) {
                    // Any exception or OutOfMemoryError from the PDF steps lands here. A reopened
                    // document is closed, and a failure while closing is ignored.
                    e.printStackTrace();
                    if (pdfOfWorkstepAfterPa != null) {
                        try {
                            pdfOfWorkstepAfterPa.Close();
                        } catch (Exception ignored) {
                        }
                    }
                    // Autostepping is cancelled on the worker thread before the UI is notified.
                    if ((AutoSteppingHandler.sAutostepping) || (
                            AutoSteppingHandler.sAutosteppingPaused)) {
                        AutoSteppingHandler.autoStepCanceled();
                    }

                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);
                            hideEditPictureAnnotation();
                            Bundle b = new Bundle();
                            b.putString("TITLETEXT", AppContext
                                    .mResources
                                    .getString(R.string.error_generic));
                            b.putString("MESSAGETEXT", AppContext
                                    .mResources
                                    .getString(R.string.error_picture_standalone_workstep));
                            DialogHandler.getInstance()
                                    .showGenericDialog((GenericSimpleDialog.DialogType.TOTALLY_GENERIC), b);
                            // The workstep is undone after the error dialog. By this point
                            // offlinePictureAnnotate has already marked the rectangle completed
                            // and saved the document.
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Applies a picture annotation without the server. It saves the current page view into the
     * workstep document and generates a new offline filename. Outside the standalone app it also
     * draws the picture onto the page bitmap and stores the result as PNG. It then marks the
     * rectangle completed and disabled, records the request, saves, and sets sOfflineResult. A
     * null rectangle returns before any change; a missing page bitmap or a failed write returns
     * after the filename step.
     */
    public void offlinePictureAnnotate(
                                       WorkstepWebserviceRequestData workstepWebserviceRequestData,
                                       WorkstepDocument workstepDocument
    ) {
        if (workstepWebserviceRequestData.mPictureRectangleAnnotation == null) {
            return;
        }
        // update the workstep document from the current page view and save it
        SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex =
            workstepDocument.getDocRefAndPageNumberForDocumentIndex(
                                                                    AppMembers.sDocumentView
                                                                        .getCurrentItem());
        // The pair comes from the view's current item, so the page on screen is the one written
        // back and saved.
        WorkstepDocumentHandler
            .updateWorkstepDocumentFromViewAndSave(workstepDocument,
                                                   docRefAndPageNumberForDocumentIndex.getValue(),
                                                   docRefAndPageNumberForDocumentIndex.getKey());


        PictureRectangle importPictureRectangle = workstepWebserviceRequestData
                                                      .mPictureRectangleAnnotation;

        // A new offline filename is generated on each call, before any of the early returns below.
        workstepDocument.generateNewOfflineFilename();


        FileOutputStream paBitmapOutputStream = null;
        if (!AppContext.isStandaloneApp()) {
            byte[] bitmapByteArray = importPictureRectangle.mPictureImageBytes;
            // The picture bytes are decoded into a bitmap only outside the standalone app; the
            // standalone route composes the picture into the PDF instead.
            Bitmap paBitmap = BitmapFactory.decodeByteArray(
                                                            bitmapByteArray, 0, bitmapByteArray.length);
    
            // The page bitmap is copied as mutable so the Canvas below can draw on it.
            Bitmap docViewBitmap = null;
            if (AppMembers.sDocumentView.getCurView() != null) {
                docViewBitmap = Bitmaps
                                    .convertToMutable(AppMembers.sDocumentView
                                                          .getCurView().getBitmap(),
                                                      Bitmaps.sBitmapOpts.inPreferredConfig);
            }
    
            if (docViewBitmap == null) {
                SIGNificantLog.w(
                                 "offlinePictureAnnotate - new page bitmap is null");
                DialogHandler.getInstance().showGenericDialog(
                                                              GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
                return;
            }
    
            // With a null source rectangle, drawBitmap stretches the whole picture into the
            // picture rectangle's bounds on the page bitmap.
            Canvas annotatedPageCanvas = new Canvas(docViewBitmap);
            annotatedPageCanvas
                .drawBitmap(paBitmap, null, importPictureRectangle.getPictureRect(), null);
    
            // dumpBitmap is called on the picture once it has been drawn; only docViewBitmap is
            // used afterwards.
            Bitmaps.dumpBitmap(paBitmap);
    
            // The file path is the document's save path plus a dot plus the render format's string
            // form.
            GfxFormats RenderFormat = GfxFormats.png;
            File toDiskFile = AbsoluteFile
                                  .getAbsoluteInternalAppDirPath2WorkstepFile(
                                                                              workstepDocument.getPath4Saving2Disk() + "." + RenderFormat
                                                                                  .toString());
    
            // The stream is closed quietly in finally on both success and failure. An IOException
            // shows a generic error and returns with the rectangle still not completed.
            try {
                paBitmapOutputStream = new FileOutputStream(toDiskFile);
                docViewBitmap.compress(CompressFormat.PNG, 100, paBitmapOutputStream);
            } catch (IOException e1) {
                e1.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(
                                                              GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
                return;
            } finally {
                GeneralUtils.closeQuietly(paBitmapOutputStream);
            }
    
            // The stored bitmap reference for this page is pointed at the new PNG and flagged as
            // cached to disk.
            int workstepDocumentIndex = workstepDocument
                                            .getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
        
            BitmapReference annotatedPageBitmapReference = workstepDocument.mBitmapRefVector.get(workstepDocumentIndex);
            annotatedPageBitmapReference.setCached2Disk(true);
            annotatedPageBitmapReference.setPath2File(toDiskFile.getAbsolutePath());
        }

        // Completed and disabled together keep getPictureAnnotationSource from offering this
        // rectangle again, since it opens the source dialog only for enabled, uncompleted
        // rectangles.
        importPictureRectangle.mIsCompleted = true;
        importPictureRectangle.mIsEnabled = false;
        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddPictureAnnotation_v1;

        // Transaction information is generated only outside the standalone app; standalone
        // requests are stored without it.
        if (!AppContext.isStandaloneApp()) {
            workstepWebserviceRequestData
                .generateTransactionInformation(workstepDocument);
        }
        workstepDocument
            .setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
        workstepDocument.mWorkstepInfo
            .offlineCompletePictureRect(importPictureRectangle);
        ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
        // Ad-hoc rectangles are added to the document's list only when not already present, so a
        // repeated call adds no duplicate.
        if (importPictureRectangle.isPictureAdhoc()
            && !workstepDocument.mPictureRects.contains(importPictureRectangle)) {
            workstepDocument.mPictureRects.add(importPictureRectangle);
        }
        // The document is saved only after all the state changes above.
        WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
        AppMembers.sOfflineResult = WebServiceResult.AddPictureAnnotation_v1_Result;

        // Outside the standalone app, the result is handled and listeners are notified right away.
        // standalonePictureAnnotate does both from its worker thread once the PDF has been
        // rewritten.
        if (!AppContext.isStandaloneApp()) {
            DocumentImage.sConfigChangeAwareAsyncTaskHandler
                    .handleAsyncTaskResult(AppMembers.sOfflineResult,
                            workstepDocument);
            Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                    .getTaskById(importPictureRectangle.mId);
            SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
        }

    }

    /**
     * Does nothing when no document view exists.
     */
    private void hideEditPictureAnnotation() {
        if (AppMembers.sDocumentView == null) {
            return;
        }
        AppMembers.sDocumentView.hideEditPictureAnnotation();
    }

    /**
     * Binds each picture-annotation button found in the activity layout to its action. A button
     * missing from the layout stays null and gets no listener, and a repeated call replaces the
     * stored references.
     */
    public void setupGuiButtons(DocumentImage activity) {
        zoomInButton = (ImageButton) activity.findViewById(R.id.picture_annotation_zoom_in);
        if (zoomInButton != null) {
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomInPictureAnnotation();
                }
            });
        }

        zoomOutButton = (ImageButton) activity.findViewById(R.id.picture_annotation_zoom_out);
        if (zoomOutButton != null) {
            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomOutPictureAnnotation();
                }
            });
        }

        rotateLeftButton = (ImageButton) activity
                                             .findViewById(R.id.picture_annotation_rotate_left);
        if (rotateLeftButton != null) {
            rotateLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePictureAnnotationLeft();
                }
            });
        }

        rotateRightButton = (ImageButton) activity
                                              .findViewById(R.id.picture_annotation_rotate_right);
        if (rotateRightButton != null) {
            rotateRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePictureAnnotationRight();
                }
            });
        }

        skipButton = (ImageButton) activity.findViewById(R.id.picture_annotation_skip);
        if (skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipPictureAnnotation();
                }
            });
        }

        cancelButton = (ImageButton) activity.findViewById(R.id.picture_annotation_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPictureAnnotation();
                }
            });
        }

        acceptButton = (ImageButton) activity.findViewById(R.id.picture_annotation_accept);
        if (acceptButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptPictureAnnotation();
                }
            });
        }
    }

    /**
     * Clears only the singleton; the static picture-source fields keep their values.
     */
    public static void onDestroy() {
        sInstance = null;
    }

    /**
     * Opens a picture task's page and rectangle. The task's 1-based page becomes a 0-based index,
     * so page 3 loads index 2. The editors selected by the OR-ed EditMode bitmask are closed, and
     * the source choice is offered through getPictureAnnotationSource. Returns the task's doc
     * reference number as key and its page number as value.
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(
                                                                    Task clickedTask, boolean toastEnabled
    ) {

        // get page number and docref number from task
        int pageNumber = clickedTask.getCorrespondingPage();

        AppContext.getDocumentImage().setPageBitmap(pageNumber - 1, clickedTask.getDocRefNumber(),
                                                    ZoomMode.FullPage
        );
        AppMembers.sDocumentView.switchToPictureRectWithId(clickedTask.mID);
        WorkstepDocumentHandler.closeSomeEditors(
                                                 EditMode.CreateNewSignRect.getNumber()
                                                     | EditMode.Formfilling.getNumber()
                                                     | EditMode.FreehandAnnotation.getNumber()
                                                     | EditMode.Textannotation.getNumber()
                                                     | EditMode.ThumbnailShow.getNumber(), true
        );
        getPictureAnnotationSource(clickedTask.mID);
        return new SIGNificantDataPair<Integer, Integer>(
                                                         clickedTask.getDocRefNumber(), pageNumber);
    }

    /**
     * Handles results of the intents started in startWorkstepImageIntent. On RESULT_OK, request 13
     * loads the picked picture and request 12 loads the photo the camera wrote to mTempFile. Any
     * other request code does nothing.
     */
    public static void onActivityResult(
            int requestCode, int resultCode, Intent imageReturnedIntent
    ) {
        switch (resultCode) {
            case Activity.RESULT_OK:

                switch (requestCode) {
                    case 13: // gallery
                        loadPictureFromFile(imageReturnedIntent, null);
                        break;
                    case 12: // camera
                        // A data extra is only logged; the camera case always reads the picture
                        // from mTempFile.
                        if ((imageReturnedIntent != null) && (imageReturnedIntent
                                                                  .hasExtra("data"))) {
                            SIGNificantLog
                                .d("PA thumbnail von der kamera!");
                        }

                        try {
                            setPictureFromTempFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(
                                                                          DialogType.FILE_CANNOT_BE_LOADED);
                        }
                }
                break;
            // A cancelled picker clears both autostepping flags before calling autoStepNext, then
            // falls through to default.
            case Activity.RESULT_CANCELED:
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
                AutoSteppingHandler.autoStepNext();
            default:
                break;
        }
    }

    /**
     * Offers the picture-source choice for a rectangle. A null or empty ID falls back to the
     * currently selected rectangle, unless that is the view's empty placeholder, which is compared
     * by reference. The dialog opens only for the first rectangle whose ID matches and that is
     * enabled and not completed, and that task is reported to listeners as about to start. With no
     * match, nothing happens.
     */
    public static void getPictureAnnotationSource(String clickedTaskId) {

        if ((clickedTaskId == null) || clickedTaskId.isEmpty()) {
            if (AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect) {
                clickedTaskId = AppMembers.sDocumentView.mPictureRect.mId;
            } else {
                clickedTaskId = null;
            }
        }

        if ((clickedTaskId == null)) {
            return;
        }

        if ((WorkstepDocumentHandler.mWorkstepDocument == null)
            || (WorkstepDocumentHandler.mWorkstepDocument.mPictureRects == null)) {
            return;
        }
        // In case the current picture rectangle was already annotated the process is
        // stopped here.
        // Otherwise the dialog for choosing the picture source is shown.
        for (PictureRectangle pictureRectangle : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects) {
            if ((pictureRectangle.mId.equals(clickedTaskId)) && (
                                                                 pictureRectangle.mIsEnabled) && (
                                                                                                  !pictureRectangle.mIsCompleted)) {
                Bundle b = new Bundle();
                b.putString("clickedTaskId", clickedTaskId);
                AppContext.mCurrentActivity.showDialog(113, b);

                Task task = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(clickedTaskId);
                SdkEventListenerWrapper.sharedInstance().onWillStartTask(task);
                break;
            }
        }
    }

    /**
     * Both openers need a loaded workstep document and a non-negative current page index in the
     * document view; the camera opener passes no file path.
     */
    public static void openPictureAnnotationCamera(String clickedTaskId) {
        if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (AppMembers.sDocumentView
                                                                        .getCurrentItem() >= 0)) {
            startWorkstepImageIntent(clickedTaskId, null, PictureAnnotationType.CAMERA);
        }
    }

    public static void openPictureAnnotationGallery(String clickedTaskId, String filePath) {
        if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (AppMembers.sDocumentView
                                                                        .getCurrentItem() >= 0)) {
            startWorkstepImageIntent(clickedTaskId, filePath, PictureAnnotationType.GALLERY);
        }
    }

    /**
     * Starts picking a picture for a rectangle, and the PictureAnnotationType argument gallery
     * selects camera or gallery. When online and the document reports itself not syncable, it
     * first syncs the document, provided the document, its workstep ID and the document list
     * exist. The rectangle ID is resolved as in getPictureAnnotationSource, and without an ID
     * nothing starts.
     */
    public static void startWorkstepImageIntent(
                                                String clickedTaskId, String filePath, PictureAnnotationType gallery
    ) {
        if (!AppMembers.sIsOffline && (WorkstepDocumentHandler.mWorkstepDocument
                                           .isNotSyncable())) {
            WorkstepDocument document = WorkstepDocumentHandler.mWorkstepDocument;
            if ((document != null)
                && (document.getWorkstepId() != null)
                && (WorkstepDocumentHandler.mWorkstepDocumentList != null)) {
                WorkstepDocumentHandler.syncWorkstepDocument(
                                                             WorkstepDocumentHandler.mWorkstepDocument, true, true);
            }
        }

        String pictureRectId;
        if ((clickedTaskId != null) && !clickedTaskId.isEmpty()) {
            pictureRectId = clickedTaskId;
        } else if (AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect) {
            pictureRectId = AppMembers.sDocumentView.mPictureRect.mId;
        } else {
            pictureRectId = null;
        }

        if ((pictureRectId == null)) {
            return;
        }

        // Without the camera feature, a dialog is shown and no intent starts.
        if (gallery == PictureAnnotationType.CAMERA && !AppContext.mCurrentActivity
                       .getPackageManager()
                       .hasSystemFeature(
                                              PackageManager.FEATURE_CAMERA
            )) {
            DialogHandler.getInstance().showGenericDialog(
                                                          DialogType.NO_CAMERA_AVAILABLE);
            return;
        }

        // Deletes any temp file left from an earlier pick before a new source is chosen.
        if ((mTempFile != null) && mTempFile.exists()) {
            mTempFile.delete();
        }

        if (gallery == PictureAnnotationType.CAMERA) {
            // The capture intent starts only when requestCameraPermission returns true and no
            // other intent is marked running. sIntentIsRunning is set before starting and reset
            // here only if no camera activity exists. A false return with the permission
            // permanently denied shows a dialog instead.
            if (PermissionsHandler.sharedInstance()
                    .requestCameraPermission(AppContext.mContext, clickedTaskId, filePath, gallery)) {

                if (!AppMembers.sIntentIsRunning) {
                    AppMembers.sIntentIsRunning = true;

                    Intent intent = new Intent(
                                               MediaStore.ACTION_IMAGE_CAPTURE);

                    // prepareIntentForReceivedFile gets the intent and a name built from the
                    // rectangle ID, so ID r1 gives r1_PA_photo.jpg. The returned file becomes
                    // mTempFile, which onActivityResult reads after the camera returns.
                    mTempFile = SIGNificantFileProvider.prepareIntentForReceivedFile(intent,
                            pictureRectId + "_PA_photo.jpg");

                    try {
                        AppContext.mCurrentActivity
                            .startActivityForResult(intent, 12);
                    } catch (ActivityNotFoundException ignored) {
                        AppMembers.sIntentIsRunning = false;
                        DialogHandler.getInstance().showGenericDialog(
                                                                      DialogType.NO_CAMERA_AVAILABLE);
                    }
                }
            } else if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                AppContext.mCurrentActivity
                        .showDialog(117);
            }
        } else {
            // A given file path is loaded directly, otherwise the gallery is opened
            if ((filePath != null) && !filePath.isEmpty()) {
                loadPictureFromFile(null, filePath);
            } else if (!AppMembers.sIntentIsRunning) {

                // Gallery picking uses the same running-intent flag, and request code 13 is mapped
                // back to loadPictureFromFile by onActivityResult.
                AppMembers.sIntentIsRunning = true;
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );

                AppContext.mCurrentActivity
                    .startActivityForResult(photoPickerIntent, 13);
            }
        }
    }

    /**
     * Loads a picture from a picker result or a direct path, within the size limit stored in
     * preferences, and then hands it to setPictureFromTempFile. Both steps share one handler. An
     * exception whose message equals the FILE_SIZE_EXCEEDED dialog type's string shows the size
     * dialog with the limit, and any other exception shows the cannot-be-loaded dialog.
     */
    private static void loadPictureFromFile(Intent imageReturnedIntent, String filePath) {
        String maxFileSizeString =
            AppContext.mPreferences.getString(
                                              AppContext.mResources.getString(R.string.pref_key_max_attachment_size),
                                              AppContext.mResources.getString(R.string.pref_default_max_attachment_size));
        int maxFileSize = Integer.valueOf(maxFileSizeString);

        try {
            mTempFile = (FileHandler.loadFileFromLocalSystem(
                                                             imageReturnedIntent, filePath, maxFileSize
            ));

            setPictureFromTempFile();
        } catch (Exception e) {
            if (e.getMessage() != null
                && e.getMessage().equals(DialogType.FILE_SIZE_EXCEEDED
                                                                          .toString())) {

                Bundle bundle = new Bundle();
                bundle.putInt("DialogParameter_MaxFileSize", maxFileSize);

                DialogHandler.getInstance().showGenericDialog(
                                                              DialogType.FILE_SIZE_EXCEEDED, bundle);
            } else {
                DialogHandler.getInstance().showGenericDialog(
                                                              DialogType.FILE_CANNOT_BE_LOADED);
            }
        }
    }

    /**
     * Loads mTempFile into the picture editor, and does nothing if the file is missing or no
     * document view exists. The orientation is read before the file is deleted. In the standalone
     * app the image is shrunk to fit 2560 by 1920 while keeping its aspect ratio. For example,
     * 4000×3000 becomes 2560×1920, and 3000×4000 first becomes 2560×3413, then 1440×1920. Other
     * apps keep the full size.
     */
    private static void setPictureFromTempFile() throws Exception {
        if ((mTempFile != null) && mTempFile.exists() && (AppMembers.sDocumentView != null)) {
            // If decoding fails, BitmapFactory returns null and getWidth throws; both callers
            // catch this and show the cannot-be-loaded dialog.
            Bitmap originalImage = BitmapFactory.decodeFile(mTempFile.getAbsolutePath());
            int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();

            mPictureRotation = AttachAndAppendHandler.getPictureOrientation(mTempFile);

            // The file is deleted once it has been decoded and its orientation read, leaving the
            // bitmap as the only copy.
            mTempFile.delete();

            if (AppContext.isStandaloneApp()) {
                if (originalWidth > PictureAnnotationHandler.sDefaultMaxPicturesWidth) {
                    int newHeight = Math.round(
                                               originalHeight / (((float) originalWidth) / (float)
                                                                     PictureAnnotationHandler.sDefaultMaxPicturesWidth));
                    originalWidth = PictureAnnotationHandler.sDefaultMaxPicturesWidth;
                    originalHeight = newHeight;
                }
                if (originalHeight > PictureAnnotationHandler.sDefaultMaxPictureHeight) {
                    int newWidth = Math.round(
                                              originalWidth / (((float) originalHeight) / (float)
                                                                   PictureAnnotationHandler.sDefaultMaxPictureHeight));
                    originalHeight = PictureAnnotationHandler.sDefaultMaxPictureHeight;
                    originalWidth = newWidth;
                }

                // The bitmap is scaled only when a dimension changed, so pictures already within
                // the bounds keep their original bitmap.
                if (originalWidth != originalImage.getWidth() || originalHeight != originalImage.getHeight()) {
                    Bitmap scaledImage = Bitmaps.scaleWithJNIBitmapholder(originalImage,
                            originalWidth, originalHeight);
                    Bitmaps.dumpBitmap(originalImage); // recycle only here since we know that the
                                                       // the original bitmap won't be used later on
                    originalImage = scaledImage;
                }
            }
            // The picture is fitted to the current rectangle's on-screen width and height in
            // full-page mode, so mPictureRect must be set by this point.
            AppMembers.sDocumentView.setPictureRectSourceImage(originalImage);
            AppMembers.sDocumentView.mPictureAnnotationSourceView.fitToSize(
                                                                            PictureAnnotationZoomMode.FullPage,
                                                                            (int) AppMembers.sDocumentView.mPictureRect.getScreenRect()
                                                                                                               .width(),
                                                                            (int) AppMembers.sDocumentView.mPictureRect.getScreenRect()
                                                                                                               .height()
            );
        }
    }

    public void setSkipButtonVisibility(String autoSteppingType) {
        // visibility depends on the autostepping type
        if (skipButton != null) {
            skipButton.setVisibility(
                                     AutoSteppingHandler.getSkippingButtonVisibility(autoSteppingType));
        }
    }

    /**
     * Changes only the icon alpha, 255 for true and 125 for false; the button is neither hidden
     * nor disabled. It requires that setupGuiButtons found the button, and a null Boolean cannot
     * be unboxed.
     */
    public void setZoomInButtonVisibility(Boolean state){
        if(state){
            zoomInButton.setImageAlpha(enabledAlpha);
        }else{
            zoomInButton.setImageAlpha(disabledAlpha);
        }
    }

    /**
     * Same alpha rule as the zoom-in setter, applied to the zoom-out button.
     */
    public void setZoomOutButtonVisibility(Boolean state){
        if(state){
            zoomOutButton.setImageAlpha(enabledAlpha);
        }else{
            zoomOutButton.setImageAlpha(disabledAlpha);
        }
    }
}
