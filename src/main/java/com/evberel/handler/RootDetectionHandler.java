/*
 * Decides whether the root-check setting should block use of the app, showing dialog 123 on the
 * current activity as a warning or dialog 124 as a block.
 */
package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.RootDetection;
import com.evberel.helper.RootDetection.Setting;

public class RootDetectionHandler
{
    /**
     * Shows the warning dialog when it applies.
     */
    public static boolean isDeviceRootedAndShouldUsagePrevent()
    {
        return isDeviceRootedAndShouldUsagePrevent(true);
    }

    /**
     * True only when the setting is neither OFF nor SHOW_WARNING and the device is found rooted.
     * In warning mode the result is always false, and showWarning false suppresses only that
     * dialog.
     */
    public static boolean isDeviceRootedAndShouldUsagePrevent(boolean showWarning)
    {
        Setting rootDetectionSetting = RootDetection.getRootDetectionSetting();
        if (rootDetectionSetting != Setting.OFF)
        {
            if (RootDetection.isDeviceRooted(true))
            {
                if (rootDetectionSetting == Setting.SHOW_WARNING)
                {
                    if (showWarning)
                    {
                        AppContext.mCurrentActivity.showDialog(123);
                    }
                }
                else
                {
                    AppContext.mCurrentActivity.showDialog(124);
                    return true;
                }
            }
        }
        return false;
    }
}
