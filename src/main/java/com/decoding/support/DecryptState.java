package com.decoding.support;

/*
 * Shared state of the string hiding in Mappings.java: plain static fields.
 */
public final class DecryptState {

    public static int counter;
    public static char currentChar;
    public static int index;
    public static final Object lock = new Object();
    public static char previousChar;

    private DecryptState() {
    }
}
