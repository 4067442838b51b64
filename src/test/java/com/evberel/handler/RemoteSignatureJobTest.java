/*
 * Tests the remote signature flow across its three screens (user, device and sign), each built
 * with Robolectric from the intent the previous step started. startSigning marks the field and its
 * Sig as a remote signature through one shared params bundle, runs initWithSignature and then
 * startTransactionCodeSigning, and returns the screen the current activity started. The user and
 * device ids in that bundle decide which screen comes first. The server from SigningHost is given
 * signing devices per user and hands back the code it sent. Answers arrive off the main thread, so
 * the tests poll the main looper until a handler field changes or a started activity appears.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.remotesignature.RemoteSignatureSignActivity;
import com.evberel.testing.Host;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.remotesignature.RemoteSignatureDeviceActivity;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.remotesignature.RemoteSignatureUserActivity;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowLooper;



/**
 * The remote (OTP) signature screens as RemoteSignatureHandler starts them (SignHandler
 * calls initWithSignature, then startTransactionCodeSigning after the sync), with DocumentImage
 * built but not created as the host (its onCreate stops in WorkstepCounter). The stand-in server
 * knows the remote-signature users and their signing devices, and keeps the one-time password it
 * sends to a device (read here as the device would show it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteSignatureJobTest.MeasuringPaint.class)
public class RemoteSignatureJobTest extends SigningHost {

    /**
     * Without native graphics Paint.getTextBounds leaves the bounds empty, so the signature image's
     * search for the largest font that fits never ends. Here text is as high as the text size and
     * half as wide per character, as a plain font measures on a device.
     */
    @Implements(value = Paint.class, isInAndroidSdk = false)
    public static class MeasuringPaint extends ShadowPaint {
        /**
         * Bounds are measured from the baseline: the top is minus the text size and the right edge
         * is half the size per character. For size 20 and characters 0 to 5 that gives (0, -20,
         * 50, 0).
         */
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            bounds.set(0, -Math.round(getTextSize()), Math.round(getTextSize() * (end - start) / 2), 0);
        }
    }

    /**
     * The same bundle goes on the Sig and on the field rect, so both see trModType and any ids the
     * caller added.
     */
    private Intent startSigning(Bundle params) {
        // a remote-signature field: the field shares its Sig's params (WorkstepDocumentHandler)
        params.putString("trModType", "RemoteSignature");
        Sig sig = new Sig();
        sig.mParamsBundle = params;
        rect.mParamsBundle = params;
        RemoteSignatureHandler.sharedInstance().initWithSignature(rect, sig);
        RemoteSignatureHandler.sharedInstance().startTransactionCodeSigning();
        // The screen start is posted, so the looper runs before the started intent is read; the
        // result is null if no screen started.
        ShadowLooper.idleMainLooper();
        return shadowOf(AppContext.mCurrentActivity).getNextStartedActivity();
    }

    @Test
    public void withoutAUserIdTheUserScreenComesFirstWithItTheDeviceScreen() {
        Intent user = startSigning(new Bundle());
        assertEquals(RemoteSignatureUserActivity.class.getName(), user.getComponent().getClassName());
        // FLAG_ACTIVITY_NO_HISTORY keeps the user screen off the back stack once it is left.
        assertTrue((user.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        Bundle params = new Bundle();
        params.putString("trRsNamUserId", "jane.doe");
        // With a user id in the params the user screen is skipped, the device screen starts, and
        // the handler takes that id.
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
        // The request button is enabled with a user id typed in.
        assertTrue(request.isEnabled());

        request.performClick();
        ShadowLooper.idleMainLooper();
        View progress = screen.findViewById(R.id.rlRemoteSignatureRequestingInformationContainer);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress container is shown while the request runs; the wait ends when the answer
        // hides it.
        Host.awaitOnMainLooper(() -> progress.getVisibility() != View.VISIBLE);

        assertEquals("jane.doe", RemoteSignatureHandler.sharedInstance().mUserId);
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(request.isEnabled());
        Fragment error = screen.getSupportFragmentManager().findFragmentByTag("GenericErrorDialog");
        assertNotNull(error);
        // the server's refusal with its error code (a network failure would be NETWORK_ERROR_GENERIC)
        assertEquals(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR.name(), error.getArguments().getString("extra_id"));
        assertTrue(error.getArguments().getString("DialogParameter_WorkstepInfoErrorMessage").contains("ERR0008"));
    }

    @Test
    public void theFieldsDeviceStaysSelectedOnceTheUsersDevicesAreLoaded() throws Exception {
        // Two devices for the user, while the field's params name only the second.
        server.addSigningDevice("jane.doe", "phone_1");
        server.addSigningDevice("jane.doe", "phone_2");
        Bundle params = new Bundle();
        params.putString("trRsNamUserId", "jane.doe");
        params.putString("trRsNamRemoteDeviceId", "phone_2");
        RemoteSignatureDeviceActivity device = Robolectric.buildActivity(RemoteSignatureDeviceActivity.class, startSigning(params)).setup().get();
        // the user's devices come in and the screen switches to requesting the OTP
        Host.awaitOnMainLooper(() -> RemoteSignatureHandler.sharedInstance().mOtpId != null);
        // Idled once more so the list update posted with the answer is applied before the view is
        // read.
        ShadowLooper.idleMainLooper();

        ListView devices = device.findViewById(R.id.lvRemoteSignatureDeviceIds);
        // Only the field's device is listed, not both of the user's devices, and it is the
        // selected one.
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("phone_2", devices.getAdapter().getItem(0));
        assertEquals("phone_2", RemoteSignatureHandler.sharedInstance().mSelectedDeviceId);
    }

    @Test
    public void skippingWithoutADocumentViewGoesOnToTheNextStep() throws Exception {
        Bundle params = new Bundle();
        params.putString("trRsNamRemoteDeviceId", "phone_1");
        Intent intent = startSigning(params);
        // With the document view set to null, skip must still move on and finish the screen.
        AppMembers.sDocumentView = null;
        RemoteSignatureDeviceActivity device = Robolectric.buildActivity(RemoteSignatureDeviceActivity.class, intent).setup().get();
        device.findViewById(R.id.RemoteSignatureSkipButton).performClick();
        // The fixed pause and then idling give the skip's work time to finish before isFinishing
        // is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(device.isFinishing());

        // The sign screen is built from the same intent, and its skip button is checked the same
        // way.
        RemoteSignatureSignActivity sign = Robolectric.buildActivity(RemoteSignatureSignActivity.class, intent).setup().get();
        sign.findViewById(R.id.RemoteSignatureSkipButton).performClick();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(sign.isFinishing());
    }

    /** The screen the given one starts next, once the server's answer is in. */
    private static Intent awaitNextScreen(Activity screen) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart (about five seconds), idling the looper each round;
        // returns null if nothing was started by then.
        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void theUsersDeviceGetsTheOtpWhichTheSignScreenSendsWithTheDevicePassword() throws Exception {
        server.addSigningDevice("jane.doe", "phone_1");
        // Gives the field a 300 by 100 screen rectangle for the signature image to be drawn into.
        rect.getScreenRect().set(0, 0, 300, 100);
        RemoteSignatureUserActivity user = Robolectric.buildActivity(RemoteSignatureUserActivity.class, startSigning(new Bundle())).setup().get();
        ((EditText) user.findViewById(R.id.etRemoteSignatureUserID)).setText("jane.doe");
        user.findViewById(R.id.RemoteSignatureRequestInformationButton).performClick();

        // The user screen moves on to the device screen once the server has listed the user's
        // devices.
        Intent deviceIntent = awaitNextScreen(user);
        assertEquals(RemoteSignatureDeviceActivity.class.getName(), deviceIntent.getComponent().getClassName());
        RemoteSignatureDeviceActivity device = Robolectric.buildActivity(RemoteSignatureDeviceActivity.class, deviceIntent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView devices = device.findViewById(R.id.lvRemoteSignatureDeviceIds);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("phone_1", devices.getAdapter().getItem(0));
        assertEquals("phone_1", RemoteSignatureHandler.sharedInstance().mSelectedDeviceId);
        View requestOtp = device.findViewById(R.id.RemoteSignatureRequestOTPButton);
        // With the single device selected, the button that requests the code is enabled.
        assertTrue(requestOtp.isEnabled());
        requestOtp.performClick();

        Intent signIntent = awaitNextScreen(device);
        assertEquals(RemoteSignatureSignActivity.class.getName(), signIntent.getComponent().getClassName());
        String otp = server.getTransactionCode(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), "Signature_1");
        // A null code would mean the code request never reached the server for this workstep and
        // field.
        assertNotNull(otp);
        RemoteSignatureSignActivity sign = Robolectric.buildActivity(RemoteSignatureSignActivity.class, signIntent).setup().get();
        Host.awaitOnMainLooper(() -> RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft > 0);
        // the server time (GetServerInformation_v1) against the code's expiry: minutes left
        assertTrue(RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft > 0);

        // the launcher's web service (DocumentImage.onCreate, which can't run here)
        AppMembers.sWebService = new WebService();
        ((EditText) sign.findViewById(R.id.etRemoteSignatureDevicePassword)).setText("device-secret");
        ((EditText) sign.findViewById(R.id.etRemoteSignatureOTP)).setText(otp);
        // On the sign screen this button id sends the signature with the typed code and password.
        sign.findViewById(R.id.RemoteSignatureRequestInformationButton).performClick();

        // The handler keeps the device password that was typed on the screen.
        assertEquals("device-secret", RemoteSignatureHandler.sharedInstance().getDevicePassword());
        // The click queues the request on DocumentImage's static web service task. Its first
        // request carries the code, the password and the handler's transaction id in the signature
        // config.
        WorkstepWebserviceRequestData request = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0);
        AdditionalInformationConfigValues values = request.mSignatureConfig.mAdditionalInformationConfigValues;
        assertEquals(otp, values.mNamirialOtp);
        assertEquals("device-secret", values.mNamirialDevicePassword);
        assertEquals(RemoteSignatureHandler.sharedInstance().mTransactionId, request.mSignatureConfig.mTransactionCodeSignatureValues.transactionId);
        // SignWorkstepDocument_v2 for the field then stops in Signature.ToXml (hidden XmlNameSigFieldId)
        DocumentImage.mAsyncWebServiceTask.get(10, TimeUnit.SECONDS);
    }
}
