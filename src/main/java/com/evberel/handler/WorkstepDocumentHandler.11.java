package com.evberel.handler;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import com.evberel.enums.FinishType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SigTypeChecker;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Task;
import java.util.concurrent.Semaphore;

/**
 * Holds the workstep shown on screen in a public static field, so any code path may replace or
 * clear it between the steps below.
 */
public class WorkstepDocumentHandler {

    // Control-flow counters updated along the code paths.
	private static int sFlowCounter = 1;

    public static WorkstepDocument mWorkstepDocument = null;

    static final String WORKSTEPS = "Worksteps";

    static final String FOLDER_KEY = "folder";

    private static int sFlowState = 0;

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
}
