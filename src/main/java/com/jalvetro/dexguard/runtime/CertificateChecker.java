/*
 * Declares only a static Object instance and a static int.
 */
package com.jalvetro.dexguard.runtime;

public final class CertificateChecker {
    public static final Object values = new Object();
    public static int CertificateChecker;
}
