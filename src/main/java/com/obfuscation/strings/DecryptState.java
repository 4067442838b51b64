package com.obfuscation.strings;

/*
 * Shared state of the string hiding in TypewriterAnnotationConfiguration.java: plain static fields.
 */
public final class DecryptState {

    public static char current;
    public static int index;
    public static final Object lock = new Object();
    public static char previous;
    public static int step;

    private DecryptState() {
    }
}
