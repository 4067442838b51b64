package com.evberel.utilities.types;

/**
 * A point with double coordinates, e.g. a position on a PDF page in points.
 */
public class PointD
{
    public double mX;
    public double mY;

    public PointD()
    {
    }

    public PointD(double x, double y)
    {
        mX = x;
        mY = y;
    }
}
