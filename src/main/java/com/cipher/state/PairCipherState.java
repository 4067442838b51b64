package com.cipher.state;

/*
 * Shared state of the string hiding in WorkstepCounter.java: plain static fields.
 */
public final class PairCipherState {

    public static final Object LOCK = new Object();
    public static int first;
    public static int firstColumn;
    public static int firstRow;
    public static int index;
    public static int second;
    public static int secondColumn;
    public static int secondRow;

    private PairCipherState() {
    }
}
