package com.decoder.state;

/*
 * Shared state of the string hiding in DigestAlgorithms.java: plain static fields.
 */
public final class XorDecoderState {

    public static int index;
    public static int key;
    public static final Object lock = new Object();

    private XorDecoderState() {
    }
}
