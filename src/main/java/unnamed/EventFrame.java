/*
 * Keeps an editable copy of one Android MotionEvent, or one historical sample of it, so the stylus
 * code can change its action, action index, tool types, coordinates, button state and times.
 * toMotionEvent then builds a fresh MotionEvent from the edited values. fromMotionEvent and
 * fromHistoricalEvent fill new pointer objects from the source event. copy makes a deep copy that
 * keeps both the original and the current action and action index. A separate static part keeps
 * one shared hover position, set by setHoverCenter and used by createHoverEvents to build a stylus
 * hover-enter event.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

public class EventFrame {

    private float yPrecision;
    private int buttonState;
    private int deviceId;
    private int edgeFlags;
    int flags;
    private int metaState;
    private float xPrecision;
    private int source;
    /**
     * Action and action index as first received. copy passes these to the constructor and then
     * overwrites the current values, so every copy still carries the originals.
     */
    private byte originalAction;
    private boolean historical;
    private boolean copied;
    private final int pointerId;

    final byte originalActionIndex;

    public int currentPointerId;

    public MotionEvent.PointerProperties[] pointerProperties;
    public MotionEvent.PointerCoords[] pointerCoords;

    /**
     * When nonzero, replaces buttonState in toMotionEvent. Zero means no override, so this cannot
     * force a button state of zero.
     */
    int buttonStateOverride;

    /**
     * Pointer index that getCombinedAction places in the high bits of the combined action.
     */
    public byte actionIndex;

    /**
     * Masked action only, without the index bits.
     */
    public byte action;

    boolean needsCopy;
    long eventTime;
    long downTime;

    /**
     * A negative value means not yet set; shared by all frames.
     */
    private static float hoverX = -1, hoverY = -1;
    public static boolean hoverCoordsSet = false;
    /**
     * EventMaker moves stylus points by CoordinateOffsetter's per-device offset while this is set.
     */
    public static boolean offsetEnabled = true;

    /**
     * Returns a single-element array holding an ACTION_HOVER_ENTER stylus event at the stored
     * hover position, with down time equal to eventTime. Returns null if MotionEvent.obtain
     * throws.
     */
    public static MotionEvent[] createHoverEvents(int buttonState, long eventTime) {

        final MotionEvent[] events = new MotionEvent[1];
        final MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[1];
        final MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[1];

        pp[0] = new MotionEvent.PointerProperties();
        pp[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;

        pc[0] = new MotionEvent.PointerCoords();
        // Without a prior setHoverCenter the point falls back to (50, 50). That fallback is
        // stored, so later calls use it too.
        if( hoverX < 0 || hoverY < 0 ) {
            Log.w( "RenreriaEvent", "Hover coords not set" );
            hoverX = 50;
            hoverY = 50;
        }
        pc[0].x = hoverX;
        pc[0].y = hoverY;

        try {
            events[0] = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_HOVER_ENTER,
                    1, pp, pc, 0, buttonState, 1.0f, 1.0f, 0 /* deviceId */,
                    0 /* edgeFlags */, InputDevice.SOURCE_STYLUS | InputDevice.SOURCE_TOUCHSCREEN,
                    0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }

        return events;

    }

    /**
     * Writes into the existing PointerCoords object, so any other holder of that object sees the
     * change.
     */
    public void setPointerPosition(int index, PointF pointF) {
        this.pointerCoords[index].x = pointF.x;
        setPointerY(index, pointF.y);
    }

    public EventFrame(MotionEvent rawEvent, long downTime, long eventTime, byte action, int metaState, int buttonState, float xPrecision, float yPrecision, int deviceId, int edgeFlags, int source, int flags, byte actionIndex, int pointerId,
                      MotionEvent.PointerProperties[] pointerProperties,
                      MotionEvent.PointerCoords[] pointerCoords ) {

        this.downTime = downTime;
        this.eventTime = eventTime;
        this.action = originalAction = action;

        this.originalActionIndex = actionIndex;
        this.actionIndex = actionIndex;

        this.buttonState = buttonState;
        this.buttonStateOverride = 0;

        this.pointerId = pointerId;
        currentPointerId = pointerId;

        this.metaState = metaState;
        this.xPrecision = xPrecision;
        this.yPrecision = yPrecision;
        this.deviceId = deviceId;
        this.edgeFlags = edgeFlags;
        this.source = source;
        this.flags = flags;
        // Both arrays are kept by reference; the factory methods and copy pass in freshly built
        // arrays.
        this.pointerProperties = pointerProperties;
        this.pointerCoords = pointerCoords;

    }

    public static EventFrame fromMotionEvent(MotionEvent rawEvent) {
        int pointerCount = rawEvent.getPointerCount();

        // New PointerProperties and PointerCoords objects are filled from the event, so later
        // edits to this frame do not reach rawEvent.
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];

        for( int i = 0; i < pointerCount; i++) {
            pointerProperties[i] = new MotionEvent.PointerProperties();
            rawEvent.getPointerProperties(i, pointerProperties[i]);
        }

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];
        for( int i = 0; i < pointerCount; i++) {
            pointerCoords[i] = new MotionEvent.PointerCoords();
            rawEvent.getPointerCoords(i, pointerCoords[i]);
        }

        // The stored pointer id is that of the pointer at the action index, and the stored action
        // is the masked one.
        EventFrame frame = new EventFrame(rawEvent, rawEvent.getDownTime(), rawEvent.getEventTime(), (byte)rawEvent.getActionMasked(),
                rawEvent.getMetaState(), rawEvent.getButtonState(), rawEvent.getXPrecision(), rawEvent.getYPrecision(),
                rawEvent.getDeviceId(), rawEvent.getEdgeFlags(), rawEvent.getSource(), rawEvent.getFlags(),
                (byte)rawEvent.getActionIndex(), rawEvent.getPointerId(rawEvent.getActionIndex()), pointerProperties, pointerCoords);
        frame.historical = false;
        return frame;
    }

    /**
     * index must be below rawEvent.getHistorySize(). Only the coordinates and event time come from
     * that historical sample; pointer properties, action, action index and the other fields come
     * from the event's current state.
     */
    public static EventFrame fromHistoricalEvent(MotionEvent rawEvent, int index) {
        int pointerCount = rawEvent.getPointerCount();

        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];

        for( int i = 0; i < pointerCount; i++) {
            pointerProperties[i] = new MotionEvent.PointerProperties();
            rawEvent.getPointerProperties(i, pointerProperties[i]);
        }

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];
        for( int i = 0; i < pointerCount; i++) {
            pointerCoords[i] = new MotionEvent.PointerCoords();
            rawEvent.getHistoricalPointerCoords(i, index, pointerCoords[i]);
        }

        EventFrame frame = new EventFrame(rawEvent, rawEvent.getDownTime(), rawEvent.getHistoricalEventTime(index), (byte)rawEvent.getActionMasked(),
                rawEvent.getMetaState(), rawEvent.getButtonState(), rawEvent.getXPrecision(), rawEvent.getYPrecision(),
                rawEvent.getDeviceId(), rawEvent.getEdgeFlags(), rawEvent.getSource(), rawEvent.getFlags(),
                (byte)rawEvent.getActionIndex(), rawEvent.getPointerId(rawEvent.getActionIndex()), pointerProperties, pointerCoords);
        frame.historical = true;
        return frame;
    }

    /**
     * Values below 20 are logged but still stored.
     */
    public static void setHoverCenter(Point center) {

        if( center.x < 20 || center.y < 20 )
            Log.e( "RenreriaEvent", "Setting center coords with too small values " + center.toString() );

        EventFrame.hoverX = center.x;
        EventFrame.hoverY = center.y;
    }

    public EventFrame copy() {
        int pointerCount = pointerProperties.length;

        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pointerCount];

        for( int i = 0; i < pointerCount; i++) {
            // Uses the copy constructors so the new frame shares no pointer objects with this one.
            pp[i] = new MotionEvent.PointerProperties(pointerProperties[i]);
        }

        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pointerCount];
        for( int i = 0; i < pointerCount; i++) {
            pc[i] = new MotionEvent.PointerCoords(pointerCoords[i]);
        }

        // The historical flag is not passed on, so a copy always reads as non-historical.
        EventFrame e = new EventFrame(null, downTime, eventTime, originalAction, metaState, buttonState, xPrecision, yPrecision,
                deviceId, edgeFlags, source, flags, originalActionIndex, pointerId, pp, pc);

        e.actionIndex = actionIndex;
        e.action = action;
        e.currentPointerId = currentPointerId;
        e.buttonStateOverride = buttonStateOverride;
        e.needsCopy = needsCopy;
        e.copied = copied;

        return e;
    }

    public void setActionIndex(byte actionIndex) {
        this.actionIndex = actionIndex;
    }

    public void setPointerY(int index, float y) {
        this.pointerCoords[index].y = y;
    }

    public void setPointerCoords(MotionEvent.PointerCoords pointerCoords, int replaceIndex) {
        // Stores the given object itself, so the caller and this frame then share it.
        this.pointerCoords[replaceIndex] = pointerCoords;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public float getPointerX(int index) {
        return pointerCoords[index].x;
    }

    public void setActionMove() {
        this.action = MotionEvent.ACTION_MOVE;
    }

    public Object clone() {
        return this.copy();
    }

    public float getPointerY(int index) {
        return pointerCoords[index].y;
    }

    public int getPointerCount() {
        return pointerProperties.length;
    }

    public int getToolType(int index) {
        // An index past the end logs every pointer's id and tool type and returns -1 instead of
        // throwing. A negative index is not checked.
        if (pointerProperties.length <= index) {
            Log.e("RenreriaEvent", "array index out of bounds " + index + "/" + pointerProperties.length);

            for (int i = 0; i < pointerProperties.length; i++) {
                MotionEvent.PointerProperties pointerProperty = pointerProperties[i];
                Log.e("RenreriaEvent", "\tid: " + pointerProperty.id + " tt: " + pointerProperty.toolType);
            }

            return -1;
        }

        return pointerProperties[index].toolType;
    }

    public final byte getActionIndex() {
        return (byte) this.actionIndex;
    }

    public MotionEvent toMotionEvent() {
        // Example: buttonState 1 with buttonStateOverride 2 builds the event with 2; with an
        // override of 0 it keeps 1.
        int _buttonState = buttonState;
        if (buttonStateOverride != 0)
            _buttonState = buttonStateOverride;

        MotionEvent event = null;

        try {
            event = MotionEvent.obtain(this.downTime, this.eventTime,
                    getCombinedAction(), this.getPointerCount(), pointerProperties,
                    pointerCoords, metaState, _buttonState,
                    xPrecision, yPrecision, deviceId,
                    edgeFlags, source, flags);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Returns null after logging when obtain fails.
            MotionEventUtil.logHistory(null);
        }

        return event;
    }

    /**
     * stylusIndex must be a valid pointer index. A single-pointer frame becomes ACTION_DOWN;
     * otherwise it becomes ACTION_POINTER_DOWN with the stylus index as the action index.
     */
    public void setStylusIndex(int stylusIndex) {

        if ( this.pointerProperties.length == 1 ) {
            this.action = MotionEvent.ACTION_DOWN;
        } else
            this.action = MotionEvent.ACTION_POINTER_DOWN;

        this.pointerProperties[stylusIndex].toolType = MotionEvent.TOOL_TYPE_STYLUS;
        this.actionIndex = (byte) stylusIndex;
    }

    public MotionEvent.PointerCoords getPointerCoords(int index) {
        return this.pointerCoords[index];
    }

    public boolean hasStylus() {
        // True as soon as any pointer has the stylus tool type.
        for (MotionEvent.PointerProperties pointerProperty : this.pointerProperties) {
            if (pointerProperty.toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                return true;
            }

        }

        return false;

    }

    /**
     * Returns a new PointF, so changing it does not move the pointer.
     */
    public PointF getPointerPosition(int index) {
        return new PointF(this.pointerCoords[index].x, this.pointerCoords[index].y);
    }

    /**
     * Keeps the low 8 bits, so 261 gives 5.
     */
    public int toActionType(int combinedAction) {
        return combinedAction & MotionEvent.ACTION_MASK;
    }

    public int getCombinedAction() {
        // ACTION_POINTER_INDEX_SHIFT is 8, so action index 1 with ACTION_POINTER_DOWN (5) gives (1
        // << 8) | 5 = 261.
        return (this.actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT | this.action);
    }

    public String toString() {
        // Builds a new MotionEvent on each call.
        return toMotionEvent().toString();
    }

}
