/*
 * Maps each kind of accessory data packet to a fixed integer code and back; fromValue scans all
 * constants and returns null for a code that no constant carries.
 */
package com.evberel.signonphone;

/**
 * The type used to distinguish between accessory data packets.
 *
 */
public enum SOPAccessoryType implements ISOPType
{
	DeviceInformationAccessoryData(0),
	SignatureTaskAccessoryData(1),
	ExchangeEncryptionPublicKeyAccessoryData(2),
	EncryptedSignaturePacketAccessoryData(3),
	ClickableAreaClickedAccessoryData(4);
	
	private final int mValue;
	
	private SOPAccessoryType(int value)
	{
		mValue = value;
	}
	
	@Override
	public final int getValue()
	{
		return mValue;
	}
	
	public static SOPAccessoryType fromValue(int value) 
	{
	    for (SOPAccessoryType p : values()) 
	    {
	        if (p.mValue == value)
	        	return p;
	    }
	    return null;
	}
}
