package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One sample of a handwritten signature: position, pen height (z), pressure, time stamp in
 * milliseconds and the pen's azimuth, elevation and rotation. Captured positions and pressure
 * are kept as floats; the integer getters round them to the values the packed signature data
 * carries (SignatureDataContainer packs x, y and time as int, z, pressure, azimuth and rotation
 * as short and the elevation as one byte).
 */
public class Packet implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private float mX;
    private float mY;
    private short mZ;
    private float mPressure;
    private int mTime;
    private short mAzimuth;
    private byte mElevationAngle;
    private short mPenRotation;

    public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>()
    {
        public Packet createFromParcel(Parcel in)
        {
            return new Packet(in);
        }

        public Packet[] newArray(int size)
        {
            return new Packet[size];
        }
    };

    /**
     * A captured sample: screen position, pressure (0..1024) and event time in milliseconds.
     */
    public Packet(float x, float y, float pressure, long time)
    {
        mX = x;
        mY = y;
        mPressure = pressure;
        mTime = (int) time;
    }

    /**
     * A sample with all fields, as unpacked from signature data.
     */
    public Packet(int x, int y, short z, short pressure, int time, short azimuth, byte elevationAngle,
            short penRotation)
    {
        mX = x;
        mY = y;
        mZ = z;
        mPressure = pressure;
        mTime = time;
        mAzimuth = azimuth;
        mElevationAngle = elevationAngle;
        mPenRotation = penRotation;
    }

    /**
     * Copy of the given packet, to be moved or scaled without changing the original.
     */
    public Packet(Packet other)
    {
        mX = other.mX;
        mY = other.mY;
        mZ = other.mZ;
        mPressure = other.mPressure;
        mTime = other.mTime;
        mAzimuth = other.mAzimuth;
        mElevationAngle = other.mElevationAngle;
        mPenRotation = other.mPenRotation;
    }

    public Packet(Parcel in)
    {
        mX = in.readFloat();
        mY = in.readFloat();
        mZ = (short) in.readInt();
        mPressure = in.readFloat();
        mTime = in.readInt();
        mAzimuth = (short) in.readInt();
        mElevationAngle = in.readByte();
        mPenRotation = (short) in.readInt();
    }

    public int getX()
    {
        return Math.round(mX);
    }

    public int getY()
    {
        return Math.round(mY);
    }

    public void setY(int y)
    {
        mY = y;
    }

    public float getXF()
    {
        return mX;
    }

    public void setXF(float x)
    {
        mX = x;
    }

    public float getYF()
    {
        return mY;
    }

    public void setYF(float y)
    {
        mY = y;
    }

    public short getZ()
    {
        return mZ;
    }

    public short getPressure()
    {
        return (short) Math.round(mPressure);
    }

    public float getPressureF()
    {
        return mPressure;
    }

    public int getTime()
    {
        return mTime;
    }

    public short getAzimuth()
    {
        return mAzimuth;
    }

    public byte getElevationAngle()
    {
        return mElevationAngle;
    }

    public short getPenRotation()
    {
        return mPenRotation;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeFloat(mX);
        dest.writeFloat(mY);
        dest.writeInt(mZ);
        dest.writeFloat(mPressure);
        dest.writeInt(mTime);
        dest.writeInt(mAzimuth);
        dest.writeByte(mElevationAngle);
        dest.writeInt(mPenRotation);
    }
}
