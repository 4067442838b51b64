// Stand-in for org.repackage.ksoap2.serialization.SoapPrimitive (the package-renamed ksoap2-android
// SOAP client, not served): the text of a simple element of a SOAP answer.
package org.repackage.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
