/*
 * Lazily creates one ChangeLog, reuses it to show the full-log dialog, and drops it on onDestroy
 * so it is rebuilt.
 */
package com.evberel.handler;

import com.evberel.changelog.ChangeLog;

public class ChangeLogHandler
{
    private static ChangeLog changeLog;

    public static void showChangeLog()
    {
        if (changeLog == null)
        {
            changeLog = new ChangeLog();
        }
        changeLog.getFullLogDialog().show();
    }

    public static void onDestroy()
    {
        changeLog = null;
    }
}
