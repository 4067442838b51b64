package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
  @Override
  public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType generalWebServiceResult)
  {
    // The bundle is only filled in the credentials case.
    Bundle bundle = null;
    // A null result carries no task id, so there is nothing to unregister, and the next download
    // is started.
    if (generalWebServiceResult == null)
    {
      SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");
      WorkstepDocumentHandler.startWorkstepDownloadInBackground();
      return;
    } else
    {
      // Handling is synchronized on the result object, so two threads cannot apply the same result
      // at once.
      synchronized (generalWebServiceResult)
      {
        WebServiceResult webServiceResult = generalWebServiceResult.getResult();

        // The task stored under this id is cast to the GetDocId task type; a task of any other
        // type fails with ClassCastException here.
        ConfigChangeAwareGetDocIdAsyncTask currentAsyncTask = (ConfigChangeAwareGetDocIdAsyncTask) ThreadPool.sharedInstance().get(
            generalWebServiceResult.getTaskID());

        if (currentAsyncTask == null)
        {
          SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, no task instance available!");
          WorkstepDocumentHandler.startWorkstepDownloadInBackground();
          return;
        }

        // if the result is null, remove the task and start the next download
        if (webServiceResult == null)
        {
          ThreadPool.sharedInstance().remove(currentAsyncTask.mTaskID);
          GeneralUtils.removeAsyncWebServiceTask(currentAsyncTask);
          SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");
          WorkstepDocumentHandler.startWorkstepDownloadInBackground();
          return;
        }

        String workstepId = currentAsyncTask.mWorkstepId;

        // The switch is on the enum's ordinal, so the branches depend on the declaration order of
        // WebServiceResult; reordering its constants changes which branch runs.
        switch (webServiceResult.ordinal())
        {
          case 3:
            WorkstepDocument workstepDocumentByIdOnServer = WorkstepDocumentHandler.
                findWorkstepDocumentByIdOnServer(workstepId);
            if (currentAsyncTask.mWorkstepControllerResult != null)
            {
              if (WorkstepDocumentHandler.mWorkstepDocumentList != null &&
                  !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty() &&
                  workstepDocumentByIdOnServer != null)
              {
                // we got the message for a workstep that's still in our queue
                WorkstepControllerResult workstepControllerResult =
                    currentAsyncTask.mWorkstepControllerResult;

                SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, got workstep " +
                    "document image ids for " + workstepDocumentByIdOnServer.getWorkstepId());

                // The task is unregistered before the result is applied, so the early break and
                // the caught exception below leave nothing in the pool.
                ThreadPool.sharedInstance().remove(currentAsyncTask.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(currentAsyncTask);

                if (workstepControllerResult.mBaseResult == BaseResult.ok)
                {
                  try
                  {
                    // get all pages...
                    List<Element> pages =
                        workstepControllerResult.mOkInfo.getChild("documentPages").getChildren("page");
                    List<Integer> pageNumberList = new ArrayList<Integer>();
                    boolean hasUpdatePageListChanged = false;
                    // no document view to show the images in
                    if (AppMembers.sDocumentView == null)
                    {
                      // Without a document view the switch is left here, which skips saving the
                      // document. The global sync state is still updated after the switch.
                      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                      break;
                    } else
                    {
                      if (workstepDocumentByIdOnServer.mBitmapRefVector == null)
                      {
                        workstepDocumentByIdOnServer.mBitmapRefVector = new Vector<BitmapReference>();
                      }

                      // The reference vector is resized to mNumberOfPages before the page entries
                      // are read, so that each overall page index from the server can be looked up
                      // in the vector. For example, with 2 references and 4 pages, indices 2 and 3
                      // are added using page sizes 3 and 4.
                      if (workstepDocumentByIdOnServer.mBitmapRefVector.size() <
                          workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages)
                      {
                        for (int i = workstepDocumentByIdOnServer.mBitmapRefVector.size();
                             i < workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages;
                             i++)
                        {
                          DimensionF pageDimensions =
                              workstepDocumentByIdOnServer.mWorkstepInfo.mPageSizes.get(i + 1);

                          if (pageDimensions != null)
                          {
                            // The DPI comes from the page's own size, the fixed bounds 842 and
                            // 1191, and the document's default DPI. The reference id is the page
                            // index as a string.
                            BitmapReference currentPageReference =
                                new BitmapReference(
                                    Integer.toString(i),
                                    Calculate.getMaxPossibleDPI(
                                        pageDimensions.getWidth(), pageDimensions.getHeight(),
                                        842,
                                        1191,
                                        workstepDocumentByIdOnServer.getDefaultDocumentDPI()));
                            workstepDocumentByIdOnServer.mBitmapRefVector.add(currentPageReference);
                          }
                        }
                      } else if (workstepDocumentByIdOnServer.mBitmapRefVector.size() >
                          workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages)
                      {
                        // Surplus references are collected first and removed afterwards, so the
                        // vector is not changed while the loop indexes into it.
                        List<BitmapReference> bitmapRefListNeedsToBeRemoved = new Vector<BitmapReference>();
                        // The shown position is checked against the new page count before the
                        // surplus references are removed. If it lies beyond the count,
                        // mDocRefNumber and mPageIndex are reset, and the view must be reloaded
                        // later.
                        int currentOverallPageIndex = workstepDocumentByIdOnServer.getDocumentIndexForPageIndexInDocReference(
                            workstepDocumentByIdOnServer.mPageIndex,
                            workstepDocumentByIdOnServer.mDocRefNumber);

                        if (currentOverallPageIndex >= workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages)
                        {
                          hasUpdatePageListChanged = true;
                          SIGNificantDataPair<Integer, Integer> newDocRefAndPageNumber =
                              workstepDocumentByIdOnServer.getDocRefAndPageNumberForDocumentIndex(
                                  workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages);
                          workstepDocumentByIdOnServer.mDocRefNumber = newDocRefAndPageNumber.getKey();
                          workstepDocumentByIdOnServer.mPageIndex = newDocRefAndPageNumber.getValue();
                        }

                        for (int i = 0; i < workstepDocumentByIdOnServer.mBitmapRefVector.size(); i++)
                        {
                          if (i >= workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages)
                          {
                            DocumentImage.deleteBitmapReference(
                                workstepDocumentByIdOnServer.mBitmapRefVector.get(i));
                            bitmapRefListNeedsToBeRemoved.add(
                                workstepDocumentByIdOnServer.mBitmapRefVector.get(i));
                          }
                        }
                        workstepDocumentByIdOnServer.mBitmapRefVector.removeAll(
                            bitmapRefListNeedsToBeRemoved);
                      }

                      // loop over the list of received pages
                      if (pages.size() > 0)
                      {
                        // The flag is set as soon as any page entry arrives, even if no id
                        // changed.
                        workstepDocumentByIdOnServer.mHasAnyImageDocIdLoaded = true;
                      }

                      for (Element pageElem : pages)
                      {
                        // get page document index
                        int currPageNumger = Integer.parseInt(pageElem.getAttributeValue("number")) - 1;
                        int currDocRefNumber = Integer.parseInt(pageElem.getAttributeValue("DocRefNumber"));
                        int currentOverallPageIndex = workstepDocumentByIdOnServer.
                            getDocumentIndexForPageIndexInDocReference(currPageNumger, currDocRefNumber);
                        BitmapReference currentImgReferenceForPage =
                            workstepDocumentByIdOnServer.mBitmapRefVector.get(currentOverallPageIndex);
                        // get dpi of page
                        float dpi = currentImgReferenceForPage.getDPI();

                        String docId = pageElem.getTextTrim();
                        if (!currentImgReferenceForPage.getDocId().equals(docId))
                        {
                          String fileName = "";
                          if (currentImgReferenceForPage.getPath2File() != null)
                          {
                            File bitmapRefFile = new File(currentImgReferenceForPage.getPath2File());
                            fileName = bitmapRefFile.getName();
                          }

                          // A template reference whose file name does not start with "Workstep"
                          // keeps its bitmap and only takes the new id. When there is no path,
                          // fileName stays "" and this branch applies. Any other id change deletes
                          // the old bitmap and puts a fresh reference with the same DPI in its
                          // place.
                          if (currentImgReferenceForPage.getDocId().startsWith("template_") &&
                              !fileName.startsWith("Workstep"))
                          {
                            SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, " +
                                "ersetze bei template BitmapReference mit dem index: " +
                                currentOverallPageIndex + " die id von: " +
                                currentImgReferenceForPage.getDocId() + " auf: " + docId);
                            currentImgReferenceForPage.setDocId(docId);
                          } else
                          {
                            DocumentImage.deleteBitmapReference(currentImgReferenceForPage);
                            currentImgReferenceForPage = new BitmapReference(docId, dpi);

                            workstepDocumentByIdOnServer.
                                mBitmapRefVector.set(currentOverallPageIndex, currentImgReferenceForPage);

                            pageNumberList.add(currentOverallPageIndex);
                            // Replaced pages skip the force-reload reset and are recorded in
                            // pageNumberList, which later decides whether the shown page must be
                            // redrawn.
                            continue;
                          }
                        }

                        currentImgReferenceForPage.setForceReload(false);
                      }

                      // The document is saved after every page id has been updated and before any
                      // reload is started, so the stored copy holds the new ids.
                      WorkstepDocumentHandler.saveWorkstepDocument2File(
                          workstepDocumentByIdOnServer, false);

                      // Only the document currently attached to the view is redrawn. Any other
                      // document only fetches its page images.
                      if (workstepDocumentByIdOnServer == WorkstepDocumentHandler.mWorkstepDocument)
                      {
                        // check if any page still need to load their docId
                        // if yes reload it
                        if (!workstepDocumentByIdOnServer.hasAllDocIdsLoaded()
                            || workstepDocumentByIdOnServer.isAnyImageDocIdForceReload())
                        {
                          SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, " +
                              "WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1 erneut!");
                          WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocumentByIdOnServer);
                        }

                        // The overall index is computed again because the shown position may have
                        // been reset above.
                        int overallPageIndex = workstepDocumentByIdOnServer.getDocumentIndexForPageIndexInDocReference(
                            workstepDocumentByIdOnServer.mPageIndex,
                            workstepDocumentByIdOnServer.mDocRefNumber);
                        final BitmapReference curBitmapRef = workstepDocumentByIdOnServer.mBitmapRefVector.
                            get(overallPageIndex);

                        // If the current page is not on disk yet, the page is loaded straight to
                        // screen. Otherwise all page images are fetched first.
                        if (!curBitmapRef.isCached2Disk())
                        {
                          WorkstepDocumentHandler.setWorkstepDocumentPageAsPageBitmap(true);
                          WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, false, true);
                        } else
                        {
                          int retrievedCount =
                              WorkstepDocumentHandler.retrieveAllPagePNGs(workstepDocumentByIdOnServer);

                          // The after-sync action runs only once every reference in the vector has
                          // its image.
                          if (retrievedCount == workstepDocumentByIdOnServer.mBitmapRefVector.size())
                          {
                            Action2CallAfterSyncHandler.callActionToCallAfterSync(
                                workstepDocumentByIdOnServer.getWorkstepId(), true);
                          }

                          // if the current page had to be moved, no page was replaced
                          // or the currently shown page was one of the replaced ones,
                          // redraw the view
                          if ((hasUpdatePageListChanged || pageNumberList.isEmpty() ||
                              pageNumberList.contains(overallPageIndex)) &&
                              WorkstepDocumentHandler.mWorkstepDocument != null)
                          {
                            WorkstepDocumentHandler.setWorkstepDocumentPageAsPageBitmap(true);
                            WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, false, true);
                          }
                        }

                        // The navigation bar shows a 1-based page number, so item 0 of 5 pages is
                        // shown as 1 of 5.
                        DocumentImage.updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1,
                            AppMembers.sDocumentView.getBitmapRefVector().size());
                      } else
                      {
                        SIGNificantLog.w("Significant",
                            "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, retrieving PNGs for + " +
                                workstepDocumentByIdOnServer.getWorkstepId() + " (ids " + pageNumberList + ")");

                        // check if any page still needs to load their docId
                        // if yes reload it
                        if (!workstepDocumentByIdOnServer.hasAllDocIdsLoaded()
                            || workstepDocumentByIdOnServer.isAnyImageDocIdForceReload())
                        {
                          SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, " +
                              "WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1!");
                          WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocumentByIdOnServer);
                        }

                        int retrievedCount =
                            WorkstepDocumentHandler.retrieveAllPagePNGs(workstepDocumentByIdOnServer);

                        if (retrievedCount == workstepDocumentByIdOnServer.mBitmapRefVector.size())
                        {
                          Action2CallAfterSyncHandler.callActionToCallAfterSync(
                              workstepDocumentByIdOnServer.getWorkstepId(), true);
                        }
                      }

                      DocumentImage.updateGlobalSyncState();
                    }
                  } catch (IllegalArgumentException e1)
                  {
                    e1.printStackTrace();

                    // A failure while reading the page list is reported under the images error
                    // result, together with the exception.
                    SdkManager.sharedInstance().onWebServiceResultError(
                        WebServiceResult.WorkstepDocumentImages_v1_Error,
                        WebServiceCall.GetWorkstepDocumentImages_v2, e1, workstepId);

                    SIGNificantLog.e(
                        "Significant",
                        "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, "
                            + "WorkstepDocumentImages_v1, error: " + e1.getLocalizedMessage(), e1);
                  }
                } else
                {
                  // On a non-ok controller result, the document is dropped from the list and its
                  // file. It is detached from the view if it is the one shown, and the next
                  // download is started.
                  AppContext.mCurrentActivity.removeDialog(55);
                  DialogHandler.getInstance().mProgressDialog = null;

                  ErrorHandler.parseErrorInfo(workstepDocumentByIdOnServer,
                      workstepControllerResult.mErrorInfo, true,
                      WebServiceCall.GetWorkstepDocumentImages_v2, null);
                  WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocumentByIdOnServer);

                  if (workstepDocumentByIdOnServer == WorkstepDocumentHandler.mWorkstepDocument)
                  {
                    WorkstepDocumentHandler.detachDocumentFromView(true, -1);
                  }
                  WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                }
                break;
              }
            }

            // This point is reached only when a case 3 result cannot be applied: the task has no
            // controller result, the document list is null or empty, or no document matches the
            // workstep id. A successful apply leaves the switch through the break further up.
            SIGNificantLog.e("Significant",
                "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1 failed!", null);
            ThreadPool.sharedInstance().remove(currentAsyncTask.mTaskID);
            GeneralUtils.removeAsyncWebServiceTask(currentAsyncTask);

            // The download error dialog appears only when onWebServiceResultError returns false.
            if (!SdkManager.sharedInstance().onWebServiceResultError(
                WebServiceResult.WebService_Wrong_Result_Error,
                WebServiceCall.GetWorkstepDocumentImages_v2,
                null,
                workstepId))
            {
              DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
            }

            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
            break;

          case 72:
          case 48:
          case 47:
          case 49:
          case 59:
          case 54:
            // These results are only reported, and the workstep's sync state is set to error so
            // that the queue can go on with the next download.
            ThreadPool.sharedInstance().remove(currentAsyncTask.mTaskID);
            SdkManager.sharedInstance().onWebServiceResultError(
                webServiceResult, WebServiceCall.GetWorkstepDocumentImages_v2,
                generalWebServiceResult.getException(), workstepId);
            GeneralUtils.removeAsyncWebServiceTask(currentAsyncTask);
            //Do not show any dialogs, only report the error
            SIGNificantLog.e(
                "Significant",
                "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, "
                    + "any generic error!", null);

            //Still report the error to the state machine
            SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                workstepId, SyncState.error);
            DocumentImage.updateGlobalSyncState();
            // try the next one
            if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
            {
              NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(
                  NavigationDrawerModes.SyncStateList);
            }
            break;
          case 61:
            // remove the progress dialog here
            AppContext.mCurrentActivity.removeDialog(55);
            DialogHandler.getInstance().mProgressDialog = null;

            // remove the current async task from the thread pool
            ConfigChangeAwareAsyncTask awaitingAuthenticationAsyncTask = currentAsyncTask.clone();
            awaitingAuthenticationAsyncTask.setWaitingForCredentials(true);

            ThreadPool.sharedInstance().remove(currentAsyncTask.mTaskID);
            // remove the webservice task if it's the current one
            GeneralUtils.removeAsyncWebServiceTask(currentAsyncTask);

            SIGNificantLog
                .e("Significant",
                    "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, authentication error!", null);

            ThreadPool.sharedInstance().enqueue(awaitingAuthenticationAsyncTask);

            SdkManager.sharedInstance().onWebServiceResultError(
                webServiceResult, WebServiceCall.GetWorkstepDocumentImages_v2,
                generalWebServiceResult.getException(), workstepId);

            bundle = new Bundle();
            bundle.putString("asyncTaskId", awaitingAuthenticationAsyncTask.mTaskID);
            AppContext.mCurrentActivity.showDialog(68, bundle);
            break;
          default:
            break;

        }

        // This runs after every branch of the switch, including default, but not after the early
        // returns above.
        DocumentImage.updateGlobalSyncState();
      }
    }
  }

}
