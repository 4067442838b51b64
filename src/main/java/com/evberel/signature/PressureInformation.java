/*
 * Holds whether the capture device measures pressure, also for air moves, and its min/max range.
 * Callers fill it through the setters. It travels between Android components as a Parcel of four
 * ints, written by writeToParcel and read back in the same order by the Parcel constructor that
 * CREATOR calls. Java serialization stores the same four fields.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Whether the capture device measures pen pressure (also while the pen moves in the air), and
 * its range (the "Pressure" element of the DeviceInformation XML).
 */
public class PressureInformation implements Parcelable, Serializable
{
    /**
     * Kept fixed, so serialized copies read back only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean mSupported;
    private boolean mAirmovesSupported;
    private short mMinPressure;
    private short mMaxPressure;

    public static final Parcelable.Creator<PressureInformation> CREATOR = new Parcelable.Creator<PressureInformation>()
    {
        public PressureInformation createFromParcel(Parcel in)
        {
            return new PressureInformation(in);
        }

        public PressureInformation[] newArray(int size)
        {
            return new PressureInformation[size];
        }
    };

    public PressureInformation()
    {
    }

    public PressureInformation(Parcel in)
    {
        // Reads in exactly the order writeToParcel writes (supported, airmoves, min, max);
        // changing one side without the other shifts every value. Any nonzero int counts as true.
        mSupported = in.readInt() != 0;
        mAirmovesSupported = in.readInt() != 0;
        // The short was widened to an int when written, so the cast restores it exactly, e.g. 1023
        // stays 1023.
        mMinPressure = (short) in.readInt();
        mMaxPressure = (short) in.readInt();
    }

    public boolean isSupported()
    {
        return mSupported;
    }

    public void setSupported(boolean supported)
    {
        mSupported = supported;
    }

    public boolean isAirmovesSupported()
    {
        return mAirmovesSupported;
    }

    public void setAirmovesSupported(boolean airmovesSupported)
    {
        mAirmovesSupported = airmovesSupported;
    }

    public short getMinPressure()
    {
        return mMinPressure;
    }

    public void setMinPressure(short minPressure)
    {
        mMinPressure = minPressure;
    }

    public short getMaxPressure()
    {
        return mMaxPressure;
    }

    public void setMaxPressure(short maxPressure)
    {
        mMaxPressure = maxPressure;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Booleans go as 1 or 0 because the constructor reads ints.
        dest.writeInt(mSupported ? 1 : 0);
        dest.writeInt(mAirmovesSupported ? 1 : 0);
        dest.writeInt(mMinPressure);
        dest.writeInt(mMaxPressure);
    }
}
