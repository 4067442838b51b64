/*
 * Declares only static fields: a byte, two chars, two ints and an Object instance.
 */
package com.jalvetro.dexguard.runtime;

public final class values {
    public static byte About;
    public static char checkCertificate;
    public static int CertificateChecker;
    public static char values;
    public static final Object DebugBlocker = new Object();
    public static int valueOf;
}
