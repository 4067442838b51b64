/*
 * Checks how credentials and a custom trust manager reach WebService calls.
 * setAuthInRequestHeaderProperties writes into the shared AppMembers.sRequestHeaderProperties map.
 * The first test passes that map into a WebService and reads the header back through
 * getRequestHeaderProperties. The dialog test goes through the launcher screen, whose dialog sets
 * the header on AppMembers.sWebService. start() saves the default SSL socket factory and stop()
 * clears the custom trust manager and restores that factory, so each test begins from the platform
 * default.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.evberel.enums.BaseResult;
import com.evberel.helper.AppMembers;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ManagedDialogs;
import com.evberel.testing.StandInHost;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.io.File;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.repackage.ksoap2.HeaderProperty;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/**
 * The server credentials go into the request headers (basic authorization) of the calls, also when
 * entered in the credentials dialog (68), and a custom trust manager set through the SDK becomes the
 * one HTTPS connections use.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionJobTest extends StandInHost {

    /**
     * The process-wide HTTPS default. It must be restored after each test because it outlives the
     * test.
     */
    private SSLSocketFactory defaultFactory;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @After
    public void stop() {
        // Clearing the custom trust manager and restoring the factory both undo process-wide state
        // that the trust-manager test changes.
        SSLConnectionManager.setCustomTrustManager(null);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /**
     * Returns the value of the first header whose key is exactly "Authorization", or null if there
     * is none.
     */
    private String authorization(WebService webService) {
        for (HeaderProperty header : webService.getRequestHeaderProperties()) {
            if (header.getKey().equals("Authorization")) return header.getValue();
        }
        return null;
    }

    @Test
    public void credentialsGoAsBasicAuthorizationAndLeaveWithThem() throws Exception {
        // The username is passed with surrounding spaces, and the exact header value is asserted
        // below.
        assertTrue(WebService.setAuthInRequestHeaderProperties(server.getBaseUrl(), " ann ", "secret", null, true));
        // The WebService is built on the same shared map the static call just wrote to.
        WebService webService = new WebService(server.getWorkstepControllerUrlPre(), AppMembers.sRequestHeaderProperties, null);
        assertEquals("Basic YW5uOnNlY3JldA==", authorization(webService));
        // A real call with these headers, showing the server accepts them.
        String answer = webService.GetWorkstepInformation_v2(server.getSeededWorkstepIds().get(0), "");
        assertEquals(BaseResult.ok, WorkstepControllerResult.FromXmlString(answer).mBaseResult);

        // no credentials any more: the header the app set goes
        assertTrue(WebService.setAuthInRequestHeaderProperties(server.getBaseUrl(), null, null, null, true));
        // Null credentials remove the key rather than leaving an empty value.
        assertFalse(AppMembers.sRequestHeaderProperties.containsKey("Authorization"));
    }

    /** The launcher's credentials dialog (68), after a call to the server, for a task id that is no longer queued. */
    private AlertDialog credentialsDialogForAGoneTask(Activity screen) {
        // The dialog applies the entered credentials to AppMembers.sWebService, which the caller
        // later reads.
        AppMembers.sWebService = new WebService(server.getWorkstepControllerUrlPre());
        Bundle args = new Bundle();
        // No queued task has this id, so after confirming, the dialog only stores the credentials
        // and has nothing to resume.
        args.putString("asyncTaskId", "no-longer-queued");
        screen.showDialog(68, args);
        // The latest dialog shown by the shadow framework is the one showDialog just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(shadows = ManagedDialogs.class)
    public void credentialsDialogWhoseTaskIsGoneSetsTheCredentialsOrCancels() throws Exception {
        Activity screen = Host.startLauncher();
        AlertDialog dialog = credentialsDialogForAGoneTask(screen);
        ((EditText) dialog.findViewById(R.id.serverusername_dialog)).setText("ann");
        ((EditText) dialog.findViewById(R.id.serverpassword_dialog)).setText("secret");
        // The positive button stores the credentials and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Basic YW5uOnNlY3JldA==", authorization(AppMembers.sWebService));

        // The returned dialog is ignored: with managed dialogs, showDialog with the same id shows
        // the same instance again, so the earlier reference still works.
        credentialsDialogForAGoneTask(screen);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());

        // a general task's authentication error shows it without arguments
        screen.showDialog(68);
        // Shown again without a Bundle, this is the same instance.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customTrustManagerIsUsedForHttpsOnTheNextCall() throws Exception {
        // Its check methods are empty and it accepts no issuers. The test only checks that setting
        // a custom manager replaces the default factory.
        SSLConnectionManager.setCustomTrustManager(new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        // The factory is compared after a call, because the test expects the custom manager to
        // take effect when a connection is made.
        new WebService(server.getWorkstepControllerUrlPre()).GetWorkstepInformation_v2(server.getSeededWorkstepIds().get(0), "");
        assertNotSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
