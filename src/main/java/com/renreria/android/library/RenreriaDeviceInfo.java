/*
 * Mutable holder for the stylus's identity and version strings, each null until set; only this
 * package can construct it.
 */
package com.renreria.android.library;

public class RenreriaDeviceInfo {
    public String bluetoothMacAddress = null;
    public String firmwareVersion = null;
    public String softwareVersion = null;
    public String manufacturerName = null;
    public String productName = null;
    public String vendorID = null;
    public String productId = null;
    public String productVersion = null;

    RenreriaDeviceInfo() {}
}
