/*
 * Holds two strings, the capturing component's name and version, which can move between Android
 * components as a Parcel or be stored through Java serialization. Both fields stay null until they
 * are set or read from a Parcel.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Name and version of the software component that captured a signature (the
 * "CapturingComponent" element of the DeviceInformation XML).
 */
public class CapturingComponentInformation implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mVersion;

    /**
     * Android uses this creator to rebuild the object from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CapturingComponentInformation> CREATOR = new Parcelable.Creator<CapturingComponentInformation>()
    {
        public CapturingComponentInformation createFromParcel(Parcel in)
        {
            return new CapturingComponentInformation(in);
        }

        public CapturingComponentInformation[] newArray(int size)
        {
            return new CapturingComponentInformation[size];
        }
    };

    public CapturingComponentInformation()
    {
    }

    /**
     * Reads name and then version, the same order in which writeToParcel writes them, so changing
     * one order without the other would swap the fields.
     */
    public CapturingComponentInformation(Parcel in)
    {
        mName = in.readString();
        mVersion = in.readString();
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public void setVersion(String version)
    {
        mVersion = version;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Null strings are allowed here; a null written here is read back as null.
        dest.writeString(mName);
        dest.writeString(mVersion);
    }
}
