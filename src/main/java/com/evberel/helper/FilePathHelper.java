package com.evberel.helper;

import java.util.regex.Pattern;

/**
 * Makes file paths readable for the user.
 */
public class FilePathHelper
{
    /** The mount point of the emulated shared storage, e.g. /storage/emulated/0. */
    private static final Pattern EMULATED_STORAGE = Pattern.compile("^/storage/emulated/\\d+(?=/|$)");

    /**
     * The path without the emulated storage mount point: /storage/emulated/0/Download/a.pdf
     * becomes /Download/a.pdf. Other paths stay as they are.
     */
    public static String removeEmulatedFromPath(String path)
    {
        if (path == null)
            return null;
        String result = EMULATED_STORAGE.matcher(path).replaceFirst("");
        return result.isEmpty() ? "/" : result;
    }
}
