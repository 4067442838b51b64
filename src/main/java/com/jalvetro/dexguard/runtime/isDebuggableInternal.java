/*
 * Declares only static fields: two ints and an Object instance.
 */
package com.jalvetro.dexguard.runtime;

public final class isDebuggableInternal {

    public static int valueOf;
    public static int values;
    public static final Object CertificateChecker = new Object();
}
