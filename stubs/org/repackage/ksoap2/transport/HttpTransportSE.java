// Stand-in for org.repackage.ksoap2.transport.HttpTransportSE (the package-renamed ksoap2-android
// SOAP client, not served): the SOAP envelope as an HTTP POST over HttpURLConnection, with the
// SOAP action (SOAPAction header for SOAP 1.1, content-type parameter for 1.2), the given extra
// headers and the timeout for connecting and reading. A 200/202 answer, or a 500 answer carrying
// XML (a SOAP fault), is read into the envelope; any other status, redirects included, is thrown
// as HttpResponseException with the answer's headers.
package org.repackage.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Call builds the request bytes before opening the connection, sends them with a fixed length,
 * collects the answer's headers before reading its body, and disconnects the connection whether
 * the call succeeds or throws.
 */
public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException {
        byte[] request = createRequestData(envelope);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // This User-Agent value differs from the one ksoap2-android sends, which names that
            // library.
            connection.setRequestProperty("User-Agent", "ksoap2-stand-in");
            connection.setRequestProperty("Content-Type", contentType(envelope, soapAction));
            if (envelope.version < SoapEnvelope.VER12) {
                connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            }
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (headers != null) {
                for (Object header : headers) {
                    HeaderProperty property = (HeaderProperty) header;
                    if (property != null && property.getKey() != null && property.getValue() != null) {
                        connection.setRequestProperty(property.getKey(), property.getValue());
                    }
                }
            }
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() == null) {
                    continue;
                }
                for (String value : field.getValue()) {
                    responseHeaders.add(new HeaderProperty(field.getKey(), value));
                }
            }
            byte[] body = readBody(connection, status);
            if (isSoapAnswer(status, connection.getContentType(), body)) {
                parseResponse(envelope, body);
            } else if (status != 200 && status != 202) {
                responseDump = debug ? new String(body, "UTF-8") : null;
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, responseHeaders);
            }
            return responseHeaders;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readBody(HttpURLConnection connection, int status) throws IOException {
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return new byte[0];
        }
        try {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
