/*
 * Carries the reply of one chunk fetch: the document id, the source file name, where the chunk
 * starts, its bytes and its length, plus an optional WorkstepControllerResult and the total file
 * size. It extends GenericWebServiceAsyncTaskReturnType. One constructor passes a WebServiceResult
 * up to that base class, and the other leaves the base class at its own defaults.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GetFileWithIdChunk_v2_ReturnType extends GenericWebServiceAsyncTaskReturnType {
    private String documentId;
    private String sourceFileName;
    /**
     * A long start offset paired with an int chunkLength: the whole file may pass the int range,
     * but a single chunk is sized as an int.
     */
    private long chunkStartIndex;
    private byte[] sourceFileContent;
    /**
     * Set separately from sourceFileContent; nothing here ties it to the length of that array.
     */
    private int chunkLength;

    /**
     * Stays null unless the setter is called, so readers must check for null before using it.
     */
    private WorkstepControllerResult typeWriterWorkstepControllerResult = null;
    /**
     * Starts at -1, a value no real byte count can take, so a reader can test for it to see that
     * the size was never set; a set size of 0 stays distinct.
     */
    private long fileSize = -1;

    public GetFileWithIdChunk_v2_ReturnType() {
    }

    public GetFileWithIdChunk_v2_ReturnType(WebServiceResult aResult) {
        super(aResult);
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public long getChunkStartIndex() {
        return chunkStartIndex;
    }

    public void setChunkStartIndex(long chunkStartIndex) {
        this.chunkStartIndex = chunkStartIndex;
    }

    public byte[] getSourceFileContent() {
        return sourceFileContent;
    }

    /**
     * Stores the caller's array reference itself, so later writes to that array show through
     * getSourceFileContent.
     */
    public void setSourceFileContent(byte[] sourceFileContent) {
        this.sourceFileContent = sourceFileContent;
    }

    public int getChunkLength() {
        return chunkLength;
    }

    public void setChunkLength(int chunkLength) {
        this.chunkLength = chunkLength;
    }

    public WorkstepControllerResult getTypeWriterWorkstepControllerResult() {
        return typeWriterWorkstepControllerResult;
    }

    public void setTypeWriterWorkstepControllerResult(WorkstepControllerResult typeWriterWorkstepControllerResult) {
        this.typeWriterWorkstepControllerResult = typeWriterWorkstepControllerResult;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
