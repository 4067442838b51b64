package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;

/**
 * The scan result ConnectionManager's scanner reports to: the first supported device found ends
 * the scan, its address is kept for later reconnects and handed to the scan listener.
 */
public class DefaultScanCallback implements ConnectionManager.RenreriaScanCallbackToo {

    @Override
    public void onDeviceFound(String deviceAddress) {
        Log.i(ConnectionManager.getTag(), "device found " + deviceAddress);
        BleScanner.stopScan(ConnectionManager.getScanner());
        ConnectionManager.setBluetoothAddress(deviceAddress);
        ConnectionManager.getScanListener().onDeviceAddress(deviceAddress);
    }
}
