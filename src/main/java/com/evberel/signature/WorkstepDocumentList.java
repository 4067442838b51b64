/*
 * Groups a folder with its worksteps for the navigation drawer. It answers size, lookups and
 * drawer rows by index, and counts finished, rejected and unread worksteps by walking the whole
 * list each time. Equality and hashing look only at the folder, never at the worksteps.
 */
package com.evberel.signature;

import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * A folder with its worksteps, one group of the navigation drawer's workstep list. A list
 * without a folder is the empty placeholder group.
 */
public class WorkstepDocumentList
{
    private final Folder mFolder;
    private final ArrayList<WorkstepDocument> mWorksteps;

    public WorkstepDocumentList()
    {
        this(null, null);
    }

    public WorkstepDocumentList(Folder folder)
    {
        this(folder, null);
    }

    public WorkstepDocumentList(Folder folder, ArrayList<WorkstepDocument> worksteps)
    {
        mFolder = folder;
        // Copies the given list, so later changes to the caller's list do not reach this one. Null
        // gives an empty list, so the counters and getSize never meet a null list.
        mWorksteps = worksteps != null ? new ArrayList<WorkstepDocument>(worksteps) : new ArrayList<WorkstepDocument>();
    }

    public Folder getFolder()
    {
        return mFolder;
    }

    public ArrayList<WorkstepDocument> getWorksteps()
    {
        // Returns the live list; adding or removing through it changes what the counters and get
        // see.
        return mWorksteps;
    }

    public int getSize()
    {
        return mWorksteps.size();
    }

    public boolean isEmpty()
    {
        return mWorksteps.isEmpty();
    }

    public WorkstepDocument get(int index)
    {
        return mWorksteps.get(index);
    }

    public boolean add(WorkstepDocument workstep)
    {
        return mWorksteps.add(workstep);
    }

    public boolean contains(WorkstepDocument workstep)
    {
        return mWorksteps.contains(workstep);
    }

    /** The drawer row of the workstep at the given position. */
    public NavigationDrawerItem getWorkstepNavDrawerItem(int index)
    {
        // Builds a new drawer row on each call; an index outside 0..getSize()-1 throws from
        // ArrayList.get.
        return new NavigationDrawerItem(mWorksteps.get(index));
    }

    public int getNumberOfFinishedWorksteps()
    {
        int count = 0;
        for (WorkstepDocument workstep : mWorksteps)
        {
            if (workstep.isFinished())
                count++;
        }
        return count;
    }

    public int getNumberOfRejectedWorksteps()
    {
        int count = 0;
        for (WorkstepDocument workstep : mWorksteps)
        {
            if (workstep.isRejected())
                count++;
        }
        return count;
    }

    /** Worksteps not opened yet. */
    public int getNumberOfUnreadWorksteps()
    {
        int count = 0;
        for (WorkstepDocument workstep : mWorksteps)
        {
            // Reads the flag directly; once it is cleared on a workstep, this count drops on the
            // next call.
            if (workstep.mHasNotBeenViewedAlready)
                count++;
        }
        return count;
    }

    /**
     * Lists are equal when their folders are (by name), or when both are placeholders without a
     * folder.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof WorkstepDocumentList))
            return false;
        Folder otherFolder = ((WorkstepDocumentList) other).mFolder;
        // Two placeholders without a folder are equal; a placeholder never equals a list that has
        // a folder.
        if (mFolder == null)
            return otherFolder == null;
        return mFolder.equals(otherFolder);
    }

    @Override
    public int hashCode()
    {
        // Hashes by folder name, 0 when there is no folder or no name. This stays consistent with
        // equals only while Folder equality goes by name.
        return mFolder == null || mFolder.getName() == null ? 0 : mFolder.getName().hashCode();
    }
}
