package com.evberel.signonphone.data;

import com.evberel.signonphone.ISOPType;
import com.evberel.signonphone.SOPMethodType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One message of the SignOnPhone local protocols. On the wire it is a 12-byte little-endian header
 * (message id, type, payload length) followed by the payload.
 */
public class SOPLocalContent
{
	public static final int HEADER_SIZE = 12;

	private final int mMsgId;
	private final ISOPType mType;
	private final byte[] mBytes;

	public SOPLocalContent(int msgId, ISOPType type, byte[] bytes)
	{
		mMsgId = msgId;
		mType = type;
		mBytes = bytes != null ? bytes : new byte[0];
	}

	/** A received socket frame: the type number is one of SOPMethodType (null if unknown). */
	public SOPLocalContent(int msgId, int type, byte[] bytes)
	{
		this(msgId, SOPMethodType.fromValue(type), bytes);
	}

	public int getMsgId()
	{
		return mMsgId;
	}

	public ISOPType getType()
	{
		return mType;
	}

	public byte[] getBytes()
	{
		return mBytes;
	}

	/** The whole frame as written to the stream. */
	public byte[] toByteArray()
	{
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + mBytes.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mMsgId);
		buffer.putInt(mType != null ? mType.getValue() : -1);
		buffer.putInt(mBytes.length);
		buffer.put(mBytes);
		return buffer.array();
	}
}
