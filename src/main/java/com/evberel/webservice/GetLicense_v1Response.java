/*
 * A ksoap2 response holding the license as a single byte array at index 0, named
 * GetLicense_v1Result and typed as base64 so ksoap2 converts it to and from base64 text. Both
 * getPropertyInfo variants give the same description, and setProperty expects the already decoded
 * byte[].
 */
package com.evberel.webservice;

import com.evberel.webservice.result.AbstractWebServiceResult;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class GetLicense_v1Response extends AbstractWebServiceResult implements
		KvmSerializable
{
	public static final String XmlNameGetLicense_v1Result = "GetLicense_v1Result";

	private byte[] licenseResult;

	public byte[] getGetLicense_v1Result()
	{
		return this.licenseResult;
	}

	public void setGetLicense_v1Result(byte[] licenseResult)
	{
		this.licenseResult = licenseResult;
	}

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return this.licenseResult;
		default:
			break;
		}

		// Other indices return null; getPropertyCount limits ksoap2 to index 0.
		return null;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable table,
			PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			info.type = MarshalBase64.BYTE_ARRAY_CLASS;
			info.name = XmlNameGetLicense_v1Result;
			break;
		default:
			break;
		}
	}

    public void getPropertyInfo(int index, PropertyInfo info)
    {
        switch (index)
        {
            case 0:
                info.type = MarshalBase64.BYTE_ARRAY_CLASS;
                info.name = XmlNameGetLicense_v1Result;
                break;
            default:
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        switch (index)
        {
            case 0:
                // Any value other than a byte[] throws ClassCastException here.
                this.licenseResult = (byte[]) value;
                break;
            default:
                break;
        }
    }

	@Override
	public int getPropertyCount()
	{
		return 1;
	}

}
