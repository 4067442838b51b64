package com.evberel.accessory;

import android.hardware.usb.UsbAccessory;

/**
 * Told by AccessoryService (through an AccessoryServiceConnection) about the USB accessory this
 * device is attached to.
 */
public interface IAccessorySetupListener {
    /**
     * The user granted access to the accessory. shouldStartViewerActivity is true when the service
     * opens the signing screen for it.
     */
    void onAccessoryPermissionGranted(UsbAccessory accessory, boolean shouldStartViewerActivity);

    /**
     * An accessory is attached. shouldOpenViewerActivity is true when access to it is already
     * granted, so the signing screen can be opened.
     */
    void onAccessoryAttached(UsbAccessory accessory, boolean shouldOpenViewerActivity);

    void onAccessoryDetached(UsbAccessory accessory);
}
