package com.decoder.runtime;

/*
 * Shared state of the string hiding in EncryptedSignatureDataContainer.java: plain static fields.
 */
public final class StringDecoderState {

    public static int index;
    public static int key;
    public static final Object lock = new Object();

    private StringDecoderState() {
    }
}
