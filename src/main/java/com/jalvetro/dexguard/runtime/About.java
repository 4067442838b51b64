/*
 * Holds the runtime's version string as a compile-time constant.
 */
package com.jalvetro.dexguard.runtime;

public class About {

    public static final String VERSION_STRING = "9.2.8";
}
