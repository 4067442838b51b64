package com.support.strings;

/*
 * Shared state of the string hiding in EncryptedSignatureDataContainer.java: plain static fields.
 */
public final class DecoderState {

    public static final Object LOCK = new Object();
    public static int position;

    private DecoderState() {
    }
}
