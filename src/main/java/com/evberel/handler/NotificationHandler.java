/*
 * Shows app notifications through the platform notification manager, falls back to vibration,
 * sound and a snackbar in the current activity when normal delivery is judged impossible, and can
 * schedule an automatic dismissal afterwards. A lazily created single instance holds the shared
 * state: registered action listeners, which it asks in order for delete, tap and button intents,
 * and a map of channel definitions keyed by channel id. addNotificationChannel stores definitions
 * and, where the platform and permissions allow, creates the matching platform channels.
 * getDeliveryOptions later reads the stored definition below API 26, or the platform channel from
 * API 26, to decide delivery, vibration pattern and sound. onDestroy clears this state and drops
 * the instance, so the next sharedInstance call builds a fresh one.
 */
package com.evberel.handler;

import android.app.ActivityManager;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.BaseNotification;
import com.evberel.notification.INotificationActionListener;
import com.evberel.notification.ProgressNotification;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.javatuples.Triplet;

public class NotificationHandler implements INotificationActionListener
{
    private static final String LOG_TAG = "NotificationHandler";

    /**
     * Created by the first sharedInstance call and reset to null by onDestroy.
     */
    private static NotificationHandler instance;
    /**
     * Asked in insertion order; the first non-null intent wins. onDestroy sets it to null, which
     * is why every accessor checks it for null.
     */
    private ArrayList<INotificationActionListener> listeners = new ArrayList<>();
    /**
     * Channel definitions keyed by channel id. The first definition added for an id is kept, and
     * later ones with the same id are not stored. Below API 26 getDeliveryOptions takes vibration
     * pattern and sound from here.
     */
    private HashMap<String, com.evberel.notification.NotificationChannel> channels = new HashMap<>();

    public static NotificationHandler sharedInstance()
    {
        if (instance == null)
        {
            SIGNificantLog.i(LOG_TAG, "NotificationHandler singleton initializing ...");
            instance = new NotificationHandler();
        }
        return instance;
    }

    private NotificationHandler()
    {
    }

    /**
     * Not forced, so normal delivery also needs high enough importance.
     */
    public void showNotification(final Context applicationContext, final BaseNotification notification)
    {

        showNotification(applicationContext, notification, false);
    }

    /**
     * showForced skips only the importance check in getDeliveryOptions; lock-task mode and
     * disabled notifications still force the fallback path. A null context or notification makes
     * the call do nothing.
     */
    public void showNotification(final Context applicationContext, final BaseNotification notification, boolean showForced)
    {
        if (applicationContext == null || notification == null)
            return;

        boolean isProgress = notification instanceof ProgressNotification;
        boolean isAlreadyCompletedProgress = false;
        if (isProgress && ((ProgressNotification) notification).isCompleted())
        {
            isAlreadyCompletedProgress = true;
        }

        // Timed means a negative shown time or an already completed progress notification. Only
        // these wake the device, so a running progress notification with a shown time of 0 or more
        // updates silently.
        boolean isTimedNotification = notification.getTimeShown() < 0 || isAlreadyCompletedProgress;
        if (isTimedNotification)
        {
            try
            {
                // wake-up the device (FULL_WAKE_LOCK & ACQUIRE_CAUSES_WAKEUP & ON_AFTER_RELEASE) if a notification is about to be shown
                PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                // The tag joins package name and notification id, so each notification gets its
                // own lock name.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        applicationContext.getPackageName() + "_" + notification.getNotificationId() + ":NotificationWakeLock");
                // The 2500 ms timeout releases the lock by itself; ON_AFTER_RELEASE keeps the
                // screen on briefly after that.
                wl.acquire(2500);
            }
            catch (Exception ex)
            {
                // A failed wake-up is only logged; the notification is still shown.
                SIGNificantLog.w(LOG_TAG, "Failed to acquire wake lock for showing notification:", ex);
            }
        }

        // Value 0 says whether normal delivery is allowed, value 1 is the vibration pattern or
        // null, value 2 is the sound or null.
        Triplet<Boolean, long[], Uri> deliveryOptions = getDeliveryOptions(notification, showForced);

        // The builder is created in both branches but only built and posted when delivery is
        // allowed.
        NotificationCompat.Builder builder = notification.create(applicationContext);

        if (deliveryOptions.getValue0())
        {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);

            // Tag and id together identify the notification, so posting again with the same pair
            // replaces the earlier one, as repeated progress updates do.
            notificationManager.notify(notification.getNotificationTag(), notification.getNotificationId(), builder.build());
        }
        else
        {
            // A progress notification that is still running gets no fallback, so its repeated
            // updates do not vibrate, ring or pop a snackbar each time; once completed it does.
            if (!isProgress || isAlreadyCompletedProgress)
            {
                // normal delivery is not possible (e.g. notification-channel or notifications disabled for the app)
                // so vibrate and play sound the old-fashioned way and also show a snackbar!
                if (deliveryOptions.getValue1() != null)
                {
                    // only vibrate if a vibration-pattern is set
                    try
                    {
                        // Uses the global app context rather than the context passed in.
                        Vibrator vibrator = (Vibrator) AppContext.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null)
                        {
                            // API 26 and up need a VibrationEffect; older releases use the pattern
                            // overload, where -1 also means no repeat.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                // -1 means do not repeat
                                vibrator.vibrate(VibrationEffect.createWaveform(deliveryOptions.getValue1(), -1));
                            }
                            else
                            {
                                vibrator.vibrate(deliveryOptions.getValue1(), -1);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        SIGNificantLog.w(LOG_TAG, "failed to initialize vibration for disabled notification", ex);
                    }
                }

                if (deliveryOptions.getValue2() != null)
                {
                    // only play a sound if one is set
                    try
                    {
                        // Any exception here, including one from a ringtone that could not be
                        // resolved, is logged and the snackbar is still tried.
                        Ringtone r = RingtoneManager.getRingtone(AppContext.mContext, deliveryOptions.getValue2());
                        r.play();
                    }
                    catch (Exception ex)
                    {
                        SIGNificantLog.w(LOG_TAG, "failed to initialize sound for disabled notification", ex);
                    }
                }

                try
                {
                    // The snackbar attaches to the content view of the current activity; with no
                    // current activity this throws and is caught below. The duration is a resource
                    // value in milliseconds.
                    View coordinator = AppContext.mCurrentActivity.findViewById(android.R.id.content);
                    Snackbar snackbar = Snackbar.make((ViewGroup) coordinator,
                            R.string.notification_snackbar_message,
                            AppContext.mResources.getInteger(R.integer.notification_fallback_snackbar_duration_in_millis));
                    if (snackbar != null)
                    {
                        // The tap intent comes from the registered listeners, so the snackbar gets
                        // an action button and its color only when some listener returns an intent
                        // for this id.
                        final PendingIntent notificationActionIntent = NotificationHandler.sharedInstance().getNotificationTapAction(notification.getNotificationId());
                        if (notificationActionIntent != null)
                        {
                            snackbar.setAction(R.string.notification_snackbar_action, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    try
                                    {
                                        // send can throw if the intent was cancelled; that is
                                        // logged and the snackbar closes as usual.
                                        notificationActionIntent.send();
                                    }
                                    catch (Exception ex)
                                    {
                                        SIGNificantLog.w(LOG_TAG, "failed to execute notification tap via snackbar action", ex);
                                    }
                                }
                            })
                                .addCallback(new Snackbar.Callback()
                                {
                                    @Override
                                    public void onShown(Snackbar sb)
                                    {
                                        SIGNificantLog.i(LOG_TAG, "snackbar shown");
                                    }

                                    @Override
                                    public void onDismissed(Snackbar sb, int event)
                                    {
                                        SIGNificantLog.i(LOG_TAG, "snackbar dismissed: " + event);
                                    }
                                });
                            snackbar.setActionTextColor(AppContext.mResources.getColor(R.color.snackbar_action_text_color));
                        }
                        snackbar.show();
                    }
                }
                catch(Exception ex)
                {
                    // better catch this, because we don't want to crash, if this fails
                    SIGNificantLog.w(LOG_TAG, "failed to show notification-hint in snackbar", ex);
                }
            }
        }

        // Runs whether the notification was posted or only signalled through the fallback.
        if (!notification.isOngoing())
        {
            // only auto-dismiss the notification again, if it's not ongoing
            final int autoDismissInMillis = applicationContext.getResources().getInteger(R.integer.notification_autoDismissInMillis);
            // A resource value of 0 or less turns auto-dismiss off; for example 5000 cancels the
            // notification five seconds later on the main thread.
            if (autoDismissInMillis > 0)
            {
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    dismissNotification(applicationContext, notification);
                }, autoDismissInMillis);
            }
        }
    }

    /**
     * Dismisses the given notification
     */
    public static void dismissNotification(final Context applicationContext, final BaseNotification notification)
    {
        // Cancels by tag and id, so it removes whichever notification currently holds that pair,
        // including a newer one posted with the same id.
        if (notification != null)
        {
            NotificationManagerCompat.from(applicationContext).cancel(notification.getNotificationTag(), notification.getNotificationId());
        }
    }

    /**
     * Tests if the notification can be delivered normally (not in lock-task-mode, notifications enabled, sufficient importance).
     * In Android SDK 26+ the used channel for the notification is also checked for importance and sound / vibration
     *
     * @param notification
     * @return Triplet where first param holds the information if normal delivery will succeed,
     * second holds vibration-pattern (if any, meaning it's not null), and third holds assigned sound (if any, meaning it's not null)
     */
    private Triplet<Boolean, long[], Uri> getDeliveryOptions(BaseNotification notification, boolean forced)
    {
        // A null notification falls through to the restrictive default at the end.
        if (notification != null)
        {
            // first check if app is in lock-task-mode (no notifications should be shown then)
            boolean isInLockTaskMode = false;
            ActivityManager am = (ActivityManager) AppContext.mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
            {
                // From API 23 any lock-task state other than NONE, pinned or locked, counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    isInLockTaskMode = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
                }
                else
                {
                    isInLockTaskMode = am.isInLockTaskMode();
                }
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(AppContext.mContext);

            // Below API 26 there are no platform channels: app-wide importance decides, and when
            // it is unspecified the notification's own priority decides. Example with unspecified
            // importance: priority HIGH is above DEFAULT and is delivered, while priority DEFAULT
            // is delivered only when forced.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                // read notification-importance to know which sound and which vibration-pattern to use
                int notificationImportance = notificationManagerCompat.getImportance();

                // the SIGNificant channel registered for the notification holds sound and vibration-pattern
                com.evberel.notification.NotificationChannel channel = getNotificationChannel(notification.getNotificationChannelId());

                boolean allowDelivery = !isInLockTaskMode && notificationManagerCompat.areNotificationsEnabled();
                allowDelivery = allowDelivery && (forced || (notificationImportance != NotificationManagerCompat.IMPORTANCE_UNSPECIFIED ? notificationImportance >= NotificationManagerCompat.IMPORTANCE_HIGH : notification.getPriority() > NotificationCompat.PRIORITY_DEFAULT));

                // Vibration needs importance DEFAULT or higher, or any priority but MIN, and sound
                // needs importance or priority DEFAULT or higher; both also need a stored channel.
                // Example with unspecified importance and priority LOW: the vibration pattern is
                // returned and the sound is null.
                return new Triplet(allowDelivery,
                        (((notificationImportance != NotificationManagerCompat.IMPORTANCE_UNSPECIFIED ? notificationImportance >= NotificationManagerCompat.IMPORTANCE_DEFAULT : notification.getPriority() != NotificationCompat.PRIORITY_MIN)) && channel != null)
                                ? channel.getVibratePattern()
                                : null,
                        ((notificationImportance != NotificationManagerCompat.IMPORTANCE_UNSPECIFIED ? notificationImportance >= NotificationManagerCompat.IMPORTANCE_DEFAULT : notification.getPriority() >= NotificationCompat.PRIORITY_DEFAULT))
                                ? (channel != null ? channel.getSoundUri(AppContext.mContext) : null)
                                : null);
            }
            else
            {
                // From API 26 the platform channel decides. A channel that was never created, for
                // example because the permission check in addNotificationChannel failed, leads to
                // the restrictive default.
                NotificationManager manager = (NotificationManager) AppContext.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                android.app.NotificationChannel notificationChannel = manager.getNotificationChannel(notification.getNotificationChannelId());

                if (notificationChannel != null)
                {
                    // special-case: group of the channel of the notification could be blocked even if channel is not: such case should also avoid notification

                    boolean isChannelGroupBlocked = false;
                    // Blocked channel groups can only be queried from API 28; on older releases
                    // the group is treated as not blocked.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        if (!TextUtils.isEmpty(notificationChannel.getGroup()))
                        {
                            try
                            {
                                NotificationChannelGroup notificationChannelGroup = manager.getNotificationChannelGroup(notificationChannel.getGroup());

                                if (notificationChannelGroup != null && notificationChannelGroup.isBlocked())
                                {
                                    isChannelGroupBlocked = true;
                                }
                            }
                            catch (Exception ex)
                            {
                                // be safe!
                                isChannelGroupBlocked = false;
                                SIGNificantLog.w(LOG_TAG, "Failed to ask for notification channel group", ex);
                            }
                        }
                    }
                    int importance = notificationChannel.getImportance();
                    boolean allowDelivery = !isInLockTaskMode && notificationManagerCompat.areNotificationsEnabled();
                    allowDelivery = allowDelivery && !isChannelGroupBlocked;
                    // Forcing skips only the importance check; lock-task mode, disabled
                    // notifications and a blocked group still deny.
                    allowDelivery = allowDelivery && (forced || importance >= android.app.NotificationManager.IMPORTANCE_HIGH);

                    // The vibration pattern is returned for any importance except NONE, the sound
                    // only from DEFAULT upward. Example: a LOW channel is not delivered unless
                    // forced, and yields its vibration pattern with a null sound.
                    return new Triplet(allowDelivery,
                            importance != android.app.NotificationManager.IMPORTANCE_NONE ? notificationChannel.getVibrationPattern() : null,
                            (importance >= android.app.NotificationManager.IMPORTANCE_DEFAULT) ? notificationChannel.getSound() : null);
                }
            }
        }

        return new Triplet(false, null, null); // not allowed in default value to be always more restrictive
    }

    /**
     * Null and already registered listeners are ignored. After onDestroy the old instance's list
     * is null, so adding to it does nothing.
     */
    public void addNotificationActionListener(INotificationActionListener listener)
    {
        if (listeners != null && listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * True only when the listener was registered and has now been removed.
     */
    public boolean removeNotificationActionListener(INotificationActionListener listener)
    {
        if (listeners != null && listener != null)
            return listeners.remove(listener);
        return false;
    }

    // INotificationActionListener implementation
    @Override
    public PendingIntent getDeleteIntent(int notificationId)
    {
        // Returns the first non-null intent from the listeners in registration order, or null when
        // no listener supplies one. The next two methods work the same way.
        PendingIntent action = null;
        if (listeners != null)
        {
            for (INotificationActionListener listener : listeners)
            {
                if (listener != null)
                {
                    action = listener.getDeleteIntent(notificationId);
                    if (action != null)
                        break;
                }
            }
        }
        return action;
    }

    @Override
    public PendingIntent getNotificationTapAction(int notificationId)
    {
        PendingIntent action = null;
        if (listeners != null)
        {
            for (INotificationActionListener listener : listeners)
            {
                if (listener != null)
                {
                    action = listener.getNotificationTapAction(notificationId);
                    if (action != null)
                        break;
                }
            }
        }
        return action;
    }

    @Override
    public PendingIntent getNotificationButtonAction(int notificationId, int buttonId)
    {
        PendingIntent action = null;
        if (listeners != null)
        {
            for (INotificationActionListener listener : listeners)
            {
                if (listener != null)
                {
                    action = listener.getNotificationButtonAction(notificationId, buttonId);
                    if (action != null)
                        break;
                }
            }
        }
        return action;
    }

    /**
     * Proceeds when the id is new or, from API 26, when its platform channel is missing. Example:
     * after the user deletes a platform channel, adding the same id again keeps the stored
     * definition but recreates the platform channel from the argument passed in.
     */
    public void addNotificationChannel(com.evberel.notification.NotificationChannel channel)
    {
        if (channel != null && channels != null && (!channels.containsKey(channel.getChannelId()) || isAppChannelMissing(channel.getChannelId())))
        {
            if (!channels.containsKey(channel.getChannelId()))
                channels.put(channel.getChannelId(), channel);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // On API 33 and up this needs the notification permission declared and granted.
                // Otherwise only the definition is stored, and a later call with the same id
                // retries, because the platform channel is still missing.
                if (isNotificationChannelRunnable())
                {
                    android.app.NotificationChannel nativeChannel = channel.toAppChannel(AppContext.mContext);
                    if (nativeChannel != null)
                    {
                        NotificationManager notificationManager = (NotificationManager) AppContext.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null)
                        {
                            // The group is a string resource id, and 0 means no group. The
                            // resolved string becomes the group name, and the package name plus
                            // "_" plus that string becomes the group id. The group is created
                            // before the channel.
                            if (channel.getGroup() != 0)
                            {
                                String pckgName = AppContext.mContext.getString(channel.getGroup());
                                // group-id is prefixed with the package-name of the app
                                NotificationChannelGroup group = new NotificationChannelGroup(AppContext.mContext.getPackageName() + "_" + pckgName, pckgName);

                                notificationManager.createNotificationChannelGroup(group);
                            }
                            notificationManager.createNotificationChannel(nativeChannel);
                        }
                    }
                }
            }
        }
    }

    /**
     * checks if the Android SDK-Version does support Notification-Channels and, on SDK 33+,
     * if the notification permission is declared in the manifest and granted by the user.
     *
     * @return boolean where true means they are possible
     */
    public boolean isNotificationChannelRunnable()
    {
        // Below API 26 this is false; from 26 through 32 it is always true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.POST_NOTIFICATIONS")
                && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.POST_NOTIFICATIONS"));
    }

    private boolean isAppChannelMissing(String channelId)
    {
        // Below API 26 this is false, so there an id already in the map is never added again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        NotificationManager notificationManager = (NotificationManager) AppContext.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager != null && notificationManager.getNotificationChannel(channelId) == null;
    }

    /**
     * Null for an unknown id, and for every id once onDestroy has cleared the map.
     */
    public com.evberel.notification.NotificationChannel getNotificationChannel(String channelId)
    {
        if (channels != null && channels.containsKey(channelId))
            return channels.get(channelId);
        return null;
    }

    /**
     * Platform channels and posted notifications are left alone. Pending auto-dismiss callbacks
     * still run, because dismissNotification is static.
     */
    public static void onDestroy()
    {
        if (instance != null)
        {
            SIGNificantLog.i(LOG_TAG, "destroying singleton handler to avoid keeping instance ...");
            instance.listeners = null;
            if (instance.channels != null)
            {
                instance.channels.clear();
                instance.channels = null;
            }
            instance = null;
        }
    }
}
