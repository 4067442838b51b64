package com.evberel.helper;

import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.evberel.enums.PositionReferenceCorner;

/**
 * Geometry and unit helpers: points (1/72 inch) against pixels at a given DPI, screen size,
 * scale factors, distances and positions measured from different page corners.
 */
public class Calculate
{
    /** Points per inch. */
    public static final float POINTS_PER_INCH = 72.0f;

    /** Pixels at the given DPI to points. */
    public static float Pixel2Points(float pixel, float dpi)
    {
        return pixel * getPixel2PointsFactor(dpi);
    }

    /** Points to pixels at the given DPI. */
    public static float Points2Pixel(float points, float dpi)
    {
        return points * dpi / POINTS_PER_INCH;
    }

    /** Points per pixel at the given DPI (72 / dpi). */
    public static float getPixel2PointsFactor(float dpi)
    {
        return POINTS_PER_INCH / dpi;
    }

    /**
     * The DPI to render a page of the given size (in points) with: the default DPI, lowered
     * where needed so the rendered page stays within maxWidth x maxHeight pixels (the larger
     * maximum applies to the page's longer side). Without a default DPI (0 or less) the largest
     * DPI within the maximum is returned.
     */
    public static float getMaxPossibleDPI(float pageWidthInPoints, float pageHeightInPoints,
            int maxWidth, int maxHeight, float defaultDPI)
    {
        float longSide = Math.max(pageWidthInPoints, pageHeightInPoints);
        float shortSide = Math.min(pageWidthInPoints, pageHeightInPoints);
        float maxLong = Math.max(maxWidth, maxHeight);
        float maxShort = Math.min(maxWidth, maxHeight);

        float maxDPI = Math.min(maxLong * POINTS_PER_INCH / longSide, maxShort * POINTS_PER_INCH / shortSide);
        if (defaultDPI > 0 && defaultDPI < maxDPI)
            return defaultDPI;
        return maxDPI;
    }

    /** The diagonal of the screen in inches. */
    public static float CalcScreenDiagonal(Resources resources)
    {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        double widthInches = metrics.widthPixels / (double) metrics.xdpi;
        double heightInches = metrics.heightPixels / (double) metrics.ydpi;
        return (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    /**
     * The factor that fits width x height into maxWidth x maxHeight keeping the aspect ratio.
     */
    public static float CalcScale(int maxWidth, int maxHeight, int width, int height)
    {
        return Math.min((float) maxWidth / width, (float) maxHeight / height);
    }

    /** The distance between (x1, y1) and (x2, y2). */
    public static float distance(float x1, float y1, float x2, float y2)
    {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The distance from point to the line through lineStart and lineEnd; with isSegment, to the
     * segment between them (beyond an end the distance to that end).
     */
    public static float LineToPointDistance2D(PointF lineStart, PointF lineEnd, PointF point, boolean isSegment)
    {
        float dx = lineEnd.x - lineStart.x;
        float dy = lineEnd.y - lineStart.y;
        float lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0)
            return distance(point.x, point.y, lineStart.x, lineStart.y);

        if (isSegment)
        {
            float t = ((point.x - lineStart.x) * dx + (point.y - lineStart.y) * dy) / lengthSquared;
            if (t < 0)
                return distance(point.x, point.y, lineStart.x, lineStart.y);
            if (t > 1)
                return distance(point.x, point.y, lineEnd.x, lineEnd.y);
        }

        float cross = dx * (point.y - lineStart.y) - dy * (point.x - lineStart.x);
        return (float) (Math.abs(cross) / Math.sqrt(lengthSquared));
    }

    /**
     * Converts the position of a width x height box on a pageWidth x pageHeight page, measured
     * from the corner "from", into its position measured from the corner "to": between an upper
     * and a lower corner the box's y becomes pageHeight - y - height; x stays.
     */
    public static PointF getUpdatedPositionForReferenceCorners(float x, float y, float width, float height,
            float pageWidth, float pageHeight, PositionReferenceCorner from, PositionReferenceCorner to)
    {
        if (from == null || to == null || isLower(from) == isLower(to))
            return new PointF(x, y);
        return new PointF(x, pageHeight - y - height);
    }

    private static boolean isLower(PositionReferenceCorner corner)
    {
        return corner == PositionReferenceCorner.Lower_Left;
    }
}
