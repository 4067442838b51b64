package com.shield.strings;

/*
 * Shared state of the string hiding in SignatureTemplate.java: plain static fields.
 */
public final class StringCipher {

    public static char lastChar;
    public static final Object lock = new Object();
    public static int position;

    private StringCipher() {
    }
}
