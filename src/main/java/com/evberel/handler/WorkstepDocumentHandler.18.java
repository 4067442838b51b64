package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;

/**
 * Static holder for the current workstep document. It starts either the download of its content or
 * the hand-off of shared files to other apps.
 */
@SuppressWarnings("unused")
public class WorkstepDocumentHandler
{
   // guard counters; an unexpected parity aborts the call
   private static int flowCounter = 1 ;
/**
 * Between calls flowCounter stays odd and lastFlowCounter even. Every update adds an odd number
 * mod 128, which flips parity, so each guard passes only if that holds. For example, flowCounter 1
 * gives (1 + 91) % 128 = 92, which is even, so the check passes.
 */
private static int lastFlowCounter;
   /**
    * Current Workstep Document
    */
   public static WorkstepDocument mWorkstepDocument;
   /**
    * Used as the doc ref only when the document has envelopes and the view-current-doc-ref
    * preference is off. Callers set it before the request.
    */
   public static int mDocRefNumberToViewIn = 0;

   static final String BULKLOADING_KEY = "Bulkloading";
   static final String FOLDER_KEY = "folder";
   
   /**
    * Builds the request for the current document and starts it. Then it shows the progress
    * spinner. The title depends on mode: save, send, open with or view in.
    */
   @SuppressLint("NewApi")
   public static void genericGetDocumentContent_v1(final DocumentContentNeeded4 mSave4Mode, final SendOrExportFileMode mSendOrExportFileMode){
      // check the storage permission before saving
      if(mSave4Mode == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission())
      {
         // Only plain saving needs storage permission. Without it, nothing is requested and no
         // dialog is shown.
         PermissionsHandler.sharedInstance().
         		showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
         
         return;
      }

      WorkstepWebserviceRequestData mWorkstepWebserviceRequestData = new WorkstepWebserviceRequestData();
      mWorkstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
      mWorkstepWebserviceRequestData.mTransactionInformationXMLString = new TransactionInformation(mWorkstepDocument).toXMLString();
      
      
      String dialogTitle = AppContext.mResources.getString(R.string.progressDialogSaveTitle);
      if(mSave4Mode == DocumentContentNeeded4.Save4Send){
    dialogTitle = AppContext.mResources.getString(R.string.progressDialogSendTitle);
}else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
        	 // Needs flowCounter odd on entry. This leaves lastFlowCounter even, which the chunk
        	 // branch below relies on.
        	 lastFlowCounter = (flowCounter + 91) % 128 ;
        	 if(lastFlowCounter % 2 != 0){
        		 AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
        		 throw null;
        	 }
    dialogTitle = AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
}else if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn){
        	 // Needs flowCounter odd on entry. With the initial value, (1 + 21) % 128 = 22, which
        	 // is even, so no throw.
        	 lastFlowCounter = (flowCounter + 21) % 128 ;
        	 if(lastFlowCounter % 2 != 0){
        		 AppContext.mResources.getString(R.string.progressDialogViewInTitle);
        		 throw null;
        	 }
    dialogTitle = AppContext.mResources.getString(R.string.progressDialogViewInTitle);
}

      
     
      String dialogText = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);

      
      /* End Progress Dialog and Message Init */
      
      // documents with envelopes are fetched as document content, unless opened or viewed elsewhere
      boolean loadDocumentContent = false;
      // View-in and open-with never take the document-content path, even for documents with
      // envelopes. Only save or send with envelopes does.
      if(mSave4Mode != DocumentContentNeeded4.Save4ViewIn
         && mSave4Mode != DocumentContentNeeded4.Save4OpenWith){
    	  // Needs lastFlowCounter even. With the initial 0, (0 + 57) % 128 = 57, which is odd, so
    	  // the envelope check runs.
    	  flowCounter = (lastFlowCounter + 57) % 128 ;
    	  if(flowCounter % 2 == 0){
    		  mWorkstepDocument.hasEnvelopes();
    		  throw null;
    	  }
    	  loadDocumentContent = mWorkstepDocument.hasEnvelopes();
      }
      
      if(!loadDocumentContent){
     
         /*
          * fetch the document file in chunks
          */
         
         WebServiceCall mWebServiceCall = WebServiceCall.GetFileWithIdChunk_v3;
         // Every mode except SaveOnly uses the send variant, including open-with and view-in.
         if(mSave4Mode != DocumentContentNeeded4.SaveOnly){
    mWebServiceCall = WebServiceCall.GetFileWithIdChunk_v3_4Send;
}
         
         
         /* Set Auth Header Properties */
         WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre,
                                                     mWorkstepDocument.mServerUsername,
                                                    mWorkstepDocument.mServerPassword,
                                                    mWorkstepDocument, 
                                                    false);
         
         // Built after the auth call, from the shared header properties and query params. The
         // chunk task gets its own instance.
         WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, 
                                                AppMembers.sRequestHeaderProperties,
                                                AppMembers.sCustomQueryParams);
         
         
         GetPDFFileWithIdChunk_v3_Parameters mGPDFFWIchunk_v3_parameters = new GetPDFFileWithIdChunk_v3_Parameters();
         
         mGPDFFWIchunk_v3_parameters.setWorkstepId(mWorkstepDocument.getWorkstepIdOnServer());
         mGPDFFWIchunk_v3_parameters.setWebService(webService);
         
         mGPDFFWIchunk_v3_parameters.setTransactionInformationXMLString((
                  new TransactionInformation(mWorkstepDocument)).toXMLString());
         
         
         mGPDFFWIchunk_v3_parameters.setNeedDocumentContentInformation(true);
         mGPDFFWIchunk_v3_parameters.setWorkstepWebserviceRequestData(mWorkstepWebserviceRequestData);
         mGPDFFWIchunk_v3_parameters.setSendOrExportFileMode(mSendOrExportFileMode);
         
         mGPDFFWIchunk_v3_parameters.setSave4Mode(mSave4Mode);
         boolean viewCurrentDocRef = AppContext.mPreferences.getBoolean(
               AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in),
               AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in));
         // Without envelopes, or with the preference on, the document's own doc ref is fetched.
         if(!mWorkstepDocument.hasEnvelopes() || viewCurrentDocRef){
            mGPDFFWIchunk_v3_parameters.setDocRefNumber(mWorkstepDocument.mDocRefNumber);
         }else{
         	 // Reached only for view-in or open-with on a document with envelopes, where
         	 // lastFlowCounter was just set even. The result is therefore odd.
         	 flowCounter = (lastFlowCounter + 15) % 128 ;
         	 if(flowCounter % 2 == 0){
         		 mGPDFFWIchunk_v3_parameters.setDocRefNumber(mDocRefNumberToViewIn);
         		 throw null;
         	 }
         	 
        	 mGPDFFWIchunk_v3_parameters.setDocRefNumber(mDocRefNumberToViewIn);
         }
         mGPDFFWIchunk_v3_parameters.setSendOrSave(mWebServiceCall);
         
         /* enqueue async webservice task */
         ConfigChangeAwareAsyncTask mAsyncWebServiceTask 
           = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(mGPDFFWIchunk_v3_parameters,
                                                               DocumentImage.sConfigChangeAwareAsyncTaskHandler);
         
         // The task ID embeds the workstep ID, so tasks for different worksteps get different IDs.
         mAsyncWebServiceTask.mTaskID = "GetDocumentContentInformation_v3_" + 
               mGPDFFWIchunk_v3_parameters.getWorkstepId();
         
         ThreadPool.sharedInstance().enqueue(mAsyncWebServiceTask);
      }
      else{
         /*
          * fetch the document content
          */
         
         WebServiceCall mWebServiceCall = WebServiceCall.GetDocumentContent_v3;
         
         if(mSave4Mode != DocumentContentNeeded4.SaveOnly){
        	 mWebServiceCall = WebServiceCall.GetDocumentContent_v3_4Send; 
         }
         
         
         // The content task is kept in a static field of DocumentImage and executed directly, not
         // queued in ThreadPool.
         DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
                                                                    DocumentImage.sConfigChangeAwareAsyncTaskHandler);
         
         DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();
         
         /* Set Auth Header Properties */
         WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre,
                                                     mWorkstepDocument.mServerUsername,
                                                    mWorkstepDocument.mServerPassword,
                                                    mWorkstepDocument, 
                                                    false);
         
         /* set WebService URLpre and Auth Header */
         AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties,
                                                                               AppMembers.sCustomQueryParams);
         // This path reconfigures the shared AppMembers.sWebService instance in place. Anything
         // else using it sees the new headers and URL.
         AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);
         
         DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
         
         /* Prepare WebService call */
         DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString((
               new TransactionInformation(mWorkstepDocument)).toXMLString());

         
         DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = dialogText;
         DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = dialogTitle;
         
         ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestData = new ArrayList<WorkstepWebserviceRequestData>();
         workstepWebserviceRequestData.add(mWorkstepWebserviceRequestData);
         
         DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestData;
         DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode = mSendOrExportFileMode;
         
         DocumentImage.mAsyncWebServiceTask.mSave4Mode = mSave4Mode;
         
         DocumentImage.mAsyncWebServiceTask.mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
         
         
         DocumentImage.mAsyncWebServiceTask.execute(mWebServiceCall);
         

      }

      // The spinner is refreshed after the request has been queued or started, whichever path was
      // taken.
      Bundle mDialogBundle = new Bundle();
      
      mDialogBundle.putString("progress_dialog_message", dialogText);
      mDialogBundle.putString("progress_dialog_title", dialogTitle);
      mDialogBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
      
      
   	   DialogHandler.refreshAlertDialog(55, false, mDialogBundle);
   	   
   }
   
   /**
    * Shares FileIn and/or FileInAlt through the share folder provider. Both must exist when
    * non-null, and at least one must be non-null.
    */
   private static void copyDocumentFiles(File FileIn, File FileInAlt, DocumentContentNeeded4 mSave4Mode){
	   // An even result divides by zero and throws ArithmeticException. This happens unless
	   // lastFlowCounter is even on entry.
	   flowCounter = (lastFlowCounter + 125) % 128 ;
    if(flowCounter % 2 == 0){
    	 int guard = 57 / 0;
    }
    if(FileIn == null && FileInAlt == null){
        SIGNificantLog.e("Significant",
                         "DocumentImage, sendDocumentStandalone, No Signed Document to send. " +
                                "unable to find file", null);
        SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
        return;
     }
    // A missing file only logs and returns. Only the both-null case shows a toast.
    if ((FileIn != null) && (FileIn.exists() == false)) {
        SIGNificantLog.e("Significant",
                         "DocumentImage, SendDocument, can't find file " + 
                         FileIn.getAbsolutePath() + ". unable to send file", null);
        return;
     }
    if (FileInAlt != null){
    	 flowCounter = (lastFlowCounter + 43) % 128 ;
    	 if (FileInAlt.exists() == false){
        SIGNificantLog.e("Significant",
                         "DocumentImage, SendDocument, can't find file " +
                         FileInAlt.getAbsolutePath() + ". unable to send file", null);
        return;
    	 }
     }

     ArrayList<File> FileList = new ArrayList<File>();
     
     if (FileIn != null) {
        FileList.add(FileIn);
     } 
     
     if(FileInAlt != null){
        FileList.add(FileInAlt);
     }
     
     // create the intent for the action          
     Intent mShareFileIntent = new Intent();

        // add mShareFileIntent fields
        String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";
        
        if(mSave4Mode == DocumentContentNeeded4.Save4Send){
           mShareFileIntent.setType("text/plain");
           // Two files switch to ACTION_SEND_MULTIPLE. View-in below always uses ACTION_VIEW with
           // a single file.
           mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                     : Intent.ACTION_SEND);
           mShareFileIntent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
           mShareFileIntent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());
           SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing send to ...!");
        }else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
           chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
           mShareFileIntent.setType("application/pdf");
           mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                     : Intent.ACTION_SEND);
           SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing open with ...!");
        }else if((mSave4Mode == DocumentContentNeeded4.Save4ViewIn)){
        	 flowCounter = (lastFlowCounter + 23) % 128 ;
        	 if(flowCounter % 2 == 0){
        		 AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
        		 mShareFileIntent.setAction(Intent.ACTION_VIEW);
        		 mShareFileIntent.setType("application/pdf");
        		 SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
        		 throw null;
        	 }
           chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
           mShareFileIntent.setAction(Intent.ACTION_VIEW);
           mShareFileIntent.setType("application/pdf");
           SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
        }
        if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn){
        	 lastFlowCounter = (flowCounter + 83) % 128 ;
           // lastFlowCounter is even here when flowCounter is odd, so the view intent always gets
           // FileList.get(0). An empty list throws IndexOutOfBoundsException.
           SIGNificantFileProvider.prepareViewIntentForShareFile(mShareFileIntent,
                 lastFlowCounter % 2 != 0 ? FileList.get(1) : FileList.get(0));
        }else{
           SIGNificantFileProvider.prepareSendIntentForShareFiles(mShareFileIntent, FileList);
        }
        
        // Each listener callback may return true to cancel the start. It may also set a package on
        // the intent.
        boolean abortIntent = false;
        
        if(mSave4Mode == DocumentContentNeeded4.Save4Send)
        {
           abortIntent = SdkEventListenerWrapper.sharedInstance().onSendDocument(mShareFileIntent);
        }
        else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
           abortIntent = SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith(mShareFileIntent);
        }
        else if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn) {
           abortIntent = SdkEventListenerWrapper.sharedInstance().onViewDocumentIn(mShareFileIntent);
        }
        
        if(!abortIntent)
        {
           // With no package set, the system chooser is shown, titled by mode.
           if(mShareFileIntent.getPackage() == null)
           {
              AppContext.mCurrentActivity.startActivity(Intent.createChooser(
                                                        mShareFileIntent, chooserTitle));
              return;
           }
              // A package set by a listener is started directly. If it is not installed, the
              // failure goes to onSDKError instead of propagating.
              try {
                 AppContext.mCurrentActivity.startActivity(mShareFileIntent);
                 return;
              } catch (ActivityNotFoundException e){
                 e.printStackTrace();
                 SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                                  "startActivity didn't find the Activity supplied by " +
                                  "the Callback onSendDocument!", e);
                 
                 SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
              }
        }
	   
     // Runs only when the listener aborted or the direct start failed. Both successful start paths
     // return before this point.
     flowCounter = (lastFlowCounter + 29) % 128 ;
     if(flowCounter % 2 == 0){
    	 throw null;
     }
   }
   
   
   /**
    * Resolves both names in the shared folder. Unlike copyDocumentFiles, missing files are dropped
    * silently, and the intent is still started with whatever remains.
    */
   public static void sendDocument(String FileName, String FileNameAlt, DocumentContentNeeded4 mSave4Mode){
      File FileIn = null;
      File FileInAlt = null;
	   // Throws unless lastFlowCounter is even on entry. It leaves flowCounter odd for the updates
	   // below.
	   flowCounter = (lastFlowCounter + 79) % 128 ;
	   if (flowCounter % 2 == 0) {
		   throw null;
	   }
      
	   // Only a null FileName aborts here. A null FileNameAlt just means a single file.
	   if (FileName == null) {
         SIGNificantLog.e("Significant",
                          "DocumentImage, SendDocument, No Signed Document to send. " +
                          "unable to find file", null);
         SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
         return;
      }
         
         // find file
         File filePath = SIGNificantFileProvider.getSharedFolder();

         // conversion
         FileIn = new File(filePath, FileName);
         if (FileNameAlt != null) {
            FileInAlt = new File(filePath, FileNameAlt);
         } else {
        	 lastFlowCounter = (flowCounter + 7) % 128 ;
            FileInAlt = null;
         }

         SIGNificantLog.d("DocumentImage, SendDocument, Filename: " + FileName);

         // create the intent for the action          
         ArrayList<File> FileList = new ArrayList<File>();
         
         // An existing FileInAlt is still added when FileIn is missing, so it becomes index 0.
         if (FileIn.exists()) {
        	 lastFlowCounter = (flowCounter + 59) % 128 ;
            FileList.add(FileIn);
         }
         
         if (FileInAlt != null) {
        	 lastFlowCounter = (flowCounter + 121) % 128 ;
        	 if (FileInAlt.exists()) {
            FileList.add(FileInAlt);
        	 }
         }
         
         Intent mShareFileIntent = new Intent();
         
         // add mShareFileIntent fields
         String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";
         
         
         if(mSave4Mode == DocumentContentNeeded4.Save4Send){
            mShareFileIntent.setType("text/plain");
            mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                      : Intent.ACTION_SEND);
            mShareFileIntent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
            mShareFileIntent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());
            SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing send to ...!");
         }else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
            chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
            mShareFileIntent.setType("application/pdf");
            mShareFileIntent.setAction((FileList.size() > 1) ? Intent.ACTION_SEND_MULTIPLE 
                                                                      : Intent.ACTION_SEND);
            SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing open with ...!");
         }else if((mSave4Mode == DocumentContentNeeded4.Save4ViewIn)){
            chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
            // A fresh ACTION_VIEW intent replaces the empty one. No extras were set on it before
            // this.
            mShareFileIntent = new Intent(Intent.ACTION_VIEW);
            mShareFileIntent.setType("application/pdf");
            SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
         }
         if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn){
        	 // flowCounter is odd, so lastFlowCounter becomes even and FileList.get(0) is viewed.
        	 // That is FileIn if it exists, otherwise FileInAlt. With neither present the list is
        	 // empty and get(0) throws.
        	 lastFlowCounter = (flowCounter + 19) % 128 ;
            SIGNificantFileProvider.prepareViewIntentForShareFile(mShareFileIntent,
                  lastFlowCounter % 2 != 0 ? FileList.get(1) : FileList.get(0));
         }else{
            SIGNificantFileProvider.prepareSendIntentForShareFiles(mShareFileIntent, FileList);
         }
         
         boolean abortIntent = false;
         
         if(mSave4Mode == DocumentContentNeeded4.Save4Send)
         {
        	 lastFlowCounter = (flowCounter + 109) % 128 ;
            abortIntent = SdkEventListenerWrapper.sharedInstance().onSendDocument(mShareFileIntent);
         }
         else if(mSave4Mode == DocumentContentNeeded4.Save4OpenWith){
        	 lastFlowCounter = (flowCounter + 89) % 128 ;
            abortIntent = SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith(mShareFileIntent);
         }
         else if(mSave4Mode == DocumentContentNeeded4.Save4ViewIn) {
        	 lastFlowCounter = (flowCounter + 117) % 128 ;
            abortIntent = SdkEventListenerWrapper.sharedInstance().onViewDocumentIn(mShareFileIntent);
         }
         
         if(!abortIntent)
         {
        	 lastFlowCounter = (flowCounter + 13) % 128 ;
            // The chooser path has no catch. Only the direct start handles
            // ActivityNotFoundException.
            if(mShareFileIntent.getPackage() == null)
            {
               AppContext.mCurrentActivity.startActivity(Intent.createChooser(
                                                         mShareFileIntent, chooserTitle));
            }
            else
            {
               try {
                  AppContext.mCurrentActivity.startActivity(mShareFileIntent);
               } catch (ActivityNotFoundException e){
                  e.printStackTrace();
                  SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                                   "startActivity didn't find the Activity supplied by " +
                                   "the Callback onSendDocument!", e);
                  
                  SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
               }
            }
         }
   }
}
