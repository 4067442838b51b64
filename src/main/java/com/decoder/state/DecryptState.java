package com.decoder.state;

/*
 * Shared state of the string hiding in AttachmentWriter.java, SignOnPhoneHashBinding.java: plain static fields.
 */
public final class DecryptState {

    public static int charIndex;
    public static int counter;
    public static char currentChar;
    public static final Object lock = new Object();
    public static char previousChar;
    public static int sourceIndex;
    public static int tableIndex;

    private DecryptState() {
    }
}
