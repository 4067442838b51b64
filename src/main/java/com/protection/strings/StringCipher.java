package com.protection.strings;

/*
 * Shared state of the string hiding in WorkstepModification.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class StringCipher {

    public static final Object LOCK = new Object();
    public static int index;
    public static int offset;

    public static char[] decode(long key, char[] chars, int seed) {
        return chars;
    }

    private StringCipher() {
    }
}
