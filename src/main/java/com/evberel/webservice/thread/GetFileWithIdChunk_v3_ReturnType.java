/*
 * Carries the outcome of a chunked file fetch. On top of the result kept by
 * GenericWebServiceAsyncTaskReturnType, it holds the document id, the source file name, the
 * chunk's start offset, bytes and length, an optional WorkstepControllerResult and the total file
 * size. One constructor leaves the result to the superclass default; the other passes a
 * WebServiceResult on to it.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GetFileWithIdChunk_v3_ReturnType extends GenericWebServiceAsyncTaskReturnType
{

	private String documentId;
	private String sourceFileName;
	private long chunkStartIndex;
	private byte[] sourceFileContent;
	/**
	 * An int, while the start index is a long, so one chunk's length stays within int range even
	 * when offsets go beyond it.
	 */
	private int chunkLength;
	private WorkstepControllerResult typeWriterWorkstepControllerResult = null;
	
	/**
	 * Starts at -1, so a size that was never set can be told apart from a real size of zero or
	 * more.
	 */
	private long fileSize = -1;

	// Constructors
	public GetFileWithIdChunk_v3_ReturnType()
	{
		super();
	}
	
	public GetFileWithIdChunk_v3_ReturnType(WebServiceResult result)
	{
		super(result);
	}

	public String getDocumentId()
	{
		return this.documentId;
	}

	public void setDocumentId(String documentId)
	{
		this.documentId = documentId;
	}

	public String getSourceFileName()
	{
		return this.sourceFileName;
	}

	public void setSourceFileName(String sourceFileName)
	{
		this.sourceFileName = sourceFileName;
	}

	public long getChunkStartIndex()
	{
		return this.chunkStartIndex;
	}

	public void setChunkStartIndex(long chunkStartIndex)
	{
		this.chunkStartIndex = chunkStartIndex;
	}

	public byte[] getSourceFileContent()
	{
		return this.sourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent)
	{
		this.sourceFileContent = sourceFileContent;
	}

	public int getChunkLength()
	{
		return this.chunkLength;
	}

	public void setChunkLength(int chunkLength)
	{
		this.chunkLength = chunkLength;
	}
	
	public WorkstepControllerResult getTypeWriterWorkstepControllerResult() 
	{
		return this.typeWriterWorkstepControllerResult;
	}
	
	public void setTypeWriterWorkstepControllerResult(WorkstepControllerResult workstepControllerResult) 
	{
		this.typeWriterWorkstepControllerResult = workstepControllerResult;
	}
	
	public long getFileSize() 
	{
		return this.fileSize;
	}
	
	public void setFileSize(long fileSize) 
	{
		this.fileSize = fileSize;
	}
}
