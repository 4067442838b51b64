package com.decoder.state;

/*
 * Shared state of the string hiding in SignOnPhoneMultiBinding.java: plain static fields.
 */
public final class CharTableState {

    public static int index;
    public static int length;
    public static final Object lock = new Object();

    private CharTableState() {
    }
}
