/*
 * Declares only static fields: an Object instance, an int and a char.
 */
package com.jalvetro.dexguard.runtime;

public final class DebugDetector {

    public static final Object checkCertificate = new Object();
    public static int CertificateChecker;
    public static char About;
}
