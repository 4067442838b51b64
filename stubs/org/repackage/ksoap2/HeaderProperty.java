// Stand-in for org.repackage.ksoap2.HeaderProperty (the package-renamed ksoap2-android SOAP client,
// not served): one HTTP header, sent with a request or received with an answer.
package org.repackage.ksoap2;

public class HeaderProperty {

    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
