package com.runtime.cipher;

/*
 * Shared state of the string hiding in SignOnPhoneTransactionBinding.java: plain static fields.
 */
public final class CipherState {

    public static char current;
    public static int index;
    public static final Object lock = new Object();
    public static int offset;

    private CipherState() {
    }
}
