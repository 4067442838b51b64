package com.protection.strings;

/*
 * Shared state of the string hiding in FieldRemover.java: plain static fields.
 */
public final class CipherState {

    public static final Object LOCK = new Object();
    public static int index;

    private CipherState() {
    }
}
