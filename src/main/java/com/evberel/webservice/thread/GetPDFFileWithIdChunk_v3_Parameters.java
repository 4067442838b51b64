/*
 * Adds the values for a PDF fetch tied to a workstep to the chunked fetch parameters: the workstep
 * id and its request data, a send-or-export mode, a WebServiceCall kept as sendOrSave, a
 * DocumentContentNeeded4 mode and a document reference number. Like its base class, it is filled
 * through setters after the no-argument constructor.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

public class GetPDFFileWithIdChunk_v3_Parameters extends GetFileWithIdChunk_v3_Parameters
{
	private WorkstepWebserviceRequestData workstepWebserviceRequestData;	
	private SendOrExportFileMode sendOrExportFileMode;
	private String workstepId;
	/**
	 * Starts at 1, so a caller that never sets it targets reference number 1 rather than 0.
	 */
	private int docRefNumber = 1;
	
	/**
	 * Uses the same WebServiceCall enum that TemplateDownloadParameters uses to pick the call to
	 * make.
	 */
	private WebServiceCall sendOrSave;	
	private DocumentContentNeeded4 save4Mode;	

	// Constructors
	public GetPDFFileWithIdChunk_v3_Parameters()
	{
		super();
	}

	public String getWorkstepId()
	{
		return workstepId;
	}

	public void setWorkstepId(String workstepId)
	{
		this.workstepId = workstepId;
	}

	public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData() 
	{
		return workstepWebserviceRequestData;
	}

	public void setWorkstepWebserviceRequestData(WorkstepWebserviceRequestData workstepWebserviceRequestData) 
	{
		this.workstepWebserviceRequestData = workstepWebserviceRequestData;
	}
	
	public WebServiceCall getSendOrSave() 
	{
		return sendOrSave;
	}
	
	public void setSendOrSave(WebServiceCall sendOrSave) 
	{
		this.sendOrSave = sendOrSave;
	}

	public SendOrExportFileMode getSendOrExportFileMode() 
	{
		return sendOrExportFileMode;
	}

	public void setSendOrExportFileMode(SendOrExportFileMode sendOrExportFileMode) 
	{
		this.sendOrExportFileMode = sendOrExportFileMode;
	}
	
	public DocumentContentNeeded4 getSave4Mode() 
	{
		return this.save4Mode;
	}
		
	public void setSave4Mode(DocumentContentNeeded4 save4Mode)
	{
		this.save4Mode = save4Mode;
	}

	public int getDocRefNumber() {
		return this.docRefNumber;
	}

	public void setDocRefNumber(int docRefNumber) {
		this.docRefNumber = docRefNumber;
	}
}
