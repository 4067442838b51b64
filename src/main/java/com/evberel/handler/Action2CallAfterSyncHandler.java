package com.evberel.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.WorkStepInformation;

public class Action2CallAfterSyncHandler 
{
	//Save which action has to be called [and parameters] after sync process has been finished.
	//Some examples could be signing document or getting current document content.
	public static Bundle sAction2CallAfterSyncParameters = new Bundle();
	
	/**
	 * Sets the action that has to be called after the sync process of offline worksteps has been finished.
	 * This can be for example signing a worksteps signature field (especially needed for bio verification) or checking offline sync state. 
	 * @param action
	 */
	public static void setAction2CallAfterSync( PostSyncAction action )
	{
		SIGNificantLog.d( "Action2CallAfterSyncHandler: setAction2CallAfterSync: " + action );
        
		sAction2CallAfterSyncParameters.putParcelable("Action2CallAfterSync", action);
	}
	/**
	 * If the sync process of offline documents has been finished we will get the desired "whatToDoAfterSync" state.
	 * This can be for example signing a worksteps signature field (especially needed for bio verification) or checking sync state. 
	 * @return If there is a state returns it. Otherwise null.
	 */
	public static PostSyncAction getAction2CallAfterSync()
	{		
		if( sAction2CallAfterSyncParameters != null )
		{
	        return sAction2CallAfterSyncParameters.<PostSyncAction>getParcelable("Action2CallAfterSync");
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Calls the finish action if it is called directly after a SyncOfflineWorksteps WebServiceCall and the
	 * offline synchronization of a finish or reject call has faulted afterwards.
	 * @param wsc
	 * @param syncErrorCallYes
	 * @param wsd
	 */
	public static void callFinishActionOnSyncError( WebServiceCall wsc, WebServiceCall syncErrorCallYes, WorkstepDocument wsd )
	{
		if( wsc == WebServiceCall.SyncOfflineWorksteps )
		{
			if( syncErrorCallYes != null && WorkstepDocumentHandler.mWorkstepDocumentList != null ) //careful if activity has been killed by android system
			{
				FinishType finishType = null;
				if( syncErrorCallYes == WebServiceCall.FinishWorkstep_v2 )
				{
					finishType = FinishType.Finish;
				}
				else if( syncErrorCallYes == WebServiceCall.RejectWorkstep_v2 )
				{
					finishType = FinishType.Reject;					
				}
				
				if( wsd != null && wsd == WorkstepDocumentHandler.mWorkstepDocument && finishType != null )
				{
					String workstepID = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
					boolean finishNotReject = finishType == FinishType.Finish;
					//call finish/reject action
					callFinishAction( false, WorkstepDocumentHandler.mWorkstepDocument, finishType );
					//only finish complete activity (and remove from recent apps) if "finish after intent has been processed"
					if( AppMembers.sFinishAfterIntentProcessed )
					{
						DocumentImage.finishActivity( workstepID, finishNotReject ); 
					}
				}
			}
		}
	}
	
	public static void callActionToCallAfterSync( String workstepId, boolean canClearAfterAction )
	{
		PostSyncAction whatToDoAfterSync = getAction2CallAfterSync();
		final String filename2SaveSend = sAction2CallAfterSyncParameters.getString("filename2SaveSend");
		
		if( canClearAfterAction )
		{
			clear();
		}
		
		final WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById( workstepId );
		if( workstepDocument == null )
		{
			SIGNificantLog.d( "callActionToCallAfterSync: workstep document not found (id: " + workstepId + ")" );
			return;
		}
		
		boolean finishSyncedFinished = false;
		WorkStepInformation workStepInfo = workstepDocument.mWorkstepInfo;
		if( workStepInfo != null && workStepInfo.mWorkstepStatus != null && !workStepInfo.mWorkstepStatus.isEmpty() )
		{
			FinishType workstepFinishType = FinishType.Unfinished;
			
			if( workstepDocument.isFinished() )
				workstepFinishType = FinishType.Finish;
			else if( workstepDocument.isRejected() )
				workstepFinishType = FinishType.Reject;
			
			if( workstepFinishType != FinishType.Unfinished && workstepDocument.isNotSyncable() )
			{
				finishSyncedFinished = true;
			}
		}
		
		SIGNificantLog.d( "callActionToCallAfterSync: whatToDoAfterSync before switch: " + whatToDoAfterSync );
		
		if( whatToDoAfterSync != null )
		{
			switch( whatToDoAfterSync )
			{
			case GetDocumentContent_v1:
			{
				WorkstepDocumentHandler.getDocumentContent_v1( filename2SaveSend, EvberelBoolean.True );
				break;
			}
			case GetDocumentContent_v1_4Send:
			{
				WorkstepDocumentHandler.getDocumentContent_v1_4Send( DocumentContentNeeded4.Save4Send, filename2SaveSend );
				break;
			}
			case GetDocumentContent_v1_4OpenWith:
			{
				WorkstepDocumentHandler.getDocumentContent_v1_4Send( DocumentContentNeeded4.Save4OpenWith, filename2SaveSend );
				break;
			}
			case GetDocumentContent_v1_4ViewIn:
			{
				WorkstepDocumentHandler.getDocumentContent_v1_4Send( DocumentContentNeeded4.Save4ViewIn, filename2SaveSend );
				break;
			}
			case SetAsTemplate:
			{
				//dialog id of the set as template dialog
				AppContext.mCurrentActivity.showDialog( 72 );
				break;
			}
			case SendBroadcast2CaptureSignatureBioVerificationOk:
			{
				SIGNificantLog.d( "callActionToCallAfterSync: call SendBroadcast2CaptureSignatureBioVerificationOk" );
				DocumentImage.sendBroadcast2CaptureSignature( 2, Activity.RESULT_OK );
				break;
			}
			//start sign methods and sync process have been finished, now call finish action
			case CallFinishActionAfterFinish:
			{
				callFinishAction( finishSyncedFinished, workstepDocument, FinishType.Finish );
				break;
			}
			//start sign methods and sync process have been finished, now call reject action
			case CallFinishActionAfterReject:
			{
				callFinishAction( finishSyncedFinished, workstepDocument, FinishType.Reject ); 
				break;
			}
			case CallSDKOnWorkstepUndoneWithOnline:
			{
				if( WorkstepDocumentHandler.mWorkstepDocument != null )
				{
					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone( WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true );
				}
				break;
			}
			case SignBioVerificationSignatureField:
			case SignSignatureFieldForImmediateSign:
			case SignRemoteSignatureAfterSync:
			{
	            SignHandler.captureSignature(true);
				break;
			}
			// show workstep list dialog
			case ShowWorkstepListDialog:
			{
				NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode( NavigationDrawerModes.WorkstepList );
				break;
			}
			// show worksteps waiting for sync dialog
			case ShowWorkstepSyncStateDialog:
			{
				NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode( NavigationDrawerModes.SyncStateList );
				break;
			}
			// call sendIssueReportIntent
			case SendIssueReport:
			{
				IssueReportHandler.sendIssueReportIntent( WorkstepDocumentHandler.mWorkstepDocument );
				break;
			}
			case SendDocumentLink:
			{
				WorkstepDocumentHandler.sendWorkstepLink();
				break;
			}
			case CallAutostepNext:
			{
				if( WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId().equals( workstepId ) )
				{
					//call autostep next
					AutoSteppingHandler.autoStepNext();
				}
				break;
			}
			}
		}
	}
	
	public static void callFinishAction( boolean onlineFinishSuccsessful, WorkstepDocument wsd, FinishType finishType )
	{
		//sanity check
		if( finishType != FinishType.Finish && finishType != FinishType.Reject )
		{
			return;
		}
		
		if( wsd == null )
		{
			SIGNificantLog.d( "DocumentImage, callFinishAction: workstep is null" );
			return;
		}
		
		final String workstepID = wsd.getWorkstepId();
		boolean finishAfterIntent = false;
		final boolean finishActionsCalledBefore = wsd.mFinishActionsAlreadyCalled;
		
		SIGNificantLog.d( "DocumentImage, callFinishAction: onlineFinishSuccsessful=" + onlineFinishSuccsessful );		
				
		//call client action (after sync success?) if desired
		ClientAction clientAction = wsd.getClientAction();
		if( clientAction != null )
		{
			//only open web page if client action should not be called only after successful finish sync
			if( ( ( !onlineFinishSuccsessful && !clientAction.mCallClientActionOnlyAfterSuccessfulSync ) || //offline finish
				onlineFinishSuccsessful ) && !wsd.mFinishActionsAlreadyCalled ) //or online finish
			{
				wsd.mFinishActionsAlreadyCalled = true;
				
				if( clientAction.mURL2Open != null && !clientAction.mURL2Open.equalsIgnoreCase("") )
				{
					Intent clientActionIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( clientAction.mURL2Open ) );
					AppContext.mCurrentActivity.startActivity( Intent.createChooser( clientActionIntent, AppContext.mResources.getString( R.string.chooserDialogOpenClientAction ) ) );
				}
			}
			//close app after document has been finished?
			if( clientAction.mCloseApp && wsd == WorkstepDocumentHandler.mWorkstepDocument )
			{
				SIGNificantLog.i( "Significant", "DocumentImage, callFinishAction, closing document" );
				SIGNificantDataPair<Integer, Integer> docRefPageNumberPair = WorkstepDocumentHandler.mWorkstepDocument
						.getDocRefAndPageNumberForDocumentIndex( AppMembers.sDocumentView.getCurrentItem() );
				WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave( WorkstepDocumentHandler.mWorkstepDocument,
						docRefPageNumberPair.getValue(), docRefPageNumberPair.getKey() );
				WorkstepDocumentHandler.detachDocumentFromView( true, -1 );
			}
			//remove from document list?
			if( onlineFinishSuccsessful && clientAction.mRemoveDocumentFromRecentDocumentList )
			{
				WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile( wsd );
			}
			
		}
									
		//finish activity after worksteps has been successfully synced with online methods (ws or rws)
		//but only if "finish after intent has been processed" OR the user tells us to close app after document has been finished
		if( onlineFinishSuccsessful && ( AppMembers.sFinishAfterIntentProcessed || 
				( clientAction != null && clientAction.mCloseApp && AppContext.mResources.getBoolean( R.bool.pref_default_close_app_closes_app ) ) ) )
		{
			finishAfterIntent = true;
		}
		
		if( !finishActionsCalledBefore & onlineFinishSuccsessful )
		{
			//delete folder after finish
			FolderHandler.deleteFolderAfterFinish( wsd.mFolder );
		}
		
		if( finishAfterIntent )
		{
			//finish activity
			boolean finishNotReject = finishType == FinishType.Finish;
			DocumentImage.finishActivity( workstepID, finishNotReject );
		}
	}
	
	public static void clear()
	{
		SIGNificantLog.d( "Action2CallAfterSyncHandler: sAction2CallAfterSyncParameters: clear()" );
		sAction2CallAfterSyncParameters.clear();
	}
	
	//to make sure that we can detect some activity kill situations when data have not been parsed
	public static void onDestroy()
	{
		SIGNificantLog.d( "Action2CallAfterSyncHandler: setAction2CallAfterSync: onDestroy" );
		sAction2CallAfterSyncParameters = new Bundle();
	}
}
