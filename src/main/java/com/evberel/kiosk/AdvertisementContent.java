package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Base of the parts of an advertisement screen (slide show, labels, buttons, check items): their
 * place and size on the screen and their background colour, read from the attributes x, y, width,
 * height and backColor. A missing (or negative) x or y means centred on that axis; a missing
 * background colour is transparent.
 */
public abstract class AdvertisementContent implements Parcelable, Serializable
{
	private static final long serialVersionUID = 3308765144393624531L;

	private static final String POSITION_X_KEY = "x";
	private static final String POSITION_Y_KEY = "y";
	private static final String WIDTH_KEY = "width";
	private static final String HEIGHT_KEY = "height";
	private static final String BACK_COLOR_KEY = "backColor";

	public int mPositionX = -1;
	public int mPositionY = -1;
	public int mWidth;
	public int mHeight;
	public int mBackColor = Color.TRANSPARENT;

	public int getX()
	{
		return mPositionX;
	}

	public int getY()
	{
		return mPositionY;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public int getBackColor()
	{
		return mBackColor;
	}

	/**
	 * Reads the base fields in the order writeToParcel writes them.
	 */
	protected void initParcel(Parcel parcel)
	{
		mPositionX = parcel.readInt();
		mPositionY = parcel.readInt();
		mWidth = parcel.readInt();
		mHeight = parcel.readInt();
		mBackColor = parcel.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mPositionX);
		dest.writeInt(mPositionY);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeInt(mBackColor);
	}

	/**
	 * Reads the base attributes; a present but invalid number or colour throws.
	 */
	protected void ParseBaseXmlElement(Element element)
	{
		mPositionX = intAttribute(element, POSITION_X_KEY, -1);
		mPositionY = intAttribute(element, POSITION_Y_KEY, -1);
		mWidth = intAttribute(element, WIDTH_KEY, 0);
		mHeight = intAttribute(element, HEIGHT_KEY, 0);
		String backColor = element.getAttributeValue(BACK_COLOR_KEY);
		mBackColor = backColor != null ? Color.parseColor(backColor) : Color.TRANSPARENT;
	}

	private static int intAttribute(Element element, String name, int defaultValue)
	{
		String value = element.getAttributeValue(name);
		return value != null && value.trim().length() > 0 ? Integer.parseInt(value.trim()) : defaultValue;
	}
}
