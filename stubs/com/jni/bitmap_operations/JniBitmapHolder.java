// Stand-in for com.jni.bitmap_operations.JniBitmapHolder (a JNI library that keeps a bitmap's
// pixels in native memory; not on Maven, needs a native .so). The same work in plain Java with
// android.graphics: the stored bitmap is a copy, so the caller may recycle its own; rotate and
// scale replace the stored copy; getBitmapAndFree hands it back and forgets it.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private Bitmap stored;

    public void storeBitmap(Bitmap bitmap) {
        freeBitmap();
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        stored = bitmap.copy(config, true);
    }

    public void rotateBitmapCw90() {
        transform(90);
    }

    public void rotateBitmap180() {
        transform(180);
    }

    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod scaleMethod) {
        if (stored == null || newWidth <= 0 || newHeight <= 0) {
            return;
        }
        // BilinearInterpolation is the one method: filtered scaling
        replace(Bitmap.createScaledBitmap(stored, newWidth, newHeight, true));
    }

    /** The stored bitmap, or null if none; the holder keeps nothing afterwards. */
    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = stored;
        stored = null;
        return bitmap;
    }

    private void freeBitmap() {
        if (stored != null) {
            stored.recycle();
            stored = null;
        }
    }

    private void transform(float degrees) {
        if (stored == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        replace(Bitmap.createBitmap(stored, 0, 0, stored.getWidth(), stored.getHeight(), matrix, true));
    }

    private void replace(Bitmap result) {
        if (result != stored) {
            stored.recycle();
        }
        stored = result;
    }
}
