package com.strings.cipher;

/*
 * Shared state of the string hiding in DialogHandler.java: plain static fields.
 */
public final class CipherState {

    public static int index;
    public static int key;
    public static final Object lock = new Object();

    private CipherState() {
    }
}
