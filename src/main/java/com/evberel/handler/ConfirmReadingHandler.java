/*
 * Confirms that the user has read a marked reading area of a workstep document, either locally or
 * through a background web service call. onContextItemSelected builds the request from the
 * document view's current reading rectangle and text annotations. For offline or syncable
 * documents it saves the annotations and runs offlineConfirmRead, which records the confirmation
 * in the workstep data, remaps task states onto the reading rectangles, saves the file and passes
 * a fixed result to the shared async result handler. Otherwise startConfirmReadingWebService runs
 * a ConfirmReading_v2 task. State is shared through static AppMembers, DocumentImage and
 * WorkstepDocumentHandler fields, and in the standalone app each public entry point returns at
 * once.
 */
package com.evberel.handler;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.ArrayList;

public class ConfirmReadingHandler implements ConfirmReadingTaskFocusListener {

    /**
     * Created lazily by sharedInstance and cleared by onDestroy, so the next sharedInstance call
     * after onDestroy builds a fresh instance.
     */
    private static ConfirmReadingHandler instance;

    /**
     * Private so that instances come only from sharedInstance.
     */
    private ConfirmReadingHandler() {

    }

    //region Singleton
    public static ConfirmReadingHandler sharedInstance() {
        if (instance == null) {
            instance = new ConfirmReadingHandler();
        }
        return instance;
    }
    //endregion

    public static void offlineConfirmRead(WorkstepWebserviceRequestData confirmReadingArgs, WorkstepDocument workstepDocument) {
        // In the standalone app no confirmation is recorded.
        if (AppContext.isStandaloneApp()) return;

        // The pager's current item is a flat index over all pages. It is turned into a pair whose
        // value and key are passed in that order, so the document is updated from what the view
        // shows before the task state changes.
        SIGNificantDataPair<Integer, Integer> confirmReadingDocRefAndPageNumberPair = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, confirmReadingDocRefAndPageNumberPair.getValue(), confirmReadingDocRefAndPageNumberPair.getKey());
        // The request is tagged ConfirmReading_v2 even on the local path, so the data stored on
        // the document carries the same call kind as an online request.
        confirmReadingArgs.mWebServiceCall = WebServiceCall.ConfirmReading_v2;

        if (!AppContext.isStandaloneApp())
            confirmReadingArgs.generateTransactionInformation(workstepDocument);

        // Attached to the document before the file save further down.
        workstepDocument.setWorkstepWebserviceRequestData(confirmReadingArgs);

        // This must run before offlineMapTaskState2ConfirmReadingRectangles. That method reads the
        // task list of WorkstepDocumentHandler.mWorkstepDocument, so the rectangles show this
        // completion only when that is the same document as workstepDocument.
        workstepDocument.mWorkstepInfo.offlineCompleteConfirmRead(confirmReadingArgs.mConfirmReadingRect);
        offlineMapTaskState2ConfirmReadingRectangles();
        AppContext.getDocumentImage().supportInvalidateOptionsMenu();

        // update thumbnailview
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            // The thumbnail list exists only once it has been created, so it is refreshed only
            // when it is present.
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        }

        WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, true);

        // set AppMembers.sOfflineResult
        AppMembers.sOfflineResult = WebServiceResult.ConfirmReadingResult_v1;

        // The local result is set first and then fed to the same handler that receives async web
        // service results, so both paths finish through one result path.
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);

        if (!AppContext.isStandaloneApp()) {
            // The task is looked up by the reading rectangle's id, so task ids and rectangle ids
            // must match. Only this local path reports the finished task to the SDK listener here.
            Task confirmedTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(confirmReadingArgs.mConfirmReadingRect.mId);
            SdkEventListenerWrapper.sharedInstance().didFinishTask(confirmedTask);
        }
    }

    /**
     * Only one web service task is kept in DocumentImage.mAsyncWebServiceTask. Any previous one is
     * removed before the new one is built, and sOfflineResult is reset so no earlier local result
     * is left in place for this run.
     */
    private static void startConfirmReadingWebService(WorkstepWebserviceRequestData confirmReadingArgs, WorkstepDocument workstepDocument) {
        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

        SIGNificantLog.d("ConfirmReading_v2, start des backgroundtasks!");
        AppMembers.sOfflineResult = null;
        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

        // Authentication is set for the document's server before the shared header properties and
        // custom query parameters are handed to the web service.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

        // adding SIGNificantTransactionInformation to web service call
        TransactionInformation ti = new TransactionInformation(workstepDocument);
        // Transaction information about the document travels with the call as an XML string.
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(ti.toXMLString());

        DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogConfirmReadingMessage);
        DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogConfirmReadingTitle);

        // The task takes a list of request data, and here it holds exactly one entry.
        ArrayList<WorkstepWebserviceRequestData> requestDataList = new ArrayList<WorkstepWebserviceRequestData>();
        requestDataList.add(confirmReadingArgs);

        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = requestDataList;

        // The call runs in the background, and its outcome is delivered to
        // DocumentImage.sConfigChangeAwareAsyncTaskHandler.
        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.ConfirmReading_v2);
    }

    /**
     * Does nothing when there is no document view, no current reading rectangle, or the current
     * rectangle is the view's empty placeholder. That last check compares references, not
     * contents.
     */
    public static void onContextItemSelected(WorkstepDocument workstepDocument) {
        if (AppContext.isStandaloneApp()) return;

        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
            if (AppMembers.sDocumentView.mAktReadingRect != AppMembers.sDocumentView.mEmptyReadingRect) {
                WorkstepWebserviceRequestData confirmReadingArgs = new WorkstepWebserviceRequestData();
                confirmReadingArgs.mWebServiceCall = WebServiceCall.ConfirmReading_v2;
                confirmReadingArgs.mConfirmReadingRect = AppMembers.sDocumentView.mAktReadingRect;

                if (!AppContext.isStandaloneApp())
                    confirmReadingArgs.generateTransactionInformation(workstepDocument);

                // get textannotations
                confirmReadingArgs.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

                // Offline or syncable documents stay local. Annotations are saved first, then the
                // confirmation is recorded.
                if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
                    // save all related data to content.workstep-file
                    TextAnnotateHandler.offlineTextAnnotate(confirmReadingArgs, workstepDocument);

                    // call localized ConfirmReading - method
                    offlineConfirmRead(confirmReadingArgs, workstepDocument);
                } else {
                    // This returns once the task has started, so the view update below runs while
                    // the call may still be in progress.
                    startConfirmReadingWebService(confirmReadingArgs, workstepDocument);
                }

                // update view
                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
            }
        }
    }

    /**
     * Returns (doc ref number, page). In the standalone app it returns (1, -1) and does nothing
     * else.
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(Task task) {
        if (AppContext.isStandaloneApp()) return new SIGNificantDataPair<Integer, Integer>(1, -1);

        int targetPage = task.getCorrespondingPage();

        // Task pages are 1-based, while setPageBitmap takes a 0-based index: page 3 shows index 2.
        AppContext.getDocumentImage().setPageBitmap(targetPage - 1, task.getDocRefNumber(), ZoomMode.FullPage);
        // Open editors are closed before focus moves to the task's reading rectangle.
        WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, true);
        AppMembers.sDocumentView.switchToReadingRectWithId(task.mID);
        return new SIGNificantDataPair<Integer, Integer>(task.getDocRefNumber(), targetPage);
    }


    /**
     * Sets each reading rectangle's state from the current document's task list. If anything in
     * that chain throws, it falls back to enabling all rectangles when the view exists, and logs
     * the failure either way.
     */
    public static void offlineMapTaskState2ConfirmReadingRectangles() {
        try {
            AppMembers.sDocumentView.setAllReadingRectsTaskCorrespondingState(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks, true);
        } catch (Exception e) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(true);
            } else {
                SIGNificantLog.i("offlineMapTaskState2ConfirmReadingRectangles - documentView is null");
            }
            SIGNificantLog.e("offlineMapTaskState2ConfirmReadingRectangles failed", e);
        }
    }

    /*__ Listener callbacks _________________________________________________*/
    @Override
    public void onConfirmReadingTaskGotFocus(ReadingTaskRectangle rect) {
        if (rect != null) {
            SIGNificantLog.d("Reading Rect: " + rect.mId + " got focus.");
        }
    }

    /**
     * Lost focus with a rectangle drives auto-stepping: AutoStepNext moves on, AutoStepCancel
     * cancels, and any other action only logs.
     */
    @Override
    public void onConfirmReadingTaskLostFocus(ReadingTaskRectangle rect, ConfirmReadingNextAction action) {
        if (rect != null) {
            SIGNificantLog.d("Reading Rect: " + rect.mId + " lost focus.");
            switch (action) {
                case AutoStepNext:
                    AutoSteppingHandler.autoStepNext();
                    break;
                case AutoStepCancel:
                    AutoSteppingHandler.autoStepCanceled();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops the singleton so no instance outlives the screen that used it.
     */
    public static void onDestroy() {
        instance = null;
    }
}
