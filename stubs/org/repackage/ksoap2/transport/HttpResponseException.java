// Stand-in for org.repackage.ksoap2.transport.HttpResponseException (the package-renamed
// ksoap2-android SOAP client, not served): an HTTP answer that was neither a success nor a SOAP
// fault, with its status code and headers (e.g. the Location of a redirect).
package org.repackage.ksoap2.transport;

import java.io.IOException;
import java.util.List;

import org.repackage.ksoap2.HeaderProperty;

public class HttpResponseException extends IOException {

    private final int statusCode;
    private final List<HeaderProperty> responseHeaders;

    public HttpResponseException(String message, int statusCode, List<HeaderProperty> responseHeaders) {
        super(message);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<HeaderProperty> getResponseHeaders() {
        return responseHeaders;
    }
}
