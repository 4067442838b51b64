/*
 * Turns touches on a View into touch and hover events for an app callback, using pressure samples
 * from a Bluetooth LE stylus. The host calls onResume to get the adapter, size the coordinate
 * transform and start the address lookup through the shared ConnectionManager, and calls onPause
 * to drop the GATT link. Once pressure notifications are requested and a parser is set, each
 * gesture waits for an ACTION_DOWN. The touch and the parser's current sample are then built into
 * EventFrames, checked for stylus jumps, filtered and dispatched. The static accessors take an
 * instance, so the scan, GATT and parser callback objects built with this instance can read and
 * set its GATT, characteristics and parser.
 */
package com.renreria.android.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import unnamed.BleServiceHelper;
import unnamed.EventFrame;
import unnamed.BleUuids;
import unnamed.ScanAddressCallback;
import unnamed.GattEventCallback;
import unnamed.ParserEventCallback;
import unnamed.ConnectGattTask;
import unnamed.MotionEventUtil;
import unnamed.CharacteristicQueue;
import unnamed.CoordinateOffsetter;
import unnamed.EventFilter;
import unnamed.EventMaker;
import unnamed.ParserBase;
import unnamed.ParserFactory;
import unnamed.PointerTrackerStatic;

public class RenreriaLibrary implements View.OnTouchListener {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private ParserBase parser;

    private Display display;
    private Point displaySize;
    private Context context;
    private Configuration configuration;
    /**
     * Created when the field is initialized, so it is bound to the Looper of the thread that
     * constructs the library. It is handed to ConnectionManager and used to post ConnectGattTask.
     */
    private Handler handler = new Handler();

    private View view;


    /**
     * True from onResume until onPause, whatever the ConnectionManager state is.
     * isConnected(RenreriaLibrary) reads this flag.
     */
    private boolean connected;
    /**
     * Last accepted stylus position, used by the jump check in onTouch. While it is null the check
     * is skipped.
     */
    private PointF lastPoint;
    public static boolean touchFiltered;
    /**
     * Static, like lastEventTime, so an event is a duplicate when its time equals that of the last
     * event seen by any instance.
     */
    public static boolean duplicateEvent;

    public RenreriaDeviceInfo deviceInfo;

    public CharacteristicQueue deviceListener;

    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCharacteristic secondaryCharacteristic;

    /**
     * Starts at -1, so the first event can never match it and is never treated as a duplicate.
     */
    private static long lastEventTime = -1;

    /**
     * Cleared by setView so the next touch recomputes the coordinate transform from that event.
     */
    private boolean transformInitialized;
    /**
     * Becomes true at the first ACTION_DOWN seen while pressure is requested. Until then, every
     * other touch is dropped, so a gesture already under way is never half-processed.
     */
    private boolean touchStarted;

    /**
     * Each callback gets this instance, which lets it call the static accessors below.
     */
    private final RenreriaScanCallbackOne scanListener = new ScanAddressCallback(this);
    private final BluetoothGattCallback gattCallback = new GattEventCallback(this);
    private final RenreriaParserCallback parserCallback = new ParserEventCallback(this);
    private RenreriaLibraryEventCallback eventCallback;

    public static boolean isLegacyDevice() {
        return false;
    }

    private EventFilter sensorProcessor;
    private int sensorSetting;
    private int handedness;

    /**
     * Null arguments are only logged and construction goes on. The revision ID sets the parser
     * revision in ParserFactory, which is static, and also sets the filter level for this
     * instance.
     */
    public RenreriaLibrary(int renreriaRevisionID, RenreriaLibraryEventCallback eventCallback, Display display, Configuration configuration, Context context, int handedness, View view) {

        if (eventCallback == null) {
            Log.e(TAG, "RenreriaLibraryEventCallback is null");
        }

        if (display == null) {
            Log.e(TAG, "Display is null");
        }

        if (configuration == null) {
            Log.e(TAG, "Configuration is null");
        }

        if (context == null) {
            Log.e(TAG, "Context is null");
        }

        this.view = view;
        this.display = display;
        this.configuration = configuration;
        this.context = context;

        this.eventCallback = eventCallback;
        ParserFactory.setRevisionFromId(renreriaRevisionID);
        this.sensorSetting = EventFilter.validateLevel(renreriaRevisionID);

        this.sensorProcessor = new EventFilter(sensorSetting);

        this.handedness = handedness;

        // Only 0, 1 and 2 are accepted; for example, 3 or -1 is logged and replaced by 0 before
        // CoordinateOffsetter sees it.
        if (handedness > 2 || handedness < 0) {
            Log.e(TAG, "invalid handedness value");
            this.handedness = 0;
        }

        deviceInfo = new RenreriaDeviceInfo();

        // Reads the orientation through context.getResources(), so the context must be non-null
        // here even though the null check above only logs.
        CoordinateOffsetter.setDevice(
                Build.PRODUCT,
                context.getResources().getConfiguration().orientation,
                this.handedness, view);

        touchStarted = false;
        transformInitialized = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Compares the event's timestamp with the previous one before overwriting it, so the flag
        // describes the current event.
        if (event.getEventTime() != lastEventTime) {
            duplicateEvent = false;
        } else {
            duplicateEvent = true;
        }
        lastEventTime = event.getEventTime();

        // The transform is set from the first event after construction or setView, not from every
        // event.
        if (!transformInitialized) {
            CoordinateOffsetter.updateTransform(event);
            transformInitialized = true;
        }

        if (ConnectionManager.isPressureRequested()) {
            if (parser == null) {
                // Pressure is requested but there is no parser to read samples from, so the GATT
                // link is dropped and the event is consumed.
                disconnectGattInternal(bluetoothGatt);
            } else {
                if (!touchStarted) {
                    // Until a gesture has started, every event except ACTION_DOWN is consumed
                    // without being dispatched.
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    touchStarted = true;
                }

                PointerTrackerStatic.onTouchEvent(event, this.parser.getSample());

                // Both calls get the same sample from the parser: one for the pointer tracker, one
                // to build the frames.
                EventFrame[] frames = EventMaker.makeEvents(event, this.parser.getSample());
                // One slot per frame; sensorProcessor.filter writes into it, and dispatchEvents
                // skips any slot left null.
                MotionEvent[] motionEvents = new MotionEvent[frames.length];

                if (frames.length <= 0 || frames[0] == null) {
                    Log.e(TAG, "dropping filtered / null event");
                    return true;
                }

                for (int i = 0; i < frames.length; i++) {
                    EventFrame frame = frames[i];

                    {
                        // A negative index means the frame has no stylus pointer, so it is passed
                        // on without the jump check.
                        int index = MotionEventUtil.findStylusIndex(frame);
                        if (index >= 0) {
                            PointF currentPoint = new PointF(frame.getPointerX(index), frame.getPointerY(index));
                            // a jump of more than 100 px is replaced by the last point unless this pointer just went down
                            if (lastPoint != null
                                    && (frame.getActionIndex() != index || (frame.action != MotionEvent.ACTION_DOWN && frame.action != MotionEvent.ACTION_POINTER_DOWN))
                                    &&
                                    Math.abs(MotionEventUtil.distance(currentPoint.x, currentPoint.y, lastPoint.x, lastPoint.y)) > 100) {
                                // For example, with lastPoint at (10,10) and a stylus at (200,10)
                                // the distance is 190, above 100, so the pointer is pinned back to
                                // (10,10) and lastPoint stays put. Later far points are pinned the
                                // same way until a down for that pointer accepts a new position.
                                frame.setPointerPosition(index, lastPoint);
                                Log.e(TAG, "second chance caught jump");
                                continue;
                            }
                            lastPoint = currentPoint;
                        }
                    }

                }

                // The frames are filtered after all jump corrections, and only what filter writes
                // into motionEvents is dispatched.
                sensorProcessor.filter(frames, motionEvents);
                dispatchEvents(motionEvents);
            }
        } else if (ConnectionManager.isConnected()) {
            // do nothing
        } else if (ConnectionManager.isDisconnected()) {
            if (ConnectionManager.hasNoAddress()) {

            }
            // Reissued on every touch while disconnected. With a known address this hands the
            // address to the scan listener again each time; otherwise it starts a scan unless the
            // state has moved on.
            ConnectionManager.requestAddressAsyncScan();
        } else if (ConnectionManager.isConnecting()) {
        } else if (ConnectionManager.isScanning()) {

        }
        // Every path returns true, so the View keeps receiving the whole gesture.
        return true;
    }

    /**
     * Returns false when a connect is already in progress, there is no adapter, or no device is
     * found. It returns true otherwise, including when already connected and when a
     * NullPointerException was caught. A null address is passed on as an empty string rather than
     * ending here.
     */
    private boolean connectToAddress(String address) {
        try {
            if (address == null) {
                Log.e(TAG, "address is null ");
                address = "";
            }

            if (ConnectionManager.isConnecting()) {
                return false;
            }

            if (bluetoothAdapter == null) {
                Log.w(TAG, "BluetoothAdapter not initialized/unspecified address");
                return false;
            }

            this.bluetoothAdapter.cancelDiscovery();

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }

            if (!ConnectionManager.isConnected()) {

                // The GATT connect itself runs later as a posted task; setConnecting marks the
                // state and arms the connect timeout.
                handler.post(new ConnectGattTask(this, device));
                ConnectionManager.setConnecting();
            } else {
                Log.e(TAG, " err - ConnectionState  "
                        + ConnectionManager.describeState());
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, "null connection");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Gets the adapter, sets the display bounds, then initializes ConnectionManager and asks it
     * for an address.
     */
    public void onResume() {

        MotionEventUtil.logDeviceInfo(context);
        if (!ConnectionManager.isDisconnected()) {
            Log.w(TAG, "Stylus is not disconnected on resume");
        }

        boolean initialised = false;

        // The manager is looked up once and then kept across later resumes.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            } else {
                initialised = true;
            }
        }

        Log.i(TAG, "initializeBluetoothAdapter: " + initialised);

        displaySize = new Point();
        display.getSize(displaySize);
        // The display size in pixels becomes the coordinate bounds; for example, a 1080 by 1920
        // display sets the maximum to 1080 by 1920.
        CoordinateOffsetter.setMaxBounds(displaySize.x, displaySize.y);

        // Moving to disconnected first means a resume with no known address starts a fresh scan
        // instead of being logged as a request from a wrong state.
        ConnectionManager.setDisconnected();
        // ConnectionManager is static, so the most recently resumed instance's listener and
        // handler replace those of any other instance.
        ConnectionManager.initialize(bluetoothAdapter, context, scanListener, handler);
        PointerTrackerStatic.resetForDisplay(display, configuration);

        if (context == null) {
            Log.e(TAG, "-----------mContext is null------------");
        }


        ConnectionManager.requestAddressAsyncScan();
        // Set even when no adapter was found, since it only records that onResume ran.
        connected = true;
    }


    public void onPause() {

        connected = false;

        if (ConnectionManager.isDisconnected()) {
            Log.w(TAG, "pausing while already disconnected ");
        }

        // Does nothing when the adapter or GATT is null, and in that case the ConnectionManager
        // state is left as it was.
        disconnectGattInternal(bluetoothGatt);
    }

    public void onDestroy() {
// do nothing
    }

    public void onStop() {

        // Only moves the shared state to disconnected; no GATT is closed here.
        if (!ConnectionManager.isDisconnected()) {
            ConnectionManager.setDisconnected();
        }
    }

    /**
     * Hex-encodes the characteristic bytes and parses the result in base 16, reading them as a
     * big-endian number. For example, {0x4B} gives "4B", which is 75, and {0x01, 0x02} gives
     * "0102", which is 258. Empty data, or a value above Integer.MAX_VALUE, makes parseInt throw
     * NumberFormatException.
     */
    public static void readBatteryLevel(RenreriaLibrary library,
                                        BluetoothGattCharacteristic gattChar) {
        final byte[] data = gattChar.getValue();

        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X", byteChar));

        String hex = stringBuilder.toString().trim();
        library.eventCallback.onRenreriaBatteryLevel(Integer.parseInt(hex,
                16));
    }

    /**
     * Turns on local notification delivery for any non-null characteristic. For the pressure
     * characteristic it also writes the client configuration descriptor, which in BLE is what
     * tells the peripheral to start sending notifications. The enabled flag is applied only to the
     * local setting.
     */
    public static void setNotification(RenreriaLibrary library,
                                       BluetoothGattCharacteristic characteristic, boolean enabled,
                                       BluetoothGatt usingGatt) {
        if (characteristic != null) {
            if (library.bluetoothAdapter != null && usingGatt != null) {
                usingGatt.setCharacteristicNotification(characteristic, enabled);
                if (BleUuids.PRESSURE_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    final BluetoothGattDescriptor config = characteristic
                            .getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
                    if (config == null) {
                        Log.e(library.TAG,
                                "BluetoothGattDescriptor is null");
                        // The local notification setting has already been applied; only the
                        // descriptor write is skipped.
                        return;
                    }
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    usingGatt.writeDescriptor(config);
                    Log.i(library.TAG, "Renreria stylus pressure enabled");
                } else if (BleUuids.SECONDARY_CHARACTERISTIC.equals(characteristic.getUuid())) {

                }
            } else {
                Log.w(library.TAG, "BluetoothAdapter not initialized");
            }
        }
    }

    /**
     * Sends every non-null event to onHoverEvent whatever its action, unlike dispatchEvents, which
     * decides per event.
     */
    public static void dispatchHoverEvents(RenreriaLibrary library,
                                           MotionEvent[] motionEvents) {
        if (motionEvents != null) {
            for (int i = 0; i < motionEvents.length; i++) {

                if (motionEvents[i] != null) {
                    library.eventCallback.onHoverEvent(motionEvents[i]);
                }
            }
        }
    }

    /**
     * Only logs what is missing or not connected; it changes nothing.
     */
    private void checkState() {
        if (context == null) {
            Log.e(TAG, "mContext == null");
        }
        if (bluetoothAdapter == null) {
            Log.e(TAG, "mBluetoothAdapter == null");
        }
        if (bluetoothGatt == null) {
            Log.e(TAG, "mBluetoothGatt == null");
        }

        if (!ConnectionManager.isConnected()) {
            Log.e(TAG, "mConnectionState: " + ConnectionManager.describeState());
        }
    }

    /**
     * Disconnects, marks the shared state disconnected, clears the service cache, replaces the
     * device info with an empty one and clears the characteristic queue. The GATT is closed last.
     */
    private void disconnectGattInternal(BluetoothGatt gatt) {

        Log.d(TAG, "disconnectBluetoothGatt");

        // Returning here leaves the ConnectionManager state and device info untouched.
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        try {
            gatt.disconnect();
            ConnectionManager.setDisconnected();
            BleServiceHelper.clearCache();
            deviceInfo = new RenreriaDeviceInfo();
            if (deviceListener != null) {
                deviceListener.clear();
            }

            gatt.close();


        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

    }


    /**
     * The static accessors below give code holding an instance access to its private parser, GATT,
     * characteristics, callbacks and context.
     */
    public static RenreriaParserCallback getParserCallback(RenreriaLibrary renreriaLibrary) {
        return renreriaLibrary.parserCallback;
    }

    public static ParserBase getParser(RenreriaLibrary renreriaLibrary) {
        return renreriaLibrary.parser;
    }

    public static boolean connectTo(RenreriaLibrary renreriaLibrary,
                                    String bluetoothAddress) {
        return renreriaLibrary.connectToAddress(bluetoothAddress);
    }

    public static void disconnectGatt(RenreriaLibrary renreriaLibrary, BluetoothGatt gatt) {
        renreriaLibrary.disconnectGattInternal(gatt);
    }

    public static void setGatt(RenreriaLibrary library,
                               BluetoothGatt gatt) {
        library.bluetoothGatt = gatt;
    }

    public static void setCharacteristic(RenreriaLibrary renreriaLibrary,
                                         BluetoothGattCharacteristic characteristic) {
        renreriaLibrary.characteristic = characteristic;
    }

    public static void setParser(final RenreriaLibrary renreriaLibrary,
                                 final ParserBase parser) {
        renreriaLibrary.parser = parser;
    }

    public static String getTag(RenreriaLibrary renreriaLibrary) {
        return renreriaLibrary.TAG;
    }

    public static BluetoothGatt getGatt(RenreriaLibrary renreriaLibrary) {
        return renreriaLibrary.bluetoothGatt;
    }

    public static boolean isConnected(RenreriaLibrary renreriaLibrary) {
        return renreriaLibrary.connected;
    }

    public static void checkStateOf(RenreriaLibrary library) {
        library.checkState();

    }

    public static Context getContext(RenreriaLibrary renreriaLibrary) {
        return renreriaLibrary.context;
    }

    public static BluetoothGattCallback getGattCallback(RenreriaLibrary library) {
        return library.gattCallback;
    }

    public static void setSecondaryCharacteristic(RenreriaLibrary library,
                                                  BluetoothGattCharacteristic gattChar) {
        library.secondaryCharacteristic = gattChar;
    }

    public static BluetoothGattCharacteristic getCharacteristic(RenreriaLibrary library) {
        return library.characteristic;
    }

    /**
     * Skips null slots and sends hover actions to onHoverEvent and all others to onTouchEvent.
     */
    private void dispatchEvents(MotionEvent[] motionEvents) {
        for (int i = 0; i < motionEvents.length; i++) {

            if (motionEvents[i] != null && motionEvents[i] != null) {
                if (MotionEventUtil.isHoverAction(motionEvents[i])) {
                    eventCallback.onHoverEvent(motionEvents[i]);

                } else {
                    eventCallback.onTouchEvent(motionEvents[i]);
                }
            }
        }
    }

    /**
     * Passes the value to CoordinateOffsetter as given; the 0 to 2 range check applies only in the
     * constructor.
     */
    public void setHandedness(int handedness) {
        CoordinateOffsetter.setHandedness(handedness);
    }

    public void setView(View view) {
        this.view = view;
        // Cleared so the first touch on the new view rebuilds the transform in onTouch.
        transformInitialized = false;
        CoordinateOffsetter.setView(view);
    }

    /**
     * Gets the address of the stylus to connect to, found by a scan or already known.
     */
    public interface RenreriaScanCallbackOne {
        void onDeviceAddress(String deviceAddress);
    }

    /**
     * What a parser reports besides pressure: a status byte (the stylus buttons) that arrives
     * without pressure, and a packet that came before any calibration range.
     */
    public interface RenreriaParserCallback {
        void onButtonsChanged(int buttons);

        void onCheckState();
    }
}
