// Stand-in for org.repackage.ksoap2.transport.Transport (the package-renamed ksoap2-android SOAP
// client, not served): sends a SOAP envelope to the service URL and reads the answer back into the
// envelope. Subclasses do the HTTP part; this class turns envelopes into request bytes and answer
// bytes into the envelope's bodyIn.
package org.repackage.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

public abstract class Transport {

    /** When set, requestDump and responseDump keep the text of the last exchange. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    protected String url;
    protected final int timeout;

    protected Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public List call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, null);
    }

    /**
     * Sends the envelope with the SOAP action and the extra HTTP headers; returns the answer's
     * HTTP headers.
     */
    public abstract List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException;

    /** Drops any connection state kept between calls. */
    public void reset() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The envelope as UTF-8 XML. */
    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Xml.Serializer writer = new Xml.Serializer();
        writer.setOutput(out, "UTF-8");
        writer.startDocument("UTF-8", null);
        envelope.write(writer);
        writer.endDocument();
        writer.flush();
        byte[] data = out.toByteArray();
        requestDump = debug ? new String(data, StandardCharsets.UTF_8) : null;
        return data;
    }

    /** Reads the answer into the envelope. */
    protected void parseResponse(SoapEnvelope envelope, byte[] response) throws IOException, XmlPullParserException {
        responseDump = debug ? new String(response, StandardCharsets.UTF_8) : null;
        Xml.Parser parser = new Xml.Parser();
        try {
            parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(response), null);
        } catch (XmlPullParserException e) {
            throw e;
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new XmlPullParserException(e.getMessage(), parser, e);
        }
        envelope.parse(parser);
    }

    /** The SOAP version's content type, with the action for SOAP 1.2. */
    protected static String contentType(SoapEnvelope envelope, String soapAction) {
        if (envelope.version >= SoapEnvelope.VER12) {
            return "application/soap+xml;charset=utf-8" + (soapAction == null ? "" : ";action=\"" + soapAction + "\"");
        }
        return "text/xml;charset=utf-8";
    }

    /** Whether an answer with this status and content type carries a SOAP envelope to read. */
    protected static boolean isSoapAnswer(int status, String contentType, byte[] body) {
        if (body.length == 0) {
            return false;
        }
        if (status == 200 || status == 202) {
            return true;
        }
        return status == 500 && contentType != null && contentType.contains("xml");
    }
}
