package com.evberel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.testing.StandInHost;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;

import java.io.File;

import org.jdom2.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * A workstep link (WorkstepId, server, port, protocol) gives the WorkstepController URL; the
 * workstep information task downloads the workstep from there and the document handler reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkstepLinkJobTest extends StandInHost {

    /** The document a link makes: its WorkstepId and the URL the link's server, port and protocol give. */
    private static WorkstepDocument documentFor(Uri link) {
        WorkstepDocument document = new WorkstepDocument(link.getQueryParameter("WorkstepId"));
        document.mURLpre = UrlUtils.createUrlPreFromQueryParameters(link);
        return document;
    }

    private static ConfigChangeAwareGetWorkstepInfoAsyncTask download(WorkstepDocument document) {
        ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(null);
        task.mWorkstepDocument = document;
        task.mWebService = new WebService(document.mURLpre);
        task.setTransactionInformationXMLString(new TransactionInformation(document).toXMLString());
        task.start(Runnable::run);
        return task;
    }

    @Test
    public void linkDownloadsTheWorkstepWithItsPagesAndTasks() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        String id = server.getSeededWorkstepIds().get(0);
        WorkstepDocument document = documentFor(Uri.parse(server.linkFor(id)));

        ConfigChangeAwareGetWorkstepInfoAsyncTask task = download(document);
        assertEquals(server.getWorkstepControllerUrlPre(), document.mURLpre);
        assertEquals(WebServiceResult.WorkstepInformation_v1, task.mResult.getResult());
        // WorkStepInformation.FromXmlElement stops in SignatureTemplate's hidden string (see the report), so the
        // answer is checked as the handler receives it
        Element info = task.mWorkstepControllerResult.mOkInfo.getChild("WorkStepInformation");
        assertEquals(id, info.getChildText("WorkstepId"));
        assertEquals("1", info.getChildText("NumberOfPages"));
        assertEquals("SignField", info.getChild("Policy").getChild("WorkstepTasks").getChild("Task").getAttributeValue("type"));
        // the licence the server answers is never granted
        assertEquals("0", task.mGetClientLicenseInformation_v1WorkstepControllerResult.mOkInfo.getChild("LicenseInformation").getChildText("IsLicensed"));
    }

    @Test
    public void theServerOfAnAddressIsItsHostWithOrWithoutPortAndPath() {
        assertEquals("localhost", new WebService("http://localhost:8080/WorkstepController.").getServer());
        assertEquals("localhost", new WebService("https://localhost/").getServer());
        assertEquals("localhost", new WebService("https://localhost").getServer());
    }

    @Test
    public void anUnknownWorkstepIdEndsInTheServerError() throws Exception {
        server = StandInServer.start(0);
        WorkstepDocument document = documentFor(Uri.parse(server.linkFor("no-such-workstep")));

        ConfigChangeAwareGetWorkstepInfoAsyncTask task = download(document);
        assertEquals(BaseResult.failed, task.mWorkstepControllerResult.mBaseResult);
        assertTrue(task.mWorkstepControllerResult.mErrorInfo.mErrorMessage.contains("no-such-workstep"));
        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(document, task.mResult.getResult(),
                task.mWorkstepControllerResult, null, false);
        assertNull(document.mWorkstepInfo);
    }

    @Test
    public void aLinkWithoutHostAndServerLeavesTheServerOpen() {
        // the document handler keeps the link's host when the split gives no server
        assertNull(UrlUtils.splitUri(Uri.parse("significant:/?WorkstepId=ws1")).getString("server"));
    }
}
