package com.decoding.support;

/*
 * Shared state of the string hiding in Mappings.java: plain static fields.
 */
public final class StringCipher {

    public static final Object lock = new Object();
    public static char nextChar;
    public static int position;

    private StringCipher() {
    }
}
