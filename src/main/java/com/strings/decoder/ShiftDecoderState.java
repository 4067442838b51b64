package com.strings.decoder;

/*
 * Shared state of the string hiding in ProductLicense.java: plain static fields.
 */
public final class ShiftDecoderState {

    public static char current;
    public static int index;
    public static final Object lock = new Object();
    public static int shift;

    private ShiftDecoderState() {
    }
}
