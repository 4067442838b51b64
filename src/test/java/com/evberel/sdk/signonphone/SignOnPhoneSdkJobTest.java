/*
 * Robolectric tests of SignOnPhoneSdkManager's entry points, running on StandInHost with
 * DeviceCpuTime installed as a shadow. AccountsCheckingActivity acts as the embedding app with the
 * GET_ACCOUNTS check switched on, so whether that permission is granted decides the path. Without
 * the permission, the manager starts SOPPermissionActivity for result and passes the call's
 * arguments along as extras. With it, the manager starts the capture chain against a local server.
 * Two further tests build the call from a link, one of them without a server part.
 * SOPOnlineCommunication is a shared instance, so its state carries from test to test unless it is
 * reset.
 */
package com.evberel.sdk.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.testing.DeviceCpuTime;
import com.evberel.testing.Host;
import com.evberel.testing.StandInHost;
import com.evberel.ui.SOPPermissionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

/**
 * An embedding app opens the SignOnPhone signature view through SignOnPhoneSdkManager.
 * The CPU time a device reports gives the SignOnPhone calls their namespace (DeviceCpuTime).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCpuTime.class)
public class SignOnPhoneSdkJobTest extends StandInHost {

    @After
    public void stop() {
        // ends a capture chain that is still running, as the SignOnPhone screens do
        SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();
    }

    /**
     * The embedding app's screen. Its resources turn on the SDK's check of the GET_ACCOUNTS
     * permission, as an app does by overriding pref_default_activate_get_accounts_permission.
     */
    public static class AccountsCheckingActivity extends Activity {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built once and cached, so every call returns the same instance. It
            // takes the base assets, metrics and configuration, so all other lookups behave as
            // before.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Forces only this flag to true; any other id is answered by the base
                        // resources.
                        return id == R.bool.pref_default_activate_get_accounts_permission || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void missingPermissionOpensThePermissionScreenWithTheCall() throws Exception {
        // GET_ACCOUNTS is not granted in this test, so the permission check leads to the
        // permission screen, and the URL is only passed along as an extra.
        Activity app = Robolectric.buildActivity(AccountsCheckingActivity.class).setup().get();

        SignOnPhoneSdkManager.sharedInstance().openSignatureView(app, "ABC123", "http://localhost:8080/JobProcessingService.asmx",
                Color.WHITE, Color.BLUE, 7);

        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(SOPPermissionActivity.class.getName(), started.intent.getComponent().getClassName());
        // The last argument of openSignatureView comes back as the request code, and the third as
        // the foreground colour.
        assertEquals(7, started.requestCode);
        assertEquals("ABC123", started.intent.getStringExtra(SOPPermissionActivity.BUNDLE_TOKEN));
        assertEquals("http://localhost:8080/JobProcessingService.asmx",
                started.intent.getStringExtra(SOPPermissionActivity.BUNDLE_SERVER_URL));
        assertEquals(Color.WHITE, started.intent.getIntExtra(SOPPermissionActivity.BUNDLE_FOREGROUD_COLOR, 0));
    }

    @Test
    public void grantedPermissionsStartTheCaptureChain() throws Exception {
        server = StandInServer.start(0);
        // Registers a sign task under the same token the call below uses.
        server.addSignTask("ABC123", null, null, null);
        // Granted before the call, so the permission check passes and no screen is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity app = Robolectric.buildActivity(AccountsCheckingActivity.class).setup().get();
        // Cleared after setup, so a true value read after the call can only come from
        // openSignatureView.
        SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;

        SignOnPhoneSdkManager.sharedInstance().openSignatureView(app, "ABC123", server.getSignOnPhoneUrl(), Color.WHITE, Color.BLUE, 7);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(SOPOnlineCommunication.sharedInstance().mGettingSignTask);
        // GetVersion_v1 answers a version of the V3 level and GetTokenLength_V1 the token's length;
        // getSignTask then stops in DigestAlgorithms' hidden strings (README)
        ExceptionInInitializerError stop = assertThrows(ExceptionInInitializerError.class, () -> Host.awaitOnMainLooper(() -> false));
        // The await above waits on a condition that is never true, so it ends with the thrown
        // error. The server's version answer was stored as V3 before that.
        assertEquals(SOPOnlineCommunication.ServerVersion.V3, SOPOnlineCommunication.sharedInstance().mServerVersion);
        // Index 0 of the stack trace is where the error was thrown, so the chain got as far as
        // getSignTask.
        assertEquals("getSignTask", stop.getStackTrace()[0].getMethodName());
    }

    @Test
    public void linkParametersMakeTheServiceUrl() {
        Activity app = Robolectric.buildActivity(AccountsCheckingActivity.class).setup().get();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("significant-sop://sign?protocol=https&server=localhost&port=8443&path=sop&token=XYZ789"));

        SignOnPhoneSdkManager.sharedInstance().openSignatureViewFromIntent(app, link);

        // GET_ACCOUNTS is not granted here, so the start recorded for result carries the built URL
        // and the token as permission-screen extras.
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("https://localhost:8443/sop/JobProcessingService.asmx", started.getStringExtra(SOPPermissionActivity.BUNDLE_SERVER_URL));
        assertEquals("XYZ789", started.getStringExtra(SOPPermissionActivity.BUNDLE_TOKEN));
    }

    @Test
    public void linkWithoutServerOpensNothing() {
        Activity app = Robolectric.buildActivity(AccountsCheckingActivity.class).setup().get();
        // The link has a protocol and a token but no server parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("significant-sop://sign?protocol=https&token=XYZ789"));

        SignOnPhoneSdkManager.sharedInstance().openSignatureViewFromIntent(app, link);

        // Without a server parameter, the call returns without starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
