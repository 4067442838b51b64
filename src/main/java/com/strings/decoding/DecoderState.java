package com.strings.decoding;

/*
 * Shared state of the string hiding in EncryptedSerialization.java, SignatureDataContainer.java: plain static fields.
 */
public final class DecoderState {

    public static final Object LOCK = new Object();
    public static char current;
    public static char firstChar;
    public static int firstColumn;
    public static int firstRow;
    public static int index;
    public static final Object lock = new Object();
    public static int rotation;
    public static char secondChar;
    public static int secondColumn;
    public static int secondRow;

    private DecoderState() {
    }
}
