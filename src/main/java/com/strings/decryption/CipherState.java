package com.strings.decryption;

/*
 * Shared state of the string hiding in Helper.java: plain static fields.
 */
public final class CipherState {

    public static final Object lock = new Object();
    public static int position;

    private CipherState() {
    }
}
