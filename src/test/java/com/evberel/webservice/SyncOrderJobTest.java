/*
 * Queues three offline requests, each with its own transaction id and transaction XML, and runs
 * the sync task over the queue once. It then checks from positions in the WorkStepInformation XML
 * that the server recorded them in queue order: rotate, then attach, then reject.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.workstepcontroller.PageRotationConfiguration;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sync replays the changes made offline on the server in the order they were made. */
@RunWith(RobolectricTestRunner.class)
public class SyncOrderJobTest extends StandInTasks {

    /**
     * Builds the transaction XML by plain concatenation. The ids here are simple ASCII, so nothing
     * needs escaping.
     */
    private static WorkstepWebserviceRequestData offline(WebServiceCall call, String transactionId) {
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mWebServiceCall = call;
        request.mTransactionId = transactionId;
        request.mTransactionInformationXMLString = "<TransactionInformation><TransactionId>" + transactionId + "</TransactionId></TransactionInformation>";
        return request;
    }

    @Test
    public void offlineChangesAreSentInTheirOrder() throws Exception {
        ArrayList<WorkstepWebserviceRequestData> queue = new ArrayList<WorkstepWebserviceRequestData>();
        WorkstepWebserviceRequestData rotate = offline(WebServiceCall.RotateWorkstepDocumentPages_v1, "t1");
        rotate.mPageRotationConfig = new PageRotationConfiguration();
        // Turn page 1 by 180 degrees clockwise.
        rotate.mPageRotationConfig.mClockwiseAngle = 180;
        rotate.mPageRotationConfig.mNumber = 1;
        queue.add(rotate);
        WorkstepWebserviceRequestData attach = offline(WebServiceCall.AddAttachmentToWorkstepDocument_v3, "t2");
        attach.mAttachmentbytes = "note".getBytes("UTF-8");
        attach.mAttachmentFilename = "note.txt";
        attach.mAttachmentId = "att_1";
        queue.add(attach);
        WorkstepWebserviceRequestData reject = offline(WebServiceCall.RejectWorkstep_v2, "t3");
        reject.mRejectReason = "wrong address";
        queue.add(reject);

        ConfigChangeAwareSyncAsyncTask sync = new ConfigChangeAwareSyncAsyncTask(LISTENER);
        sync.mWebService = new WebService(server.getWorkstepControllerUrlPre());
        // The WorkstepDocument tells the sync which workstep the queued requests belong to.
        sync.mWorkstepDocument = new WorkstepDocument(workstepId);
        sync.mWorkstepWebserviceRequestDataArrayList = queue;
        sync.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        sync.start(Runnable::run);

        // One result covers the whole queue.
        assertEquals(WebServiceResult.OfflineWorkstepsSynced, sync.get().getResult());
        String info = info();
        // indexOf gives -1 when a type is absent, so the chain below fails on any missing entry.
        // With rotated ≥ 0, attached > rotated and rejected > attached, all three must be present
        // and in order.
        int rotated = info.indexOf("Type=\"Rotate");
        int attached = info.indexOf("Type=\"Attach");
        int rejected = info.indexOf("Type=\"Reject\"");
        assertTrue(info, rotated >= 0 && rotated < attached && attached < rejected);
        // The reject reason carried in the third request reaches the server.
        assertTrue(info.contains("<workstepRejectMessage>wrong address</workstepRejectMessage>"));
    }
}
