/*
 * Holds a page's rotation and its sizes in points, and derives unrotated sizes and pixel
 * dimensions at a given resolution.
 */
package com.evberel.pdf;

import com.evberel.utilities.types.SizeD;

public class PdfPageInformation
{
    public static final float POINTS_PER_DPI = 72;

    public int mPageRotationInDegrees;
    public SizeD mCropBoxSizeInPoints;
    public SizeD mPageSizeInPoints;


    public SizeD GetCropBoxSizeInPointsWithoutRotation()
    {
        return rotateSize(mCropBoxSizeInPoints, mPageRotationInDegrees);
    }

    public SizeD GetPageSizeInPointsWithoutRotation()
    {
        return rotateSize(mPageSizeInPoints, mPageRotationInDegrees);
    }

    private static SizeD rotateSize(SizeD size, int rotationInDegrees)
    {
        // Integer division counts whole quarter turns, and an odd count swaps width and height: 90
        // swaps, 180 doesn't.
        final int nQuarterTurns = rotationInDegrees / 90;
        if (nQuarterTurns % 2 == 1)
        {
            return new SizeD(size.mHeight, size.mWidth);
        }
        else
        {
            return size;
        }
    }

    public SizeD imageSizeWithDpi(final float dpi)
    {
        // Points divided by 72 give inches, and inches times dpi give pixels: 612 points at 150
        // dpi is 1275.
        return new SizeD(mPageSizeInPoints.mWidth / POINTS_PER_DPI * dpi,
                mPageSizeInPoints.mHeight / POINTS_PER_DPI * dpi);
    }
}
