// Stand-in for com.htc.pen.PenEvent (HTC pen SDK, a device add-on, not on Maven). The app calls
// isPenEvent directly and the three static switches by reflection (com.htc.pen.compat.PenEvent).
// A pen event is one whose source is a stylus or whose first pointer is a stylus tool; a pen is
// present when an input device reports a stylus source.
package com.htc.pen;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;

public class PenEvent {

    public static boolean isPenEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if ((event.getSource() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) {
            return true;
        }
        return event.getPointerCount() > 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    /** Nothing to switch: the platform hands stylus events to every activity. */
    public static void enablePenEvent(Activity activity, boolean enable) {
    }

    public static boolean hasPenEvent(Activity activity) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && (device.getSources() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to switch: stylus events arrive through the activity's normal touch handling. */
    public static void setPenEventHandler(Activity activity, boolean enable) {
    }
}
