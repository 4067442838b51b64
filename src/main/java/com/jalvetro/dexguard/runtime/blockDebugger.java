/*
 * Declares only static fields: three ints and an Object instance.
 */
package com.jalvetro.dexguard.runtime;

public final class blockDebugger {
    public static int valueOf;
    public static final Object values = new Object();
    public static int CertificateChecker;
    public static int About;
}
