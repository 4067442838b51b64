package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evberel.helper.AppContext;
import com.evberel.remotesignature.RemoteSignatureDeviceActivity;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.remotesignature.RemoteSignatureUserActivity;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Sig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;



/**
 * Job 21: the remote (OTP) signature screens as RemoteSignatureHandler starts them (SignHandler
 * calls initWithSignature, then startTransactionCodeSigning after the sync), with DocumentImage
 * built but not created as the host (its onCreate stops in WorkstepCounter). The stand-in server
 * has no remote-signature provider, so the user screen's RequestInformationForSendTransactionCode_v1
 * ends in its refusal; the device and OTP screens need the devices that call would list.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSignatureJobTest extends SigningHost {

    private Intent startSigning(Bundle params) {
        Sig sig = new Sig();
        sig.mParamsBundle = params;
        RemoteSignatureHandler.sharedInstance().initWithSignature(rect, sig);
        RemoteSignatureHandler.sharedInstance().startTransactionCodeSigning();
        ShadowLooper.idleMainLooper();
        return shadowOf(AppContext.mCurrentActivity).getNextStartedActivity();
    }

    @Test
    public void withoutAUserIdTheUserScreenComesFirstWithItTheDeviceScreen() {
        Intent user = startSigning(new Bundle());
        assertEquals(RemoteSignatureUserActivity.class.getName(), user.getComponent().getClassName());
        assertTrue((user.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        Bundle params = new Bundle();
        params.putString("trRsNamUserId", "jane.doe");
        Intent device = startSigning(params);
        assertEquals(RemoteSignatureDeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("jane.doe", RemoteSignatureHandler.sharedInstance().mUserId);
    }

    @Test
    public void theUserScreenAsksTheServerForTheUsersDevicesAndShowsItsRefusal() throws Exception {
        Intent intent = startSigning(new Bundle());
        RemoteSignatureUserActivity screen = Robolectric.buildActivity(RemoteSignatureUserActivity.class, intent).setup().get();
        View request = screen.findViewById(R.id.RemoteSignatureRequestInformationButton);
        ((EditText) screen.findViewById(R.id.etRemoteSignatureUserID)).setText("jane.doe");
        assertTrue(request.isEnabled());

        request.performClick();
        ShadowLooper.idleMainLooper();
        View progress = screen.findViewById(R.id.rlRemoteSignatureRequestingInformationContainer);
        assertEquals(View.VISIBLE, progress.getVisibility());
        for (int i = 0; i < 250 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("jane.doe", RemoteSignatureHandler.sharedInstance().mUserId);
        assertTrue(request.isEnabled());
        Fragment error = screen.getSupportFragmentManager().findFragmentByTag("GenericErrorDialog");
        assertNotNull(error);
        // the server's refusal with its error code (a network failure would be NETWORK_ERROR_GENERIC)
        assertEquals(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR.name(), error.getArguments().getString("extra_id"));
        assertTrue(error.getArguments().getString("DialogParameter_WorkstepInfoErrorMessage").contains("ERR0003"));
    }
}
