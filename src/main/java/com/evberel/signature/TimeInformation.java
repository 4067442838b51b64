/*
 * Holds whether the capture device time-stamps its samples, also during air moves, whether its
 * sampling rate is fixed, and the rate itself. It travels as a Parcel of four ints, written by
 * writeToParcel and read back in the same order by the Parcel constructor that CREATOR calls. Java
 * serialization stores the same fields.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Whether the capture device time-stamps its samples (also while the pen is in the air) and at
 * which sampling rate (the "TimeInformation" element of the DeviceInformation XML).
 */
public class TimeInformation implements Parcelable, Serializable
{
    /**
     * Kept fixed, so serialized copies read back only while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean mSupported;
    private boolean mTimeSupportDuringAirmoves;
    private boolean mFixedSamplingRate;
    /**
     * A short, so rates up to 32767 points per second fit.
     */
    private short mSamplingRatePointsPerSecond;

    public static final Parcelable.Creator<TimeInformation> CREATOR = new Parcelable.Creator<TimeInformation>()
    {
        public TimeInformation createFromParcel(Parcel in)
        {
            return new TimeInformation(in);
        }

        public TimeInformation[] newArray(int size)
        {
            return new TimeInformation[size];
        }
    };

    public TimeInformation()
    {
    }

    public TimeInformation(Parcel in)
    {
        // Must follow writeToParcel's order (supported, air moves, fixed rate, rate); reordering
        // either side without the other mixes the values up. Any nonzero int is read as true.
        mSupported = in.readInt() != 0;
        mTimeSupportDuringAirmoves = in.readInt() != 0;
        mFixedSamplingRate = in.readInt() != 0;
        // The rate was widened to an int when written, so the cast gives back the same value, e.g.
        // 200 stays 200.
        mSamplingRatePointsPerSecond = (short) in.readInt();
    }

    public boolean isSupported()
    {
        return mSupported;
    }

    public void setSupported(boolean supported)
    {
        mSupported = supported;
    }

    public boolean isTimeSupportDuringAirmoves()
    {
        return mTimeSupportDuringAirmoves;
    }

    public void setTimeSupportDuringAirmoves(boolean timeSupportDuringAirmoves)
    {
        mTimeSupportDuringAirmoves = timeSupportDuringAirmoves;
    }

    public boolean isFixedSamplingRate()
    {
        return mFixedSamplingRate;
    }

    public void setFixedSamplingRate(boolean fixedSamplingRate)
    {
        mFixedSamplingRate = fixedSamplingRate;
    }

    public short getSamplingRatePointsPerSecond()
    {
        return mSamplingRatePointsPerSecond;
    }

    public void setSamplingRatePointsPerSecond(short samplingRatePointsPerSecond)
    {
        mSamplingRatePointsPerSecond = samplingRatePointsPerSecond;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Flags are written as 1 or 0 ints to match the int reads in the constructor.
        dest.writeInt(mSupported ? 1 : 0);
        dest.writeInt(mTimeSupportDuringAirmoves ? 1 : 0);
        dest.writeInt(mFixedSamplingRate ? 1 : 0);
        dest.writeInt(mSamplingRatePointsPerSecond);
    }
}
