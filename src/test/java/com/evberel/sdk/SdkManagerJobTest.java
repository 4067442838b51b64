package com.evberel.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.testing.Host;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** Job 55: the calls an embedding app makes on SdkManager, and the application listener it registers. */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerJobTest {

    private StandInServer server;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void reset() {
        SdkManager.sharedInstance().setSSLServerCertificate(0, null);
        SdkManager.sharedInstance().setApplicationEventListener(null);
        SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startSIGNificantActivityStartsTheDocumentScreen() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        SdkManager.startSIGNificantActivity(app);

        assertEquals(DocumentImage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Records the SDK errors the program reports to the embedding app. */
    private static class ErrorRecorder implements ApplicationEventListener {
        final BlockingQueue<SDKError> errors = new ArrayBlockingQueue<>(8);

        @Override
        public boolean onSDKError(SDKError error, Exception ex, String message) {
            errors.offer(error);
            return true;
        }

        @Override
        public boolean onWebServiceResultError(WebServiceResult result, WebServiceCall call, Exception exception, String message) {
            return false;
        }

        @Override
        public String onStartOpenFileIntent() {
            return null;
        }

        @Override
        public boolean onShowDialog(GenericSimpleDialog.DialogType dialogType) {
            return false;
        }

        @Override
        public boolean onDeviceNotAllowedToSign() {
            return false;
        }

        @Override
        public String onPreselectClientCertificateFromKeyChainForSSLConnections() {
            return null;
        }

        @Override
        public void onProductGotLicensed() {
        }

        @Override
        public boolean onProductFailedToBeLicensed(Exception ex) {
            return false;
        }
    }

    @Test
    public void serverCertificateThatCannotBeReadIsReportedOnTheNextServerCall() throws Exception {
        server = StandInServer.start(0);
        ErrorRecorder recorder = new ErrorRecorder();
        SdkManager.sharedInstance().setApplicationEventListener(recorder);
        // a DER certificate, not a BKS key store
        SdkManager.sharedInstance().setSSLServerCertificate(R.raw.democertificate, "secret");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        SignOnPhoneSdkManager.sharedInstance().openSignatureView(app, "ABC123", server.getSignOnPhoneUrl(), Color.WHITE, Color.BLUE, 7);

        assertEquals(ApplicationEventListener.SDKError.SSLServerCertificateCannotBeLoaded, recorder.errors.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Loading a workstep itself needs the document screen created (the loader shows its dialogs on
     * AppContext.getDocumentImage()), which stops in DocumentImage.onCreate. A missing uri is only
     * logged and the call returns.
     */
    @Test
    public void loadWithoutUriOnlyLogs() {
        SdkManager.sharedInstance().loadWorkstepDocumentFromUri(null);
    }
}
