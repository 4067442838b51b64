package com.jalvetro.dexguard.runtime;

/*
 * Shared state of the string hiding in Utf8EncodingUtils.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class FeistelCipher {

    public static int index;
    public static int left;
    public static final Object lock = new Object();
    public static int right;

    public static int round(int half) {
        return 0;
    }

    public static void transformKey(int[] keys) {
    }

    private FeistelCipher() {
    }
}
