// Stand-in for org.repackage.ksoap2.serialization.Marshal (the package-renamed ksoap2-android SOAP
// client, not served): reads and writes the values of one mapped type, registered with an envelope.
package org.repackage.ksoap2.serialization;

import java.io.IOException;

import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public interface Marshal {

    /** Reads the value of the element the parser stands on (START_TAG). */
    Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException;

    /** Writes the content of the element already opened for the value. */
    void writeInstance(XmlSerializer writer, Object instance) throws IOException;

    void register(SoapSerializationEnvelope envelope);
}
