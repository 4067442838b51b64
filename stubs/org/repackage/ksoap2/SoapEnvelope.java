// Stand-in for org.repackage.ksoap2.SoapEnvelope (the package-renamed ksoap2-android SOAP client,
// not served): a SOAP 1.1 or 1.2 envelope with optional header elements (kdom) and a body. Writing
// and reading of the body is done by SoapSerializationEnvelope.
package org.repackage.ksoap2;

import java.io.IOException;

import org.repackage.kxml2.kdom.Element;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public Object bodyIn;
    public Object bodyOut;
    public Element[] headerOut;
    public String xsd = XSD;
    public String xsi = XSI;
    /** SOAP version, VER11 or VER12; any other number is sent as SOAP 1.1. */
    public final int version;
    /** Namespace of the envelope elements for the version. */
    public final String env;

    protected SoapEnvelope(int version) {
        this.version = version;
        this.env = version >= VER12 ? ENV12 : ENV11;
    }

    /** Writes the whole envelope. */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", env);
        writer.setPrefix("xsi", xsi);
        writer.setPrefix("xsd", xsd);
        writer.startTag(env, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            writer.startTag(env, "Header");
            for (Element element : headerOut) {
                if (element != null) {
                    element.write(writer);
                }
            }
            writer.endTag(env, "Header");
        }
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /** Reads a whole envelope; the parser must process namespaces and stand before the root. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Envelope");
            if (!ENV11.equals(parser.getNamespace()) && !ENV12.equals(parser.getNamespace())) {
                throw new XmlPullParserException("not a SOAP envelope: " + parser.getNamespace());
            }
            String envNamespace = parser.getNamespace();
            parser.nextTag();
            if ("Header".equals(parser.getName()) && envNamespace.equals(parser.getNamespace())) {
                skip(parser);
                parser.nextTag();
            }
            parser.require(XmlPullParser.START_TAG, envNamespace, "Body");
            parseBody(parser, envNamespace);
            parser.require(XmlPullParser.END_TAG, envNamespace, "Body");
        } catch (XmlPullParserException e) {
            throw e;
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlPullParserException(e.getMessage(), parser, e);
        }
    }

    /** Skips the element the parser stands on, leaving it on its END_TAG. */
    protected static void skip(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new org.xmlpull.v1.XmlPullParserException("unexpected end of document");
            }
        }
    }

    /** Writes the content of the Body element. */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /**
     * Reads the content of the Body element the parser stands on and sets bodyIn; leaves the
     * parser on the Body's END_TAG.
     */
    protected abstract void parseBody(XmlPullParser parser, String envNamespace)
            throws IOException, org.xmlpull.v1.XmlPullParserException;
}
