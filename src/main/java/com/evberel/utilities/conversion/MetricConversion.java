package com.evberel.utilities.conversion;

/**
 * Converts lengths between pixels at a given DPI and points (1/72 inch).
 */
public class MetricConversion
{
    public static final float POINTS_PER_INCH = 72.0f;

    /** Pixels at the given DPI to points. */
    public static float PixelsToPoints(float pixels, float dpi)
    {
        return pixels / dpi * POINTS_PER_INCH;
    }
}
