package com.evberel.signonphone.local;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.ISOPType;
import com.evberel.signonphone.data.SOPLocalContent;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base of the local SignOnPhone links (LAN, Bluetooth, USB accessory): the list of servers found so
 * far, the connection state, the bytes of a frame not yet complete, and the framed writing of a
 * message to the link's output stream.
 *
 * @param <TContent> the message class of the link
 * @param <TType> the message type enumeration of the link
 */
public abstract class SOPLocalCommunication<TContent extends SOPLocalContent, TType extends ISOPType>
{
	protected static String DEBUG_TAG = "SOPLocalCommunication";

	/** Servers found by any local link, shown by the desktop screen. */
	public static List<SOPServerIdentifier> sServerIdentifiers = null;

	/** Received bytes that do not yet form a complete frame. */
	protected static byte[] sByteBuffer = null;

	/** Set while a setSignTask exchange runs; other reads stop early meanwhile. */
	protected static boolean sSetSignTaskPending = false;

	private static int sMsgId = 0;

	protected volatile boolean mConnected = false;
	protected volatile boolean mStopConnecting = false;

	/** The message written last: its answer is matched against it. */
	protected TContent mCurrentContent;

	public abstract void findServers();

	public abstract void connect(SOPServerIdentifier serverIdentifier);

	public abstract void disconnect();

	public abstract void removeAll();

	protected abstract void resetSetup();

	protected abstract void socketDidDisconnect();

	protected abstract InputStream getInputStream() throws IOException;

	protected abstract OutputStream getOutputStream() throws IOException;

	protected abstract void logNetworkMessage(String message, TType type);

	public boolean isConnected()
	{
		return mConnected;
	}

	/** Asks a running connect loop to stop (or allows connecting again). */
	public void setStopConnecting(boolean stopConnecting)
	{
		mStopConnecting = stopConnecting;
	}

	protected static synchronized int nextMsgId()
	{
		return ++sMsgId;
	}

	/**
	 * Writes the message as one frame. False if the link has no output stream or writing failed.
	 */
	@SuppressWarnings("unchecked")
	protected boolean internalWriteContent(TContent content)
	{
		if (content == null)
			return false;
		try
		{
			OutputStream outputStream = getOutputStream();
			if (outputStream == null)
				return false;
			mCurrentContent = content;
			logNetworkMessage(Thread.currentThread().getName() + ": writeData", (TType) content.getType());
			outputStream.write(content.toByteArray());
			outputStream.flush();
			return true;
		}
		catch (Exception e)
		{
			SIGNificantLog.w(DEBUG_TAG, "write failed", e);
			return false;
		}
	}

	protected static byte[] subArray(byte[] source, int offset, int length)
	{
		byte[] result = new byte[length];
		System.arraycopy(source, offset, result, 0, length);
		return result;
	}
}
