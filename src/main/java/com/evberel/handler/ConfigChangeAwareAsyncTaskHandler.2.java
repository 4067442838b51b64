package com.evberel.handler;

import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Listener for config-change-aware async tasks: reacts to progress updates and to the results
 * of workstep creation tasks, handling errors, password prompts and sync state changes.
 */
public class ConfigChangeAwareAsyncTaskHandler implements
		ConfigChangeAwareAsyncTaskListener {

	/**
	 * Reports upload progress for a workstep to the sync state list and to any open progress
	 * dialog.
	 */
	@Override
	public void handleTaskProgress(String workstepId, int progress) {
		synchronized (workstepId) {
			SIGNificantLog.d("handleTaskProgress: " + progress);
			SyncStateManager.sharedInstance().updateProgressByWorkstepId(
					workstepId, progress, false);
			if (DialogHandler.getInstance().mProgressDialog != null) {
				DialogHandler.getInstance().mProgressDialog.setProgress(progress);
			}
			
			// At 100 percent or more the upload is treated as finished. The sync entry is removed,
			// dialog 55 is dismissed and the reference is cleared, so later updates skip setting
			// progress.
			if(progress >= 100) {
				SyncStateManager.sharedInstance().removeItemByWorkstepId(workstepId);
				AppContext.mCurrentActivity.removeDialog(55);	
				DialogHandler.getInstance().mProgressDialog = null;
			}
		}
	}

	/**
	 * Handles the outcome of a workstep creation task. The lock is held on the result object while
	 * the task is looked up by its ID and each result is handled.
	 */
	@Override
	public void handleCreateWorkstepAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		if (result == null) {
			SIGNificantLog
					.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, result war null!");
			return;
		}
		synchronized (result) {
			ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool
					.sharedInstance().get(result.getTaskID());
			if (task == null) {
				SIGNificantLog
						.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, task not found!");
				return;
			}
			WebServiceResult webServiceResult = result.getResult();
			// Without a result the task is just dropped from the pool and the tracking list, and
			// nothing in the UI changes.
			if (webServiceResult == null) {
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);
				SIGNificantLog
						.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, webserviceresult war null!");
				return;
			}

			String syncStateId = task.mSyncStateId;
			// This is final because the Runnable below captures it. It is null when the task has
			// no workstep document.
			final String workstepIdOnServer;
			boolean displayWorkstep = task.mDisplayWorkstep;
			boolean errorHandled = false;
			if (task.mWorkstepDocument != null) {
				workstepIdOnServer = task.mWorkstepDocument.getWorkstepId();
			} else {
				workstepIdOnServer = null;
			}
			switch (webServiceResult) {
			case IsPasswordRequired_v2_Result:
				ThreadPool.sharedInstance().remove(task.mTaskID);
				// The original task leaves the pool and the tracking list. A clone goes back into
				// the pool in every branch below, so the same work goes on under the clone's task
				// ID.
				ConfigChangeAwareCreateWorkstepAsyncTask clonedTask = task.clone();
				GeneralUtils.removeAsyncWebServiceTask(task);
				WorkstepControllerResult workstepControllerResult = clonedTask.mWorkstepControllerResult;
				if(workstepControllerResult == null) {
					boolean isDocAlreadyVerifiedPasswordRequired = true;
					// If several documents have not been asked yet, the last one in list order is
					// the one chosen.
					for(PDFDocument doc : clonedTask.mPDFDocuments) {
						if(doc.mAlreadyAskedForPasswordRequired == false) {
							isDocAlreadyVerifiedPasswordRequired = false;
							clonedTask.mPDFDocument = doc;
							clonedTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
						}
					}
					// Once every document has been checked, creation starts. More than one PDF
					// makes an envelope; one or none makes a single workstep.
					if(isDocAlreadyVerifiedPasswordRequired) {
						if(clonedTask.mPDFDocuments.size() > 1) {
							clonedTask.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
						} else {
							clonedTask.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
						}
					}
					ThreadPool.sharedInstance().enqueue(clonedTask);
				} else {
					if(workstepControllerResult.mBaseResult == BaseResult.ok && workstepControllerResult.mOkInfo.getChildTextTrim("IsPasswordRequired").equalsIgnoreCase("1")) {
						// The clone stays in the pool and waits for credentials. Dialog 90
						// receives its ID so the password can be supplied for that task.
						clonedTask.setWaitingForCredentials(true);
						ThreadPool.sharedInstance().enqueue(clonedTask);
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.ReadPasswordRequiredError, WebServiceCall.IsPasswordRequired_v2, null, workstepIdOnServer);
								Bundle bundle = new Bundle();
								bundle.putString("asyncTaskId", clonedTask.mTaskID);
								AppContext.mCurrentActivity.showDialog(90, bundle);
								if (WorkstepDocumentHandler.mWorkstepDocument == null) {
									AppContext.getDocumentImage().refreshDocumentTitle();
								}
							}
						});
					} else {
						// Marking the current document as asked means the loop above skips it when
						// the controller result is absent. Once all documents are marked, the task
						// moves on to creation.
						clonedTask.mPDFDocument.mAlreadyAskedForPasswordRequired = true;
						ThreadPool.sharedInstance().enqueue(clonedTask);
					}
				}
				break;
			case AdhocWorkstepCreated:
				WorkstepControllerResult workstepControllerResult4 = task.mWorkstepControllerResult;
				if (workstepControllerResult4.mBaseResult == BaseResult.ok) {
					SyncStateManager.sharedInstance().removeItemBySyncStateId(task.mSyncStateId);

					if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
						WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
					}

					if (FolderHandler.sFolderList == null) {
						FolderHandler.sFolderList = new FolderList();
					}

					// The contains check stops a repeated result from adding the document and its
					// folder twice. Displaying the workstep and the SDK event still happen each
					// time.
					if (!WorkstepDocumentHandler.mWorkstepDocumentList
							.contains(task.mWorkstepDocument)) {
						WorkstepDocumentHandler.mWorkstepDocumentList
								.add(task.mWorkstepDocument);
						FolderHandler.sFolderList
								.addFolder(task.mWorkstepDocument.mFolder);
						Collections
								.sort(WorkstepDocumentHandler.mWorkstepDocumentList,
										WorkstepDocumentHandler
												.getDefinedWorkstepComparator());
	
						WorkstepDocumentHandler.mWorkstepDocument = task.mWorkstepDocument;
	
						AppContext.mCurrentActivity
								.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
					
						WorkstepDocumentHandler.removeDocumentFromHashMaps(
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().
										getFilewithAbsolutePath(), 
								syncStateId);
					}
					
					if (displayWorkstep) {
						WorkstepDocumentHandler.loadWorkstepDocumentToScreen(
								true, false, true);
					}
					
					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(task.mWorkstepDocument.getWorkstepIdOnServer());
				} else {
					errorHandled = ErrorHandler.parseErrorInfo(
							task.mWorkstepDocument,
							workstepControllerResult4.mErrorInfo, true,
							WebServiceCall.CreateAdhocWorkstepAfterUpload,
							task.mSyncStateId);
					if (errorHandled) {
						WorkstepDocumentHandler
								.removeWorkstepDocumentFromListAndFile(task.mWorkstepDocument);
					}

				}
				// This runs on success and when parseErrorInfo did not handle the error.
				if (!errorHandled) {
					SyncStateManager.sharedInstance()
							.updateWorkstepDocumentBySyncStateId(
									task.mWorkstepDocument, task.mSyncStateId);
				}

				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);
				break;
			case WorkstepAdobeCreated:
				WorkstepControllerResult workstepControllerResult2 = task.mWorkstepControllerResult;

				if (workstepControllerResult2.mBaseResult == BaseResult.ok) {
					SyncStateManager.sharedInstance().removeItemBySyncStateId(task.mSyncStateId);
				
					PostSyncAction what2Do = Action2CallAfterSyncHandler.getAction2CallAfterSync();
					if (what2Do != null) {
						// The document is synced when it is syncable, or when the post-sync action
						// is a bio verification signature. Otherwise the action runs at once.
						if (task.mWorkstepDocument.isSyncable() || what2Do == PostSyncAction.SignBioVerificationSignatureField) {
							WorkstepDocumentHandler.syncWorkstepDocument(
									task.mWorkstepDocument, true, true);
						} else {
							Action2CallAfterSyncHandler.callActionToCallAfterSync(
									task.mWorkstepDocument.getWorkstepId(), true);
	
						}
					} else {
						SIGNificantLog.e(
								"Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, whatToDoAfterSync is null!",
								null);
					}
				} else {
					boolean errorHandledSuccessfully = ErrorHandler.parseErrorInfo(
							task.mWorkstepDocument,
							workstepControllerResult2.mErrorInfo, true,
							WebServiceCall.CreateAdhocWorkstepAfterUpload,
							task.mSyncStateId);
					if(errorHandledSuccessfully) {
						WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(task.mWorkstepDocument);
					}
				}
				
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);

				break;
			case NoInternetConnection:
			case Network_Generic_Error:
			case OutOfMemoryError:
			case WebService_Generic_Error:
			case WebService_Wrong_Result_Error:
			case WebService_Unknown_Error:
			case IsPasswordRequired_v2_Error:
				WorkstepDocument document = task.mWorkstepDocument;
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog
						.e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, irgend ein generic error!",
								null);
				AppContext.mCurrentActivity
						.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;

				// The generic network dialog is shown only when onWebServiceResultError returns
				// false.
				if(!SdkManager.sharedInstance()
						.onWebServiceResultError(webServiceResult,
								WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepIdOnServer)) {
					
					DialogHandler.getInstance().showGenericDialog(
							GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
				}
				
				// Workstep IDs starting with "template_" lose their sync entry and go back to
				// unsynced. All others are marked as errors, and the drawer switches to the sync
				// state list.
				if (document != null && document.getWorkstepId() != null && 
						document.getWorkstepId().startsWith(
						"template_")) {
					SyncStateManager.sharedInstance()
							.removeItemBySyncStateId(syncStateId);
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
							document.getWorkstepId(), SyncState.unsynced);

				} else {

					SyncStateManager.sharedInstance()
							.updateSyncStateBySyncStateId(syncStateId,
									SyncState.error);
					NavigationDrawerHandler.sharedInstance()
							.setCurrentNavigationDrawerMode(
									NavigationDrawerModes.SyncStateList);
				}

				DocumentImage.updateGlobalSyncState();
				break;
			case ReadPasswordRequiredError:
				ThreadPool.sharedInstance().remove(task.mTaskID);
				// The clone waits for credentials. Dialog 90 gets its ID and the invalid-password
				// flag.
				ConfigChangeAwareAsyncTask task2BCopied = task.clone();
				task2BCopied.setWaitingForCredentials(true);
				
				GeneralUtils.removeAsyncWebServiceTask(task);
				ThreadPool.sharedInstance().enqueue(task2BCopied);

				SdkManager.sharedInstance().onWebServiceResultError(
						webServiceResult,
						WebServiceCall.CreateAdhocWorkstep_v2,
						result.getException(), workstepIdOnServer);
				
				Bundle bundle2 = new Bundle();
				bundle2.putString("asyncTaskId", task2BCopied.mTaskID);
				bundle2.putBoolean("client_password_invalid", true);
				AppContext.mCurrentActivity.showDialog(
						90, bundle2);
				
				if (WorkstepDocumentHandler.mWorkstepDocument == null) {
					AppContext.getDocumentImage().refreshDocumentTitle();
				}
				break;
			case ServerAuthentication_Error:
				AppContext.mCurrentActivity
						.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;

				// The progress dialog is dismissed before the clone is queued, so that dialog 68
				// can ask for server credentials for the clone's ID.
				ConfigChangeAwareAsyncTask copy = task.clone();
				copy.setWaitingForCredentials(true);
				
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog
						.e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!",
								null);

				ThreadPool.sharedInstance().enqueue(copy);

				SdkManager.sharedInstance().onWebServiceResultError(
						webServiceResult,
						WebServiceCall.CreateAdhocWorkstep_v2,
						result.getException(), workstepIdOnServer);
				
				Bundle bundle = new Bundle();
				bundle.putString("asyncTaskId", copy.mTaskID);
				AppContext.mCurrentActivity.showDialog(
						68, bundle);
				if (WorkstepDocumentHandler.mWorkstepDocument == null) {
					AppContext.getDocumentImage().refreshDocumentTitle();
				}
				break;
			default:
				break;
			}

			// This runs for every result that reaches the switch, including the default case.
			DocumentImage.updateGlobalSyncState();
		}
	}

}
