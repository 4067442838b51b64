/*
 * Fetches either metadata or a byte chunk of a server file in the background, using the service,
 * file id, range and transaction XML held in a parameters object. If information is requested,
 * GetFileInformation_v2 supplies the document id, source file name and file size. Otherwise
 * GetFileWithIdChunk_v2 supplies a Base64 chunk, which is decoded together with its start index
 * and length. The server's XML string is parsed into a WorkstepControllerResult. On success its
 * fields are copied into mGetFileWithIdChunkResult; a non-ok answer or a caught exception sets a
 * matching WebServiceResult code instead. That object is returned to onPostExecute and kept, so
 * onPostFinished can deliver it again.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetFileWithIdChunkAsyncTask
extends
ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * public members
	 */
	public GetFileWithIdChunk_v3_Parameters mGetFileWithIdChunkParameters;
	/**
	 * Built by doInBackground and null before it runs; onPostFinished delivers this stored object.
	 */
	public GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;
	/**
	 * constructor to be called from activity, config change aware!
	 */
	public ConfigChangeAwareGetFileWithIdChunkAsyncTask (GetFileWithIdChunk_v3_Parameters argGetFileWithIdChunkParameters, ConfigChangeAwareAsyncTaskListener argOnAsynTaskListener)
	{
		super (argOnAsynTaskListener);
		this.mGetFileWithIdChunkParameters = argGetFileWithIdChunkParameters;
	}
	/**
	 * public methods
	 */
	@Override
	public ConfigChangeAwareGetFileWithIdChunkAsyncTask clone()
	{
		// The copy shares the parameters and result objects and takes this task's ID, so results
		// from either task carry the same ID.
		ConfigChangeAwareGetFileWithIdChunkAsyncTask clone = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(this.mGetFileWithIdChunkParameters, this.mListener);
		this.cloneBaseMembers(clone);
		clone.mGetFileWithIdChunkParameters = this.mGetFileWithIdChunkParameters;
		clone.mTaskID = this.mTaskID;
		clone.mGetFileWithIdChunkResult = this.mGetFileWithIdChunkResult;
		return clone;
	}
	/**
	 * overridden methods of ConfigChangeAwareAsyncTask
	 */
	@SuppressLint("NewApi")
	@Override
	public void start(Executor argExecutor) {
		this.executeOnExecutor(argExecutor, new Void[0]);
	}
	@Override
	protected GetFileWithIdChunk_v3_ReturnType doInBackground(Void... params) {
		// With no listener or no parameters, no server call is made; the result gets
		// WebService_Unknown_Error with no exception attached, and the task ID is still stamped.
		boolean myListenerNotNull = this.mListener != null;
		boolean myParametersNotNull = this.mGetFileWithIdChunkParameters != null;
		SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground");

		if(!myListenerNotNull || !myParametersNotNull)
		{
			this.mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType(
					WebServiceResult.WebService_Unknown_Error);
			/** abort here */
		}else
		{
			/** initialize result */
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType();
			// Starts as the success code; it is replaced by FileWithIdChunk_v3_Error when the
			// server answers not ok, or by the mapped code when an exception is caught.
			WebServiceResult result = WebServiceResult.FileWithIdChunk_v3;
			try
			{
				/** try to get file information, if isDocumentContentInformationNeeded request for FileInformation is true */
				if(this.mGetFileWithIdChunkParameters.isDocumentContentInformationNeeded())
				{
					// Information-only branch: no file content is requested, and the server's XML
					// string is parsed for field access.
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(this.mGetFileWithIdChunkParameters.getWebService().GetFileInformation_v2(this.mGetFileWithIdChunkParameters.getFileId(), this.mGetFileWithIdChunkParameters.getTransactionInformationXMLString()));
					/** check result */
					if(wscr.mBaseResult == BaseResult.ok)
					{
						/** get infos */
						Element myFileInformation = wscr.mOkInfo.getChild("FileInformation");
						String myDocumentId = myFileInformation.getChildTextTrim("DocumentId");
						String mySourceFileName = myFileInformation.getChildTextTrim("SourceFileName");
						long mySourceFileSize = Long.parseLong(myFileInformation.getChildTextTrim("FileSize"));
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetFileInformation_v2, "+"SourceFileName: "+mySourceFileName+", DocumentId: "+myDocumentId+", FileSize: "+mySourceFileSize);
						this.mGetFileWithIdChunkResult.setDocumentId(myDocumentId);
						this.mGetFileWithIdChunkResult.setSourceFileName(mySourceFileName);
						this.mGetFileWithIdChunkResult.setFileSize(mySourceFileSize);
					}else
					{
						// In this case no document fields are set on the result; only the code
						// changes.
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetFileInformation_v2, errorId: "+wscr.mErrorInfo.mErrorID+", Message: "+wscr.mErrorInfo.mErrorMessage);
						result = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}else
				{
					/** generate WSCR from string, for easy value access! */
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(this.mGetFileWithIdChunkParameters.getWebService().GetFileWithIdChunk_v2(this.mGetFileWithIdChunkParameters.getFileId(), this.mGetFileWithIdChunkParameters.getStartIdx(), this.mGetFileWithIdChunkParameters.getLength(), this.mGetFileWithIdChunkParameters.getTransactionInformationXMLString()));
					if(wscr.mBaseResult == BaseResult.ok)
					{
						/** get infos */
						Element myFileChunkContainer = wscr.mOkInfo.getChild("FileChunkContainer");
						String myDocumentId = myFileChunkContainer.getChildTextTrim("DocumentId");
						String mySourceFileName = myFileChunkContainer.getChildTextTrim("SourceFileName");
						String mySourceFileContent = myFileChunkContainer.getChildTextTrim("SourceFileContent");
						this.mGetFileWithIdChunkResult.setDocumentId(myDocumentId);
						this.mGetFileWithIdChunkResult.setSourceFileName(mySourceFileName);
						this.mGetFileWithIdChunkResult.setChunkStartIndex(Long.parseLong(myFileChunkContainer.getChildTextTrim("ChunkStartIndex")));
						this.mGetFileWithIdChunkResult.setChunkLength(Integer.parseInt(myFileChunkContainer.getChildTextTrim("ChunkLength")));
						// The content arrives as Base64 text and is stored as decoded bytes.
						this.mGetFileWithIdChunkResult.setSourceFileContent(Base64.decode(mySourceFileContent));
					}else
					{
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, wscr.mBaseResult == BaseResult.failed, ErrorMessage: "+wscr.mErrorInfo.mErrorMessage);
						result = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
			}catch (OutOfMemoryException e) {
				// Each handler keeps the exception on the result next to a code for its type, so
				// the listener gets both the category and the cause.
				result = WebServiceResult.OutOfMemoryError;
				this.mGetFileWithIdChunkResult.setException(e);
			}catch (IOException e)
			{
				result = WebServiceResult.Network_Generic_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			}catch(XmlPullParserException|WebServiceSoapFaultException e)
			{
				result = WebServiceResult.WebService_Generic_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			} catch (WebServiceWrongResultException e) {
				result = WebServiceResult.WebService_Wrong_Result_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			} catch (NtlmAuthenticationException e) {
				result = WebServiceResult.ServerAuthentication_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			} catch (NoInternetException e) {
				result = WebServiceResult.NoInternetConnection;
				this.mGetFileWithIdChunkResult.setException(e);
			}
			// Set after the try block, so the final code applies to success, a non-ok answer and
			// every caught exception.
			this.mGetFileWithIdChunkResult.setResult(result);
		}
		// Stamped on both paths, including the early abort with missing listener or parameters.
		this.mGetFileWithIdChunkResult.setTaskID(this.mTaskID);
		return this.mGetFileWithIdChunkResult;
	}
	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType argGetFileWithIdChunkResult) {
		if (this.mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostExecute() for task "+this.mTaskID+" skipped -- no mActivity, Status: "+this.getStatus());
		} else {
			mListener.handleGetFileWithIdChunkAsyncTaskResult(argGetFileWithIdChunkResult);
		}
	}
	@Override
	public void onPostFinished() {
		if (this.mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostFinished() for task "+this.mTaskID+" skipped -- no mActivity, Status: "+this.getStatus());
		} else {
			mListener.handleGetFileWithIdChunkAsyncTaskResult(this.mGetFileWithIdChunkResult);
		}
	}
	@Override
	public WebService getWebService()
	{
		// Reads the service from the parameters object, so this needs
		// mGetFileWithIdChunkParameters to be non-null.
		return this.mGetFileWithIdChunkParameters.getWebService();
	}
}
