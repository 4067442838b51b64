package com.support.crypto;

/*
 * Shared state of the string hiding in WorkstepDocumentHandler.23.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class StylusStateManager {

    public static int sIndex;
    public static int sLeft;
    public static final Object sLock = new Object();
    public static int sRight;

    public static void generateKeySchedule(int[] keys) {
    }

    public static int roundFunction(int half) {
        return 0;
    }

    private StylusStateManager() {
    }
}
