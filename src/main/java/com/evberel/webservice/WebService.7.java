package com.evberel.webservice;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature_sdk.R;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.SSLException;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpResponseException;
import org.repackage.ksoap2.transport.NtlmTransport;
import org.repackage.ksoap2.transport.Transport;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class WebService {
    private static int callStateLow;
    private static int callStateHigh;
    private static int timeout;
    private static int callCounter;
    private String serviceUrl;
    protected String METHOD_NAME;
    protected String NAMESPACE;
    protected String SOAP_ACTION;
    private SoapEnvelopeHeader securityHeader;
    private String customQueryParams;
    private ArrayList<HeaderProperty> headerProperties;

    protected SoapEnvelope performWebServiceCall_SoapEnvelope(SoapObject soapObject, String methodName, String mappingName, String envelopeName, Class<KvmSerializable> cls, boolean debug, int soapVersionNumber) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        try {
            SIGNificantLog.d("WebService, performWebServiceCall " + this.METHOD_NAME);
            byte value = 15;
            // The reachability check runs only when the check-internet resource flag is set;
            // otherwise the call goes straight to the transport and any network failure surfaces
            // from there.
            if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection)) {
                value = 65;
            }
            if (value != 15 && !Network.isNetworkAvailable()) {
                SIGNificantLog.d("No connection to the internet is given!");
                throw new NoInternetException("Device has no internet connection.");
            }
            int callTimeout = timeout;
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(soapVersionNumber);
            soapSerializationEnvelope.setAddAdornments(false);
            // Extra query parameters are joined with '&' when the URL already has a query part,
            // otherwise with '?'. The result is written back into serviceUrl, so the transport and
            // the log below both see the extended URL.
            if (this.customQueryParams != null) {
                int queryState = callCounter + 23;
                callStateLow = queryState % 128;
                if (queryState % 2 != 0) {
                    this.serviceUrl.contains("?");
                    throw null;
                }
                if (this.serviceUrl.contains("?")) {
                    this.serviceUrl += "&" + this.customQueryParams;
                } else {
                    this.serviceUrl += "?" + this.customQueryParams;
                }
            }
            Transport transport = getTransport(this.serviceUrl, callTimeout, this.headerProperties);
            // dotNet and implicitTypes shape the request for a .NET SOAP service: no encoding
            // style is declared and no xsi:type attributes are written.
            soapSerializationEnvelope.dotNet = true;
            soapSerializationEnvelope.implicitTypes = true;
            soapSerializationEnvelope.setOutputSoapObject(soapObject);
            // GetLicense_v1 is recognised by comparing the method name with the enum constant's
            // string form. This flag also decides later whether the session bookkeeping and the
            // SoapFault check are skipped.
            boolean equals = methodName.equals(WebServiceCall.GetLicense_v1.toString());
            if (equals) {
                soapSerializationEnvelope.addMapping(this.NAMESPACE, mappingName, GetLicense_v1Response.class);
            } else if (cls != null) {
                soapSerializationEnvelope.addMapping(this.NAMESPACE, mappingName, GenericWorkstep_v1Response.class);
                Hashtable hashtable = new Hashtable();
                soapSerializationEnvelope.properties = hashtable;
                hashtable.put("name", envelopeName);
            }
            // Without this marshal, byte[] values in the request could not be serialised as
            // base64.
            new MarshalBase64().register(soapSerializationEnvelope);
            transport.debug = debug;
            // Tags this thread's socket traffic so it can be attributed in traffic statistics and
            // is not reported as untagged.
            TrafficStats.setThreadStatsTag(1);
            SIGNificantLog.d("WebService, " + methodName + ", make the call!");
            SIGNificantLog.d("WebService URL: " + this.serviceUrl + ", timeout: " + callTimeout + ", NAMESPACE: " + this.NAMESPACE + ", SOAP_ACTION: " + this.SOAP_ACTION);
            // The header is built once from the current session, before the loop. SSL retries and
            // redirects therefore reuse the same header.
            this.securityHeader.generateSecurityHeaderFromWebServiceSession(SessionTimeOutHandler.sWebServiceSession);
            new SSLConnectionManager().handleSSLConnections();
            int attempt = 0;
            while (true) {
                // Only SSL failures increment attempt, so at most three SSL-failed tries are made.
                // When the limit is reached, the envelope is returned as it stands.
                if ((attempt < 3 ? 1 : 0) != 1) {
                    return soapSerializationEnvelope;
                }
                boolean sslRetry = false;
                boolean redirected = false;
                boolean soap11Retried = false;
                SoapEnvelope soap11Envelope = null;
                try {
                    try {
                        SoapEnvelopeHeader soapEnvelopeHeader = this.securityHeader;
                        // With no security header, headerOut is left untouched.
                        if ((soapEnvelopeHeader != null ? (byte) 48 : (byte) 66) != 66) {
                            soapSerializationEnvelope.headerOut = soapEnvelopeHeader.getHeader();
                        }
                        // A null or empty header list takes the plain call. Only a non-empty list
                        // is passed to the transport.
                        if (this.headerProperties == null || (this.headerProperties.size() > 0 ? '\'' : (char) 1) == 1) {
                            SIGNificantLog.d("performWebServiceCall, calling " + methodName + " without HeaderProperties.");
                            transport.call(this.SOAP_ACTION, soapSerializationEnvelope);
                        } else {
                            for (HeaderProperty headerProperty : this.headerProperties) {
                                SIGNificantLog.d("performWebServiceCall, calling " + methodName + " with RequestHeaderProperty: " + headerProperty.getKey() + " ==> " + headerProperty.getValue());
                            }
                            transport.call(this.SOAP_ACTION, soapSerializationEnvelope, this.headerProperties);
                        }
                        SIGNificantLog.d("WebService, " + methodName + ", make call!");
                        if (transport.debug) {
                            SIGNificantLog.i("Significant", "WebService requestDump: " + transport.requestDump + "\n\n\n");
                            SIGNificantLog.i("Significant", "WebService responseDump: " + transport.responseDump + "\n\n\n");
                        }
                        // For calls other than GetLicense_v1, every completed call is reported to
                        // the session handler. A SoapFault body counts as failure and is raised as
                        // WebServiceWrongResultException carrying the envelope.
                        if (!equals) {
                            if (!(soapSerializationEnvelope.bodyIn instanceof SoapFault)) {
                                SessionTimeOutHandler.handleWebServiceCallResult(true);
                            } else {
                                SessionTimeOutHandler.handleWebServiceCallResult(false);
                                throw new WebServiceWrongResultException(soapSerializationEnvelope);
                            }
                        }
                    } catch (OutOfMemoryError outOfMemoryError) {
                        SIGNificantLog.d("WebService, " + methodName + ", OutOfMemoryError!");
                        System.gc();
                        outOfMemoryError.printStackTrace();
                        OutOfMemoryException oomException = new OutOfMemoryException("WebService, " + methodName + ", OutOfMemoryError!" + outOfMemoryError.getLocalizedMessage());
                        throw oomException;
                    } catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();
                        SessionTimeOutHandler.handleWebServiceCallResult(false);
                        SIGNificantLog.d("WebService, " + methodName + ", NullPointerException, throwing WebServiceSoapFaultException!");
                        WebServiceSoapFaultException webServiceResultGivenException = new WebServiceSoapFaultException("WebService, " + methodName + ", WebServiceSoapFaultException!" + nullPointerException.getLocalizedMessage());
                        throw webServiceResultGivenException;
                    } catch (SSLException sslException) {
                        sslException.printStackTrace();
                        SessionTimeOutHandler.handleWebServiceCallResult(false);
                        if (attempt >= 3) {
                            SIGNificantLog.d("WebService, " + methodName + ", javax.net.ssl.SSLException, throwing IOException!");
                            IOException ioException = new IOException("WebService, " + methodName + ", javax.net.ssl.SSLException --> IOException!" + sslException.getLocalizedMessage());
                            throw ioException;
                        }
                        SIGNificantLog.w("Significant", "WebService, " + methodName + ", try " + attempt + ": javax.net.ssl.SSLException, trying again");
                        sslRetry = true;
                    } catch (RuntimeException runtimeException) {
                        // NTLM authentication failures reach this point only as runtime
                        // exceptions, so they are told apart by text. The cause's text is
                        // preferred; if there is none, the message is used. The text is lowercased
                        // in the display locale on API 24 and later.
                        SIGNificantLog.d(Arrays.toString(runtimeException.getStackTrace()));
                        String lowerCaseMessage = "";
                        if (runtimeException.getCause() != null) {
                            String causeText = runtimeException.getCause().toString();
                            Locale locale;
                            if (Build.VERSION.SDK_INT >= 24) {
                                int localeState = callStateLow + 35;
                                callCounter = localeState % 128;
                                locale = Locale.getDefault(Locale.Category.DISPLAY);
                            } else {
                                locale = Locale.getDefault();
                            }
                            lowerCaseMessage = causeText.toLowerCase(locale);
                        } else if (runtimeException.getLocalizedMessage() != null) {
                            String localizedMessage = runtimeException.getLocalizedMessage();
                            Locale locale;
                            if (Build.VERSION.SDK_INT >= 24) {
                                int localeState = callStateLow + 19;
                                callCounter = localeState % 128;
                                if ((localeState % 2 == 0 ? 0 : 1) == 0) {
                                    Locale.getDefault(Locale.Category.DISPLAY);
                                    throw null;
                                }
                                locale = Locale.getDefault(Locale.Category.DISPLAY);
                            } else {
                                locale = Locale.getDefault();
                            }
                            lowerCaseMessage = localizedMessage.toLowerCase(locale);
                        }
                        // Any other runtime exception becomes a WebServiceSoapFaultException.
                        if (lowerCaseMessage.contains("ntlmauthenticationexception")) {
                            SIGNificantLog.d("WebService, ntlmauthenticationexception happened!");
                            throw new NtlmAuthenticationException(runtimeException.getLocalizedMessage());
                        }
                        throw new WebServiceSoapFaultException("WebService, " + methodName + ", RuntimeException!" + runtimeException.getLocalizedMessage());
                    } catch (UnknownHostException unknownHostException) {
                        // UnknownHostException is an IOException, so it has to be caught before
                        // the generic Exception handler. It is rethrown unchanged.
                        unknownHostException.printStackTrace();
                        SIGNificantLog.d("Perform webservice call with a unknown host. Exception: " + unknownHostException.toString());
                        throw unknownHostException;
                    } catch (HttpResponseException httpResponseException) {
                        // Only redirects are handled. The next loop pass sends to the new URL
                        // through the same transport, while serviceUrl keeps the original address.
                        String redirectUrl = getRedirectUrl(httpResponseException);
                        if (redirectUrl == null) {
                            httpResponseException.printStackTrace();
                            SIGNificantLog.d("Perform webservice call with an HttpResponseException. Exception: " + httpResponseException.toString());
                            throw httpResponseException;
                        }
                        SIGNificantLog.i("Perform webservice call which is redirected. Redirect url: " + redirectUrl);
                        transport.setUrl(redirectUrl);
                        redirected = true;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        SIGNificantLog.d("WebService crash\nException: " + String.valueOf(exception));
                        // Anything other than an XmlPullParserException on a SOAP 1.2 (120) call
                        // is rethrown as is. The nested call uses 110, so it cannot start another
                        // fallback.
                        if (!(exception instanceof XmlPullParserException) || (soapVersionNumber == 120 ? '<' : 'J') != '<') {
                            throw exception;
                        }
                        // A SOAP 1.2 response that could not be parsed is retried once with SOAP 1.1.
                        SIGNificantLog.d("WebService crashed with XmlPullParserException, retry with SOAP 1.1");
                        soap11Envelope = performWebServiceCall_SoapEnvelope(soapObject, methodName, mappingName, envelopeName, cls, debug, 110);
                        soap11Retried = true;
                    }
                } catch (Throwable thrown) {
                    // Every failure that leaves the loop resets an NTLM transport first, so its
                    // connection state is not carried into the next call.
                    if (transport instanceof NtlmTransport) {
                        int resetState = callCounter + 95;
                        callStateLow = resetState % 128;
                        int parity = resetState % 2;
                        transport.reset();
                        if (parity != 0) {
                            int quotient = 97 / 0;
                        }
                    }
                    throw thrown;
                }
                if (soap11Retried) {
                    if (transport instanceof NtlmTransport) {
                        int resetState = callCounter + 25;
                        callStateLow = resetState % 128;
                        if (resetState % 2 != 0) {
                            transport.reset();
                            int quotient = 36 / 0;
                        } else {
                            transport.reset();
                        }
                    }
                    return soap11Envelope;
                }
                if (redirected) {
                    // A redirect does not count as a failed attempt.
                    if (transport instanceof NtlmTransport) {
                        transport.reset();
                    }
                    continue;
                }
                if (sslRetry) {
                    attempt++;
                    if (transport instanceof NtlmTransport) {
                        int resetState = callStateLow + 59;
                        callCounter = resetState % 128;
                        if ((resetState % 2 == 0 ? 67 : 45) == 45) {
                            transport.reset();
                            continue;
                        }
                        transport.reset();
                        throw null;
                    }
                    continue;
                }
                if (equals) {
                    int licenseState = callStateLow + 7;
                    callCounter = licenseState % 128;
                    if ((licenseState % 2 == 0 ? 0 : 1) == 1) {
                        if (transport instanceof NtlmTransport) {
                            transport.reset();
                        }
                        return soapSerializationEnvelope;
                    }
                    boolean isNtlm = transport instanceof NtlmTransport;
                    throw null;
                }
                if (transport instanceof NtlmTransport) {
                    int resetState = callCounter + 57;
                    callStateLow = resetState % 128;
                    int parity = resetState % 2;
                    transport.reset();
                    if (parity != 0) {
                        throw null;
                    }
                }
                return soapSerializationEnvelope;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Returns the redirect target of a 3xx response, or null when the response is no redirect.
    private String getRedirectUrl(HttpResponseException exception) {
        int statusCode = exception.getStatusCode();
        if (statusCode != 301 && statusCode != 302) {
            int statusState = callStateLow + 19;
            callCounter = statusState % 128;
            if (!((statusState % 2 == 0) ? statusCode == 3092 : statusCode == 303) && statusCode != 307) {
                return null;
            }
        }
        SIGNificantLog.i("Perform webservice call which is redirected. Original url: " + this.serviceUrl);
        // Headers with a null entry or a null key are skipped. The value of the first header whose
        // key matches is returned, and if none matches the result is null.
        Iterator iterator = exception.getResponseHeaders().iterator();
        int iteratorState = callCounter + 3;
        callStateLow = iteratorState % 128;
        while (iterator.hasNext()) {
            int loopState = callCounter + 49;
            callStateLow = loopState % 128;
            if (loopState % 2 == 0) {
                HeaderProperty next = (HeaderProperty) iterator.next();
                if (next == null || next.getKey() == null) {
                    continue;
                }
                String key = next.getKey();
                int keyRepeatTimeout = (ViewConfiguration.getKeyRepeatTimeout() >> 16) - 1402387734;
                int jumpTapTimeout = (ViewConfiguration.getJumpTapTimeout() >> 16) - 772980225;
                byte packedChild = (byte) (-1 - ExpandableListView.getPackedPositionChild(0L));
                short size = (short) View.MeasureSpec.getSize(0);
                int capsMode = TextUtils.indexOf("", '0', 0, 0) - 47;
                Object[] objArr = new Object[1];
                decryptString(keyRepeatTimeout, jumpTapTimeout, packedChild, size, capsMode, objArr);
                // The comparison is exact and case-sensitive.
                if (key.equals(((String) objArr[0]).intern())) {
                    int matchState = callCounter + 89;
                    callStateLow = matchState % 128;
                    return next.getValue();
                }
                continue;
            }
            iterator.next();
            throw null;
        }
        return null;
    }
}
