/*
 * Runs one web-service request for a PDF file on a background thread and hands the outcome to the
 * listener's handleGetPDFFileWithIdChunkAsyncTaskResult. Depending on the parameters it fetches
 * either document metadata (document id, source file name, size) or one Base64-decoded chunk of
 * the file's bytes. Metadata requests may first post typewriter annotations. Every outcome,
 * including exceptions, is written into a GetFileWithIdChunk_v3_ReturnType as a WebServiceResult
 * code, and that object is kept in a field. onPostFinished can deliver the kept result again, and
 * clone copies it.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask extends
        // <Params, Progress, Result>
		ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Input for the request, read by doInBackground and getWebService; clone gives the copy this
	 * same reference.
	 */
	public GetPDFFileWithIdChunk_v3_Parameters mGetPDFFileWithIdChunkParameters;

	/**
	 * Result of the last doInBackground run, and what onPostFinished delivers; it stays null until
	 * doInBackground has run.
	 */
	public GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;

	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(GetPDFFileWithIdChunk_v3_Parameters getPDFFileWithIdChunkParameters,
			ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		mGetPDFFileWithIdChunkParameters = getPDFFileWithIdChunkParameters;
	}

	@Override
	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask clone()
	{
		// The constructor already sets the parameters and the listener. cloneBaseMembers copies
		// the base-class state, and the task id and result are then copied, so the copy reports
		// the same outcome through onPostFinished.
		ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask clonedCAController =
				new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(mGetPDFFileWithIdChunkParameters, mListener);
		
		super.cloneBaseMembers(clonedCAController);
		
		clonedCAController.mGetPDFFileWithIdChunkParameters = mGetPDFFileWithIdChunkParameters;
		
		clonedCAController.mTaskID = mTaskID;
		
		clonedCAController.mGetFileWithIdChunkResult = mGetFileWithIdChunkResult;
		
		return clonedCAController;
	}

	@Override
	public WebService getWebService()
	{
		return mGetPDFFileWithIdChunkParameters.getWebService();
	}
	
	@Override
    @SuppressLint("NewApi")
	public void start(Executor executor)
	{
		// executeOnExecutor runs doInBackground on the executor the caller passes in rather than
		// on AsyncTask's default one.
		executeOnExecutor(executor);
	}

	@Override
	protected GetFileWithIdChunk_v3_ReturnType doInBackground(Void... voids)
	{
		SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground");
		// If the listener or the parameters are missing, no request is made, and the result is a
		// WebService_Unknown_Error that still carries the task id.
		if ((mListener != null) && (mGetPDFFileWithIdChunkParameters != null))
		{
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType();
			
			WebServiceResult wsr = null;
			
			try
			{
				// Sets the success code before any request: GetFileWithIdChunk_v3_4Send gives
				// FileWithIdChunk_v3_Ready2Send, and any other value gives FileWithIdChunk_v3. A
				// server failure or exception later overwrites it with an error code.
				wsr = mGetPDFFileWithIdChunkParameters.getSendOrSave() == WebServiceCall.GetFileWithIdChunk_v3_4Send
						? WebServiceResult.FileWithIdChunk_v3_Ready2Send
						: WebServiceResult.FileWithIdChunk_v3;

				if (mGetPDFFileWithIdChunkParameters.isDocumentContentInformationNeeded())
				{
					// Annotations are posted before the content-information request. This call's
					// result never changes wsr, and a null result is simply not stored.
					if (mGetPDFFileWithIdChunkParameters.getWorkstepWebserviceRequestData() != null)
					{
						WorkstepWebserviceRequestData data = mGetPDFFileWithIdChunkParameters
								.getWorkstepWebserviceRequestData();
						WorkstepControllerResult wscr = AsyncMethods.addTypewriterAnnotations_v2(data.mTextAnnotations,
								mGetPDFFileWithIdChunkParameters.getWorkstepId(), mGetPDFFileWithIdChunkParameters.getWebService(),
								data.mTransactionInformationXMLString);

						if (wscr != null) mGetFileWithIdChunkResult.setTypeWriterWorkstepControllerResult(wscr);
					}

					WorkstepControllerResult wscr = null;
					
					// Both flattened and flattenedAfterOriginal request the flattened document
					// information, built from the doc ref number. Every other mode requests the
					// plain document content information.
					if (mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened
							|| mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal)
					{
						GetFlattenedDocumentContentConfiguration flatConfig =
								new GetFlattenedDocumentContentConfiguration(mGetPDFFileWithIdChunkParameters.getDocRefNumber());
						
						wscr = WorkstepControllerResult.FromXmlString(
								mGetPDFFileWithIdChunkParameters.getWebService().GetFlattenedDocumentInformation_v3(mGetPDFFileWithIdChunkParameters
										.getWorkstepId(), flatConfig, mGetPDFFileWithIdChunkParameters
										.getTransactionInformationXMLString()));
					}
					else
					{
						wscr = WorkstepControllerResult.FromXmlString(mGetPDFFileWithIdChunkParameters.getWebService()
								.GetDocumentContentInformation_v3(mGetPDFFileWithIdChunkParameters.getWorkstepId(),
										mGetPDFFileWithIdChunkParameters.getDocRefNumber(),
										mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
					}
					
					// On ok, DocumentId, SourceFileName and FileSize are read from the
					// FileInformation child. FileSize is parsed as a long, so text that does not
					// parse ends in the last catch with WebService_Generic_Error.
					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element fileInformationElement = wscr.mOkInfo.getChild("FileInformation");
						String documentId = fileInformationElement.getChildTextTrim("DocumentId");
						String sourceFileName = fileInformationElement.getChildTextTrim("SourceFileName");
						long fileSize = Long.parseLong(fileInformationElement.getChildTextTrim("FileSize"));
						
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetDocumentContentInformation_v1, SourceFileName: "
								+ sourceFileName + ", DocumentId: " + documentId + ", FileSize: " + fileSize);
						
						mGetFileWithIdChunkResult.setDocumentId(documentId);
						mGetFileWithIdChunkResult.setSourceFileName(sourceFileName);
						mGetFileWithIdChunkResult.setFileSize(fileSize);
					}
					else
					{
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetDocumentContentInformation_v1, errorId: "
								+ wscr.mErrorInfo.mErrorID + ", Message: " + wscr.mErrorInfo.mErrorMessage);
						// A server-side failure only changes the code; unlike the catch blocks, it
						// stores no exception.
						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
				else
				{
					// Chunk branch: requests the part of the file given by the file id, start
					// index and length.
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(
									mGetPDFFileWithIdChunkParameters.getWebService().GetFileWithIdChunk_v2(mGetPDFFileWithIdChunkParameters.getFileId(),
											mGetPDFFileWithIdChunkParameters.getStartIdx(), mGetPDFFileWithIdChunkParameters.getLength(),
											mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
					
					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element fileChunkContainerElement = wscr.mOkInfo.getChild("FileChunkContainer");
						
						mGetFileWithIdChunkResult.setDocumentId(fileChunkContainerElement.getChildTextTrim("DocumentId"));
						mGetFileWithIdChunkResult.setSourceFileName(fileChunkContainerElement.getChildTextTrim("SourceFileName"));
						mGetFileWithIdChunkResult.setChunkStartIndex(Long.parseLong(fileChunkContainerElement.getChildTextTrim("ChunkStartIndex")));
						mGetFileWithIdChunkResult.setChunkLength(Integer.parseInt(fileChunkContainerElement.getChildTextTrim("ChunkLength")));
						// SourceFileContent arrives as Base64 text and is stored as decoded bytes.
						// ChunkStartIndex is parsed as a long and ChunkLength as an int.
						mGetFileWithIdChunkResult.setSourceFileContent(Base64.decode(fileChunkContainerElement.getChildTextTrim("SourceFileContent")));
					}
					else
					{
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, wscr.mBaseResult == BaseResult.failed, ErrorMessage: "
								+ wscr.mErrorInfo.mErrorMessage);
						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
			}
			catch (OutOfMemoryException e)
			{
				// The specific catches come before the last one, so each maps to its own code: out
				// of memory to OutOfMemoryError, IOException to Network_Generic_Error, and SOAP
				// faults and XML parse errors to WebService_Generic_Error. Each also keeps the
				// exception.
				wsr = WebServiceResult.OutOfMemoryError;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (IOException e)
			{
				wsr = WebServiceResult.Network_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (WebServiceSoapFaultException e)
			{
				wsr = WebServiceResult.WebService_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (XmlPullParserException e)
			{
				wsr = WebServiceResult.WebService_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (WebServiceWrongResultException e)
			{
				wsr = WebServiceResult.WebService_Wrong_Result_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (Exception e)
			{
				// Any other exception, such as a number that fails to parse, ends here as
				// WebService_Generic_Error.
				e.printStackTrace();
				wsr = WebServiceResult.WebService_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			
			mGetFileWithIdChunkResult.setResult(wsr);
		}
		else mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType(WebServiceResult.WebService_Unknown_Error);
		
		// The id is stamped on both paths, so every returned result names the task that produced
		// it.
		mGetFileWithIdChunkResult.setTaskID(mTaskID);
		
		return mGetFileWithIdChunkResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		// Delivers the value returned by doInBackground. With no listener attached, the result is
		// only logged, and it stays in the field for onPostFinished.
		if (mListener == null)
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostExecute() for task " + mTaskID
					+ " skipped -- no mActivity, Status: " + getStatus());
		else mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished()
	{
		// Delivers the stored field instead of the AsyncTask argument, so it can be called after
		// the task has finished.
		if (mListener == null)
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostFinished() for task " + mTaskID
					+ " skipped -- no mActivity, Status: " + getStatus());
		else mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(mGetFileWithIdChunkResult);
	}
}
