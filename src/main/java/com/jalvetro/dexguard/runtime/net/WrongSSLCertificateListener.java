package com.jalvetro.dexguard.runtime.net;

import android.net.Uri;

/**
 * Told by PinnedRequestHandler when a server's certificate chain matches none of the pinned public
 * keys; the request is then not loaded.
 */
public interface WrongSSLCertificateListener {
    void onWrongSSLCertificate(Uri url);
}
