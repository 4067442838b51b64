/*
 * Mutable holder for the inputs of one chunked fetch of a file by id: the file, a byte range given
 * as start index and length, the WebService to call, a transaction XML string, and a flag asking
 * for document content information. The setters store values as given, with no checks.
 */
package com.evberel.webservice.thread;

import com.evberel.webservice.WebService;

public class GetFileWithIdChunk_v2_Parameters {
    private String fileId;
    /**
     * Together with length, this describes the requested range; for example, startIdx 4096 with
     * length 1024 asks for the bytes from 4096 up to 5119. Neither field is checked against the
     * other or against the file size.
     */
    private long startIdx;
    private long length;
    private WebService webService;
    private String transactionInformationXMLString;

    /**
     * Stays false unless the setter is called, so callers that never touch it do not ask for
     * content information.
     */
    private boolean needDocumentContentInformation = false;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getStartIdx() {
        return startIdx;
    }

    public void setStartIdx(long startIdx) {
        this.startIdx = startIdx;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public WebService getWebService() {
        return webService;
    }

    public void setWebService(WebService webService) {
        this.webService = webService;
    }

    public String getTransactionInformationXMLString() {
        return transactionInformationXMLString;
    }

    public void setTransactionInformationXMLString(String transactionInformationXMLString) {
        this.transactionInformationXMLString = transactionInformationXMLString;
    }

    public boolean isDocumentContentInformationNeeded() {
        return this.needDocumentContentInformation;
    }

    public void setNeedDocumentContentInformation(boolean needDocumentContentInformation) {
        this.needDocumentContentInformation = needDocumentContentInformation;
    }
}
