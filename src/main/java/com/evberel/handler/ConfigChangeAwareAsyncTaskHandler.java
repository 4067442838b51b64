package com.evberel.handler;

import android.os.Bundle;

import com.evberel.enums.BaseResult;
import com.evberel.enums.FinishType;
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
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

	/**
	 * Handle the result of an {@link ConfigChangeAwareSyncAsyncTask}.
	 * 
	 * @param returnType Result of the {@link ConfigChangeAwareSyncAsyncTask}
	 */
	@Override
	public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
		if (returnType == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, GenericWebServiceAsyncTaskReturnType was null!");
			return;
		}

		// Set inside the lock and read after it; finishType is only assigned in the
		// OfflineWorkstepsSynced branch.
		String workstepId = null;
		FinishType finishType = null;

		// Locks on the result object, so concurrent calls with the same result are handled one at
		// a time. Every return inside this block skips the final updateGlobalSyncState call.
		synchronized (returnType) {

			final WebServiceResult result = returnType.getResult();

			// The task is looked up by the id carried in the result. Most branches below remove it
			// from the pool, so this lookup is what ties a result to a still-registered task.
			final ConfigChangeAwareSyncAsyncTask task = (ConfigChangeAwareSyncAsyncTask) ThreadPool.sharedInstance().get(returnType.getTaskID());

			if (task == null) {
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, task konnte nicht ermittelt werden!");
				return;
			}

			final WorkstepDocument workstepDocument = task.mWorkstepDocument;

			if (workstepDocument != null) {
				workstepId = task.mWorkstepDocument.getWorkstepId();
			}

			// No result at all: the task is unregistered, and the workstep is marked unsynced. A
			// null workstepId, from a task without a document, is passed on as is.
			if (result == null) {
				boolean showErrorDialog = task.showErrorDialogInCaseOfError();
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, webserviceresult war null!");

				if (showErrorDialog) {
					// 55 is the progress dialog id, shown with a progress bundle further down. The
					// handler's reference to it is cleared together with the dialog.
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
				}

				SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);

				DocumentImage.updateGlobalSyncState();
				return;
			}

			final boolean syncWasCanceled = task.mSyncWasCanceled;

			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult " + (task.mWorkstepDocument != null ? task.mWorkstepDocument.getWorkstepIdOnServer() : "No mWorkstepDocument.getWorkstepIdOnServer")
								+ ", syncWasCanceled = " + syncWasCanceled);

			// web service call of the last queued request data entry
			int workstepWebserviceRequestDataArrayListIndex = task.mWorkstepWebserviceRequestDataArrayListIndex;
			WebServiceCall previouslyCalledAction = null;
			if (workstepWebserviceRequestDataArrayListIndex >= 0 && task.mWorkstepWebserviceRequestDataArrayList != null && task.mWorkstepWebserviceRequestDataArrayList.size() > workstepWebserviceRequestDataArrayListIndex) {
				// The guard checks only that the index is within the list. The action read is
				// always that of the last list entry. For example, with index 1 and 3 entries,
				// entry 2's call is used.
				previouslyCalledAction = task.mWorkstepWebserviceRequestDataArrayList.get(task.mWorkstepWebserviceRequestDataArrayList.size() - 1).mWebServiceCall;
			}

			final WorkstepDocument processedWorkstepDocument = task.mWorkstepDocument;

			final boolean showErrorDialog = task.showErrorDialogInCaseOfError();

			final boolean hasNewOfflineStates;
			// Short-circuit order matters: the offline file list is read only when the sync was
			// not canceled and the result is OfflineWorkstepsSynced. True only when the queue
			// index is below the last offline file index. For example, with 4 offline files (last
			// index 3) and index 1, this is true, meaning states were added while the sync ran.
			if (syncWasCanceled || result != WebServiceResult.OfflineWorkstepsSynced || workstepWebserviceRequestDataArrayListIndex >= processedWorkstepDocument.mOfflineFilenames.size() - 1) {
				hasNewOfflineStates = false;
			} else {
				hasNewOfflineStates = true;
			}

			switch (result) {
				case OutOfMemoryError:
				case WebService_Generic_Error:
				case WebService_Wrong_Result_Error:
				case WebService_Unknown_Error: {
					final WebServiceCall webServiceCall = WebServiceCall.SyncOfflineWorksteps;
					Action2CallAfterSyncHandler.callFinishActionOnSyncError(webServiceCall, previouslyCalledAction, processedWorkstepDocument);

					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, irgend ein generic error!", null);
					// The SDK user may handle the error. The progress dialog is still removed, but
					// the generic dialog is shown only if the SDK user did not handle it.
					final boolean resultErrorHandledBySdkUser = SdkManager.sharedInstance().onWebServiceResultError(result, webServiceCall, returnType.getException(), workstepId);
					if (showErrorDialog) {
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						if (!resultErrorHandledBySdkUser) {
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
						}
					}
					break;
				}
				// The SDK listener's return value is ignored here, so dialog 52 is shown with the
				// document whenever error dialogs are enabled. Any queued post-sync action is
				// cleared.
				case MidAir_Collision_Error: {
					final WebServiceCall webServiceCall = WebServiceCall.SyncOfflineWorksteps;
					Action2CallAfterSyncHandler.callFinishActionOnSyncError(webServiceCall, previouslyCalledAction, processedWorkstepDocument);

					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					Action2CallAfterSyncHandler.clear();
					Bundle b = new Bundle();
					b.putParcelable("processingWorkstepDocument", processedWorkstepDocument);
					SdkManager.sharedInstance().onWebServiceResultError(result, webServiceCall, null, workstepId);
					if (showErrorDialog) {
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						AppContext.mCurrentActivity.showDialog(52, b);
					}

					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);

					DocumentImage.updateGlobalSyncState();
					break;
				}
				// Undoes the workstep and drops the upload task stored under "UploadTask_" plus
				// the workstep id, e.g. "UploadTask_42". This branch leaves the sync task entry
				// and the sync state as they are.
				case TransactionCode_Error: {
					WorkstepDocumentHandler.undoWorkstep_v1();
					final String uploadTaskKey = "UploadTask_" + task.mWorkstepDocument.getWorkstepId();
					ThreadPool.sharedInstance().remove(uploadTaskKey);
					if (showErrorDialog) {
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TRANSACTION_CODE_ERROR);
					}
					break;
				}
				case TransactionCodeRemoteSignatur_Error: {
					WorkstepDocumentHandler.undoWorkstep_v1();
					final String uploadTaskKey = "UploadTask_" + task.mWorkstepDocument.getWorkstepId();
					ThreadPool.sharedInstance().remove(uploadTaskKey);
					if (showErrorDialog) {
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR);
					}
					break;
				}

				case Network_Generic_Error:
				case NoInternetConnection: {
					final WebServiceCall webServiceCall = WebServiceCall.SyncOfflineWorksteps;
					Action2CallAfterSyncHandler.callFinishActionOnSyncError(webServiceCall, previouslyCalledAction, processedWorkstepDocument);

					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, irgend ein Network_Generic_Error!", null);
					final boolean resultErrorHandledBySdkUser = SdkManager.sharedInstance().onWebServiceResultError(result, webServiceCall, returnType.getException(), workstepId);
					if (showErrorDialog) {
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						if (!resultErrorHandledBySdkUser) {
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
						}
					}
					
					// SyncStateList needs new data
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);

					DocumentImage.updateGlobalSyncState();
					
					break;
				}
				case OfflineWorkstepsSynced: {
					final WorkstepControllerResult workstepControllerResult = task.mWorkstepControllerResult;
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					if (showErrorDialog) {
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
					}

					boolean needsResync = false;
					boolean workstepAlreadyFullySynced = false;

					if (workstepControllerResult != null) {
						// process the results
						if (workstepControllerResult.mBaseResult == BaseResult.ok) {
							// Read only for the currently open document, and before the update
							// below runs. It therefore reflects the sync state as it was before
							// this result is applied.
							if (processedWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument) {
								workstepAlreadyFullySynced = processedWorkstepDocument.isSynced();
							}
							SIGNificantLog.d(String.format("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: %s: %s", processedWorkstepDocument.getWorkstepId(), workstepControllerResult.mBaseResult));

							try {
								// A response without WorkStepInformation counts as failed. The
								// document is removed from the list and from file, and processing
								// stops.
								if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null) {
									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);

									final boolean errorHandledBySdkUser = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.SyncOfflineWorksteps, null, workstepId);
									if (showErrorDialog && !errorHandledBySdkUser) {
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
									}
									WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processedWorkstepDocument);
									return;
								} else if (hasNewOfflineStates) {
									SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, it seems that there were offline states added while syncing! only removing the synced states!");

									processedWorkstepDocument.removeOldOfflineFiles(workstepWebserviceRequestDataArrayListIndex);
									WorkstepDocumentHandler.saveWorkstepDocument2File(processedWorkstepDocument, false);

								} else if (!syncWasCanceled && !workstepAlreadyFullySynced) {
									WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processedWorkstepDocument, result, workstepControllerResult, null, true);
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();

								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
								final boolean errorHandledBySdkUser = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.SyncOfflineWorksteps, e, workstepId);
								if (showErrorDialog && !errorHandledBySdkUser) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processedWorkstepDocument);
								return;
							} catch (UnsupportedWorkstepinformationException e) {
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
								final boolean errorHandledBySdkUser = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.SyncOfflineWorksteps, e, workstepId);
								if (showErrorDialog && !errorHandledBySdkUser) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processedWorkstepDocument);
								return;
							} catch (InvalidWorkstepinformationException e) {
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
								final boolean errorHandledBySdkUser = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.SyncOfflineWorksteps, e, workstepId);
								if (showErrorDialog && !errorHandledBySdkUser) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processedWorkstepDocument);
								return;
							}
						} else {
							// A non-ok base result marks the workstep as errored and switches the
							// drawer to the sync state list.
							SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(processedWorkstepDocument.getWorkstepId(), SyncState.error);
							NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

							if (processedWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument) {
								workstepAlreadyFullySynced = processedWorkstepDocument.isSynced();
							}
							SIGNificantLog.i("Significant", String.format("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: %s: %s", processedWorkstepDocument.getWorkstepId(), workstepControllerResult.mBaseResult));

							// If the error info was handled, the document is dropped and
							// processing stops. Otherwise the sync is marked for a resync, which
							// later skips the success events.
							final boolean problemHandled = ErrorHandler.parseErrorInfo(processedWorkstepDocument, workstepControllerResult.mErrorInfo, showErrorDialog, WebServiceCall.SyncOfflineWorksteps, null);
							Action2CallAfterSyncHandler.clear();
							if (problemHandled) {
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processedWorkstepDocument);
								return;
							} else {
								needsResync = true;
							}
							
							// Passes one less than the index used in the other calls. For example,
							// index 2 becomes 1.
							processedWorkstepDocument.removeOldOfflineFiles(workstepWebserviceRequestDataArrayListIndex - 1);
							WorkstepDocumentHandler.saveWorkstepDocument2File(processedWorkstepDocument, false);
						}
					} else {
						// With no controller result, nothing is processed and the flow continues
						// as a completed sync, since needsResync stays false.
						SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
					}

					DocumentImage.updateGlobalSyncState();

					if (processedWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument) {
						WorkstepDocumentHandler.setupWorkstepMode();
					}

					WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

					if (syncWasCanceled) {
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, syncWasCancelled!");
					}

					// a finish or reject request was part of the sync
					if (previouslyCalledAction != null) {
						// Only a finish or reject sets finishType. For any other action, DoNothing
						// is set only when no post-sync parameters are queued, so an already
						// queued action is kept.
						if (previouslyCalledAction == WebServiceCall.FinishWorkstep_v2) {
							Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
							finishType = FinishType.Finish;
						} else if (previouslyCalledAction == WebServiceCall.RejectWorkstep_v2) {
							Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
							finishType = FinishType.Reject;
						} else if (Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.isEmpty()) {
							Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);
						}
					}

					// A canceled sync leaves the switch here, after the finish type may have been
					// set above. Clearing the post-sync action means that finish type is never
					// acted on.
					if (syncWasCanceled) {
						SyncStateManager.sharedInstance().removeItemByWorkstepId(processedWorkstepDocument.getWorkstepId());
						Action2CallAfterSyncHandler.clear();

						boolean canceledSyncHandled = false;
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, es wurde ein SyncCanceledListener gefunden, und der wird nun gerufen!");
						
						canceledSyncHandled = SdkEventListenerWrapper.sharedInstance().onSyncCanceled(processedWorkstepDocument.getWorkstepIdOnServer());
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, canceledSyncHandled: " + canceledSyncHandled);

						// remove the synced states unless the listener handled the canceled sync
						if (!canceledSyncHandled) {
							processedWorkstepDocument.removeOldOfflineFiles(workstepWebserviceRequestDataArrayListIndex);
						}

						break;
					}

					if (!needsResync) {
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, ein sync aufruf war, der ganz durchgegangen ist!");

						SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(processedWorkstepDocument.getWorkstepId(), processedWorkstepDocument.getWorkstepIdOnServer());
						processedWorkstepDocument.mGetAllImageDocIds = true;
						// closeApp stays false when the document has no client action. In that
						// case the images are fetched instead of calling the finish action.
						if (finishType != null) {
							boolean closeApp = false;

							final ClientAction clientAction = processedWorkstepDocument.getClientAction();
							if (clientAction != null) {
								closeApp = clientAction.mCloseApp;
							}

							if (finishType == FinishType.Finish) {
								SdkEventListenerWrapper.sharedInstance().onFinishDocument(processedWorkstepDocument.getWorkstepId(), true);
							} else {
								SdkEventListenerWrapper.sharedInstance().onRejectDocument(processedWorkstepDocument.getWorkstepId(), true);
							}
							if (closeApp) {
								Action2CallAfterSyncHandler.callFinishAction(true, processedWorkstepDocument, finishType);
								break;
							} else {
								WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processedWorkstepDocument);
								break;
							}
						} else {
							// A sign action is waiting on the open document. If it was fully
							// synced before this result, the action runs at once, with the flag
							// true only for a remote signature. Otherwise the images are fetched
							// first behind a non-cancelable progress dialog.
							if (processedWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && (Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync)) {

								SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField!");

								if (workstepAlreadyFullySynced) {
									SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField! da vorher schon alles gesynct war, kann ich nun sofort callActionToCallAfterSync also captureSignature aufrufen!");

									Action2CallAfterSyncHandler.callActionToCallAfterSync(processedWorkstepDocument.getWorkstepId(), Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync ? true : false);
								} else {
									SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField! da vorher NICHT alles gesynct war, mu\u00df ich nun bilder holen gehen!");

									Bundle b = new Bundle();
									b.putString("progress_dialog_title", AppContext.mResources.getString(R.string.sync_state_list_loadingImages));
									b.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogGetWorkstepDocumentImages_v1Message));
									b.putInt("progress_dialog_style", 1);
									b.putBoolean("progress_dialog_cancelable", false);
									AppContext.mCurrentActivity.showDialog(55, b);

									WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processedWorkstepDocument);
								}
							} else {
								// Images are fetched only when no newer offline states remain to
								// be synced.
								if (!hasNewOfflineStates) {
									WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processedWorkstepDocument);
								}
							}
						}
					} else {
						// The finish action runs with false only for the open document, and only
						// if a finish or reject was part of the failed sync.
						if (processedWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && finishType != null) {
							SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sync fehler!");

							Action2CallAfterSyncHandler.clear();
							Action2CallAfterSyncHandler.callFinishAction(false, WorkstepDocumentHandler.mWorkstepDocument, finishType);
						}
					}
					break;
				}
				default: {
					break;
				}
			}
			// Runs after every branch that breaks out of the switch, including the default branch.
			DocumentImage.updateGlobalSyncState();
		}
	}

	
}
