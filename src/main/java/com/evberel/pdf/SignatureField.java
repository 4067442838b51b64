/*
 * Holds one signature field's page, name, corner points and property names, and derives its size
 * from the corners.
 */
package com.evberel.pdf;

import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

public class SignatureField
{
       
    public int mDocRefNumber;
    
    public int mPositionPage;
    public String mName;
    public PointD mPositionLowerLeft;
    public PointD mPositionUpperRight;
    public String[] mPropertyNames;

    /**
     * Width and height are each the larger coordinate minus the smaller, so they stay non-negative
     * whichever corner is stored where; for example, x values of 300 and 100 give a width of 200.
     */
    public SizeD size()
    {
        return new SizeD(computeWidth(), computeHeight());
    }

    private double computeWidth()
    {
        return Math.max(mPositionUpperRight.mX, mPositionLowerLeft.mX) -
        Math.min(mPositionUpperRight.mX, mPositionLowerLeft.mX);
    }

    private double computeHeight()
    {
        return Math.max(mPositionUpperRight.mY, mPositionLowerLeft.mY) -
        Math.min(mPositionUpperRight.mY, mPositionLowerLeft.mY);
    }


    static public boolean isDefaultProperty(final String propertyName)
    {
        return false;
    }

    public String getProperty(final String propertyName, final boolean isDefaultProperty)
    {
        return null;
    }

    public boolean hasProperty(final String propertyName)
    {
        return false;
    }

    public void setProperty(final String name, final String value)
    {
        
    }
}
