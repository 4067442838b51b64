package com.evberel.handler;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.Compress;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom2.Element;

/**
 * Listener for config-change-aware async tasks: reacts to progress updates and to the results
 * of workstep creation tasks, handling errors, password prompts and sync state changes.
 *
 * Handles the results of the configuration change aware asynchronous web service tasks,
 * e.g. the workstep information download: it reacts to authentication failures, parses
 * the returned workstep data and updates the document list and the sync state accordingly.
 *
 * Handles results of template download tasks. Each result finishes one step and enqueues the next:
 * workstep information, original workstep configuration, then document contents (envelope) or file
 * chunks, then document image ids, then page images.
 *
 * Handles the results of the configuration-change-aware web service tasks. The current task lives
 * in the static field DocumentImage.mAsyncWebServiceTask. Every branch that finishes a task
 * releases it through GeneralUtils.removeAsyncWebServiceTask and stores the returned value back
 * into that field. Anything still needed from the task is read before the release.
 *
 * Reacts to the result of each chunk of a chunked document upload: counts the progress, uploads
 * the next chunk, or creates the workstep once every chunk is sent.
 *
 * Handles each result of a chunked PDF download. All download state lives in the static
 * WorkstepDocumentHandler.mWorkstepDocument, so only one download can be in progress at a time.
 *
 * Receives the results of ConfigChangeAwareAsyncTask web service calls and
 * forwards them to the matching handlers. Page image results update the
 * document view, navigation drawer, thumbnails and sync state; errors are
 * reported to the SdkManager and marked in the SyncStateManager.
 */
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
				WorkstepControllerResult adhocWorkstepControllerResult = task.mWorkstepControllerResult;
				if (adhocWorkstepControllerResult.mBaseResult == BaseResult.ok) {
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
							adhocWorkstepControllerResult.mErrorInfo, true,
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
				WorkstepControllerResult adobeWorkstepControllerResult = task.mWorkstepControllerResult;

				if (adobeWorkstepControllerResult.mBaseResult == BaseResult.ok) {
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
							adobeWorkstepControllerResult.mErrorInfo, true,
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

	/**
	 * Every path that gives up on this result restarts the background download, so one bad result
	 * does not stop the remaining downloads.
	 */
	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		if (result == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, result war null!");

			WorkstepDocumentHandler.startWorkstepDownloadInBackground();

			return;
		}

		// Locking on the result object serialises this block with any other code that locks the
		// same result.
		synchronized (result)
		{
			// The cast assumes the ID stored in the result belongs to a
			// ConfigChangeAwareGetWorkstepInfoAsyncTask.
			ConfigChangeAwareGetWorkstepInfoAsyncTask task = (ConfigChangeAwareGetWorkstepInfoAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());

			if (task == null)
			{
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, task not found!");

				WorkstepDocumentHandler.startWorkstepDownloadInBackground();

				return;
			}

			WebServiceResult webServiceResult = result.getResult();

			if (webServiceResult == null)
			{
				// The task is dropped from the pool and from the async task list before the next
				// download starts, so a finished task is not looked up again.
				ThreadPool.sharedInstance().remove(task.mTaskID);

				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, webserviceresult war null!");

				WorkstepDocumentHandler.startWorkstepDownloadInBackground();

				return;
			}

			WorkstepDocument workstepDocument = task.mWorkstepDocument;
			// workstepId stays null when the task has no document, and it is passed on as null to
			// the sync state and error calls.
			String workstepId = (workstepDocument != null) ? workstepDocument.getWorkstepId() : null;

			// dispatch on the ordinal of the web service result
			switch(webServiceResult.ordinal())
			{
				case 72:
				case 48:
				case 47:
				case 49:
				case 59:
				case 54:
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					ThreadPool.sharedInstance().remove(task.mTaskID);
					WorkstepDocument failedWorkstepDocument = task.mWorkstepDocument;
					SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetWorkstepInformation_v2, result.getException(), workstepId);
					GeneralUtils.removeAsyncWebServiceTask(task);
					if(result.getException() != null)
						SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", result.getException());
					else
						SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", null);
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);
					WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(failedWorkstepDocument, false);
					// When no further download starts, the drawer switches to the sync state list.
					if(!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
					{
						NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
					}
					// The network error dialog is shown only when no network is available.
					if(!Network.isNetworkAvailable()) {
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
					}
					break;
				case 61:
					// authentication error: retry the task once credentials are entered
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;

					// The clone is taken before the original is removed from the pool, so the
					// retry keeps the task's data. Its new ID is passed to the dialog under
					// "asyncTaskId" so the dialog can find the queued clone.
					ConfigChangeAwareAsyncTask taskClone = task.clone();
					taskClone.setWaitingForCredentials(true);

					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, authentication error!", null);

					ThreadPool.sharedInstance().enqueue(taskClone);

					SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetWorkstepInformation_v2, result.getException(), workstepId);

					Bundle args = new Bundle();
					args.putString("asyncTaskId", taskClone.mTaskID);

					AppContext.mCurrentActivity.showDialog(68, args);

					// The title is refreshed only while no document is open.
					if(WorkstepDocumentHandler.mWorkstepDocument == null) {
						DocumentImage documentImage = AppContext.getDocumentImage();
						documentImage.refreshDocumentTitle();
					}
					break;
				case 1:
					WorkstepControllerResult workstepControllerResult = task.mWorkstepControllerResult;
					if (workstepControllerResult == null)
					{
						WebServiceWrongResultException exception  = new WebServiceWrongResultException("no WorkstepControllerResult");

						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, mWorkstepControllerResult is null!");
						// The generic dialog appears only when onWebServiceResultError returns
						// false.
						if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetWorkstepInformation_v2, exception, workstepId)) {
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
						}
						WorkstepDocumentHandler.setupWorkstepMode();
						WorkstepDocumentHandler.startWorkstepDownloadInBackground();
						// This return skips the final global sync state update.
						return;
					}

					SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, habe WorkstepInfo erhalten f\u00fcr: "+task.mWorkstepId);

					String tmpSyncStateId = task.mSyncStateId;

					WorkstepDocument tmpDocument = task.mWorkstepDocument;

					// The license result is read from the task before the task is removed.
					WorkstepControllerResult workstepControllerResultLicense = task.mGetClientLicenseInformation_v1WorkstepControllerResult;

					ThreadPool.sharedInstance().remove(task.mTaskID);

					GeneralUtils.removeAsyncWebServiceTask(task);

					if(workstepControllerResult.mBaseResult == BaseResult.ok)
					{
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis f\u00fcr workstep mit id: "+tmpDocument.getWorkstepId()+": "+workstepControllerResult.mBaseResult);

						// The document is tied to its sync state ID before parsing. If parsing
						// fails, the document is removed again below.
						SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(tmpDocument, tmpSyncStateId);

						try {
							// A reply without a WorkStepInformation child counts as a failed
							// download, and the document is dropped.
							if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null)
							{
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.GetWorkstepInformation_v2, null, workstepId)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
								}

								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(tmpDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							}

							// ERFOLG!
							WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(tmpDocument, webServiceResult, workstepControllerResult, workstepControllerResultLicense, true);
							// The last argument is the page count plus one. For a 4 page document
							// the call passes 1 and 5.
							SyncStateManager.sharedInstance().updateProgressByWorkstepId(tmpDocument.getWorkstepId(), 1, false, tmpDocument.mWorkstepInfo.mNumberOfPages + 1);

							if(WorkstepDocumentHandler.mWorkstepDocumentList == null)
							{
								WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
							}

							// Only a document not yet in the list becomes the current document and
							// is loaded to the screen. A document already listed is only
							// re-sorted.
							if (WorkstepDocumentHandler.mWorkstepDocumentList.contains(tmpDocument) == false) {
								WorkstepDocumentHandler.mWorkstepDocumentList.add(tmpDocument);
								WorkstepDocumentHandler.mWorkstepDocument = tmpDocument;
								WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
							}

							// The sort runs after every update, so the list always follows the
							// defined comparator.
							Collections.sort(WorkstepDocumentHandler.mWorkstepDocumentList, WorkstepDocumentHandler.getDefinedWorkstepComparator());

						} catch(IllegalArgumentException ex) {
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;
							ex.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: " + ex.getLocalizedMessage(), ex);
							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetWorkstepInformation_v2, ex, workstepId)) {
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
							}
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(tmpDocument);
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
							return;

						} catch (UnsupportedWorkstepinformationException ex) {
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;
							ex.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: " + ex.getLocalizedMessage(), ex);
							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, ex, workstepId)) {
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
							}
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(tmpDocument);
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
							return;

						} catch (InvalidWorkstepinformationException ex) {
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;
							ex.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: " + ex.getLocalizedMessage(), ex);
							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, ex, workstepId)) {
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
							}
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(tmpDocument);
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
							return;
						}

						DocumentImage.updateGlobalSyncState();
						WorkstepDocumentHandler.setupWorkstepMode();
						WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, got WorkstepInformation_v1 for "+workstepId);

						WorkstepDocumentHandler.setDpiFromPrefs(tmpDocument);

						// When credentials are saved, the session binding is cleared. Otherwise
						// the document's credentials are bound to the current session ID.
						boolean saveServerCredentialsInDB = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials));
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, case WorkstepInformation_v1, save-checkbox: "+saveServerCredentialsInDB);
						if(saveServerCredentialsInDB) {
							tmpDocument.mUseCredentialsOnlyInSessionId = null;
						}
						else {
							tmpDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
						}

						String authorization = AppMembers.sRequestHeaderProperties.get("Authorization");

						String userName = null;
						String password = null;
						if(authorization != null)
						{
							// Only the first two pieces are used. With fewer than two pieces, both
							// userName and password stay null.
							String tmp[] = authorization.split(":");
							if(tmp.length > 1)
							{
								userName = tmp[0];

								password = tmp[1];
							}
						}

						WebService.setAuthInRequestHeaderProperties(tmpDocument.mURLpre, userName, password, tmpDocument, false);

						// The images are requested last, after the auth headers for the document
						// URL have been set.
						WorkstepDocumentHandler.getWorkstepDocumentImages_v1(tmpDocument);
					}
					else
					{
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);
						NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

						SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis f\u00fcr workstep mit id: "+workstepId+": "+workstepControllerResult.mBaseResult);

						// The error info is parsed into the document before the document is saved
						// and then removed.
						ErrorHandler.parseErrorInfo(tmpDocument, workstepControllerResult.mErrorInfo, true, WebServiceCall.GetWorkstepInformation_v2, null);

						WorkstepDocumentHandler.saveWorkstepDocument2File(tmpDocument, true);
						WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(tmpDocument);
						WorkstepDocumentHandler.startWorkstepDownloadInBackground();
						return;
					}
					break;
				default:
					break;
			}
			// This runs after every branch that breaks, including default.
			DocumentImage.updateGlobalSyncState();
		}
	}

    /**
     * Compares canonical paths, so ".." segments are resolved before the check; for example
     * "/data/t/../x.pdf" becomes "/data/x.pdf" and is rejected for directory "/data/t". The
     * separator is appended so "/data/t" does not also accept "/data/t2/x.pdf", and the directory
     * itself never passes. Rejection surfaces as an IOException, which the callers treat like any
     * failed write.
     */
    private static void ensureInDirectory(File file, String directory) throws IOException {
        String basePath = new File(directory).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File is outside of the template directory: " + file.getPath());
        }
    }

    /**
     * Every failure path reports through TemplateHandler.handleTemplateDownloadError or the SDK
     * manager and then calls finishAfterIntentProcessed(false). Most failures return early and
     * skip the navigation drawer update.
     */
    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
        WebServiceResult wsResult = null;
        GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = null;
        List<Element> workstepDocumentImagesList = null;
        String workstepId = null;

        if (result != null) {
            // Handling of one result is serialized with any other code that locks the same result
            // object.
            synchronized (result) {
                wsResult = result.getResult();

                // The task must still be registered in the pool under this ID, because its fields
                // are read right below.
                ConfigChangeAwareAsyncTask task = ThreadPool.sharedInstance().get(result.getTaskID());

                if (task.mWorkstepDocument != null) {
                    workstepId = task.mWorkstepDocument.getWorkstepId();
                }

                // Exact class comparison, so a subclass of
                // ConfigChangeAwareTemplateDownloadAsyncTask takes the error branch below.
                if (task.getClass() == ConfigChangeAwareTemplateDownloadAsyncTask.class) {
                    ConfigChangeAwareTemplateDownloadAsyncTask configChangeAwareTemplateDownloadAsyncTask =
                            (ConfigChangeAwareTemplateDownloadAsyncTask) task;
                    Template template = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getTemplate();
                    WebService webService = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getWebService();
                    ArrayList<Element> unsignedAdhocSignFields = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getUnsignedAdhocSignFields();
                    ArrayList<Element> uncompletedAdhocPictureFields = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getUncompletedAdhocPictureFields();

                    if (wsResult != null) {
                        // Cases are matched on the enum's ordinal, not its name, so reordering or
                        // inserting constants in WebServiceResult changes which branch runs.
                        switch (wsResult.ordinal()) {
                            case 61: {
                                // enqueue a copy of the task again and show the corresponding dialog
                                DocumentImage.sCurAsyncTask = task.clone();
                                SdkManager.sharedInstance().onWebServiceResultError(wsResult, WebServiceCall.GetTemplate, result.getException(), workstepId);
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);
                                ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
                                AppContext.mCurrentActivity.showDialog(69);
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                break;
                            }

                            case 1: { // workstep information received
                                // Every step removes its finished task from the pool and the web
                                // service task list before starting the next request, so only the
                                // follow-up task stays registered.
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                // Any base result other than failed, including null, counts as
                                // success here.
                                if (result.getWorkstepControllerResult().mBaseResult != BaseResult.failed) {
                                    WorkStepInformation workStepInformation;
                                    try {
                                        workStepInformation = WorkStepInformation.FromXmlElement(result.getWorkstepControllerResult().mOkInfo.getChild("WorkStepInformation"));

                                        // The template name is read for the dialog before the
                                        // template is deleted. The return skips the follow-up
                                        // request and the navigation drawer update.
                                        if (workStepInformation.isWorkstepRejectedOrFinished()) {
                                            //workstep is finished or rejected, delete and show dialog
                                            AppContext.mCurrentActivity.removeDialog(55);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("template_", template.getName());
                                            AppContext.mCurrentActivity.showDialog(126, bundle);

                                            TemplateHandler.deleteTemplate(template.getName());
                                            return;
                                        }

                                        WorkstepControllerResult clientLicenseInformation_v1Wscr = result.getClientLicenseInformation_v1WorkstepControllerResult();

                                        // The default is a full, non-demo license. It is replaced
                                        // only by an ok result from the server. Parsing errors are
                                        // logged and leave the default in place.
                                        ClientLicenseInformation clientLicenseInformation = new ClientLicenseInformation();
                                        clientLicenseInformation.setDemoLicense(false);
                                        clientLicenseInformation.setLicensed(true);

                                        if (clientLicenseInformation_v1Wscr != null) {
                                            try {
                                                if (clientLicenseInformation_v1Wscr.mBaseResult != null) {
                                                    if (clientLicenseInformation_v1Wscr.mBaseResult == BaseResult.ok) {
                                                        clientLicenseInformation = ClientLicenseInformation.FromXmlElement(clientLicenseInformation_v1Wscr.mOkInfo.getChild("LicenseInformation"));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                SIGNificantLog.d("handleTemplateDownloadAsyncTaskResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + e.getLocalizedMessage());
                                            }
                                        }

                                        // A license already present on the template is kept; the
                                        // value from this step only fills an empty slot.
                                        if (template.getClientLicenseInformation() == null) {
                                            template.setClientLicenseInformation(clientLicenseInformation);
                                        }

                                        // The label is preferred, and a null or empty label falls
                                        // back to the document name.
                                        template.setOriginalWorkstepName(TextUtils.isEmpty(workStepInformation.mWorkstepLabel) ?
                                                workStepInformation.mDocumentName : workStepInformation.mWorkstepLabel);

                                        Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
                                        ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();

                                        // Both lists are cleared before they are refilled, so a
                                        // repeated run of this step starts from empty.
                                        bitmapRefVector.clear();
                                        pageNumbers.clear();

                                        float maxDpi = template.getDPI();

                                        // A DPI of zero or less counts as unset. The preference
                                        // (or its default) is parsed and stored on the template,
                                        // so the call below reads the stored value.
                                        if (maxDpi <= 0) {
                                            maxDpi = Float.valueOf(AppContext.mPreferences.getString(
                                                    AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution)));
                                            template.setDPI(maxDpi);
                                        }

                                        // Page sizes are keyed from 1 while bitmap names are
                                        // 0-based page indexes, for example "0" for page size key
                                        // 1. A page with no size gets no bitmap reference.
                                        for (int i = 0; i < workStepInformation.mNumberOfPages; i++) {
                                            DimensionF dimensionF = workStepInformation.mPageSizes.get(i + 1);
                                            if (dimensionF != null) {
                                                bitmapRefVector.add(new BitmapReference(
                                                        Integer.toString(i),
                                                        Calculate.getMaxPossibleDPI(dimensionF.getWidth(), dimensionF.getHeight(), 842, 1191, template.getDPI()))
                                                );
                                            }
                                        }

                                        ArrayList<String> envelopeNames = new ArrayList<String>();

                                        if (workStepInformation.mEnvelopeInformation != null) {
                                            // Document indexes start at 1 and page indexes at 0.
                                            // Two documents with 2 and 3 pages give (1,0), (1,1),
                                            // (2,0), (2,1), (2,2).
                                            int envelopeDocIndex = 1;
                                            for (EnvelopeDocumentInformation envelopeDocumentInformation : workStepInformation.mEnvelopeInformation) {
                                                envelopeNames.add(envelopeDocumentInformation.getDocumentName());

                                                for (int i = 0; i < envelopeDocumentInformation.getNumberOfPages(); i++) {
                                                    //document index, page index within that document
                                                    pageNumbers.add(new SIGNificantDataPair<>(envelopeDocIndex, i));
                                                }
                                                envelopeDocIndex++;
                                            }
                                        } else {
                                            // A workstep without envelope information is treated
                                            // as a single document named after the workstep, with
                                            // every page under document index 1.
                                            envelopeNames.add(template.getOriginalWorkstepName());

                                            for (int i = 0; i < workStepInformation.mNumberOfPages; i++) {
                                                //document index, page index within that document
                                                pageNumbers.add(new SIGNificantDataPair<>(1, i));
                                            }
                                        }

                                        template.setEnvelopeNames(envelopeNames);

                                    } catch (UnsupportedWorkstepinformationException e) {
                                        e.printStackTrace();

                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.UnsupportedWorkstepInformation_Error, null);
                                        DocumentImage.finishAfterIntentProcessed(false);
                                        return;
                                    } catch (InvalidWorkstepinformationException e) {
                                        e.printStackTrace();

                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.InvalidWorkstepInformation_Error, null);
                                        DocumentImage.finishAfterIntentProcessed(false);
                                        return;
                                    }

                                    //
                                    // request the original workstep configuration
                                    //
                                    ConfigChangeAwareTemplateDownloadAsyncTask nextDownloadTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                                    // The task ID is the key under which the pool stores and later
                                    // finds this task, so it must be unique per template and step.
                                    nextDownloadTask.mTaskID = template.getName() + "_GetOriginalWorkstepConfiguration_v1";

                                    nextDownloadTask.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

                                    TemplateDownloadParameters templateDownloadParameters = new TemplateDownloadParameters();
                                    templateDownloadParameters.setTemplate(template);
                                    templateDownloadParameters.setWebService(webService);
                                    // The adhoc field lists are carried forward unchanged from the
                                    // finished task's parameters.
                                    templateDownloadParameters.setUnsignedAdhocSignFields(unsignedAdhocSignFields);
                                    templateDownloadParameters.setUncompletedAdhocPictureFields(uncompletedAdhocPictureFields);
                                    nextDownloadTask.mTemplateDownloadParameters = templateDownloadParameters;

                                    // Authentication is set through a static call right before the
                                    // task is enqueued, so the request is sent with this
                                    // template's server and credentials.
                                    WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);

                                    nextDownloadTask.mTemplateDownloadParameters
                                            .setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);

                                    ThreadPool.sharedInstance().enqueue(nextDownloadTask);
                                } else {
                                    //base result is failed
                                    if (result.getWorkstepControllerResult().mErrorInfo != null) {
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepInformation_v1: " + result.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
                                    }

                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepInformation_v1_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                    return;
                                }
                                break;
                            }

                            case 2: { // original workstep configuration received
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                if (result.getWorkstepControllerResult().mBaseResult != BaseResult.failed) {
                                    GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters = new GetPDFFileWithIdChunk_v3_Parameters();
                                    getFileWithIdChunkParameters.setWorkstepId(template.getOriginalWorkstepId());
                                    getFileWithIdChunkParameters.setWebService(webService);
                                    getFileWithIdChunkParameters.setNeedDocumentContentInformation(true);
                                    getFileWithIdChunkParameters.setSendOrExportFileMode(SendOrExportFileMode.original);

                                    ConfigChangeAwareTemplateDownloadAsyncTask nextDownloadTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                                    nextDownloadTask.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

                                    TemplateDownloadParameters templateDownloadParameters = new TemplateDownloadParameters();
                                    templateDownloadParameters.setTemplate(template);
                                    templateDownloadParameters.setWebService(webService);

                                    templateDownloadParameters.setGetFileWithIdChunkParameters(getFileWithIdChunkParameters);
                                    nextDownloadTask.mTemplateDownloadParameters = templateDownloadParameters;

                                    WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);

                                    // Envelope templates fetch all document contents in one call,
                                    // while single-document templates are downloaded in chunks.
                                    if (template.isEnvelopeTemplate()) {
                                        nextDownloadTask.mTaskID = template.getName() + "_GetFilesWithId_v3";
                                        nextDownloadTask.mTemplateDownloadParameters
                                                .setWebServiceToCall(WebServiceCall.GetDocumentContent_v3);
                                    } else {
                                        nextDownloadTask.mTaskID = template.getName() + "_GetFileWithIdChunk_v2";
                                        nextDownloadTask.mTemplateDownloadParameters
                                                .setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
                                    }
                                    ThreadPool.sharedInstance().enqueue(nextDownloadTask);
                                } else {
                                    //base result is failed
                                    if (result.getWorkstepControllerResult().mErrorInfo != null) {
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, OriginalWorkstepConfiguration_v1: " + result.getErrorMessage(), null);
                                    }

                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.OriginalWorkstepConfiguration_v1_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                    return;
                                }
                                break;
                            }

                            case 18: { // envelope document contents received
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                String fileName = null;
                                FileOutputStream fos = null;

                                ArrayList<PDFDocument> pdfDocuments = new ArrayList<>();

                                WorkstepControllerResult workstepControllerResult;
                                FileContainer fileContainer;

                                // Results are matched to envelope names by position, so this list
                                // and getEnvelopeNames() must line up. A missing name throws
                                // IndexOutOfBoundsException, which the final catch below handles.
                                // The first null or non-ok entry aborts the whole step, and
                                // setPDFDocuments is never reached.
                                for (int i = 0; i < configChangeAwareTemplateDownloadAsyncTask.mWorkstepControllerResultList.size(); i++) {
                                    workstepControllerResult = configChangeAwareTemplateDownloadAsyncTask.mWorkstepControllerResultList.get(i);
                                    if (workstepControllerResult != null) {
                                        if (workstepControllerResult.mBaseResult == BaseResult.ok) {

                                            fos = null;

                                            try {
                                                fileContainer = FileContainer.FromXmlElement(
                                                        workstepControllerResult.mOkInfo.getChild("FileContainer")
                                                );

                                                // The name comes from the envelope name at the same
                                                // index with a 1-based prefix; for example i=0 and
                                                // "a.pdf" give "1_a.pdf". The prefix keeps two
                                                // envelope documents with the same name from
                                                // overwriting each other, and ensureInDirectory
                                                // below keeps a name with separators or ".." inside
                                                // the template directory.
                                                fileName = (i + 1) + "_" + template.getEnvelopeNames().get(i);
                                                File f = new File(template.getTemplateDirectory(), fileName);
                                                // The check has to run before the FileOutputStream
                                                // is opened, because opening it already creates or
                                                // truncates the file.
                                                ensureInDirectory(f, template.getTemplateDirectory());

                                                SIGNificantLog.d("DocumentImage, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file: " + template.getTemplateDirectory() + File.separator + fileName);

                                                fos = new FileOutputStream(f);
                                                fos.write(fileContainer.getSourceFileContent());

                                                PDFDocument pdfDocument = new PDFDocument(template.getTemplateDirectory(), fileName);
                                                pdfDocument.setFileNameOnly(fileName);
                                                pdfDocument.setFilePathOnly(template.getTemplateDirectory());

                                                pdfDocuments.add(pdfDocument);
                                            } catch (IOException e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                // Every failure for any envelope document ends the
                                                // whole step with the same document content error.
                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } finally {
                                                GeneralUtils.closeQuietly(fos);
                                            }
                                        } else {
                                            TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                            DocumentImage.finishAfterIntentProcessed(false);
                                            return;
                                        }
                                    } else {
                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                        DocumentImage.finishAfterIntentProcessed(false);
                                        return;
                                    }
                                }

                                // Reached only when every envelope document was written, so the
                                // list holds one document per result.
                                template.setPDFDocuments(pdfDocuments);

                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
                                break;
                            }

                            case 5: { // file chunk received
                                // The chunk parameters are read from the finished task before it
                                // is removed from the pool, because the follow-up requests reuse
                                // them.
                                GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getGetFileWithIdChunkParameters();
                                getFileWithIdChunkResult = result.getGetFileWithIdChunkResult();

                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                if (result.getWorkstepControllerResult().mBaseResult != BaseResult.failed) {
                                    byte[] sourceArrayBytes = null;

                                    // Without a document id there is nothing to request chunks
                                    // for, so the download ends with an error.
                                    if (getFileWithIdChunkResult.getDocumentId() != null) {
                                        //file download chunk-wise
                                        int totalLength = (int) getFileWithIdChunkResult.getFileSize();
                                        if (totalLength < 0) {
                                            //copy the received chunk into the document bytes
                                            if (getFileWithIdChunkResult.getSourceFileContent() != null) {
                                                // The chunk must fit inside the buffer allocated
                                                // from the announced size. With a 1000-byte buffer,
                                                // start 900 and length 100 end at 1000 and are
                                                // accepted, while length 101 is rejected.
                                                if (template.getPDFDocument().getBytes().length >= (int) getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength()) {
                                                    System.arraycopy(getFileWithIdChunkResult.getSourceFileContent(), 0,
                                                            template.getPDFDocument().getBytes(),
                                                            (int) getFileWithIdChunkResult.getChunkStartIndex(),
                                                            getFileWithIdChunkResult.getChunkLength());

                                                    template.getPDFDocument().setBytesProcessed(template.getPDFDocument().getBytesProcessed() + getFileWithIdChunkResult.getChunkLength());
                                                } else {
                                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.FileWithIdChunk_v3_Error, result.getErrorMessage());
                                                    DocumentImage.finishAfterIntentProcessed(false);
                                                }
                                            }

                                            SIGNificantLog.d("Documentimage, handleTemplateDownloadAsyncTaskResult, gerade empfangen: " + getFileWithIdChunkResult.getChunkLength()
                                                    + ", " + "progress/processed: " + template.getPDFDocument().getBytesProcessed()
                                                    + ", von insgesamt: " + template.getPDFDocument().getBytes().length);
                                            // Completion is judged only by bytes processed against
                                            // buffer length. With 1000 bytes and 600 processed,
                                            // the next chunk is requested; at 1000 the file is
                                            // written.
                                            if (template.getPDFDocument().getBytesProcessed() < template.getPDFDocument().getBytes().length) {
                                                //not finished yet
                                                WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template,
                                                        getFileWithIdChunkParameters.getSendOrSave(),
                                                        getFileWithIdChunkParameters.getSendOrExportFileMode(),
                                                        getFileWithIdChunkParameters.getSave4Mode());
                                            } else {
                                                //entire file has been downloaded, so write it to disk

                                                FileOutputStream fos = null;
                                                String fileNameOnly = template.getPDFDocument().getFileNameOnly();
                                                File f = new File(template.getTemplateDirectory(), fileNameOnly);
                                                try {
                                                    SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file: " + f.getAbsolutePath());

                                                    // The target path is checked before the stream is
                                                    // opened, as in the envelope branch.
                                                    ensureInDirectory(f, template.getTemplateDirectory());
                                                    fos = new FileOutputStream(f);
                                                    fos.write(template.getPDFDocument().getBytes());
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepId);

                                                    SIGNificantLog.e("Significant",
                                                            "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                            e);

                                                    TemplateHandler.handleTemplateDownloadError(template, null, null);
                                                    DocumentImage.finishAfterIntentProcessed(false);
                                                    // Breaks out of the switch rather than returning, so
                                                    // after finally closes the stream the navigation
                                                    // drawer update at the end of the method still runs.
                                                    break;
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepId);

                                                    SIGNificantLog.e("Significant",
                                                            "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                            e);

                                                    TemplateHandler.handleTemplateDownloadError(template, null, null);
                                                    DocumentImage.finishAfterIntentProcessed(false);
                                                    break;
                                                } finally {
                                                    GeneralUtils.closeQuietly(fos);
                                                }
                                                // Reached only after a successful write. It drops
                                                // the in-memory copy of the whole file once it is on
                                                // disk.
                                                template.getPDFDocument().setBytes(null);

                                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
                                            }
                                        } else {
                                            try {
                                                // The buffer for the whole file is allocated up
                                                // front from the announced size. If that fails the
                                                // template is deleted instead of being downloaded in
                                                // part.
                                                sourceArrayBytes = new byte[totalLength];
                                            } catch (OutOfMemoryError e) {
                                                e.printStackTrace();
                                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, workstepId);

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!",
                                                        null);

                                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                                                TemplateHandler.deleteTemplate(template.getName());
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            }

                                            // A new document is created only when none exists. Its
                                            // path is then set to the template directory below.
                                            if (template.getPDFDocument() == null) {
                                                template.setPDFDocument(new PDFDocument(FileHandler.sPublicsigdatapath));
                                            }

                                            template.getPDFDocument().setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
                                            template.getPDFDocument().setDefaultFilename(getFileWithIdChunkResult.getSourceFileName());
                                            template.getPDFDocument().setFilePathOnly(template.getTemplateDirectory());

                                            template.getPDFDocument().setBytes(sourceArrayBytes);
                                            // Position and processed count start at zero so the
                                            // chunk loop below fills the buffer from its
                                            // beginning.
                                            template.getPDFDocument().setBytePosition(0);
                                            template.getPDFDocument().setBytesProcessed(0);

                                            template.getPDFDocument().setDocId(getFileWithIdChunkResult.getDocumentId());

                                            WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template,
                                                    getFileWithIdChunkParameters.getSendOrSave(),
                                                    getFileWithIdChunkParameters.getSendOrExportFileMode(),
                                                    getFileWithIdChunkParameters.getSave4Mode());
                                        }
                                    } else {
                                        //no document id received
                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.FileWithIdChunk_v3_Error, result.getErrorMessage());
                                        DocumentImage.finishAfterIntentProcessed(false);
                                    }
                                } else {
                                    //base result of file download is failed
                                    if (result.getWorkstepControllerResult().mErrorInfo != null) {
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1: " + result.getErrorMessage(), null);
                                    }

                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.FileWithIdChunk_v3_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                    return;
                                }
                                break;
                            }

                            case 3: { // set the path of all docIds from now to the saved documents on the disk
                                // This step reads the result stored on the task itself, not the
                                // result passed to this method.
                                TemplateDownloadReturnType templateDownloadResult = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadResult;
                                if (templateDownloadResult != null && templateDownloadResult.getWorkstepControllerResult() != null) {
                                    WorkstepControllerResult workstepControllerResult = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadResult.getWorkstepControllerResult();
                                    ThreadPool.sharedInstance().remove(task.mTaskID);
                                    GeneralUtils.removeAsyncWebServiceTask(task);

                                    if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                                        try {
                                            //noinspection unchecked
                                            workstepDocumentImagesList = workstepControllerResult.mOkInfo.getChild("documentPages").getChildren("page");
                                            Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
                                            Iterator<Element> iterator = workstepDocumentImagesList.iterator();

                                            int pageNumber = 0;
                                            int docRefNumber = 0;
                                            int pagePositionFromDocRef = 0;
                                            String docId = "";
                                            BitmapReference bitmapReference;
                                            BitmapReference newBitmapReference;
                                            float dpis;

                                            while (iterator.hasNext()) {
                                                Element nextElement = iterator.next();
                                                // The server's page number is 1-based and is turned
                                                // 0-based here, while DocRefNumber is used as given.
                                                // For example number="3" and DocRefNumber="2" give
                                                // page 2 of document reference 2. A missing or
                                                // non-numeric attribute makes parseInt throw
                                                // NumberFormatException, which is caught as
                                                // IllegalArgumentException below.
                                                pageNumber = Integer.parseInt(nextElement.getAttributeValue("number")) - 1;
                                                docRefNumber = Integer.parseInt(nextElement.getAttributeValue("DocRefNumber"));
                                                pagePositionFromDocRef = template.getDocumentIndexForPageIndexInDocReference(pageNumber, docRefNumber);

                                                bitmapReference = bitmapRefVector.get(pagePositionFromDocRef);

                                                docId = nextElement.getTextTrim();

                                                // An unchanged doc id keeps the existing bitmap and
                                                // only clears its force-reload flag. A changed id
                                                // replaces the reference with a new one that keeps
                                                // the old DPI and points to "<template
                                                // dir>/<docRef>_<page>.<ext>".
                                                if (!(bitmapReference.getDocId().equals(docId))) {
                                                    dpis = bitmapReference.getDPI();

                                                    DocumentImage.deleteBitmapReference(bitmapReference);

                                                    newBitmapReference = new BitmapReference(docId, dpis);

                                                    String path2File = template.getTemplateDirectory() + File.separator + String.valueOf(docRefNumber) + "_" + String.valueOf(pageNumber) + "." + AppContext.mResources.getString(R.string.pref_default_gfx_quality);

                                                    newBitmapReference.setPath2File(path2File);

                                                    bitmapRefVector.set(pagePositionFromDocRef, newBitmapReference);
                                                } else {
                                                    bitmapReference.setForceReload(false);
                                                }
                                            }

                                            // Page images are requested only when every doc id is
                                            // known and none is marked for reload. Otherwise the
                                            // document images are requested again, so this step
                                            // repeats until both hold.
                                            if (template.hasAllDocIdsLoaded() && !template.isAnyImageDocIdForceReload()) {
                                                TemplateHandler.retrievePagePNG(template);
                                            } else {
                                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
                                            }
                                            // Returning here skips the navigation drawer update at
                                            // the end of the method.
                                            return;

                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepDocumentImages_v1, error: " + e.getLocalizedMessage(), e);
                                            TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepDocumentImages_v1_Error, null);
                                            DocumentImage.finishAfterIntentProcessed(false);
                                        }
                                    } else {
                                        //base result of workstep document images is not ok
                                        if (workstepControllerResult.mErrorInfo != null) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepDocumentImages_v1: " + workstepControllerResult.mErrorInfo.mErrorMessage, null);
                                        }

                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepDocumentImages_v1_Error, result.getErrorMessage());
                                        DocumentImage.finishAfterIntentProcessed(false);
                                    }
                                } else {
                                    SIGNificantLog.e("Significant",
                                            "DocumentImage, handleAsyncTaskResult, WorkstepDocumentImages_v1 failed!",
                                            null);
                                    ThreadPool.sharedInstance().remove(task.mTaskID);
                                    GeneralUtils.removeAsyncWebServiceTask(task);
                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepDocumentImages_v1_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                }
                                break;
                            }

                            case 0: { // page images retrieved
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                // An empty bitmap vector counts as fully cached. One uncached page
                                // makes the page-image request run again.
                                boolean allPagesCached = true;
                                Iterator<BitmapReference> bitmapIterator = template.getBitmapRefVector().iterator();
                                while (bitmapIterator.hasNext()) {
                                    if (!bitmapIterator.next().isCached2Disk()) {
                                        allPagesCached = false;
                                        break;
                                    }
                                }

                                if (allPagesCached) {
                                    //template is completely downloaded
                                    SdkEventListenerWrapper.sharedInstance().onTemplateCompletelyDownloaded(template.getOriginalWorkstepId(), template.getName());
                                    // The completion flag is set before saveToFile so the saved
                                    // template records it.
                                    template.setIsCompletelyLoaded(true);
                                    template.saveToFile();
                                    AppContext.mCurrentActivity.removeDialog(55);
                                    DialogHandler.getInstance().mProgressDialog = null;
                                    if (!TemplateHandler.isTemplateToastSuppressed()) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                String.format(AppContext.mResources.getString(R.string.toast_template_loaded), template.getName()), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    TemplateHandler.retrievePagePNG(template);
                                }
                                break;
                            }

                            // These results share one path and pass the received result itself on
                            // as the download error.
                            case 72:
                            case 48:
                            case 47:
                            case 49:
                            case 59:
                            case 54:
                            case 57:
                            case 58:
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);
                                SIGNificantLog.e("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, irgend ein generic error!",
                                        null);

                                TemplateHandler.handleTemplateDownloadError(template, wsResult, result.getErrorMessage());
                                DocumentImage.finishAfterIntentProcessed(false);

                                break;

                            // Any other result leaves the task registered and only refreshes the
                            // navigation drawer.
                            default:
                                break;
                        }
                    } else {
                        // A missing web service result deletes the template. The generic dialog
                        // appears only when the SDK listener call returns false.
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        GeneralUtils.removeAsyncWebServiceTask(task);
                        TemplateHandler.deleteTemplate(template.getName());
                        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, webserviceresult war null!");
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, result.getException(), workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                        }
                        DocumentImage.finishAfterIntentProcessed(false);
                        return;
                    }
                } else {
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult: error - task not of type ConfigChangeAwareTemplateDownloadAsyncTask!", null);
                    // The dialog appears only when the SDK listener call returns false.
                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, null, workstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                    }
                    DocumentImage.finishAfterIntentProcessed(false);
                    return;
                }
            }
        } else {
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, result war null!");
            // No task can be looked up without a result, so only the SDK listener and, when it
            // returns false, the generic dialog are notified.
            if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetTemplate, null, null)) {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
            }
            DocumentImage.finishAfterIntentProcessed(false);
            return;
        }
        // Reached only through a break: after a follow-up request has been enqueued, after a step
        // finished, or after the chunk write failed.
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
    }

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
                                  workstepDocumentByIdOnServer.mWorkstepInfo.mNumberOfPages - 1);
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

    // Returns true if the given file lies within the given folder.
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        // Canonical paths resolve "..", "." and symbolic links before the prefix test, so a name
        // that only looks local cannot pass. For example, with the shared folder /s, the name
        // "1_a/../../x.pdf" becomes /x.pdf and is rejected.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling folder sharing the same prefix does not
        // count as inside. With folder /data/shared, the file /data/shared2/x.pdf is tested
        // against "/data/shared/" and fails. The folder path itself never passes either, because
        // it lacks the trailing separator. A path that already ends in the separator, such as the
        // root "/", is used unchanged so no double separator appears.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    // Dispatches the result of the finished web service task to the matching success, error or offline handling.
    @Override
    public void handleAsyncTaskResult(final WebServiceResult result, WorkstepDocument workstepDocument)
    {
        try
        {
            // License configuration results are handled here and always return early, so they
            // never reach the workstep handling below.
            if ((DocumentImage.mAsyncWebServiceTask != null) &&
                result == WebServiceResult.LicenseConfigurationProcessed)
            {
                SharedPreferences prefs = LicenseHandler.getLicensePreference();

                if (prefs != null)
                {
                    SharedPreferences.Editor prefedit = prefs.edit();
                    prefedit.putString (DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                        DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail());
                    prefedit.apply();
                }

                // A configuration whose XML contains an ActiveState of 0 is followed by a license
                // details request. Its URL prefix and email are read first because the release
                // below replaces the task field.
                if (DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString().contains("<ActiveState>0</ActiveState>"))
                {
                    String urlPre = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                    String activationemail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail();

                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    //=============================
                    // Webservice Call: LicenseService: GetLicenseDetailsForUser_v1
                    //=============================
                    LicenseHandler.getLicenseDetailsForUser_v1(urlPre, activationemail);
                }
                else
                {
                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.device_activated), Toast.LENGTH_LONG).show();

                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SdkManager.sharedInstance().onProductGotLicensed();
                }

                return;
            }
            //=============================
            // Webservice Call: LicenseService: GetLicenseDetailsForUser_v1
            //=============================
            else if ((DocumentImage.mAsyncWebServiceTask != null) &&
                     result == WebServiceResult.GetLicenseDetailsForUserProcessed)
            {
                WorkstepControllerResult wscresult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;

                // A result that is not ok does not return here. It falls through into the generic
                // handling below with GetLicenseDetailsForUserProcessed as the result.
                if (wscresult.mBaseResult == BaseResult.ok)
                {
                    GetLicenseDetailsForUserResult licenseDetailsResult = new GetLicenseDetailsForUserResult(wscresult.mOkInfo);

                    String aktualEmailAndDeviceId = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                    boolean isEqual = false;

                    // An empty client identifier list means no device is registered yet, so the
                    // active state is updated instead of comparing identifiers.
                    if (licenseDetailsResult.getClientIdentifiers().length > 0)
                    {
                        Bundle args = new Bundle();
                        args.putParcelable("licenseResult", licenseDetailsResult);
                        args.putString("ActivationEmail", DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                        args.putString("urlPre", DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre());

                        for (int clientIndex = 0; clientIndex < licenseDetailsResult.getClientIdentifiers().length; clientIndex++)
                        {
                            // Identifiers are compared without regard to case, and the first match
                            // ends the search.
                            if (licenseDetailsResult.getClientIdentifiers()[clientIndex].equalsIgnoreCase(aktualEmailAndDeviceId))
                            {
                                isEqual = true;
                                break;
                            }
                        }
                        if (isEqual == true)
                        {
                            SharedPreferences prefs = LicenseHandler.getLicensePreference();

                            if (prefs != null)
                            {
                                SharedPreferences.Editor prefedit = prefs.edit();
                                prefedit.putString (DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                                    DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                                prefedit.apply();
                            }

                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.device_already_activated), 1).show();

                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            SdkManager.sharedInstance().onProductGotLicensed();
                        }
                        else
                        {
                            // The activation dialog appears only when the SDK listener returns
                            // false, that is, when it leaves the failure to the app.
                            if (SdkManager.sharedInstance().onProductFailedToBeLicensed(null) == false)
                            {
                                AppContext.mCurrentActivity.showDialog(75, args);

                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            }
                        }
                    }
                    else
                    {
                        // All request values are copied before the release, because the follow-up
                        // call needs them after the field has been reassigned.
                        String linkedUrlPre = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                        String productXML = TransactionInformation.mNameProductName;
                        String productversion = SdkManager.getAppVersion();
                        String buildstring = SdkManager.getAppBuildDate();
                        String activationemail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString();

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        //=============================
                        // Webservice Call: LicenseService: UpdateLicenseActiveState_v1
                        //=============================
                        LicenseHandler.updateLicenseActiveState_v1 (linkedUrlPre, activationemail, aktualEmailAndDeviceId, productXML, productversion, buildstring, true);
                    }
                    return;
                }
            }

            SIGNificantLog.d("WorkstepControllerResult: ergebnis: init bioVerificationWasUsed 1: " + false);
            // Both flags stay false for offline results and for tasks without request data.
            boolean bioVerificationWasUsed = false;
            boolean remoteSignLicensed = false;
            //=============================
            // remember if bioverification was used or not
            //=============================
            if ((result != AppMembers.sOfflineResult) &&
                (DocumentImage.mAsyncWebServiceTask != null) &&
                (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) &&
                (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0))
            {
                // Only the first request data entry decides about bio verification and remote
                // signing.
                bioVerificationWasUsed = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mUseBioVerification;

                Signature signatureInfo = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mSignatureConfig;
                if (signatureInfo != null)
                {
                    AdditionalInformationConfigValues addInformation = signatureInfo.mAdditionalInformationConfigValues;
                    if (addInformation != null)
                    {
                        // Remote signing counts as active only when both the one-time password and
                        // the device password are present.
                        if (addInformation.mNamirialOtp != null &&
                            addInformation.mNamirialDevicePassword != null)
                        {
                            remoteSignLicensed = true;
                        }
                    }
                }
            }
            // This runs before the switch, so error results also notify the signature capture that
            // bio verification did not complete. The same code pair 3 and -1 is sent from the
            // generic branch further down.
            if (result != WebServiceResult.SignedWorkstepDocument_v1 && bioVerificationWasUsed == true)
            {
                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other error while trying the bioverification!", null);
                DocumentImage.sendBroadcast2CaptureSignature (3, -1);
            }

            WorkstepDocument processingWorkstepDocument = workstepDocument;
            // The document registered for the task's server workstep id takes precedence. The
            // passed-in document is used only when the task carries no workstep id.
            if ((DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepId != null))
            {
                // work with the document currently registered for the task's workstep id
                processingWorkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(DocumentImage.mAsyncWebServiceTask.mWorkstepId);
            }

            // A null result cannot be switched on, so it is handled first as an unknown network
            // error and the method returns.
            if (result == null)
            {
                WebServiceCall webservice2Call = null;
                String workstepId = null;
                Exception ex = null;
                if (DocumentImage.mAsyncWebServiceTask != null)
                {
                    // The exception, the call type and the workstep id are copied out of the task
                    // before it is released, so the error listener still receives them.
                    ex = DocumentImage.mAsyncWebServiceTask.mException;
                    webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                    // The finish-on-error callback still gets the call type from the live task,
                    // because it runs before the release.
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                }
                Action2CallAfterSyncHandler.clear();

                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, result from AsyncTask is null!");

                // Removing the dialog and clearing mProgressDialog are paired throughout this
                // method, so the handler never keeps a reference to a dialog that is gone.
                AppContext.mCurrentActivity.removeDialog(55);
                DialogHandler.getInstance().mProgressDialog = null;

                if (SdkManager.sharedInstance().onWebServiceResultError(result, webservice2Call, ex, workstepId) == false)
                {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                }
                // Puts the workstep screen back into a usable mode after the error.
                WorkstepDocumentHandler.setupWorkstepMode();
                return;
            }

            // If this stays true, updateInvalidWorkstepDocuments runs after the switch. Branches
            // that return skip both that check and the final sync-state refresh. Branches that set
            // it to false skip only the check.
            boolean invalidCheckNeeded = true;
            switch (result)
            {
                case CreateNewWorkstepReport_v1_Error:
                case GetNotYetSyncedAttachementWorkstepsList_v1_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The sync state is set to error for the task's workstep and the navigation
                    // drawer switches to the sync state list. The task is still needed here, so it
                    // is released only afterwards.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    break;
                case OutOfMemory_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                    }
                    break;
                case WorkstepDocumentFinishingNotCompleted_v1:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                    }
                    break;
                case WebService_Wrong_Result_Error:
                {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, processingWorkstepDocument);
                    // The controller result is copied before the release, because the error id
                    // lookup below needs it afterwards.
                    WorkstepControllerResult wscresult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    WebServiceCall wrongResultCall = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                    Exception wrongResultException = DocumentImage.mAsyncWebServiceTask.mException;
                    String wrongResultWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    int actualErrorResourceId = -1;
                    int unknownErrorResourceId = -1;

                    // A readable server message is resolved only for a failed result that carries
                    // an error id.
                    if ((wscresult != null) && (wscresult.mBaseResult == BaseResult.failed) && (wscresult.mErrorInfo != null) && (wscresult.mErrorInfo.mErrorID != null))
                    {
                        try
                        {
                            Class c = R.string.class;
                            // Resource field names cannot contain '-', so the server's error id is
                            // mapped to a field name by replacing it with '_'. For example,
                            // "ERROR-12461" becomes ERROR_12461. Field.getInt ignores its object
                            // argument for a static field, so passing the field itself is
                            // harmless.
                            Field id = c.getDeclaredField(wscresult.mErrorInfo.mErrorID.replace("-", "_"));
                            actualErrorResourceId = id.getInt(id);
                            // The second lookup runs only if the first succeeded. When the
                            // server's error id has no resource, both ids stay -1, and the removal
                            // check below requires a resolved id.
                            id = c.getDeclaredField("ERROR_12461");
                            unknownErrorResourceId = id.getInt(id);
                        }
                        catch (SecurityException|IllegalAccessException|IllegalArgumentException|NoSuchFieldException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    Action2CallAfterSyncHandler.clear();

                    if (SdkManager.sharedInstance().onWebServiceResultError(result, wrongResultCall, wrongResultException, wrongResultWorkstepId) == false)
                    {
                        // A resolved resource gives a localized server message, while an
                        // unresolved one falls back to the generic wrong-result dialog.
                        if (actualErrorResourceId != -1)
                        {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WebService_Wrong_Result_Error, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR)", null);

                            Bundle bundle = new Bundle();
                            bundle.putString("DialogParameter_LocalizedErrorMessage",  AppContext.mResources.getString(actualErrorResourceId));

                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, bundle);
                        }
                        else
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                        }
                    }

                    // The workstep is dropped only when the server error resolves to the same
                    // resource as ERROR_12461. The return then skips the global sync-state refresh
                    // and the invalid-document check.
                    if (actualErrorResourceId != -1 && actualErrorResourceId == unknownErrorResourceId)
                    {
                        // ERROR_12461 -> remove the associated workstep
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                        return;
                    }
                    else
                    {
                        DocumentImage.updateGlobalSyncState();
                    }
                    break;
                }
                case SignedWorkstepDocument_v1Error:
                {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The task is released before the dialog arguments are built. The dialog only
                    // needs the document, which is passed in the bundle.
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();

                    Bundle args = new Bundle();
                    args.putParcelable("processingWorkstepDocument", processingWorkstepDocument);

                    if (DocumentImage.mAsyncWebServiceTask != null)
                    {
                        if (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false)
                        {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            AppContext.mCurrentActivity.showDialog(52, args);
                        }
                    }
                    else
                    {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        AppContext.mCurrentActivity.showDialog(52, args);
                    }

                    // A failed signing call leaves the workstep unsynced rather than in the error
                    // state, so it can be synced again. processingWorkstepDocument must be
                    // non-null here.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(processingWorkstepDocument.getWorkstepIdOnServer(), SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    break;
                }
                case Authentication_Error:
                {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    if (DocumentImage.mAsyncWebServiceTask != null)
                    {
                        // keep a copy of the task, so it can be run again after the dialog
                        ConfigChangeAwareAsyncTaskGeneral clonedTask = DocumentImage.mAsyncWebServiceTask.clone();
                        // The listener's return value is ignored, so the authentication dialog is
                        // shown in every case.
                        SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId);
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        // After the original is released, the copy becomes the current task again.
                        DocumentImage.mAsyncWebServiceTask = clonedTask;
                        AppContext.mCurrentActivity.showDialog(68);
                        // The title is refreshed only when no workstep document is open.
                        if (WorkstepDocumentHandler.mWorkstepDocument == null)
                        {
                            AppContext.getDocumentImage().refreshDocumentTitle();
                        }
                    }
                    break;
                }
                case DocumentContent_v3_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if ((DocumentImage.mAsyncWebServiceTask == null) || (SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call, DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId) == false))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                case ReportAdded:
                    // A report result only releases the task. It shows no dialog and skips the
                    // invalid-document check.
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ReportAdded!");
                    invalidCheckNeeded = false;
                    break;
                case FinishedWorkstep_v1:
                case RejectedWorkstep_v1:
                case AttachmentToWorkstepDocument_v1Added:
                case DocumentToWorkstepDocument_v1Appended:
                case SignedWorkstepDocument_v1:
                case FilledFormsGroup_v1:
                case ConfirmReadingResult_v1:
                case AddPictureAnnotation_v1_Result:
                case RotateWorkstepDocumentPages_v1_Result:
                case UndoneLastAction_v1:
                case FreeHandAnnotations_v1Added:
                case WorkstepDocumentChanged:
                case OfflineWorkstepsSynced:
                {
                    // This is the online path: the result is not the offline marker and the
                    // document is not an offline document. processingWorkstepDocument must be
                    // non-null from here on.
                    if (result != AppMembers.sOfflineResult && processingWorkstepDocument.isOffline() == false)
                    {
                        // Without a task or a controller result, the online path is skipped and
                        // the offline fallback further down takes over.
                        if (DocumentImage.mAsyncWebServiceTask != null &&
                            DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null)
                        {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // Without a document list and without a document on the task, nothing
                            // can be updated, so the sync is aborted with an SDK error.
                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null && DocumentImage.mAsyncWebServiceTask.mWorkstepDocument == null)
                            {
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.WorkstepListIsNull, null, null);
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                Action2CallAfterSyncHandler.clear();

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, online result, mWorkstepDocumentList is null!");
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                                WorkstepDocumentHandler.setupWorkstepMode();

                                return;
                            }

                            boolean textAnnotationsAdded = false;
                            // Text annotations in the first request entry decide later whether
                            // finish and reject wait for the page images to be reloaded.
                            if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null &&
                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0)
                            {
                                if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations != null &&
                                    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations.size() > 0)
                                {
                                    textAnnotationsAdded = true;
                                }
                            }
                            WorkstepControllerResult summaryResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                            WebServiceCall webServiceNumber = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                            String transactionInformationXMLString = DocumentImage.mAsyncWebServiceTask.getTransactionInformationXMLString();
                            String transactionId = null;
                            try
                            {
                                // A transaction id that cannot be parsed is only logged and left
                                // null.
                                TransactionInformation transactionInformation = TransactionInformation.FromXMLString(transactionInformationXMLString);
                                transactionId = transactionInformation.mTransactionId;
                            }
                            catch (Exception exc)
                            {
                                SIGNificantLog.w("Retrieving transactionId for webservice with failed result did not succeed...");
                            }

                            ArrayList<WorkstepModification> serverModifications = new ArrayList<>();

                            // Server modifications are fetched only for failed results. The fetch
                            // uses the task's web service, so it has to run before the task is
                            // released below.
                            if (summaryResult != null && summaryResult.mBaseResult == BaseResult.failed)
                            {
                                // get the workstep modifications known by the server for this transaction
                                serverModifications = AsyncMethods.retrieveServerModifications(DocumentImage.mAsyncWebServiceTask.mWebService,
                                                                                               processingWorkstepDocument.getWorkstepIdOnServer(),
                                                                                               transactionInformationXMLString);
                            }

                            // Every value needed later has been copied into locals above, because
                            // this assignment replaces the static task field.
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            // Without a controller result, the error and update handling is
                            // skipped and only the follow-up work below runs.
                            if (summaryResult == null)
                            {
                                SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                            }
                            else
                            {
                                if (summaryResult.mBaseResult != BaseResult.ok)
                                {
                                    // Without a transaction id the outcome on the server cannot be
                                    // matched, so the workstep information is always reloaded
                                    // afterwards.
                                    boolean refreshWorkstepInformation = (transactionId == null);
                                    boolean errorDialogMustBeShown = true;

                                    // if the transaction already got executed on the server, the error is ignored
                                    if (serverModifications != null)
                                    {
                                        for (WorkstepModification serverModification : serverModifications)
                                        {
                                            // The transaction counts as already executed only when
                                            // a server modification carries the same id. With a
                                            // null transactionId no entry can match, so the error
                                            // dialog stays, and the earlier default already forces
                                            // a workstep information refresh.
                                            if (serverModification.getTransactionId().equals(transactionId))
                                            {
                                                SIGNificantLog.d("Significant", "ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, BaseResult.failed received, but transaction with id '" + transactionId + "' previously got executed on the server successfully! Therefore no error message will be shown and the WSInfo should get updated as well as the page images...");
                                                SIGNificantLog.w("Significant", "=> Ignored WSC error:\n" + summaryResult.mErrorInfo.getErrorID() + " - " + summaryResult.mErrorInfo.getErrorMessage());

                                                errorDialogMustBeShown = false;
                                                refreshWorkstepInformation = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (remoteSignLicensed == true)
                                    {
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                    }
                                    // The sync state is set by the local workstep id here, while
                                    // the online error branches use the task's id.
                                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(processingWorkstepDocument.getWorkstepId(), SyncState.error);
                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                                    // The bio verification flag is kept only for a signing result.
                                    bioVerificationWasUsed = (result == WebServiceResult.SignedWorkstepDocument_v1) && bioVerificationWasUsed;
                                    SIGNificantLog.i("Significant", "WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + processingWorkstepDocument.getWorkstepId() + ": " + summaryResult.mBaseResult);

                                    // Bio verification errors are handled only for the document
                                    // that is currently open. Other documents go through the
                                    // generic error parsing below.
                                    if (processingWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && bioVerificationWasUsed)
                                    {
                                        // save errorInfo
                                        processingWorkstepDocument.mWorkstepErrorInfo = summaryResult.mErrorInfo;

                                        int actualErrorResourceId = -1;
                                        int bioverificationResourceId = -1;
                                        int bioverificationUserSuspendedResource = -1;
                                        int bioverificationDecryptionProblemResourceId = -1;
                                        int unknownErrorResourceId = -1;

                                        try
                                        {
                                            Class c = R.string.class;
                                            // The lookups run in order, and the first failure
                                            // leaves all later ids at -1. If the server's error id
                                            // has no matching string resource, nothing else is
                                            // resolved, and the generic branch below handles it.
                                            // Precondition: mWorkstepErrorInfo and its mErrorID
                                            // are non-null here, because only reflection failures
                                            // are caught.
                                            Field errorField = c.getDeclaredField(processingWorkstepDocument.mWorkstepErrorInfo.mErrorID.replace("-", "_"));
                                            actualErrorResourceId = errorField.getInt(errorField);
                                            Field id = c.getDeclaredField("ERROR_12864");
                                            bioverificationResourceId = id.getInt(id);
                                            id = c.getDeclaredField("ERROR_13407");
                                            bioverificationUserSuspendedResource = id.getInt(id);
                                            id = c.getDeclaredField("ERROR_13409");
                                            bioverificationDecryptionProblemResourceId = id.getInt(id);
                                            id = c.getDeclaredField("ERROR_12461");
                                            unknownErrorResourceId = id.getInt(id);
                                        }
                                        catch (SecurityException|IllegalAccessException|IllegalArgumentException|NoSuchFieldException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ErrorId: " + processingWorkstepDocument.mWorkstepErrorInfo.mErrorID + ", ErrorMessage: " + processingWorkstepDocument.mWorkstepErrorInfo.mErrorMessage);

                                        // Each comparison is guarded by actualErrorResourceId !=
                                        // -1. If every reflection lookup failed, all ids stay -1,
                                        // and without the guard -1 == -1 would wrongly classify
                                        // the error as a bio verification failure.
                                        if (actualErrorResourceId != -1 && actualErrorResourceId == bioverificationResourceId)
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification failed!", null);
                                            // The specific bio verification failures are reported
                                            // to signature capture with their own code. They also
                                            // suppress the workstep information refresh.
                                            DocumentImage.sendBroadcast2CaptureSignature (12864, actualErrorResourceId);
                                            refreshWorkstepInformation = false;
                                        }
                                        else if (actualErrorResourceId != -1 && actualErrorResourceId == bioverificationDecryptionProblemResourceId)
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification decryption failed!", null);
                                            DocumentImage.sendBroadcast2CaptureSignature (13409, actualErrorResourceId);
                                            refreshWorkstepInformation = false;
                                        }
                                        else if (actualErrorResourceId != -1 && actualErrorResourceId == bioverificationUserSuspendedResource)
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification User Suspended error!", null);
                                            DocumentImage.sendBroadcast2CaptureSignature (13407, actualErrorResourceId);
                                            refreshWorkstepInformation = false;
                                        }
                                        else
                                        {
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other sync error while trying the bioverification!", null);
                                            DocumentImage.sendBroadcast2CaptureSignature (3, -1);

                                            // Pending post-sync actions are dropped, so nothing
                                            // queued runs after this failed sync.
                                            Action2CallAfterSyncHandler.clear();

                                            if (actualErrorResourceId != -1)
                                            {
                                                processingWorkstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(actualErrorResourceId);

                                                WebServiceWrongResultException wscException = new WebServiceWrongResultException(processingWorkstepDocument.mLocalizedErrorMessage);

                                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: " + processingWorkstepDocument.getWorkstepId(), null);
                                                SIGNificantLog.d ("Original error message: ", summaryResult.mErrorInfo.mErrorMessage);

                                                if (errorDialogMustBeShown == true)
                                                {
                                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.BioVerification_Error, webServiceNumber, wscException, processingWorkstepDocument.getWorkstepId()) == false)
                                                    {
                                                        Bundle bundle = new Bundle();

                                                        bundle.putString("DialogParameter_LocalizedErrorMessage", processingWorkstepDocument.mLocalizedErrorMessage);

                                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, bundle);
                                                    }
                                                }

                                                // This check is reached only when the server error
                                                // resolved to a resource.
                                                if (actualErrorResourceId == unknownErrorResourceId)
                                                {
                                                    // ERROR_12461 -> remove the associated workstep
                                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                                    return;
                                                }
                                            }
                                            else
                                            {
                                                SIGNificantLog.e("Significant", "DocumentImage, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);

                                                if (errorDialogMustBeShown == true)
                                                {
                                                    String errorResultString = "";
                                                    // Without stored error info, the message stays empty
                                                    // and the error dialog shows no error code.
                                                    if (processingWorkstepDocument.mWorkstepErrorInfo != null)
                                                    {
                                                        errorResultString = AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":"
                                                                + "\n" + AppContext.mResources.getString(R.string.error_code) + ": " + summaryResult.mErrorInfo.mErrorID
                                                                + "\n" + summaryResult.mErrorInfo.mErrorMessage;
                                                    }
                                                    ErrorHandler.showErrorDialog(summaryResult.mErrorInfo.mErrorID, errorResultString,
                                                                                 WebServiceResult.BioVerification_Error, webServiceNumber, processingWorkstepDocument.getWorkstepId(),
                                                                                 GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR);
                                                }
                                            }
                                        }
                                    }
                                    else if (errorDialogMustBeShown == true)
                                    {
                                        // When parseErrorInfo returns true, the document is
                                        // removed and nothing else is done with it.
                                        if (ErrorHandler.parseErrorInfo(processingWorkstepDocument, summaryResult.mErrorInfo, true, webServiceNumber, null) == true)
                                        {
                                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                            return;
                                        }
                                    }

                                    // After any failed result the document is cleaned of old
                                    // offline files and saved. The method returns before the
                                    // result-specific follow-ups below.
                                    processingWorkstepDocument.removeOldOfflineFiles();
                                    WorkstepDocumentHandler.saveWorkstepDocument2File(processingWorkstepDocument, false);

                                    DocumentImage.updateGlobalSyncState();

                                    Action2CallAfterSyncHandler.clear();

                                    WorkstepDocumentHandler.setupWorkstepMode();
                                    // The workstep information is reloaded only when the
                                    // transaction had no id, or the server had already executed
                                    // it. A recognized bio verification failure clears this
                                    // request.
                                    if (refreshWorkstepInformation == true)
                                    {
                                        WorkstepDocumentHandler.getWorkstepInformation_v1(processingWorkstepDocument);
                                    }

                                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
                                    return;
                                }

                                if (remoteSignLicensed == true)
                                {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                                }
                                // The open document is skipped only for an offline sync result
                                // when it already reports as synced. In every other case the
                                // update below runs.
                                boolean alreadySynced = (processingWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && result == WebServiceResult.OfflineWorkstepsSynced)
                                        ? processingWorkstepDocument.isSynced() : false;
                                SIGNificantLog.d("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + processingWorkstepDocument.getWorkstepId() + ": " + summaryResult.mBaseResult);

                                try
                                {
                                    // An ok result without WorkStepInformation is treated as a
                                    // failed download and the document is removed. mOkInfo must be
                                    // non-null here.
                                    if (summaryResult.mOkInfo.getChild("WorkStepInformation") == null)
                                    {
                                        if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, webServiceNumber, null, processingWorkstepDocument.getWorkstepId()) == false)
                                        {
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                        }
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                        return;
                                    }
                                    if (alreadySynced == false)
                                    {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processingWorkstepDocument, result, summaryResult, null, true);
                                    }
                                    boolean bioVerificationSigned = result == WebServiceResult.SignedWorkstepDocument_v1 && bioVerificationWasUsed;
                                    if (processingWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument && bioVerificationSigned)
                                    {
                                        // After a signing with bio verification on the open
                                        // document, capture is told about success once the sync
                                        // completes.
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendBroadcast2CaptureSignatureBioVerificationOk);
                                    }
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(processingWorkstepDocument.getWorkstepId(), processingWorkstepDocument.getWorkstepIdOnServer());
                                    // The finished task is looked up by the id of the current
                                    // signature rectangle in the open document's policy.
                                    if (bioVerificationWasUsed && result == WebServiceResult.SignedWorkstepDocument_v1 && AppMembers.sDocumentView.mAktRect != null)
                                    {
                                        Task taskById = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktRect.mId);
                                        SdkEventListenerWrapper.sharedInstance().didFinishTask(taskById);
                                    }
                                }
                                catch (IllegalArgumentException e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, webServiceNumber, e, processingWorkstepDocument.getWorkstepId()) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                    return;
                                }
                                catch (UnsupportedWorkstepinformationException e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, webServiceNumber, e, processingWorkstepDocument.getWorkstepId()) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                    return;
                                }
                                catch (InvalidWorkstepinformationException e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, webServiceNumber, e, processingWorkstepDocument.getWorkstepId()) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                                    return;
                                }
                            }

                            // The global state, screen mode and recent document links are
                            // refreshed before the result-specific follow-ups, which may start new
                            // requests.
                            DocumentImage.updateGlobalSyncState();
                            WorkstepDocumentHandler.setupWorkstepMode();
                            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                            switch (result)
                            {
                                case FinishedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(processingWorkstepDocument.getWorkstepIdOnServer(), true);

                                    // With text annotations, the finish action is left to the
                                    // post-sync action registered here, after new page images have
                                    // been requested. Without them it runs at once.
                                    if (textAnnotationsAdded == true)
                                    {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                                        processingWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    }
                                    else
                                    {
                                        Action2CallAfterSyncHandler.callFinishAction(true, WorkstepDocumentHandler.mWorkstepDocument, FinishType.Finish);
                                    }
                                    break;
                                case RejectedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), true);

                                    if (textAnnotationsAdded == true)
                                    {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                                        processingWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    }
                                    else
                                    {
                                        Action2CallAfterSyncHandler.callFinishAction(true, processingWorkstepDocument, FinishType.Reject);
                                    }
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    // Toasts are suppressed while autostepping, so the sequence is
                                    // not interrupted.
                                    if (AutoSteppingHandler.sAutostepping == false)
                                    {
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_file_added), Toast.LENGTH_LONG).show();
                                    }

                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);

                                    if (textAnnotationsAdded == true)
                                    {
                                        processingWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    }

                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);
                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (AutoSteppingHandler.sAutostepping == false)
                                    {
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_foto_added_new_page), Toast.LENGTH_LONG).show();
                                    }

                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);

                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                case SignedWorkstepDocument_v1:
                                {
                                    // Autostepping continues only for plain signatures. Bio
                                    // verification and remote signing continue through their own
                                    // handlers.
                                    if (bioVerificationWasUsed == false && remoteSignLicensed == false)
                                    {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    }
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);

                                    // an adhoc signature rect is removed from the workstep document once it got signed on the server
                                    SignatureRectangle lastCreatedSignatureRect = AppMembers.sDocumentView.mAktRect;
                                    if (lastCreatedSignatureRect != null && lastCreatedSignatureRect.isSignatureAdhoc())
                                    {
                                        processingWorkstepDocument.mRects.remove(AppMembers.sDocumentView.mAktRect);
                                    }
                                    break;
                                }
                                case FilledFormsGroup_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                case ConfirmReadingResult_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                {
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);

                                    // an adhoc picture rect is removed from the workstep document once it got added on the server
                                    PictureRectangle lastCreatedPictureRect = AppMembers.sDocumentView.mPictureRect;
                                    if (lastCreatedPictureRect != null && lastCreatedPictureRect.isPictureAdhoc())
                                    {
                                        processingWorkstepDocument.mPictureRects.remove(AppMembers.sDocumentView.mPictureRect);
                                    }
                                    break;
                                }
                                case UndoneLastAction_v1:
                                    // The index is the last entry of mOfflineFilenames. With three
                                    // offline files it passes 2, and with an empty list it passes
                                    // -1.
                                    processingWorkstepDocument.invalidateBitmapReferences(processingWorkstepDocument.mOfflineFilenames.size() - 1);
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallSDKOnWorkstepUndoneWithOnline);
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    processingWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                                    break;
                                // Covers rotation, document changes and synced offline worksteps.
                                // These reload the images of the open document, not of the
                                // processing one.
                                default:
                                {
                                    WorkstepDocument currentWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                                    if (currentWorkstepDocument != null)
                                    {
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(currentWorkstepDocument);
                                    }
                                    break;
                                }
                            }
                            DocumentImage.updateGlobalSyncState();
                            return;
                        }

                        // The online attempt produced no controller result, so the app switches to
                        // offline mode and the stored request is applied locally.
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            // The offline flag is global and is set before any offline handler
                            // runs.
                            AppMembers.sIsOffline = true;

                            switch (result)
                            {
                                case FinishedWorkstep_v1:
                                {
                                    // Only the first request entry is applied, and it is read
                                    // before the task is released.
                                    ArrayList<WorkstepWebserviceRequestData> finishData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (finishData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = finishData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        WorkstepDocumentHandler.offlineFinish(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case RejectedWorkstep_v1:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> rejectData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (rejectData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = rejectData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        WorkstepDocumentHandler.offlineReject(wsrd, WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                                }
                                case AttachmentToWorkstepDocument_v1Added:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> attachment = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (attachment != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = attachment.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        AttachAndAppendHandler.offlineFileAttach(wsrd, ".jpg");
                                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);
                                    }
                                    break;
                                }
                                case DocumentToWorkstepDocument_v1Appended:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> appendDocumentData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (appendDocumentData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = appendDocumentData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        AttachAndAppendHandler.offlineAppendDocument(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case SignedWorkstepDocument_v1:
                                {
                                    boolean immediateSign = false;

                                    // The immediate-sign preference applies only to the client app
                                    // and defaults to the resource value.
                                    if (AppContext.isClientApp() == true)
                                    {
                                        immediateSign = (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                                                                    AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection)) == true);
                                    }

                                    // Remote signing is checked before immediate signing. Neither
                                    // is applied offline, and both only report that the sync
                                    // failed.
                                    if (remoteSignLicensed == true)
                                    {
                                        // remote signature processed offline
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);

                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGN_SYNC_FAILED);
                                        break;
                                    }
                                    if (immediateSign == true)
                                    {
                                        // immediate signature processed offline
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_SYNC_FAILED);
                                        break;
                                    }

                                    // normal signature processed offline
                                    ArrayList<WorkstepWebserviceRequestData> signatureData = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (signatureData != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = signatureData.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        SignHandler.offlineSign(wsrd, WorkstepDocumentHandler.mWorkstepDocument);

                                        // The thumbnail list is refreshed only if it exists.
                                        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                        {
                                            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                        }
                                    }
                                    break;
                                }
                                case FilledFormsGroup_v1:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> forms = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (forms != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = forms.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        FormFillingHandler.offlineFillFormsGroup(wsrd);
                                    }
                                    break;
                                }
                                case ConfirmReadingResult_v1:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> confirmReadList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (confirmReadList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = confirmReadList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        ConfirmReadingHandler.offlineConfirmRead(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case AddPictureAnnotation_v1_Result:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> pictureAnnotationDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (pictureAnnotationDataList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = pictureAnnotationDataList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        PictureAnnotationHandler.sharedInstance().offlinePictureAnnotate(wsrd, processingWorkstepDocument);
                                    }
                                    break;
                                }
                                case RotateWorkstepDocumentPages_v1_Result:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> rotateWorkstepDocumentsPagesList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (rotateWorkstepDocumentsPagesList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = rotateWorkstepDocumentsPagesList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        RotateDocumentHandler.sharedInstance().offlineRotate(wsrd);
                                    }
                                    break;
                                }
                                case FreeHandAnnotations_v1Added:
                                {
                                    ArrayList<WorkstepWebserviceRequestData> freehandAnnotationDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (freehandAnnotationDataList != null)
                                    {
                                        WorkstepWebserviceRequestData wsrd = freehandAnnotationDataList.get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(wsrd, processingWorkstepDocument);
                                        FreehandAnnotationHandler.sharedInstance().offlineFreehandAnnotate(wsrd);
                                    }
                                    break;
                                }
                                // Other results have no offline counterpart, so they end as a
                                // failed download without applying anything.
                                default:
                                {
                                    WebServiceCall lastParameterCall = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                                    String offlineWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);
                                    Action2CallAfterSyncHandler.clear();

                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, lastParameterCall, null, offlineWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    break;
                                }
                            }
                            // Offline handling skips the invalid-document check.
                            invalidCheckNeeded = false;
                            break;
                        }
                        // Reached when there was no task at all, so there is nothing to apply
                        // offline.
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);

                        String lastWorkstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            // The workstep id is copied before the release so the error listener
                            // still gets it.
                            lastWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        Action2CallAfterSyncHandler.clear();

                        if (SdkManager.sharedInstance().onWebServiceResultError(result, null, null, lastWorkstepId) == false)
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                        }
                        invalidCheckNeeded = false;
                        break;
                    }

                    // offline result or offline workstep document
                    if (remoteSignLicensed == true)
                    {
                        // Offline signing counts as handled successfully for remote signatures.
                        RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                    }

                    // Only worksteps created from a template and not yet synced get a fresh expire
                    // date.
                    if (processingWorkstepDocument != null && processingWorkstepDocument.isTemplateCreatedDocumentNotYetSyncedWithServer())
                    {
                        // the expire date of a workstep created from a template is taken from its original configuration
                        FileInputStream configStream = null;
                        int timeToLive;
                        try
                        {
                            File configFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(processingWorkstepDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
                            configStream = new FileInputStream(configFile);
                            // The default resource string must parse as an integer, or
                            // Integer.valueOf throws NumberFormatException. Here that lands in the
                            // catch block, which parses the same string again.
                            timeToLive = XmlHandling.getTimeToLiveFromConfigXML(configStream, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            timeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue();
                        }
                        finally
                        {
                            GeneralUtils.closeQuietly(configStream);
                        }
                        // A time to live of 0 leaves the existing expire date untouched.
                        if (timeToLive != 0)
                        {
                            Calendar expireDate = Calendar.getInstance();
                            // The time to live is counted in minutes from now. For example, 1440
                            // sets the expiry exactly 24 hours ahead, and Calendar rolls over days
                            // and months by itself.
                            expireDate.add(Calendar.MINUTE, timeToLive);
                            processingWorkstepDocument.mWorkstepInfo.mExpireDate = expireDate.getTime();
                        }
                    }

                    // Only the open document is redrawn. The second flag is true just for a newly
                    // attached file.
                    if (WorkstepDocumentHandler.mWorkstepDocument == processingWorkstepDocument)
                    {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, result == WebServiceResult.AttachmentToWorkstepDocument_v1Added, true);
                    }
                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    switch (result)
                    {
                        case FinishedWorkstep_v1:
                        case RejectedWorkstep_v1:
                        {
                            FinishType finishType;
                            if (result == WebServiceResult.FinishedWorkstep_v1)
                            {
                                SdkEventListenerWrapper.sharedInstance().onFinishDocument(processingWorkstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Finish;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                            }
                            else
                            {
                                SdkEventListenerWrapper.sharedInstance().onRejectDocument(processingWorkstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Reject;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                            }
                            // The finish action runs with false because the result is offline.
                            Action2CallAfterSyncHandler.callFinishAction(false, processingWorkstepDocument, finishType);
                            // In the client app the document is synced right away, and screen
                            // updates are requested only when it is the open document.
                            if (AppContext.isClientApp())
                            {
                                WorkstepDocument currentWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                                WorkstepDocumentHandler.syncWorkstepDocument(processingWorkstepDocument,
                                                                             processingWorkstepDocument == currentWorkstepDocument,
                                                                             processingWorkstepDocument == currentWorkstepDocument);
                            }
                            break;
                        }
                        case AttachmentToWorkstepDocument_v1Added:
                            if (AutoSteppingHandler.sAutostepping == true)
                            {
                                AutoSteppingHandler.autoStepNext();
                            }
                            else
                            {
                                // This handler can run off the main thread. A toast needs a thread
                                // with a looper, so it is posted to the main looper when called
                                // from elsewhere.
                                if (Looper.myLooper() == Looper.getMainLooper())
                                {
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_file_added), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_file_added), Toast.LENGTH_LONG).show();
                                    });
                                }
                            }
                            break;
                        case DocumentToWorkstepDocument_v1Appended:
                            if (AutoSteppingHandler.sAutostepping == true)
                            {
                                AutoSteppingHandler.autoStepNext();
                            }
                            else
                            {
                                if (Looper.myLooper() == Looper.getMainLooper())
                                {
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_foto_added_new_page), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // Same main-thread rule as for the attachment toast above.
                                    new Handler(Looper.getMainLooper()).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_foto_added_new_page), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            break;
                        case SignedWorkstepDocument_v1:
                        case FilledFormsGroup_v1:
                        case ConfirmReadingResult_v1:
                        case AddPictureAnnotation_v1_Result:
                        case RotateWorkstepDocumentPages_v1_Result:
                            // These results always advance autostepping, with no check of the
                            // autostepping flag.
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case UndoneLastAction_v1:
                            SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(processingWorkstepDocument.getWorkstepId(), false);
                            break;
                        default:
                            break;
                    }
                    DocumentImage.updateGlobalSyncState();
                    // Returning here skips the invalid-document check after the switch.
                    return;
                }
                case DocumentContent_v3:
                case DocumentContent_v3Ready2Send:
                {
                    ConfigChangeAwareAsyncTaskGeneral asyncWebserviceTask = DocumentImage.mAsyncWebServiceTask;
                    // The task must be non-null here. Every value is copied from it before the
                    // release below.
                    WorkstepControllerResult summaryResult = asyncWebserviceTask.mWorkstepControllerResult;
                    if (summaryResult != null)
                    {
                        WorkstepControllerResult flattenedSummaryResult = asyncWebserviceTask.mWorkstepControllerResult2;
                        SendOrExportFileMode sendOrExportFileMode = asyncWebserviceTask.mSendOrExportFileMode;
                        DocumentContentNeeded4 documentContentNeeded4 = asyncWebserviceTask.mSave4Mode;
                        ArrayList<WorkstepControllerResult> workstepControllerResultList = asyncWebserviceTask.mWorkstepControllerResultList;
                        WebServiceCall webservice2Call = asyncWebserviceTask.mWebservice2Call;

                        String lastDownloadedAsyncWorkstepId = null;
                        if (asyncWebserviceTask != null)
                        {
                            lastDownloadedAsyncWorkstepId = asyncWebserviceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(asyncWebserviceTask);

                        // The first controller result in the list carries the workstep
                        // information. Failures in that update are only printed, and the download
                        // of the content goes on.
                        if (workstepControllerResultList != null && workstepControllerResultList.size() > 0)
                        {
                            try
                            {
                                // apply the workstep information delivered with the document content
                                WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processingWorkstepDocument,
                                                                                                            result,
                                                                                                            workstepControllerResultList.get(0),
                                                                                                            null,
                                                                                                            true);
                                processingWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                            }
                            catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if (summaryResult.mBaseResult == BaseResult.ok)
                        {
                            FileContainer docContFileContainer;
                            String filename;
                            String flattenedFilename;
                            FileContainer docContFlattenedFileContainer;

                            try
                            {
                                docContFileContainer = FileContainer.FromXmlElement(summaryResult.mOkInfo.getChild("FileContainer"));
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer id: " + docContFileContainer.getDocumentId());
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer filename: " + docContFileContainer.getSourceFileName());

                                filename = processingWorkstepDocument.getDocument().getProcessedFilename();
                                // Mode original writes one file under the processed name, and mode
                                // flattened writes one file under the flattened name. Mode both
                                // writes the processed file plus a second file from
                                // mWorkstepControllerResult2 under the flattened name.
                                if (sendOrExportFileMode == SendOrExportFileMode.flattened)
                                {
                                    filename = processingWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                }
                                if (sendOrExportFileMode == SendOrExportFileMode.both)
                                {
                                    docContFlattenedFileContainer = FileContainer.FromXmlElement(flattenedSummaryResult.mOkInfo.getChild("FileContainer"));
                                    flattenedFilename = processingWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                }
                                else
                                {
                                    docContFlattenedFileContainer = null;
                                    flattenedFilename = null;
                                }
                            }
                            catch (IllegalArgumentException e)
                            {
                                e.printStackTrace();

                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                break;
                            }

                            FileOutputStream fileOutputStream = null;
                            try
                            {
                                String directory;
                                // A plain save writes next to the document. The ready-to-send
                                // variant writes into the file provider's shared folder instead.
                                if (result == WebServiceResult.DocumentContent_v3)
                                {
                                    directory = processingWorkstepDocument.getDocument().getFilePathOnly();
                                }
                                else
                                {
                                    directory = SIGNificantFileProvider.getSharedFolder().getAbsolutePath();
                                }
                                File file = new File(directory, filename);
                                if (isInsideFolder(new File(directory), file) == false)
                                {
                                    throw new IOException("File name points outside of the target folder: " + filename);
                                }

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, GetDocumentContent_v1 file: " + directory + "/" + filename);

                                fileOutputStream = new FileOutputStream(file);
                                fileOutputStream.write(docContFileContainer.getSourceFileContent());

                                if (sendOrExportFileMode == SendOrExportFileMode.both)
                                {
                                    File flattenedFile = new File(directory, flattenedFilename);
                                    if (isInsideFolder(new File(directory), flattenedFile) == false)
                                    {
                                        throw new IOException("File name points outside of the target folder: " + flattenedFilename);
                                    }
                                    // The first stream is closed before the variable is reused for
                                    // the flattened file. The finally block only closes whichever
                                    // stream was opened last.
                                    GeneralUtils.closeQuietly(fileOutputStream);
                                    fileOutputStream = new FileOutputStream(flattenedFile);
                                    fileOutputStream.write(docContFlattenedFileContainer.getSourceFileContent());
                                }
                            }
                            catch (IOException exc)
                            {
                                exc.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", exc);
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            catch (NullPointerException exc)
                            {
                                exc.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", exc);
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                            finally
                            {
                                GeneralUtils.closeQuietly(fileOutputStream);
                            }

                            // For sending, the file names are passed on. flattenedFilename is
                            // non-null only in mode both.
                            if (result == WebServiceResult.DocumentContent_v3Ready2Send)
                            {
                                WorkstepDocumentHandler.sendDocument(filename, flattenedFilename, documentContentNeeded4);
                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            if (result == WebServiceResult.DocumentContent_v3)
                            {
                                if (processingWorkstepDocument.getDocument() != null)
                                {
                                    Bundle bundle = new Bundle();
                                    // A null flattenedFilename means a single file was saved, and
                                    // the current mode decides which name the dialog shows.
                                    if (flattenedFilename == null)
                                    {
                                        if (sendOrExportFileMode == SendOrExportFileMode.flattened)
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly()) + "/" + processingWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
                                        }
                                        else
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly()) + "/" + processingWorkstepDocument.getDocument().getProcessedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
                                        }
                                    }
                                    else
                                    {
                                        bundle.putString("DOCUMENTSAVED_PATH", FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly()) + "/" + processingWorkstepDocument.getDocument().getProcessedFilename() + " and " + FilePathHelper.removeEmulatedFromPath(processingWorkstepDocument.getDocument().getFilePathOnly() + "/" + processingWorkstepDocument.getDocument().getProcessedFlattenedFilename()));
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                                    }
                                }
                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            invalidCheckNeeded = false;
                            break;
                        }
                        else
                        {
                            // A result that is not ok writes no file and shows the document
                            // content error.
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;
                            if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, null, lastDownloadedAsyncWorkstepId) == false)
                            {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            break;
                        }
                    }
                    else
                    {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, DocumentContent_v1 failed!", null);

                        String lastSyncStateWorkstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            lastSyncStateWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, asyncWebserviceTask.mWebservice2Call, null, lastSyncStateWorkstepId) == false)
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        break;
                    }
                }
                case EnvelopeContent_v3Ready2Send:
                case EnvelopeContent_v3:
                {
                    SIGNificantLog.d("handleAsyncTaskResult ... entered EnvelopeContent_v3");
                    // The task must be non-null here. The envelope is processed only when the list
                    // holds at least one result.
                    ArrayList<WorkstepControllerResult> workstepControllerResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;
                    if (workstepControllerResultList != null && workstepControllerResultList.isEmpty() == false)
                    {
                        ConfigChangeAwareAsyncTaskGeneral asyncWebserviceTask = DocumentImage.mAsyncWebServiceTask;
                        SendOrExportFileMode sendOrExportFileMode = asyncWebserviceTask.mSendOrExportFileMode;
                        DocumentContentNeeded4 documentContentNeeded4 = asyncWebserviceTask.mSave4Mode;
                        WorkstepControllerResult summaryResult = asyncWebserviceTask.mWorkstepControllerResult;
                        WebServiceCall webservice2Call = asyncWebserviceTask.mWebservice2Call;

                        String lastDownloadedAsyncWorkstepId = null;
                        if (asyncWebserviceTask != null)
                        {
                            lastDownloadedAsyncWorkstepId = asyncWebserviceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(asyncWebserviceTask);

                        // The workstep information update is optional. A missing summary still
                        // lets the single documents be written.
                        if (summaryResult != null)
                        {
                            try
                            {
                                // apply the workstep information delivered with the envelope content
                                WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(processingWorkstepDocument,
                                                                                                            result,
                                                                                                            summaryResult,
                                                                                                            null,
                                                                                                            true);
                                processingWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(processingWorkstepDocument);
                            }
                            catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        File sharedFolder = SIGNificantFileProvider.getSharedFolder();
                        // The zip goes next to the document for a plain save and into the shared
                        // folder for sending. The single files are always written to the shared
                        // folder first.
                        String directory = result == WebServiceResult.EnvelopeContent_v3
                                ? processingWorkstepDocument.getDocument().getFilePathOnly() : sharedFolder.getAbsolutePath();
                        // the resulting zip containing all documents
                        String zipFileName = processingWorkstepDocument.getDocument().getProcessedFilename();
                        if (zipFileName != null)
                        {
                            // the filename without the .pdf ending is used for the zip file name
                            int pos = zipFileName.lastIndexOf(".pdf");
                            if (pos > 0)
                            {
                                zipFileName = zipFileName.substring(0, pos);
                            }
                        }
                        // Only an empty name falls back to the workstep name with
                        // "_envelopeDocuments". A null name is not replaced, and string
                        // concatenation then turns it into the text "null".
                        if (zipFileName != null && zipFileName.isEmpty())
                        {
                            zipFileName = processingWorkstepDocument.mWorkstepName + "_envelopeDocuments";
                        }
                        String zipFilePath = directory + File.separator + zipFileName + ".zip";

                        // the single documents are written to the shared folder and zipped afterwards
                        String[] zipfiles = new String[workstepControllerResultList.size()];
                        boolean zipNeeded = true;
                        // Starts as false because a complete envelope needs no invalid-document
                        // check. Every failure path inside the loop sets it back to true before
                        // leaving the loop.
                        invalidCheckNeeded = false;

                        for (int index = 0; index < workstepControllerResultList.size(); ++index)
                        {
                            WorkstepControllerResult workstepControllerResult = workstepControllerResultList.get(index);
                            // An entry that is missing or not ok stops the loop as a failure.
                            if (workstepControllerResult != null && workstepControllerResult.mBaseResult == BaseResult.ok)
                            {
                                FileContainer docContFileContainer;
                                String filename;

                                try
                                {
                                    docContFileContainer = FileContainer.FromXmlElement(workstepControllerResult.mOkInfo.getChild("FileContainer"));
                                    SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer id: " + docContFileContainer.getDocumentId());
                                    SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer filename: " + docContFileContainer.getSourceFileName());

                                    // the file names get an ascending number prefix: 1_first.pdf 2_second.pdf ...
                                    if (sendOrExportFileMode == SendOrExportFileMode.original)
                                    {
                                        // Numbering starts at 1 and follows list order, so index 0
                                        // gives "1_" and index 4 gives "5_".
                                        filename = (index + 1) + "_" + docContFileContainer.getProcessedSourceFileName();
                                    }
                                    else if (sendOrExportFileMode == SendOrExportFileMode.flattened)
                                    {
                                        filename = (index + 1) + "_" + docContFileContainer.getProcessedFlattenedSourceFileName();
                                    }
                                    else
                                    {
                                        // original and flattened results alternate
                                        filename = ((index + 2) / 2) + "_" + (index % 2 == 0 ? docContFileContainer.getProcessedSourceFileName() : docContFileContainer.getProcessedFlattenedSourceFileName());
                                    }
                                }
                                catch (IllegalArgumentException e)
                                {
                                    e.printStackTrace();
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    invalidCheckNeeded = true;
                                    break;
                                }
                                catch (NullPointerException e)
                                {
                                    e.printStackTrace();
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, e, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    invalidCheckNeeded = true;
                                    break;
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    invalidCheckNeeded = true;
                                    break;
                                }

                                FileOutputStream fileOutputStream = null;
                                try
                                {
                                    File file = new File(sharedFolder, filename);
                                    // The file name is taken from the server's file container and
                                    // is joined onto the shared folder. A name whose path parts
                                    // resolve outside that folder is turned into an IOException.
                                    // It then takes the same error route as a failed write, and no
                                    // zip is built.
                                    if (isInsideFolder(sharedFolder, file) == false)
                                    {
                                        throw new IOException("File name points outside of the shared folder: " + filename);
                                    }
                                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file: " + sharedFolder.getAbsolutePath() + File.separator + filename);

                                    fileOutputStream = new FileOutputStream(file);
                                    fileOutputStream.write(docContFileContainer.getSourceFileContent());

                                    // The absolute path is stored only after a successful write.
                                    zipfiles[index] = file.getAbsolutePath();
                                }
                                catch (IOException exc)
                                {
                                    exc.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", exc);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    zipNeeded = false;
                                }
                                catch (NullPointerException exc)
                                {
                                    exc.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!", exc);
                                    if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, exc, lastDownloadedAsyncWorkstepId) == false)
                                    {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    zipNeeded = false;
                                }
                                finally
                                {
                                    GeneralUtils.closeQuietly(fileOutputStream);
                                }

                                // The first write failure ends the loop, so later entries are
                                // neither written nor zipped.
                                if (zipNeeded == false)
                                {
                                    invalidCheckNeeded = true;
                                    break;
                                }
                            }
                            else
                            {
                                if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, webservice2Call, null, lastDownloadedAsyncWorkstepId) == false)
                                {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                invalidCheckNeeded = true;
                                break;
                            }
                        }

                        if (zipNeeded && !invalidCheckNeeded)
                        {
                            // make a zip file out of the file array
                            Compress zipUtil = new Compress(zipfiles, zipFilePath);
                            zipUtil.zip();

                            // A ready-to-send result passes the zip on, while a plain save shows
                            // the zip path.
                            if (result == WebServiceResult.EnvelopeContent_v3Ready2Send)
                            {
                                WorkstepDocumentHandler.sendDocumentZip(zipFilePath, documentContentNeeded4);
                                DocumentImage.updateGlobalSyncState();
                            }
                            else if (result == WebServiceResult.EnvelopeContent_v3)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("DOCUMENTSAVED_PATH", zipFilePath);
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                                DocumentImage.updateGlobalSyncState();
                            }
                        }

                        // The progress dialog is removed after the loop, whatever the outcome.
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                    }
                    else
                    {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, (Envelope)DocumentContent_v3 failed!", null);

                        String lastDownloadedAsyncWorkstepId = null;
                        WebServiceCall lastWebservice2Call = null;
                        if (DocumentImage.mAsyncWebServiceTask != null)
                        {
                            lastDownloadedAsyncWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                            lastWebservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error, lastWebservice2Call, null, lastDownloadedAsyncWorkstepId) == false)
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                    }
                    break;
                }
                // Results without handling here only release their task.
                default:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    invalidCheckNeeded = false;
                    break;
            }

            if (invalidCheckNeeded)
            {
                // Reached only by branches that leave the switch with break and did not clear the
                // flag.
                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
            }

            // Every branch that leaves the switch with break ends with a sync-state refresh.
            DocumentImage.updateGlobalSyncState();
        }
        catch (Throwable throwable)
        {
            // Every failure inside the handler, checked or not, leaves through this one rethrow,
            // and nothing is swallowed at this level.
            throw rethrowUnchecked(throwable);
        }
    }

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
			throw rethrowUnchecked(throwable);
		}
	}

	//***************************************************************
	//* event handlers
	//***************************************************************

    // Reacts to the result of a chunked PDF file download task: writes received chunks into the
    // document buffer, saves or sends the finished file, and shows the matching dialogs on errors.
    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
    {
        // Without a result there is no task id, so every chunk task of this type is cancelled
        // instead of just one.
        if (result == null)
        {
            SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, result war null!");
            AppContext.mCurrentActivity.removeDialog(55);
            DialogHandler.getInstance().mProgressDialog = null;
            ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
            // The SDK listener gets the error first; the generic dialog appears only if it returns
            // false.
            if (!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
            {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
            }
            return;
        }
        // Other code that synchronizes on the same result object waits until this result has been
        // handled.
        synchronized (result)
        {
            WebServiceResult webServiceresult = result.getResult();
            ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) ThreadPool.sharedInstance()
                    .get(result.getTaskID());
            if (task == null)
            {
                // obviously I don't know anything about that task, e.g. the task was stopped
                // before. For now just ignore this result!
                return;
            }


            // The task is known but has no result code, so it is dropped along with every other
            // pending chunk task.
            if (webServiceresult == null)
            {
                ThreadPool.sharedInstance().remove(task.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(task);
                SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
                AppContext.mCurrentActivity.removeDialog(55);
                DialogHandler.getInstance().mProgressDialog = null;
                ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), null))
                {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                }
                return;
            }

            // The workstep id is used only when reporting errors to the SdkManager, and may stay
            // null.
            WorkstepDocument actualWorkstepDocument = task.mWorkstepDocument;
            String actualWorkstepId = null;
            if(actualWorkstepDocument != null)
            {
                actualWorkstepId = actualWorkstepDocument.getWorkstepId();
            }

            // Becomes true only when the second, flattened file of a "both" export has been
            // written.
            boolean bothSaved = false;
            // dispatch on the position of the result within WebServiceResult
            switch (webServiceresult.ordinal())
            {
                // file chunk results
                case 5:
                case 6:
                {
                    // check, if result is of right class
                    if (result.getClass() == GetFileWithIdChunk_v3_ReturnType.class)
                    {
                        // The parameters are kept before the task is removed, so the follow-up
                        // request reuses the same send/save flags and modes.
                        GetPDFFileWithIdChunk_v3_Parameters oldParams = task.mGetPDFFileWithIdChunkParameters;
                        GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;

                        // remove the task from the threadpool, as we do not need it anymore!
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        // Each chunk request is its own task, so it leaves the pool no matter what
                        // this result holds.
                        GeneralUtils.removeAsyncWebServiceTask(task);

                        // A reply without a document id falls through to the wrong-result error
                        // below.
                        if (getFileWithIdChunkResult.getDocumentId() != null)
                        {
                            // The sign of the size selects the mode. A negative value means this
                            // reply carries chunk data; zero or more means a first reply that
                            // announces the total size.
                            int totalFileSize = (int) getFileWithIdChunkResult.getFileSize(); // TODO files can be bigger than MAXINT!
                            if (totalFileSize < 0) // file transfer mode
                            {
                                // If the chunk has no content, nothing is copied, but the progress
                                // update and the continuation check still run.
                                if (getFileWithIdChunkResult.getSourceFileContent() != null)
                                {
                                    // copy the received chunk into the document buffer
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null
                                        && (WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length >= (int) getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength()))
                                    {
                                        // The bounds check guarantees start + length fits in the
                                        // buffer, e.g. start 98304 and length 1696 end exactly at
                                        // a 100000-byte buffer. The data is always copied from
                                        // offset 0 of the chunk.
                                        System.arraycopy(getFileWithIdChunkResult.getSourceFileContent(), 0, WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes(),
                                                (int) getFileWithIdChunkResult.getChunkStartIndex(), getFileWithIdChunkResult.getChunkLength());
                                        // This adds up chunk lengths regardless of start index, so
                                        // a chunk delivered twice is counted twice.
                                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() + getFileWithIdChunkResult.getChunkLength());
                                    }
                                    else
                                    {
                                        // error: the chunk does not fit into the document buffer
                                        AppContext.mCurrentActivity.removeDialog(55);
                                        // The progress dialog and all remaining chunk tasks are
                                        // dropped before the error is reported.
                                        DialogHandler.getInstance().mProgressDialog = null;
                                        ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, actualWorkstepId))
                                        {
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                        }
                                    }
                                }

                                // update the progress bar
                                if (DialogHandler.getInstance().mProgressDialog != null)
                                {
                                    // Progress is shown in KiB, e.g. 204800 processed bytes show
                                    // as 200.
                                    DialogHandler.getInstance().mProgressDialog.setProgress(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() / 1024);
                                }

                                // check if we have to continue transferring chunks!
                                if (WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null)
                                {
                                    // Requests continue until the processed count reaches the
                                    // buffer length, e.g. 262144 of 300000 bytes triggers one more
                                    // request. Only when the count reaches the length is the file
                                    // written below.
                                    if (WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() < WorkstepDocumentHandler.mWorkstepDocument.getDocument()
                                            .getBytes().length)
                                    {
                                        // continue getting the file!
                                        WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, null, oldParams.getSendOrSave(),
                                                oldParams.getSendOrExportFileMode(), oldParams.getSave4Mode());
                                        // This leaves the switch, so the file is not written until
                                        // the last chunk has been counted.
                                        break;
                                    }
                                    // else break through!
                                }
                                else
                                {
                                    // error!! non recoverable!
                                    break;
                                }
                            }
                            else
                            // file handle mode
                            {
                                // File handle mode: the first reply sets up the progress dialog
                                // and the buffer, then starts the chunk requests.
                                Bundle progressDialogArguments = new Bundle();

                                // set the progress dialog message
                                progressDialogArguments.putString("progress_dialog_message",
                                        AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
                                // Only the dialog title differs between saving and sending.
                                if (webServiceresult == WebServiceResult.FileWithIdChunk_v3)
                                {
                                    progressDialogArguments.putString("progress_dialog_title",
                                            AppContext.mResources.getString(R.string.progressDialogSaveTitle));
                                }
                                else
                                {
                                    progressDialogArguments.putString("progress_dialog_title",
                                            AppContext.mResources.getString(R.string.progressDialogSendTitle));
                                }

                                progressDialogArguments.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL); // HORIZONTAL
                                // The dialog maximum is the file size in bytes.
                                progressDialogArguments.putInt("progress_dialog_max", totalFileSize);

                                DialogHandler.refreshAlertDialog(55, false, progressDialogArguments);

                                // setup the new WorkstepDocument
                                byte[] byteArray = null;
                                try
                                {
                                    // The whole file is held in memory, so the buffer is as large
                                    // as the file.
                                    byteArray = new byte[totalFileSize];
                                }
                                catch (OutOfMemoryError e)
                                {
                                    // On failure no chunk is requested. This task has already been
                                    // removed, so the download ends here.
                                    e.printStackTrace();
                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, actualWorkstepId);
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!",
                                            null);
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                                    return;
                                }

                                // A document object is created on the first download, so the
                                // setters below always have a target.
                                if (WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null)
                                {
                                    WorkstepDocumentHandler.mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
                                }
                                // Only non-adhoc documents take the source file name from the
                                // server.
                                if (WorkstepDocumentHandler.mWorkstepDocument.isAdhocDocument() == false)
                                {
                                    // The processed filename is read before setFileNameOnly and
                                    // put back afterwards if it was non-empty.
                                    String filenameProcessed = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
                                    WorkstepDocumentHandler.mWorkstepDocument.getDocument().setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
                                    if (filenameProcessed != null && filenameProcessed.length() > 0)
                                    {
                                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(filenameProcessed);
                                    }
                                }
                                // The counters must start at zero because completion compares
                                // bytesProcessed with the buffer length.
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(byteArray);
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytePosition(0);
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(0);
                                // The document id from this reply is stored on the document before
                                // the chunk requests start.
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setDocId(getFileWithIdChunkResult.getDocumentId());

                                // continue getting the file!
                                WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, null, oldParams.getSendOrSave(),
                                        oldParams.getSendOrExportFileMode(), oldParams.getSave4Mode());

                                // The chunk requests are already started. The workstep update and
                                // image request run alongside the download.
                                if ((getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null)
                                    && (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.ok))
                                {
                                    // Workstep information errors are only printed, and the
                                    // download keeps going.
                                    try
                                    {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocumentHandler.mWorkstepDocument, webServiceresult, getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult(), null, true);
                                        WorkstepDocumentHandler.mWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    catch (UnsupportedWorkstepinformationException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (InvalidWorkstepinformationException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else if ((getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null)
                                        && (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.failed))
                                {
                                    // A failed controller result is only logged and does not stop
                                    // the download.
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
                                            + getFileWithIdChunkResult.getSourceFileName() + ", getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorID: "
                                            + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorID
                                            + ", getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorMessage: "
                                            + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
                                }
                                // File handle mode ends here, and later chunk replies drive the
                                // rest.
                                break;
                            }

                            // file transfer mode only: all chunks are there, write the file
                            // TODO make method in workstepDocumentHandler, which creates a document from the bytearray!
                            AppContext.mCurrentActivity.removeDialog(55);
                            // Reached only in transfer mode, once every byte of the buffer has
                            // been counted.
                            DialogHandler.getInstance().mProgressDialog = null;

                            FileOutputStream fos = null;
                            File file = null;
                            File targetDir = null;
                            // By default the file is written under the processed filename.
                            String filename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
                            SendOrExportFileMode sendOrExportFileMode = oldParams.getSendOrExportFileMode();
                            String filenameOriginal = null;
                            // The flattened modes write under the flattened name. The plain name
                            // is kept so both files can be sent together.
                            if((sendOrExportFileMode == SendOrExportFileMode.flattened) || (oldParams.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal))
                            {
                                filenameOriginal = filename;
                                filename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                            }

                            // A file to be sent goes into the provider's shared folder. A file to
                            // be saved goes into the document's own path.
                            if (webServiceresult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) // Send
                            {
                                // create the file inside the shared folder
                                targetDir = SIGNificantFileProvider.getSharedFolder();
                                file = new File(targetDir, filename);
                            }
                            else // Save
                            {
                                // If there is no document, the file stays null, and the folder
                                // check below fails with a NullPointerException.
                                if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
                                {
                                    // create directory from filePathOnly if it doesnt exist!
                                    File dir = new File(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly());
                                    // The result of mkdirs is not checked. A directory that is
                                    // still missing makes opening the stream throw an IOException.
                                    if (dir.exists() == false)
                                    {
                                        dir.mkdirs();
                                    }
                                    targetDir = dir;
                                    file = new File(dir, filename);
                                }
                            }

                            // The whole buffer is written in one call.
                            try
                            {
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + filename);
                                if (!isInsideFolder(targetDir, file))
                                {
                                    throw new IOException("File name points outside of the target folder: " + filename);
                                }
                                fos = new FileOutputStream(file);
                                fos.write(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes());
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, actualWorkstepId);
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                // Leaving the switch here skips releasing the buffer and skips the
                                // send/save follow-up.
                                break; // break the switch-case
                            }
                            catch (NullPointerException e)
                            {
                                // This covers a null file or a null document from the lookups
                                // above and reports it like a write error.
                                e.printStackTrace();
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, actualWorkstepId);
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                break; // break the switch-case
                            }
                            finally
                            {
                                // Runs on every path, including the breaks in the catch blocks.
                                GeneralUtils.closeQuietly(fos);
                            }

                            // release the byte array
                            WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(null);

                            // For "both", the original has just been written, and a second
                            // download of the flattened version starts. Sending and the saved
                            // dialog are deferred until that download finishes.
                            if(oldParams.getSendOrExportFileMode() == SendOrExportFileMode.both)
                            {
                                // get the flattened document after the original one
                                WorkstepDocumentHandler.genericGetDocumentContent_v1(oldParams.getSave4Mode(), SendOrExportFileMode.flattenedAfterOriginal);
                            }
                            else
                            {
                                // The second download of a "both" export runs in
                                // flattenedAfterOriginal mode, which is how its completion is
                                // recognized.
                                if(oldParams.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal)
                                {
                                    bothSaved = true;
                                }

                                if (webServiceresult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) // Send
                                {
									// Both files are sent together, the original first and then
									// the flattened one.
									if(bothSaved == true)
									{
										WorkstepDocumentHandler.sendDocument(filenameOriginal, filename, oldParams.getSave4Mode());
									}
									else
									{
										WorkstepDocumentHandler.sendDocument(filename, null, oldParams.getSave4Mode());
									}
                                }
                                else if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null) // Save
                                {
                                    // The dialog shows the saved path or paths, built from the
                                    // document's path and file names.
                                    Bundle bundle = new Bundle();
                                    if(bothSaved == false)
                                    {
                                        if(oldParams.getSendOrExportFileMode() == SendOrExportFileMode.flattened)
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                                    + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
                                        }
                                        else
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                                    + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
                                        }
                                    }
                                    else
                                    {
                                        // Both paths are joined with " and " in one message.
                                        bundle.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                               + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename() + " and " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                               + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                                    }
                                }
                            }

                            break;
                        }

                        // else error!

                        AppContext.mCurrentActivity.removeDialog(55);
                        // A reply without a document id ends the whole download, including any
                        // chunk tasks still pending.
                        DialogHandler.getInstance().mProgressDialog = null;
                        ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, actualWorkstepId))
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        break;
                    }
                    // A result of the wrong class is handled the same way as a missing document
                    // id.
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, actualWorkstepId))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                }
                // network errors
                case 72:
                case 48:
                {
                    // Network errors remove only this task and return. Other chunk tasks and the
                    // pending actions are left in place.
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any network error!", null);
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceresult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), actualWorkstepId))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    return;
                }
                // generic errors
                case 57:
                case 47:
                case 49:
                case 59:
                case 54:
                {
                    // Generic errors also clear the pending actions and cancel every chunk task.
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    Action2CallAfterSyncHandler.clear();
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any generic error!", null);
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                    if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceresult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), actualWorkstepId))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                }

                // Any other result code is ignored, and the task stays in the thread pool.
                default:
                    break;
            }
        }
    }

	/**
	 * Both paths are made canonical so that ".." parts and symbolic links are resolved before
	 * comparing. A trailing separator is added so a sibling with a longer name does not match:
	 * with the directory "/data/ws/7" the prefix becomes "/data/ws/7/", so "/data/ws/70/a.pdf" is
	 * rejected.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String dirPath = directory.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		
		if (result == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, result war null!");
			// 55 must match the id passed to refreshAlertDialog when the progress dialog was
			// opened. The cached dialog reference is cleared along with it.
			AppContext.mCurrentActivity.removeDialog(55);	// id muss für removedialog passen!
			DialogHandler.getInstance().mProgressDialog = null;
			ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
			// The generic dialog is shown only when the SDK listener returns false for the error.
			if (!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
			return;
		}
		
		// Results are locked per result object, so the same result is never processed by two
		// threads at once.
		synchronized (result) {
			// Hole mir das webserviceresult
			WebServiceResult webServiceResult = result.getResult();

			// The cast assumes this task id belongs to a file chunk task. If no task is registered
			// under the id, the result is dropped and no dialog is touched.
			ConfigChangeAwareAsyncTask asyncTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());
			if (asyncTask == null)
				return;
			WorkstepDocument workstepDocument =  asyncTask.mWorkstepDocument;
			String workstepId = null;
			if (workstepDocument != null)
				workstepId = workstepDocument.getWorkstepId();

			if (webServiceResult == null) {
				ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(asyncTask);
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
				AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
				//Fehler benachrichtigen
				if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), null))
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
				return;
			}

			switch (webServiceResult) {
			// Unlike the other error paths, network errors leave queued chunk tasks and
			// Action2CallAfterSyncHandler untouched.
			case WebService_Network_Error:
			case WebService_Connection_Error:
				//es ist ein egal welcher Fehler in der Netzwerkkommunikation aufgetreten
				ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(asyncTask);
				
				SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any network error!", null);
				AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
				DialogHandler.getInstance().mProgressDialog = null;
				//Fehler benachrichtigen
				if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepId))
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
				return;
			case WebService_Aborted_Error:
			case WebService_Retouching_Timeout_Error:
			case WebService_Cant_Start_PDFRetouching_Error:
			case WebService_Companyname_Invalid_Error:
			case WebService_Required_Parameter_Missing_Error:
				ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(asyncTask);
				// Only this group of errors discards pending after-sync actions.
				Action2CallAfterSyncHandler.clear();
				SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any generic error!", null);
				AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
				//Fehler benachrichtigen
				if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepId))
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
				break;
			case WebService_Success_Result:
				// The class comparison is exact, so a subclass of the return type goes to the
				// wrong-result branch below.
				if (result.getClass() == GetFileWithIdChunk_v3_ReturnType.class) {

					GetFileWithIdChunk_v3_ReturnType fileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;

					ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(asyncTask);

					// The attachment may be null. Each branch checks for this before using it.
					Attachment currentAttachment = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.getAttachmentById(fileWithIdChunkResult.getDocumentId());
					// Wenn in result keine gültige id, dann wie mit webservice invalid result behandeln
					if (fileWithIdChunkResult.getDocumentId() == null) {
						AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
						//Fehler benachrichtigen
						if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
						break; 
					}
					// The size is narrowed to int because it sizes a byte array and sets the
					// progress dialog's maximum.
					int att_filesize2 = (int) fileWithIdChunkResult.getFileSize();
					// negative Dateigröße: das result enthält einen chunk der Datei
					if (att_filesize2 < 0) {
						if (fileWithIdChunkResult.getSourceFileContent() != null) {
							// beim setzen prüfe ich auch, ob der chunk in das byte array passt
							if (currentAttachment == null) {
								AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
								DialogHandler.getInstance().mProgressDialog = null;
								ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
								//Fehler benachrichtigen
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								break; 
							}
							else {
								// The chunk's end offset must fit in the buffer. With a 10000-byte
								// buffer, start 8192 and length 1808 end exactly at 10000 and are
								// copied. Length 1809 is rejected.
								if (currentAttachment.getBytes().length >= (int) fileWithIdChunkResult.getChunkStartIndex() + fileWithIdChunkResult.getChunkLength())
								{
									System.arraycopy(fileWithIdChunkResult.getSourceFileContent(), 0, currentAttachment.getBytes(), (int) fileWithIdChunkResult.getChunkStartIndex(), fileWithIdChunkResult.getChunkLength());
									currentAttachment.setBytesProcessed((currentAttachment.getBytesProcessed() + fileWithIdChunkResult.getChunkLength()));
								}
								else {
									AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
									DialogHandler.getInstance().mProgressDialog = null;
									ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
									//Fehler benachrichtigen
									if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								}
							}
						}
						if (DialogHandler.getInstance().mProgressDialog != null)
							DialogHandler.getInstance().mProgressDialog.setProgress(((currentAttachment.getBytesProcessed() / 1024)));
						// Requests keep going until the processed count reaches the buffer length.
						// Each copied chunk adds its own length to that count.
						if (currentAttachment.getBytesProcessed() < currentAttachment.getBytes().length)
						{
							WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, currentAttachment);
						}
						else {
							AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
							DialogHandler.getInstance().mProgressDialog = null;

							// The attachment is written under its own file name inside the
							// workstep's internal directory.
							File workstepDir = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()), "");
							File file = new File(workstepDir, new File(currentAttachment.getFilename()).getName());
							OutputStream fOut = null;
							try {
								SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + file);

								// This must run before the FileOutputStream is opened, because
								// opening the stream creates or truncates the target file.
								if (!isInsideDirectory(workstepDir, file))
									throw new IOException("attachment file name leads outside of the workstep directory: " + currentAttachment.getFilename());

								fOut = new FileOutputStream(file);
								fOut.write(currentAttachment.getBytes());
								currentAttachment.setCached2Disk(true);
								currentAttachment.setPath2File(file.getAbsolutePath());
								// Cached2Disk and the path are set before the bytes are dropped,
								// so from now on readers take the content from the file.
								currentAttachment.setBytes(null); // Wir können die bytes löschen, da wir sie
																	// ja ab sofort von der
																	// file holen
							} catch (IOException e1)
							{
								e1.printStackTrace();
								SdkManager.sharedInstance()
										.onSDKError(ApplicationEventListener.SDKError.FileWriteError, e1, workstepId);
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!", e1);
								DialogHandler.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								return;
							} catch (NullPointerException e2) {
								e2.printStackTrace();
								SdkManager.sharedInstance()
										.onSDKError(ApplicationEventListener.SDKError.FileWriteError, e2, workstepId);
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!", e2);
								DialogHandler.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								return;
							}
							finally {
								// This runs on both the success path and the error paths. fOut is
								// still null if the directory check threw.
								GeneralUtils.closeQuietly(fOut);
							}

							// nun ab damit zur gui
							NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.AttachmentList);
							AttachAndAppendHandler.showAttachmentFile(file);
						}
					}
					else
					{
						Bundle args = new Bundle();
						args.putString("progress_dialog_message",
								AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
						args.putString("progress_dialog_title",
								AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle));
						args.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
						args.putInt("progress_dialog_max", att_filesize2);
						DialogHandler.refreshAlertDialog(55, false, args);

						byte[] att_bytes = null;
						try {
							// OutOfMemoryError is caught so that an oversized attachment shows the
							// memory dialog instead of ending the process.
							att_bytes = new byte[att_filesize2];
						} catch (java.lang.OutOfMemoryError e) {
							e.printStackTrace();
							AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
							DialogHandler.getInstance().mProgressDialog = null;
							//Fehler benachrichtigen
							SdkManager.sharedInstance()
									.onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, workstepId);
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetFileInformation_v2, OutOfMemoryError, konnte bytearray nicht anlegen!", null);
							DialogHandler.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
							break;
						}

						// The buffer is already allocated at this point. When there is no
						// attachment it is simply not used.
						if (currentAttachment == null) {
							AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
							DialogHandler.getInstance().mProgressDialog = null;
							ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
							//Fehler benachrichtigen
							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
							break; 
						}
						else {
							currentAttachment.setBytes(att_bytes);
							// Both counters restart at 0, so the first chunk request begins at
							// offset 0 of the new buffer.
							currentAttachment.setBytePosition(0);
							currentAttachment.setBytesProcessed(0);
							WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, currentAttachment);
						}

					}
				} else {
					AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
					DialogHandler.getInstance().mProgressDialog = null;
					ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetFileWithIdChunkAsyncTask.class);
					//Fehler benachrichtigen
					if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
				}
				break;
		}
		}
	}

    // called on pdf image reception through web service call
    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType genericWebServiceResultImageAsyncTask)
    {
        // A null result cannot be tied to a task, so nothing is removed from the pool; restarting
        // the background download keeps the queue moving.
        if (genericWebServiceResultImageAsyncTask == null)
        {
            SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");

            WorkstepDocumentHandler.startWorkstepDownloadInBackground();

            return;
        }

        // Locking on the result object only serializes callers that hand in this same result
        // instance; it does not guard the shared static state touched below.
        synchronized(genericWebServiceResultImageAsyncTask)
        {
            WebServiceResult webserviceresult = genericWebServiceResultImageAsyncTask.getResult();

            ConfigChangeAwareImageDownloadAsyncTask asyncTask =
                    (ConfigChangeAwareImageDownloadAsyncTask) ThreadPool.sharedInstance().get(genericWebServiceResultImageAsyncTask.getTaskID());

            // The cast assumes every task ID delivered here belongs to an image download task. If
            // the pool no longer holds the task, the result is dropped and only the background
            // download queue is restarted.
            if (asyncTask == null)
            {
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();

                return;
            }

            // The task is removed from both the pool and the GeneralUtils list before the restart,
            // so the finished task is not found again.
            if (webserviceresult == null)
            {
                ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");

                WorkstepDocumentHandler.startWorkstepDownloadInBackground();

                return;
            }

            // workstepId stays null when the task has no download parameters, and the error
            // branches then pass null on to the SdkManager and SyncStateManager.
            String workstepId = null;

            if (asyncTask.mImageDownloadParameters != null)
                workstepId = asyncTask.mImageDownloadParameters.getWorkstepId();

            // The switch compares ordinals, not enum constants, so adding, removing or reordering
            // WebServiceResult constants silently changes which branch each result takes.
            switch (webserviceresult.ordinal())
            {
                // page image received
                case 0:
                    ImageDownloadParameters imageDownloadParameters = asyncTask.mImageDownloadParameters;

                    SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: " + workstepId + ", page " + imageDownloadParameters.getPagenumber());

                    // The finished task leaves both registries before any follow-up download is
                    // started further down this branch.
                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

                    // Only a result for the open document, matched by its server workstep ID,
                    // touches the UI. Results for other worksteps go to the else branch, which
                    // works on the stored document found by ID.
                    if (workstepDocument != null &&
                        workstepDocument.getWorkstepIdOnServer() != null &&
                        workstepDocument.getWorkstepIdOnServer().equals(workstepId))
                    {
                        // Computed here because the neighbour check in the else branch below needs
                        // it.
                        int currentDocumentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                                workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                        if (AppMembers.sDocumentView != null)
                        {

                            // Both the page number and the doc reference must match, because the
                            // same page number can occur in several doc references.
                            if (workstepDocument.mPageIndex == imageDownloadParameters.getPagenumber() &&
                                workstepDocument.mDocRefNumber == imageDownloadParameters.getDocRefNumber())
                            {
                                AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;
                                AppMembers.sDocumentView.invalidate();

                                // Read before the flag is set, so the task-list decision below
                                // still knows this image was the first one after conversion.
                                boolean wasNotUploadedAndConverted = !WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted;

                                if (wasNotUploadedAndConverted)
                                    WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted = true;

                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }

                                // The page saved here is taken from the view's current item, not
                                // from the download parameters. getKey is the doc reference and
                                // getValue the page index, and they are passed to
                                // updateWorkstepDocumentFromViewAndSave in the order value, key.
                                SIGNificantDataPair<Integer, Integer> docRefIndexAndRealPageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefIndexAndRealPageIndex.getValue(), docRefIndexAndRealPageIndex.getKey());

                                boolean navigationDrawerOpen = NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen();
                                boolean navigationDrawerTaskTabFragmentAvailable = WorkstepDocumentHandler.mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable();

                                // When neither condition holds, the mode is still set to TaskList
                                // if the tab exists, but through the overload that takes false.
                                if ((navigationDrawerOpen || wasNotUploadedAndConverted) && navigationDrawerTaskTabFragmentAvailable)
                                {
                                    // switch to the task list if the drawer is open or the document was just converted
                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
                                }
                                else
                                {
                                    if (navigationDrawerTaskTabFragmentAvailable)
                                    {
                                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList, false);
                                    }
                                }
                            }
                            else
                            {
                                // received page is not the current one: save the document and redraw if it is a neighbour
                                WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);

                                // Only a received image that lands directly beside the current
                                // page triggers a redraw. With current index 4, pages 3 and 5
                                // qualify. At index 0 the previous index is -1 and is skipped, and
                                // on the last page the next index equals getPageNumbers() and is
                                // skipped.
                                int documentIndexListForCurrentPageIndex = currentDocumentIndex;
                                int previousPageIndex = documentIndexListForCurrentPageIndex - 1;
                                int nextPageIndex = documentIndexListForCurrentPageIndex + 1;

                                int receivedDocumentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(imageDownloadParameters.getPagenumber(), imageDownloadParameters.getDocRefNumber());

                                if ((AppMembers.sDocumentView != null &&
                                    ((previousPageIndex >= 0 && previousPageIndex == receivedDocumentIndex)
                                        || (nextPageIndex < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() && nextPageIndex == receivedDocumentIndex))))
                                {
                                    AppMembers.sDocumentView.invalidate();
                                }

                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }
                            }
                        }

                        // Progress advances by one for every received image of the open document,
                        // whether or not a document view exists.
                        SyncStateManager.sharedInstance().updateProgressByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), 1, true);

                        // mImagesDownloadCompleted makes the toast, the completion event and the
                        // sync-state removal run once per document, even if more image results
                        // arrive after all pages are present.
                        if (!WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted && WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded())
                        {
                            // all images downloaded >> remove progressbar and call action to call after sync
                            WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted = true;

                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_downloaded_all_pages), Toast.LENGTH_LONG).show();

                            if (WorkstepDocumentHandler.mWorkstepDocument != null)
                            {
                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }
                            }

                            SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
                            SyncStateManager.sharedInstance().removeItemByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
                            WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, false);
                            Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);

                            // The progress dialog is dismissed only when no further workstep
                            // download is started; otherwise it stays up for the next one.
                            if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
                            {
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                            }
                        }
                        else
                        {
                            // All images are present but completion was already handled, so only
                            // the after-sync action runs. If pages are still missing, the
                            // remaining page PNGs are requested.
                            if (WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded())
                                Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
                            else
                                WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
                        }

                        DocumentImage documentImage = AppContext.getDocumentImage();

                        documentImage.updateDownloadTextAndIcon();
                    }
                    else
                    {
                        // The result belongs to a workstep that is not open. It is saved and its
                        // progress tracked without touching the document view.
                        String workStepId = imageDownloadParameters.getWorkstepId();

                        if (workStepId != null)
                        {
                            WorkstepDocument navDrawerWorkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(imageDownloadParameters.getWorkstepId());

                            if (navDrawerWorkstepDocument != null)
                            {
                                WorkstepDocumentHandler.saveWorkstepDocument2File(navDrawerWorkstepDocument, false);

                                SyncStateManager.sharedInstance().updateProgressByWorkstepId(navDrawerWorkstepDocument.getWorkstepId(), 1, true);

                                // Same once-only guard as for the open document. Here completion
                                // immediately moves on to the next workstep download.
                                if (!navDrawerWorkstepDocument.mImagesDownloadCompleted && navDrawerWorkstepDocument.allPageImagesDownloaded())
                                {
                                    // all images downloaded >> notify listeners and continue with the next download
                                    navDrawerWorkstepDocument.mImagesDownloadCompleted = true;

                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(navDrawerWorkstepDocument.getWorkstepId());
                                    SyncStateManager.sharedInstance().removeItemByWorkstepId(navDrawerWorkstepDocument.getWorkstepId());

                                    WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                                }
                                else
                                {
                                    WorkstepDocumentHandler.retrieveAllPagePNGs(navDrawerWorkstepDocument);

                                    SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: startWorkstepDownloadInBackground() not called! pageImagesDownloaded = " + navDrawerWorkstepDocument.pageImagesDownloaded());
                                }

                                Action2CallAfterSyncHandler.callActionToCallAfterSync(navDrawerWorkstepDocument.getWorkstepId(), true);
                            }
                            else
                            {
                                // The workstep is unknown locally, so the image is dropped and the
                                // download queue continues.
                                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                            }
                        }
                    }

                    break;

                // generic errors
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54:

                    // The error is reported, the workstep's sync state is set to error, and the
                    // task is removed before invalid documents are refreshed.
                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult, WebServiceCall.RetrievePagePNG, genericWebServiceResultImageAsyncTask.getException(), workstepId);

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);

                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, any generic error!", null);

                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();

                    // The drawer switches to the sync-state list only when no other download is
                    // started, so the user sees the failed entry.
                    if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    break;

                // authentication error: re-enqueue the task waiting for credentials and ask for them
                case 61:

                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The original task is removed before its clone is enqueued. The dialog
                    // receives the clone's task ID, so it can find the task that is waiting for
                    // credentials.
                    ConfigChangeAwareAsyncTask authErrorAsyncTask = asyncTask.clone();
                    authErrorAsyncTask.setWaitingForCredentials(true);

                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, authentication error!", null);

                    ThreadPool.sharedInstance().enqueue(authErrorAsyncTask);

                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult, WebServiceCall.RetrievePagePNG, genericWebServiceResultImageAsyncTask.getException(), workstepId);

                    Bundle bundle = new Bundle();
                    bundle.putString("asyncTaskId", authErrorAsyncTask.mTaskID);

                    AppContext.mCurrentActivity.showDialog(68, bundle);

                    break;

                default:
                    break;
            }

            // Runs after every switch branch, including the error and default branches, but not
            // after the early returns above.
            DocumentImage.updateGlobalSyncState();
        }
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result)
    {
        LicenseHandler.handleGetLicense_v1Result(result);
    }

    /**
     * Results of these calls are ignored by this listener.
     */
    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result)
    {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result)
    {
    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] logoSrc)
    {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int signTaskId)
    {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int persoId)
    {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int taskId)
    {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int taskId)
    {
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult webserviceresult, final int taskId, boolean withImage, boolean withExtensions)
    {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult webserviceresult)
    {
    }

    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionCode)
    {
        TransactionCodeHandler.handleCancelTransactionCode_v1Result(result, transactionCode);
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result)
    {
        TransactionCodeHandler.handleSendTransactionCode_v2Result(result);
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String result)
    {
        LoadBulkloadXMLHandler.handleLoadBulkloadingXMLAsyncTaskResult(result);
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction action)
    {
        // Only the two dummy connection actions are routed to the SignHandler; any other action is
        // ignored.
        switch (action)
        {
            case ImmediateSign:

                SignHandler.handleImmediateSignResult(result);

                break;

            case RemoteSignature:

                SignHandler.handleDummyRemoteSignatureSignResult(result);

                break;

            default:
                break;
        }
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result)
    {
        RemoteSignatureHandler.sharedInstance().handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result)
    {
        RemoteSignatureHandler.sharedInstance().handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result)
    {
        RemoteSignatureHandler.sharedInstance().handleGetServerInformationResult(result);
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result)
    {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result)
    {
    }

	

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
