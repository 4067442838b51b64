package com.runtime.strings;

/*
 * Shared state of the string hiding in WebService.8.java: plain static fields.
 */
public final class DecoderState {

    public static int count;
    public static char current;
    public static final Object lock = new Object();
    public static int position;
    public static char previous;

    private DecoderState() {
    }
}
