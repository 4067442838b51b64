/*
 * Replays workstep actions recorded offline against the server as a background task and reports
 * the outcome to a listener. doInBackground first fetches the server's modification list and
 * aborts on a mid-air collision. If requests are queued, it fetches current workstep information.
 * It then sends each queued WorkstepWebserviceRequestData in list order through the matching
 * WebService call, skipping those the server already lists and stopping at the first failed
 * answer. Each success is written into the per-step file and the offline document. Exceptions
 * become WebServiceResult codes in mResult, which onPostExecute, onCancelled or onPostFinished
 * stamp with the task id and pass on; mWebService, the request list and the inherited
 * mWorkstepDocument must be set before start.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.AnnotationConfigElementParser;
import com.evberel.signature.HashBinding;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.EncryptionException;
import exceptions.NtlmAuthenticationException;
import exceptions.TransactionCodeException;
import exceptions.TransactionCodeRemoteSignatureException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Takes no input, publishes Integer progress percentages and produces a
 * GenericWebServiceAsyncTaskReturnType.
 */
public class ConfigChangeAwareSyncAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

	/**
	 * Single result object that doInBackground fills and returns on every path; clones made by
	 * cloneInto share this same instance.
	 */
	public GenericWebServiceAsyncTaskReturnType mResult;
	public WebService mWebService;
	/**
	 * Task-level transaction XML used for the server modification list, GetWorkstepInformation_v2
	 * and the hash binding download, while each replayed request sends its own transaction XML.
	 */
	private String transactionInformationXMLString = null;
	
	public String mProgressDialogTitle = null;
	public String mProgressDialogMessage = null;
	/**
	 * Defaults to true, so an error dialog is requested unless a caller turns it off.
	 */
	private boolean showErrorDialogInCaseOfError = true;

	private String userId;
	private String clientId;

	/**
	 * Local modification list that the collision check compares with the list just fetched from
	 * the server.
	 */
	private ArrayList<WorkstepModification> workstepModifications;

	/**
	 * Result of the most recently sent request; reset to null before each send, so after the loop
	 * it holds the last answer received or, in the fallback case, the workstep information.
	 */
	public WorkstepControllerResult mWorkstepControllerResult;

	/**
	 * Requests are replayed strictly in list order; doInBackground calls size() on this list, so
	 * it must be non-null before the task runs.
	 */
	public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList = null;
	/**
	 * -1 until doInBackground passes the collision check, then the index of the request being
	 * handled; it keeps the index where the loop stopped on failure, cancellation or an exception.
	 */
	public int mWorkstepWebserviceRequestDataArrayListIndex = -1;
	
	/**
	 * Set only in onCancelled; cloneInto carries it over to a clone.
	 */
	public boolean mSyncWasCanceled = false;
	public boolean mShowCancelButton = false;
	public String mSyncStateId = null;
	
	/**
	 * Each new task, clones included, gets a fresh random task id and an empty result, which the
	 * result callbacks stamp with that id.
	 */
	public ConfigChangeAwareSyncAsyncTask(ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);

		mTaskID = GeneralUtils.generateRandomUUIDString();
		mResult = new GenericWebServiceAsyncTaskReturnType();
	}

	@Override
	public ConfigChangeAwareSyncAsyncTask clone() {
		ConfigChangeAwareSyncAsyncTask sta = new ConfigChangeAwareSyncAsyncTask(
				mListener);
		cloneBaseMembers(sta);
		cloneInto(sta);
		return sta;
	}
	
	/**
	 * Plain field assignments, so lists, mResult, mWebService and the controller result are the
	 * same objects in both tasks and a change through one is seen through the other.
	 */
	public ConfigChangeAwareSyncAsyncTask cloneInto(
			ConfigChangeAwareSyncAsyncTask sta) {
		sta.setClientId(getClientId());
		sta.setTransactionInformationXMLString(getTransactionInformationXMLString());
		sta.setUserId(getUserId());
		sta.setWorkstepModifications(getWorkstepModifications());
		sta.mProgressDialogMessage = mProgressDialogMessage;
		sta.mProgressDialogTitle = mProgressDialogTitle;
		sta.showErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
		sta.mWebService = mWebService;
		sta.mResult = mResult;
		sta.mWorkstepControllerResult = mWorkstepControllerResult;
		sta.mWorkstepWebserviceRequestDataArrayList = mWorkstepWebserviceRequestDataArrayList;
		sta.mWorkstepWebserviceRequestDataArrayListIndex = mWorkstepWebserviceRequestDataArrayListIndex;
		sta.mSyncWasCanceled = mSyncWasCanceled;
		sta.mShowCancelButton = mShowCancelButton;
		sta.mSyncStateId = mSyncStateId;
		return sta;
	}

	public String getTransactionInformationXMLString() {
		return transactionInformationXMLString;
	}
	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) {
		this.transactionInformationXMLString = transactionInformationXMLString;
	}

	public ArrayList<WorkstepModification> getWorkstepModifications() {
		return workstepModifications;
	}
	public void setWorkstepModifications(
			ArrayList<WorkstepModification> workstepModifications) {
		this.workstepModifications = workstepModifications;
	}

	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * 
	 * @return true if an error dialog shall be shown, false if no error dialog shall be shown
	 */
	public boolean showErrorDialogInCaseOfError() {
		return showErrorDialogInCaseOfError;
	}
	/**
	 * 
	 * @param showErrorDialog   set true if an error dialog shall be shown, false if no error dialog shall be shown
	 */
	public void setShowErrorDialogInCaseOfError(boolean showErrorDialog) {
		showErrorDialogInCaseOfError = showErrorDialog;
	}
	
	@Override
	public void onPostFinished() {
		
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, onPostFinished() -- no mActivity");
			return;
		}

		mResult.setTaskID(mTaskID);
		mListener.handleDocumentSyncTaskResult(mResult);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... arg0) {
		
		SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, doInBackground");

		// Cleared so that a stale answer from an earlier run or a clone is not reported if this
		// run ends early.
		mWorkstepControllerResult = null;

		// Important: download the modifications from the server to determine
		// wheather or not
		// we are having a problem with a midair collision!
		ArrayList<WorkstepModification> workstepModifications = AsyncMethods
				.retrieveServerModifications(mWebService,
						mWorkstepDocument.getWorkstepIdOnServer(),
						this.transactionInformationXMLString);
		// A detected collision ends the run before anything is sent, so the server state is never
		// changed in that case.
		boolean midairCollisionIdentified = WorkstepDocumentHandler.detectMidAirCollision(mWorkstepDocument, workstepModifications, this.workstepModifications, mWorkstepWebserviceRequestDataArrayList);
		if (midairCollisionIdentified) {
			mResult.setResult(WebServiceResult.MidAir_Collision_Error);
			return mResult; // mid air collision -- sync is not allowed
		}

		// Set before the try block so the index is 0 even if the first web call throws.
		mWorkstepWebserviceRequestDataArrayListIndex = 0;
		try {
			
			WorkstepControllerResult workstepinfoResult = null;

			// Fetched only when there is something to replay; the parsed result is kept as the
			// fallback answer used when no request produces one.
			if(mWorkstepWebserviceRequestDataArrayList.size() > 0)
			{
				SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, hole mit GetWorkstepInformation_v2 eine aktuelle WorkstepInformation um die aktuellen modifikationen zu erhalten!");
				String workstepinfoString = mWebService.GetWorkstepInformation_v2(mWorkstepDocument.getWorkstepIdOnServer(), transactionInformationXMLString);
				workstepinfoResult = WorkstepControllerResult.FromXmlString(workstepinfoString);
				
				// An unparseable or missing answer is reported as an unknown error before any
				// request is sent.
				if(workstepinfoResult == null)
				{
					// haben wir bekommen kein Ergebnis zurück, also ein Fehler!
					SIGNificantLog.e("Significant", "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, konnte keine WorkstepInformationv2 abrufen!", null);
					mWorkstepControllerResult = workstepinfoResult;
					mResult.setResult(WebServiceResult.WebService_Unknown_Error);
					return mResult;
				}
				else if(workstepinfoResult.mBaseResult != BaseResult.ok)
				{
					// wir bekammen einen fehler retour, frab die Antwort zurück, damit später das WSC-Result geliefert wird!
					SIGNificantLog.e("Significant", "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepInformationv2 brachte failed!", null);
					// A non-ok answer still ends with OfflineWorkstepsSynced, but the failed
					// controller result is kept so the caller can read its error info.
					mWorkstepControllerResult = workstepinfoResult;
					mResult.setResult(WebServiceResult.OfflineWorkstepsSynced);
					return mResult;
				}
				else if(workstepinfoResult.mOkInfo.getChild("WorkStepInformation") == null)
				{
					// ein fehler das OK-result lieferte weder eine Workstepinfo, noch einen Error zurück
					SIGNificantLog.e("Significant", "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepInformationv2 war nicht in der ok-antwort!", null);
					// An ok answer lacking a WorkStepInformation child is treated as invalid and
					// no controller result is passed on.
					mWorkstepControllerResult = null;
					mResult.setResult(WebServiceResult.InvalidWorkstepInformation_Error);
					return mResult;
				}
			}
			
			// Sequential on purpose: each request changes server state that later requests build
			// on.
			for (int itr = 0; itr < mWorkstepWebserviceRequestDataArrayList
					.size(); itr++) {
				
				// abort on cancelled
				if (this.isCancelled()) {
					// Cancellation is checked only between requests; a call already in flight runs
					// to the end.
					break;
				}

				WorkstepWebserviceRequestData workstepWebserviceRequestData = mWorkstepWebserviceRequestDataArrayList
						.get(itr);

				mWorkstepWebserviceRequestDataArrayListIndex = itr;

				// check if we already synced this one
				if (workstepModifications != null) {
					// A request whose transaction id already appears in the server's modification
					// list was applied earlier, so it is not sent again.
					boolean transactionIdAlreadyExists = false;
					for (WorkstepModification wm : workstepModifications) {
						if (wm.getTransactionId().equals(
								workstepWebserviceRequestData.mTransactionId)) {
							transactionIdAlreadyExists = true;
							SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepModification, transactionid: " + wm.getTransactionId() + " war schon gesynct und wird übersprungen!");
							break;
						}
					}

					if (transactionIdAlreadyExists) {
						SIGNificantLog
								.d("ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepModification"
										+ ", überspringe jetzt transactionid: "
										+ workstepWebserviceRequestData.mTransactionId);

						// Float division keeps the fraction: with 4 requests and itr 2, (3/4)*100
						// gives 75; with 3 requests and itr 0, 33.33 truncates to 33. Skipped
						// requests still advance the bar.
						this.publishProgress((int) (((float)(itr + 1) / (float)mWorkstepWebserviceRequestDataArrayList.size()) * 100));
						SIGNificantLog.d("ConfigChangeAwareSyncAsyncTask publishProgress: " + itr + ", " + mWorkstepWebserviceRequestDataArrayList.size());
						
						// Skipping jumps past the reset below, so mWorkstepControllerResult keeps
						// the answer of the last request that was sent.
						continue;
					}
				}

				// Cleared so a request that is not sent leaves null, which the check after the
				// switch logs as unsupported.
				mWorkstepControllerResult = null;

				// A request with no call type or an empty transaction XML is not sent at all and
				// is handled like an unsupported call.
				if (workstepWebserviceRequestData.mWebServiceCall != null && 
					workstepWebserviceRequestData.mTransactionInformationXMLString != null && 
					!workstepWebserviceRequestData.mTransactionInformationXMLString.equals(""))
				{
					switch (workstepWebserviceRequestData.mWebServiceCall) {
					case SignWorkstepDocument_v2:
						
						// download the document binding again
						HashBinding docHash = AsyncMethods.retrieveDocumentHashForDocumentBinding_v2(mWorkstepDocument.getWorkstepIdOnServer(), mWebService, this.transactionInformationXMLString, workstepWebserviceRequestData.mDocRefNumber);
						workstepWebserviceRequestData.mSignatureConfig.mSignatureData.setBinding(docHash);
						
						String signedResult = mWebService.SignWorkstepDocument_v2(
								mWorkstepDocument.getWorkstepIdOnServer(),
								workstepWebserviceRequestData.mSignatureConfig
										.ToXml(),
								workstepWebserviceRequestData.mTransactionInformationXMLString);
						mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(signedResult);
						
						break;
					case AddAttachmentToWorkstepDocument_v2:
						String attachmentResult = mWebService
								.AddAttachmentToWorkstepDocument_v2(
										mWorkstepDocument
												.getWorkstepIdOnServer(),
										workstepWebserviceRequestData.mAttachmentbytes,
										workstepWebserviceRequestData.mAttachmentFilename,
										workstepWebserviceRequestData.mAttachmentId,
										workstepWebserviceRequestData.mTransactionInformationXMLString);
						mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(attachmentResult);
						break;
					case AddAttachmentToWorkstepDocument_v3:
						attachmentResult = mWebService
								.AddAttachmentToWorkstepDocument_v3(
										mWorkstepDocument
												.getWorkstepIdOnServer(),
										workstepWebserviceRequestData.mAttachmentbytes,
										workstepWebserviceRequestData.mAttachmentFilename,
										workstepWebserviceRequestData.mAttachmentId,
										workstepWebserviceRequestData.mDocRefNumber,
										workstepWebserviceRequestData.mTransactionInformationXMLString);
						mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(attachmentResult);
						break;
					case AddAttachmentToWorkstepDocument_v4:
						// If building the configuration throws ParserConfigurationException, the
						// stack trace is printed and this element is serialized and sent instead.
						Element addAttachmentconfig = new org.jdom2.Element("dummy");
						try {
							addAttachmentconfig = Attachment.toAddAttachmentConfigurationJDomElement(
									workstepWebserviceRequestData.mAttachmentFilename,
									workstepWebserviceRequestData.mAttachmentId,
									workstepWebserviceRequestData.mDocRefNumber,
									workstepWebserviceRequestData.mLocalTimeInUtc);
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
						String addAttachmentconfigString = XmlHandling.elementToString(addAttachmentconfig);
						
						attachmentResult = mWebService
								.AddAttachmentToWorkstepDocument_v4(
										mWorkstepDocument
												.getWorkstepIdOnServer(),
										workstepWebserviceRequestData.mAttachmentbytes,										
										addAttachmentconfigString,
										workstepWebserviceRequestData.mTransactionInformationXMLString);
						mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(attachmentResult);
						break;
					case RejectWorkstep_v2:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.RejectWorkstep_v2(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mRejectReason,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case FinishWorkstep_v2:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.FinishWorkstep_v2(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case AddTypewriterAnnotations_v2:
						// This helper returns a WorkstepControllerResult itself, unlike the other
						// cases, which parse the XML string the web service returns.
						mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
								workstepWebserviceRequestData.mTextAnnotations,
								mWorkstepDocument.getWorkstepIdOnServer(),
								mWebService,
								workstepWebserviceRequestData.mTransactionInformationXMLString);
						break;
					case AppendDocumentToWorkstepDocument_v2:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.AppendDocumentToWorkstepDocument_v2(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mAttachmentbytes,
												workstepWebserviceRequestData.mAttachmentFilename,
												workstepWebserviceRequestData.mAttachmentId,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case AppendDocumentToWorkstepDocument_v3:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.AppendDocumentToWorkstepDocument_v3(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mAttachmentbytes,
												workstepWebserviceRequestData.mAttachmentFilename,
												workstepWebserviceRequestData.mAttachmentId,
												workstepWebserviceRequestData.mDocRefNumber,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case FillFormsGroup_v2:
	
						// Build JDOM based XML for transfer
						org.jdom2.Element formsgroupElement = workstepWebserviceRequestData.mFormsGroup.toXmlElement();
						
						// Convert to string
						String formsgroupString = XmlHandling.elementToString(formsgroupElement);
						
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.FillFormsGroup_v2(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												formsgroupString,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case ConfirmReading_v2:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.ConfirmReading_v2(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mConfirmReadingRect.mId,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case AddFreeHandAnnotations_v2:
						
						org.jdom2.Element freeHandAnnotationsElement = AnnotationConfigElementParser.multipleFreeHandAnnotationsToJdomElement(
								workstepWebserviceRequestData.mFreehandAnnotations);
						
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.AddFreeHandAnnotations_v2(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												freeHandAnnotationsElement,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case AddPictureAnnotation_v1:
	                    
						org.jdom2.Element picAnnotationsElement = workstepWebserviceRequestData.mPictureRectangleAnnotation
                                .toXml();
						// Picture annotations send the raw image bytes alongside the annotation
						// XML.
						byte[] imgBytes = workstepWebserviceRequestData.mPictureRectangleAnnotation
                                .mPictureImageBytes;

						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.AddPictureAnnotation_v1(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												picAnnotationsElement,
												imgBytes,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case RotateWorkstepDocumentPages_v1:
						org.jdom2.Element pageRotationConfigElement = workstepWebserviceRequestData.mPageRotationConfig.toXml();
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.RotateWorkstepDocumentPages_v1(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												pageRotationConfigElement,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case AcceptWorkstepAgreement_v1:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.AcceptWorkstepAgreement_v1(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
					case DeclineWorkstepAgreement_v1:
						mWorkstepControllerResult = WorkstepControllerResult
								.FromXmlString(mWebService
										.DeclineWorkstepAgreement_v1(
												mWorkstepDocument
														.getWorkstepIdOnServer(),
												workstepWebserviceRequestData.mRejectReason,
												workstepWebserviceRequestData.mTransactionInformationXMLString));
						break;
						
					// Any other call type leaves the result null, so it is logged and the loop
					// moves on to the next request.
					default:
						// we are not supporting this
						mWorkstepControllerResult = null;
						break;
					}
						
				}
				
				// Reported after each handled request, whatever its outcome, so the last handled
				// request reaches 100.
				this.publishProgress((int) (((float)(itr + 1) / (float)mWorkstepWebserviceRequestDataArrayList.size()) * 100));
				SIGNificantLog.d("ConfigChangeAwareSyncAsyncTask publishProgress: " + itr + ", " + mWorkstepWebserviceRequestDataArrayList.size());
				
				
				// A null result does not stop the loop; only a failed base result does.
				if(mWorkstepControllerResult == null)
				{
					SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, workstepWebserviceRequestData.mWebServiceCall "
							+ workstepWebserviceRequestData.mWebServiceCall
							+ " war ein nicht unterstützter call und hat daher kein mWorkstepControllerResult ergebnis.");
				}
				else
				{
					String wscresultlog = "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, workstepWebserviceRequestData.mWebServiceCall "
							+ workstepWebserviceRequestData.mWebServiceCall
							+ " lieferte einen mWorkstepControllerResult.mBaseResult "
							+ mWorkstepControllerResult.mBaseResult;

					// The first failed answer stops the replay and leaves the remaining requests
					// unsent; the error message is read from mErrorInfo, so a failed answer is
					// expected to carry one.
					if(mWorkstepControllerResult.mBaseResult == BaseResult.failed) {
						SIGNificantLog.e("WSC base result failed. Error: " + mWorkstepControllerResult.mErrorInfo.getErrorMessage(), new Exception());
						// A failed signing with transaction-code values maps to
						// TransactionCode_Error; this check runs first, so it wins when the
						// remote-signature values are also present.
						if(workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.SignWorkstepDocument_v2
								&& workstepWebserviceRequestData.mSignatureConfig != null
								&& workstepWebserviceRequestData.mSignatureConfig.mTransactionCodeSignatureValues != null) {
							throw new TransactionCodeException("Wrong Transaction Token was entered.");
						}
						// A failed signing carrying OTP and device-password values maps to
						// TransactionCodeRemoteSignatur_Error through the catch below.
						if(workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.SignWorkstepDocument_v2
								&& workstepWebserviceRequestData.mSignatureConfig != null
								&& workstepWebserviceRequestData.mSignatureConfig.mAdditionalInformationConfigValues != null
								&& workstepWebserviceRequestData.mSignatureConfig.mAdditionalInformationConfigValues.mNamirialOtp != null
								&& workstepWebserviceRequestData.mSignatureConfig.mAdditionalInformationConfigValues.mNamirialDevicePassword != null) {
							throw new TransactionCodeRemoteSignatureException("TODO");
						}
						// After this break mWorkstepControllerResult still holds the failed
						// answer, the fallback below is skipped, and the method returns
						// OfflineWorkstepsSynced, so callers must check the controller result's
						// base result.
						wscresultlog += " Daher wird abgebrochen!";
						SIGNificantLog.d(wscresultlog );
						// bei einem fehler wollen wir NICHT mehr synchronisieren!
						break;
					}
					else
					{
						// The stored snapshot for this step is updated with the server's answer,
						// its modifications are copied into the live document, and both files are
						// saved; errors here are only logged, so syncing continues.
						String workstepFile = mWorkstepDocument.getPath4Saving2Disk(itr);

						if (workstepFile != null) {

							WorkstepDocument workstepToSync = WorkstepDocumentHandler.loadWorkstepDocumentfromFile(workstepFile);
							if (workstepToSync != null) {
								
								try {
									WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(workstepToSync, null, mWorkstepControllerResult, null, false);
									
									// update workstep info
									mWorkstepDocument.mWorkstepInfo.setWorkstepModifications(workstepToSync.mWorkstepInfo.getWorkstepModifications());
									
									// 1. save the offline version to disk
									WorkstepDocumentHandler.saveWorkstepDocument2File(mWorkstepDocument, false);
									// 2. save it for the sync state
									WorkstepDocumentHandler.saveWorkstepDocument2File(workstepToSync, workstepFile);
																	
								} catch (Exception e1) {
									e1.printStackTrace();
									SIGNificantLog.e("There was a problem with updating a state after a successful sync!", e1);
								}

								
							}


						}

						// Old offline files are removed only when the last request in the list was
						// sent and succeeded; if it was skipped or unsupported, they stay.
						if(itr == mWorkstepWebserviceRequestDataArrayList.size() -1)	// this was the last one, so clean up!
						{
							mWorkstepDocument.removeOldOfflineFiles();
						}
					}
				}
			}	// for
			
			// Null here means no request since the last reset produced an answer, for example when
			// every request was skipped; the workstep information fetched before the loop is
			// returned instead.
			if(mWorkstepWebserviceRequestDataArrayList.size() > 0 && mWorkstepControllerResult == null)
			{
				SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, alle transactions wurden übersprungen, daher wird als ergebnis WorkstepInformationv2 zurück geschickt!");
				mWorkstepControllerResult = workstepinfoResult;
			}
		} catch (OutOfMemoryException e) {
			// Each handler returns at once with a result code; apart from the authentication
			// cases, mWorkstepControllerResult keeps whatever value it had when the exception was
			// thrown.
			mResult.setResult(WebServiceResult.OutOfMemoryError);
			mResult.setException(e);
			return mResult;
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			mResult.setResult(WebServiceResult.WebService_Wrong_Result_Error);
			mResult.setException(e);
			return mResult;
		} catch (IOException e) {
			// handle result of failed authentication
			if(WebService.check4AuthError(e.getMessage()))
			{
				mResult.setResult(WebServiceResult.ServerAuthentication_Error);
				mWorkstepControllerResult = null;
				return mResult;
			}
			else
			{
				mWorkstepControllerResult = null;
					mResult.setResult(WebServiceResult.Network_Generic_Error);
					mResult.setException(e);
				return mResult;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			mResult.setResult(WebServiceResult.WebService_Generic_Error);
			mResult.setException(e);
			return mResult;
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			mResult.setResult(WebServiceResult.WebService_Generic_Error);
			mResult.setException(e);
			return mResult;
		} catch (EncryptionException ee) {
			ee.printStackTrace();
			mResult.setResult(WebServiceResult.WebService_Unknown_Error);
			mResult.setException(ee);
			return mResult;
		}catch (TransactionCodeException e) {
			// Thrown from the loop above for a failed signing that carried transaction-code
			// values.
			mResult.setResult(WebServiceResult.TransactionCode_Error);
			mResult.setException(e);
			return mResult;
		} catch (TransactionCodeRemoteSignatureException e) {
			mResult.setResult(WebServiceResult.TransactionCodeRemoteSignatur_Error);
			mResult.setException(e);
			return mResult;
		}
		catch (NtlmAuthenticationException e) {
			// Authentication failures drop the controller result and, unlike most branches, do not
			// attach the exception.
			mResult.setResult(WebServiceResult.ServerAuthentication_Error);
			mWorkstepControllerResult = null;
			return mResult;
		} catch (NoInternetException e) {
			mResult.setResult(WebServiceResult.NoInternetConnection);
			mResult.setException(e);
			return mResult;
		}
		
		// Also reached after a failed answer or a cancellation breaks the loop, so this code alone
		// does not mean every request succeeded.
		mResult.setResult(WebServiceResult.OfflineWorkstepsSynced);
		return mResult;
	}

	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType taskReturnType) {
		// Recorded before the listener check, so the cancellation is kept even when nobody is
		// notified.
		mSyncWasCanceled = true;
		
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, onCancelled() skipped -- no mListener");
			return;
		}

		// On cancellation the result may be null; the id is set only when a result exists, but the
		// listener is called either way.
		if (taskReturnType != null) {
			taskReturnType.setTaskID(mTaskID);
		}
		mListener.handleDocumentSyncTaskResult(taskReturnType);
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType taskReturnType) {
		
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, onPostExecute() skipped -- no mListener");
			return;
		}

		// No null check is needed, because doInBackground returns mResult on every path.
		taskReturnType.setTaskID(mTaskID);
		mListener.handleDocumentSyncTaskResult(taskReturnType);
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor threadPool) {
		// Runs on the supplied executor instead of the default one, so several tasks can proceed
		// in parallel when the pool allows it.
		executeOnExecutor(threadPool, new Void[0]);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		// values[0] is the percentage computed in doInBackground, passed to the listener under the
		// document's workstep id.
		if(mListener != null)
			mListener.handleTaskProgress(mWorkstepDocument.getWorkstepId(), values[0].intValue());
	}
	
	@Override
	public WebService getWebService() {

		// Returns the same web service instance that clones share through cloneInto.
		return mWebService;
	}
}
