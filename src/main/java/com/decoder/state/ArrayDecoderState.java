package com.decoder.state;

/*
 * Shared state of the string hiding in PdfConstants.java: plain static fields.
 */
public final class ArrayDecoderState {

    public static final Object LOCK = new Object();
    public static int index;

    private ArrayDecoderState() {
    }
}
