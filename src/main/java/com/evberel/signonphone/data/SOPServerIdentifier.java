package com.evberel.signonphone.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbAccessory;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the SignOnPhone server list: a desktop client reached over WLAN (host address and
 * TCP port), a Bluetooth device (paired or only found), a USB accessory, or a header row of the
 * list (HeaderType).
 *
 * A WLAN server announces itself by a UDP multicast text or a DNS-SD service name of the form
 * "name:port"; a service type appended to it ("_sop._tcp.") is dropped. Only a text with a name and
 * a port between 1 and 65535 gives a valid identifier.
 */
public class SOPServerIdentifier implements Parcelable, Comparable<SOPServerIdentifier>
{
	public enum ServerIdentifierType
	{
		WLAN, BluetoothFound, BluetoothPaired, Accessory, Header
	}

	public enum HeaderType
	{
		StartBluetooth, PairedDevice, FoundDevices
	}

	private static final String SOP_SERVICE_TYPE = "_sop._tcp";

	private ServerIdentifierType mType;
	public HeaderType mHeaderType;
	public BluetoothDevice mBluetoothDevice;
	public UsbAccessory mAccessory;
	public boolean mValidServiceIdentifier;
	private String mHostName;
	private String mService;
	private String mDisplayName;

	/** A header row of the server list. */
	public SOPServerIdentifier(HeaderType headerType)
	{
		mType = ServerIdentifierType.Header;
		mHeaderType = headerType;
		mDisplayName = headerType != null ? headerType.name() : "";
		mValidServiceIdentifier = headerType != null;
	}

	/** A Bluetooth device, paired (bonded) or only found by a scan; valid if it has a name. */
	@SuppressLint("MissingPermission")
	public SOPServerIdentifier(BluetoothDevice device, boolean paired)
	{
		mType = paired ? ServerIdentifierType.BluetoothPaired : ServerIdentifierType.BluetoothFound;
		mBluetoothDevice = device;
		if (device != null)
		{
			mHostName = device.getAddress();
			String name = null;
			try
			{
				name = device.getName();
			}
			catch (SecurityException e)
			{
				// BLUETOOTH_CONNECT not granted: the address is shown instead
			}
			mDisplayName = (name != null && name.length() != 0) ? name : mHostName;
			mValidServiceIdentifier = name != null && name.length() != 0;
		}
	}

	/** A WLAN server: its address and the text it announced itself with ("name:port"). */
	public SOPServerIdentifier(String hostAddress, String announcement)
	{
		mType = ServerIdentifierType.WLAN;
		mHostName = hostAddress;
		if (announcement == null)
			return;
		String text = announcement.trim();
		int typeIndex = text.indexOf(SOP_SERVICE_TYPE);
		if (typeIndex >= 0)
		{
			text = text.substring(0, typeIndex);
			while (text.endsWith("."))
				text = text.substring(0, text.length() - 1);
		}
		int colon = text.lastIndexOf(':');
		if (colon <= 0)
			return;
		mDisplayName = text.substring(0, colon).trim();
		mService = text.substring(colon + 1).trim();
		try
		{
			int port = Integer.parseInt(mService);
			mValidServiceIdentifier = hostAddress != null && hostAddress.length() != 0
					&& mDisplayName.length() != 0 && port > 0 && port <= 65535;
		}
		catch (NumberFormatException e)
		{
			mValidServiceIdentifier = false;
		}
	}

	/** A USB accessory the device is attached to. */
	public SOPServerIdentifier(UsbAccessory accessory)
	{
		mType = ServerIdentifierType.Accessory;
		mAccessory = accessory;
		if (accessory != null)
		{
			mHostName = accessory.getManufacturer();
			mService = accessory.getSerial();
			mDisplayName = accessory.getDescription() != null ? accessory.getDescription() : accessory.getModel();
			mValidServiceIdentifier = true;
		}
	}

	public ServerIdentifierType getType()
	{
		return mType;
	}

	public String getDisplayName()
	{
		return mDisplayName != null ? mDisplayName : (mHostName != null ? mHostName : "");
	}

	/** The host address (WLAN), device address (Bluetooth) or manufacturer (accessory). */
	public String getHostName()
	{
		return mHostName;
	}

	/** The TCP port (WLAN) or serial number (accessory). */
	public String getService()
	{
		return mService;
	}

	private String key()
	{
		switch (mType)
		{
			case Header:
				return String.valueOf(mHeaderType);
			case BluetoothFound:
			case BluetoothPaired:
				return mHostName;
			case Accessory:
				return mHostName + "|" + (mAccessory != null ? mAccessory.getModel() : null) + "|" + mService;
			default:
				return mHostName + ":" + mService;
		}
	}

	/**
	 * Two entries are the same server when kind and address agree: a found and a paired entry of one
	 * Bluetooth device are the same device.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof SOPServerIdentifier))
			return false;
		SOPServerIdentifier other = (SOPServerIdentifier) o;
		boolean bothBluetooth = (mType == ServerIdentifierType.BluetoothFound || mType == ServerIdentifierType.BluetoothPaired)
				&& (other.mType == ServerIdentifierType.BluetoothFound || other.mType == ServerIdentifierType.BluetoothPaired);
		if (!bothBluetooth && mType != other.mType)
			return false;
		String k = key();
		return k != null ? k.equals(other.key()) : other.key() == null;
	}

	@Override
	public int hashCode()
	{
		String k = key();
		return k != null ? k.hashCode() : 0;
	}

	@Override
	public int compareTo(SOPServerIdentifier another)
	{
		return getDisplayName().compareToIgnoreCase(another.getDisplayName());
	}

	@Override
	public String toString()
	{
		return getDisplayName();
	}

	// region Parcelable
	protected SOPServerIdentifier(Parcel in)
	{
		mType = ServerIdentifierType.values()[in.readInt()];
		int header = in.readInt();
		mHeaderType = header >= 0 ? HeaderType.values()[header] : null;
		mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		mAccessory = in.readParcelable(UsbAccessory.class.getClassLoader());
		mValidServiceIdentifier = in.readInt() != 0;
		mHostName = in.readString();
		mService = in.readString();
		mDisplayName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mType.ordinal());
		dest.writeInt(mHeaderType != null ? mHeaderType.ordinal() : -1);
		dest.writeParcelable(mBluetoothDevice, flags);
		dest.writeParcelable(mAccessory, flags);
		dest.writeInt(mValidServiceIdentifier ? 1 : 0);
		dest.writeString(mHostName);
		dest.writeString(mService);
		dest.writeString(mDisplayName);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<SOPServerIdentifier> CREATOR = new Creator<SOPServerIdentifier>()
	{
		@Override
		public SOPServerIdentifier createFromParcel(Parcel in)
		{
			return new SOPServerIdentifier(in);
		}

		@Override
		public SOPServerIdentifier[] newArray(int size)
		{
			return new SOPServerIdentifier[size];
		}
	};
	// endregion
}
