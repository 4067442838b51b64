/*
 * Holds the device's name, id and version as strings, which can travel through a Parcel or through
 * Java serialization and can be shown as one line of text. Every field stays null until it is set
 * or read from a Parcel.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Name, id and version of the device a signature was captured on (the "Device" element of the
 * DeviceInformation XML).
 */
public class GeneralInfo implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mDeviceId;
    private String mDeviceVersion;

    public static final Parcelable.Creator<GeneralInfo> CREATOR = new Parcelable.Creator<GeneralInfo>()
    {
        public GeneralInfo createFromParcel(Parcel in)
        {
            return new GeneralInfo(in);
        }

        public GeneralInfo[] newArray(int size)
        {
            return new GeneralInfo[size];
        }
    };

    public GeneralInfo()
    {
    }

    /**
     * Reads name, device id and device version in the same order that writeToParcel writes them.
     * Reordering either side would place values in the wrong fields.
     */
    public GeneralInfo(Parcel in)
    {
        mName = in.readString();
        mDeviceId = in.readString();
        mDeviceVersion = in.readString();
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }

    public String getDeviceVersion()
    {
        return mDeviceVersion;
    }

    public void setDeviceVersion(String deviceVersion)
    {
        mDeviceVersion = deviceVersion;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceVersion);
    }

    @Override
    public String toString()
    {
        // Joins the three fields with ", "; a field that was never set appears as "null", for
        // example "Tablet, null, null".
        return mName + ", " + mDeviceId + ", " + mDeviceVersion;
    }
}
