/*
 * Loads a WebView request itself through a connection from SSLPinner and turns the answer into a
 * WebResourceResponse. handleRequest copies the method and headers onto the connection, then reads
 * the status, body, MIME type, charset and response headers. Any SSL, I/O or argument failure
 * disconnects and yields an empty response. Listeners are told only when an SSL failure carries a
 * CertificateException somewhere in its cause chain.
 */
package com.jalvetro.dexguard.runtime.net;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Loads a WebView request itself over a pinned HTTPS connection. When the server fails the pin
 * check the listeners are told and an empty response is returned, so the WebView never loads the
 * page over the unpinned connection.
 */
public class PinnedRequestHandler {

    static WebResourceResponse handleRequest(Uri url, String method, Map<String, String> headers,
                                             SSLPinner pinner, List<WrongSSLCertificateListener> listeners) {
        HttpsURLConnection connection = null;
        try {
            // No bytes are sent yet: the connection connects lazily, so the TLS handshake and pin
            // check run when getResponseCode is first called. SSLException comes from there.
            connection = pinner.open(new URL(url.toString()));
            connection.setRequestMethod(method != null ? method : "GET");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            // From status 400 up, the body is read from the error stream. That stream can be null,
            // which is replaced by an empty stream when the response is built.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String contentType = connection.getContentType();
            // Example: "text/html; charset=ISO-8859-1" gives the MIME type "text/html" and the
            // encoding "ISO-8859-1". Without a charset parameter the encoding stays UTF-8, and a
            // missing Content-Type gives "text/plain".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "text/plain";
            String encoding = "UTF-8";
            if (contentType != null && contentType.toLowerCase().contains("charset=")) {
                encoding = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim();
            }
            Map<String, String> responseHeaders = new HashMap<>();
            // HttpURLConnection lists the status line under a null key, so it is skipped. For a
            // repeated header only its first value is kept.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            String reason = connection.getResponseMessage();
            // This constructor rejects an empty reason phrase, so "OK" stands in when the server
            // sends none.
            return new WebResourceResponse(mimeType, encoding, status,
                    reason == null || reason.isEmpty() ? "OK" : reason, responseHeaders,
                    body != null ? body : new ByteArrayInputStream(new byte[0]));
        } catch (SSLException e) {
            if (connection != null) {
                connection.disconnect();
            }
            // Other SSL failures, such as a protocol mismatch, return the empty response without
            // telling anyone.
            if (hasCause(e, CertificateException.class)) {
                for (WrongSSLCertificateListener listener : listeners) {
                    listener.onWrongSSLCertificate(url);
                }
            }
            return emptyResponse();
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            return emptyResponse();
        } catch (IllegalArgumentException e) {
            if (connection != null) {
                connection.disconnect();
            }
            return emptyResponse();
        }
    }

    /**
     * Walks from e itself through each getCause(). An SSLHandshakeException wrapping the
     * CertificateException thrown by PublicKeyTrustManager.checkServerTrusted therefore matches.
     */
    private static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The body is zero bytes, so the WebView gets no content at all instead of a page loaded
     * without the pin.
     */
    private static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }
}
