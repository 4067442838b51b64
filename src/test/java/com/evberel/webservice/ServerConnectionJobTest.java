package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.BaseResult;
import com.evberel.helper.AppMembers;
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

import standin.server.StandInServer;

/**
 * The server credentials go into the request headers (basic authorization) of the calls, and
 * a custom trust manager set through the SDK becomes the one HTTPS connections use.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionJobTest extends StandInHost {

    private SSLSocketFactory defaultFactory;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @After
    public void stop() {
        SSLConnectionManager.setCustomTrustManager(null);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    private String authorization(WebService webService) {
        for (HeaderProperty header : webService.getRequestHeaderProperties()) {
            if (header.getKey().equals("Authorization")) return header.getValue();
        }
        return null;
    }

    @Test
    public void credentialsGoAsBasicAuthorizationAndLeaveWithThem() throws Exception {
        assertTrue(WebService.setAuthInRequestHeaderProperties(server.getBaseUrl(), " ann ", "secret", null, true));
        WebService webService = new WebService(server.getWorkstepControllerUrlPre(), AppMembers.sRequestHeaderProperties, null);
        assertEquals("Basic YW5uOnNlY3JldA==", authorization(webService));
        String answer = webService.GetWorkstepInformation_v2(server.getSeededWorkstepIds().get(0), "");
        assertEquals(BaseResult.ok, WorkstepControllerResult.FromXmlString(answer).mBaseResult);

        // no credentials any more: the header the app set goes
        assertTrue(WebService.setAuthInRequestHeaderProperties(server.getBaseUrl(), null, null, null, true));
        assertFalse(AppMembers.sRequestHeaderProperties.containsKey("Authorization"));
    }

    @Test
    public void customTrustManagerIsUsedForHttpsOnTheNextCall() throws Exception {
        SSLConnectionManager.setCustomTrustManager(new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        new WebService(server.getWorkstepControllerUrlPre()).GetWorkstepInformation_v2(server.getSeededWorkstepIds().get(0), "");
        assertNotSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
