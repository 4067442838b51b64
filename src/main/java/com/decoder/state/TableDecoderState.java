package com.decoder.state;

/*
 * Shared state of the string hiding in DigestAlgorithms.java, PdfConstants.java: plain static fields.
 */
public final class TableDecoderState {

    public static final Object LOCK = new Object();
    public static int index;
    public static int length;
    public static final Object lock = new Object();

    private TableDecoderState() {
    }
}
