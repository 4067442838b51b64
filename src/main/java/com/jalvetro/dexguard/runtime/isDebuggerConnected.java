/*
 * detection.DebugBlocker uses these static fields as scratch state for its pair decoder while
 * synchronized on the DebugBlocker object.
 */
package com.jalvetro.dexguard.runtime;

public final class isDebuggerConnected {

    public static char About;
    public static int CertificateChecker;
    public static int DebugBlocker$OnAttackListener;
    public static int blockDebugger;
    public static int checkCertificate;
    public static int valueOf;
    public static char values;
    public static final Object DebugBlocker = new Object();
}
