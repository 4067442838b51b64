/*
 * Stateless static helpers for touch and stylus input: locating pointers by ID in a MotionEvent,
 * an EventFrame or a PointerSample list, Euclidean distance, action decoding, tool-type codes and
 * diagnostic logging. Because none keeps state, the methods can be called in any order and from
 * any thread that owns its arguments.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class MotionEventUtil {
    static void logHistory(MotionEvent e) {
        e.getXPrecision();
        e.getYPrecision();
        int hs = e.getHistorySize();
        for (int hix = 0; hix < hs; hix++) {
            e.getHistoricalEventTime(hix);
            int pc = e.getPointerCount();
            for (int pix = 0; pix < pc; pix++) {
                MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
                MotionEvent.PointerCoords pd = new MotionEvent.PointerCoords();
                e.getPointerProperties(pix, pp);
                e.getPointerCoords(pix, pd);
                e.getPointerId(pix);
                e.getHistoricalX(pix, hix);
                e.getHistoricalY(pix, hix);
                e.getHistoricalPressure(pix, hix);
            }
        }

        // Writes the event time to standard output rather than to the Android log.
        System.out.printf("At time %d:", Long.valueOf(e.getEventTime()));

        e.getEventTime();
        SystemClock.uptimeMillis();
        SystemClock.uptimeMillis();
        e.getEventTime();
        logPointers(e);
    }


    private static void logPointers(MotionEvent e) {
        int pc = e.getPointerCount();
        for (int i = 0; i < pc; i++) {
            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords pd = new MotionEvent.PointerCoords();
            e.getPointerProperties(i, pp);
            e.getPointerCoords(i, pd);
        }
    }

    /**
     * The bound is strict: 0.004 gives true, while -0.005 gives false.
     */
    static final boolean isNearZero(float x) {
        return Math.abs(x) < 0.005D;
    }

    /**
     * Example: (0, 0) and (3, 4) give 5.0.
     */
    public static double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2.0D) + Math.pow(y1 - y2, 2.0D));
    }

    public static double distance(PointF a, PointF b) {
        return distance(a.x, a.y, b.x, b.y);
    }


    /**
     * Linear search that reuses one PointerProperties; it returns -1 and logs the event when the
     * ID is not among the current pointers.
     */
    public static int findPointerIndex(MotionEvent e, int id) {
        int pc = e.getPointerCount();
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        for (int i = 0; i < pc; i++) {
            e.getPointerProperties(i, pp);
            if (id == pp.id) {
                return i;
            }
        }
        Log.i("RenreriaUtil", "id " + id + " not found");
        Log.i("RenreriaUtil", e.toString());
        return -1;
    }


    /**
     * Returns the first sample with the ID, or null.
     */
    public static PointerSample findSampleById(ArrayList<PointerSample> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            PointerSample sp = (PointerSample) list.get(i);
            if (sp.getId() == id) {
                return sp;
            }
        }
        return null;
    }

    public static String actionName(int action) {
        return MotionEvent.actionToString(action);
    }

    /**
     * The unmasked action is passed, so any pointer-index bits reach actionToString.
     */
    public static String actionName(MotionEvent event) {
        return actionName(event.getAction());
    }

    /**
     * Everything is joined into one multi-line log entry.
     */
    public static void logDeviceInfo(Context context) {
        int currentapiVersion = Build.VERSION.SDK_INT;

        String dinfo = "Device-info:";
        dinfo = dinfo + "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        dinfo = dinfo + "\n Codename: " + Build.VERSION.CODENAME;
        dinfo = dinfo + "\n Release: " + Build.VERSION.RELEASE;
        dinfo = dinfo + "\n OS API Level: " + currentapiVersion;
        dinfo = dinfo + "\n Device: " + Build.DEVICE;
        dinfo = dinfo + "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        Log.i("RenreriaUtil", dinfo);

        int orientation = context.getResources().getConfiguration().orientation;
    }

    public static void logPair(String a, String b) {
    }

    public static void logAll(ArrayList<PointerSample> trackedPointers) {
        int trackedSize = trackedPointers.size();

        for (PointerSample st : trackedPointers) {
            Log.i("RenreriaUtil", " %%tt: " + st.toString() + " of " + trackedSize);
        }
    }


    /**
     * Removes only the first element with a matching ID and reports whether one was removed.
     */
    public static boolean removeMatching(PointerSample matchable, ArrayList<PointerSample> list) {
        Iterator<PointerSample> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (matchable.getId() == ((PointerSample) iterator.next()).getId()) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * TOOL_TYPE_UNKNOWN maps to 1; every other type maps to 6.
     */
    public static byte toolCode(int toolType) {
        if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
            return (byte) 1;
        }
        return (byte) 6;
    }

    /**
     * Expects pointerProperties to hold at least getPointerCount entries.
     */
    public static int findStylusIndex(EventFrame frame) {
        int len = frame.getPointerCount();
        for (int i = 0; i < len; i++) {
            // Returns the first stylus index, or -1.
            if (frame.pointerProperties[i].toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bits 8–15 hold the pointer index; 0x0105, ACTION_POINTER_DOWN for pointer 1, gives 1.
     */
    public static int actionIndex(MotionEvent event) {
        return (event.getAction() >> 8) & 255;
    }

    /**
     * TOOL_TYPE_UNKNOWN maps to 0; every other type maps to 5.
     */
    public static byte pointerKindCode(int toolType) {
        if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
            return (byte) 0;
        }
        return (byte) 5;
    }

    /**
     * True only for the masked hover enter, move and exit actions.
     */
    public static boolean isHoverAction(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            return true;
        }
        return false;
    }
}
