package com.evberel.signonphone;

/**
 * The methods of the SignOnPhone socket protocol (LAN and Bluetooth). The number goes into the type
 * field of the 12-byte frame header; every answer of the desktop client comes as MethodResult.
 */
public enum SOPMethodType implements ISOPType
{
	MethodAuthenticate(0),
	MethodDisconnect(1),
	MethodGetTask(2),
	MethodSetResult(3),
	MethodCancel(4),
	MethodResult(5);

	private final int mValue;

	private SOPMethodType(int value)
	{
		mValue = value;
	}

	@Override
	public final int getValue()
	{
		return mValue;
	}

	public static SOPMethodType fromValue(int value)
	{
		for (SOPMethodType p : values())
		{
			if (p.mValue == value)
				return p;
		}
		return null;
	}
}
