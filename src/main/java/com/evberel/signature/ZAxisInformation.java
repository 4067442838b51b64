/*
 * Holds whether the capture device measures pen height and its min/max value. It travels as a
 * Parcel of three ints written by writeToParcel and read back in the same order by the Parcel
 * constructor that CREATOR calls. Java serialization stores the same fields.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Whether the capture device measures the pen's height above the surface, and its value range
 * (the "zAxisInformation" element of the DeviceInformation XML).
 */
public class ZAxisInformation implements Parcelable, Serializable
{
    /**
     * Kept fixed, so serialized copies read back only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean mSupported;
    private short mMinValue;
    private short mMaxValue;

    public static final Parcelable.Creator<ZAxisInformation> CREATOR = new Parcelable.Creator<ZAxisInformation>()
    {
        public ZAxisInformation createFromParcel(Parcel in)
        {
            return new ZAxisInformation(in);
        }

        public ZAxisInformation[] newArray(int size)
        {
            return new ZAxisInformation[size];
        }
    };

    public ZAxisInformation()
    {
    }

    public ZAxisInformation(Parcel in)
    {
        // Same order as writeToParcel: flag, min, max. Nonzero means true, and the casts undo the
        // widening of the shorts, e.g. -5 stays -5.
        mSupported = in.readInt() != 0;
        mMinValue = (short) in.readInt();
        mMaxValue = (short) in.readInt();
    }

    public boolean isSupported()
    {
        return mSupported;
    }

    public void setSupported(boolean supported)
    {
        mSupported = supported;
    }

    public short getMinValue()
    {
        return mMinValue;
    }

    public void setMinValue(short minValue)
    {
        mMinValue = minValue;
    }

    public short getMaxValue()
    {
        return mMaxValue;
    }

    public void setMaxValue(short maxValue)
    {
        mMaxValue = maxValue;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Changing this order without the constructor shifts min into max.
        dest.writeInt(mSupported ? 1 : 0);
        dest.writeInt(mMinValue);
        dest.writeInt(mMaxValue);
    }
}
