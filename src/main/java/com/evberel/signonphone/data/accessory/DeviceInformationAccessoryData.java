package com.evberel.signonphone.data.accessory;

import com.evberel.signature.DeviceInformation;

import org.jdom2.output.XMLOutputter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signing device's description. The accessory asks for it with an empty payload; the answer
 * carries the DeviceInformation XML: {"DeviceInformationXml": string}.
 */
public class DeviceInformationAccessoryData extends AbstractAccessoryData {
    private static final String DEVICE_INFORMATION_XML_KEY = "DeviceInformationXml";

    /** Null in a request. */
    public final DeviceInformation mDeviceInformation;

    public DeviceInformationAccessoryData(DeviceInformation deviceInformation) {
        mDeviceInformation = deviceInformation;
    }

    public DeviceInformationAccessoryData(JSONObject json) {
        String xml = json.optString(DEVICE_INFORMATION_XML_KEY, "");
        mDeviceInformation = xml.isEmpty() ? null : DeviceInformation.FromXmlString(xml);
    }

    @Override
    protected JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if (mDeviceInformation != null) {
            json.put(DEVICE_INFORMATION_XML_KEY, new XMLOutputter().outputString(mDeviceInformation.toJDomDocument()));
        }
        return json;
    }
}
