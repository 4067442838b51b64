package com.evberel.handler;
import android.os.Bundle;
import android.widget.Toast;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;

public class WorkstepDocumentHandler {

	private static int flowCounter = 1;

	final static String FOLDER_KEY = "folder";

	public static WorkstepDocument mWorkstepDocument;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	private static int lastFlowCounter;

	public static void undoWorkstep_v1(WorkstepDocument workstepDocument) {
		if (workstepDocument == null)
			return;
		
		SyncState tempState = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepDocument.getWorkstepId());
		if (SyncState.syncing == tempState) {
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
							
			return;
		}
		
		// In standalone mode delete the last offline PDF of the workstep.
		if (AppContext.isStandaloneApp()) {
			final File file = new File( AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId()
					), workstepDocument.getLastOfflineFileName()+".pdf");
			if (file.exists())
				file.delete();
		}

		// If workstep is online we use the webservice for undoing,
		// if it is offline we load the last version of the workstep document.
		if (workstepDocument.isOnline()) {
			SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");
			boolean sendLocalChangesToServer;

			WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
			workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.UndoLastAction_v2;
			// Transaction information is generated only outside standalone mode. A standalone app
			// sends no local changes with the undo request.
			sendLocalChangesToServer =
				(AppContext.isStandaloneApp() == false )? true : false;

			if( sendLocalChangesToServer ){
				workstepWebserviceRequestData.generateTransactionInformation( workstepDocument );
			}

			workstepDocument.setWorkstepWebserviceRequestData(
					workstepWebserviceRequestData );

			// if we are undoing the document which is currently displayed, save the state of the view first
			if( workstepDocument.getWorkstepId().equals(
							mWorkstepDocument.getWorkstepId() ) ) {
				final SIGNificantDataPair<Integer, Integer> docRefAndPageNumber =
						mWorkstepDocument
								.getDocRefAndPageNumberForDocumentIndex(
										AppMembers.sDocumentView.getCurrentItem()
								);
				// The pair's value is passed first and its key second. Keep this order if the pair
				// or the method signature changes.
				updateWorkstepDocumentFromViewAndSave(
						mWorkstepDocument,
						docRefAndPageNumber.getValue(),
						docRefAndPageNumber.getKey()
				);
			}
			AppMembers.sOfflineResult = null;
			// Any previous task is removed before a new one is stored. The static field must never
			// hold two live tasks.
			DocumentImage.mAsyncWebServiceTask =
				GeneralUtils.removeAsyncWebServiceTask(
						DocumentImage.mAsyncWebServiceTask );

			DocumentImage.mAsyncWebServiceTask =	new ConfigChangeAwareAsyncTaskGeneral(
					DocumentImage.sConfigChangeAwareAsyncTaskHandler
					);

			DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument
					.getWorkstepIdOnServer();

			WebService.setAuthInRequestHeaderProperties(
					workstepDocument.mURLpre,
					workstepDocument.mServerUsername,
					workstepDocument.mServerPassword,
					workstepDocument,
					false
			);
			AppMembers.sWebService
					.setRequestHeaderPropertiesAndCustomQueryParams(
							AppMembers.sRequestHeaderProperties,
							AppMembers.sCustomQueryParams
					);
			AppMembers.sWebService.setURLpre( workstepDocument.mURLpre );

			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			DocumentImage.mAsyncWebServiceTask
					.setTransactionInformationXMLString(
							new TransactionInformation( workstepDocument )
							.toXMLString()
							);

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.
			getString(
					R.string.progressDialogUndoWorkstep_v1Message );

			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.
			getString(
					R.string.progressDialogUndoWorkstep_v1Title );

			// stuff for parallel operating webservices
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList =
				new ArrayList< WorkstepWebserviceRequestData>();

			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(
					workstepWebserviceRequestData );

			// The same call is passed to execute and recorded in the request data list. Both must
			// agree.
			DocumentImage.mAsyncWebServiceTask.execute( workstepWebserviceRequestData.mWebServiceCall );
		}
		else {
			// Set before the reload so that the result handler called further down reports this as
			// an offline undo.
			AppMembers.sOfflineResult =
				WebServiceResult.UndoneLastAction_v1;

			workstepDocument.removeFromDisk();

			// mOfflineFilenames must not be empty here. The newest entry is dropped before
			// getPath4Saving2Disk is read, so the load below targets what remains after discarding
			// the latest offline save.
			workstepDocument.mOfflineFilenames.pop();

			WorkstepDocument tempLoadedWorkstepDocument =
				loadWorkstepDocumentfromFile(
						workstepDocument.getPath4Saving2Disk() );

			// if tempLoadedDocument is null, the workstep had no other saved stuff, so we need to
			// reset the workstep
			if( tempLoadedWorkstepDocument == null ){
				// No earlier saved version exists, so the workstep is cleared back to an unloaded
				// state. Lists are set to empty instances rather than null.
				workstepDocument.removeOldOfflineFiles();

				workstepDocument.mOfflineFilenames.clear();

				workstepDocument.mWorkstepInfo = null;

				workstepDocument.mImagesDownloadCompleted = false;

				workstepDocument.mHasAnyImageDocIdLoaded  = false;

				workstepDocument.mRects              = new ArrayList<>();

				workstepDocument.mPictureRects       = new ArrayList<>();

				workstepDocument.mBitmapRefVector    = null;

				workstepDocument.mReadingRects       = new ArrayList<>();
				workstepDocument.setTextAnnotations(new ArrayList<>());

				workstepDocument.reset( true, true );

				if( workstepDocument.getWorkstepId().equals( mWorkstepDocument.getWorkstepId() ) ) {
					if( AppContext.isStandaloneApp() == false ){
						// The second argument is the default server URL resource. It is used
						// together with mURLpre when splitting.
						final Bundle bundle = CheckString.splitUrlPre(
								workstepDocument.mURLpre,
								AppContext.mResources.getString(
										R.string.pref_default_server4_url )
								);

						final String protocol     = bundle.getString( "protocol" );
						final String server       = bundle.getString( "server" );

						// The port stays 0 when it is missing, empty or not a valid integer. Parse
						// failures are swallowed.
						int port = 0;
						final String portTemp = bundle.getString( "port" );
						if( portTemp != null && portTemp.isEmpty() == false ){
							try{
								port = Integer.parseInt( portTemp );
							}
							catch( Exception e ){
								port = 0;
							}
						}

						final String path = bundle.getString( "path" );

						final ArrayList<String>workstepIds = new ArrayList<String>();
						workstepIds.add( workstepDocument.getWorkstepIdOnServer() );

						final ArrayList<Folder> folders = new ArrayList<Folder>();
						folders.add( workstepDocument.mFolder );

						// The workstep is fetched again from its server, in its original folder,
						// as a one-element list.
						loadWorkstepsFromNewWorkstepList(
								workstepIds,
								folders,
								server,
								port,
								protocol,
								path,
								false
								);
					}

					loadWorkstepDocumentToScreen(
							true, // bClearAll
							false, // bLoadWsDocument
							true // bRedrawPages
							);

					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone( 
							mWorkstepDocument.getWorkstepId(), false );
				}
				else {
					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone( 
							mWorkstepDocument.getWorkstepId(), false );

					getWorkstepInformation_v1( workstepDocument );
				}

			}
			else {
				if( tempLoadedWorkstepDocument.mWorkstepInfo != null
						&&
						tempLoadedWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null ){
					for( PdfFormsGroup pdfFormsGroup : tempLoadedWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() ){
						pdfFormsGroup.initOnScreenValues();
					}
				}

				// replace workstepDocument by tempLoadedWorkstepDocument
				final int index = mWorkstepDocumentList.indexOf( workstepDocument );

				// workstepDocument must be an element of mWorkstepDocumentList. If it is not,
				// indexOf returns -1 and set throws IndexOutOfBoundsException.
				mWorkstepDocumentList.set( index, tempLoadedWorkstepDocument );

				DocumentImage.sConfigChangeAwareAsyncTaskHandler
						.handleAsyncTaskResult( AppMembers.sOfflineResult, mWorkstepDocument );

				// Reassigned so the same-workstep check at the end runs against the reloaded
				// instance. That check compares ids, so either instance gives the same answer.
				workstepDocument = tempLoadedWorkstepDocument;
			}
		}

		// The display is refreshed only when the undone workstep is the one on screen.
		// Autostepping is cancelled because the workstep's fields changed underneath it.
		if( workstepDocument.getWorkstepId().equals( mWorkstepDocument.getWorkstepId() ) ) {
			if( AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused ){
				AutoSteppingHandler.autoStepCanceled();
			}

			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
			if( ThumbnailHandler.sharedInstance().mThumbnailListView != null ){
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}

			// refresh the rects shown in the document view
			AppMembers.sDocumentView.unsetAllRects();
		}
	}

	/**
	 * Accepts or declines the read agreement of the displayed workstep, either locally or through
	 * a web service task. Returns without action when there is no document, in standalone mode, or
	 * when the agreement was already answered.
	 */
	public static void processWorkstepAgreement( final boolean actionAccept, final String message ){
		if( mWorkstepDocument == null )
			return;

		if( AppContext.isStandaloneApp() == true ){
			return;
		}
		// This check also shows a toast when it returns true.
		if( workstepAgreementAlreadyProcessed() ){
			return;
		}

		// The default is decline, and only actionAccept switches it to accept.
		WebServiceCall webServiceCall
		= WebServiceCall.DeclineWorkstepAgreement_v1;
		if( actionAccept ){
			webServiceCall = WebServiceCall.AcceptWorkstepAgreement_v1;
		}

		// Complete the agreement locally when in offline mode or when the workstep is not marked as not syncable
		if (AppMembers.sIsOffline || mWorkstepDocument.isNotSyncable() == false ) {
			// This path completes the agreement without starting any background task and without
			// saving the view first.
			WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.
			offlineCompleteReadAgreement(
					webServiceCall,
					actionAccept,
					message
			);

			return;
		}

		final SIGNificantDataPair<Integer, Integer> docRefAndPageNumber =
				mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
						AppMembers.sDocumentView.getCurrentItem()
				);
		// The current page state is saved before the request data and transaction information are
		// built from mWorkstepDocument.
		updateWorkstepDocumentFromViewAndSave(
				mWorkstepDocument,
				docRefAndPageNumber.getValue(),
				docRefAndPageNumber.getKey()
		);

		DocumentImage.mAsyncWebServiceTask =
				GeneralUtils.removeAsyncWebServiceTask(
						DocumentImage.mAsyncWebServiceTask
				);

		SIGNificantLog.d( "syncWorkstepAgreement, start des backgroundtasks!" );

		AppMembers.sOfflineResult = null;

		DocumentImage.mAsyncWebServiceTask =
				new ConfigChangeAwareAsyncTaskGeneral(
						DocumentImage.sConfigChangeAwareAsyncTaskHandler
				);


		DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();

		WebService.setAuthInRequestHeaderProperties(
				mWorkstepDocument.mURLpre,
				mWorkstepDocument.mServerUsername,
				mWorkstepDocument.mServerPassword,
				mWorkstepDocument,
				false
		);
		AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
				AppMembers.sRequestHeaderProperties,
				AppMembers.sCustomQueryParams
		);
		AppMembers.sWebService.setURLpre( mWorkstepDocument.mURLpre );

		DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

		DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(
				new TransactionInformation( mWorkstepDocument ).toXMLString()
		);

		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage =
				AppContext.mResources.getString(
						R.string.progressDialogAgreementTaskMessage
				);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle   =
				AppContext.mResources.getString(
						R.string.progressDialogAgreementTaskTitle
				);

		// stuff for parallel operating webservices
		WorkstepWebserviceRequestData workstepWebserviceRequestData =  new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
		// The message is sent as the reject reason for both accept and decline.
		workstepWebserviceRequestData.mRejectReason = message;
		workstepWebserviceRequestData.generateTransactionInformation( mWorkstepDocument );
		ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDatas =
			new ArrayList< WorkstepWebserviceRequestData>();

		workstepWebserviceRequestDatas
		.add(workstepWebserviceRequestData) ;

		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList =
			workstepWebserviceRequestDatas;

		DocumentImage.mAsyncWebServiceTask.execute( webServiceCall );
	}


	/**
	 * Requires mWorkstepDocument and its mWorkstepInfo to be non-null. Returns true only for
	 * Accepted or Declined, and in that case shows a long toast as a side effect. A missing entry
	 * or any other value returns false with no toast.
	 */
	public static boolean workstepAgreementAlreadyProcessed(){
		final WorkstepAgreementEnum agreementAccepted =
				(WorkstepAgreementEnum)mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.
				get(
						WorkstepStatusTypes.workstepAgreementAccepted
				);

		if( agreementAccepted != null ){
			if( agreementAccepted        == WorkstepAgreementEnum.Accepted
					||
					agreementAccepted == WorkstepAgreementEnum.Declined ) {
				SIGNificantToast.makeText(
						AppContext.mContext,
						AppContext.mResources.getString(
								R.string.toast_agreement_already_accepted_declined
								),
								Toast.LENGTH_LONG
						).show();
				return true;
			}
		}
		return false;
	}
}
