/*
 * Builds one TLS SSLContext around a given PublicKeyTrustManager and hands its socket factory to
 * every HTTPS connection it opens.
 */
package com.jalvetro.dexguard.runtime.net;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens HTTPS connections whose TLS handshake is checked by a PublicKeyTrustManager.
 */
public class SSLPinner {

    private final SSLContext context;

    public SSLPinner(PublicKeyTrustManager trustManager) {
        try {
            context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random source takes
            // the default.
            context.init(null, new TrustManager[]{trustManager}, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public HttpsURLConnection open(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // A URL that is not https fails the cast above with ClassCastException.
        connection.setSSLSocketFactory(context.getSocketFactory());
        return connection;
    }
}
