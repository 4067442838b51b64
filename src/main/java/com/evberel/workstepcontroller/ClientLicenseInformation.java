/*
 * Holds two license flags, licensed and demo, read from a LicenseInformation XML element and
 * passed between components through a Parcel. FromXmlElement sets each flag to true only when its
 * child's trimmed text equals "1", ignoring case. The demo child's name is not a constant:
 * decryptString builds it at run time from fixed char tables and values taken from the current
 * thread. decryptString depends on static keys that initStaticKeys sets, and the static
 * initializer runs that when the class loads. The parcel constructor and writeToParcel use the
 * same fixed two-boolean order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.strings.cipher.StringCipher;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

public class ClientLicenseInformation implements Parcelable, Serializable
{
	private static final long serialVersionUID = -2244803603719776226L;

	// Istname-keys
	public static final String XmlRootNode = "LicenseInformation";
	public static final String XmlName = "LicenseInformation";



	/**
	 * Both flags stay false until FromXmlElement or the parcel constructor sets them.
	 */
	private boolean mIsDemoLicense, mIsLicensed;
	public static final String XmlNameIsDemoLicense = "IsDemoLicense";
	public static final String XmlNameIsLicensed = "IsLicensed";

	public boolean isDemoLicense()
	{
		return mIsDemoLicense;
	}

	public void setDemoLicense(boolean demoLicense)
	{
		mIsDemoLicense = demoLicense;
	}

	public boolean isLicensed()
	{
		return mIsLicensed;
	}

	public void setLicensed(boolean isLicensed)
	{
		mIsLicensed = isLicensed;
	}

	public ClientLicenseInformation()
	{
	}

	/**
	 * A wrong root name throws IllegalArgumentException before the try block, so it reaches the
	 * caller unchanged; a failure inside the try is rethrown as one of the two workstep
	 * exceptions.
	 */
	public static ClientLicenseInformation FromXmlElement(Element licenseInfoElement)
			throws IllegalArgumentException, UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException
	{
		ClientLicenseInformation clientLicenseInformation = new ClientLicenseInformation();

		if (licenseInfoElement.getName().equals(XmlRootNode) == false)
		{
			throw new IllegalArgumentException(
					"Parsing TaskElement: Wrong Root Element found: "
							+ licenseInfoElement.getName());
		}

		try
		{
			// If IsLicensed is missing, getChild returns null and the call throws
			// NullPointerException, which the generic catch turns into
			// InvalidWorkstepinformationException; " 1 " trims to "1" and gives true, while "0",
			// "true" or empty give false.
			clientLicenseInformation.mIsLicensed = licenseInfoElement.getChild(XmlNameIsLicensed)
					.getTextTrim().equalsIgnoreCase("1");
			// tid and keyChar come from the calling thread; decryptString adds tid to the third
			// initV char and XORs keyChar into the first key char.
			int tid = (android.os.Process.myTid() >> 22) - 1408707589;
			long threadTime = SystemClock.currentThreadTimeMillis();
			// Adds -1, 0 or 1 to 40234, depending on whether the thread time is below, equal to or
			// above -1.
			char keyChar = (char) ((threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 40234);
			Object[] decoded = new Object[1];
			decryptString("\0\0\0\0", "\u973d\u34c7\ubc3e\ud4e0\u954f\u7963\u999f\u23be\u1c34\uaee6\u360e\u7057\ub3f2",
					tid, keyChar, "\ufbd1\u08d3\u2bac\ufc9d", decoded);
			// decryptString leaves the child name in decoded[0]; the demo flag then follows the
			// same "1" rule and missing-child handling as IsLicensed.
			clientLicenseInformation.mIsDemoLicense = licenseInfoElement.getChild(((String) decoded[0]).intern())
					.getTextTrim().equalsIgnoreCase("1");
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			SIGNificantLog.d(
					"ClientLicenseInformation FromXmlElement, error: " + e.getLocalizedMessage());

			throw new UnsupportedWorkstepinformationException(
					"Parsing ClientLicenseInformation: incorrect.");
		} catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.d(
					"ClientLicenseInformation FromXmlElement, error: " + e.getLocalizedMessage());

			throw new InvalidWorkstepinformationException(
					"Parsing ClientLicenseInformation: incorrect.");
		}

		return clientLicenseInformation;
	}

	/**
	 * Reads exactly two booleans in the order writeToParcel writes them, licensed first and then
	 * demo; changing one side alone would swap the flags.
	 */
	public ClientLicenseInformation(Parcel parcel)
	{
		boolean values[] = new boolean[2];
		parcel.readBooleanArray(values);
		mIsLicensed = values[0];
		mIsDemoLicense = values[1];
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeBooleanArray(new boolean[]{mIsLicensed, mIsDemoLicense});
	}

	public static final Parcelable.Creator<ClientLicenseInformation> CREATOR =
			new Parcelable.Creator<ClientLicenseInformation>()
			{
				public ClientLicenseInformation createFromParcel(Parcel in)
				{
					return new ClientLicenseInformation(in);
				}

				public ClientLicenseInformation[] newArray(int size)
				{
					return new ClientLicenseInformation[size];
				}
			};

	/**
	 * Sets the XOR keys at class load, before FromXmlElement can reach decryptString.
	 */
	static
	{
		initStaticKeys();
	}

	// <editor-fold defaultstate="collapsed" desc="GENERATED">
	private static char xorKeyChar;
	private static long xorKeyLong;
	private static int xorKeyInt;

	// Decodes an obfuscated string and stores the result in dc[0]
	private static void decryptString(String initV, String hash, int tid, char xorKeyChar0,
	                                  String key, Object[] dc)
	{
		// key and initV must be non-null and at least four chars long: the loop indexes positions
		// 0 to 3, and a null array makes clone throw NullPointerException.
		char[] ciphText;
		char[] initState1;
		char[] initState2;

		if(key != null)
			initState2=key.toCharArray();
		else
			initState2=null;
		
		if(hash != null)
			ciphText=hash.toCharArray();
		else
			ciphText=null;

		if(initV != null)
			initState1=initV.toCharArray();
		else 
			initState1=null;

		char[] plaintxt2;
		// StringCipher.counter and StringCipher.lastChar are shared static fields, so the whole
		// loop holds StringCipher.lock to stop concurrent callers from overwriting each other's
		// state.
		synchronized (StringCipher.lock)
		{
			char[] state1= initState2.clone();
			char[] state2= initState1.clone();

			state1[0]^= xorKeyChar0;

			state2[2]+= (char)tid;

			int out2DataLength=ciphText.length;
			plaintxt2=new char[out2DataLength];

			// Step i uses positions i%4, (i+2)%4 and (i+3)%4, so i=0 gives 0, 2 and 3 and i=1
			// gives 1, 3 and 0, rotating through the four-slot state.
			for(StringCipher.counter=0;StringCipher.counter<out2DataLength;StringCipher.counter++)
			{
				final int index1 = StringCipher.counter % 4;
				final int index2 = (StringCipher.counter +2) % 4;
				final int index3 = (StringCipher.counter +3) % 4;

				// The chars widen to int, and the largest sum, 65535 + 65535*32718 =
				// 2,144,238,665, is still below Integer.MAX_VALUE, so nothing overflows before the
				// modulo.
				StringCipher.lastChar = (char)((state2[index2] + state1[index1] * 32718)% 65535);

				// Keeps the quotient of a similar sum by 65535 as a carry that later steps read.
				state2[index3] = (char)((state2[index2] + state1[index3] * 32718)/65535);

				state1[index3] = StringCipher.lastChar;

				// The char cast keeps only the low 16 bits of the XOR with the long and int keys,
				// and the output has the same length as the input.
				plaintxt2[StringCipher.counter] = (char)(ciphText[StringCipher.counter]
						^ state1[index3]
						^ xorKeyLong
						^ xorKeyInt
						^ xorKeyChar);
			}
		}
		String localPlainText = new String (plaintxt2);

		dc[0] = localPlainText;
	}

	/**
	 * Must run before any decryptString call; the static initializer makes sure of this.
	 */
	static void initStaticKeys()
    {
	    ClientLicenseInformation.xorKeyInt = -677806620;
	    ClientLicenseInformation.xorKeyChar = '\0';
	    ClientLicenseInformation.xorKeyLong = 0L;
    }
	// </editor-fold>

}
