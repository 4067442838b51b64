package com.evberel.utilities.types;

/**
 * A width and height as doubles, e.g. a page size in points or a render size in pixels.
 */
public class SizeD
{
    public double mWidth;
    public double mHeight;

    public SizeD()
    {
    }

    public SizeD(double width, double height)
    {
        mWidth = width;
        mHeight = height;
    }
}
