package com.strings.codec;

/*
 * Shared state of the string hiding in RemoteSignatureHandler.java: plain static fields.
 */
public final class DecoderState {

    public static char currentChar;
    public static int index;
    public static final Object lock = new Object();
    public static int shift;

    private DecoderState() {
    }
}
