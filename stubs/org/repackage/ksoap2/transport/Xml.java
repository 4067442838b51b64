// Part of the stand-in for the package-renamed ksoap2-android SOAP client (not served): the XML
// reader and writer it hands its parsing and writing to are kXML2's (net.sf.kxml:kxml2), seen
// through the renamed org.repackage.xmlpull.v1 interfaces.
package org.repackage.ksoap2.transport;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;

final class Xml {

    private Xml() {
    }

    static final class Parser extends KXmlParser implements org.repackage.xmlpull.v1.XmlPullParser {
    }

    static final class Serializer extends KXmlSerializer implements org.repackage.xmlpull.v1.XmlSerializer {
    }
}
