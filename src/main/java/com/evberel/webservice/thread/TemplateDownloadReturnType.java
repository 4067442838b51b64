/*
 * Carries the result of a template download on top of GenericWebServiceAsyncTaskReturnType: a
 * WorkstepControllerResult, the nested chunked file fetch result, and a second
 * WorkstepControllerResult for client license information. getErrorMessage takes its text from the
 * first of these.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class TemplateDownloadReturnType extends GenericWebServiceAsyncTaskReturnType
{
	// WorkstepController Result
	private WorkstepControllerResult workstepControllerResult = null;
	/**
	 * Starts as null; readers must check it before use.
	 */
	private GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = null;
	private WorkstepControllerResult clientLicenseInformation_v1WorkstepControllerResult;

	// Constructors
	public TemplateDownloadReturnType()
	{
		super();
	}

	public TemplateDownloadReturnType(WebServiceResult webServiceResult)
	{
		super(webServiceResult);
	}

	public WorkstepControllerResult getWorkstepControllerResult()
	{
		return this.workstepControllerResult;
	}

	public String getErrorMessage() 
	{
		// Starts as an empty string, so a missing result or missing ErrorInfo gives "" instead of
		// null; if ErrorInfo exists but holds no message, null is still returned.
		String result = "";
		if(this.workstepControllerResult != null)
		{
			ErrorInfo errorInfo = this.workstepControllerResult.mErrorInfo;
			if(errorInfo != null)
			{
				result = errorInfo.mErrorMessage;
			}
		}
		
		return result;
	}
		
	public void setWorkstepControllerResult(WorkstepControllerResult workstepControllerResult)
	{
		this.workstepControllerResult = workstepControllerResult;
	}
	
	public WorkstepControllerResult getClientLicenseInformation_v1WorkstepControllerResult() {
		return clientLicenseInformation_v1WorkstepControllerResult;
	}

	public void setClientLicenseInformation_v1WorkstepControllerResult(
			WorkstepControllerResult clientLicenseInformation_v1WorkstepControllerResult) {
		this.clientLicenseInformation_v1WorkstepControllerResult = clientLicenseInformation_v1WorkstepControllerResult;
	}

	public GetFileWithIdChunk_v3_ReturnType getGetFileWithIdChunkResult()
	{
		return this.getFileWithIdChunkResult;
	}

	public void setGetFileWithIdChunkResult(GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult)
	{
		this.getFileWithIdChunkResult = getFileWithIdChunkResult;
	}
}
