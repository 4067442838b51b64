package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;

/**
 * Posted when a scan starts: a scan still running when it fires found no stylus, so the scan is
 * stopped and the state goes back to disconnected (the next touch scans again).
 */
public class ScanTimeoutTask implements Runnable {

    public void run() {
        if (ConnectionManager.isScanning()) {
            Log.w(ConnectionManager.getTag(), "scan timed out");
            BleScanner.stopScan(ConnectionManager.getScanner());
            ConnectionManager.setDisconnected();
        }
    }
}
