package com.evberel.signonphone.data;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.jdom2.Element;

import java.io.Serializable;

/**
 * A SignOnPhone service provider (customer) of the mapping: its name, server URL, logo and colours.
 * The mapping (loadMapping_v1 or raw/signonphone_mapping) holds one {@code <cust>} element per
 * customer; its attributes:
 * name, url, logo (logo file name), logoversion, completepath (the logo name is a whole path),
 * testenvironment, and the colours bg, text, separator, buttonbg, buttonfg, sigbuttonbg,
 * sigbuttonfg, connectbuttonbg, connectbuttonfg ("#RRGGBB" or "#AARRGGBB"). A missing or unreadable
 * colour takes the default of this class.
 */
public class SOPCustomer implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	// the defaults match res/values/colors.xml (sop_default_*)
	public static int sDefaultBG = 0xFFFFFFFF;
	public static int sDefaultText = 0xFF000000;
	public static int sDefaultSeperator = 0xFF00838F;
	public static int sDefaultButtonBg = 0xFF00838F;
	public static int sDefaultButtonFg = 0xFFFFFFFF;
	public static int sDefaultSigButtonBg = 0xFF00838F;
	public static int sDefaultSigButtonFg = 0xFFFFFFFF;
	public static int sDefaultConnectButtonBg = 0xFF00838F;
	public static int sDefaultConnectButtonFg = 0xFFFFFFFF;

	public String mCustomerName;
	public String mCustomerURL;
	public String mLogoFileName;
	public int mLogoVersion = -1;
	public boolean mUseCompletePath = false;
	public boolean mTestEnvironment = false;

	public int mBG = sDefaultBG;
	public int mText = sDefaultText;
	public int mSeperator = sDefaultSeperator;
	public int mButtonBg = sDefaultButtonBg;
	public int mButtonFg = sDefaultButtonFg;
	public int mSigButtonBg = sDefaultSigButtonBg;
	public int mSigButtonFg = sDefaultSigButtonFg;
	public int mConnectButtonBg = sDefaultConnectButtonBg;
	public int mConnectButtonFg = sDefaultConnectButtonFg;

	/** A customer with default colours and nothing else set (the SDK fills in what it gets). */
	public SOPCustomer()
	{
	}

	/** A customer entered by hand in the settings: URL and name, default colours, no logo. */
	public SOPCustomer(String url, String name)
	{
		mCustomerURL = url;
		mCustomerName = name;
	}

	/** One {@code <cust>} element of a mapping of the given version. */
	public SOPCustomer(String mappingVersion, Element customerElement)
	{
		mCustomerName = customerElement.getAttributeValue("name");
		mCustomerURL = customerElement.getAttributeValue("url");
		mLogoFileName = customerElement.getAttributeValue("logo");
		mLogoVersion = parseInt(customerElement.getAttributeValue("logoversion"), -1);
		mUseCompletePath = Boolean.parseBoolean(customerElement.getAttributeValue("completepath"));
		mTestEnvironment = Boolean.parseBoolean(customerElement.getAttributeValue("testenvironment"));

		mBG = parseColor(customerElement.getAttributeValue("bg"), sDefaultBG);
		mText = parseColor(customerElement.getAttributeValue("text"), sDefaultText);
		mSeperator = parseColor(customerElement.getAttributeValue("separator"), sDefaultSeperator);
		mButtonBg = parseColor(customerElement.getAttributeValue("buttonbg"), sDefaultButtonBg);
		mButtonFg = parseColor(customerElement.getAttributeValue("buttonfg"), sDefaultButtonFg);
		mSigButtonBg = parseColor(customerElement.getAttributeValue("sigbuttonbg"), sDefaultSigButtonBg);
		mSigButtonFg = parseColor(customerElement.getAttributeValue("sigbuttonfg"), sDefaultSigButtonFg);
		mConnectButtonBg = parseColor(customerElement.getAttributeValue("connectbuttonbg"), sDefaultConnectButtonBg);
		mConnectButtonFg = parseColor(customerElement.getAttributeValue("connectbuttonfg"), sDefaultConnectButtonFg);
	}

	private static int parseInt(String value, int defaultValue)
	{
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static int parseColor(String value, int defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		try
		{
			return Color.parseColor(value.trim());
		}
		catch (IllegalArgumentException e)
		{
			return defaultValue;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SOPCustomer))
			return false;
		SOPCustomer other = (SOPCustomer) o;
		return (mCustomerName == null ? other.mCustomerName == null : mCustomerName.equals(other.mCustomerName))
				&& (mCustomerURL == null ? other.mCustomerURL == null : mCustomerURL.equals(other.mCustomerURL));
	}

	@Override
	public int hashCode()
	{
		return (mCustomerName != null ? mCustomerName.hashCode() : 0) * 31 + (mCustomerURL != null ? mCustomerURL.hashCode() : 0);
	}

	@Override
	public String toString()
	{
		return mCustomerName;
	}

	// region Parcelable
	protected SOPCustomer(Parcel in)
	{
		mCustomerName = in.readString();
		mCustomerURL = in.readString();
		mLogoFileName = in.readString();
		mLogoVersion = in.readInt();
		mUseCompletePath = in.readInt() != 0;
		mTestEnvironment = in.readInt() != 0;
		mBG = in.readInt();
		mText = in.readInt();
		mSeperator = in.readInt();
		mButtonBg = in.readInt();
		mButtonFg = in.readInt();
		mSigButtonBg = in.readInt();
		mSigButtonFg = in.readInt();
		mConnectButtonBg = in.readInt();
		mConnectButtonFg = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mCustomerName);
		dest.writeString(mCustomerURL);
		dest.writeString(mLogoFileName);
		dest.writeInt(mLogoVersion);
		dest.writeInt(mUseCompletePath ? 1 : 0);
		dest.writeInt(mTestEnvironment ? 1 : 0);
		dest.writeInt(mBG);
		dest.writeInt(mText);
		dest.writeInt(mSeperator);
		dest.writeInt(mButtonBg);
		dest.writeInt(mButtonFg);
		dest.writeInt(mSigButtonBg);
		dest.writeInt(mSigButtonFg);
		dest.writeInt(mConnectButtonBg);
		dest.writeInt(mConnectButtonFg);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<SOPCustomer> CREATOR = new Creator<SOPCustomer>()
	{
		@Override
		public SOPCustomer createFromParcel(Parcel in)
		{
			return new SOPCustomer(in);
		}

		@Override
		public SOPCustomer[] newArray(int size)
		{
			return new SOPCustomer[size];
		}
	};
	// endregion
}
