/*
 * Logs an uncaught exception and, when storage permission is granted, writes the app log to a
 * timestamped file in a folder on external storage. It then passes the exception to the handler
 * that was the default when this object was built, so normal crash handling continues.
 */
package com.evberel.handler;

import android.os.Environment;

import com.evberel.helper.AppContext;
import com.evberel.helper.LogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SignificantUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

    /**
     * Captured in the constructor, so this object must be built before it is installed as the
     * default, or the captured handler would be this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public SignificantUncaughtExceptionHandler()
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        SIGNificantLog.e("UncaughtExceptionHandler has caught following unhandled exception:", new Exception(e));

        // be securely inside of plain if (especially on Android 6 or newer, the permission could have been revoked!)
        if (PermissionsHandler.sharedInstance().hasStoragePermission())
        {
            try
            {
                File outFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SIGNificant_Logs");
                // try to create the file-directory, if it is not already created
                outFolder.mkdirs();

                Calendar cal = Calendar.getInstance();
                // Hour, minute and second are not zero-padded: a time of 9:05:07 ends in "-9-5-7".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd-H-m-s", Locale.US);

                String fname = AppContext.getAppType() + "_log_" + sdf.format(cal.getTime()) + ".txt";

                File outFile = new File(outFolder, fname);

                LogHelper.saveToLogFile(outFile);
            }
            catch (Exception ex)
            {
                SIGNificantLog.e("saving log to file failed with exception:", ex);
            }
        }
        else
        {
            SIGNificantLog.w("UncaughtExceptionHandler has not saved the log to a file, because the WRITE_EXTERNAL_STORAGE permission wasn't granted!");
        }

        // Reached after any save attempt, even a failed one.
        defaultHandler.uncaughtException(t, e);
    }
}
