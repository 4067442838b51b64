package com.evberel.kiosk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One item of a slide show: an image or a video file shown in the bounds of the slide show.
 * The parcel starts with the item type, so CREATOR rebuilds the right kind of item.
 */
public abstract class AdvertisementSlideShowItem implements Parcelable, Serializable
{
	private static final long serialVersionUID = -1817044962383010371L;

	public enum AdvertisementSlideShowItemType
	{
		image,
		video
	}

	protected static final String PATH_KEY = "path";

	public static final Parcelable.Creator<AdvertisementSlideShowItem> CREATOR = new Parcelable.Creator<AdvertisementSlideShowItem>()
	{
		public AdvertisementSlideShowItem createFromParcel(Parcel in)
		{
			AdvertisementSlideShowItemType type = AdvertisementSlideShowItemType.valueOf(in.readString());
			return type == AdvertisementSlideShowItemType.video ? new AdvertisementSlideShowVideoItem(in) : new AdvertisementSlideShowImageItem(in);
		}

		public AdvertisementSlideShowItem[] newArray(int size)
		{
			return new AdvertisementSlideShowItem[size];
		}
	};

	public AdvertisementSlideShowItemType mItemType;
	/**
	 * The image or video file.
	 */
	public String mPath;
	private int mLeft;
	private int mTop;
	private int mRight;
	private int mBottom;

	protected AdvertisementSlideShowItem(AdvertisementSlideShowItemType type)
	{
		mItemType = type;
	}

	/**
	 * Reads what writeToParcel wrote after the type (which CREATOR has read).
	 */
	protected AdvertisementSlideShowItem(AdvertisementSlideShowItemType type, Parcel parcel)
	{
		mItemType = type;
		mPath = parcel.readString();
		mLeft = parcel.readInt();
		mTop = parcel.readInt();
		mRight = parcel.readInt();
		mBottom = parcel.readInt();
	}

	public AdvertisementSlideShowItemType getType()
	{
		return mItemType;
	}

	public void setSize(Rect size)
	{
		mLeft = size.left;
		mTop = size.top;
		mRight = size.right;
		mBottom = size.bottom;
	}

	public Rect getSize()
	{
		return new Rect(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mItemType.name());
		dest.writeString(mPath);
		dest.writeInt(mLeft);
		dest.writeInt(mTop);
		dest.writeInt(mRight);
		dest.writeInt(mBottom);
	}
}
