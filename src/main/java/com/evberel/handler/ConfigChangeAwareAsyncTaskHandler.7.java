package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import org.jdom2.Element;

/**
 * Reacts to the result of each chunk of a chunked document upload: counts the progress, uploads
 * the next chunk, or creates the workstep once every chunk is sent.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
	@Override
	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		try
		{
			// With no result there is no task to blame, so every upload task is cancelled and the
			// progress dialog is dropped. The SDK error hook gets the first chance, and the dialog
			// appears only if the hook does not handle the error.
			if(result == null)
			{
				SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, result war null!");
				AppContext.mCurrentActivity.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;
				
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
				
				if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, null, null)) 
				{
					DialogHandler
							.getInstance()
							.showGenericDialog(
									GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
		        }
				
				return;
			}
			
			// Locks on the result object, so one result is never handled twice at the same time.
			synchronized (result) 
			{
				WebServiceResult webResult = result.getResult();
				ConfigChangeAwareDocumentUploadAsyncTask task = (ConfigChangeAwareDocumentUploadAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());
				
				// The task is already gone from the pool, for example after an earlier teardown,
				// so this takes the same global cleanup as a null result.
				if (task == null) 
				{
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					
					ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
					
					if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, null, null)) 
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}  
					
					return;
				}
				
				// Read before the task is removed from the pool further down.
				boolean showErrorDialogInCaseOfError = task.showErrorDialogInCaseOfError();
				boolean showWorkstepAfterCreation = task.showWorkstepAfterCreation();
				WorkstepDocument mWorkstepDocument = task.mWorkstepDocument;
				
				//workstepId, passed to the web service error handler
				String workstepId = null;
				
				if(mWorkstepDocument != null)
					workstepId = mWorkstepDocument.getWorkstepId();
					
				//the document which is worked with
				PDFDocument pdfDocument = null;
				PDFDocument actualDocument = null;
				
				//true if the task belongs to a template workstep
				boolean useEnvelopeArrayList = false;
				
				// Workstep ids starting with "template_" take their document from the envelope
				// list or from the workstep file. All other ids use the upload maps.
				if(mWorkstepDocument != null
						&& mWorkstepDocument.getWorkstepId() != null
						&& mWorkstepDocument.getWorkstepId().startsWith("template_"))
				{
					useEnvelopeArrayList = true;
				
					if(mWorkstepDocument.hasEnvelopes() && WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
					{
		        		for(PDFDocument pdfDoc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
		        		{
		        			// Matching is by substring, and the first document whose file name
		        			// occurs anywhere in the task id wins.
		        			if(task.mTaskID.contains(pdfDoc.getFileNameOnly()))
		        			{
		        				actualDocument = pdfDoc;
		        				pdfDocument = pdfDoc;
		        				break;
		        			}
		        		}
		        		
		        		// When nothing matches, pdfDocument stays null. No progress is counted,
		        		// and the default branch neither continues nor creates the workstep.
		        		if(pdfDocument == null)
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
					}
					else
					{
						pdfDocument = mWorkstepDocument.getDocument();
						
						File workstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile( mWorkstepDocument.getWorkstepId() );
						// actualDocument points at the stored workstep file and is what later
						// chunks are read from, while pdfDocument keeps the progress counters.
						actualDocument = new PDFDocument(workstepFile.getAbsolutePath(), pdfDocument.getFileNameOnly());
						actualDocument.setFilePathOnly(workstepFile.getAbsolutePath());
					}
				}
				else
				{	
					for (Map.Entry<String, PDFDocument> documentEntry : WorkstepDocumentHandler.sDocumentsToUpload.entrySet()) 
					{
						if(task.mTaskID.contains(documentEntry.getKey()) )
						{
							pdfDocument = WorkstepDocumentHandler.sDocumentsToUpload.get(documentEntry.getKey());
							
							// Only the first chunk of a document records its sync state id. Later
							// chunks keep that mapping.
							if(!WorkstepDocumentHandler.sDocumentsToUploadIdRelations.containsKey(documentEntry.getKey()))
								WorkstepDocumentHandler.sDocumentsToUploadIdRelations.put(documentEntry.getKey(), task.mSyncStateId);
							
							break;
						}
					}
					
					//fall back to the envelope documents
					if(pdfDocument == null && WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
					{
		        		for(PDFDocument pdfDoc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
		        		{
		        			if(task.mTaskID.contains(pdfDoc.getFileNameOnly()))
		        			{
		        				pdfDocument = pdfDoc;
		        				break;
		        			}
		        		}
					}
					
					// Outside templates the document being uploaded and the one tracked are the
					// same object.
					actualDocument = pdfDocument;
				}
				
				if( pdfDocument != null )
				{
					// Progress is kept in bytes and reported in whole KiB by integer division. For
					// example, 3000 bytes gives 2.
					pdfDocument.setBytesProcessed(pdfDocument.getBytesProcessed() + task.getChunkBytesLength());
					SyncStateManager.sharedInstance().updateProgressBySyncStateId( task.mSyncStateId , pdfDocument.getBytesProcessed() / 1024 );
					
					// The server file id is taken from the first chunk that reports one and is
					// never overwritten.
					if( pdfDocument.getDocId() == null )
						pdfDocument.setDocId( task.getFileId() );
				}
				
				
				// Stays -1 for template worksteps or when the text is not a number. Example: task
				// id "x_doc_3_0" becomes "x_doc_3" after cutting at the last "_", and the text
				// after the next "_" gives 3.
				int envelopeDocPart = -1;
				if(!useEnvelopeArrayList)
				{
					try
					{
						//parse the document part number from the task id
						String suffix = task.mTaskID.substring(0, task.mTaskID.lastIndexOf("_")); 
						String intString = suffix.substring(suffix.lastIndexOf("_")+1, suffix.length());
						
						envelopeDocPart = Integer.valueOf(intString);
					} catch (NumberFormatException e) {}
				}
				
				String syncStateId = task.mSyncStateId;
				
				// A result without a status counts as a failed upload. All upload tasks are
				// cancelled, and the document is reset so it can be uploaded again from the start.
				if( webResult == null )
				{
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, webserviceresult war null!");
					
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
						
					ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
					
					//Schnittstelle für WebServiceErrors
					boolean successfullyPassed = SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, 
																									 result.getException(), workstepId);
					//Errorhandling
					if (showErrorDialogInCaseOfError && !successfullyPassed) 
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}  
					
					if(pdfDocument != null)
						pdfDocument.resetAfterUploadFailed();

					return;
				}
				
				//dispatch on the ordinal of the web service result
				switch (webResult.ordinal()) 
				{
					//network errors
					case 72:
					case 48:
					{
						// Drops the document from the upload maps before the task cleanup, so a
						// retry starts without stale entries.
						WorkstepDocumentHandler.removeDocumentFromHashMaps(task.mTaskID, syncStateId);
						WorkstepDocument taskWorkstepDocument = task.mWorkstepDocument;
						
						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						SIGNificantLog.e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein network generic error!",
								null);
						
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;

						//Schnittstelle für WebServiceErrors
						boolean successfullyPassed = SdkManager.sharedInstance().onWebServiceResultError(webResult, WebServiceCall.UploadDocumentChunk_v3, 
																										 result.getException(), workstepId);
						//Errorhandling
						if (showErrorDialogInCaseOfError && !successfullyPassed) 
						{
							DialogHandler
									.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
						}  
						
						// A template stops every upload task of its workstep and falls back to
						// unsynced. Otherwise only the tasks sharing this sync state id stop, and
						// that item is marked as error.
						if(useEnvelopeArrayList)
						{
							ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareDocumentUploadAsyncTask.class, mWorkstepDocument);
							SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
							SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.unsynced);
						}
						else
						{
							ThreadPool.sharedInstance().removeTasksOfTypeWithSyncstateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
							SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
							if(showErrorDialogInCaseOfError)
								NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
						}
						
						DocumentImage.updateGlobalSyncState();
						
						// Closes the activity only when sFinishAfterIntentProcessed is set and the
						// workstep has already been finished or rejected.
						if(AppMembers.sFinishAfterIntentProcessed && taskWorkstepDocument != null
								&& (taskWorkstepDocument.isFinished() || taskWorkstepDocument.isRejected()))
							DocumentImage.finishActivity(taskWorkstepDocument.getWorkstepId(), taskWorkstepDocument.isFinished());
						
						if(pdfDocument != null)
							pdfDocument.resetAfterUploadFailed();
						
						break;
					}
					
					//web service errors
					case 57:
					case 47:
					case 49:
					case 59:
					case 54:
					{
						WorkstepDocumentHandler.removeDocumentFromHashMaps(task.mTaskID, syncStateId);
						
						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						SIGNificantLog.e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein webservice error!",
								null);
						
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;

						//Schnittstelle für WebServiceErrors
						boolean successfullyPassed = SdkManager.sharedInstance().onWebServiceResultError(webResult, WebServiceCall.UploadDocumentChunk_v3, 
																										 result.getException(), workstepId);
						//Errorhandling
						if (showErrorDialogInCaseOfError && !successfullyPassed) 
						{
							DialogHandler
									.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
						}  
						
						if(useEnvelopeArrayList)
						{
							ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareDocumentUploadAsyncTask.class, mWorkstepDocument);
							SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
							SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.unsynced);
						}
						else
						{
							ThreadPool.sharedInstance().removeTasksOfTypeWithSyncstateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
							SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
							if(showErrorDialogInCaseOfError)
								NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
						}
						
						DocumentImage.updateGlobalSyncState();
						
						if(pdfDocument != null)
							pdfDocument.resetAfterUploadFailed();
						
						break;
					}
					
					//credentials required: retry the task after asking for the password
					case 61:
					{
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						
						// The clone is queued in a waiting state before the original is removed.
						// The credentials dialog resumes it by the id passed in the bundle.
						ConfigChangeAwareAsyncTask changeTask = task.clone();
						changeTask.setWaitingForCredentials(true);
						
						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						SIGNificantLog.e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!",
								null);
						
						ThreadPool.sharedInstance().enqueue(changeTask);
						
						//Schnittstelle für WebServiceErrors
						SdkManager.sharedInstance().onWebServiceResultError(webResult, WebServiceCall.UploadDocumentChunk_v3, 
																			result.getException(), workstepId);
						
						Bundle additionalData = new Bundle();
						additionalData.putString("asyncTaskId", changeTask.mTaskID);
						if(pdfDocument != null)
							additionalData.putParcelable("pdfDocument", pdfDocument);
						
						AppContext.mCurrentActivity.showDialog( 68, additionalData);
						
						// The title is refreshed only when no workstep is currently open.
						if( WorkstepDocumentHandler.mWorkstepDocument == null)
							AppContext.getDocumentImage().refreshDocumentTitle();
		
						break;
					}

					default:
						// This task is removed first, so the count below excludes it. Zero means
						// no other chunk of this sync state is still running.
						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						
						int numberOfTasksLeft = ThreadPool.sharedInstance().runningTasksOfTypeWithSyncStateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
						
						// Bytes are still left to send, so the upload continues with the next
						// chunk of actualDocument.
						if( pdfDocument != null && pdfDocument.getBytes() != null && ((pdfDocument.getBytePosition() < pdfDocument.getBytes().length) ))
						{ 
							WorkstepDocumentHandler.uploadDocumentParallelChunked( actualDocument, syncStateId, envelopeDocPart, showWorkstepAfterCreation,
																				   showErrorDialogInCaseOfError);
						}
						else if( numberOfTasksLeft == 0 && pdfDocument != null && pdfDocument.getBytes() != null)
						{
							// Every byte is sent and no sibling chunk is in flight, so this is the
							// only path that creates the workstep.
							ConfigChangeAwareCreateWorkstepAsyncTask createWorkstepTask = new ConfigChangeAwareCreateWorkstepAsyncTask(this);	

							createWorkstepTask.mDisplayWorkstep = showWorkstepAfterCreation;
							createWorkstepTask.mSyncStateId = syncStateId;
							createWorkstepTask.mWebService = AppMembers.sWebService;
							createWorkstepTask.setTransactionInformationXMLString( new TransactionInformation( AppMembers.sWebService.getServer() ).toXMLString() );
							createWorkstepTask.mPDFDocument = pdfDocument;
							
							
							// A template uses its stored originalWorkstepConfiguration.xml. Every
							// other case, including a missing file, uses the bundled default
							// configuration.
							createWorkstepTask.mWorkstepConfig = null;
							FileInputStream is = null;
							try 
							{
								if (mWorkstepDocument != null) 
								{
									if(mWorkstepDocument.getWorkstepId() != null && mWorkstepDocument.getWorkstepId().startsWith("template_"))
									{
		             					File file = new File(actualDocument.getFilePathOnly() + File.separator + "originalWorkstepConfiguration.xml");
		             			         if(file.exists()) 
		             			         {
		             			        	 is = new FileInputStream(file);
		             			        	 createWorkstepTask.mWorkstepConfig = XmlHandling.LoadXmlConfigFromFile(is);
		             			        	 createWorkstepTask.mWorkstepDocument = mWorkstepDocument;
		             			         }
									}
								} 
							} 
							catch (Exception e) 
							{
								SIGNificantLog
										.e("Significant",
												"UploadDocument, fehler beim laden der originalWorkstepConfiguration.xml: "
														+ e.toString(), e);
								// If the stored configuration cannot be loaded, no workstep is
								// created. The stream is still closed by the finally block.
								return;
							}
							finally
							{
								GeneralUtils.closeQuietly(is);
							}
							
							if (createWorkstepTask.mWorkstepConfig == null) 
								createWorkstepTask.mWorkstepConfig = XmlHandling.LoadXmlConfigFromFile( AppContext.mResources.openRawResource(R.raw.createadhocworkstep) );
							
							// When reduceTimeToLive is set, the time to live is capped at the
							// configured limit. For example, 1440 with a limit of 60 becomes 60,
							// and values at or below the limit stay as they are.
							Element timeToLiveElement = createWorkstepTask.mWorkstepConfig.getChild("WorkstepTimeToLiveInMinutes");
							if( timeToLiveElement != null)
							{
								int value = Integer.valueOf(timeToLiveElement.getTextTrim());
								
								if( LicenseCombinationHandler.sharedInstance().reduceTimeToLive() )
								{
									int timeToLiveNonPayingLicenses = Integer.valueOf( AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users) );
									if( value > timeToLiveNonPayingLicenses)
									{
										timeToLiveElement.setText( Integer.toString(timeToLiveNonPayingLicenses) );
										SIGNificantLog.d("DocumentImage, handleDocumentUploadAsyncTaskResult, setting timetolive for nonPayingUser to " + timeToLiveNonPayingLicenses);
									}
								}
								
							}
							
							// The list is created on first use, so later code can add to it
							// without a null check.
							if (WorkstepDocumentHandler.mWorkstepDocumentList == null) 
							{
								SIGNificantLog.d("UploadDocument, erzeuge neue leere mWorkstepDocumentList!");
								WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
							}
							
							
							//bei envelopes müssen erst alle finished sein
							if(pdfDocument.isPartOfEnvelope())
							{
								// An envelope is created only after every part has finished. A
								// null or empty envelope list never counts as finished.
								pdfDocument.setEnvelopePartFinishedUploading(true);
								
								ArrayList<PDFDocument> envelopeDocumentsToUpload = WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload;
								boolean allEnvelopeDocsFinished = false;
								if(envelopeDocumentsToUpload != null && !envelopeDocumentsToUpload.isEmpty())
								{
									allEnvelopeDocsFinished = true;
									
									for(PDFDocument document : envelopeDocumentsToUpload)
									{
										if(!document.isEnvelopePartFinishedUploading())
										{
											allEnvelopeDocsFinished = false;
											break;
										}
									}
								}
								
								if(allEnvelopeDocsFinished)
								{	
									// The shared envelope state is cleared here, and the local
									// reference still holds the parts used to build the job.
									WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload = null;
									WorkstepDocumentHandler.sDocumentsToUploadIdRelations.clear();
									
									SIGNificantLog.d("Uploading envelope: has now finished ... try to create it now!");
									
									boolean possiblePasswordRequired = false;
									
									//Create the job out of all envelope parts
									createWorkstepTask.mPDFDocuments = new ArrayList<PDFDocument>(envelopeDocumentsToUpload);
									for(PDFDocument documentPDF : createWorkstepTask.mPDFDocuments)
									{
										// If any part has no password set, the server is asked
										// first whether a password is required.
										if(documentPDF.mDocumentPassword == null)
										{
											possiblePasswordRequired = true;
										}
									}
									
									if(possiblePasswordRequired)
										createWorkstepTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
									else
										createWorkstepTask.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
									
									ThreadPool.sharedInstance().enqueue(createWorkstepTask);
								}
								else
								{
									// A finished part that is not the last one drops its own sync
									// item and waits for the other parts to finish.
									SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
									
									SIGNificantLog.d("Uploading envelope: " + createWorkstepTask.mPDFDocument.getFileNameOnly() + " is now finished uploading ... waiting for next document to be finished uploading");
								}
							}
							else
							{
								// A single document without a password asks the server first
								// whether a password is required.
								if(pdfDocument.mDocumentPassword == null)
									createWorkstepTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
								else
									createWorkstepTask.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
								
								ThreadPool.sharedInstance().enqueue(createWorkstepTask);
							}
						}
						else
							SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, there are still upload tasks running, stopping HERE!");
						
						break;
					}
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}
}
