/*
 * Fans the events of one AccessoryService out to many listeners, forwarding each callback to a
 * copy of its own list. It stays registered with the service only while it is connected and has at
 * least one listener; registration happens in whichever comes second, onServiceConnected with
 * listeners already present or the first addAccessorySetupListener after connecting. Because the
 * service reports an already attached accessory as soon as a listener is added, that registration
 * also delivers the current state.
 */
package com.evberel.accessory;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.usb.UsbAccessory;
import android.os.IBinder;

import com.evberel.notification.BaseNotification;

import java.util.ArrayList;

/**
 * A binding to AccessoryService. While bound it passes the service's accessory events on to the
 * listeners added here.
 */
public class AccessoryServiceConnection implements ServiceConnection, IAccessorySetupListener {
    /**
     * Each listener at most once; the list's emptiness decides whether this connection is
     * registered with the service.
     */
    private final ArrayList<IAccessorySetupListener> mListeners = new ArrayList<>();
    /**
     * Set only while bound; null before onServiceConnected and after onServiceDisconnected.
     */
    private AccessoryService mService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder of any other type is ignored and mService stays null.
        if (service instanceof AccessoryService.AccessoryBinder) {
            mService = ((AccessoryService.AccessoryBinder) service).getService();
            if (!mListeners.isEmpty()) {
                mService.addAccessorySetupListener(this);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Unregisters before dropping the reference, so the service keeps no stale connection.
        if (mService != null) {
            mService.removeAccessorySetupListener(this);
            mService = null;
        }
    }

    public void addAccessorySetupListener(IAccessorySetupListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
            // A size of 1 means the list just went from empty to non-empty, so this is the first
            // moment registration is needed.
            if (mListeners.size() == 1 && mService != null) {
                mService.addAccessorySetupListener(this);
            }
        }
    }

    public boolean removeAccessorySetupListener(IAccessorySetupListener listener) {
        boolean removed = mListeners.remove(listener);
        // the last listener gone: the service no longer needs to report to this connection
        if (mListeners.isEmpty() && mService != null) {
            mService.removeAccessorySetupListener(this);
        }
        // Reports whether the listener was present, even though the unregistering above may
        // already have happened.
        return removed;
    }

    /** The service's foreground notification, or null while not bound. */
    public BaseNotification getAccessoryServiceForegroundNotification() {
        return mService != null ? mService.getForegroundNotification() : null;
    }

    @Override
    public void onAccessoryPermissionGranted(UsbAccessory accessory, boolean shouldStartViewerActivity) {
        // A copy, so listeners may add or remove themselves while being called.
        for (IAccessorySetupListener listener : new ArrayList<>(mListeners)) {
            listener.onAccessoryPermissionGranted(accessory, shouldStartViewerActivity);
        }
    }

    @Override
    public void onAccessoryAttached(UsbAccessory accessory, boolean shouldOpenViewerActivity) {
        for (IAccessorySetupListener listener : new ArrayList<>(mListeners)) {
            listener.onAccessoryAttached(accessory, shouldOpenViewerActivity);
        }
    }

    @Override
    public void onAccessoryDetached(UsbAccessory accessory) {
        for (IAccessorySetupListener listener : new ArrayList<>(mListeners)) {
            listener.onAccessoryDetached(accessory);
        }
    }
}
