package com.strings.decoder;

/*
 * Shared state of the string hiding in ProductLicense.java: plain static fields.
 */
public final class XorDecoderState {

    public static int index;
    public static final Object lock = new Object();

    private XorDecoderState() {
    }
}
