/*
 * Collects the workstep files that failed to load, keyed by directory, plus a flag that stays set
 * once an out-of-memory error has been reported.
 */
package com.evberel.dataTypes;

import java.util.HashMap;

public class FaultyLoadedWorksteps {
    private final HashMap<String, String> faultyWorksteps;
    private boolean outOfMemory;

    public FaultyLoadedWorksteps()
    {
        faultyWorksteps = new HashMap<String, String>();
        outOfMemory = false;
    }

    public void addFaultyLoadedWorkstep(String directory, String filename)
    {
        // A second failure in the same directory replaces the earlier filename, because the
        // directory is the map key.
        faultyWorksteps.put(directory, filename);
    }

    public HashMap<String, String> getFaultyLoadedWorkstepsHashMap()
    {
        // Returns the live map, so a caller's changes affect this object.
        return faultyWorksteps;
    }

    public void outOfMemoryHappened()
    {
        outOfMemory = true;
    }

    public boolean happenedOutOfMemoryError()
    {
        return outOfMemory;
    }
}
