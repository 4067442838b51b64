/*
 * Trust manager that wraps the platform's default X509TrustManager and adds a public-key pin check
 * on server chains. Both constructors normalise the pins to lowercase hex SHA-256 strings of 64
 * characters. These are the same form that fingerprint() produces from a certificate's encoded
 * public key. checkServerTrusted needs both the platform check and a match on some certificate in
 * the chain.
 */
package com.jalvetro.dexguard.runtime.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when the platform trusts its chain and some certificate in the chain has a
 * public key whose SHA-256 fingerprint (of the encoded key) is one of the pinned ones.
 */
public class PublicKeyTrustManager implements X509TrustManager {

    /**
     * Each entry is lowercase hex with no separators, as fingerprint() returns it, so matching is
     * a plain set lookup.
     */
    private final Set<String> fingerprints = new HashSet<>();
    private final X509TrustManager platform;

    /**
     * @param certs hex fingerprints; case and ':' separators are ignored
     */
    public PublicKeyTrustManager(String[] certs) {
        for (String cert : certs) {
            // Example: "AB:CD:01" is stored as "abcd01".
            fingerprints.add(cert.replace(":", "").toLowerCase(Locale.US));
        }
        platform = platformTrustManager();
    }

    /**
     * @param certs the fingerprints one byte per int (0..255), 32 ints per SHA-256 fingerprint
     */
    public PublicKeyTrustManager(int[] certs) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < certs.length; i++) {
            // The & 0xff keeps only the low byte: 255 becomes "ff" and 10 becomes "0a".
            hex.append(String.format(Locale.US, "%02x", certs[i] & 0xff));
            // Each run of 32 ints closes one fingerprint, so 64 ints give two. A trailing
            // remainder shorter than 32 ints never reaches the set.
            if (i % 32 == 31) {
                fingerprints.add(hex.toString());
                hex.setLength(0);
            }
        }
        platform = platformTrustManager();
    }

    private static X509TrustManager platformTrustManager() {
        try {
            // The default algorithm with a null KeyStore uses the system CA store. The first
            // X509TrustManager the factory returns is the one used.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    static String fingerprint(X509Certificate certificate) throws CertificateException {
        try {
            // The encoded public key is its X.509 SubjectPublicKeyInfo form. A renewed certificate
            // that keeps the same key therefore still matches.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains get only the platform check; the pins apply to server chains alone.
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The platform check runs first, so a chain it rejects fails even when a pin matches. Any
        // certificate in the chain, whether leaf, intermediate or root, can then supply the match.
        platform.checkServerTrusted(chain, authType);
        for (X509Certificate certificate : chain) {
            if (fingerprints.contains(fingerprint(certificate))) {
                return;
            }
        }
        throw new CertificateException("no pinned public key in the server's certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
