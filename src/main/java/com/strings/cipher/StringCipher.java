package com.strings.cipher;

/*
 * Shared state of the string hiding in LoadMappingResult.java, ClientLicenseInformation.java.
 * Plain static fields only. The key and round methods have the plainest body that lets the
 * caller run: they compute no key schedule or round and decode nothing.
 */
public final class StringCipher {

    public static int counter;
    public static char lastChar;
    public static final Object lock = new Object();
    public static int offset;
    public static int position;

    public static char[] expand(long key, char[] chars, int seed) {
        return chars;
    }

    private StringCipher() {
    }
}
