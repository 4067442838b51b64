/*
 * Runs automatic sync of workstep documents on a java.util.Timer while the autosync preference is
 * on, and the timer thread posts each sync to the current activity's UI thread. The timer is one
 * static field: every start cancels the previous one, so only one schedule is active at a time. A
 * standalone app never starts it.
 */
package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SyncTimeHandler
{
    private static Timer syncTimer;

    public static void init()
    {
        updateSyncTimerService();
    }

    public static void updateSyncTimerService()
    {
        // The preference falls back to the default boolean resource.
        boolean sync = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_autosync), AppContext.mResources.getBoolean(R.bool.pref_default_autosync));
        if (sync)
        {
            startSyncTimerService();
        }
        else
        {
            stopSyncTimerService();
        }
    }

    public static void startSyncTimerService()
    {
        if (AppContext.isStandaloneApp())
            return;

        SIGNificantLog.d("SyncTimeHandler, startSyncTimerService");
        Calendar calendar = Calendar.getInstance();
        float intervallMinutes;
        try
        {
            // The interval is stored as a string of minutes, parsed as a float and raised to at
            // least 1. Example: "0.5" becomes 1, which gives 60000 ms; "2.5" gives 150000 ms.
            intervallMinutes = Float.valueOf(AppContext.mPreferences.getString(
                    AppContext.mResources.getString(R.string.pref_key_autosync_intervall),
                    AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes)));
            if (intervallMinutes < 1)
                intervallMinutes = 1;
        }
        catch (NumberFormatException e)
        {
            SIGNificantLog.w("Significant", "SyncTimeHandler, startSyncTimerService, read invalid value from autosync_intervall prefs! reseting to default value " + AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
            // An unparsable value is replaced by the default, which is also written back to the
            // preferences.
            intervallMinutes = Float.valueOf(AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
            AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_autosync_intervall),
                    AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
        }
        
        float intervalltMillisecons = intervallMinutes * 60000;

        // Cancelling first keeps repeated updates from stacking timers.
        stopSyncTimerService();
        syncTimer = new Timer();
        // The first sync runs one interval after starting, not at once, and later runs are spaced
        // one interval apart.
        syncTimer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                // Runs on the UI thread of whichever activity is current when the timer fires.
                AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SIGNificantLog.d("received SYNC_TIMER_SERVICE_STATUS_FIRED intent! starting syncAllWorkstepDocuments!");
                        SdkManager.sharedInstance().syncAllWorkstepDocuments(false, false);
                    }
                });
            }
        }, (long) intervalltMillisecons, (long) intervalltMillisecons);

    }

    public static void stopSyncTimerService()
    {
        if (syncTimer != null)
        {
            // Stops future runs and drops the cancelled tasks; the field is set to null only by
            // onDestroy.
            syncTimer.cancel();
            syncTimer.purge();
        }
    }

    public static void onDestroy()
    {
        stopSyncTimerService();
        syncTimer = null;
    }
}
