// Stand-in for org.repackage.ksoap2.SoapFault (the package-renamed ksoap2-android SOAP client, not
// served): a SOAP 1.1 or 1.2 fault read from an answer's body; the envelope puts it in bodyIn.
// The detail element's content is kept as a kdom node tree.
package org.repackage.ksoap2;

import java.io.IOException;

import org.repackage.kxml2.kdom.Node;

public class SoapFault extends IOException {

    public String faultstring;
    public String faultactor;
    public Node detail;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultstring: '" + faultstring + "' faultactor: '" + faultactor
                + "' detail: " + detail;
    }
}
