/*
 * Runs a Bluetooth LE device scan that stops itself after 20 seconds, and parses raw advertisement
 * bytes into 128-bit service UUIDs. setScanning creates the LE callback on first use, then posts a
 * ScanStopTask on the supplied Handler before starting the adapter scan. A later start first
 * cancels the pending stop, so at most one timeout is outstanding. The package-visible scanning
 * flag and adapter are shared with ScanStopTask, which stops the adapter only while the flag is
 * still set and then clears it.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renreria.android.library.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner {
    /**
     * Signal-strength floor; within this class it is only logged by the constructor.
     */
    static int minRssi = -81;
    BluetoothAdapter.LeScanCallback scanCallback;
    BluetoothAdapter bluetoothAdapter;
    ConnectionManager.RenreriaScanCallbackToo scanCallbackToo;
    final String tag = getClass().getSimpleName();
    private Handler handler;
    private ScanStopTask stopTask;
    boolean scanning;

    final void setScanning(boolean scanning) {
        // The LE callback is built lazily and receives this scanner, so the constructor needs
        // none.
        if (this.scanCallback == null) {
            Log.w(this.tag, "creating callback in device scan");
            this.scanCallback = new DeviceScanCallback(this);
        }
        if (bluetoothAdapter == null) {
            Log.e(this.tag, "BLUETOOTH ADAPTER IS NULL");
        }
        if (scanning) {
            // Cancelling the earlier timeout first gives a restarted scan its full delay, so an
            // older task cannot end the new scan early.
            clearScanTimeout();
            this.stopTask = new ScanStopTask(this);
            // The delay is 20000 ms, that is 20 seconds.
            this.handler.postDelayed(this.stopTask, 20000);
            // The flag is set before startLeScan so a ScanStopTask that runs later sees the scan
            // as active.
            this.scanning = true;
            this.bluetoothAdapter.startLeScan(this.scanCallback);
            return;
        }
        // Stopping leaves any posted ScanStopTask in place; when it fires it skips stopLeScan
        // because the flag is false, and only clears the flag again.
        this.scanning = false;
        this.bluetoothAdapter.stopLeScan(this.scanCallback);
    }

    static boolean isSupportedDevice(BleScanner scanner, UUID uuid) {
        boolean supported = uuid.toString().equals(BleUuids.SUPPORTED_SERVICE);
        String tag = scanner.tag;
        if (supported) {
            Log.i(tag, "found supported device ");
            return true;
        }
        Log.w(tag, " found unsupported device");
        return false;
    }

    public BleScanner(BluetoothAdapter adapter, Context context, ConnectionManager.RenreriaScanCallbackToo callback, Handler handler) {
        this.bluetoothAdapter = adapter;
        this.scanCallbackToo = callback;
        this.handler = handler;
        this.scanning = false;
        Log.i(this.tag, "minRSSI is " + minRssi);
    }

    static List extractUuids(BleScanner scanner, byte[] advertisedData) {
        return scanner.parseUuids(advertisedData);
    }

    // Collects the 128-bit service UUIDs (AD type 7) from advertisement data.
    private List parseUuids(byte[] advertisedData) {
        List uuids = new ArrayList();
        int i = 0;
        // Each advertisement structure is a length byte, a type byte and length-1 data bytes,
        // because the length counts the type byte; the loop needs at least three bytes left, and a
        // zero length marks trailing padding.
        while (i < advertisedData.length - 2) {
            int i2 = i + 1;
            int length = advertisedData[i] & 0xFF;
            if (length == 0) {
                break;
            }
            i = i2 + 1;
            byte type = advertisedData[i2];
            // Type 7 is the complete list of 128-bit service UUIDs.
            if (type == (byte) 7) {
                int uuidStartIx = i;
                int length2 = length;
                // Example: length 17 is the type byte plus 16 data bytes, so one UUID is read and
                // length2 drops to 1, ending the loop.
                while (length2 >= 16) {
                    int uuidStartIx2 = uuidStartIx + 1;
                    try {
                        // UUID bytes are little-endian, so the first eight bytes form the least
                        // significant half and the next eight the most significant.
                        ByteBuffer buffer = ByteBuffer.wrap(advertisedData, uuidStartIx, 16).order(ByteOrder.LITTLE_ENDIAN);
                        long leastSignificant = buffer.getLong();
                        long mostSignificant = buffer.getLong();
                        uuids.add(new UUID(mostSignificant, leastSignificant));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(this.tag, e.toString());
                    }
                    // uuidStartIx2 + 15 equals uuidStartIx + 16, so this moves past exactly one
                    // UUID.
                    uuidStartIx = uuidStartIx2 + 15;
                    length2 -= 16;
                }
                // For length 17, i lands 16 bytes past the type byte, which is the next
                // structure's length byte.
                i = uuidStartIx;
            } else {
                // i already points past the type byte, so only the length-1 data bytes are
                // skipped; for example, length 2 skips one byte.
                i += length - 1;
            }
        }
        return uuids;
    }

    /**
     * Clears only the flag and leaves the adapter alone; ScanStopTask calls this after its own
     * stop.
     */
    static void clearScanning(BleScanner scanner) {
        scanner.scanning = false;
    }

    /**
     * Drops the pending stop posted when the scan started.
     */
    void clearScanTimeout() {
        // Safe to call repeatedly, because the field is nulled after removal.
        if (this.stopTask != null) {
            this.handler.removeCallbacks(this.stopTask);
            this.stopTask = null;
        }
    }

    static void stopScan(BleScanner scanner) {
        scanner.setScanning(false);
    }

    /**
     * true starts or restarts a scan with a fresh timeout; false stops it at once.
     */
    public void scan(boolean scanActive) {
        setScanning(scanActive);
    }
}
