// Stand-in for org.repackage.ksoap2.serialization.MarshalBase64 (the package-renamed ksoap2-android
// SOAP client, not served): byte arrays as xsd:base64Binary text.
package org.repackage.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

/**
 * Registering maps byte[] to base64Binary in the envelope's xsd namespace, so writing and reading
 * byte arrays both go through this marshal.
 */
public class MarshalBase64 implements Marshal {

    public static final Class BYTE_ARRAY_CLASS = byte[].class;

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        try {
            return Base64.decode(parser.nextText());
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlPullParserException(e.getMessage(), parser, e);
        } catch (IllegalArgumentException e) {
            throw new XmlPullParserException("invalid base64 in " + name, parser, e);
        }
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(Base64.encode((byte[]) instance));
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "base64Binary", BYTE_ARRAY_CLASS, this);
    }
}
