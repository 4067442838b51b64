package com.jalvetro.dexguard.runtime.detection;

import android.content.Context;

import com.jalvetro.dexguard.runtime.report.HookDetectorReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks for hooking frameworks in the running process: their classes on the class path, and their
 * libraries mapped into memory ({@code /proc/self/maps}).
 */
public class HookDetector
{
    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS"
    };
    private static final String[] HOOK_LIBRARIES = { "XposedBridge", "substrate", "frida" };

    /** The report of the last call of {@link #isApplicationHooked}, or null before the first. */
    public static HookDetectorReport lastReport;

    /**
     * @param okValue the value returned when nothing is found
     * @return okValue when the process is not hooked, any other value when it is
     */
    public static int isApplicationHooked(Context context, int okValue)
    {
        List<String> findings = new ArrayList<>();
        for (String name : HOOK_CLASSES)
        {
            try
            {
                Class.forName(name, false, context.getClassLoader());
                findings.add(name);
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                // not there
            }
        }
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps")))
        {
            String line;
            while ((line = maps.readLine()) != null)
            {
                for (String library : HOOK_LIBRARIES)
                {
                    if (line.contains(library) && !findings.contains(library))
                    {
                        findings.add(library);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // no memory map to read: only the class check counts
        }
        lastReport = new HookDetectorReport(findings);
        return findings.isEmpty() ? okValue : ~okValue;
    }
}
