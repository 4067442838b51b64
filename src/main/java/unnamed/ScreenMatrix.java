/*
 * Wraps an android Matrix for mapping points. It can be built from an event's precision and a
 * view's position on screen.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ScreenMatrix {
    Matrix matrix;

    public ScreenMatrix() {
        matrix = new Matrix();
        matrix.reset();
    }

    public ScreenMatrix(Matrix mat) {
        // Keeps the given matrix itself, so later changes to that matrix show here.
        matrix = mat;
    }

    private ScreenMatrix(MotionEvent motionEvent, Context appContext) {
        MotionEventUtil.logDeviceInfo(appContext);
        float resX = motionEvent.getXPrecision();
        float resY = motionEvent.getYPrecision();
        matrix = new Matrix();
        matrix.postScale(resX, resY);
    }

    public ScreenMatrix(MotionEvent event, View view) {
        this(event, view.getContext());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // preTranslate applies the view offset before the scale. With offset (10, 20) and
        // precision 2, point (5, 5) maps to (30, 50).
        matrix.preTranslate(location[0], location[1]);
    }

    public final PointF mapPoint(PointF pointF) {
        // Works on an array copy, so the argument is left unchanged.
        float[] temp = new float[]{pointF.x, pointF.y};
        matrix.mapPoints(temp);
        return new PointF(temp[0], temp[1]);
    }

    @Override
    public String toString() {
        return matrix.toShortString();
    }
}
