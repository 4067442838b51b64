// Stand-in for the package-renamed copy of the XmlPull v1 API (org.repackage.xmlpull.v1) that the
// SOAP client of the app was built with. The renamed type is the plain XmlPull parser interface,
// so it simply extends the platform's org.xmlpull.v1.XmlPullParser.
package org.repackage.xmlpull.v1;

public interface XmlPullParser extends org.xmlpull.v1.XmlPullParser {
}
