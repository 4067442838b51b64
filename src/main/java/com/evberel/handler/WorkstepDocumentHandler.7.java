package com.evberel.handler;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WorkstepDocumentHandler {
	private static int sRoundCounter = 1;
	static final String ID_KEY = "id";
	static final String FOLDER_KEY = "folder";
	
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
	public static WorkstepDocument mWorkstepDocument;
	private static int sStepCounter;

	@SuppressLint("NewApi")
	public static void uploadDocumentParallelChunked(PDFDocument documentToUpload, String syncStateId, int syncingStatusId, boolean showWorkstepAfterCreation, boolean showErrorDialogInCaseOfError)
	{
		try
		{
			if(AppContext.isStandaloneApp()) return;

			PDFDocument documentToGetBytes;
			WorkstepDocument workstepDocument;
			String workstepId;

			if(documentToUpload == null) return;

			// Documents with envelopes upload the passed document's bytes; otherwise the
			// workstep's own document supplies them. Without a matching workstep the passed
			// document is used and the workstep id is empty.
			workstepDocument = findWorkstepDocumentForTemplate(documentToUpload);
			if(workstepDocument != null)
			{
				if(workstepDocument.hasEnvelopes())
				{
					documentToGetBytes = documentToUpload;
				}
				else
				{
					documentToGetBytes = workstepDocument.getDocument();
				}
				workstepId = workstepDocument.getWorkstepId();
				AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
			}
			else
			{
				documentToGetBytes = documentToUpload;
				workstepId = "";
			}
	
			SIGNificantLog.d("uploadDocumentParallelChunked: " + syncStateId);
	
			byte[] chunkBytes;
			// Chunks are 256 KiB (256 * 1024 bytes). For a 600000-byte document the chunks are
			// 262144, 262144 and 75712 bytes.
			int chunkSize = 262144;
			long newBytePosition, maximumBytePosition;
			// Upload resumes from the position stored on the document, and the position is
			// advanced again at the end of this method.
			int bytePositionStart = (int) documentToGetBytes.getBytePosition();
			int bytePositionEnd = 0;
			long documentLength = documentToGetBytes.getBytes().length;

			SIGNificantLog.d("uploadDocumentParallelChunked - documentToGetBytes.getDocId() = " + documentToGetBytes.getDocId());
	
			// While the document has no doc id, exactly one chunk is enqueued. It gets its own
			// sync state, time to live and document size and name, which the later chunks do not
			// set.
			if(documentToGetBytes.getDocId() == null)
			{
				chunkBytes = new byte[chunkSize];
				bytePositionEnd = bytePositionStart + chunkSize;
				// The last chunk is shrunk to the remaining bytes. With 600000 bytes, a start of
				// 524288 gives 75712 bytes.
				if (bytePositionEnd >= documentLength)
				{
					chunkBytes = new byte[(int)(documentLength - bytePositionStart)];
				}
	
				System.arraycopy(documentToGetBytes.getBytes(), bytePositionStart, chunkBytes, 0, chunkBytes.length);
	
				int timetolive;
				FileInputStream		openedDocument = null;
				if(workstepDocument != null)
				{
					try
					{
						// Time to live comes from the workstep's stored configuration. Any failure
						// reading it falls back to the default preference value.
						File file = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
						openedDocument = new FileInputStream(file);
						
						timetolive = XmlHandling.getTimeToLiveFromConfigXML(openedDocument, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						timetolive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive));
					}
					finally
					{
						GeneralUtils.closeQuietly(openedDocument);
					}
				}
				else
				{
					InputStream adhocConfig = AppContext.mResources.openRawResource(R.raw.createadhocworkstep);
					timetolive = XmlHandling.getTimeToLiveFromConfigXML(adhocConfig, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
				}

				// For reduced licences the time to live is only lowered to the non-paying limit,
				// never raised.
				if(LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
				{
					int timeToLiveForNonPayingUser = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));
					if(timetolive > timeToLiveForNonPayingUser)
					{
						SIGNificantLog.d("DocumentImage, uploadDocumentParallelChunked, setting timetolive for nonPayingUser to " + String.valueOf(timeToLiveForNonPayingUser));
						timetolive = timeToLiveForNonPayingUser;
					}
				}

				ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				// The byte offset is part of the task id, so every chunk of one document gets a
				// distinct id. A syncing status id of -1 means none is added to the id.
				if(syncingStatusId==-1)
				{
					task.mTaskID = ("UploadTask_" + workstepId +"_"+ documentToGetBytes.getDocId() +"_"+ documentToUpload.getFilewithAbsolutePath() +"_"+ Integer.toString(bytePositionStart));
				}
				else{
					task.mTaskID = ("UploadTask_" + workstepId +"_"+ documentToGetBytes.getDocId() +"_"+ documentToUpload.getFilewithAbsolutePath() +"_"+ syncingStatusId+"_"+Integer.toString(bytePositionStart));
				}

				WorkstepSyncState syncState = SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.URL, null, Uri.parse("file:///" + documentToUpload.getFilewithAbsolutePath()), SyncState.downloading);
				// Progress is counted in KiB, so 600000 bytes gives a maximum of 585.
				syncState.setProgressMax((int)(documentLength/1024));

				DocumentImage.updateGlobalSyncState();
				task.mSyncStateId = syncState.getSyncStateId();
				task.setOffset(bytePositionStart);
				task.setFileId(documentToGetBytes.getDocId());
				task.setChunkBytes(chunkBytes);
				task.setTimetolive(timetolive);
				task.setWebService(AppMembers.sWebService);
				task.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
				task.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
				task.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
				task.setDocumentByteSize(documentToGetBytes.getBytes().length);
				task.setDocumentName(documentToGetBytes.getFileNameOnly());
				task.mWorkstepDocument = workstepDocument;
				ThreadPool.sharedInstance().enqueue(task);
	
				newBytePosition = bytePositionStart + chunkBytes.length;
			}
			else
			{
				int counter = 0;
				newBytePosition = bytePositionStart;
				// With a doc id, up to one chunk per running-task slot is enqueued in one call.
				// The loop stops earlier when the document end is reached. All these chunks report
				// to the caller's sync state id.
				while ((counter < ThreadPool.sharedInstance().getMaxRunningTasks()) && (newBytePosition < documentLength)) {
					chunkBytes = new byte[chunkSize];
					bytePositionEnd = (int) (newBytePosition + chunkBytes.length);
					maximumBytePosition = bytePositionEnd;
					if (maximumBytePosition >= documentLength) {
						chunkBytes = new byte[(int) (documentLength - newBytePosition)];
					}

					System.arraycopy(documentToGetBytes.getBytes(), (int) newBytePosition, chunkBytes, 0, chunkBytes.length);

					ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					if (syncingStatusId == -1) {
						task.mTaskID = ("UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + documentToUpload.getFilewithAbsolutePath() + "_" + Integer.toString((int) newBytePosition));
					} else {
						task.mTaskID = ("UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + documentToUpload.getFilewithAbsolutePath() + "_" + syncingStatusId + "_" + Integer.toString((int) newBytePosition));
					}
					task.mSyncStateId = syncStateId;
					task.setOffset((int) newBytePosition);
					task.setFileId(documentToGetBytes.getDocId());
					task.setChunkBytes(chunkBytes);
					task.setWebService(AppMembers.sWebService);
					task.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
					task.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
					task.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
					task.mWorkstepDocument = workstepDocument;
					ThreadPool.sharedInstance().enqueue(task);

					newBytePosition = (newBytePosition + chunkBytes.length);

					counter++;
				}
			}
	
			// The next call continues from here, after the last enqueued chunk.
			documentToGetBytes.setBytePosition((int) newBytePosition);
		}
		catch (Throwable thrown)
		{
			throw sneakyRethrow(thrown);
		}
	}

    public static void loadPreservedDocumentToScreen ()
    {
    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, es wird das letzte dokument angezeigt, wenn erw\u00fcnscht!)");
    	boolean preserveDocument = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_preserve_active_document), AppContext.mResources.getBoolean(R.bool.pref_default_preserve_active_document));
    	// A default of -1 means no locking end is stored, so the document counts as unlocked.
    	long documentLockingEnded = AppContext.mPreferences.getLong(AppContext.mResources.getString(R.string.pref_key_preserved_document_locking_ended), -1);
    	long durationNow = Calendar.getInstance().getTimeInMillis();

    	// A document is locked only when locking is enabled and the stored end time is still in
    	// the future.
    	boolean isDocumentLocked = LockPatternHandler.sDocumentLockingEnabled && (durationNow < documentLockingEnded);

    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, setting preserve document (="+preserveDocument+") | preserve locked document (="+isDocumentLocked+")");
    	if(preserveDocument || isDocumentLocked)
    	{

        	String workstepId = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_preserved_document), null);
	    	
	    	// the preserved value is either a background image type or a workstep id
	    	try
	    	{
	    		// valueOf throws for null or an unknown name, so only a stored background image
	    		// type returns here. The method returns even when no document view exists.
	    		if(AppMembers.sDocumentView != null)
	    			AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(workstepId);
	    		return;
			}
			catch(Exception e)
			{
				// no background image type, so it is looked up as a workstep id
			}

	    	if(AppMembers.sDocumentView != null)
	    		AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;

	    	if(workstepId!=null)
	    	{
	            if(WorkstepDocumentHandler.mWorkstepDocumentList!=null && WorkstepDocumentHandler.mWorkstepDocumentList.size()>0)
	            {
	            	WorkstepDocument workstepDocument = null;
	            	// The first workstep with a matching id is taken. If none matches, the current
	            	// workstep document stays as it was.
	            	for(WorkstepDocument loop:WorkstepDocumentHandler.mWorkstepDocumentList)
	            	{
	            		if (loop.getWorkstepId().equals(workstepId)) 
	            		{
	            			workstepDocument = loop;
	            			break;
	            		}
	            	}
        			if(workstepDocument != null)
        			{
        	        	WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;
        	            // Authentication headers must be set before the WebService is built,
        	            // because the constructor receives the shared request header properties.
        	            WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
        	        	AppMembers.sWebService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        	        	
        	        	SIGNificantLog.i("Significant", "DocumentImage, loadPreservedDocumentToScreen, habe workstepdocument mit id " + workstepId + " aus den prefs gelesen und gefunden und aktiviert!");
        	        	
        	        	WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);

        	        	if(isDocumentLocked)
        	        	{
        	        		DateFormat time = DateFormat.getTimeInstance();
        	        		
        	        		Date endDate = new Date(documentLockingEnded);
        	        		
        	        		Bundle dialogData = new Bundle();
        	        		// If no time format instance is available, the end time falls back to
        	        		// the locale string of the date.
        	        		if(time != null)
        	        		{
	        	        		String endTimeString = time.format(endDate);
	        	        		dialogData.putString("SPECTATOR_MODE_END_TIME", endTimeString);
        	        		}
        	        		else
        	        			dialogData.putString("SPECTATOR_MODE_END_TIME", endDate.toLocaleString());

        	        		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, dialogData);


        	        		// The workstep is locked until the stored end time, after the dialog
        	        		// has been shown.
        	        		LockPatternHandler.lockCurrentWorkstepDocument(documentLockingEnded);
        	        	}
        	        	
					}
	            }
			}
	    	// The drawer and thumbnails are refreshed with the current workstep document, even
	    	// when it was not replaced from the preferences.
	    	if(WorkstepDocumentHandler.mWorkstepDocument!=null){
	    		if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
	    			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
				if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    	}
    	}
    }
}
