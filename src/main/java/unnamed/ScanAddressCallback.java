/*
 * Takes a device address reported by a scan and starts a connection to it only while
 * ConnectionManager reports disconnected or scanning. Null addresses, and addresses arriving in
 * any other state, are logged and dropped, so an address received during an ongoing connection
 * does not start a second one.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

public class ScanAddressCallback implements RenreriaLibrary.RenreriaScanCallbackOne {
    private RenreriaLibrary library;

    public ScanAddressCallback(RenreriaLibrary library) {
        this.library = library;
    }

    @Override
    public void onDeviceAddress(String deviceAddress) {
        if (deviceAddress == null) {
            Log.e(RenreriaLibrary.getTag(this.library), "scan returned null address");
            return;
        }
        if (RenreriaLibrary.isLegacyDevice()) {
            RenreriaLibrary.getTag(this.library);
            ConnectionManager.describeState();
        }
        if (ConnectionManager.isDisconnected() || ConnectionManager.isScanning()) {
            RenreriaLibrary.connectTo(this.library, deviceAddress);
        } else {
            Log.w(RenreriaLibrary.getTag(this.library), "received address when not disconnected or scanning ");
        }
    }
}
