/*
 * Timeout posted by BleScanner: if the scan is still flagged active it stops the adapter scan, and
 * in either case it clears the scanning flag.
 */
package unnamed;

class ScanStopTask implements Runnable {
    private BleScanner scanner;

    ScanStopTask(BleScanner manager) {
        this.scanner = manager;
    }

    public void run() {
        if (this.scanner.scanning) {
            this.scanner.bluetoothAdapter.stopLeScan(this.scanner.scanCallback);
        }
        BleScanner.clearScanning(this.scanner);
    }
}
