package com.evberel.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The colour wheel of the colour picker dialog: a touch on the ring picks a hue, lifting in the centre sets it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // SIGNificantApplication needs AppContext, not in the build yet
public class ColorPickerViewTest {

    private final List<Float> changed = new ArrayList<>();
    private final List<Float> set = new ArrayList<>();

    private ColorPickerView wheel() {
        ColorPickerView view = new ColorPickerView(RuntimeEnvironment.getApplication());
        view.setOnColorHueChangeListener(new ColorPickerView.OnColorHueChangeListener() {
            @Override public void onColorHueSelectionChanged(float degrees) { changed.add(degrees); }
            @Override public void onColorHueSelectionSet(float degrees) { set.add(degrees); }
        });
        return view;
    }

    private static void touch(ColorPickerView view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void ringTouchPicksHueAndCentreLiftSetsIt() {
        ColorPickerView view = wheel();
        touch(view, MotionEvent.ACTION_DOWN, 100, 180);   // straight below the centre: 90 degrees
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);   // then a touch in the centre disc ...
        touch(view, MotionEvent.ACTION_UP, 100, 100);     // ... lifted there commits the hue

        assertEquals(1, changed.size());
        assertEquals(90f, changed.get(0), 0.01f);
        assertEquals(1, set.size());
        assertEquals(90f, set.get(0), 0.01f);
    }

    @Test
    public void centreTouchLiftedOutsideSetsNothing() {
        ColorPickerView view = wheel();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100, 150);   // leaves the disc: only the highlight changes
        touch(view, MotionEvent.ACTION_UP, 100, 150);

        assertEquals(0, changed.size());
        assertEquals(0, set.size());
    }
}
