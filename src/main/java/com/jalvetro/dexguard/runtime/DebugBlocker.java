/*
 * Declares only a static Object instance and a static int.
 */
package com.jalvetro.dexguard.runtime;

public final class DebugBlocker {
    public static final Object About = new Object();
    public static int checkCertificate;
}
