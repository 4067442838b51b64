package com.obfuscation.decoder;

/*
 * Shared state of the string hiding in SoapEnvelopeHeader.java: plain static fields.
 */
public final class DecoderState {

    public static int index;
    public static int length;
    public static final Object lock = new Object();

    private DecoderState() {
    }
}
