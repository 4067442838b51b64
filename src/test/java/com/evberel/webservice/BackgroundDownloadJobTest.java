/*
 * Runs the three download tasks in sequence against a freshly started server: the page-id query,
 * the page image download and the chunked file read. The page id from the first task feeds the
 * other two. The PNG file stored by the image download is the reference the joined chunks must
 * equal byte for byte. Every task is started with Runnable::run, so each completes before the next
 * statement.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.testing.StandInHost;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.ImageDownloadParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The background download asks for the page image ids (raw/convertpdf2image), stores a page
 * image, and loads a file in chunks after asking for its size.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadJobTest extends StandInHost {

    /**
     * A negative length sets NeedDocumentContentInformation, and the caller reads the file size
     * from that answer. A length of zero or more asks for that many bytes from start.
     */
    private static GetFileWithIdChunk_v3_ReturnType chunk(WebService webService, String fileId, long start, long length) throws Exception {
        GetFileWithIdChunk_v3_Parameters parameters = new GetFileWithIdChunk_v3_Parameters();
        parameters.setWebService(webService);
        parameters.setFileId(fileId);
        parameters.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        parameters.setNeedDocumentContentInformation(length < 0);
        parameters.setStartIdx(start);
        parameters.setLength(length);
        ConfigChangeAwareGetFileWithIdChunkAsyncTask task = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(parameters, StandInTasks.LISTENER);
        task.start(Runnable::run);
        // The result type is asserted here, so a failed call stops the test at the request that
        // failed.
        assertEquals(WebServiceResult.FileWithIdChunk_v3, task.mGetFileWithIdChunkResult.getResult());
        return task.mGetFileWithIdChunkResult;
    }

    @Test
    public void pageImageIsStoredAndAFileComesInChunks() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        String workstepId = server.getSeededWorkstepIds().get(0);
        WebService webService = new WebService(server.getWorkstepControllerUrlPre());

        ConfigChangeAwareGetDocIdAsyncTask ids = new ConfigChangeAwareGetDocIdAsyncTask(StandInTasks.LISTENER);
        ids.mWorkstepId = workstepId;
        ids.mWebService = webService;
        // The page-image conversion settings are parsed from the raw resource the app ships and
        // detached so the task can own the element.
        ids.mServerConvertpdf2jpgConfig = new SAXBuilder().build(AppContext.mResources.openRawResource(R.raw.convertpdf2image)).detachRootElement();
        ids.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        ids.start(Runnable::run);
        assertEquals(WebServiceResult.WorkstepDocumentImages_v1, ids.mResult.getResult());
        // The id of the first page element in documentPages.
        String pageId = ids.mWorkstepControllerResult.mOkInfo.getChild("documentPages").getChildText("page");

        ImageDownloadParameters parameters = new ImageDownloadParameters();
        parameters.setBitmapReference(new BitmapReference(pageId, 150));
        parameters.setWebService(webService);
        parameters.setWorkstepId(workstepId);
        parameters.setPagenumber(1);
        parameters.setDocRefNumber(1);
        parameters.setUsedGfxFormat("png");
        parameters.setTransactioninfoXMLString(new TransactionInformation().toXMLString());
        ConfigChangeAwareImageDownloadAsyncTask image = new ConfigChangeAwareImageDownloadAsyncTask(parameters, StandInTasks.LISTENER);
        image.mWorkstepDocument = new WorkstepDocument(workstepId);
        image.start(Runnable::run);
        // The task fills the same BitmapReference object the parameters hold, so the stored file's
        // path is read back from it.
        BitmapReference reference = parameters.getBitmapReference();
        byte[] png = Files.readAllBytes(new File(reference.getPath2File()).toPath());
        assertEquals(WebServiceResult.SinglePagePNG_v1, image.get().getResult());

        // Length -1 asks only for the size.
        long size = chunk(webService, pageId, 0, -1).getFileSize();
        assertEquals(png.length, size);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Two chunks cover the file. For example, if size = 1001, the step is 501: the first chunk
        // is bytes 0–500 (length 501) and the second starts at 501 with length min(501, 500) =
        // 500. The loop then stops at 1002. Math.min keeps the last chunk from running past the
        // end. A size of 0 sends no chunk at all.
        for (long start = 0; start < size; start += size / 2 + 1) {
            joined.write(chunk(webService, pageId, start, Math.min(size / 2 + 1, size - start)).getSourceFileContent());
        }
        assertArrayEquals(png, joined.toByteArray());
    }
}
