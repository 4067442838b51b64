/*
 * Uploads the bundled demo PDF in two chunks through the upload task, then creates an ad-hoc
 * workstep from the upload's file id and checks what the server returns for it. Each task is
 * started with Runnable::run, so its work runs on the test thread before get() is read. Every call
 * goes through the one WebService bound to the server's workstep-controller URL.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.testing.StandInHost;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * A picked PDF is uploaded in chunks (the first one starts the upload and gets the file id)
 * and an ad-hoc workstep is created from the upload with the app's createadhocworkstep configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocUploadJobTest extends StandInHost {

    private WebService webService;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0);
        webService = new WebService(server.getWorkstepControllerUrlPre());
    }

    /**
     * Sends bytes from..to (end exclusive) at offset from. A null fileId marks the first chunk,
     * and the file id that chunk returns is passed to the next one.
     */
    private ConfigChangeAwareDocumentUploadAsyncTask chunk(byte[] pdf, String fileId, int from, int to) throws Exception {
        ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(StandInTasks.LISTENER);
        task.setWebService(webService);
        task.setDocumentName("contract.pdf");
        task.setDocumentByteSize(pdf.length);
        task.setTimetolive(10080);
        task.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        task.setFileId(fileId);
        task.setOffset(from);
        task.setChunkBytes(Arrays.copyOfRange(pdf, from, to));
        task.start(Runnable::run);
        assertEquals(WebServiceResult.WebService_Success_Result, task.get().getResult());
        return task;
    }

    @Test
    public void chunkedUploadBecomesAnAdhocWorkstepTheServerServes() throws Exception {
        byte[] pdf = Files.readAllBytes(new File("src/main/res/raw/demo_contract.pdf").toPath());
        // Integer halving puts any odd byte in the second chunk: a 1001-byte file goes as 0..500
        // and 500..1001.
        int half = pdf.length / 2;
        String fileId = chunk(pdf, null, 0, half).getFileId();
        chunk(pdf, fileId, half, pdf.length);

        ConfigChangeAwareCreateWorkstepAsyncTask create = new ConfigChangeAwareCreateWorkstepAsyncTask(StandInTasks.LISTENER);
        create.mWebService = webService;
        create.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
        create.mPDFDocument = new PDFDocument("", "contract.pdf");
        // Using the upload's file id as the document id ties the new workstep to the uploaded
        // bytes.
        create.mPDFDocument.setDocId(fileId);
        // The configuration root is detached from its parsed document, since JDOM lets an element
        // have only one parent.
        create.mWorkstepConfig = new SAXBuilder().build(AppContext.mResources.openRawResource(R.raw.createadhocworkstep)).detachRootElement();
        create.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        create.start(Runnable::run);

        assertEquals(WebServiceResult.AdhocWorkstepCreated, create.get().getResult());
        String workstepId = create.mWorkstepDocument.getWorkstepId();
        assertEquals(server.getWorkstepControllerUrlPre(), create.mWorkstepDocument.mURLpre);
        // the server serves the new workstep under the label of the app's configuration
        String info = webService.GetWorkstepInformation_v2(workstepId, new TransactionInformation().toXMLString());
        assertTrue(info, info.contains("<WorkstepLabel>Ad hoc document</WorkstepLabel>"));
        // ISO-8859-1 maps each byte to one character, so the check reads the served file's first
        // four bytes as the PDF header.
        assertTrue(new String(server.getWorkstepPdf(workstepId), "ISO-8859-1").startsWith("%PDF"));
    }
}
