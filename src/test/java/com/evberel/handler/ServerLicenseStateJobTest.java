package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.WebServiceResult;
import com.evberel.testing.StandInHost;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.GenericWorkstepControllerReturnTypeClass;
import com.evberel.workstepcontroller.ClientLicenseInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.server.StandInServer;

/**
 * The server licence state. With each workstep the app asks GetClientLicenseInformation_v1
 * (ConfigChangeAwareGetWorkstepInfoAsyncTask asks both through AsyncMethods); the stand-in never grants a
 * licence, and LicenseCombinationHandler then applies the rules of an unlicensed, unpaid client. (The
 * whole update, WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult, stops earlier
 * on the stand-in's workstep information: WorkStepInformation.FromXmlElement, "Parsing
 * SignatureTemplateElement: incorrect.")
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLicenseStateJobTest extends StandInHost {

    @After
    public void stop() {
        LicenseCombinationHandler.onDestroy();
    }

    @Test
    public void refusedServerLicenceGivesTheUnlicensedRules() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        WebService webService = new WebService(server.getWorkstepControllerUrlPre());
        GenericWorkstepControllerReturnTypeClass licence = AsyncMethods.getClientLicenseInformation_v1(webService, null);
        assertEquals(WebServiceResult.LicenseConfigurationProcessed, licence.getWebServiceResult());

        // as WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult and
        // updateWorkstepDocumentFromWorkstepInformation read it
        ClientLicenseInformation information = ClientLicenseInformation.FromXmlElement(
                licence.getWorkstepControllerResult().mOkInfo.getChild("LicenseInformation"));
        assertFalse(information.isLicensed());
        LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(
                !information.isDemoLicense() && information.isLicensed());

        LicenseCombinationHandler handler = LicenseCombinationHandler.sharedInstance();
        assertEquals(LicenseCombinationHandler.ServerLicensedState.NOT_LICENSED, handler.getServerLicensedState());
        assertEquals(LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED, handler.getLicenseType());
        assertTrue(handler.useDemoCertificate());
        assertTrue(handler.showPoweredByText());
        assertTrue(handler.reduceTimeToLive());
        assertFalse(handler.allowEmailSubjectAndBodyChanges());
    }
}
