/*
 * Finishes and rejects worksteps through send() and checks the server's WorkStepInformation. The
 * reject test also calls the app's result handler directly to check that it drops DocumentImage's
 * static task on a wrong-result error. The finish test shows the server refusing the seeded
 * workstep. It then creates a workstep whose only signature field is optional, reassigns
 * workstepId, and finishes that one.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.AppContext;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.nio.file.Files;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Finishing and rejecting a workstep through the app's general web service task. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowJobsTest extends StandInTasks {

    @Test
    public void rejectWithoutAReasonRejectsWithAnEmptyMessage() throws Exception {
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        // An empty reason, not null, is what this test sends.
        request.mRejectReason = "";
        ConfigChangeAwareAsyncTaskGeneral task = send(WebServiceCall.RejectWorkstep_v2, request);

        // Here the task's get() yields the WebServiceResult enum itself.
        assertEquals(WebServiceResult.RejectedWorkstep_v1, task.get());
        assertTrue(info(), info().contains("<workstepRejected>1</workstepRejected>"));
        // Either spelling of an empty element passes, since an XML writer may emit either.
        assertTrue(info().contains("<workstepRejectMessage></workstepRejectMessage>") || info().contains("<workstepRejectMessage/>"));

        // a reject the server answers wrongly: the app's handler releases the task and shows the error
        AppContext.mCurrentActivity = Robolectric.buildActivity(DocumentImage.class).get();
        // The handler reads this static task, so it is set up the way a running reject would leave
        // it.
        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(LISTENER);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepId;
        DocumentImage.mAsyncWebServiceTask.mWebservice2Call = WebServiceCall.RejectWorkstep_v2;
        new ConfigChangeAwareAsyncTaskHandler().handleAsyncTaskResult(WebServiceResult.WebService_Wrong_Result_Error, null);
        // After an error, the handler clears the static reference so no task stays attached.
        assertNull(DocumentImage.mAsyncWebServiceTask);
    }

    @Test
    public void finishWaitsForRequiredFields() throws Exception {
        // The seeded workstep has required fields not yet filled, so the server answers failed.
        ConfigChangeAwareAsyncTaskGeneral refused = send(WebServiceCall.FinishWorkstep_v2, new WorkstepWebserviceRequestData());
        assertEquals(BaseResult.failed, refused.mWorkstepControllerResult.mBaseResult);

        // a workstep whose only field is optional
        WebService webService = new WebService(server.getWorkstepControllerUrlPre());
        String pdf = Base64.encode(Files.readAllBytes(new File("src/main/res/raw/demo_contract.pdf").toPath()));
        String fileId = WorkstepControllerResult.FromXmlString(webService.UploadDocument_v2(pdf, "optional.pdf", 60, ""))
                .mOkInfo.getChildText("DocumentId");
        // One signature field on page 1 with required set to 0.
        Element config = new Element("WorkstepConfiguration").addContent(
                new Element("sig").addContent(new Element("positionPage").setText("1")).addContent(new Element("required").setText("0")));
        // From here on, send() and info() address the new workstep.
        workstepId = WorkstepControllerResult.FromXmlString(webService.CreateAdhocWorkstep_v2(fileId, config, ""))
                .mOkInfo.getChildText("WorkstepId");
        ConfigChangeAwareAsyncTaskGeneral task = send(WebServiceCall.FinishWorkstep_v2, new WorkstepWebserviceRequestData());
        assertEquals(WebServiceResult.FinishedWorkstep_v1, task.get());
        assertTrue(info(), info().contains("<workstepFinished>1</workstepFinished>"));
    }
}
