package com.cipher.state;

/*
 * Shared state of the string hiding in WorkstepCounter.java: plain static fields.
 */
public final class IndexedCipherState {

    public static final Object LOCK = new Object();
    public static int index;
    public static int length;

    private IndexedCipherState() {
    }
}
