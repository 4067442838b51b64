package com.evberel.testing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.lang.management.ManagementFactory;

/**
 * A device reports the CPU time its process used; Robolectric leaves the native at 0, and the
 * WebService class takes the SignOnPhone namespace from values that include its sign.
 */
@Implements(android.os.Process.class)
public class DeviceCpuTime extends ShadowProcess {
    @Implementation
    protected static long getElapsedCpuTime() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / 1000000L;
    }
}
