package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.testing.StandInHost;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

import standin.server.StandInServer;

/**
 * The state the signing handlers find once the launcher shows a workstep: the workstep of the
 * stand-in server as the shown document, DocumentImage as the current activity (built, not created:
 * its onCreate stops in WorkstepCounter), its document view, and an enabled field "Signature_1".
 */
abstract class SigningHost extends StandInHost {

    protected SignatureRectangle rect;

    @Before
    public void showStandInWorkstep() throws IOException {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        WorkstepDocument workstep = new WorkstepDocument(server.getSeededWorkstepIds().get(0));
        workstep.mURLpre = server.getWorkstepControllerUrlPre();
        WorkstepDocumentHandler.mWorkstepDocument = workstep;
        DocumentImage documentImage = Robolectric.buildActivity(DocumentImage.class).get();
        AppContext.mCurrentActivity = documentImage;
        AppContext.mCurrentDialogActivity = null;
        AppMembers.sDocumentView = new TouchImageViewPager(documentImage);

        rect = new SignatureRectangle();
        rect.mId = "Signature_1";
        rect.mIsEnabled = true;
    }

    @After
    public void stopStandIn() {
        AppMembers.sDocumentView = null;
        AppContext.mCurrentDialogActivity = null;
    }
}
