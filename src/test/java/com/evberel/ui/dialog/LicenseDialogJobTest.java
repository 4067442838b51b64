package com.evberel.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.evberel.enums.WebServiceResult;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ManagedDialogs;
import com.evberel.testing.StandInHost;
import com.evberel.ui.SOPPermissionActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.AsyncMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.server.StandInServer;

/**
 * The licence dialog (dialog 91, opt_license), shown on the SDK's SOPPermissionActivity. "Request
 * using server" asks the License service (the stand-in always refuses) and the refusal is shown. The
 * voucher button is blocked: licensing.Challenge hashes with enums.DigestAlgorithms, whose enum
 * initialiser decodes a hidden string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class LicenseDialogJobTest extends StandInHost {

    @Test
    public void serverRequestIsRefusedAndTheRefusalShown() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        activity.showDialog(91);
        LicenseDialog dialog = (LicenseDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.licensing_status_not_licensed),
                ((TextView) dialog.findViewById(R.id.tv_licensing_status)).getText().toString());

        // the user types the licence server's address; the app's server-URL setting stays as it is
        ((EditText) dialog.findViewById(R.id.et_licensing_server_url)).setText(server.getBaseUrl());
        ((EditText) dialog.findViewById(R.id.et_licensing_server_username)).setText("anna@example.com");
        ((EditText) dialog.findViewById(R.id.et_licensing_server_password)).setText("pw");
        dialog.findViewById(R.id.btn_licensing_request_using_server).performClick();

        String expected = activity.getString(R.string.error_license_not_found);
        Host.awaitOnMainLooper(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // the next WorkstepController call goes through: the licence request (credentials set in
        // WebService.setAuthInRequestHeaderProperties, then GetLicense_v1) leaves WebService's call
        // counters with the parities its checks expect
        assertEquals(WebServiceResult.WorkstepInformation_v1, AsyncMethods.getWorkstepInformation_v2(
                server.getSeededWorkstepIds().get(0), new WebService(server.getWorkstepControllerUrlPre()), null)
                .getWebServiceResult());
    }
}
