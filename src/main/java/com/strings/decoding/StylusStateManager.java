package com.strings.decoding;

/*
 * Shared state of the string hiding in PdfDocument.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class StylusStateManager {

    public static int left;
    public static final Object lock = new Object();
    public static int position;
    public static int right;

    public static void rotateKey(int[] keys) {
    }

    public static int roundFunction(int half) {
        return 0;
    }

    private StylusStateManager() {
    }
}
