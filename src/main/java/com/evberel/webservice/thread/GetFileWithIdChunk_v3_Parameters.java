/*
 * Holds the inputs for fetching one chunk of a file: the file id, a byte range given as a start
 * index and a length, the web service to call through, a transaction XML string, and a flag for
 * whether document content information is wanted. Callers create it with the no-argument
 * constructor and then fill each value through its own setter.
 */
package com.evberel.webservice.thread;

import com.evberel.webservice.WebService;

public class GetFileWithIdChunk_v3_Parameters
{
	private String fileId;
	private long startIdx;
	private long length;
	private WebService webService;
	private String transactionInformationXMLString;
	/**
	 * Starts as false, so content information is asked for only after
	 * setNeedDocumentContentInformation(true); the getter and setter for this flag use different
	 * names.
	 */
	private boolean documentContentInformationNeeded = false;

	// Constructors
	public GetFileWithIdChunk_v3_Parameters()
	{
		
	}

	public String getFileId()
	{
		return this.fileId;
	}

	public void setFileId(String fileId)
	{
		this.fileId = fileId;
	}

	public long getStartIdx()
	{
		return this.startIdx;
	}

	public void setStartIdx(long startIdx)
	{
		this.startIdx = startIdx;
	}

	public long getLength()
	{
		return this.length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public WebService getWebService()
	{
		return this.webService;
	}

	public void setWebService(WebService webService)
	{
		this.webService = webService;
	}

	public String getTransactionInformationXMLString()
	{
		return this.transactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		this.transactionInformationXMLString = transactionInformationXMLString;
	}
	
	public boolean isDocumentContentInformationNeeded() 
	{
		return this.documentContentInformationNeeded;
	}

	public void setNeedDocumentContentInformation(boolean need) 
	{
		this.documentContentInformationNeeded = need;
	}
}
