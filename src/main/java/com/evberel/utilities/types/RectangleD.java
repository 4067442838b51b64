package com.evberel.utilities.types;

/**
 * A rectangle given by its origin (mX, mY) and its size, with double values. The origin is the
 * left and top edge; right and bottom lie at origin plus width and height.
 */
public class RectangleD
{
    public double mX;
    public double mY;
    public double mWidth;
    public double mHeight;

    public RectangleD()
    {
    }

    public RectangleD(double x, double y, double width, double height)
    {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public double left()
    {
        return mX;
    }

    public double top()
    {
        return mY;
    }

    public double right()
    {
        return mX + mWidth;
    }

    public double bottom()
    {
        return mY + mHeight;
    }
}
