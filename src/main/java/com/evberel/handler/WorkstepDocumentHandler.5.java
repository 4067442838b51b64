package com.evberel.handler;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import com.evberel.dataTypes.WorkstepDocumentLoaded;
import com.evberel.dataTypes.WorkstepDocumentLoadedList;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import exceptions.PdfFileTooLargeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import org.jdom2.JDOMException;

public class WorkstepDocumentHandler
{
   // flow counters, only used to decide the control flow of some branches
    private static int flowCounter = 1;
    private static int lastFlowCounter;
   static final String WORKSTEPS_FOLDER = "Worksteps";
   static final String ID_KEY = "id";
   static final String FOLDER_KEY = "folder";
   // envelope documents currently being uploaded
   public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;
   public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
   // the workstep document currently shown in the DocumentImage activity
   public static WorkstepDocument mWorkstepDocument;
   // documents queued for upload, keyed by file path and index
   public static HashMap<String, PDFDocument> sDocumentsToUpload;



	/**
	 * Returns true only when a sync task was enqueued. It returns false for the standalone app,
	 * when a sync or upload task for this workstep already exists, when the workstep still has to
	 * be created on the server, or when there is nothing to send.
	 */
	public static boolean syncWorkstepDocument(WorkstepDocument workstepDocument, boolean withProgressDialog, boolean showErrorDialogInCaseOfError)
	{
	   if (AppContext.isStandaloneApp())
         return false;

	   SIGNificantLog.d("DocumentImage, syncWorkstepDocument, " + workstepDocument.getWorkstepId());

      // sync documents, only one sync for one document can take place
      String taskIdSyncPart = "SyncTask_" + workstepDocument.getWorkstepId();
      if (ThreadPool.sharedInstance().taskExists(taskIdSyncPart))
      {
         SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a sync task for this document already exists!");
         return false;
      }
      String taskIdUploadPart = "UploadTask_" + workstepDocument.getWorkstepId();
      // A prefix match: any running task whose id begins with this string counts. The sync task
      // enqueued below also carries this "UploadTask_" id, so a second sync is refused while the
      // first one runs.
      if (ThreadPool.sharedInstance().taskExistsWithPrefix(taskIdUploadPart))
      {
         int flow = lastFlowCounter + 15;
         flowCounter = flow % 128;
         SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a upload task for this document already exists!");
         return false;
      }

      // if the workstep still has to be created on the server, its documents are uploaded first and no sync is started here
      if (createWorkstepDocument(workstepDocument, withProgressDialog, showErrorDialogInCaseOfError))
      {
         int flow = flowCounter + 117;
         lastFlowCounter = flow % 128;
         return false;
      }

      // Must run before the WebService is built further down, because that step reads
      // mServerUsername and mServerPassword from the document.
      clearStaleCredentials(workstepDocument);

      // lets check if there are text annotations which are not valid
      Iterator<TextAnnotation> it = workstepDocument.getTextAnnotations().iterator();
      while (it.hasNext())
      {
         TextAnnotation textAnnotation = it.next();
         if (textAnnotation != null)
         {
            if (!textAnnotation.mValid)
               it.remove();
         }
      }

      // if document has text annotations then set text annotations and
      // remove image from workstepDocument, render the thumbnail here, because thumbnails are never synced
      if (workstepDocument.getTextAnnotations() != null && !workstepDocument.getTextAnnotations().isEmpty())
      {
         WorkstepWebserviceRequestData pWorkstepWebserviceRequestData = new WorkstepWebserviceRequestData();
         // The same list object is assigned here, not a copy.
         pWorkstepWebserviceRequestData.mTextAnnotations = workstepDocument.getTextAnnotations();

         if (!AppContext.isStandaloneApp())
            // only set transaction information if is web not standalone app
            pWorkstepWebserviceRequestData.generateTransactionInformation(workstepDocument);

         TextAnnotateHandler.offlineTextAnnotate(pWorkstepWebserviceRequestData, workstepDocument);

         // update the thumbnail view here too, so we dont have to wait till offline sign is finished
         if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
         {
            int flow = flowCounter + 23;
            lastFlowCounter = flow % 128;
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
         }

         // publish result
         // so DocumentImage is updated
         if (workstepDocument == mWorkstepDocument)
         {
            AppMembers.sOfflineResult = WebServiceResult.TypewriterAnnotations_v1Added;
            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
         }
         else
         {
            DocumentImage.updateGlobalSyncState();
         }
      }

      // sync if the workstep has offline changes, or if an immediate, remote or bio verification signing follows the sync
      boolean hasWorkToSync = workstepDocument.isSyncable() || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField;
      if (!hasWorkToSync)
      {
         int flow = flowCounter + 59;
         lastFlowCounter = flow % 128;
         hasWorkToSync = Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync;
      }
      if (hasWorkToSync)
      {
         // This aliases mOfflineFilenames. Index i is used both for the file name and for
         // getPath4Saving2Disk(i), so both must refer to the same entry.
         Stack<String> pWorkstepList = workstepDocument.mOfflineFilenames;

         workstepDocument.mImagesDownloadCompleted = false;

         ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
         // Remove file names which could not be loaded
         Stack<String> toBeRemovedFiles = new Stack<String>();

			for (int i = 0; i < pWorkstepList.size(); ++i)
			{
            SIGNificantLog.d("syncWorkstepDocument, lade offline filename " + pWorkstepList.get(i) + " vom pfad " + workstepDocument.getPath4Saving2Disk(i));

            String path4Saving2Disk = workstepDocument.getPath4Saving2Disk(i);
            // A null path is skipped without being queued for removal, so its file name stays in
            // the list.
            if (path4Saving2Disk != null)
            {
               WorkstepDocument loadedWorkstepDocument = loadWorkstepDocumentfromFile(path4Saving2Disk);
               if (loadedWorkstepDocument != null)
               {
                  WorkstepWebserviceRequestData workstepWebserviceRequestData = loadedWorkstepDocument.getWorkstepWebserviceRequestData();
                  // A stored request without a call type is sent as GetWorkstepInformation_v2.
                  if (workstepWebserviceRequestData.mWebServiceCall == null)
                  {
                     int flow = flowCounter + 75;
                     lastFlowCounter = flow % 128;
                     if (flow % 2 != 0)
                     {
                        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                        throw null;
                     }
                     workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                     int nextFlow = lastFlowCounter + 67;
                     flowCounter = nextFlow % 128;
                  }
				   workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
               }
               else
               {
                  // Workstep could not be found
                  SIGNificantLog.w("Significant", "DocumentImage, syncWorkstepDocument, could not load Workstep file " + path4Saving2Disk + " for syncing! Its possibly deleted after a partial sync.");
                  toBeRemovedFiles.add(pWorkstepList.get(i));
               }
            }
			}

         // Remove file names which couldn't be loaded
         if (!toBeRemovedFiles.isEmpty())
         {
            workstepDocument.mOfflineFilenames.removeAll(toBeRemovedFiles);
            saveWorkstepDocument2File(workstepDocument, false);
         }

         // check if there are modifications
         // if there aren't any async task doesn't start

			if (!workstepWebserviceRequestDataArrayList.isEmpty())
			{
            // start sync
            AppMembers.sOfflineResult = null;
            // The state is marked as syncing before the task is enqueued, so the global state
            // already reflects the running sync.
            SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepDocument, workstepDocument, null, SyncState.syncing);
            SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);

            // enqueue to thread pool to start sync process
            ConfigChangeAwareSyncAsyncTask task = new ConfigChangeAwareSyncAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            task.mTaskID = taskIdUploadPart;
            task.mWorkstepDocument = workstepDocument;
            task.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);

            // refresh Auth attributes from the workstep document
            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            task.mWebService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

            TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
            task.setTransactionInformationXMLString(transactionInformation.toXMLString());
            task.setWorkstepModifications(workstepDocument.mWorkstepInfo.getWorkstepModifications());
            task.setClientId(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
            task.setUserId(DeviceUuidFactory.getUserIdAsString());
            task.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
            task.mShowCancelButton = true;

            if (withProgressDialog)
            {
               Bundle bundle = new Bundle();
               bundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Title));
               bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Message));
               bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
               boolean cancelable = false;
               // The dialog is cancelable only for three or more requests: two queued requests
               // give a non-cancelable dialog, three give a cancelable one.
               if (workstepWebserviceRequestDataArrayList.size() >= 3)
               {
                  int flow = lastFlowCounter + 75;
                  flowCounter = flow % 128;
                  cancelable = true;
               }
               bundle.putBoolean("progress_dialog_cancelable", cancelable);
               bundle.putString("asyncTaskId", task.mTaskID);
               bundle.putInt("progress_dialog_max", 100);
               AppContext.mCurrentActivity.showDialog(55, bundle);
            }

            // The task is enqueued last, after every field is set, because it may start running at
            // once.
            ThreadPool.sharedInstance().enqueue(task);

            return true;
			}
			else
			{
				// there is no data to be synced, so return false here
				int currentFlow = flowCounter;
				lastFlowCounter = (currentFlow + 91) % 128;
				int flow = currentFlow + 7;
				lastFlowCounter = flow % 128;
				if (flow % 2 == 0)
				   return false;
				throw null;
			}
      }
		// there is nothing to sync, return false!
      else
      {
         SIGNificantLog.i("Significant", "DocumentImage, syncWorkstepDocument, es gibt keine offline zustände zum syncen!");
         return false;
      }
	}


   /**
    * Creates the WorkstepId on the server side
    *
    * @param workstepDocument - a WorkstepDocument
    * @param withProgressDialog - true, if a progress dialog should be shown or not
    * @param showErrorDialogInCaseOfError - true, if an error dialog should be shown (in case of errors) or not.
    * @return - true if the method has terminated (however is says nothing about the upload process of the PDFDocuments which run async) or false if no work has been done here.
    */
   public static boolean createWorkstepDocument(WorkstepDocument workstepDocument, boolean withProgressDialog, boolean showErrorDialogInCaseOfError)
   {
      String id = workstepDocument.getWorkstepIdOnServer();
      if (id == null)
      {
         try
         {
            File workstepFolder = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());

            if (!workstepDocument.hasEnvelopes())
            {
               // this is initial sync if id == null
               SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);

               PDFDocument workstepPdfDoc = new PDFDocument(workstepFolder.getAbsolutePath(), workstepDocument.getDocument().getFileNameOnly());
               workstepPdfDoc.setFilePathOnly(workstepFolder.getAbsolutePath());
               workstepDocument.getDocument().setBytes(FileHandler.fileFromPathToByteArray(workstepPdfDoc.getFilewithAbsolutePath()));
               uploadDocument(workstepPdfDoc, withProgressDialog, showErrorDialogInCaseOfError);
            }
            else
            {
               // Only one workstep's envelope documents may upload at a time. Calling again for
               // the same workstep, or while the shared list is null or empty, passes this check.
               if (sCurEnvelopeDocumentsToUpload != null && (sCurEnvelopeDocumentsToUpload == null || !sCurEnvelopeDocumentsToUpload.isEmpty() && sCurEnvelopeDocumentsToUpload != workstepDocument.mPDFDocuments))
               {
                  DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                  return true;
               }
               // This claims the shared slot for this workstep's documents. Nothing in this method
               // releases it.
               sCurEnvelopeDocumentsToUpload = workstepDocument.mPDFDocuments;

               SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);

               int flow = lastFlowCounter + 119;
               flowCounter = flow % 128;
               // upload documents. if workstep contains 1..n documents.
               for (PDFDocument pdfDoc : workstepDocument.mPDFDocuments)
               {
                  lastFlowCounter = (flowCounter + 43) % 128;
                  // load file
                  pdfDoc.setBytes(FileHandler.fileFromPathToByteArray(pdfDoc.getFilewithAbsolutePath()));
                  // and upload
                  uploadDocument(pdfDoc, withProgressDialog, showErrorDialogInCaseOfError);
                  lastFlowCounter = (flowCounter + 111) % 128;
               }
            }
         }
         catch (PdfFileTooLargeException oome)
         {
            oome.printStackTrace();
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);

            return true;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);

            return true;
         }

         return true;
      }

      return false;
   }

   /**
    * Uploads the given document to the server configured in the preferences.
    * @param pPDFDocument the document to upload
    */
   public static void uploadDocument(final PDFDocument pPDFDocument, boolean withProgressDialog, boolean showErrorDialogInCaseOfError) throws JDOMException, IOException
   {
      // Uploads to the server from the preferences and falls back to the default URL from the
      // resources. The workstep's own mURLpre is not used here.
      if (AppContext.isStandaloneApp())
         return;

      Resources resources = AppContext.mResources;
      SharedPreferences preferences = AppContext.mPreferences;
      String url = preferences.getString(resources.getString(R.string.pref_key_server_url),             resources.getString(R.string.pref_default_server4_url));
      // username / password might be null
      String username = preferences.getString(resources.getString(R.string.pref_key_server_username),   null);
      String password = preferences.getString(resources.getString(R.string.pref_key_server_password),   null);

      SIGNificantLog.i("Significant", "WorkstepDocumentHandler -> uploadDocument called on server url " + url);

      // fill global variables
      WebService.setAuthInRequestHeaderProperties(url, username, password, null, true);

      AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

      // Stays -1 when a workstep is found for the document. Otherwise it becomes the first free
      // key suffix, starting at 0.
      int index = -1;

      // find workstepDocument
      WorkstepDocument workstepDocument = null;

      workstepDocument = findWorkstepDocumentForTemplate(pPDFDocument);
      if (workstepDocument != null)
      {
         int flow = lastFlowCounter + 117;
         flowCounter = flow % 128;
         // Progress is reset on the envelope document itself, or on the workstep's main document
         // when there are no envelopes.
         if (workstepDocument.hasEnvelopes())
         {
            pPDFDocument.setBytesProcessed(0);
            pPDFDocument.setBytePosition(0);
         }
         else
         {
            workstepDocument.getDocument().setBytesProcessed(0);
            workstepDocument.getDocument().setBytePosition(0);
         }
      }
      else
      {
         pPDFDocument.setBytesProcessed(0);
         pPDFDocument.setBytePosition(0);

         // Finds the first unused key. For example, if "/x/doc.pdf_0" and "/x/doc.pdf_1" are
         // taken, the document is stored as "/x/doc.pdf_2". sDocumentsToUpload must already exist
         // here.
         do {
            ++index;
         } while (sDocumentsToUpload.containsKey(pPDFDocument.getFilewithAbsolutePath() + "_" + index));

         sDocumentsToUpload.put(pPDFDocument.getFilewithAbsolutePath() + "_" + index, pPDFDocument);
         int flow = flowCounter + 105;
         lastFlowCounter = flow % 128;
      }

      // setup workstepDocument and upload document
      // asynchronously via AsyncTask
      uploadDocumentParallelChunked(pPDFDocument, null, index, withProgressDialog, showErrorDialogInCaseOfError);
      int flow = flowCounter + 69;
      lastFlowCounter = flow % 128;
      if (flow % 2 != 0)
         throw new ArithmeticException("/ by zero");
   }

   /**
    * Credentials bound to a session id are cleared and saved when that id differs from
    * AppMembers.sSessionId. A null session id means the credentials are not bound to a session and
    * are kept. sSessionId must be non-null when a binding exists.
    */
   private static void clearStaleCredentials(WorkstepDocument workstepDocument)
   {
      int flow = flowCounter + 49;
      lastFlowCounter = flow % 128;
      boolean cond;
      // credentials that are only valid in a session are removed when the current session differs
      if (flow % 2 == 0)
      {
         cond = workstepDocument.mUseCredentialsOnlyInSessionId == null;
      }
      else
      {
         throw null;
      }
      if (!cond && !AppMembers.sSessionId.equals(workstepDocument.mUseCredentialsOnlyInSessionId))
      {
         int nextFlow = flowCounter + 35;
         lastFlowCounter = nextFlow % 128;
         // we are in different session
         workstepDocument.mUseCredentialsOnlyInSessionId = null;
         workstepDocument.mServerUsername = null;
         workstepDocument.mServerPassword = null;
         // and only when clean up we need to save the copy on disk
         WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
      }
   }


   /**
    * Tries to find the workstepDocument for a given PDFDocument whose folder name starts with "template_"
    * @param pPDFDocument
    */
   private static WorkstepDocument findWorkstepDocumentForTemplate(final PDFDocument pPDFDocument)
   {
      // get PDFDocument filepath
      File f = new File(pPDFDocument.getFilePathOnly());

      WorkstepDocument workstepDocument = null;
      if (f.getName().startsWith("template_"))
      {
         int flow = lastFlowCounter + 125;
         flowCounter = flow % 128;
         if (flow % 2 == 0)
         {
            findWorkstepDocumentById(f.getName());
            throw null;
         }
         // contains file name
         workstepDocument = findWorkstepDocumentById(f.getName());
      }

      int flow = lastFlowCounter + 53;
      flowCounter = flow % 128;
      if (flow % 2 == 0)
         throw null;

      return workstepDocument;
   }

   /**
    * Returns all loaded worksteps in a list of worksteps from the saved hashmap of folder names and workstep file names
    * @param workstepFolders The hashmap of folder and file names
    * @param loadRenderedImages Flag indicating whether the rendered images should be loaded as well
    * @param loadDocuments Flag indicating whether the documents should be loaded as well
    * @return The list of loaded worksteps
    */
   public static WorkstepDocumentLoadedList loadWorkstepDocumentFromHashMap(HashMap<String,String> workstepFolders, final boolean loadRenderedImages, final boolean loadDocuments)
   {
      // Keys are workstep ids and values are workstep file names. A workstep that failed to load
      // but whose file still exists is kept as a faulty entry, so unsynced data is not lost. One
      // whose file is gone is dropped without a trace.
      WorkstepDocumentLoadedList loadedWorksteps = new WorkstepDocumentLoadedList();

      Iterator<String> iterator = workstepFolders.keySet().iterator();

      while (iterator.hasNext())
      {
         int flow = flowCounter + 9;
         lastFlowCounter = flow % 128;
         if (flow % 2 == 0)
         {
            String workstepId = iterator.next();
            WorkstepDocumentLoaded workstepLoaded = loadWorkstepDocumentfromFile(workstepFolders.get(workstepId), loadRenderedImages, loadDocuments);
            WorkstepDocument workstepDocument = workstepLoaded.getLoadedWorkstep();

            if (workstepDocument != null)
            {
               int nextFlow = flowCounter + 51;
               lastFlowCounter = nextFlow % 128;
               loadedWorksteps.addLoadedWorksteps(workstepDocument);
               if (nextFlow % 2 != 0)
                  throw null;
            }
            else
            {
               String workstepFileName = workstepFolders.get(workstepId);
               // The path is resolved from the file name value, not from the key.
               File workstepFullPath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepFileName);

               if (workstepFullPath.exists())
               {
                  // prevent the loss of unsynced workstep if was the case of out of memory error
                  loadedWorksteps.addFaultyLoadedWorkstep(workstepId, workstepFileName);

                  // Out-of-memory failures are also flagged on the whole list, so the caller can
                  // react once rather than per workstep.
                  if (workstepLoaded.happenedOutOfMemoryError())
                  {
                     loadedWorksteps.outOfMemoryHappened();
                  }

                  SIGNificantLog.w("Workstep " + "\"" + workstepId + "\"" + " failed to load, but exist in file system");
               }
            }
         }
         else
         {
            loadWorkstepDocumentfromFile(workstepFolders.get(iterator.next()), loadRenderedImages, loadDocuments).getLoadedWorkstep();
            throw null;
         }
      }

      return loadedWorksteps;
   }
}
