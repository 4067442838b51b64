package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles the results of the configuration change aware asynchronous web service tasks,
 * e.g. the workstep information download: it reacts to authentication failures, parses
 * the returned workstep data and updates the document list and the sync state accordingly.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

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
}
