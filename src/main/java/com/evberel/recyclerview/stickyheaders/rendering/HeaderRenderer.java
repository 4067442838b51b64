/*
 * Draws a header view onto the RecyclerView's canvas at a given offset. When the layout manager
 * clips to padding, the canvas is first clipped to the parent's padded area, and the clip is also
 * pulled in along the axis that crosses the scroll direction. The header is then drawn at the
 * offset by translating the canvas, and the canvas state is restored afterwards.
 */
package com.evberel.recyclerview.stickyheaders.rendering;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.recyclerview.stickyheaders.calculation.DimensionCalculator;
import com.evberel.recyclerview.stickyheaders.util.OrientationProvider;

/**
 * Draws a header view at a given offset of the {@link RecyclerView}.
 * Headers are clipped to the parent's padding and the header's margins.
 */
public class HeaderRenderer {
    private final OrientationProvider orientationProvider;
    private final DimensionCalculator dimensionCalculator;
    /**
     * One rect shared by every drawHeader call and overwritten each time.
     */
    private final Rect clipBounds = new Rect();

    private HeaderRenderer(OrientationProvider orientationProvider, DimensionCalculator dimensionCalculator) {
        this.orientationProvider = orientationProvider;
        this.dimensionCalculator = dimensionCalculator;
    }

    public HeaderRenderer(OrientationProvider orientationProvider) {
        this(orientationProvider, new DimensionCalculator());
    }

    public void drawHeader(RecyclerView parent, Canvas canvas, View header, Rect offset) {
        // The save/restore pair undoes both the clip and the translation, so later drawing on the
        // same canvas is unaffected.
        canvas.save();
        if (parent.getLayoutManager().getClipToPadding()) {

            // Clip header to prevent overdrawing padding and/or margin.
            Rect clipRect = clipBounds;
            // Fills the rect from the header first; the set call below reads clipRect.right or
            // clipRect.bottom as an argument before set overwrites the rect.
            dimensionCalculator.initMargins(clipRect, header);

            if (orientationProvider.getOrientation(parent) == RecyclerView.VERTICAL) {
                // Vertical case: a width of 1080, padding of 16 on each side and a right inset of
                // 8 from initMargins give a right edge of 1080 - 16 - 8 = 1056.
                clipRect.set(parent.getPaddingLeft(),
                        parent.getPaddingTop(),
                        parent.getWidth() - parent.getPaddingRight() - clipRect.right,
                        parent.getHeight() - parent.getPaddingBottom());

            } else {
                // Horizontal case: the bottom inset is taken off the bottom edge instead of the
                // right.
                clipRect.set(parent.getPaddingLeft(),
                        parent.getPaddingTop(),
                        parent.getWidth() - parent.getPaddingRight(),
                        parent.getHeight() - parent.getPaddingBottom() - clipRect.bottom);
            }

            canvas.clipRect(clipBounds);
        }
        // The header was laid out at (0,0), so this translation alone decides where it appears.
        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restore();
    }
}
