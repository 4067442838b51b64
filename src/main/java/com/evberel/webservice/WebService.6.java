package com.evberel.webservice;
import android.text.TextUtils;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Each call overwrites the shared fields serviceUrl, NAMESPACE, METHOD_NAME and SOAP_ACTION, so
 * one instance must not run two calls at once.
 */
public class WebService {
    
    /** Base URL of the web service endpoints. */
	private String baseUrl;
	
    /** Default timeout in milliseconds for HTTP calls. */
    private static int timeoutMillis;
	
	private boolean authEnabled;
	
    /** Endpoint URL of the current call. */
	private String serviceUrl;
	
	private String customQueryParams;
	
	private ArrayList<HeaderProperty> headerProperties;
    
	protected String NAMESPACE;
	
	protected String SOAP_ACTION;
    
	protected String METHOD_NAME;

	protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
	
	protected static String NAMESPACE_LicenseService;

	private static int callStateExtra;
	
	public String cancelTransactionCode_v1(
			String workstepId,
			String workstepConfiguration,
			String transactionData) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		// baseUrl is joined with no separator here, so it must already end in a slash, unlike the
		// license path below, which adds its own.
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.CancelTransactionCode_v1.toString();
		// The action joins namespace and method directly, so the namespace has to carry its own
		// trailing separator.
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject soapObject_request = new SoapObject(NAMESPACE, METHOD_NAME);
		// Fill out the SOAP request parameters
		soapObject_request.addProperty("workstepId", workstepId);
		soapObject_request.addProperty("configuration", workstepConfiguration);
		soapObject_request.addProperty("transactionInformation", transactionData);

		// Response and result names derive from the method name; "X" expects "XResponse" and
		// "XResult".
		String soapObject_response_raw_string = performWebServiceCall_String(soapObject_request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", null, authEnabled);
		return soapObject_response_raw_string;
	}

	public AbstractWebServiceResult GetLicense_v1(GetLicense_v1Request request) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // the base URL may already contain the license service path
		if (baseUrl.contains("/License/LicenseService.asmx"))
			serviceUrl = baseUrl;
		else
			serviceUrl = baseUrl + "/License/LicenseService.asmx";

		NAMESPACE = NAMESPACE_LicenseService;
		WebServiceCall webServiceCall = WebServiceCall.GetLicense_v1;
		METHOD_NAME = webServiceCall.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject soapObject_request = new SoapObject(NAMESPACE, METHOD_NAME);
		// Fill out the SOAP request parameters
		soapObject_request.addProperty("email", request.getEmail());
		soapObject_request.addProperty("productString", request.getProductString());
		soapObject_request.addProperty("productVersionString", request.getProductVersionString());
		soapObject_request.addProperty("productReleaseDate", request.getProductReleaseDate());
		soapObject_request.addProperty("clientIdentifier", request.getClientIdentifier());
		soapObject_request.addProperty("ipAddress", request.getIpAddress());
		// The flag is boxed because SOAP properties are passed as objects.
		soapObject_request.addProperty("allowCreateLicense", Boolean.valueOf(request.isCreateLicenseAllowed()));

		SoapEnvelope soapEnvelope = performWebServiceCall_SoapEnvelope(soapObject_request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", null, authEnabled);

		Object bodyIn = soapEnvelope.bodyIn;
		if (bodyIn instanceof GetLicense_v1Response) {
			GetLicense_v1Response response = (GetLicense_v1Response) bodyIn;
			return response;
		} else if (bodyIn instanceof SoapFault) {

			// Takes the error number from an element three levels deep in the fault detail, so it
			// needs a detail nested at least that far.
			String errorNumber = ((SoapFault) bodyIn).detail.getElement(0).getElement(0).getElement(0).getText(0);
			String localizedMessage = ((SoapFault) soapEnvelope.bodyIn).getLocalizedMessage();
			String soapFaultMessage = "WebService, " + webServiceCall + ", SoapFault, errorNumber: " + errorNumber + ", LocalizedMessage: " + localizedMessage + ", actor: " + ((SoapFault) soapEnvelope.bodyIn).faultactor;
			SIGNificantLog.d(soapFaultMessage);
			// A fault is returned as an ErrorInfo rather than thrown, so callers must check the
			// result type.
			return new ErrorInfo(errorNumber, localizedMessage);
		} else {

			// Any other body is cast here, and the method then yields null, which callers must
			// handle.
			SoapSerializationEnvelope sse = (SoapSerializationEnvelope) soapEnvelope;

			showGenericKvmSerializable(sse);

			return null;
		}
	}

	public String getCustomDocumentList(String serviceUrl, String namespace, String methodName, String[] propertyNames, ArrayList<String> values) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
		// Returns before touching any field, so a null argument leaves the previous call's
		// endpoint in place.
		if (propertyNames == null || values == null) { return null; }
		
		this.serviceUrl = serviceUrl;
		this.NAMESPACE = namespace;
		this.METHOD_NAME = methodName;
		// Unlike the fixed calls, this one inserts "/" between namespace and method.
		this.SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
		
		SoapObject soapObject_request = new SoapObject(NAMESPACE, METHOD_NAME);
        // Pairs run only to the shorter length; 3 names with 2 values send 2 properties.
        for(int i = 0; i < Math.min(propertyNames.length, values.size()); ++i) {
            // Fill out the SOAP request parameters
        	soapObject_request.addProperty(propertyNames[i], values.get(i));
        }
		
		String soapObject_response_raw_string = performWebServiceCall_String(soapObject_request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
		return soapObject_response_raw_string;
	}
    
    private byte[] downloadBytes() throws IOException {
        URL url = new URL(serviceUrl);
        // Assumes the URL's content comes back as a stream; the whole body is buffered in memory
        // in 8 KB reads.
        InputStream contentStream = (InputStream) url.getContent();

        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ( (bytesRead = contentStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        contentStream.close();

        return baos.toByteArray();
    }
	
	/**
	 * Loads the XML returned by the current service URL.
	 */
	private String loadXmlFromEndpoint() throws IOException {
		// Null credentials mean no authentication is set.
		return WebService.performWebServiceCall_LoadXML(serviceUrl, null, null, timeoutMillis);
	}
    
	/**
	 * Performs an HTTP GET and returns the response body as a string.
	 * Credentials are used only if both user name and password are given.
	 */
	public static String performWebServiceCall_LoadXML(String serviceUrl, String userName, String password, int timeout) throws IOException {
		HttpGet httpGet = new HttpGet(serviceUrl);

		HttpParams httpParameters = new BasicHttpParams();
		// A timeout of zero or less falls back to timeoutMillis, and the same value bounds both
		// connecting and each socket read.
		int timeoutConnection = timeout > 0 ? timeout : timeoutMillis;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = timeoutConnection;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			// A null host with port -1 applies these credentials to any host and port.
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(null, -1),
					new UsernamePasswordCredentials(userName, password));
		}

		HttpResponse response = httpClient.execute(httpGet);
		// The body is returned whatever the status code. Text is decoded with the entity's
		// charset, or ISO-8859-1 when none is declared.
		String result = EntityUtils.toString(response.getEntity());

		return result;
	}
	
	private static int callStateLow;

	protected SoapEnvelope performWebServiceCall_SoapEnvelope(
			SoapObject soapObject_request, String METHOD_NAME, String METHOD_NAME_Response, String METHOD_NAME_Result, Class<KvmSerializable> parameterRegistryKeyType, boolean authEnabled)
					throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

        // the call state decides the trailing argument passed on
        int callState = callStateLow + 89;
        // With callStateLow at 0, callState is 89. That is odd, so 120 is passed on, and
        // callCounter becomes 89.
        callCounter = callState % 128;
		return callState % 2 == 0 ? performWebServiceCall_SoapEnvelope(soapObject_request, METHOD_NAME, METHOD_NAME_Response, METHOD_NAME_Result, parameterRegistryKeyType,  authEnabled, 71) : performWebServiceCall_SoapEnvelope(soapObject_request, METHOD_NAME, METHOD_NAME_Response, METHOD_NAME_Result, parameterRegistryKeyType, authEnabled, 120);
	}
	private static int callCounter;
}
