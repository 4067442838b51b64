package com.evberel.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

/**
 * Bitmap helpers: choosing the bitmap configuration, mutable copies, checked region copies,
 * scaling, quarter-turn rotations and releasing bitmaps.
 */
public class Bitmaps
{
    /** Full-screen ARGB_8888 bitmaps the heap must hold at least, else RGB_565 is used. */
    private static final int FULL_SCREEN_BITMAPS_IN_HEAP = 8;

    /** Heap below which a device counts as low on memory. */
    private static final long LOW_MEMORY_HEAP_BYTES = 64L * 1024L * 1024L;

    /** Decode options shared by the app, set up by initBitmapFactoryOptions. */
    public static BitmapFactory.Options sBitmapOpts = createOptions(Bitmap.Config.ARGB_8888);

    private static BitmapFactory.Options createOptions(Bitmap.Config config)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inMutable = true;
        return options;
    }

    /**
     * (Re)creates the shared decode options with the best configuration for this device.
     */
    public static void initBitmapFactoryOptions()
    {
        sBitmapOpts = createOptions(getBestBitmapConfig());
    }

    /**
     * ARGB_8888 unless the heap is small, then RGB_565 (half the memory, no alpha).
     */
    public static Bitmap.Config getBestBitmapConfig()
    {
        return Runtime.getRuntime().maxMemory() < LOW_MEMORY_HEAP_BYTES ? Bitmap.Config.RGB_565
                : Bitmap.Config.ARGB_8888;
    }

    /**
     * ARGB_8888 if the heap holds several full-screen ARGB_8888 bitmaps of this display,
     * otherwise RGB_565.
     */
    public static Bitmap.Config getBestBitmapConfig(Resources resources)
    {
        if (resources == null)
            return getBestBitmapConfig();

        DisplayMetrics metrics = resources.getDisplayMetrics();
        long screenBytes = 4L * metrics.widthPixels * metrics.heightPixels;
        if (Runtime.getRuntime().maxMemory() < FULL_SCREEN_BITMAPS_IN_HEAP * screenBytes)
            return Bitmap.Config.RGB_565;
        return getBestBitmapConfig();
    }

    /**
     * A mutable copy of the bitmap in the given configuration, so a Canvas can draw into it. The
     * source stays as it is.
     */
    public static Bitmap convertToMutable(Bitmap source, Bitmap.Config config)
    {
        if (source == null)
            return null;

        return source.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A new bitmap of the given region of the source. The region is first cut to the source's
     * bounds; null if nothing of it lies inside.
     */
    public static Bitmap copyBitmapWithCheck(Bitmap source, int x, int y, int width, int height,
            Bitmap.Config config)
    {
        if (source == null)
            return null;

        Rect region = new Rect(x, y, x + width, y + height);
        if (!region.intersect(0, 0, source.getWidth(), source.getHeight()))
            return null;

        Bitmap copy = Bitmap.createBitmap(region.width(), region.height(),
                config != null ? config : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(source, region, new Rect(0, 0, region.width(), region.height()), null);
        return copy;
    }

    /**
     * The bitmap scaled to the given size with bilinear filtering. The source stays as it is.
     */
    public static Bitmap scaleWithJNIBitmapholder(Bitmap source, int newWidth, int newHeight)
    {
        if (source == null)
            return null;

        Bitmap scaled = Bitmap.createBitmap(newWidth, newHeight,
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, newWidth, newHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    /** The bitmap turned a quarter clockwise; the source is released. */
    public static Bitmap rotate90CwWithJNIBitmapholder(Bitmap source)
    {
        return rotate(source, 90);
    }

    /** The bitmap turned a quarter counter-clockwise; the source is released. */
    public static Bitmap rotate90CcwWithJNIBitmapholder(Bitmap source)
    {
        return rotate(source, 270);
    }

    /** The bitmap turned upside down; the source is released. */
    public static Bitmap rotate180WithJNIBitmapholder(Bitmap source)
    {
        return rotate(source, 180);
    }

    /**
     * Rotates clockwise by a multiple of 90 degrees into a new bitmap (width and height swap for
     * quarter turns) and releases the source, as the holder takes the pixels over.
     */
    private static Bitmap rotate(Bitmap source, int clockwiseDegrees)
    {
        if (source == null)
            return null;

        int width = source.getWidth();
        int height = source.getHeight();
        boolean quarterTurn = clockwiseDegrees % 180 != 0;
        int newWidth = quarterTurn ? height : width;
        int newHeight = quarterTurn ? width : height;

        Bitmap rotated = Bitmap.createBitmap(newWidth, newHeight,
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postRotate(clockwiseDegrees, width / 2f, height / 2f);
        matrix.postTranslate((newWidth - width) / 2f, (newHeight - height) / 2f);
        Canvas canvas = new Canvas(rotated);
        canvas.drawBitmap(source, matrix, null);

        dumpBitmap(source);
        return rotated;
    }

    /**
     * Releases the bitmap's pixels. Returns null, so callers can clear their reference with
     * {@code bitmap = Bitmaps.dumpBitmap(bitmap)}.
     */
    public static Bitmap dumpBitmap(Bitmap bitmap)
    {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        return null;
    }

    /**
     * Detaches the nine-patch from its view. Its bitmap belongs to the resources and is not
     * recycled. Returns null for clearing the reference.
     */
    public static NinePatchDrawable dumpNinePatch(NinePatchDrawable ninePatch)
    {
        if (ninePatch != null)
            ninePatch.setCallback(null);
        return null;
    }
}
