package com.evberel.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Static helpers that send, detach, finish and reject workstep documents. All state is kept in
 * static fields shared across the app.
 */
public class WorkstepDocumentHandler{

	static final String WORKSTEP_TAG = "Workstep";
	// control-flow counters, updated by other members of this class
	private static int sFlowCounter = 1;
	static final String ID_KEY = "id";
	static final String BULKLOADING_KEY = "Bulkloading";
	static final String FOLDER_KEY = "folder";

	/**
	 * All loaded workstep documents. Lookups by id search this list.
	 */
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

    /**
     * the current workstep
     */
    public static WorkstepDocument mWorkstepDocument;

	private static int sFlowSeed;

	/**
	 * Shares the given document zip file through a send intent.
	 */
	public static void sendDocumentZip(String absoluteFilePath,
	final DocumentContentNeeded4 documentContentNeeded1) {
        // With no file to send, the user gets a toast and no intent is built.
        if(absoluteFilePath == null) {
			SIGNificantLog.e("Significant", "DocumentImage, SendDocumentZip, No Document zip-file to send. unable to find files", null);
            SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
			return;
		}

        // Only the Save4Send and SaveOnly modes produce a file that can be shared. Any other mode
        // is reported as an export error.
        if (documentContentNeeded1 != DocumentContentNeeded4.Save4Send
                && documentContentNeeded1 != DocumentContentNeeded4.SaveOnly) {
			SIGNificantLog.e("Significant", "DocumentImage, SendDocumentZip, wrong document content mode", null);
            SIGNificantToast.makeText(AppContext.mContext, R.string.error_export_document, Toast.LENGTH_LONG).show();
			return;
		}

		// Create intent to send email
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        final String chooserDialogTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";

		emailIntent.setType("text/plain");
		final String emailSubject = GeneralUtils.getEmailSubjectText();
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

		final String emailBody = GeneralUtils.getEmailBodyText();
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

        SIGNificantLog.i("Significant", "DocumentImage, SendDocument, attache file://"+absoluteFilePath+" zur mail!");

        SIGNificantFileProvider.prepareSendIntentForShareFile(emailIntent, new File(absoluteFilePath));

        // A listener that returns true has taken over sending, and the app starts nothing itself.
        if(!SdkEventListenerWrapper.sharedInstance().onSendDocument(emailIntent)) {
            // With no target package on the intent, the user picks an app from a chooser. A
            // package set by the listener is started directly.
            if (emailIntent.getPackage() == null) {
                AppContext.mCurrentActivity.startActivity(Intent.createChooser(emailIntent, chooserDialogTitle));
            } else {
                try{
                    AppContext.mCurrentActivity.startActivity(emailIntent);
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                    SIGNificantLog.e("Significant", "DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!", e);
                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
                }
            }
        }
	}	

	public static void detachDocumentFromView(
		final boolean isLastWorkstepOfDocument1,
		final int drawableResIdBackgroundImage1) {
        // The current document is dropped only for the last workstep. Otherwise it stays set even
        // though the view is cleared.
        if (isLastWorkstepOfDocument1) {
            mWorkstepDocument = null;
        }
        // Without a document view there is nothing to detach, and none of the cleanup below runs.
        if (AppMembers.sDocumentView != null) {
        	SIGNificantLog.d("DocumentImage, detachDocumentFromView, detache View!");

            closeAllEditors(EditMode.none, false);

        	final File recentLinkObject = new File(AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
        	// Old background bitmaps are deleted only when there is no document list and no
        	// recent-links file. Otherwise the old vector is not deleted here, and the view still
        	// gets a new empty vector further down.
        	if(mWorkstepDocumentList == null && !recentLinkObject.exists()) {
        		SIGNificantLog.d("DocumentImage, cleanUpView, dumpe und l\u00f6sche alle alten backgroundbitmaps!");
                AppMembers.sDocumentView.setBitmapRefVector(DocumentImage.deleteBitmapRefVector(AppMembers.sDocumentView.getBitmapRefVector()));
        	}else 
        		SIGNificantLog.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
            // A resource id of -1 means no background was requested, so the idle logo is shown.
            if(drawableResIdBackgroundImage1 == -1){
                // sets background image to the idle logo
                int idIdleImage;
                if (AppContext.isClientApp()) {
                    idIdleImage = R.drawable.logo_idle_significant;
                }else{
                    idIdleImage = R.drawable.logo_idle_evberel;
                }
                AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
                Bitmap bmp1 = BitmapFactory.decodeResource(AppContext.mResources, idIdleImage);
                // When the idle logo is configured as hidden, it is swapped for a blank ARGB_8888
                // bitmap of the same size. The page keeps its dimensions but shows nothing.
                if(!AppContext.mResources.getBoolean(R.bool.pref_default_show_idle_logo) && (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle)) {
            		int width = bmp1.getWidth();
            		int height = bmp1.getHeight();
            		Bitmaps.dumpBitmap(bmp1);
            		bmp1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);               		
        		}
                AppMembers.sDocumentView.setBitmapRefVector(new Vector<Bitmap>());
                AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter(bmp1));
                AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
            }
            else{
            	// Only the import help resource changes the background type. Any other id keeps
            	// the type the view already had.
            	if(drawableResIdBackgroundImage1 == R.raw.import_help){
            		AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Help;
            	}
                // loads a selected background image with this resource id
                Bitmap bmp = BitmapFactory.decodeResource(AppContext.mResources, drawableResIdBackgroundImage1);
                if(!AppContext.mResources.getBoolean(R.bool.pref_default_show_idle_logo) && (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle)) {
            		int width = bmp.getWidth();
            		int height = bmp.getHeight();
            		Bitmaps.dumpBitmap(bmp);
            		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);               		
        		}
                AppMembers.sDocumentView.setBitmapRefVector(new Vector<Bitmap>());
                AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter(bmp));
                AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
                
            }

		    // clear arraylists
		    AppMembers.sDocumentView.mRects = new ArrayList<>();
		    AppMembers.sDocumentView.mPictureRects = new ArrayList<>();
		    AppMembers.sDocumentView.mTextAnnotations = new ArrayList<>();
		    AppMembers.sDocumentView.setPdfFormsGroups(new ArrayList<>());
		    AppMembers.sDocumentView.mReadingRects = new ArrayList<>();
		    AppContext.getDocumentImage().refreshDocumentTitle();
		    AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
		    DocumentImage.updateNavigationBar(-1, -1);
            if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
                NavigationDrawerHandler.sharedInstance().mNavigationDrawer.reset();
            }
        }
	}

	static void clearFilePath(String workstepIdParam){
		WorkstepDocument document = null;
		// A given id selects that document from the list, and an unknown id only logs. A null id
		// falls back to the current document.
		if (workstepIdParam != null){
			document = findWorkstepDocumentById(workstepIdParam);
			if(document == null){
				SIGNificantLog.e("finishWorkstep: There is no workstep with workstepId: " + workstepIdParam, null);
				return;
			}
		}
		else{
			document = mWorkstepDocument;
			if(document == null){
				return;
			}
		}
		

		WorkStepInformation workstepInfo = document.mWorkstepInfo;
		Policy policyInfo = null;
		if(workstepInfo != null){
			policyInfo = workstepInfo.mPolicyInfo;
			// Finishing goes ahead only when the policy allows FinishDocument. Missing info,
			// policy or action map ends at the log message at the bottom.
			if(policyInfo != null &&
				policyInfo.mCurrentPossibleActions != null &&
				policyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument)){
					WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
					workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
					workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
					// Only the client app, online and with a document that is not syncable,
					// finishes on the server. Every other case falls through to the offline finish
					// below.
					if(!AppMembers.sIsOffline && document.isNotSyncable()){
					if(AppContext.isClientApp()) {
						AppMembers.sOfflineResult = null;
						// Any earlier task is removed before the new one is created, so
						// mAsyncWebServiceTask only ever refers to the one request in flight.
						DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
						SIGNificantLog.d("FinishWorkstep_v1, start des backgroundtasks!");

						DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
						DocumentImage.mAsyncWebServiceTask.mWorkstepId = document.getWorkstepIdOnServer();
						WebService.setAuthInRequestHeaderProperties(document.mURLpre, document.mServerUsername, document.mServerPassword, document, false);
						AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
						AppMembers.sWebService.setURLpre(document.mURLpre);
						DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
						DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(document).toXMLString());
						DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFinishWorkstep_v1Message);
						DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFinishWorkstep_v1Title);
						DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
						DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
						DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.FinishWorkstep_v2);
						// Returning here keeps the offline finish from also running once the
						// server task has started.
						return;
					}
					}
				//Offline Workstep finish
				
				File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(document.getWorkstepId());
				File sourceFile = new File(standalonePdfDir, document.getLastOfflineFileName() + ".pdf");
				
				// Copied before offlineTextAnnotate runs, so the standalone step below works from
				// the annotations as they were at this point. An empty copy skips that step.
				ArrayList changedArrayList = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);
				TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, document);
				// finish it
				if(AppContext.isStandaloneApp() && !changedArrayList.isEmpty()){
					File destFile = new File(standalonePdfDir, document.getLastOfflineFileName() + ".pdf");
					try {
						StandaloneWorkstepHandler.textAnnotateDocument(sourceFile, document.getDocument().mDocumentPassword, true, changedArrayList, destFile);
					} catch (Exception e) {
						
						e.printStackTrace();
						AppContext.mCurrentActivity.removeDialog(55);
						// displays an error message 
						Bundle bundle = new Bundle();
						bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
						bundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));		
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
						// The undo is posted to the UI thread after the error dialog has been
						// requested.
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								undoWorkstep_v1();
							}
						});
					}
				}
				offlineFinish(workstepWebserviceRequestData, document);
				// update thumbnails
				if(document == WorkstepDocumentHandler.mWorkstepDocument){
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
						ThumbnailHandler.sharedInstance().mThumbnailListView.update();
					}
				}
				return;
			}
			else if(policyInfo != null && policyInfo.mCurrentPossibleActions != null){
				SIGNificantLog.e("finishWorkstep: Workstep is not allowed to be finished, maybe it is already finished or not all required tasks are done.", null);
				return;
			}
		}
		// Reached only when the workstep info, its policy or the action map is missing.
		SIGNificantLog.e("finishWorkstep: There was a problem finishing the workstep, because not all workstep related variables are set.", null);
	}

    /**
     * Rejects the workstep with the given id, or the current one when the id is null. The reason
     * travels with the request data on both the server and the offline path.
     */
    static void rejectWorkstep2(String workstepIdParam, String reason) {
        WorkstepDocument document = null;
        if (workstepIdParam != null) {
            document = findWorkstepDocumentById(workstepIdParam);
            if (document == null) {
                SIGNificantLog.e("rejectWorkstep: There is no workstep with workstepId: " + workstepIdParam, null);
                return;
            }
        } else {
            document = mWorkstepDocument;
            if (document == null) {
                return;
            }
        }

        final WorkStepInformation workstepInfo = document.mWorkstepInfo;
        final Policy policyInfo = workstepInfo != null ? workstepInfo.mPolicyInfo : null;
        // Rejecting needs the RejectWorkstep action in the policy, just as finishing needs
        // FinishDocument.
        if (policyInfo != null && policyInfo.mCurrentPossibleActions != null && policyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep)) {
            final WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
            workstepWebserviceRequestData.mRejectReason = reason;
            // The server is used only when online, the document is not syncable and this is the
            // client app. Every other case, including the standalone app, rejects offline.
            if (!AppMembers.sIsOffline && document.isNotSyncable() && AppContext.isClientApp()) {
                // reject the workstep on the server
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                SIGNificantLog.d("RejectWorkstep_v1, start des backgroundtasks!");

                // The previous offline result is cleared before the server task starts.
                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = document.getWorkstepIdOnServer();
                WebService.setAuthInRequestHeaderProperties(document.mURLpre, document.mServerUsername, document.mServerPassword, document, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(document.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(document).toXMLString());
                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Title);
                ArrayList<WorkstepWebserviceRequestData> requestDataList = new ArrayList<WorkstepWebserviceRequestData>();
                requestDataList.add(workstepWebserviceRequestData);
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = requestDataList;
                DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.RejectWorkstep_v2);
            } else {
                offlineReject(workstepWebserviceRequestData, document);
            }

		} else if (policyInfo != null && policyInfo.mCurrentPossibleActions != null) {
            SIGNificantLog.e("rejectWorkstep: Workstep is not allowed to be rejected, maybe it is already finished/rejected.", null);
        } else {
            SIGNificantLog.e("rejectWorkstep: There was a problem rejecting the workstep, because not all workstep related variables are set.", null);
        }
    }

}
