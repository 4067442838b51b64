// Stand-in for the package-renamed copy of the XmlPull v1 API (org.repackage.xmlpull.v1). The
// renamed exception extends the platform's org.xmlpull.v1.XmlPullParserException, so code that
// catches either name sees the errors of the SOAP client.
package org.repackage.xmlpull.v1;

public class XmlPullParserException extends org.xmlpull.v1.XmlPullParserException {

    public XmlPullParserException(String message) {
        super(message);
    }

    public XmlPullParserException(String message, org.xmlpull.v1.XmlPullParser parser, Throwable chain) {
        super(message, parser, chain);
    }
}
