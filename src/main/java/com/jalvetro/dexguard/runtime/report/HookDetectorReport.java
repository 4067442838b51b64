package com.jalvetro.dexguard.runtime.report;

import java.util.Collections;
import java.util.List;

/**
 * What the last hook check found: the names of the hooking frameworks seen in the process
 * (empty when none).
 */
public class HookDetectorReport
{
    private final List<String> mFindings;

    public HookDetectorReport(List<String> findings)
    {
        mFindings = Collections.unmodifiableList(findings);
    }

    public List<String> getFindings()
    {
        return mFindings;
    }
}
