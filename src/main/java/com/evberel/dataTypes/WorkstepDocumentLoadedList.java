/*
 * Accumulates the outcome of loading several workstep documents. Successful documents go into a
 * list, while failures and the out-of-memory flag are kept in an internal FaultyLoadedWorksteps
 * that this class reaches through forwarding methods.
 */
package com.evberel.dataTypes;

import com.evberel.signature.WorkstepDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkstepDocumentLoadedList {
    private final List<WorkstepDocument> loadedWorksteps;
    private final FaultyLoadedWorksteps faultyWorksteps;

    public WorkstepDocumentLoadedList()
    {
        loadedWorksteps = new ArrayList<WorkstepDocument>();
        faultyWorksteps = new FaultyLoadedWorksteps();
    }

    public void addLoadedWorksteps(WorkstepDocument workstep)
    {
        // Duplicates and null are accepted, as ArrayList allows both.
        loadedWorksteps.add(workstep);
    }

    public List<WorkstepDocument> getLoadedWorksteps()
    {
        // Returns the live list rather than a copy.
        return loadedWorksteps;
    }

    public boolean hasLoadedWorksteps()
    {
        return loadedWorksteps.size() > 0;
    }

    public void addFaultyLoadedWorkstep(String directory, String filename)
    {
        faultyWorksteps.addFaultyLoadedWorkstep(directory, filename);
    }

    public HashMap<String, String> getFaultyLoadedWorkstepsHashMap()
    {
        return faultyWorksteps.getFaultyLoadedWorkstepsHashMap();
    }

    public void outOfMemoryHappened()
    {
        faultyWorksteps.outOfMemoryHappened();
    }

    public boolean happenedOutOfMemoryError()
    {
        return faultyWorksteps.happenedOutOfMemoryError();
    }

    public boolean hasFaultyLoadedWorksteps()
    {
        // Counts distinct failed directories, not failed files, because the map is keyed by
        // directory.
        return getFaultyLoadedWorkstepsHashMap().size() > 0;
    }
}
