package com.evberel.utilities.types;

/**
 * A width and height as floats, e.g. the size of a form field in points.
 */
public class SizeF
{
    public float mWidth;
    public float mHeight;

    public SizeF()
    {
    }

    public SizeF(float width, float height)
    {
        mWidth = width;
        mHeight = height;
    }
}
