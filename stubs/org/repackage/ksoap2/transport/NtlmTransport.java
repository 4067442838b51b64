// Stand-in for org.repackage.ksoap2.transport.NtlmTransport (the package-renamed ksoap2-android
// "extra-ntlm" transport, not served): the SOAP envelope as an HTTP POST through Apache HttpClient
// (httpclient 4.5), which answers the server's NTLM challenge with the credentials given. The
// client and its context are kept between calls, since NTLM authenticates a connection; reset()
// drops them. Answers are handled as by HttpTransportSE.
package org.repackage.ksoap2.transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class NtlmTransport extends Transport {

    private NTCredentials credentials;
    private CloseableHttpClient client;
    private HttpClientContext context;

    public NtlmTransport(String url, int timeout) {
        super(url, timeout);
    }

    public void setCredentials(String user, String password, String domain, String workstation) {
        credentials = new NTCredentials(user, password, workstation, domain);
        reset();
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException {
        byte[] request = createRequestData(envelope);
        if (client == null) {
            CredentialsProvider provider = new BasicCredentialsProvider();
            if (credentials != null) {
                provider.setCredentials(AuthScope.ANY, credentials);
            }
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(timeout)
                    .setSocketTimeout(timeout)
                    .setRedirectsEnabled(false)
                    .setTargetPreferredAuthSchemes(Collections.singletonList(AuthSchemes.NTLM))
                    .build();
            client = HttpClients.custom()
                    .setDefaultCredentialsProvider(provider)
                    .setDefaultRequestConfig(config)
                    .build();
            context = HttpClientContext.create();
        }
        HttpPost post = new HttpPost(url);
        // This stub sends a User-Agent text of its own, while the ksoap2-android HTTP transports
        // send a User-Agent that names ksoap2-android.
        post.setHeader("User-Agent", "ksoap2-stand-in");
        if (envelope.version < SoapEnvelope.VER12) {
            post.setHeader("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        }
        if (headers != null) {
            for (Object header : headers) {
                HeaderProperty property = (HeaderProperty) header;
                if (property != null && property.getKey() != null && property.getValue() != null) {
                    post.setHeader(property.getKey(), property.getValue());
                }
            }
        }
        ByteArrayEntity entity = new ByteArrayEntity(request);
        entity.setContentType(contentType(envelope, soapAction));
        post.setEntity(entity);

        CloseableHttpResponse response = client.execute(post, context);
        try {
            int status = response.getStatusLine().getStatusCode();
            List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
            for (Header header : response.getAllHeaders()) {
                responseHeaders.add(new HeaderProperty(header.getName(), header.getValue()));
            }
            HttpEntity answer = response.getEntity();
            byte[] body = answer == null ? new byte[0] : EntityUtils.toByteArray(answer);
            String contentType = answer == null || answer.getContentType() == null ? null : answer.getContentType().getValue();
            if (isSoapAnswer(status, contentType, body)) {
                parseResponse(envelope, body);
            } else if (status != 200 && status != 202) {
                responseDump = debug ? new String(body, "UTF-8") : null;
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, responseHeaders);
            }
            return responseHeaders;
        } finally {
            response.close();
        }
    }

    @Override
    public void reset() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                // the connections are dropped either way
            }
        }
        client = null;
        context = null;
    }
}
