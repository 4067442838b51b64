/*
 * Immutable pair of a loaded workstep document and whether an out-of-memory error happened while
 * loading it.
 */
package com.evberel.dataTypes;

import com.evberel.signature.WorkstepDocument;

public class WorkstepDocumentLoaded {
    private final WorkstepDocument workstep;
    /**
     * Fixed at construction, so this result cannot be marked out of memory later.
     */
    private final boolean outOfMemory;

    public WorkstepDocumentLoaded(WorkstepDocument workstepDocument, boolean outOfMemory)
    {
        workstep = workstepDocument;
        this.outOfMemory= outOfMemory;
    }

    public WorkstepDocument getLoadedWorkstep()
    {
        return workstep;
    }

    public boolean happenedOutOfMemoryError()
    {
        return outOfMemory;
    }
}
