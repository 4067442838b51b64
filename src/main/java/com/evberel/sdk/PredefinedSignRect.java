package com.evberel.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A signature field that an SDK caller defines for a document it opens (bundle key
 * "predefinedSignRects"); the workstep then gets a signature field at this place instead of the
 * ones found through sig strings. Position and size are in PDF points on the given page.
 */
public class PredefinedSignRect implements Parcelable
{
	private final String mId;
	private final float mX;
	private final float mY;
	private final float mWidth;
	private final float mHeight;
	private final int mPage;
	private final int mDocRefNumber;
	private final boolean mRequired;
	private final Bundle mParamsBundle;

	/**
	 * @param id the field's id, or null/empty to have one generated
	 * @param paramsBundle extra signature parameters, or null
	 */
	public PredefinedSignRect(String id, float x, float y, float width, float height, int page, int docRefNumber,
							  boolean required, Bundle paramsBundle)
	{
		mId = id;
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mPage = page;
		mDocRefNumber = docRefNumber;
		mRequired = required;
		mParamsBundle = paramsBundle;
	}

	protected PredefinedSignRect(Parcel in)
	{
		this(in.readString(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readInt(), in.readInt(),
				in.readInt() != 0, in.readBundle(PredefinedSignRect.class.getClassLoader()));
	}

	public String getId() { return mId; }

	public float getX() { return mX; }

	public float getY() { return mY; }

	public float getWidth() { return mWidth; }

	public float getHeight() { return mHeight; }

	public int getPage() { return mPage; }

	public int getDocRefNumber() { return mDocRefNumber; }

	public boolean isRequired() { return mRequired; }

	public Bundle getParamsBundle() { return mParamsBundle; }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		dest.writeFloat(mX);
		dest.writeFloat(mY);
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeInt(mPage);
		dest.writeInt(mDocRefNumber);
		dest.writeInt(mRequired ? 1 : 0);
		dest.writeBundle(mParamsBundle);
	}

	public static final Creator<PredefinedSignRect> CREATOR = new Creator<PredefinedSignRect>()
	{
		@Override
		public PredefinedSignRect createFromParcel(Parcel in)
		{
			return new PredefinedSignRect(in);
		}

		@Override
		public PredefinedSignRect[] newArray(int size)
		{
			return new PredefinedSignRect[size];
		}
	};
}
