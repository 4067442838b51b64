package com.evberel.helper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Drawing helpers for canvases.
 */
public class CanvasHelper
{
    /** Text of the watermark over signatures taken without a licence. */
    private static final String WATERMARK_TEXT = "DEMO";

    /**
     * Draws a translucent grey "DEMO" along the canvas' diagonal, sized to span most of it.
     */
    public static void drawWatermark(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (width <= 0 || height <= 0)
            return;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setAlpha(96);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);

        float diagonal = (float) Math.sqrt((double) width * width + (double) height * height);
        paint.setTextSize(100f);
        float textWidth = paint.measureText(WATERMARK_TEXT);
        if (textWidth > 0)
            paint.setTextSize(100f * 0.7f * diagonal / textWidth);

        Rect bounds = new Rect();
        paint.getTextBounds(WATERMARK_TEXT, 0, WATERMARK_TEXT.length(), bounds);

        canvas.save();
        canvas.rotate((float) -Math.toDegrees(Math.atan2(height, width)), width / 2f, height / 2f);
        canvas.drawText(WATERMARK_TEXT, width / 2f, height / 2f + bounds.height() / 2f, paint);
        canvas.restore();
    }
}
