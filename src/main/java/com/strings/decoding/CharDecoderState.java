package com.strings.decoding;

/*
 * Shared state of the string hiding in PdfDocument.java: plain static fields.
 */
public final class CharDecoderState {

    public static final Object lock = new Object();
    public static int position;

    private CharDecoderState() {
    }
}
