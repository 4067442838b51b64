/*
 * A string-to-string map that passes between Android components as a Parcelable and converts to
 * and from a JDOM element. In XML each entry is an Information child of an AdditionalInformation
 * element, with the key in the key attribute and the value as text. In a Parcel it is a count
 * followed by alternating keys and values.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class AdditionalInformation extends HashMap<String, String> implements Parcelable
{
    public static final String XmlRoot = "AdditionalInformation";
    private static final String XmlNameInformation = "Information";
    private static final String XmlNameKey = "key";

    public static final Creator<AdditionalInformation> CREATOR = new Creator<AdditionalInformation>()
    {
        public AdditionalInformation createFromParcel(Parcel p) { return new AdditionalInformation(p); }
        public AdditionalInformation[] newArray(int size)       { return new AdditionalInformation[size]; }
    };

    public AdditionalInformation() {}

    private AdditionalInformation(Parcel p)
    {
        // the written count is twice the number of entries (key and value each)
        final int count = p.readInt();
        // The count covers keys and values together: a count of 6 loops i = 0, 2, 4 and restores 3
        // entries. The reading order must match writeToParcel.
        for (int i = 0; i < count; i += 2)
            put(p.readString(), p.readString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        final Set<Map.Entry<String, String>> entries = this.entrySet();
        // Shifting left by one doubles the entry count, so 3 entries write 6, and the constructor
        // steps by 2 to undo this.
        out.writeInt(entries != null ? entries.size() << 1 : 0);

        if (entries != null)
        {
            for (Map.Entry<String, String> entry : entries)
            {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
        }
    }

    public static AdditionalInformation FromXmlElement(Element additionalInformationElement)
    {
        final AdditionalInformation addtionalInformations = new AdditionalInformation();
        // A null element yields an empty map rather than an error.
        if (additionalInformationElement != null)
        {
            final List<Element> additionalInformationList = additionalInformationElement.getChildren(XmlNameInformation);
            if (additionalInformationList != null)
            {
                Element additionalInfoElement;
                for (int i = 0; i < additionalInformationList.size(); i++)
                {
                    additionalInfoElement = additionalInformationList.get(i);
                    // A repeated key keeps its last value, and an Information element without a
                    // key attribute is stored under a null key, which HashMap accepts.
                    addtionalInformations.put(additionalInfoElement.getAttributeValue(XmlNameKey), additionalInfoElement.getValue());
                }
            }
        }

        return addtionalInformations;
    }

    public Element toJdomElement()
    {
        Element returnElement = new Element(XmlRoot);
		
		final Set<Map.Entry<String, String>> entries = this.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {	
			Element currentElement = new Element(XmlNameInformation);
			currentElement.addContent(entry.getValue());
			currentElement.setAttribute(new Attribute(XmlNameKey, entry.getKey()));
			
			returnElement.addContent(currentElement);
		}
		
		return returnElement;
    }
}
