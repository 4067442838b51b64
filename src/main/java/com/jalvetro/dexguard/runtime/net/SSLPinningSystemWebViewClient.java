package com.jalvetro.dexguard.runtime.net;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.jalvetro.dexguard.runtime.StringDecoderState;

import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * This WebViewClient provides certificate/public key pinning to thwart MitM attacks. Each request
 * is checked for whether it is signed with any of the specified certificates/public keys. Used
 * together with Cordova this allows pinning the WebView certificates.
 */
public class SSLPinningSystemWebViewClient extends SystemWebViewClient {

    // Counters that drive the control flow checks.
    private static int flowCounter;
    private static int xorKey = 51;
    private static int flowState = 1;
    private final List<WrongSSLCertificateListener> wrongCertificateListeners = new LinkedList<>();
    private SSLPinner pinner;

    static List<WrongSSLCertificateListener> listenersOf(SSLPinningSystemWebViewClient client) {
        int step = flowCounter + 17;
        int state = flowState = step % 128;
        List<WrongSSLCertificateListener> listeners = client.wrongCertificateListeners;
        int nextStep = state + 55;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int trap = 47 / 0;
        }
        return listeners;
    }

    static SSLPinner pinnerOf(SSLPinningSystemWebViewClient client) {
        int state = flowState;
        flowCounter = (state + 99) % 128;
        SSLPinner clientPinner = client.pinner;
        int step = state + 113;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            return clientPinner;
        }
        throw null;
    }

    /**
     * Create an SSLPinningSystemWebViewClient which provides certificate/public key pinning to
     * thwart MitM attacks. Only certificates with any of the specified fingerprints will be
     * accepted.
     *
     * @param parentEngine the SystemWebViewEngine
     * @param certs        an array of valid fingerprints
     */
    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, String[] certs) {
        this(parentEngine, new PublicKeyTrustManager(certs));
    }

    /**
     * Create an SSLPinningSystemWebViewClient which provides certificate/public key pinning to
     * thwart MitM attacks. Only certificates with any of the specified fingerprints will be
     * accepted.
     *
     * @param parentEngine the SystemWebViewEngine
     * @param certs        the valid fingerprints, encoded as integers
     */
    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, int[] certs) {
        this(parentEngine, new PublicKeyTrustManager(certs));
    }

    /**
     * Create an SSLPinningSystemWebViewClient which provides certificate/public key pinning to
     * thwart MitM attacks. Only certificates with any of the specified fingerprints will be
     * accepted.
     *
     * @param parentEngine       the SystemWebViewEngine
     * @param publicKeyTrustManager the custom {@link PublicKeyTrustManager}, which is used for
     *                           certificate checking
     */
    public SSLPinningSystemWebViewClient(SystemWebViewEngine parentEngine, PublicKeyTrustManager publicKeyTrustManager) {
        super(parentEngine);
        pinner = new SSLPinner(publicKeyTrustManager);
    }

    /**
     * Add a WrongSSLCertificateListener so that a callback is performed if a certificate check
     * fails.
     *
     * @param listener {@link WrongSSLCertificateListener} that is notified
     */
    public void addWrongCertificateListener(final WrongSSLCertificateListener listener) {
        int align = (flowCounter + 5);
        flowState = align % 128;
        if (align % 2 != 0) {
            wrongCertificateListeners.add(listener);
            flowState = (flowCounter + 115) % 128;
        } else {
            wrongCertificateListeners.add(listener);
            throw null;
        }
    }

    /**
     * Remove a formerly added {@link WrongSSLCertificateListener}.
     *
     * @param listener {@link WrongSSLCertificateListener} that was added before
     */
    public void removeWrongCertificateListener(final WrongSSLCertificateListener listener) {
        flowCounter = (flowState + 85) % 128;
        wrongCertificateListeners.remove(listener);
        int step = (flowState + 63);
        flowCounter = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        flowState = (flowCounter + 95) % 128;
        if (!url.startsWith(decodeString((ViewConfiguration.getLongPressTimeout() >> 16) + 4, 163 - TextUtils.indexOf("", "", 0), false, -16777211 - Color.rgb(0, 0, 0), ""))) {
            return super.shouldInterceptRequest(view, url);
        }

        int step = flowState + 83;
        flowCounter = step % 128;
        WebResourceResponse response;
        if (step % 2 != 0) {
            response = PinnedRequestHandler.handleRequest(Uri.parse(url), null, null, pinner, wrongCertificateListeners);
            int trap = 71 / 0;
        } else {
            response = PinnedRequestHandler.handleRequest(Uri.parse(url), null, null, pinner, wrongCertificateListeners);
        }
        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        flowState = (flowCounter + 79) % 128;
        flowState = (flowCounter + 5) % 128;
        WebResourceResponse response = SSLPinningSystemWebViewClient.InterceptHelper.intercept(this, request);
        return response != null ? response : super.shouldInterceptRequest(view, request);
    }

    // Decodes an obfuscated string by shifting, rotating and optionally reversing its characters.
    private static String decodeString(int rotation, int offset, boolean reverse, int length, String encoded) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        synchronized (StringDecoderState.lock) {
            char[] decoded = new char[length];
            StringDecoderState.index = 0;
            while (StringDecoderState.index < length) {
                StringDecoderState.current = source[StringDecoderState.index];
                decoded[StringDecoderState.index] = (char) (StringDecoderState.current + offset);
                decoded[StringDecoderState.index] = (char) (decoded[StringDecoderState.index] - xorKey);
                StringDecoderState.index++;
            }
            if (rotation > 0) {
                StringDecoderState.rotation = rotation;
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - StringDecoderState.rotation, StringDecoderState.rotation);
                System.arraycopy(copy, StringDecoderState.rotation, decoded, 0, length - StringDecoderState.rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                StringDecoderState.index = 0;
                while (StringDecoderState.index < length) {
                    reversed[StringDecoderState.index] = decoded[(length - StringDecoderState.index) - 1];
                    StringDecoderState.index++;
                }
                decoded = reversed;
            }
            return new String(decoded);
        }
    }

    @SuppressLint({"NewApi"})
    static final class InterceptHelper {
        private static int charOffset = 15;
        // Counters that drive the control flow checks.
        private static int flowState = 1;
        private static int flowCounter;

        static WebResourceResponse intercept(SSLPinningSystemWebViewClient client, WebResourceRequest request) {
            int step = flowCounter + 109;
            flowState = step % 128;
            if (request.getUrl().getScheme().equals(decodeString((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 1, 127 - TextUtils.getOffsetBefore("", 0), true, (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 5, ""))) {
                int nextStep = flowState + 121;
                flowCounter = nextStep % 128;
                if (nextStep % 2 == 0) {
                    return PinnedRequestHandler.handleRequest(request.getUrl(), request.getMethod(), request.getRequestHeaders(), SSLPinningSystemWebViewClient.pinnerOf(client), SSLPinningSystemWebViewClient.listenersOf(client));
                }
                PinnedRequestHandler.handleRequest(request.getUrl(), request.getMethod(), request.getRequestHeaders(), SSLPinningSystemWebViewClient.pinnerOf(client), SSLPinningSystemWebViewClient.listenersOf(client));
                throw null;
            }
            return null;
        }

        // Decodes an obfuscated string by shifting, rotating and optionally reversing its characters.
        private static String decodeString(int rotation, int offset, boolean reverse, int length, String encoded) {
            char[] source = encoded != null ? encoded.toCharArray() : null;
            synchronized (StringDecoderState.lock) {
                char[] decoded = new char[length];
                StringDecoderState.index = 0;
                while (StringDecoderState.index < length) {
                    StringDecoderState.current = source[StringDecoderState.index];
                    decoded[StringDecoderState.index] = (char) (StringDecoderState.current + offset);
                    decoded[StringDecoderState.index] = (char) (decoded[StringDecoderState.index] - charOffset);
                    StringDecoderState.index++;
                }
                if (rotation > 0) {
                    StringDecoderState.rotation = rotation;
                    char[] copy = new char[length];
                    System.arraycopy(decoded, 0, copy, 0, length);
                    System.arraycopy(copy, 0, decoded, length - StringDecoderState.rotation, StringDecoderState.rotation);
                    System.arraycopy(copy, StringDecoderState.rotation, decoded, 0, length - StringDecoderState.rotation);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    StringDecoderState.index = 0;
                    while (StringDecoderState.index < length) {
                        reversed[StringDecoderState.index] = decoded[(length - StringDecoderState.index) - 1];
                        StringDecoderState.index++;
                    }
                    decoded = reversed;
                }
                return new String(decoded);
            }
        }
    }
}
