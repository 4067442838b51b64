package com.support.cipher;

/*
 * Shared state of the string hiding in HashBinding.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class StylusStateManager {

    public static int blockIndex;
    public static int left;
    public static final Object lock = new Object();
    public static int right;

    public static int roundFunction(int half) {
        return 0;
    }

    public static void scheduleKeys(int[] keys) {
    }

    private StylusStateManager() {
    }
}
