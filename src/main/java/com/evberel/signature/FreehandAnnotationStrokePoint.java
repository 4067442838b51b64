package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One point of a freehand annotation stroke. It keeps the screen position where it was drawn and
 * the screen-to-document matrix of that moment (as its nine values, so the point stays
 * serializable), plus the DPI of the page bitmap; document positions in pixels and in points
 * are computed from these when drawn or written.
 */
public class FreehandAnnotationStrokePoint implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final float POINTS_PER_INCH = 72.0f;

    private final float mScreenX;
    private final float mScreenY;
    private final float[] mScreenToDocValues = new float[9];
    private final float mDPI;

    public static final Parcelable.Creator<FreehandAnnotationStrokePoint> CREATOR = new Parcelable.Creator<FreehandAnnotationStrokePoint>()
    {
        public FreehandAnnotationStrokePoint createFromParcel(Parcel in)
        {
            return new FreehandAnnotationStrokePoint(in);
        }

        public FreehandAnnotationStrokePoint[] newArray(int size)
        {
            return new FreehandAnnotationStrokePoint[size];
        }
    };

    public FreehandAnnotationStrokePoint(float screenX, float screenY, Matrix screenToDoc, float dpi)
    {
        mScreenX = screenX;
        mScreenY = screenY;
        (screenToDoc != null ? screenToDoc : new Matrix()).getValues(mScreenToDocValues);
        mDPI = dpi;
    }

    private FreehandAnnotationStrokePoint(Parcel in)
    {
        mScreenX = in.readFloat();
        mScreenY = in.readFloat();
        in.readFloatArray(mScreenToDocValues);
        mDPI = in.readFloat();
    }

    /**
     * The position on the page bitmap in pixels (origin top left, y downwards).
     */
    public PointF getDocPosPixel()
    {
        Matrix screenToDoc = new Matrix();
        screenToDoc.setValues(mScreenToDocValues);
        float[] point = new float[] { mScreenX, mScreenY };
        screenToDoc.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * The position on the page in points with the PDF origin bottom left (y upwards), for a
     * page of the given height in points.
     */
    public PointF getDocPosPoints(float pageHeightPoints)
    {
        PointF pixel = getDocPosPixel();
        float factor = POINTS_PER_INCH / mDPI;
        return new PointF(pixel.x * factor, pageHeightPoints - pixel.y * factor);
    }

    public float getDPI()
    {
        return mDPI;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeFloat(mScreenX);
        dest.writeFloat(mScreenY);
        dest.writeFloatArray(mScreenToDocValues);
        dest.writeFloat(mDPI);
    }
}
