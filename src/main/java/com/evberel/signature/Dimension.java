/*
 * Holds an integer width and height that can be passed through a Parcel or through Java
 * serialization. A new Dimension made without arguments starts at 0 by 0.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Width and height in whole units (points or pixels, as the owner says).
 */
public class Dimension implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    private int mWidth;
    private int mHeight;

    public static final Parcelable.Creator<Dimension> CREATOR = new Parcelable.Creator<Dimension>()
    {
        public Dimension createFromParcel(Parcel in)
        {
            // Java evaluates arguments from left to right, so the first int read becomes the width
            // and the second the height, matching the write order in writeToParcel.
            return new Dimension(in.readInt(), in.readInt());
        }

        public Dimension[] newArray(int size)
        {
            return new Dimension[size];
        }
    };

    /**
     * Gives an empty 0 by 0 size.
     */
    public Dimension()
    {
        this(0, 0);
    }

    public Dimension(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public void setWidth(int width)
    {
        mWidth = width;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public void setHeight(int height)
    {
        mHeight = height;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Width must be written first, because createFromParcel reads the first int as the width.
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }
}
