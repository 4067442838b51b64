/*
 * Uploads one chunk of a document to the server in the background and reports the outcome to the
 * listener. Callers set the document data, offset, chunk bytes and web service before start. When
 * offset is 0, doInBackground first starts the upload on the server to get the file ID; for any
 * other offset it uses the file ID already set. The result, stamped with the task ID, is kept in
 * taskResult, so onPostFinished delivers the same object that onPostExecute received.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareDocumentUploadAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Byte position of chunkBytes within the whole document; the value 0 marks the first chunk and
	 * triggers StartDocumentUpload_v2.
	 */
	private long offset;
	/**
	 * Server-side ID of the upload, taken from the start reply on the first chunk or supplied
	 * through setFileId for later ones.
	 */
	private String fileId;
	private byte[] chunkBytes;
	private WebService webService;
	private GenericWebServiceAsyncTaskReturnType taskResult; 
	
	private String transactionInformationXMLString; 
	
	private String documentName;
	/**
	 * Total document size, sent as a string when the upload is started.
	 */
	private int documentByteSize;
	private int timetolive;
	
	/**
	 * Both flags default to true; this class only stores them, copies them in clone and exposes
	 * them through the boolean getters.
	 */
	private boolean showWorkstepAfterCreation = true;
	private boolean showErrorDialogInCaseOfError = true;
	
	public String getDocumentName() {
		return documentName;
	}


	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}


	public int getDocumentByteSize() {
		return documentByteSize;
	}


	public void setDocumentByteSize(int documentByteSize) {
		this.documentByteSize = documentByteSize;
	}


	public String getTransactionInformationXMLString() {
		return transactionInformationXMLString;
	}


	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) {
		this.transactionInformationXMLString = transactionInformationXMLString;
	}


	public int getTimetolive() {
		return timetolive;
	}


	public void setTimetolive(int timetolive) {
		this.timetolive = timetolive;
	}


	public ConfigChangeAwareDocumentUploadAsyncTask(ConfigChangeAwareAsyncTaskListener listener) 
	{
		super(listener);
	}
	
	@Override
 	public ConfigChangeAwareDocumentUploadAsyncTask clone()
	{
		ConfigChangeAwareDocumentUploadAsyncTask ccatd = new ConfigChangeAwareDocumentUploadAsyncTask(mListener);
 		
		cloneBaseMembers(ccatd);
		
		// Copied explicitly so the clone reports its results under the same task ID.
		ccatd.mTaskID = mTaskID;
		
		ccatd.taskResult = taskResult;
		ccatd.offset = offset;
		ccatd.fileId = fileId;
		// The chunk array is shared by reference, not copied.
		ccatd.chunkBytes = chunkBytes;
		ccatd.webService = webService;
		
		ccatd.documentName = documentName;
		ccatd.documentByteSize = documentByteSize;
		ccatd.timetolive = timetolive;
		ccatd.transactionInformationXMLString = transactionInformationXMLString;
		ccatd.showErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
		ccatd.showWorkstepAfterCreation = showWorkstepAfterCreation;
		
		return ccatd;
	}


	public void setOffset(long offset) {
		this.offset = offset;
	}


	public void setFileId(String fileId) {
		this.fileId = fileId;
	}


	public String getFileId() {
		return this.fileId;
	}
	
	public void setChunkBytes(byte[] chunkBytes) {
		this.chunkBytes = chunkBytes;
	}

	/**
	 * Returns 0 when no chunk has been set.
	 */
	public int getChunkBytesLength() {
		int chunkBytesLength = 0;
		if (chunkBytes != null)
			chunkBytesLength = chunkBytes.length;
		return chunkBytesLength;
	}

	public void setWebService(WebService webService) {
		this.webService = webService;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void start (Executor executor)
	{
		executeOnExecutor(executor);
	}
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... arg0) 
	{
		// Without a listener nothing is sent to the server, and the task yields
		// WebService_Unknown_Error.
		if (mListener != null)
		{
			GenericWebServiceAsyncTaskReturnType result = null;
			WebServiceResult webServiceResult = null;
			Exception webServiceException = null;

			// beim ersten Chunk wird der Upload gestartet und die Datei-ID vom Server geholt
			if (offset == 0)
			{
				try {
					String docById = webService.StartDocumentUpload_v2(documentName, String.valueOf(documentByteSize), timetolive, transactionInformationXMLString);
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(docById);
					Element okInfo = wscr.mOkInfo;
					ErrorInfo errorInfo = wscr.mErrorInfo; 
					// An okInfo element supplies the file ID. An errorInfo element maps to
					// WebService_Wrong_Result_Error, and a reply with neither maps to
					// WebService_Generic_Error.
					if (okInfo != null)
					{
						fileId = DocumentId.FromXmlElement(okInfo);
					}
					else if (errorInfo != null)
					{
						SIGNificantLog.d((new StringBuilder()).append("ConfigChangeAwareDocumentUploadAsyncTask, doInBackground, error-info von StartDocumentUpload_v1: ").append(errorInfo.mErrorID).append(", ").append(errorInfo.mErrorMessage).toString());
						webServiceResult = WebServiceResult.WebService_Wrong_Result_Error; 
					}
					else
					{
						webServiceResult = WebServiceResult.WebService_Generic_Error; 
					}
				}catch (OutOfMemoryException  e)
				{
					webServiceResult = WebServiceResult.OutOfMemoryError; 
					webServiceException = e;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					webServiceException = e;
					// I/O failures whose message check4AuthError recognises become
					// ServerAuthentication_Error; all others become Network_Generic_Error.
					if (WebService.check4AuthError(e.getMessage()) == true)
					{
						webServiceResult = WebServiceResult.ServerAuthentication_Error;
					}
					else
					{
						webServiceResult = WebServiceResult.Network_Generic_Error;
					}
				}
				catch (WebServiceSoapFaultException  e)
				{
					webServiceResult = WebServiceResult.WebService_Generic_Error; 
					webServiceException = e;
				}
				catch (WebServiceWrongResultException e)
				{
					webServiceResult = WebServiceResult.WebService_Wrong_Result_Error; 
					webServiceException = e;
				} catch (NtlmAuthenticationException e) 
				{
					e.printStackTrace();
 					webServiceResult = WebServiceResult.ServerAuthentication_Error;
					webServiceException = e;
				}
				catch (NoInternetException e) 
				{
					e.printStackTrace();
 					webServiceResult = WebServiceResult.NoInternetConnection;
					webServiceException = e;
				} catch (XmlPullParserException e)
				{
					webServiceResult = WebServiceResult.WebService_Generic_Error; 
					webServiceException = e;
				}
				
					
			}
			
			// A non-null webServiceResult means starting the upload failed, so the chunk is not
			// sent. Example: at offset 0 with a good start reply, webServiceResult stays null and
			// the chunk is uploaded under the new fileId; at offset 0 with an IOException, the
			// task ends here with a network or authentication error.
			if (webServiceResult != null)
			{
				result = new GenericWebServiceAsyncTaskReturnType(webServiceResult);
				result.setException(webServiceException);
			}
			else
			{
   				GenericWebServiceAsyncTaskReturnType tmpresult = AsyncMethods.uploadDocumentChunkForAdhocWorkstepCreation(webService, fileId, offset, chunkBytes, transactionInformationXMLString);
				// Only status and exception are carried into a new result object; the task ID is
				// set below.
				result = new GenericWebServiceAsyncTaskReturnType(tmpresult.getResult());
				result.setException(tmpresult.getException());
			}
				
			taskResult = result;
		}
		else
		{
 			taskResult = new GenericWebServiceAsyncTaskReturnType(WebServiceResult.WebService_Unknown_Error);
		}
		
		// Stamped here in the background, so the result delivered by onPostExecute and by
		// onPostFinished carries the ID.
		taskResult.setTaskID(mTaskID);
		return taskResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d((new StringBuilder()).append("ConfigChangeAwareDocumentUploadAsyncTask, onPostExecute() for task ").append(mTaskID).append(" skipped -- no mListener, Status: ").append(getStatus()).toString());
		}
		else
		{
			mListener.handleDocumentUploadAsyncTaskResult(result);
		}
		
	}

	@Override
	public void onPostFinished() {
		if (mListener == null)
		{
			SIGNificantLog.d((new StringBuilder()).append("ConfigChangeAwareDocumentUploadAsyncTask, onPostFinished() for task ").append(mTaskID).append(" skipped -- no mListener, Status: ").append(getStatus()).toString());
		}
		else
		{
			// Delivers the stored result again; it is null unless doInBackground has run on this
			// task or on the task it was cloned from.
			mListener.handleDocumentUploadAsyncTaskResult(taskResult);
		}
	}

	@Override
	public WebService getWebService() {
		return webService;
	}

	public boolean showErrorDialogInCaseOfError() {
		return this.showErrorDialogInCaseOfError;
	}
	
	public void setShowErrorDialogInCaseOfError (boolean showErrorDialogInCaseOfError)
	{
		this.showErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
	}

	public boolean showWorkstepAfterCreation() {
		return this.showWorkstepAfterCreation;
	}

	public void setShowWorkstepAfterCreation (boolean showWorkstepAfterCreation)
	{
		this.showWorkstepAfterCreation = showWorkstepAfterCreation;
	}
	
}
