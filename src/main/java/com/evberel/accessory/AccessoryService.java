/*
 * Runs as a started and bound service that watches the USB accessory through a receiver registered
 * in onCreate for attach, detach and its own permission-result broadcasts. onStartCommand puts the
 * service in the foreground and calls checkAttachedAccessory, which tells listeners about the
 * accessory and then either opens the signing screen or asks the user for access; a granted answer
 * arriving at the receiver opens the screen too. Listeners, such as AccessoryServiceConnection,
 * come in through the AccessoryBinder and are called from a copy of the list, so a listener may
 * remove itself during a callback. mPermissionRequested keeps at most one permission dialog
 * pending until its result broadcast arrives.
 */
package com.evberel.accessory;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.BaseNotification;
import com.evberel.notification.NotificationChannel;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.ui.AbstractSOPCaptureSignature;

import java.util.ArrayList;

/**
 * Looks after the USB accessory this device is attached to (the accessory is the USB host): asks
 * the user for access to it, reports attach and detach to the bound connections and opens the
 * accessory signing screen once access is granted. While started it runs in the foreground with
 * a notification that the signing screen updates.
 */
public class AccessoryService extends Service {
    private static final String TAG = "AccessoryService";

    /**
     * The action of the permission request's PendingIntent; the receiver listens for it to learn
     * the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.evberel.accessory.USB_PERMISSION";
    private static final String NOTIFICATION_CHANNEL_ID = "accessory_foregroundservice";
    private static final int FOREGROUND_NOTIFICATION_ID = 0x6a;
    private static final String VIEWER_ACTIVITY = "com.evberel.ui.SOPCaptureAccessorySignature";

    /**
     * Hands this service instance to clients that bind in the same process.
     */
    private final AccessoryBinder mBinder = new AccessoryBinder();
    /**
     * Holds each listener at most once, because addAccessorySetupListener checks contains first.
     */
    private final ArrayList<IAccessorySetupListener> mListeners = new ArrayList<>();
    private BaseNotification mForegroundNotification;
    /**
     * Set when a permission dialog is requested and cleared by its result broadcast, whether
     * access was granted or denied.
     */
    private boolean mPermissionRequested;

    public class AccessoryBinder extends Binder {
        public AccessoryService getService() {
            return AccessoryService.this;
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Can be null, for example on a denied request; the detach branch passes it on
            // unchanged.
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Reset whatever the answer, so the next attach or start command can ask again.
                mPermissionRequested = false;
                if (accessory != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    SIGNificantLog.i(TAG, "Permission granted for accessory " + accessory.getModel());
                    // Listeners hear about the grant before the signing screen is started.
                    notifyPermissionGranted(accessory, true);
                    startViewerActivity(accessory);
                } else {
                    SIGNificantLog.i(TAG, "Permission denied for accessory");
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                checkAttachedAccessory();
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                SIGNificantLog.i(TAG, "Accessory detached");
                // Closes the shared accessory communication before listeners are told of the
                // detach.
                SOPAccessoryCommunication.sharedInstance().disconnect();
                // Iterates over a copy so a listener that removes itself in the callback cannot
                // break the loop.
                for (IAccessorySetupListener listener : new ArrayList<>(mListeners)) {
                    listener.onAccessoryDetached(accessory);
                }
            }
        }
    };

    // region static checks
    public static boolean supportsUSBAccessory(Context context) {
        // A null context counts as no USB accessory support.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
    }

    /** The first accessory the device is attached to, or null (always null without USB support). */
    private static UsbAccessory getAttachedAccessory(Context context) {
        if (!supportsUSBAccessory(context)) {
            return null;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager != null ? usbManager.getAccessoryList() : null;
        // Only the first accessory is considered; a null or empty list gives null.
        return (accessories != null && accessories.length > 0) ? accessories[0] : null;
    }

    public static boolean isAccessoryAttached(Context context) {
        return getAttachedAccessory(context) != null;
    }

    /** USB accessory support plus the settings switch for signing on an accessory turned on. */
    public static boolean supportsUSBAccessoryAndIsItEnabled(Context context) {
        // Missing preferences or an unset key both count as disabled.
        return supportsUSBAccessory(context)
                && AppContext.mPreferences != null
                && AppContext.mPreferences.getBoolean(context.getString(R.string.pref_key_enable_accessorysigning), false);
    }
    // endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel is registered before the notification that uses it is built.
        NotificationHandler.sharedInstance().addNotificationChannel(
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, R.string.significant_app_name_signonphone, NotificationManager.IMPORTANCE_LOW));
        // Built once and reused by every startForeground call; the signing screen reaches it
        // through getForegroundNotification to update it.
        mForegroundNotification = new BaseNotification(null, FOREGROUND_NOTIFICATION_ID, NOTIFICATION_CHANNEL_ID, true);
        mForegroundNotification.setContentTitleId(R.string.accessory_foregroundservice_notification_connection_waiting);
        mForegroundNotification.setOngoing(true);
        mForegroundNotification.setAutoCancellable(false);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Not exported, so other apps cannot deliver the permission action here; the permission
        // intent is aimed at this package.
        ContextCompat.registerReceiver(this, mUsbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started through startForegroundService only while the channel is usable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || NotificationHandler.sharedInstance().isNotificationChannelRunnable()) {
            // Called on each start command while the condition holds, always with the same
            // notification id.
            startForeground(mForegroundNotification.getNotificationId(), mForegroundNotification.create(this).build());
        }
        // Covers an accessory attached before the receiver existed, whose attach broadcast was
        // never seen.
        checkAttachedAccessory();
        // The system recreates the service after killing it; the intent is unused, so a null
        // redelivery does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onCreate.
        unregisterReceiver(mUsbReceiver);
        mListeners.clear();
        super.onDestroy();
    }

    public BaseNotification getForegroundNotification() {
        return mForegroundNotification;
    }

    public void addAccessorySetupListener(IAccessorySetupListener listener) {
        // Null and duplicate listeners are ignored, so the immediate attach report goes to new
        // listeners only.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
            // a new listener learns at once about an accessory that is already attached
            UsbAccessory accessory = getAttachedAccessory(this);
            if (accessory != null) {
                listener.onAccessoryAttached(accessory, hasPermission(accessory));
            }
        }
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeAccessorySetupListener(IAccessorySetupListener listener) {
        return mListeners.remove(listener);
    }

    private boolean hasPermission(UsbAccessory accessory) {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // A missing UsbManager counts as no permission.
        return usbManager != null && usbManager.hasPermission(accessory);
    }

    /**
     * Reports an attached accessory. With access granted the signing screen is opened, otherwise
     * the user is asked for access (once per request).
     */
    private void checkAttachedAccessory() {
        UsbAccessory accessory = getAttachedAccessory(this);
        if (accessory == null) {
            return;
        }

        boolean permitted = hasPermission(accessory);
        // Every listener is told of the accessory before the service opens the screen or asks for
        // access.
        for (IAccessorySetupListener listener : new ArrayList<>(mListeners)) {
            listener.onAccessoryAttached(accessory, permitted);
        }

        if (permitted) {
            startViewerActivity(accessory);
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            // setPackage makes the broadcast explicit to this app, so the not-exported receiver
            // gets the result.
            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            // From Android 12 a mutability flag is required; mutable lets the system add
            // EXTRA_ACCESSORY and EXTRA_PERMISSION_GRANTED to the intent.
            int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            usbManager.requestPermission(accessory, PendingIntent.getBroadcast(this, 0, permissionIntent, pendingFlags));
        }
    }

    private void notifyPermissionGranted(UsbAccessory accessory, boolean shouldStartViewerActivity) {
        for (IAccessorySetupListener listener : new ArrayList<>(mListeners)) {
            listener.onAccessoryPermissionGranted(accessory, shouldStartViewerActivity);
        }
    }

    /** Opens the accessory signing screen unless it is already connected to the accessory. */
    private void startViewerActivity(UsbAccessory accessory) {
        // Also returns when signing on an accessory is turned off in the settings, and avoids a
        // second screen while a connection is open.
        if (!supportsUSBAccessoryAndIsItEnabled(this) || SOPAccessoryCommunication.sharedInstance().isConnected()) {
            return;
        }
        // named, not linked, so this service builds on its own
        Intent intent = new Intent().setClassName(this, VIEWER_ACTIVITY);
        // The screen learns which accessory to talk to through this identifier, built from the
        // accessory.
        intent.putExtra(AbstractSOPCaptureSignature.BUNDLE_SERVER_IDENTIFIER, new SOPServerIdentifier(accessory));
        // Needed because the activity is started from a service context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
