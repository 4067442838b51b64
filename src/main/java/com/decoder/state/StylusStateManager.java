package com.decoder.state;

/*
 * Shared state of the string hiding in CheckString.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class StylusStateManager {

    public static final Object LOCK = new Object();
    public static int left;
    public static int pos;
    public static int right;

    public static void expandKey(int[] keys) {
    }

    public static int roundFunction(int half) {
        return 0;
    }

    private StylusStateManager() {
    }
}
