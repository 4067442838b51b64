package com.renreria.android.library;

import android.view.MotionEvent;

/**
 * What the library hands back to the app: the pen's touch events, its hover/button events and the
 * battery level it reports.
 */
public interface RenreriaLibraryEventCallback {
    void onTouchEvent(MotionEvent event);

    void onHoverEvent(MotionEvent event);

    void onRenreriaBatteryLevel(int batteryLevel);
}
