/*
 * Declares the callbacks through which the tasks in this package return their outcome, one method
 * per kind of call. A task calls its method from onPostExecute on completion, and again from
 * onPostFinished with the stored result. An implementation may therefore receive the same result
 * twice if the caller invokes onPostFinished after completion. Extra parameters echo values of the
 * request, such as an index or a transaction id, so the result can be matched to the request that
 * produced it.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public interface ConfigChangeAwareAsyncTaskListener
{
	
	/**
	 * Implementations must provide this, and handleEnrollmentTaskResult forwards to it unless it
	 * is overridden.
	 */
	void handleEnrollTaskResult(AbstractWebServiceResult result);

	/** The result of a ConfigChangeAwareEnrollmentTask; a listener without its own handling gets it as an enroll result. */
	default void handleEnrollmentTaskResult(AbstractWebServiceResult result)
	{
		handleEnrollTaskResult(result);
	}

	void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction dummyWebServiceAction);
	
	void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument);
	
	void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);
	
	void handleTaskProgress(String message, int progressPercentage);

	void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

	void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

	void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result);

	void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);
	
	void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

	void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int workstepID, boolean signPrivate, boolean appendFile);

	void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int workstepID);

	/**
	 * ConfigChangeAwareCancelTaskResultAsyncTask passes its taskIndex here as workstepID, not the
	 * task id it sent to the server.
	 */
	void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int workstepID);

	void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);
	
	void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int version);

	void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result);
	
	void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int tokenLength);

	void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);
	
	void handleSignatureVerifyResult(AbstractWebServiceResult result);
	
	void handleGetLicense_v1Result(AbstractWebServiceResult result);

    void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result);

    void handleLoadBulkloadingXMLAsyncTaskResult(String bulkloadingXml);

    void handleLoadMappingLogoAsyncTaskResult(byte[] resultBytes);

    void handleGetServerConfigInfoResult(AbstractWebServiceResult result);

    void handleSendTransactionCode_v2Result(AbstractWebServiceResult result);

    void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result);

    void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result);

	void handleGetServerInformationResult(AbstractWebServiceResult result);

	/**
	 * Called by ConfigChangeAwareCancelTransactionCodeAsyncTask. result is null when the call or
	 * the parsing threw, and transactionId is the one that was cancelled.
	 */
	void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionId);

	void handleGetProfileInformationResult(AbstractWebServiceResult result);

	void handleGetUserInformationResult(AbstractWebServiceResult result);

	/**
	 * Receives a UserAddResult, or an ErrorInfo on failure, from ConfigChangeAwareBioUserAddTask.
	 */
	void handleAddBioUserResult(AbstractWebServiceResult result);

	/**
	 * Receives an AddProfileResult, or an ErrorInfo on failure, from
	 * ConfigChangeAwareAddProfileTask.
	 */
	void handleAddProfileResult(AbstractWebServiceResult result);
}
