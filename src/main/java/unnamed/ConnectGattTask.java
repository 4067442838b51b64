/*
 * A Runnable that opens a GATT connection to one device using the library's context and GATT
 * callback, with autoConnect set to false so it makes a direct attempt. It stores the returned
 * BluetoothGatt back into the library, so the connection starts on whatever thread runs this task.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import com.renreria.android.library.RenreriaLibrary;

public class ConnectGattTask implements Runnable {
    private RenreriaLibrary library;
    private final BluetoothDevice device;

    public ConnectGattTask(RenreriaLibrary library, BluetoothDevice device) {
        this.library = library;
        this.device = device;
    }

    public void run() {
        RenreriaLibrary.setGatt(this.library, this.device.connectGatt(RenreriaLibrary.getContext(this.library), false, RenreriaLibrary.getGattCallback(this.library)));
    }
}
