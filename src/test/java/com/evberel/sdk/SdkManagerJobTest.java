/*
 * Robolectric tests of the SdkManager singleton as an embedding app uses it, inheriting the server
 * field from StandInHost. recorder builds listeners as dynamic proxies that put each callback into
 * a queue. A test can then wait for a call that arrives later, or check that no further call came.
 * SdkManager and SOPOnlineCommunication are shared instances. After every test, reset clears the
 * certificate and both listeners and stops the online task, so none of this state reaches the next
 * test.
 */
package com.evberel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import com.evberel.helper.AppContext;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.testing.StandInHost;
import com.evberel.ui.DocumentImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** The calls an embedding app makes on SdkManager, and the listeners it registers. */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerJobTest extends StandInHost {

    @After
    public void reset() {
        SdkManager.sharedInstance().setSSLServerCertificate(0, null);
        SdkManager.sharedInstance().setApplicationEventListener(null);
        SdkManager.sharedInstance().setDocumentEventListener(null);
        SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();
    }

    @Test
    public void startSIGNificantActivityStartsTheDocumentScreen() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        // Robolectric only records the intent and does not create the document screen, so the
        // target class is all that can be checked.
        SdkManager.startSIGNificantActivity(app);

        assertEquals(DocumentImage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A listener of the given kind that records each callback as "name first-argument". */
    private static <T> T recorder(Class<T> type, BlockingQueue<String> calls) {
        // Each proxy handles every method of the interface. args is null for a method without
        // parameters, which gives just the name followed by a space.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.offer(method.getName() + " " + (args == null ? "" : args[0]));
            // Boolean methods get false, because a null returned for a primitive boolean would
            // fail on unboxing. Every other method gets null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    @Test
    public void serverCertificateThatCannotBeReadIsReportedOnTheNextServerCall() throws Exception {
        server = StandInServer.start(0);
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        SdkManager.sharedInstance().setApplicationEventListener(recorder(ApplicationEventListener.class, calls));
        // a DER certificate, not a BKS key store
        SdkManager.sharedInstance().setSSLServerCertificate(R.raw.democertificate, "secret");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        // Opening the signature view makes the first server request, which is where the unreadable
        // certificate is expected to be reported.
        SignOnPhoneSdkManager.sharedInstance().openSignatureView(app, "ABC123", server.getSignOnPhoneUrl(), Color.WHITE, Color.BLUE, 7);

        // poll waits up to 10 seconds, so a report that arrives after openSignatureView returns
        // still counts.
        assertEquals("onSDKError SSLServerCertificateCannotBeLoaded", calls.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void syncOfAllWorkstepsReportsTheSyncStatesToTheDocumentListener() {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        SdkManager.sharedInstance().setDocumentEventListener(recorder(DocumentEventListener.class, calls));
        AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());

        SdkManager.sharedInstance().syncAllWorkstepDocuments(false, false);
        // Runs the tasks posted to the main looper, so any callbacks posted there have run before
        // the untimed polls below read the queue.
        ShadowLooper.idleMainLooper();

        // no workstep loaded: an empty state list
        assertEquals("onSyncStateChange Bundle[{}]", calls.poll());
        // A second callback would fail this check, so exactly one state change is reported.
        assertNull(calls.poll());
    }

    /**
     * Loading a workstep itself needs the document screen created (the loader shows its dialogs on
     * AppContext.getDocumentImage()), which stops in DocumentImage.onCreate. A missing uri is only
     * logged and the call returns.
     */
    @Test
    public void loadWithoutUriOnlyLogs() {
        // The test passes as long as no exception leaves the call.
        SdkManager.sharedInstance().loadWorkstepDocumentFromUri(null);
    }
}
