package com.stringguard.runtime;

/*
 * Shared state of the string hiding in DocumentImage.13.java: plain static fields.
 */
public final class DecryptState {

    public static char current;
    public static int index;
    public static final Object lock = new Object();
    public static int rotation;

    private DecryptState() {
    }
}
