package com.evberel.signonphone.data;

import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to or from the USB accessory: the local protocol's frame (message id, accessory
 * type, payload length, little endian) around an accessory data payload.
 */
public class SOPAccessoryContent extends SOPLocalContent
{
	public SOPAccessoryContent(int msgId, SOPAccessoryType type, byte[] bytes)
	{
		super(msgId, type, bytes);
	}

	public SOPAccessoryContent(int msgId, SOPAccessoryType type, AbstractAccessoryData accessoryData) throws JSONException
	{
		super(msgId, type, accessoryData.toByteArray());
	}

	/**
	 * The payload parsed by its type. Null for an encrypted signature packet, which only this
	 * device sends.
	 */
	public AbstractAccessoryData toAccessoryData() throws JSONException
	{
		JSONObject json = AbstractAccessoryData.parsePayload(getBytes());
		switch ((SOPAccessoryType) getType())
		{
			case DeviceInformationAccessoryData:
				return new DeviceInformationAccessoryData(json);
			case SignatureTaskAccessoryData:
				return new SignatureTaskAccessoryData(json);
			case ExchangeEncryptionPublicKeyAccessoryData:
				return new ExchangeEncryptionPublicKeyAccessoryData(json);
			case ClickableAreaClickedAccessoryData:
				return new ClickableAreaClickedAccessoryData(json);
			default:
				return null;
		}
	}
}
