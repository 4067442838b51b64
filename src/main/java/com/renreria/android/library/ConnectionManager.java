/*
 * Holds one stylus connection state, Bluetooth address and pressure flag in statics, and starts a
 * BLE scan when an address is needed. requestAddressAsyncScan either hands a known address
 * straight to the scan listener or, from the disconnected state, moves to scanning, creates a
 * BleScanner with the shared default callback and posts a ScanTimeoutTask on the handler.
 * setConnecting posts a ConnectTimeoutTask the same way. setConnected and
 * setPressureRequested(true) move to connected. setDisconnected and reset go back to 0 and clear
 * the pressure flag, and reset also forgets the address. None of the setters checks the current
 * state: each one logs a warning and sets the new state anyway.
 */
package com.renreria.android.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary.RenreriaScanCallbackOne;

import unnamed.BleScanner;
import unnamed.DefaultScanCallback;
import unnamed.ConnectTimeoutTask;
import unnamed.ScanTimeoutTask;

/**
 * Process-wide connection state kept in statics, so every RenreriaLibrary instance shares one state,
 * one address and one scanner. Until initialize has supplied all four dependencies,
 * requestAddressAsyncScan only logs and returns.
 */
public class  ConnectionManager {

    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Null until the first scan. Each scan started from the disconnected state replaces it with a
     * new BleScanner, and getScanner returns the latest one.
     */
    private static BleScanner scanner;

    private static Context context;

    private static RenreriaScanCallbackOne scanListener;

    /**
     * Null means no stylus address is known yet; hasNoAddress tests exactly this, and reset sets
     * it back to null.
     */
    private static String bluetoothAddress;

    // 0 disconnected, 1 scanning, 2 connecting, 3 connected
    private static int state;

    /**
     * Cleared by setDisconnected and reset; setting it to true through setPressureRequested also
     * marks the state connected.
     */
    private static boolean pressureRequested;
    /**
     * Delays in milliseconds for handler.postDelayed: the scan timeout fires 15 s after a scan
     * starts, the connect timeout 7.5 s after setConnecting.
     */
    private static long scanTimeout = 15000;
    private static long connectTimeout = 7500;

    private static String TAG = ConnectionManager.class.getSimpleName();


    /**
     * Supplied by initialize and also handed to each BleScanner. setConnecting and
     * requestAddressAsyncScan post to it directly, so they must run after initialize has set it.
     */
    private static Handler handler;

    public static void setConnecting() {
        if (ConnectionManager.isConnecting())
            Log.w(TAG, "setting connecting when already connecting");
        // A timeout is posted on every call, even when already connecting, so two calls in a row
        // queue two ConnectTimeoutTasks.
        handler.postDelayed(new ConnectTimeoutTask(), connectTimeout);
        Log.i(TAG, "setting state STATE_CONNECTING_TO_STYLUS");
        state = 2;

    }

    public static String getTag() {
        return TAG;
    }

    /**
     * One instance shared by every BleScanner this class creates.
     */
    private static final RenreriaScanCallbackToo defaultScanCallback = new DefaultScanCallback();


    /**
     * Picks one of three paths. With a known address it reports that address at once and starts no
     * scan. With no address while disconnected it starts a scan. In any other state it only logs.
     */
    public static void requestAddressAsyncScan() {
        Log.i(TAG, "requestAddressAsyncscan == " + scanner + describeState());
        if (!isInitialized()) {
            Log.e(TAG, "not inited ");
            return;
        }

        if (!hasNoAddress()) {
            // The state is left unchanged here; the listener gets the stored address synchronously
            // on the caller's thread.
            scanListener.onDeviceAddress(bluetoothAddress);
        } else if (isDisconnected()) {

            isInitialized();

            Log.i(TAG, "setting state STATE_SCANNING_FOR_STYLUS");

            if (isConnected())
                Log.e(TAG, "isConnected");

            Log.i(TAG, "setting state STATE_SCANNING_FOR_STYLUS");
            // Set before the scan starts, so a second request made while this scan runs takes the
            // final else branch instead of creating another scanner.
            state = 1;
            scanner = new BleScanner(
                    bluetoothAdapter, context, defaultScanCallback, handler);
            scanner.scan(true);

            // The timeout is posted only after scan(true) has been called on the new scanner.
            handler.postDelayed(new ScanTimeoutTask(), scanTimeout);
        } else {
            Log.e(TAG, "requested address when not disconnected " + describeState());
        }


    }

    /**
     * Logs each missing dependency separately, so one call can log up to four errors. Callers also
     * use it only for that logging and ignore the result.
     */
    private static boolean isInitialized() {

        if (bluetoothAdapter == null) Log.e(TAG, "mBluetoothAdapter == null");
        if (context == null) Log.e(TAG, "mContext == null");
        if (scanListener == null) Log.e(TAG, "mRenreriaScanCallback == null");
        if (handler == null) Log.e(TAG, "mHandler == null");

        return !(bluetoothAdapter == null || context == null
                || scanListener == null || handler == null);
    }

    public static void setDisconnected() {
        if (ConnectionManager.isDisconnected()) {
            Log.w(TAG, "setting disconnected when already disconnected");
        }

        Log.i(TAG, "identifying state as disconnected");
        state = 0;
        pressureRequested = false;

    }

    /**
     * Stores the arguments without checking them; a null is only logged by isInitialized. A later
     * call replaces all four values.
     */
    public static void initialize(BluetoothAdapter adapter, Context appContext, RenreriaScanCallbackOne addressListener, Handler callbackHandler) {
        bluetoothAdapter = adapter;
        context = appContext;
        scanListener = addressListener;
        handler = callbackHandler;
        isInitialized();
    }

    public static void setBluetoothAddress(String address) {
        bluetoothAddress = address;
    }

    public static void setPressureRequested(boolean requested) {
        pressureRequested = requested;
        // Passing false only clears the flag and leaves the state as it was.
        if (requested) setConnected();
    }


    public static void setConnected() {
        if (ConnectionManager.isConnected())
            Log.w(TAG, "setting connected when already connected");


        if (ConnectionManager.hasNoAddress())
            Log.e(TAG, "Bluetooth Adress is null when setting state as connected");

        Log.i(TAG, "setting state STATE_CONNECTED_TO_STYLUS");
        state = 3;
    }

    public static boolean isConnected() {
        return state == 3;
    }

    public static boolean isScanning() {

        return state == 1;
    }

    public static boolean isConnecting() {
        return state == 2;
    }

    public static boolean isDisconnected() {
        return state == 0;
    }


    /**
     * Builds a log string from the state code, the pressure flag and the address. For example,
     * state 3 with pressure requested and no address gives " STATE_CONNECTED_TO_STYLUS,
     * pressureNotificationsRequested yettrue, bluetoothAddress null".
     */
    public static String describeState() {
        String s = "";

        if (state == 3) {
            s += " STATE_CONNECTED_TO_STYLUS";
        } else if (state == 2) {
            s += " STATE_CONNECTING_TO_STYLUS";
        } else if (state == 1) {
            s += " STATE_SCANNING_FOR_STYLUS";
        } else if (state == 0) {
            s += " STATE_DISCONNECTED_FROM_STYLUS";
        } else {
            s += " error";
        }


        s += ", pressureNotificationsRequested yet"
                + pressureRequested;
        s += ", bluetoothAddress " + bluetoothAddress;
        return s;
    }

    public static boolean isPressureRequested() {
        return pressureRequested;
    }

    public static boolean hasNoAddress() {
        return bluetoothAddress == null;
    }

    /**
     * Returns the state to disconnected and then drops the address, so the next
     * requestAddressAsyncScan has to scan again. The scanner and the four injected dependencies
     * are kept.
     */
    public static void reset() {
        Log.w(TAG, "resetting ConnectionManager");
        isInitialized();
        setDisconnected();
        bluetoothAddress = null;
        pressureRequested = false;
    }

    public static RenreriaScanCallbackOne getScanListener() {
        return scanListener;
    }

    /**
     * Same test as isInitialized, so it also logs every missing dependency.
     */
    public static boolean isReady() {
        return isInitialized();
    }

    public static BleScanner getScanner() {
        return scanner;
    }

    /**
     * Told by the scanner about each device that advertises the supported service.
     */
    public interface RenreriaScanCallbackToo {
        /**
         * Receives the address of a device found by a BleScanner that uses the default callback.
         */
        void onDeviceFound(String deviceAddress);
    }


}
