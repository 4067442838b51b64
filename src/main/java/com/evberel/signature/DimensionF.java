package com.evberel.signature;

import java.io.Serializable;

/**
 * Width and height as floats, e.g. the size of a document page in points.
 */
public class DimensionF implements Serializable
{
    private static final long serialVersionUID = 1L;

    private float mWidth;
    private float mHeight;

    public DimensionF()
    {
    }

    public DimensionF(float width, float height)
    {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth()
    {
        return mWidth;
    }

    public void setWidth(float width)
    {
        mWidth = width;
    }

    public float getHeight()
    {
        return mHeight;
    }

    public void setHeight(float height)
    {
        mHeight = height;
    }
}
