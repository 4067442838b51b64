package com.decoding.state;

/*
 * Shared state of the string hiding in FileHandler.java: plain static fields.
 */
public final class DecoderState {

    public static int index;
    public static int length;
    public static final Object lock = new Object();

    private DecoderState() {
    }
}
