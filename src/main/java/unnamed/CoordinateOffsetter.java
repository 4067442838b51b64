/*
 * Shifts touch points by an offset chosen per device, per mode and per handedness. A point is
 * mapped through a view-derived transform, offset there, mapped back through the inverse, and then
 * clamped to bounds. All state is static and shared: setDevice resets the transform, picks the
 * device key (falling back to "default") and recomputes offsetX and offsetY through setMode.
 * applyOffset depends on inverseTransform, which only updateTransform assigns, so updateTransform
 * must first run with a view set.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class CoordinateOffsetter {
    private static int handedness;
    private static View view;
    private static MotionEvent lastEvent;

    private static int maxX;
    private static int maxY;
    private static float offsetY;
    private static float offsetX;
    private static ScreenMatrix currentTransform;
    private static ScreenMatrix inverseTransform;
    private static String deviceName;
    private static int mode;
    /**
     * Each table maps a device name to three offsets indexed by handedness 0–2. setDevice checks
     * keys only in leftXOffsets, so every device name must appear in all four tables.
     */
    private static HashMap<String, Float[]> rightXOffsets;
    private static HashMap<String, Float[]> leftXOffsets;
    private static HashMap<String, Float[]> rightYOffsets;
    private static HashMap<String, Float[]> leftYOffsets;


    static {
        mode = 0;
        deviceName = "default";

        rightXOffsets = new HashMap();
        rightXOffsets.put("default", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});

        rightXOffsets.put("hammerhead", new Float[]{Float.valueOf(-25.0f), Float.valueOf(-25.0f), Float.valueOf(24.5f)});
        rightXOffsets.put("razor", new Float[]{Float.valueOf(-18.96f), Float.valueOf(-18.96f), Float.valueOf(15.92f)});

        rightXOffsets.put("mondrianwifiue", new Float[]{Float.valueOf(22.68f), Float.valueOf(22.68f), Float.valueOf(6.34f)});
        rightXOffsets.put("matissewifiue", new Float[]{Float.valueOf(1.64f), Float.valueOf(1.64f), Float.valueOf(2.71f)});;
        rightXOffsets.put("rubensltexx", new Float[]{Float.valueOf(-0.0f), Float.valueOf(0.0f), Float.valueOf(1.66f)});

        rightYOffsets = new HashMap();
        rightYOffsets.put("default", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});

        rightYOffsets.put("hammerhead", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        rightYOffsets.put("razor", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});

        rightYOffsets.put("mondrianwifiue", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        rightYOffsets.put("matissewifiue", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        rightYOffsets.put("rubensltexx", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});;

        leftXOffsets = new HashMap();
        leftXOffsets.put("default", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});

        leftXOffsets.put("hammerhead", new Float[]{Float.valueOf(-23.26f), Float.valueOf(-23.26f), Float.valueOf(5.71f)});
        leftXOffsets.put("razor", new Float[]{Float.valueOf(-19.25f), Float.valueOf(-19.25f), Float.valueOf(7.79f)});

        leftXOffsets.put("mondrianwifiue", new Float[]{Float.valueOf(-17.58f), Float.valueOf(-17.58f), Float.valueOf(9.44f)});
        leftXOffsets.put("matissewifiue", new Float[]{Float.valueOf(-9.67f), Float.valueOf(-9.67f), Float.valueOf(1.71f)});
        leftXOffsets.put("rubensltexx", new Float[]{Float.valueOf(-10.33f), Float.valueOf(-10.33f), Float.valueOf(14.66f)});

        leftYOffsets = new HashMap();

        leftYOffsets.put("default", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        leftYOffsets.put("hammerhead", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        leftYOffsets.put("razor", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});

        leftYOffsets.put("mondrianwifiue", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        leftYOffsets.put("matissewifiue", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
        leftYOffsets.put("rubensltexx", new Float[]{Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(0.0f)});
    }

    /**
     * Order matters here: the device name is stored before setMode, so the final updateOffsets
     * reads the new device's row. The earlier setHandedness call still uses the previous name,
     * which is already a valid key.
     */
    public static void setDevice(String deviceName, int newMode, int handedness, View view) {

        lastEvent = null;
        currentTransform = new ScreenMatrix();
        setView(view);
        setHandedness(handedness);
        // An unknown name becomes "default", whose offsets are all zero.
        if (leftXOffsets.containsKey(deviceName)) {
            Log.i("CoordinateOfsetter", "found device " + deviceName);
        } else {
            Log.w("CoordinateOfsetter", "unknown device name, setting to default device");
            deviceName = "default";
        }
        CoordinateOffsetter.deviceName = deviceName;
        setMode(newMode);
        updateOffsets();
    }

    /**
     * currentTransform is replaced even when inversion fails; in that case inverseTransform keeps
     * its previous value, or stays null if none was ever built.
     */
    public static void updateTransform(MotionEvent e) {
        lastEvent = e;
        if (view != null) {
            ScreenMatrix tempMatrix = new ScreenMatrix(e, view);
            view.getWidth();
            view.getHeight();
            currentTransform = tempMatrix;
            try {
                Matrix tempInverse = new Matrix();
                if (tempMatrix.matrix.invert(tempInverse)) {
                    inverseTransform = new ScreenMatrix(tempInverse);
                    return;
                }
                // A non-invertible matrix is thrown and caught right here, only to print a stack
                // trace.
                throw new NonInvertibleException();
            } catch (NonInvertibleException e1) {
                e1.printStackTrace();
            }
        }
    }

    private static void updateOffsets() {
        float newYOffset;
        // A handedness outside 0–2 is reset to 0, so the array index below stays in range.
        if (handedness > 2 || handedness < 0) {
            Log.e("CoordinateOfsetter", "Bad handedness " + handedness);
            handedness = 0;
        }
        float newXOffset;
        // Mode 0 means no offset, mode 2 selects the left tables, and any other mode selects the
        // right tables.
        if (mode == 0) {
            newXOffset = 0.0f;
            newYOffset = 0.0f;
        } else {
            HashMap<String, Float[]> xOffsets;
            HashMap<String, Float[]> yOffsets;
            if (mode == 2) {
                xOffsets = leftXOffsets;
                yOffsets = leftYOffsets;
            } else {
                xOffsets = rightXOffsets;
                yOffsets = rightYOffsets;
            }
            // Example: mode 2, device "razor" and handedness 2 give offsetX 7.79 and offsetY 0.
            newXOffset = ((Float[]) xOffsets.get(deviceName))[handedness].floatValue();
            newYOffset = ((Float[]) yOffsets.get(deviceName))[handedness].floatValue();
        }
        offsetX = newXOffset;
        offsetY = newYOffset;
    }

    /**
     * Clamping is applied only on an axis whose offset is nonzero, into 0..maxX or 0..maxY. Both
     * bounds stay 0 until setMaxBounds runs, so an offset axis then clamps to 0.
     */
    public static PointF applyOffset(PointF p) {
        PointF tempPoint = currentTransform.mapPoint(p);
        PointF result = new PointF(tempPoint.x + offsetX, tempPoint.y + offsetY);
        result = inverseTransform.mapPoint(result);
        if (offsetX != 0.0f) {
            if (result.x > ((float) maxX)) {
                Log.e("CoordinateOfsetter", "over shot " + (result.x - ((float) maxX)) + " maxX:" + maxX);
                result.x = (float) maxX;
            }
            if (result.x < 0.0f) {
                result.x = 0.0f;
            }
        }
        if (offsetY != 0.0f) {
            if (result.y > ((float) maxY)) {
                Log.e("CoordinateOfsetter", "over shot " + (result.y - ((float) maxX)) + " maxX:" + maxY);
                result.y = (float) maxY;
            }
            if (result.y < 0.0f) {
                result.y = 0.0f;
            }
        }
        return result;
    }

    /**
     * The first updateOffsets runs with the old handedness; the second, with the new value,
     * determines the result.
     */
    public static void setHandedness(int newHandedness) {
        if (newHandedness != handedness) {
            updateOffsets();
        }
        handedness = newHandedness;
        updateOffsets();
    }

    public static void setMaxBounds(int x, int y) {
        maxX = x;
        maxY = y;
    }

    /**
     * Clearing lastEvent here means no earlier event is kept for a new view.
     */
    public static void setView(View view) {
        lastEvent = null;
        CoordinateOffsetter.view = view;
        if (view == null) {
            Log.e("CoordinateOfsetter", "view is null");
            return;
        }
        view.getWidth();
        view.getHeight();
    }

    /**
     * The new mode takes effect immediately, because the offsets are recomputed here.
     */
    public static void setMode(int newMode) {
        mode = newMode;
        updateOffsets();
    }
}
