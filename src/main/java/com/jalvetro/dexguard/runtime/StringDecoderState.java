package com.jalvetro.dexguard.runtime;

/*
 * Shared state of the string hiding in SSLPinningSystemWebViewClient.java: plain static fields.
 */
public final class StringDecoderState {

    public static char current;
    public static int index;
    public static final Object lock = new Object();
    public static int rotation;

    private StringDecoderState() {
    }
}
