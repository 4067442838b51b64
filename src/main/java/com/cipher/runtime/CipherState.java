package com.cipher.runtime;

/*
 * Shared state of the string hiding in ServerUrlDefaults.java: plain static fields.
 */
public final class CipherState {

    public static final Object lock = new Object();
    public static int position;

    private CipherState() {
    }
}
