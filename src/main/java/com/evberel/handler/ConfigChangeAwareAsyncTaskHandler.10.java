package com.evberel.handler;
import android.os.Bundle;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

// Receives the results of ConfigChangeAwareAsyncTask web service calls and
// forwards them to the matching handlers. Page image results update the
// document view, navigation drawer, thumbnails and sync state; errors are
// reported to the SdkManager and marked in the SyncStateManager.
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
    // called on pdf image reception through web service call
    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType genericWebServiceResultImageAsyncTask)
    {
        // A null result cannot be tied to a task, so nothing is removed from the pool; restarting
        // the background download keeps the queue moving.
        if (genericWebServiceResultImageAsyncTask == null)
        {
            SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");

            WorkstepDocumentHandler.startWorkstepDownloadInBackground();

            return;
        }

        // Locking on the result object only serializes callers that hand in this same result
        // instance; it does not guard the shared static state touched below.
        synchronized(genericWebServiceResultImageAsyncTask)
        {
            WebServiceResult webserviceresult = genericWebServiceResultImageAsyncTask.getResult();

            ConfigChangeAwareImageDownloadAsyncTask asyncTask =
                    (ConfigChangeAwareImageDownloadAsyncTask) ThreadPool.sharedInstance().get(genericWebServiceResultImageAsyncTask.getTaskID());

            // The cast assumes every task ID delivered here belongs to an image download task. If
            // the pool no longer holds the task, the result is dropped and only the background
            // download queue is restarted.
            if (asyncTask == null)
            {
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();

                return;
            }

            // The task is removed from both the pool and the GeneralUtils list before the restart,
            // so the finished task is not found again.
            if (webserviceresult == null)
            {
                ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");

                WorkstepDocumentHandler.startWorkstepDownloadInBackground();

                return;
            }

            // workstepId stays null when the task has no download parameters, and the error
            // branches then pass null on to the SdkManager and SyncStateManager.
            String workstepId = null;

            if (asyncTask.mImageDownloadParameters != null)
                workstepId = asyncTask.mImageDownloadParameters.getWorkstepId();

            // The switch compares ordinals, not enum constants, so adding, removing or reordering
            // WebServiceResult constants silently changes which branch each result takes.
            switch (webserviceresult.ordinal())
            {
                // page image received
                case 0:
                    ImageDownloadParameters imageDownloadParameters = asyncTask.mImageDownloadParameters;

                    SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: " + workstepId + ", page " + imageDownloadParameters.getPagenumber());

                    // The finished task leaves both registries before any follow-up download is
                    // started further down this branch.
                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

                    // Only a result for the open document, matched by its server workstep ID,
                    // touches the UI. Results for other worksteps go to the else branch, which
                    // works on the stored document found by ID.
                    if (workstepDocument != null &&
                        workstepDocument.getWorkstepIdOnServer() != null &&
                        workstepDocument.getWorkstepIdOnServer().equals(workstepId))
                    {
                        // Computed here because the neighbour check in the else branch below needs
                        // it.
                        int currentDocumentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                                workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                        if (AppMembers.sDocumentView != null)
                        {

                            // Both the page number and the doc reference must match, because the
                            // same page number can occur in several doc references.
                            if (workstepDocument.mPageIndex == imageDownloadParameters.getPagenumber() &&
                                workstepDocument.mDocRefNumber == imageDownloadParameters.getDocRefNumber())
                            {
                                AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;
                                AppMembers.sDocumentView.invalidate();

                                // Read before the flag is set, so the task-list decision below
                                // still knows this image was the first one after conversion.
                                boolean wasNotUploadedAndConverted = !WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted;

                                if (wasNotUploadedAndConverted)
                                    WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted = true;

                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }

                                // The page saved here is taken from the view's current item, not
                                // from the download parameters. getKey is the doc reference and
                                // getValue the page index, and they are passed to
                                // updateWorkstepDocumentFromViewAndSave in the order value, key.
                                SIGNificantDataPair<Integer, Integer> docRefIndexAndRealPageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefIndexAndRealPageIndex.getValue(), docRefIndexAndRealPageIndex.getKey());

                                boolean navigationDrawerOpen = NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen();
                                boolean navigationDrawerTaskTabFragmentAvailable = WorkstepDocumentHandler.mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable();

                                // When neither condition holds, the mode is still set to TaskList
                                // if the tab exists, but through the overload that takes false.
                                if ((navigationDrawerOpen || wasNotUploadedAndConverted) && navigationDrawerTaskTabFragmentAvailable)
                                {
                                    // switch to the task list if the drawer is open or the document was just converted
                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
                                }
                                else
                                {
                                    if (navigationDrawerTaskTabFragmentAvailable)
                                    {
                                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList, false);
                                    }
                                }
                            }
                            else
                            {
                                // received page is not the current one: save the document and redraw if it is a neighbour
                                WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);

                                // Only a received image that lands directly beside the current
                                // page triggers a redraw. With current index 4, pages 3 and 5
                                // qualify. At index 0 the previous index is -1 and is skipped, and
                                // on the last page the next index equals getPageNumbers() and is
                                // skipped.
                                int documentIndexListForCurrentPageIndex = currentDocumentIndex;
                                int previousPageIndex = documentIndexListForCurrentPageIndex - 1;
                                int nextPageIndex = documentIndexListForCurrentPageIndex + 1;

                                int receivedDocumentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(imageDownloadParameters.getPagenumber(), imageDownloadParameters.getDocRefNumber());

                                if ((AppMembers.sDocumentView != null &&
                                    ((previousPageIndex >= 0 && previousPageIndex == receivedDocumentIndex)
                                        || (nextPageIndex < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() && nextPageIndex == receivedDocumentIndex))))
                                {
                                    AppMembers.sDocumentView.invalidate();
                                }

                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }
                            }
                        }

                        // Progress advances by one for every received image of the open document,
                        // whether or not a document view exists.
                        SyncStateManager.sharedInstance().updateProgressByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), 1, true);

                        // mImagesDownloadCompleted makes the toast, the completion event and the
                        // sync-state removal run once per document, even if more image results
                        // arrive after all pages are present.
                        if (!WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted && WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded())
                        {
                            // all images downloaded >> remove progressbar and call action to call after sync
                            WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted = true;

                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_downloaded_all_pages), 1).show();

                            if (WorkstepDocumentHandler.mWorkstepDocument != null)
                            {
                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }
                            }

                            SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
                            SyncStateManager.sharedInstance().removeItemByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
                            WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, false);
                            Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);

                            // The progress dialog is dismissed only when no further workstep
                            // download is started; otherwise it stays up for the next one.
                            if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
                            {
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                            }
                        }
                        else
                        {
                            // All images are present but completion was already handled, so only
                            // the after-sync action runs. If pages are still missing, the
                            // remaining page PNGs are requested.
                            if (WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded())
                                Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
                            else
                                WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
                        }

                        DocumentImage documentImage = AppContext.getDocumentImage();

                        documentImage.updateDownloadTextAndIcon();
                    }
                    else
                    {
                        // The result belongs to a workstep that is not open. It is saved and its
                        // progress tracked without touching the document view.
                        String workStepId = imageDownloadParameters.getWorkstepId();

                        if (workStepId != null)
                        {
                            WorkstepDocument navDrawerWorkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(imageDownloadParameters.getWorkstepId());

                            if (navDrawerWorkstepDocument != null)
                            {
                                WorkstepDocumentHandler.saveWorkstepDocument2File(navDrawerWorkstepDocument, false);

                                SyncStateManager.sharedInstance().updateProgressByWorkstepId(navDrawerWorkstepDocument.getWorkstepId(), 1, true);

                                // Same once-only guard as for the open document. Here completion
                                // immediately moves on to the next workstep download.
                                if (!navDrawerWorkstepDocument.mImagesDownloadCompleted && navDrawerWorkstepDocument.allPageImagesDownloaded())
                                {
                                    // all images downloaded >> notify listeners and continue with the next download
                                    navDrawerWorkstepDocument.mImagesDownloadCompleted = true;

                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(navDrawerWorkstepDocument.getWorkstepId());
                                    SyncStateManager.sharedInstance().removeItemByWorkstepId(navDrawerWorkstepDocument.getWorkstepId());

                                    WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                                }
                                else
                                {
                                    WorkstepDocumentHandler.retrieveAllPagePNGs(navDrawerWorkstepDocument);

                                    SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: startWorkstepDownloadInBackground() not called! pageImagesDownloaded = " + navDrawerWorkstepDocument.pageImagesDownloaded());
                                }

                                Action2CallAfterSyncHandler.callActionToCallAfterSync(navDrawerWorkstepDocument.getWorkstepId(), true);
                            }
                            else
                            {
                                // The workstep is unknown locally, so the image is dropped and the
                                // download queue continues.
                                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                            }
                        }
                    }

                    break;

                // generic errors
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54:

                    // The error is reported, the workstep's sync state is set to error, and the
                    // task is removed before invalid documents are refreshed.
                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult, WebServiceCall.RetrievePagePNG, genericWebServiceResultImageAsyncTask.getException(), workstepId);

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);

                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, any generic error!", null);

                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();

                    // The drawer switches to the sync-state list only when no other download is
                    // started, so the user sees the failed entry.
                    if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    break;

                // authentication error: re-enqueue the task waiting for credentials and ask for them
                case 61:

                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The original task is removed before its clone is enqueued. The dialog
                    // receives the clone's task ID, so it can find the task that is waiting for
                    // credentials.
                    ConfigChangeAwareAsyncTask authErrorAsyncTask = asyncTask.clone();
                    authErrorAsyncTask.setWaitingForCredentials(true);

                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, authentication error!", null);

                    ThreadPool.sharedInstance().enqueue(authErrorAsyncTask);

                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult, WebServiceCall.RetrievePagePNG, genericWebServiceResultImageAsyncTask.getException(), workstepId);

                    Bundle bundle = new Bundle();
                    bundle.putString("asyncTaskId", authErrorAsyncTask.mTaskID);

                    AppContext.mCurrentActivity.showDialog(68, bundle);

                    break;

                default:
                    break;
            }

            // Runs after every switch branch, including the error and default branches, but not
            // after the early returns above.
            DocumentImage.updateGlobalSyncState();
        }
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result)
    {
        LicenseHandler.handleGetLicense_v1Result(result);
    }

    /**
     * Results of these calls are ignored by this listener.
     */
    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result)
    {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result)
    {
    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] logoSrc)
    {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int signTaskId)
    {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int persoId)
    {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int taskId)
    {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int taskId)
    {
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int taskId, boolean withImage, boolean withExtensions)
    {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionCode)
    {
        TransactionCodeHandler.handleCancelTransactionCode_v1Result(result, transactionCode);
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result)
    {
        TransactionCodeHandler.handleSendTransactionCode_v2Result(result);
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String result)
    {
        LoadBulkloadXMLHandler.handleLoadBulkloadingXMLAsyncTaskResult(result);
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction action)
    {
        // Only the two dummy connection actions are routed to the SignHandler; any other action is
        // ignored.
        switch (action)
        {
            case ImmediateSign:

                SignHandler.handleImmediateSignResult(result);

                break;

            case RemoteSignature:

                SignHandler.handleDummyRemoteSignatureSignResult(result);

                break;

            default:
                break;
        }
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result)
    {
        RemoteSignatureHandler.sharedInstance().handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result)
    {
        RemoteSignatureHandler.sharedInstance().handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result)
    {
        RemoteSignatureHandler.sharedInstance().handleGetServerInformationResult(result);
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result)
    {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result)
    {
    }
}
