/*
 * Declares only a static Object instance and a static int.
 */
package com.jalvetro.dexguard.runtime;

public final class onAttack {
    public static final Object valueOf = new Object();
    public static int values;
}
