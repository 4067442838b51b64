/*
 * Sends SOAP requests to the signing server's web services and returns the results as strings,
 * ksoap2 SoapObjects or, for the license call, a result object. Each public call method sets
 * serviceUrl, NAMESPACE, METHOD_NAME and SOAP_ACTION, fills a SoapObject and passes it to
 * performWebServiceCall_String or performWebServiceCall_SoapObject. Both of these go through
 * performWebServiceCall_SoapEnvelope, which picks a transport via getTransport, attaches header
 * properties and the security header, and handles SSL retries, redirects and a SOAP 1.1 fallback.
 * Namespaces are rebuilt from a scrambled table by decodeString, some once at class load and some
 * on every call. Several static counters stay within 0..127, each with a fixed parity, and that
 * parity decides the branch taken after many calls.
 */
package com.evberel.webservice;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.evberel.enums.WebServiceCall;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.GetFlattenedDocumentContentConfiguration;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.runtime.strings.DecoderState;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapPrimitive;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpResponseException;
import org.repackage.ksoap2.transport.HttpTransportSE;
import org.repackage.ksoap2.transport.NtlmTransport;
import org.repackage.ksoap2.transport.Transport;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * this class is called the webmethod on the web service
 *
 * Client for the Process.asmx operations. Each method points the request fields at one SOAP
 * operation, builds a SoapObject and hands it to performWebServiceCall_String. serviceUrl,
 * NAMESPACE, METHOD_NAME and SOAP_ACTION keep the last call's values until the next call
 * overwrites them. The flow counters are static, so every instance and thread advances the same
 * pair.
 *
 * Client for the SOAP web services. Each public call points serviceUrl at one .asmx endpoint under
 * baseUrl, sets NAMESPACE, METHOD_NAME and SOAP_ACTION, builds a SoapObject request and hands it
 * to the shared performWebServiceCall_* helpers.
 *
 * Client for the SOAP endpoints used by this SDK. Each call method first rewrites serviceUrl,
 * NAMESPACE, METHOD_NAME and SOAP_ACTION on this instance, then sends the request, so one instance
 * must not run two calls at the same time.
 *
 * Each call overwrites the shared fields serviceUrl, NAMESPACE, METHOD_NAME and SOAP_ACTION, so
 * one instance must not run two calls at once.
 */
public class WebService
{
	/**
	 * Text of the HTTP status for a failed authentication; check4AuthError searches for the same
	 * three characters as a literal.
	 */
	public static final String AUTHENTICATION_ERROR_CODE = "401";
	/**
	 * Lower-case marker that performWebServiceCall_SoapEnvelope looks for in the lower-cased cause
	 * or message of a RuntimeException before raising NtlmAuthenticationException; that method
	 * uses the same text as a literal.
	 */
	public static final String NTLM_AUTHENTICATION_CAUSE = "ntlmauthenticationexception";
	
	/**
	 * Key that ensureConnectionCloseHeader compares with equals, so the match is case-sensitive: a
	 * header named "connection" is not seen and a second one is appended.
	 */
	public static final String CONNECTION_HEADER_PROPERTY = "Connection";

	/**
	 * Path of the license service; GetLicense_v1 appends the same path to baseUrl unless baseUrl
	 * already contains it.
	 */
	public static final String LICENSESERVICE_WEBSERVICEADDRESS = "/License/LicenseService.asmx";

	public final static String WORKSTEP_WEBSERVICEADDRESSpre = "/WorkstepController.";

	/**
	 * Namespaces of the Process.asmx calls, of the calls posted to baseUrl itself and of the
	 * license service; the static initializer sets each once from decodeString and interns it.
	 */
	protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
	protected static String NAMESPACE_SignOnPhone;
	protected static String NAMESPACE_LicenseService;

	/**
	 * Set to "://" in the static initializer; being public and not final, other code can reassign
	 * it for every instance.
	 */
	public static String PROTOCOL_SEPARATOR;

	/**
	 * One value for all instances: any constructor, configure call or setTimeout with an accepted
	 * value changes it for every WebService, and performWebServiceCall_SoapEnvelope reads it at
	 * the moment of each call. It starts at 60000 ms.
	 */
	private static int timeoutMillis;

	/**
	 * Returns the shared timeout in milliseconds, not a per-instance value.
	 */
	public static int getTimeout()
	{
		return timeoutMillis;
	}

	/**
	 * Stores the value as given; unlike the constructors and configure, zero and negative values
	 * are not rejected here.
	 */
	public static void setTimeout(int timeout)
	{
		timeoutMillis = timeout;
	}

	/**
	 * Always even while callSequence stays odd; it starts at the default 0 and is written only
	 * from callSequence plus an odd constant.
	 */
	private static int callState;

	/**
	 * callState and callSequence (the image, file and workflow calls' pair; its own counter, not the
	 * transport's callCounter, whose parity is the opposite) are static, so all instances and
	 * threads share them, and they are updated without synchronization. Each one is set from the
	 * other plus an odd constant, modulo 128, which keeps both in 0..127. Because 128 is even,
	 * next % 2 always equals the parity of the value stored from it.
	 */
	private static int callSequence;

    // Counters that drive the control-flow checks after each call; each call advances one from the other.
    private static int flowCounter;

    private static int flowSeed;

    /**
     * Together with flowCounter, this stays within 0 to 127. flowCounter starts at 0 and this at 1
     * (the parities the checks after the calls expect), and both are only ever assigned a
     * non-negative sum modulo 128. The largest sum is 127 + 119 = 246, so they never
     * overflow.
     */
    private static int flowState;

    // call-state counters; their parity guards the trap branches below (callStateSeed starts odd, as
    // the transport leaves it after each call, so setAuthInRequestHeaderProperties may run first)
    private static int callStateSeed;

	private static int callStateExtra;

    private static int callStateHigh;

    private static int timeout;

    // the password, reading, agreement, forms, enrol, verify and user-information calls' counter
    // (with callCounter); the transport sets callStateSeed to the opposite parity before these
    // calls check theirs
    private static int callStateSpare;

    /**
     * Added to firstChar in decodeString to form the first character of each decoded string; set
     * by initEncryptedData.
     */
    private static int charSeed;

	/**
	 * Runs once when the class loads: it sets the starting counter values and defaults, prepares
	 * the table and decodes the three namespaces shared by all instances.
	 */
	static
	{
		// callCounter, callSequence, flowState and callStateSeed start at 1 and all other counters
		// at the default 0; these starting parities are the ones every later odd-step update
		// keeps.
		callCounter = 1;
		callSequence = 1;
		flowState = 1;
		callStateSeed = 1;
		// Assigned here rather than in the declaration, so it is set in the same pass as the other
		// statics.
		PROTOCOL_SEPARATOR = "://";
		// Default of 60 seconds; configure replaces it with the resource value when that value is
		// positive.
		timeoutMillis = 60000;

		// the namespaces are stored encoded and decoded once when the class is loaded
		initEncryptedData();

		long elapsedRealtime = SystemClock.elapsedRealtime();
		// decodeString writes its string into slot 0 of the array it gets; a fresh array per
		// namespace keeps one result from being read as another.
		Object[] result = new Object[1];
		decodeString(-1402387706 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
				(ViewConfiguration.getLongPressTimeout() >> 16) - 772980218,
				(byte) (android.os.Process.getThreadPriority(0) + 20 >> 6),
				(short) (1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)),
				-6 - TextUtils.lastIndexOf("", '0', 0, 0),
				result);
		// The cast holds because decodeString always stores a String; interning makes every
		// instance share one String object per namespace.
		NAMESPACE_WORKSTEPCONTROLLER_PROCESS = ((String) result[0]).intern();

		float scrollFriction = ViewConfiguration.getScrollFriction();
		int scrollFrictionSign = scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1;
		int trimmedLength = TextUtils.getTrimmedLength("");
		byte capsMode = (byte) TextUtils.getCapsMode("", 0, 0);
		long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
		// A new holder array for the second namespace, so result[0] cannot still hold the first
		// one.
		result = new Object[1];
		decodeString(scrollFrictionSign - 1402387707,
				-772980168 - trimmedLength,
				capsMode,
				(short) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1),
				(KeyEvent.getMaxKeyCode() >> 16) - 17,
				result);
		// Namespace used by the calls that post to baseUrl unchanged, such as getVersion_v1 and
		// getSignTask_V1.
		NAMESPACE_SignOnPhone = ((String) result[0]).intern();

		result = new Object[1];
		decodeString(TextUtils.getTrimmedLength("") - 1402387706,
				TextUtils.getTrimmedLength("") - 772980130,
				(byte) (android.os.Process.myTid() >> 22),
				(short) View.MeasureSpec.getSize(0),
				-21 - TextUtils.getOffsetBefore("", 0),
				result);
		// Namespace used only by GetLicense_v1 on the license service path.
		NAMESPACE_LicenseService = ((String) result[0]).intern();
	}

	/**
	 * With no base URL, configure stores null; the call methods then build URLs such as
	 * "nullProcess.asmx" by string concatenation, and getURLpre throws NullPointerException, so
	 * setURLpre is needed before any call.
	 */
	public WebService()
	{
		// The header list is built before configure runs; ensureConnectionCloseHeader may append a
		// Connection: close entry to the new empty list.
		this.headerProperties = ensureConnectionCloseHeader(new ArrayList<HeaderProperty>());
		configure(null);
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl)
	{
		// Explicit super() on Object; it changes nothing compared with the other constructors.
		super();
		// Same header setup as the no-argument constructor; configure then stores baseUrl and
		// reads timeout and debug settings from resources.
		this.headerProperties = ensureConnectionCloseHeader(new ArrayList<HeaderProperty>());
		configure(baseUrl);
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl, int timeout)
	{
		// configure is not called first here: the header list is set, then configure reads the
		// resource timeout, and only then may the argument override it.
		this.headerProperties = ensureConnectionCloseHeader(new ArrayList<HeaderProperty>());
		configure(baseUrl);
		// A positive timeout replaces the resource value for all instances, e.g. 30000 makes every
		// later call wait up to 30 s; zero or a negative value keeps what configure set.
		if (timeout > 0)
		{
			timeoutMillis = timeout;
		}
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl, ArrayList<HeaderProperty> requestHeaderProperties, String customQueryParams)
	{
		// The caller's list itself is kept, not a copy: ensureConnectionCloseHeader may append to
		// it, and getTransport under NTLM removes an Authorization entry from it. A null list
		// fails in ensureConnectionCloseHeader when the connection-close resource flag is set.
		this.headerProperties = ensureConnectionCloseHeader(requestHeaderProperties);
		// Appended to serviceUrl before each SOAP request; null means no query string is added.
		this.customQueryParams = customQueryParams;
		configure(baseUrl);
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl, HashMap<String, String> requestHeaderProperties, String customQueryParams)
	{
		// toHeaderProperties builds a new list from the map, so later changes to the map do not
		// reach this instance.
		this.headerProperties = ensureConnectionCloseHeader(toHeaderProperties(requestHeaderProperties));
		this.customQueryParams = customQueryParams;
		configure(baseUrl);
	}

	/**
	 * Sets all connection values directly, without reading the timeout and debug settings from the resources.
	 */
	public WebService(String baseUrl, HashMap<String, String> requestHeaderProperties,
			String customQueryParams, int timeout, boolean isDebug)
	{
		// This constructor skips configure, so securityHeader is created here. The static timeout
		// keeps its last value unless timeout is positive.
		this.baseUrl = baseUrl;
		// Created before the header list is built, just as configure would do, because
		// performWebServiceCall_SoapEnvelope fills it before every request.
		this.securityHeader = new SoapEnvelopeHeader();
		this.headerProperties = ensureConnectionCloseHeader(toHeaderProperties(requestHeaderProperties));
		this.customQueryParams = customQueryParams;
		// Only a positive timeout changes the shared value; otherwise the value left by the last
		// constructor or setTimeout stays in force.
		if (timeout > 0)
		{
			timeoutMillis = timeout;
		}
		// The flag is stored in authEnabled, which every call passes on as the transport's debug
		// switch; with it on, request and response dumps are logged.
		this.authEnabled = isDebug;
	}

	/**
	 * configures WebServices on the basis of configuration parameters, this need to be called as follows:
	 * <ul>
	 * <li>within one of the constructors of this class
	 * </ul>
	 */
	private void configure(String baseUrl)
	{
		this.baseUrl = baseUrl;

		// Integer.valueOf throws NumberFormatException if the resource text is not a whole number;
		// a value of zero or less leaves the shared timeout as it was.
		int iTimeout = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_network_timeout));
		if (iTimeout > 0)
		{
			timeoutMillis = iTimeout;
		}

		// initialize debug log with value stored in shared preferences
		authEnabled = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_debug_log),
				AppContext.mResources.getBoolean(R.bool.pref_default_enable_debug_log));

		// Each instance gets its own header object; performWebServiceCall_SoapEnvelope regenerates
		// it from the current session before each request.
		securityHeader = new SoapEnvelopeHeader();
	}

	public String getURLpre()
	{
		// Trims only the returned copy; baseUrl itself keeps any whitespace, and the call methods
		// append their paths to the untrimmed value. A null baseUrl makes this throw
		// NullPointerException.
		return baseUrl.trim();
	}

	public String getServer()
	{
		// Passes the trimmed base URL to UrlUtils to extract the server part.
		return UrlUtils.getServerFromURL(getURLpre());
	}

	public void setURLpre(String value)
	{
		// Call methods append their paths directly, so a base ending in "/ws/" gives
		// ".../ws/Process.asmx", while one without the trailing slash joins the path onto its last
		// segment.
		baseUrl = value;
	}

	public String getURL()
	{
		// Returns the URL of the last call, including any custom query parameters
		// performWebServiceCall_SoapEnvelope appended to it.
		return this.serviceUrl;
	}

	public void setURL(String value)
	{
		// Every call method overwrites serviceUrl before sending, so a value set here only matters
		// for code that reads it before the next call, such as downloadBytes.
		this.serviceUrl = value;
	}

	/**
	 * Endpoint of the current call; performWebServiceCall_SoapEnvelope appends customQueryParams
	 * to this field in place and restores the earlier value before a SOAP 1.1 retry.
	 */
	private String serviceUrl;

	public boolean isDebug()
	{
		// Returns the debug-log flag held in authEnabled.
		return authEnabled;
	}

	public void setDebug(boolean debug)
	{
		// Takes effect from the next call, where the flag becomes transport.debug.
		this.authEnabled = debug;
	}

	/**
	 * When not null, its header becomes headerOut on every attempt of every call.
	 */
	private SoapEnvelopeHeader securityHeader;

	protected final String TRANSACTIONINFOMTATION = "transactionInformation";

	/**
	 * Holds the debug-log setting, not an authentication switch: it is passed as the debug
	 * argument to every call and ends up in transport.debug.
	 */
	private boolean authEnabled;
    /** SOAP_ACTION is the namespace followed by the method name */
    protected String SOAP_ACTION;
	/**
	 * The call methods also pass this value as methodName; when it equals GetLicense_v1,
	 * performWebServiceCall_SoapEnvelope maps the response to GetLicense_v1Response and skips its
	 * fault check.
	 */
	protected String METHOD_NAME;
	/** NAMESPACE provides the namespace string of the current request */
	protected String NAMESPACE;

	/**
	 * Prefix of every endpoint: most call methods append an .asmx path, while the calls on
	 * NAMESPACE_SignOnPhone post to it unchanged.
	 */
	private String baseUrl;

	/** custom query parameters given by the caller */
	private String customQueryParams = null;

	/** The header properties. */
	private ArrayList<HeaderProperty> headerProperties;

	/**
	 * header properties to be sent with each web service request
	 */
	public ArrayList<HeaderProperty> getRequestHeaderProperties()
	{
		// Returns the live list, not a copy, so a caller who edits it changes the headers of the
		// next request.
		return this.headerProperties;
	}

	/**
	 * sets the headerProperties and custom query parameters to be send with backend web service
	 * 
	 * @see getRequestHeaderProperties
	 */
	public void setRequestHeaderPropertiesAndCustomQueryParams(ArrayList<HeaderProperty> requestHeaderProperties,
			String customQueryParams)
	{
		// Replaces both values together; the new list gets a Connection: close entry if the
		// resource flag is on and the list has none.
		this.headerProperties = ensureConnectionCloseHeader(requestHeaderProperties);
		// A null value removes custom query parameters from later requests.
		this.customQueryParams = customQueryParams;
	}

	/**
	 * sets the headerProperties and custom query parameters to be send with backend web service
	 * 
	 * @see getRequestHeaderProperties
	 */
	public void setRequestHeaderPropertiesAndCustomQueryParams(HashMap<String, String> requestHeaderProperties,
			String customQueryParams)
	{
		// Converts the map first, so an Authorization entry is Base64-encoded with the Basic
		// prefix before the connection-close check runs.
		this.headerProperties = ensureConnectionCloseHeader(toHeaderProperties(requestHeaderProperties));
		this.customQueryParams = customQueryParams;
	}

	/**
	 * internal method for converting a <code>HashMap to List<HeaderProperty></code>
	 * 
	 * @return list of HeaderProperty out of the given requestHeaderProperties
	 */
	ArrayList<HeaderProperty> toHeaderProperties(HashMap<String, String> requestHeaderProperties)
	{
		// Always returns a new list, which stays empty for a null or empty map.
		ArrayList<HeaderProperty> headerProperties = new ArrayList<HeaderProperty>();
		if (requestHeaderProperties != null && requestHeaderProperties.size() > 0)
		{
			// add new headerProperties as HeaderProperty to the list
			for (Map.Entry<String, String> keyValue : requestHeaderProperties.entrySet())
			{
				HeaderProperty header;
				// Only the exact key "Authorization" is treated specially: its value, stored as
				// name:pass by setAuthInRequestHeaderProperties, is Base64-encoded with the
				// platform default charset and prefixed with "Basic ", e.g. "a:b" is sent as Basic
				// followed by the Base64 of "a:b".
				if (keyValue.getKey().equals("Authorization"))
				{
					header = new HeaderProperty(keyValue.getKey(),
							"Basic " + Base64.encode(keyValue.getValue().getBytes()));
				} else
				{
					// Every other entry keeps its key and value as given.
					header = new HeaderProperty(keyValue.getKey(), keyValue.getValue());
				}
				headerProperties.add(header);
			}
		}
		return headerProperties;
	}

	/**
	 * adds header for closing connection after finishing the webservice call in case this is not already provided by
	 * this application
	 */
	private ArrayList<HeaderProperty> ensureConnectionCloseHeader(ArrayList<HeaderProperty> headerPropertiyList)
	{
		// With the resource flag off, the list is returned untouched, even when it is null or has
		// no Connection entry.
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_connection_close))
		{
			boolean headerAlreadySet = false;
			// Stops at the first entry keyed "Connection"; such a header is kept whatever its
			// value, so a caller-supplied keep-alive is not replaced.
			for (HeaderProperty headerProperty : headerPropertiyList)
			{
				headerAlreadySet = headerProperty.getKey().equals(CONNECTION_HEADER_PROPERTY);
				if (headerAlreadySet)
				{
					break;
				}
			}
			if (!headerAlreadySet)
			{
				HeaderProperty connectionHeader = new HeaderProperty(CONNECTION_HEADER_PROPERTY, "close");
				// Appends to the list that was passed in, so the caller's list changes as well.
				headerPropertiyList.add(connectionHeader);
			}
		}
		return headerPropertiyList;
	}

	/**
	 * The method get workstep information_v2.
	 * 
	 * @param sWorkstepID
	 *            the workstep id
	 * @param transInfo
	 *            the trans info
	 * @return the string
	 */
	public String GetWorkstepInformation_v2(String sWorkstepID, String transInfo)
			throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Concatenation with no separator means baseUrl must end with a slash, e.g. ".../ws/"
		// gives ".../ws/Process.asmx".
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.GetWorkstepInformation_v2.toString();
		// Namespace and method name are joined with no separator here; getCustomDocumentList is
		// the only call that inserts "/" between them.
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("workstepId", sWorkstepID);
		String str_trans = "transactionInformation";
		request.addProperty(str_trans, transInfo);
		String sResultString;
		// The response and result element names are the method name plus "Response" and "Result";
		// passing GenericWorkstep_v1Response.class makes the envelope map the response body to
		// that class, whose result string is returned.
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		return sResultString;
	}

	/**
	 * The method update license active state_v1.
	 * 
	 * @param sLicenseDetailsStatus
	 *            the license details status
	 * @param sTransaction
	 *            the transaction
	 * @return the string
	 */
	public String UpdateLicenseActiveState_v1(String sLicenseDetailsStatus, String sTransaction)
			throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Same Process.asmx flow as GetWorkstepInformation_v2; only the operation and its two
		// parameters differ.
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.UpdateLicenseActiveState_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		String str_update = "updateLicenseActiveStateConfiguration";
		String str_trans = "transactionInformation";
		// The license status is sent as the string the caller gives, not converted from XML here.
		request.addProperty(str_update, sLicenseDetailsStatus);
		request.addProperty(str_trans, sTransaction);

		String sResultString;
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		// Returns the result text of the response, or throws WebServiceSoapFaultException when the
		// body is not the expected response type.
		return sResultString;
	}

	/**
	 * The method request information for send transaction code_v1.
	 * 
	 * @param sWorkstepID
	 *            the workstep id
	 * @param elSendTransactionCode
	 *            the element send transaction code
	 * @param sTransaction
	 *            the transaction
	 * @return the string
	 */
	public String requestInformationForSendTransactionCode_v1(String sWorkstepID,
			Element elSendTransactionCode, String sTransaction) throws WebServiceWrongResultException,
			IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
	{
		// The element is serialized before any shared field is set, so a failure here leaves
		// serviceUrl, NAMESPACE, METHOD_NAME and SOAP_ACTION as the previous call left them.
		String sSendTransactionCode = XmlHandling.elementToString(elSendTransactionCode);

		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.RequestInformationForSendTransactionCode_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		String str_workstep = "workstepId";
		String str_request = "requestInformationForSendTransactionCodeConfiguration";
		String str_trans = "transactionInformation";
		request.addProperty(str_workstep, sWorkstepID);

		// The serialized XML travels as text inside the SOAP body under this parameter name.
		request.addProperty(str_request, sSendTransactionCode);
		request.addProperty(str_trans, sTransaction);
		String sResultString;
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		return sResultString;
	}

	/**
	 * The method send transaction code_v2
	 * 
	 * @param elSendTransactionCode
	 *            the element send transaction code
	 */
	public String sendTransactionCode_v2(String sWorkstepID, Element elSendTransactionCode,
			String sTransaction) throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException,
			NtlmAuthenticationException, NoInternetException
	{
		// Serialized first for the same reason as in requestInformationForSendTransactionCode_v1:
		// a failure leaves the shared request fields untouched.
		String sSendTransactionCode = XmlHandling.elementToString(elSendTransactionCode);

		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.SendTransactionCode_v2.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		String str_workstep = "workstepId";
		String str_request = "prepareSendTransactionCodeConfiguration";
		String str_trans = "transactionInformation";
		request.addProperty(str_workstep, sWorkstepID);
		// The same element text is sent under prepareSendTransactionCodeConfiguration, a different
		// parameter name from the request-information call.
		request.addProperty(str_request, sSendTransactionCode);
		request.addProperty(str_trans, sTransaction);
		String sResultString;
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		return sResultString;
	}

	/**
	 * The method get license details for user_v1.
	 * 
	 * @param sEmail
	 *            the email
	 * @param sTransaction
	 *            the transaction
	 * @return the string
	 */
	public String GetLincenseDetailsForUser(String sEmail, String sTransaction)
			throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// The server operation is GetLicenseDetailsForUser_v1; only the Java method name differs
		// from it.
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.GetLicenseDetailsForUser_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		// The e-mail address is the only lookup key sent besides the transaction information.
		request.addProperty("email", sEmail);
		String str_trans = "transactionInformation";
		request.addProperty(str_trans, sTransaction);
		String sResultString;
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		return sResultString;
	}

	public String GetClientLicenseInformation_v1(String sTransactionInformation)
			throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// The operation takes no input besides the transaction information.
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.GetClientLicenseInformation_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("transactionInformation", sTransactionInformation);
		String sResultString;
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		return sResultString;
	}

	public String GetOriginalWorkstepConfiguration_v1(String sWorkstepID, String sTransactionInformation)
			throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Asks for a workstep's configuration by id; the result string is returned as the server
		// sends it.
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.GetOriginalWorkstepConfiguration_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("workstepId", sWorkstepID);
		request.addProperty("transactionInformation", sTransactionInformation);
		String sResultString;
		sResultString = this.performWebServiceCall_String(
				request,
				METHOD_NAME,
				METHOD_NAME + "Response",
				METHOD_NAME + "Result",
				GenericWorkstep_v1Response.class,
				authEnabled);
		return sResultString;
	}

	/**
	 * Scrambled table read by decodeString; while it is not null, decodeString never looks at
	 * encryptedShorts.
	 */
	private static byte[] encryptedBytes;
	private static short[] encryptedShorts;

	/**
	 * Base added to every table position decodeString reads; set by initEncryptedData before the
	 * first decode.
	 */
	private static int cipherOffset;
	/**
	 * Added both to lengthHint and to a length read from the table, so the same table entry gives
	 * different lengths for different seeds.
	 */
	private static int cipherSeed;
	private static int cipherStep;
	/**
	 * Always even, as is callStateSpare, while callCounter and callStateSeed are always odd: every
	 * assignment adds an odd constant to a counter of the other parity and reduces modulo 128, and
	 * 128 being even keeps the parity. For example callStateLow + 89 is always odd. The branch
	 * choices in the call methods and in performWebServiceCall_SoapEnvelope follow from this.
	 */
	private static int callStateLow;
    /**
     * Always odd; it starts at 1 in the static initializer and is only assigned an even counter
     * plus an odd constant, modulo 128.
     */
    private static int callCounter;

	/**
	 * Gets the first image of every document which is part of the workstep with the given id
	 * 
	 * @param workstepId id of the workstep
	 * @param transactionInfo additional transaction info
	 * @param pdf2ImageConfig configuration
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetWorkstepDocumentImages_v2(String workstepId, Element pdf2ImageConfig, String transactionInfo) throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		// The image configuration is serialized before the shared request fields are set.
		String pdf2ImageConfigString = XmlHandling.elementToString(pdf2ImageConfig);
		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetWorkstepDocumentImages_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("pdf2ImageConfig", pdf2ImageConfigString);
		request.addProperty("transactionInformation", transactionInfo);

		// The enum name is passed again instead of METHOD_NAME; both hold the same text, so the
		// response and result names match the operation.
		String result = this.performWebServiceCall_String(request, WebServiceCall.GetWorkstepDocumentImages_v2.toString(),
				WebServiceCall.GetWorkstepDocumentImages_v2.toString() + "Response", WebServiceCall.GetWorkstepDocumentImages_v2.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: with callSequence at 100, next is 185 and callState becomes 185 % 128 = 57.
		int next = callSequence + 85;
		callState = next % 128;
		return result;
	}

	/**
	 * Gets the data and meta-information of a file which is attached to a document. Use "GetFileWithIdChunk_v2" instead to get the file data in chunks.
	 * 
	 * @param fileId internal id of the requested document
	 * @param transactionInfo additional transaction info
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetFileWithId_v2(String fileId, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		// Only the file id and transaction information are sent; no workstep id is needed.
		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetFileWithId_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("fileId", fileId);
		request.addProperty("transactionInformation", transactionInfo);
		// The whole file arrives in one result string, so its size is bounded by what fits in
		// memory; OutOfMemoryError during the call becomes OutOfMemoryException.
		String result = this.performWebServiceCall_String(request, WebServiceCall.GetFileWithId_v2.toString(), WebServiceCall.GetFileWithId_v2.toString() + "Response", WebServiceCall.GetFileWithId_v2.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: with callState at 0, next is 55, and callSequence stays 55 because the value
		// is already below 128.
		int next = callState + 55;
		callSequence = next % 128;
		return result;
	}

	/**
	 * Gets a data chunk of the data of a file which is attached to a document. Use "GetFileInformation_v2" to determine the sync id before requesting data.
	 * 
	 * @param fileId id of the file
	 * @param startIdx start index of the chunk
	 * @param length length of the chunk
	 * @param transactionInfo additional transaction info
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetFileWithIdChunk_v2(String fileId, long startIdx, long length, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		// The Java method ends in _v2 but sends the GetFileWithIdChunk_v3 operation; the response
		// and result names below are built from the same v3 name so they match.
		this.METHOD_NAME = WebServiceCall.GetFileWithIdChunk_v3.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("fileId", fileId);
		// startIdx and length are boxed to Long and written by ksoap2 as numbers.
		request.addProperty("startIdx", startIdx);
		request.addProperty("length", length);
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.GetFileWithIdChunk_v3.toString(), WebServiceCall.GetFileWithIdChunk_v3.toString() + "Response", WebServiceCall.GetFileWithIdChunk_v3
				.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// callState is always even, so next is odd, e.g. 0 + 85 = 85, and the if below is skipped.
		int next = callState + 85;
		callSequence = next % 128;
		if (next % 2 == 0) {
			int trap = 99 / 0;
		}
		return result;
	}

	/**
	 * Gets meta-information and a sync id of a file which is attached to a document. The sync id can be used to request data chunks via the GetFileWithIdChunk service.
	 * 
	 * @param fileId id of the file
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetFileInformation_v2(String fileId, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		// Asks only for metadata and a sync id, which the chunked download then uses.
		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetFileInformation_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("fileId", fileId);
		request.addProperty("transactionInformation", transactionInfo);
		String result = this.performWebServiceCall_String(request, WebServiceCall.GetFileInformation_v2.toString(), WebServiceCall.GetFileInformation_v2.toString() + "Response", WebServiceCall.GetFileInformation_v2
				.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// callSequence is always odd, so next is even, e.g. 55 + 57 = 112, and the method returns
		// result.
		int next = callSequence + 57;
		callState = next % 128;
		if (next % 2 == 0) {
			return result;
		}
		throw new NullPointerException();
	}

	/**
	 * Gets descriptive information about a pdf document
	 * 
	 * @param workstepId
	 * @param docRefNumber
	 *            identification number of the document
	 * @param transactionInfo
	 * @return
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetDocumentContentInformation_v3(String workstepId, int docRefNumber, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetDocumentContentInformation_v3.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		// docRefNumber is boxed to Integer by autoboxing.
		request.addProperty("docRefNumber", docRefNumber);
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.GetDocumentContentInformation_v3.toString(), WebServiceCall.GetDocumentContentInformation_v3.toString() + "Response",
				WebServiceCall.GetDocumentContentInformation_v3.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: callSequence 85 gives next 110, stored unchanged as callState.
		int next = callSequence + 25;
		callState = next % 128;
		return result;
	}

	/**
	 * Gets descriptive information about a flattened version of one or more pdf documents
	 * 
	 * 
	 * @param workstepId id of the workstep which contains the documents
	 * @param configuration refer to {@link com.evberel.webservice.thread.GetFlattenedDocumentContentConfiguration}
	 * @param transactionInfo additional transaction info
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws ArgumentNullException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetFlattenedDocumentInformation_v3(String workstepId, GetFlattenedDocumentContentConfiguration configuration, String transactionInfo) throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, ArgumentNullException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetFlattenedDocumentInformation_v3.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		// A null configuration throws NullPointerException here, after the shared fields are set
		// but before any request is built or sent.
		String configurationString = XmlHandling.elementToString(configuration.toJdomElement());

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("configuration", configurationString);
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.GetFlattenedDocumentInformation_v3.toString(), WebServiceCall.GetFlattenedDocumentInformation_v3.toString() + "Response",
				WebServiceCall.GetFlattenedDocumentInformation_v3.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// callSequence odd plus 59 is even, e.g. 1 + 59 = 60, so the method returns result.
		int next = callSequence + 59;
		callState = next % 128;
		if (next % 2 == 0) {
			return result;
		}
		throw new NullPointerException();
	}

	/**
	 * Signs the first confirmable document with with a signature
	 * 
	 * @param workstepId
	 * @param signatureConfig
	 * @param transactionInfo
	 * @return
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String SignWorkstepDocument_v2(String workstepId, Element signatureConfig, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		// The signature configuration is serialized first; the XML then travels as text in
		// signatureConfig.
		String signatureConfigString = XmlHandling.elementToString(signatureConfig);
		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.SignWorkstepDocument_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("signatureConfig", signatureConfigString);
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.SignWorkstepDocument_v2.toString(), WebServiceCall.SignWorkstepDocument_v2.toString() + "Response", WebServiceCall.SignWorkstepDocument_v2
				.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: callState 60 gives next 133, stored as 133 % 128 = 5, which is odd as
		// callSequence must be.
		int next = callState + 73;
		callSequence = next % 128;
		return result;
	}

	/**
	 * Adds an attachment to the first confirmable document of a worktep
	 * 
	 * @param workstepId id of the workstep
	 * @param attachmentContent
	 * @param attachmentName
	 * @param attachmentId
	 * @param transactionInfo
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String AddAttachmentToWorkstepDocument_v2(String workstepId, byte[] attachmentContent, String attachmentName, String attachmentId, String transactionInfo)
			throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId); // add workstep id

		// A byte array needs an explicit PropertyInfo typed as MarshalBase64.BYTE_ARRAY_CLASS; the
		// MarshalBase64 registered in performWebServiceCall_SoapEnvelope then writes it as base64
		// text.
		PropertyInfo pdfContentInfo = new PropertyInfo(); // add attachment content
		pdfContentInfo.setName("attachmentContent");
		pdfContentInfo.setValue(attachmentContent);
		pdfContentInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
		request.addProperty(pdfContentInfo);

		request.addProperty("attachmentName", attachmentName); // add attachment name
		request.addProperty("attachmentId", attachmentId); // add attachment id
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.AddAttachmentToWorkstepDocument_v2.toString(), WebServiceCall.AddAttachmentToWorkstepDocument_v2.toString() + "Response",
				WebServiceCall.AddAttachmentToWorkstepDocument_v2.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// callSequence odd plus 33 is even, e.g. 5 + 33 = 38, so the method returns result.
		int next = callSequence + 33;
		callState = next % 128;
		if (next % 2 == 0) {
			return result;
		}
		throw new NullPointerException();
	}

	/**
	 * Adds an attachment to the first confirmable document of a worktep
	 * 
	 * @param workstepId id of the workstep
	 * @param attachmentContent
	 * @param attachmentName
	 * @param attachmentId
	 * @param docRefNumber
	 * @param transactionInfo
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String AddAttachmentToWorkstepDocument_v3(String workstepId, byte[] attachmentContent, String attachmentName, String attachmentId, int docRefNumber, String transactionInfo)
			throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v3.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId); // add workstep id

		PropertyInfo pdfContentInfo = new PropertyInfo(); // add attachment content
		pdfContentInfo.setName("attachmentContent");
		pdfContentInfo.setValue(attachmentContent);
		pdfContentInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
		request.addProperty(pdfContentInfo);

		request.addProperty("attachmentName", attachmentName); // add attachment name
		request.addProperty("attachmentId", attachmentId); // add attachment id
		// Unlike v2, this version names the target document by docRefNumber.
		request.addProperty("docRefNumber", docRefNumber); // add document ref number
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.AddAttachmentToWorkstepDocument_v3.toString(), WebServiceCall.AddAttachmentToWorkstepDocument_v3.toString() + "Response",
				WebServiceCall.AddAttachmentToWorkstepDocument_v3.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// callState is even, so next is odd, e.g. 38 + 85 = 123, and result is returned.
		int next = callState + 85;
		callSequence = next % 128;
		if (next % 2 != 0) {
			return result;
		}
		throw new NullPointerException();
	}

	/**
	 * Adds an attachment to the first confirmable document of a worktep
	 * 
	 * @param workstepId
	 *            id of the workstep
	 * @param attachmentContent
	 * @param addAttachmentConfiguration
	 * @param transactionInfo
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String AddAttachmentToWorkstepDocument_v4(String workstepId, byte[] attachmentContent, String addAttachmentConfiguration, String transactionInfo)
			throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.AddAttachmentToWorkstepDocument_v4.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId); // add workstep id
		// No separate attachment name or id is sent; only this configuration string and the
		// content. ksoap2 writes properties in the order added, so the configuration precedes the
		// content here.
		request.addProperty("addAttachmentConfiguration", addAttachmentConfiguration); // add attachment configuration
		PropertyInfo pdfContentInfo = new PropertyInfo(); // add attachment content
		pdfContentInfo.setName("attachmentContent");
		pdfContentInfo.setValue(attachmentContent);
		pdfContentInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
		request.addProperty(pdfContentInfo);

		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.AddAttachmentToWorkstepDocument_v4.toString(), WebServiceCall.AddAttachmentToWorkstepDocument_v4.toString() + "Response",
				WebServiceCall.AddAttachmentToWorkstepDocument_v4.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Adding 1 to the even callState keeps next odd, e.g. 38 + 1 = 39, so result is returned.
		int next = callState + 1;
		callSequence = next % 128;
		if (next % 2 != 0) {
			return result;
		}
		throw new NullPointerException();
	}

	/**
	 * Sends only the workstep id and transaction information; the server's answer is returned as
	 * the result string.
	 */
	public String FinishWorkstep_v2(String workstepId, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.FinishWorkstep_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("transactionInformation", transactionInfo);
		String result = this.performWebServiceCall_String(request, WebServiceCall.FinishWorkstep_v2.toString(), WebServiceCall.FinishWorkstep_v2.toString() + "Response", WebServiceCall.FinishWorkstep_v2.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// callState even plus 85 is odd, e.g. 0 + 85 = 85, so result is returned.
		int next = callState + 85;
		callSequence = next % 128;
		if (next % 2 != 0) {
			return result;
		}
		throw new NullPointerException();
	}

	public String RejectWorkstep_v2(String workstepId, String rejectMessage, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.RejectWorkstep_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		// The reject message is sent as given; null is passed to ksoap2 unchanged.
		request.addProperty("rejectMessage", rejectMessage);
		request.addProperty("transactionInformation", transactionInfo);
		String result = this.performWebServiceCall_String(request, WebServiceCall.RejectWorkstep_v2.toString(), WebServiceCall.RejectWorkstep_v2.toString() + "Response", WebServiceCall.RejectWorkstep_v2.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: callSequence 85 gives next 122, stored as callState 122.
		int next = callSequence + 37;
		callState = next % 128;
		return result;
	}

	public String UndoLastAction_v2(String workstepId, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.UndoLastAction_v2.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("transactionInformation", transactionInfo);
		String result = this.performWebServiceCall_String(request, WebServiceCall.UndoLastAction_v2.toString(), WebServiceCall.UndoLastAction_v2.toString() + "Response", WebServiceCall.UndoLastAction_v2.toString()
				+ "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: callSequence 121 gives next 132, stored as 4.
		int next = callSequence + 11;
		callState = next % 128;
		return result;
	}

	/**
	 * Gets a pdf document
	 * 
	 * @param workstepId
	 * @param docRefNumber
	 *            identification number of the document
	 * @param transactionInfo
	 * @return
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetDocumentContent_v3(String workstepId, int docRefNumber, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException,
			WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetDocumentContent_v3.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		// The document is selected by its reference number, boxed to Integer.
		request.addProperty("docRefNumber", docRefNumber);
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.GetDocumentContent_v3.toString(), WebServiceCall.GetDocumentContent_v3.toString() + "Response",
				WebServiceCall.GetDocumentContent_v3.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: callSequence 51 gives next 128, stored as 0.
		int next = callSequence + 77;
		callState = next % 128;
		return result;
	}

	/***
	 * Gets a flattened document
	 * 
	 * @param workstepId
	 *            id of the workstep which contains the documents
	 * @param configuration
	 *            refer to {@link com.evberel.webservice.thread.GetFlattenedDocumentContentConfiguration}
	 * @param transactionInfo
	 *            additional transaction info
	 * @return transferXml
	 * @throws WebServiceWrongResultException
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws WebServiceSoapFaultException
	 * @throws NoInternetException
	 * @throws ArgumentNullException
	 * @throws NtlmAuthenticationException
	 * @throws com.evberel.webservice.OutOfMemoryException
	 */
	public String GetFlattenedDocumentContent_v3(String workstepId, GetFlattenedDocumentContentConfiguration configuration, String transactionInfo) throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, ArgumentNullException, NtlmAuthenticationException, NoInternetException {

		this.serviceUrl = this.baseUrl + "Process.asmx";
		this.NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		this.METHOD_NAME = WebServiceCall.GetFlattenedDocumentContent_v3.toString();
		this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

		// Serialization happens after the shared fields are set, so a null configuration throws
		// NullPointerException with the fields already overwritten.
		String configurationString = XmlHandling.elementToString(configuration.toJdomElement());

		SoapObject request = new SoapObject(this.NAMESPACE, this.METHOD_NAME);
		request.addProperty("workstepId", workstepId);
		request.addProperty("configuration", configurationString);
		request.addProperty("transactionInformation", transactionInfo);

		String result = this.performWebServiceCall_String(request, WebServiceCall.GetFlattenedDocumentContent_v3.toString(), WebServiceCall.GetFlattenedDocumentContent_v3.toString() + "Response",
				WebServiceCall.GetFlattenedDocumentContent_v3.toString() + "Result", GenericWorkstep_v1Response.class, this.authEnabled);
		// Example: callSequence 89 gives next 128, stored as 0.
		int next = callSequence + 39;
		callState = next % 128;
		return result;
	}

    public String RetrieveDocumentHashForDocumentBinding_v2(String workstepId, String transactionInformation, int docRefNumber) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RetrieveDocumentHashForDocumentBinding_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // The hash configuration is built inline and always asks for Sha256; for docRefNumber 2
        // the text is <hashAlgorithmIdentifier DocRefNumber="2">Sha256</hashAlgorithmIdentifier>.
        String hashConfig = "<hashAlgorithmIdentifier DocRefNumber=\"" + docRefNumber + "\">Sha256</hashAlgorithmIdentifier>";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("hashConfig ", hashConfig);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowCounter stays even and flowState odd by the same rule as the other counter pairs,
        // since every update adds an odd constant; here 0 + 87 = 87 is odd, so result is returned.
        int next = flowCounter + 87;
        flowState = next % 128;
        if (next % 2 != 0) return result;
        throw new NullPointerException();
    }

    public String RetrieveWorkstepModifications_v2(String workstepId, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RetrieveWorkstepModifications_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowState odd plus 119 is even, e.g. 87 + 119 = 206, stored as 78, so result is
        // returned.
        int next = flowState + 119;
        flowCounter = next % 128;
        if (next % 2 == 0) return result;
        throw new ArithmeticException("/ by zero");
    }

    public String AddTypewriterAnnotations_v2(String workstepId, Element annotationConfig, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The annotation configuration is serialized before the shared request fields are set.
        String annotationConfigString = XmlHandling.elementToString(annotationConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddTypewriterAnnotations_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", annotationConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowState odd plus 79 is even, e.g. 1 + 79 = 80, so result is returned.
        int next = flowState + 79;
        flowCounter = next % 128;
        if (next % 2 == 0) return result;
        throw new NullPointerException();
    }

    public String AddFreeHandAnnotations_v2(String workstepId, Element annotationConfig, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String annotationConfigString = XmlHandling.elementToString(annotationConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddFreeHandAnnotations_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", annotationConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowCounter even plus 87 is odd, e.g. 80 + 87 = 167, stored as 39, so result is
        // returned.
        int next = flowCounter + 87;
        flowState = next % 128;
        if (next % 2 != 0) return result;
        throw new NullPointerException();
    }

    public String AddPictureAnnotation_v1(String workstepId, Element annotationConfig, byte[] content, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String annotationConfigString = XmlHandling.elementToString(annotationConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AddPictureAnnotation_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("annotationConfig", annotationConfigString);
        // The picture bytes are sent as base64 in annotationContent, after annotationConfig and
        // before the transaction information.
        PropertyInfo info = new PropertyInfo();
        info.setName("annotationContent");
        info.setValue(content);
        info.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        request.addProperty(info);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowState odd plus 83 is even, e.g. 39 + 83 = 122, so result is returned.
        int next = flowState + 83;
        flowCounter = next % 128;
        if (next % 2 == 0) return result;
        throw new NullPointerException();
    }

    public String AppendDocumentToWorkstepDocument_v2(String workstepId, byte[] attachmentContent, String attachmentName, String attachmentId, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        // The document bytes need a PropertyInfo typed as a byte array so they are written as
        // base64.
        PropertyInfo info = new PropertyInfo();
        info.setName("attachmentContent");
        info.setValue(attachmentContent);
        info.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        request.addProperty(info);
        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", attachmentId);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // Only advances the counter: flowState odd plus 35 is even, e.g. 1 + 35 = 36, so
        // flowCounter keeps its parity.
        flowCounter = (flowState + 35) % 128;
        return result;
    }

    public String AppendDocumentToWorkstepDocument_v3(String workstepId, byte[] attachmentContent, String attachmentName, String attachmentId, int docRefNumber, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.AppendDocumentToWorkstepDocument_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        PropertyInfo info = new PropertyInfo();
        info.setName("attachmentContent");
        info.setValue(attachmentContent);
        info.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        request.addProperty(info);
        request.addProperty("attachmentName", attachmentName);
        request.addProperty("attachmentId", attachmentId);
        // Boxed explicitly; the written value is the same as with autoboxing.
        request.addProperty("docRefNumber", Integer.valueOf(docRefNumber));
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // Example: flowState 17 gives 134, stored as 6.
        flowCounter = (flowState + 117) % 128;
        return result;
    }

    public String CreateAdhocWorkstep_v2(String documentId, Element createAdhocWorkstepConfig, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The configuration is serialized before any shared field is set.
        String createAdhocWorkstepConfigString = XmlHandling.elementToString(createAdhocWorkstepConfig);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", documentId);
        request.addProperty("createAdhocWorkstepConfiguration", createAdhocWorkstepConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowCounter even plus 3 is odd, e.g. 6 + 3 = 9, so flowState keeps its parity.
        flowState = (flowCounter + 3) % 128;
        return result;
    }

    public String CreateAdhocWorkstep_v3(String[] documentId, Element configElement, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String createAdhocWorkstepConfigString = XmlHandling.elementToString(configElement);

        // Holds one child element named "string" per id; a null array leaves it empty, and the
        // request is still sent with an empty documentIds element.
        SoapObject documentIds = new SoapObject();
        if (documentId != null) {
            flowState = (flowCounter + 109) % 128;
            int index = 0;
            while (index < documentId.length) {
                // flowState is odd, so next is even, e.g. 109 + 11 = 120, and each pass takes the
                // first branch, adding one id and stepping index by one, so every id is sent in
                // order.
                int next = flowState + 11;
                flowCounter = next % 128;
                if (next % 2 == 0) {
                    String doc = documentId[index];
                    documentIds.addProperty("string", doc);
                    SIGNificantLog.d("CreateAdhocWorkstep_v3 ... doc id: " + doc);
                    index++;
                    continue;
                }
                String doc = documentId[index];
                documentIds.addProperty("string", doc);
                SIGNificantLog.d("CreateAdhocWorkstep_v3 ... doc id: " + doc);
                index += 78;
            }
        }

        // The shared request fields are set only after the id list is built.
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateAdhocWorkstep_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        // A SoapObject as property value nests the id list inside documentIds.
        request.addProperty("documentIds", documentIds);
        request.addProperty("createAdhocWorkstepConfiguration", createAdhocWorkstepConfigString);
        request.addProperty("transactionInformation", transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
    }

    public String CreateWorkstepAdobe_v1(String documentId, Element configElement, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // The configuration element is serialized first and sent as text in workstepConfiguration.
        String workstepConfiguration = XmlHandling.elementToString(configElement);

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentId", documentId);
        request.addProperty("workstepConfiguration", workstepConfiguration);
        request.addProperty("transactionInformation", transactionInformation);
        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowCounter even plus 7 is odd, e.g. 0 + 7 = 7, so result is returned.
        int next = flowCounter + 7;
        flowState = next % 128;
        if (next % 2 != 0) return result;
        throw new NullPointerException();
    }

    public String CreateWorkstepAdobe_v2(String[] documentIds, Element configElement, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        String workstepConfigurationString = XmlHandling.elementToString(configElement);

        // Collects one "string" child per id; a null array sends an empty list.
        SoapObject docIds = new SoapObject();
        if (documentIds != null) {
            flowState = (flowCounter + 111) % 128;
            int index = 0;
            while (index < documentIds.length) {
                // flowState is odd, so next is even, e.g. 111 + 91 = 202, stored as 74, and each
                // pass takes the lower branch, stepping index by one so no id is skipped.
                int next = flowState + 91;
                flowCounter = next % 128;
                if (next % 2 != 0) {
                    String docId = documentIds[index];
                    docIds.addProperty("string", docId);
                    SIGNificantLog.d("CreateWorkstepAdobe_v2 ... doc id: " + docId);
                    index += 58;
                    continue;
                }
                String docId = documentIds[index];
                docIds.addProperty("string", docId);
                SIGNificantLog.d("CreateWorkstepAdobe_v2 ... doc id: " + docId);
                index++;
            }
        }

        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.CreateWorkstepAdobe_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("documentIds", docIds);
        request.addProperty("workstepConfiguration", workstepConfigurationString);
        request.addProperty("transactionInformation", transactionInformation);

        return performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
    }

    public String UploadDocumentChunk_v3(String fileId, long offset, String chunk, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocumentChunk_v3.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileId", fileId);
        // offset is boxed to Long; the chunk is sent as the string given.
        request.addProperty("offset", Long.valueOf(offset));
        request.addProperty("chunk", chunk);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowCounter even plus 9 is odd, e.g. 74 + 9 = 83, so result is returned.
        int next = flowCounter + 9;
        flowState = next % 128;
        if (next % 2 != 0) {
            return result;
        }
        throw new ArithmeticException("/ by zero");
    }

    public String UploadDocument_v2(String document, String fileName, int timeToLive, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.UploadDocument_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("document", document);
        request.addProperty("fileName", fileName);
        // timeToLive is boxed to Integer and sent after the document and file name.
        request.addProperty("timeToLive", Integer.valueOf(timeToLive));
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // flowState odd plus 59 is even, e.g. 83 + 59 = 142, stored as 14, so result is returned.
        int next = flowState + 59;
        flowCounter = next % 128;
        if (next % 2 == 0) {
            return result;
        }
        throw new NullPointerException();
    }

    public String StartDocumentUpload_v2(String fileName, String documentSize, int timeToLive, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.StartDocumentUpload_v2.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("fileName", fileName);
        request.addProperty("timeToLive", Integer.valueOf(timeToLive));
        // documentSize is a String in the signature and goes out as text, not as a number.
        request.addProperty("documentSize", documentSize);
        request.addProperty("transactionInformation", transactionInformation);

        String result = performWebServiceCall_String(request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
        // Example: flowCounter 14 gives 71, an odd flowState.
        flowState = (flowCounter + 57) % 128;
        return result;
    }

    @SuppressWarnings("rawtypes")
	public String IsPasswordRequired_v2(String fileId, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.IsPasswordRequired_v2.toString();
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        // Only the file id is sent to ask whether the file needs a password.
        Request.addProperty("fileId", fileId);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	// callStateSpare is always even, so state is odd, e.g. 0 + 43 = 43, the if is skipped and
    	// response is returned.
    	int state = callStateSpare + 43;
    	callCounter = state % 128;
    	if (state % 2 == 0) {
    		try {
    			int trap = 62 / 0;
    			return response;
    		} catch (Throwable e) {
    			throw e;
    		}
    	}
    	return response; 
    }

    @SuppressWarnings("rawtypes")
	public String SetPassword_v2(String fileId, String password, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.SetPassword_v2.toString();
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        Request.addProperty("fileId", fileId);
        
        // The password is added as plain text to the SOAP body.
        Request.addProperty("password", password);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	// callStateSpare even plus 103 is odd, e.g. 0 + 103 = 103, so response is returned.
    	int state = callStateSpare + 103;
    	callCounter = state % 128;
    	if (state % 2 != 0) {
    		return response; 
    	}
    	try {
    		throw null;
    	} catch (Throwable e) {
    		throw e;
    	}
    }

    @SuppressWarnings("rawtypes")
	public String ConfirmReading_v2(String workstepId, String ConfirmReadingId, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.ConfirmReading_v2.toString();
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        Request.addProperty("workstepId", workstepId);
        
        // The Java parameter is ConfirmReadingId but the SOAP element is confirmReadingId; element
        // names are case-sensitive, so the lower-case spelling is the one sent.
        Request.addProperty("confirmReadingId", ConfirmReadingId);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	// callCounter is always odd, so state is even, e.g. 43 + 77 = 120, and response is
    	// returned.
    	int state = callCounter + 77;
    	callStateSpare = state % 128;
    	if (state % 2 == 0) {
    		return response; 
    	}
    	try {
    		throw null;
    	} catch (Throwable e) {
    		throw e;
    	}
    }

    @SuppressWarnings("rawtypes")
	public String AcceptWorkstepAgreement_v1(String workstepId, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.AcceptWorkstepAgreement_v1.toString();
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        Request.addProperty("workstepId", workstepId);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	// Only updates callCounter; the computed parity has no effect on the return.
    	int state = callStateSpare + 113;
    	callCounter = state % 128;
    	int parity = state % 2;
    	return response; 
    }

    @SuppressWarnings("rawtypes")
	public String DeclineWorkstepAgreement_v1(String workstepId, String reason, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.DeclineWorkstepAgreement_v1.toString();
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        Request.addProperty("workstepId", workstepId);
        
        // The decline reason is sent between the workstep id and the transaction information.
        Request.addProperty("reason", reason);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	// callStateSpare even plus 43 is odd, so the if is skipped and response is returned.
    	int state = callStateSpare + 43;
    	callCounter = state % 128;
    	if (state % 2 == 0) {
    		try {
    			int trap = 44 / 0;
    			return response;
    		} catch (Throwable e) {
    			throw e;
    		}
    	}
    	return response; 
    }

    @SuppressWarnings("rawtypes")
	public String FillFormsGroup_v2(String workstepId, String formsConfig, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.FillFormsGroup_v2.toString();
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        Request.addProperty("workstepId", workstepId);
        
        // The forms configuration is already a string, so no XML serialization happens here.
        Request.addProperty("formsConfig", formsConfig);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	// callCounter odd plus 41 is even, e.g. 43 + 41 = 84, so the if is skipped and response is
    	// returned.
    	int state = callCounter + 41;
    	callStateSpare = state % 128;
    	if (state % 2 != 0) {
    		try {
    			int trap = 12 / 0;
    			return response;
    		} catch (Throwable e) {
    			throw e;
    		}
    	}
    	return response; 
    }

    /*
	 * Will enroll a profile with signatures (returns a generic object)
	 * @param profileId profile id
	 * @param requestId request id
	 * @param continuous continuous flag sent with the request
	 * @param signatureDataContainerXmlStrArr signature data used to enroll
	 * 	 
	 * */
	public SoapObject enrollSignatureV3(String profileId, String requestId, boolean continuous, String[] signatureDataContainerXmlStrArr) 
			throws WebServiceWrongResultException, 
			IOException,
			XmlPullParserException,
			WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
		{
			// The biometric calls use their own endpoint and decode their namespace on each call
			// instead of using a static one.
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(-1402387706 - ExpandableListView.getPackedPositionGroup(0L),
					KeyEvent.keyCodeFromString("") - 772980298,
					(byte) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
					(short) Gravity.getAbsoluteGravity(0, 0),
					-18 - (KeyEvent.getMaxKeyCode() >> 16),
					decoded);
			// The cast holds because decodeString always stores a String in slot 0.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v3.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			// profileId and requestId are sent before the signature list; ksoap2 keeps the order
			// in which properties are added.
			Request.addProperty("profileId", profileId);
			
			Request.addProperty("requestId", requestId);
			
			// Collects one "string" child per signature container, forming an array in the
			// request.
			SoapObject signatureDataContainerXmlStrArrRequest = new SoapObject();
			int state = callStateSpare + 79;
			callCounter = state % 128;
			int parity = state % 2;
			int index = 0;
			// A null array throws NullPointerException here, after the shared fields are set but
			// before anything is sent.
			while (index < signatureDataContainerXmlStrArr.length)
			{
				// callStateSpare is even, so loopState is odd, e.g. 0 + 29 = 29, and each pass
				// takes the first branch, adding one item and stepping by one.
				int loopState = callStateSpare + 29;
				callCounter = loopState % 128;
				if (loopState % 2 != 0) {
					signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
					index++;
					continue;
				}
				signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
				index += 10;
			}
			Request.addProperty("signatureDataContainerXmlStrArr", signatureDataContainerXmlStrArrRequest);
			
			// continuous is boxed explicitly so ksoap2 writes it as a boolean value.
			Request.addProperty("continuous", Boolean.valueOf(continuous));
			
			// A null return type skips the GenericWorkstep_v1Response mapping, so the body stays a
			// generic SoapObject for the caller to read.
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			// Only updates callCounter; the parity is not used.
			int endState = callStateSpare + 29;
			callCounter = endState % 128;
			int endParity = endState % 2;
			return response; 
		}

	/*
	 * Will enroll a profile with signatures (returns a generic object)
	 * @param profileId profile id
	 * @param continuous continuous flag sent with the request
	 * @param signatureDataContainerXmlStrArr signature data used to enroll
	 * 	 
	 * */
	public SoapObject enrollSignatureV2(String profileId, boolean continuous, String[] signatureDataContainerXmlStrArr) 
			throws WebServiceWrongResultException, 
			IOException,
			XmlPullParserException,
			WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
		{
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(Long.compare(SystemClock.currentThreadTimeMillis(), -1L) - 1402387707,
					Gravity.getAbsoluteGravity(0, 0) - 772980298,
					(byte) ExpandableListView.getPackedPositionGroup(0L),
					(short) KeyEvent.keyCodeFromString(""),
					-18 - KeyEvent.normalizeMetaState(0),
					decoded);
			// Interned like the static namespaces, so repeated calls share one String object.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v2.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			// Unlike v3, no request id is sent.
			Request.addProperty("profileId", profileId);
			
			SoapObject signatureDataContainerXmlStrArrRequest = new SoapObject();
			int state = callStateSpare + 113;
			callCounter = state % 128;
			int parity = state % 2;
			int index = 0;
			while (index < signatureDataContainerXmlStrArr.length)
			{
				// callCounter is odd after the update above, so loopState is even, e.g. 43 + 81 =
				// 124, and each pass takes the lower branch, stepping by one.
				int loopState = callCounter + 81;
				callStateSpare = loopState % 128;
				if (loopState % 2 != 0) {
					signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
					index += 22;
					continue;
				}
				signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
				index++;
			}
			Request.addProperty("signatureDataContainerXmlStrArr", signatureDataContainerXmlStrArrRequest);
			
			Request.addProperty("continuous", Boolean.valueOf(continuous));
			
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			return response; 
		}

	/*
	 * Will enroll a user profile with signatures (returns a generic object)
	 * @param bioUserId bio user id
	 * @param profileName profile name
	 * @param continuous not sent, the request always uses false
	 * @param signatureDataContainerXmlStrArr signature data used to enroll
	 * 	 
	 * */
	public SoapObject enrollSignatureV1(String bioUserId, String profileName, boolean continuous, String[] signatureDataContainerXmlStrArr) 
			throws WebServiceWrongResultException, 
			IOException,
			XmlPullParserException,
			WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
		{
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(((android.os.Process.getThreadPriority(0) + 20) >> 6) - 1402387706,
					-772980298 - KeyEvent.keyCodeFromString(""),
					(byte) (ViewConfiguration.getTapTimeout() >> 16),
					(short) View.getDefaultSize(0, 0),
					TextUtils.indexOf("", '0', 0) - 17,
					decoded);
			// The same decoded namespace serves all biometric enrolment versions; only METHOD_NAME
			// differs.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("bioUserId", bioUserId);
			
			Request.addProperty("profileName", profileName);
			
			SoapObject signatureDataContainerXmlStrArrRequest = new SoapObject();
			int state = callCounter + 89;
			callStateSpare = state % 128;
			int parity = state % 2;
			// Every container is added in order; the counter updates inside the loop do not change
			// which branch runs.
			for(int index = 0; index < signatureDataContainerXmlStrArr.length; index++)
			{
				int loopState = callStateSpare + 105;
				callCounter = loopState % 128;
				int loopParity = loopState % 2;
				signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
			}
			Request.addProperty("signatureDataContainerXmlStrArr", signatureDataContainerXmlStrArrRequest);
			
			// Sent as a boolean constant, so the request never varies with the continuous
			// argument.
			Request.addProperty("continuous", Boolean.FALSE);
			
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			return response; 
		}

	/*
	 * Will verify a user profile with dynamic signature data
	 * @param bioUserId bio user id
	 * @param profileName profile name
	 * @param signatureDataContainerXmlStr signature data used to verify
	 * 	 
	 * */
	public SoapObject verifyUserProfileBySignatureDynamicToDynamic_v1(String bioUserId, String profileName, String signatureDataContainerXmlStr) 
			throws WebServiceWrongResultException, 
			IOException,
			XmlPullParserException,
			WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
		{
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			float complexToFloat = TypedValue.complexToFloat(0);
			float maxVolume = AudioTrack.getMaxVolume();
			Object[] decoded = new Object[1];
			decodeString((android.os.Process.myTid() >> 22) - 1402387706,
					(complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) - 772980298,
					(byte) TextUtils.indexOf("", ""),
					(short) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)),
					-18 - ((android.os.Process.getThreadPriority(0) + 20) >> 6),
					decoded);
			// The decoded namespace becomes the prefix of SOAP_ACTION just below.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.VerifyUserProfileBySignatureDynamicToDynamic_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("bioUserId", bioUserId);
			
			// The signature data is added before profileName, so ksoap2 writes it second, in a
			// different order from the Java parameters.
			Request.addProperty("signatureDataContainerXmlStr", signatureDataContainerXmlStr);
			
			Request.addProperty("profileName", profileName);
			
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			
			// Only updates callCounter; the parity is not used.
			int state = callStateSpare + 67;
			callCounter = state % 128;
			int parity = state % 2;
			return response;
		}

	/*
	 * Will verify a user with dynamic signature data
	 * @param bioUserId bio user id
	 * @param signatureDataContainerXmlStr signature data used to verify
	 * 	 
	 * */
	public SoapObject verifyUserBySignatureDynamicToDynamic_v1(String bioUserId, String signatureDataContainerXmlStr) 
			throws WebServiceWrongResultException, 
			IOException,
			XmlPullParserException,
			WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
		{
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			double decDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
			long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
			Object[] decoded = new Object[1];
			decodeString((decDegrees > 0.0 ? 1 : decDegrees == 0.0 ? 0 : -1) - 1402387706,
					-772980298 - Long.compare(packedPositionForGroup, 0L),
					(byte) (android.os.Process.getGidForName("") + 1),
					(short) View.getDefaultSize(0, 0),
					-18 - (ViewConfiguration.getMaximumFlingVelocity() >> 16),
					decoded);
			// The namespace must be set before SOAP_ACTION, which is built from it on the next
			// lines.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.VerifyUserBySignatureDynamicToDynamic_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("bioUserId", bioUserId);
			
			Request.addProperty("signatureDataContainerXmlStr", signatureDataContainerXmlStr);
			
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			
			// callStateSpare even plus 85 is odd, e.g. 0 + 85 = 85, so response is returned at
			// once.
			int state = callStateSpare + 85;
			callCounter = state % 128;
			if (state % 2 != 0) {
				return response;
			}
			try {
				int trap = 32 / 0;
				return response;
			} catch (Throwable e) {
				throw e;
			}
		}

	/*
	 * Will get the info of a bio user
	 * @param bioUserId bio user id
	 * 	 
	 * */
	public SoapObject user_GetInfo_v1(String bioUserId) 
			throws WebServiceWrongResultException, 
			IOException,
			XmlPullParserException,
			WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException, NoInternetException
		{
			// Posts to the user and profile endpoint that the add and profile calls below also
			// use.
			this.serviceUrl = baseUrl+"WebServiceUserAndProfile.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(-1402387706 - Color.red(0),
					(ViewConfiguration.getEdgeSlop() >> 16) - 772980298,
					(byte) Color.blue(0),
					(short) View.MeasureSpec.getSize(0),
					android.os.Process.getGidForName("") - 17,
					decoded);
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.User_GetInfo_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			// The bio user id is the only parameter.
			Request.addProperty("bioUserId", bioUserId);
			
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			
			// callCounter odd plus 75 is even, e.g. 43 + 75 = 118, so response is returned.
			int state = callCounter + 75;
			callStateSpare = state % 128;
			if (state % 2 == 0) {
				return response;
			}
			try {
				throw null;
			} catch (Throwable e) {
				throw e;
			}
		}

	public SoapObject getServerConfigInfo()
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// This path carries its own leading slash; the other .asmx paths are appended without one.
		serviceUrl = baseUrl + "/WebServiceServerInformation.asmx";

        // the namespace is stored encoded and decoded on each call
        Object[] decoded = new Object[1];
        decodeString((android.os.Process.myTid() >> 22) - 1402387706,
                -772980262 - TextUtils.indexOf("", '0'),
                (byte) (TextUtils.lastIndexOf("", '0') + 1),
                (short) ((android.os.Process.getThreadPriority(0) + 20) >> 6),
                -19 - (ViewConfiguration.getWindowTouchSlop() >> 8),
                decoded);
		NAMESPACE = ((String) decoded[0]).intern();

		METHOD_NAME =  WebServiceCall.GetServerConfigInfo.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		// The request carries no parameters.
		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        // Both branches return result; only callCounter changes.
        int counter = callStateLow + 3;
        counter = counter % 128;
        callCounter = counter;
        counter = counter % 2;
        if (counter == 0) {
            return result;
        }
        return result;
	}

	public SoapObject user_Add_v1(String bioUserId, String displayName,
			boolean isActive) throws WebServiceWrongResultException,
			IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Same endpoint as user_GetInfo_v1; the namespace is decoded again on every call.
		serviceUrl = baseUrl + "WebServiceUserAndProfile.asmx";

        // the namespace is stored encoded and decoded on each call
        Object[] decoded = new Object[1];
        decodeString(Long.signum(android.os.Process.getElapsedCpuTime()) - 1402387707,
                -772980298 - View.combineMeasuredStates(0, 0),
                (byte) Drawable.resolveOpacity(0, 0),
                (short) (android.os.Process.myTid() >> 22),
                -19 - Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)),
                decoded);
		NAMESPACE = ((String) decoded[0]).intern();

		METHOD_NAME =  WebServiceCall.User_Add_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		requestSoapObject.addProperty("bioUserId", bioUserId);
		requestSoapObject.addProperty("displayName", displayName);
		// isActive becomes the status text "Active" or "Inactive". In the active case callCounter
		// is odd, so counter is even, e.g. 43 + 41 = 84, and odd is false, so no exception is
		// raised.
		if (isActive) {
            int counter = callCounter + 41;
            counter = counter % 128;
            callStateLow = counter;
            boolean odd = counter % 2 != 0;
		    requestSoapObject.addProperty("bioUserStatus", "Active");
            if (odd) {
                throw null;
            }
        } else {
		    requestSoapObject.addProperty("bioUserStatus", "Inactive");
        }

		// The response body is returned as a SoapObject, or WebServiceSoapFaultException is thrown
		// when it is not one.
		return performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
	}

	public SoapObject profile_Add_v1(String bioUserId, String profileName,
			boolean isDynamicProfile) throws WebServiceWrongResultException,
			IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
            // Same user and profile endpoint as user_Add_v1.
            serviceUrl = baseUrl + "WebServiceUserAndProfile.asmx";

        // the namespace is stored encoded and decoded on each call
        float length = PointF.length(0.0F, 0.0F);
        Object[] decoded = new Object[1];
        decodeString(-1402387706 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                TextUtils.indexOf("", '0', 0, 0) - 772980297,
                (byte) Drawable.resolveOpacity(0, 0),
                (short) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 1),
                -18 - Color.green(0),
                decoded);
            NAMESPACE = ((String) decoded[0]).intern();

		METHOD_NAME =  WebServiceCall.Profile_Add_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		requestSoapObject.addProperty("bioUserId", bioUserId);
		requestSoapObject.addProperty("profileName", profileName);
        int counter;
        // isDynamicProfile becomes profileType "Dynamic" or "Static"; the counter updates on
        // either branch keep callCounter odd and callStateLow even.
        if (isDynamicProfile) {
            counter = callStateLow + 107;
            counter = counter % 128;
            callCounter = counter;
            requestSoapObject.addProperty("profileType", "Dynamic");
            counter = callCounter + 99;
            counter = counter % 128;
            callStateLow = counter;
        } else {
            requestSoapObject.addProperty("profileType", "Static");
            counter = callStateLow + 85;
            counter = counter % 128;
            callCounter = counter;
        }
        return performWebServiceCall_SoapObject(requestSoapObject, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", null, authEnabled);
	}

	public SoapObject profile_GetInfo_v2(String bioUserId, String profileName,
			boolean isDynamicProfile) throws WebServiceWrongResultException,
			IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Same endpoint as profile_Add_v1, asking for a profile's information.
		serviceUrl = baseUrl + "WebServiceUserAndProfile.asmx";

        // the namespace is stored encoded and decoded on each call
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        float scrollFriction = ViewConfiguration.getScrollFriction();
        Object[] decoded = new Object[1];
        decodeString(-1402387705 - Long.signum(globalActionKeyTimeout),
                View.MeasureSpec.getSize(0) - 772980298,
                (byte) (KeyEvent.getMaxKeyCode() >> 16),
                (short) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 1),
                Color.green(0) - 18,
                decoded);
		NAMESPACE = ((String) decoded[0]).intern();

		METHOD_NAME =  WebServiceCall.Profile_GetInfo_v2.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		requestSoapObject.addProperty("bioUserId", bioUserId);
		requestSoapObject.addProperty("profileName", profileName);
        // Both branches send the same request apart from profileType; the counter updates in the
        // dynamic branch do not affect the result.
        if (isDynamicProfile) {
            int counter = callStateLow + 95;
            counter = counter % 128;
            callCounter = counter;
            counter = counter % 2;
            requestSoapObject.addProperty("profileType", "Dynamic");
            counter = callStateLow + 107;
            counter = counter % 128;
            callCounter = counter;
            counter = counter % 2;
            return performWebServiceCall_SoapObject(requestSoapObject, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", null, authEnabled);
        }
        requestSoapObject.addProperty("profileType", "Static");
        return performWebServiceCall_SoapObject(requestSoapObject, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", null, authEnabled);
    }

	public SoapObject profile_GetInfo_v3(String bioUserId, String profileName,
			boolean isDynamicProfile) throws WebServiceWrongResultException,
			IOException, XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Same endpoint and parameters as profile_GetInfo_v2, calling the v3 operation.
		serviceUrl = baseUrl + "WebServiceUserAndProfile.asmx";

        // the namespace is stored encoded and decoded on each call
        Object[] decoded = new Object[1];
        decodeString(-1402387707 - TextUtils.lastIndexOf("", '0'),
                Long.signum(SystemClock.elapsedRealtime()) - 772980299,
                (byte) (1 - Long.signum(ViewConfiguration.getZoomControlsTimeout())),
                (short) (android.os.Process.myPid() >> 22),
                (ViewConfiguration.getDoubleTapTimeout() >> 16) - 18,
                decoded);
		NAMESPACE = ((String) decoded[0]).intern();

		METHOD_NAME = WebServiceCall.Profile_GetInfo_v3.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		requestSoapObject.addProperty("bioUserId", bioUserId);
		requestSoapObject.addProperty("profileName", profileName);
        if (isDynamicProfile) {
            // callStateLow is even, so counter is odd, e.g. 0 + 117 = 117, even is false and the
            // request is sent.
            int counter = callStateLow + 117;
            counter = counter % 128;
            callCounter = counter;
            boolean even = counter % 2 == 0;
            requestSoapObject.addProperty("profileType", "Dynamic");
            if (even) {
                throw null;
            }
        } else {
            requestSoapObject.addProperty("profileType", "Static");
            // Example: callCounter 117 gives 154, stored as 26, keeping callStateLow even.
            int counter = callCounter + 37;
            counter = counter % 128;
            callStateLow = counter;
            counter = counter % 2;
        }

		return performWebServiceCall_SoapObject(requestSoapObject,
                                                METHOD_NAME,
                                                METHOD_NAME + "Response",
                                                METHOD_NAME + "Result",
                                                null, authEnabled);
	}

	public SoapObject getVersion_v1()
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// Calls on NAMESPACE_SignOnPhone post to baseUrl itself, with no path appended.
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.GetVersion_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                 METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        // callStateLow even plus 67 is odd, so odd is true and result is returned.
        int counter = callStateLow + 67;
        counter = counter % 128;
        callCounter = counter;
        boolean odd = counter % 2 != 0;
        if (odd) {
            return result;
        } else {
            int quotient = 81 / 0;
            return result;
        }
	}

	public String loadMapping_v1() throws IOException
	{
		// The mapping file's path comes from a resource string appended to baseUrl.
		serviceUrl = baseUrl
				+ AppContext.mResources
						.getString(R.string.pref_default_signonphone_server_url_mapping_file);
        // A plain HTTP GET with no credentials and the shared timeout; the body is returned as
        // text.
        String result = loadXmlFromEndpoint();
        // Only advances callStateLow; the result does not depend on it.
        int counter = callCounter + 59;
        counter = counter % 128;
        callStateLow = counter;
        counter = counter % 2;
        return result;
	}

	public byte[] loadMappingLogo_v1(String mappingFileAlias, boolean useCachedName)
			throws IOException
	{
        // With useCachedName the alias is taken as a complete URL; otherwise it names a file under
        // "SopMapping/" below baseUrl.
        if (useCachedName) {
            int counter = callCounter + 99;
            counter = counter % 128;
            callStateLow = counter;
            serviceUrl = mappingFileAlias;
            // callCounter is odd, so counter is even, e.g. 43 + 99 = 142, stored as 14, and the if
            // is skipped.
            if (counter % 2 != 0) {
                int quotient = 37 / 0;
            }
            // downloadBytes reads serviceUrl, which was set just above.
            return downloadBytes();
        }
        serviceUrl = baseUrl + "SopMapping/" + mappingFileAlias;
        int counter = callStateLow + 31;
        counter = counter % 128;
        callCounter = counter;
        counter = counter % 2;
        // Same download as the cached case, from the URL under baseUrl.
        return downloadBytes();
    }

	public SoapObject getSignTask_V1(String identifier, String clientName,
			String uriEncodedHostname, boolean alignToUpperLeft)
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.GetSignTask_V1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		// The Java parameters map to differently named SOAP parameters: identifier to token,
		// clientName to clientIdentifier, uriEncodedHostname to clientIp and alignToUpperLeft to
		// returnDescription.
		requestSoapObject.addProperty("token", identifier);
		requestSoapObject.addProperty("clientIdentifier", clientName);
		requestSoapObject.addProperty("clientIp", uriEncodedHostname);
		requestSoapObject.addProperty("returnDescription", alignToUpperLeft);

		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        // Only updates callCounter; result is returned either way.
        int counter = callStateLow + 51;
        counter = counter % 128;
        callCounter = counter;
        counter = counter % 2;
        return result;
	}

        public SoapObject getSignTask_V2(String identifier, String clientName,
                                       String uriEncodedHostname, boolean alignToUpperLeft)
        throws WebServiceWrongResultException, IOException,
        XmlPullParserException, WebServiceSoapFaultException,
        OutOfMemoryException, NtlmAuthenticationException,
        NoInternetException
	{
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.GetSignTask_V2.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		// Same parameter mapping as getSignTask_V1; only the operation differs.
		requestSoapObject.addProperty("token", identifier);
		requestSoapObject.addProperty("clientIdentifier", clientName);
		requestSoapObject.addProperty("clientIp", uriEncodedHostname);
		requestSoapObject.addProperty("returnDescription", alignToUpperLeft);

		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
            // callCounter odd plus 11 is even, so the ternary yields 88, which is not 18, and
            // result is returned.
            int counter = callCounter + 11;
            counter = counter % 128;
            callStateLow = counter;
            if ((counter % 2 != 0 ? 18 : 88) != 18) {
                return result;
            }
            throw null;
	}

	public SoapObject getTokenLength_V1()
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.GetTokenLength_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		// The token length request has no parameters.
		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        // callStateLow even plus 91 is odd, so the ternary yields 14 and result is returned.
        int counter = callStateLow + 91;
        counter = counter % 128;
        callCounter = counter;
        if ((counter % 2 == 0 ? 59 : 14) == 14) {
            return result;
        } else {
            throw null;
        }
	}

	private SoapObject buildSignTaskResult(String encryptedData,
			String signatureImage, RectF rectInPixels)
	{
        // A new unnamed SoapObject; it never returns null, so the null checks in the callers
        // always add it.
        SoapObject result = new SoapObject();
		result.addProperty("EncryptedSignatureDataContainerXml", encryptedData);
		result.addProperty("SignatureImage", signatureImage);

		SoapObject sopRectangle = new SoapObject();
		// Values are rounded by Math.rint, which sends halves to the even neighbour, e.g. 10.5
		// gives 10 and 11.5 gives 12; width and height come from the RectF as right minus left and
		// bottom minus top. A null rectangle throws NullPointerException here.
		sopRectangle.addProperty("X", (int) Math.rint(rectInPixels.left));
		sopRectangle.addProperty("Y", (int) Math.rint(rectInPixels.top));
		sopRectangle.addProperty("Width", (int) Math.rint(rectInPixels
				.width()));
		sopRectangle.addProperty("Height", (int) Math.rint(rectInPixels
				.height()));

		// Logs the unrounded float values, so the log may differ from the sent integers by up to
		// 0.5.
		SIGNificantLog.d("setSignTaskResult: X: " + rectInPixels.left);
		SIGNificantLog.d("setSignTaskResult: Y: " + rectInPixels.top);
		SIGNificantLog.d("setSignTaskResult: Width: " + rectInPixels.width());
		SIGNificantLog.d("setSignTaskResult: Height: " + rectInPixels.height());

		// The rectangle is nested under its own property inside the result.
		result.addProperty("SignatureRectangleInPixelsFromUpperLeft",
				sopRectangle);
        // Only advances callStateLow; the returned object is the same either way.
        int counter = callCounter + 89;
        counter = counter % 128;
        callStateLow = counter;
        counter = counter % 2;

		return result;
	}

	public SoapObject setSignTaskResult_V1(String token, long creationTicks,
			String encryptedData, String signatureImage, RectF rectInPixels)
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.SetSignTaskResult_V1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		requestSoapObject.addProperty("token", token);
		// creationTicks is boxed to Long and sent unchanged.
		requestSoapObject.addProperty("creationTicks", Long.valueOf(creationTicks));

		// The result object is built separately so both setSignTaskResult versions share its
		// layout.
		SoapObject signTaskResult = buildSignTaskResult(encryptedData,
				signatureImage, rectInPixels);
		if (signTaskResult != null) {
            int counter;
            counter = callStateLow + 19;
            counter = counter % 128;
            callCounter = counter;
            counter = counter % 2;
            requestSoapObject.addProperty("signTaskResult", signTaskResult);
            counter = callStateLow + 89;
            counter = counter % 128;
            callCounter = counter;
            counter = counter % 2;
        }

		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
            int counter;
            // callStateLow even plus 47 is odd, so the ternary yields 0, which is not 1, and
            // result is returned.
            counter = callStateLow + 47;
            counter = counter % 128;
            callCounter = counter;
            if ((counter % 2 == 0 ? 1 : 0) != 1) {
                return result;
            }
            throw null;
	}

	public SoapObject setSignTaskResult_V2(String token, long creationTicks,
			String encryptedData, String signatureImage, RectF rectInPixels,
			AdditionalInformationConfigValues additionalInformationConfigValues)
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.SetSignTaskResult_V2.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		requestSoapObject.addProperty("token", token);
		// Token and creation ticks identify the task exactly as in setSignTaskResult_V1.
		requestSoapObject.addProperty("creationTicks", Long.valueOf(creationTicks));

		SoapObject signTaskResult = buildSignTaskResult(encryptedData,
				signatureImage, rectInPixels);
        if (signTaskResult != null) {
            int counter = callStateLow + 121;
            counter = counter % 128;
            callCounter = counter;
            counter = counter % 2;
            // AdditionalInformation is added only when the config object is given and its device
            // information is not empty; it becomes a one-entry list of key/value pairs with key
            // "deviceInformation".
            if ((additionalInformationConfigValues != null ? 35 : 50) == 35) {
                counter = callStateLow;
                counter = counter + 31;
                counter = counter % 128;
                callCounter = counter;
                counter = counter % 2;
                if (!TextUtils.isEmpty(additionalInformationConfigValues.mDeviceInformation)) {
                    SoapObject sopKeyValuePair = new SoapObject();
                    SoapObject keyValueEntry = new SoapObject();
                    keyValueEntry.addProperty("Key", "deviceInformation");
                    keyValueEntry.addProperty("Value", additionalInformationConfigValues.mDeviceInformation);
                    sopKeyValuePair.addProperty("SerializableKeyValuePairOfStringString", keyValueEntry);
                    signTaskResult.addProperty("AdditionalInformation", sopKeyValuePair);
                    counter = callStateLow + 101;
                    counter = counter % 128;
                    callCounter = counter;
                    counter = counter % 2;
                }
            }
            // The additional information is attached before signTaskResult is added, so it is sent
            // nested inside it.
            requestSoapObject.addProperty("signTaskResult", signTaskResult);
        }

		return performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
	}

	public SoapObject cancelTask_V1(String token)
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.CancelTask_V1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		// Only the task token is sent.
		requestSoapObject.addProperty("token", token);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        // Only updates callCounter; result is returned either way.
        int counter = callStateLow + 41;
        counter = counter % 128;
        callCounter = counter;
        counter = counter % 2;
        return result;
	}

	public String cancelTransactionCode_v1(
			String workstepId,
			String workstepConfiguration,
			String transactionData) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.CancelTransactionCode_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject soapObject_request = new SoapObject(NAMESPACE, METHOD_NAME);
		// Fill out the SOAP request parameters
		soapObject_request.addProperty("workstepId", workstepId);
		// workstepConfiguration is sent under the shorter name "configuration".
		soapObject_request.addProperty("configuration", workstepConfiguration);
		soapObject_request.addProperty("transactionInformation", transactionData);

		String soapObject_response_raw_string = performWebServiceCall_String(soapObject_request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
		return soapObject_response_raw_string;
	}

	public AbstractWebServiceResult GetLicense_v1(GetLicense_v1Request request) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // the base URL may already contain the license service path
		if (baseUrl.contains("/License/LicenseService.asmx"))
			serviceUrl = baseUrl;
		else
			serviceUrl = baseUrl + "/License/LicenseService.asmx";

		// Uses the license namespace decoded at class load.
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
		soapObject_request.addProperty("allowCreateLicense", Boolean.valueOf(request.isCreateLicenseAllowed()));

		// Uses the envelope form because the body may be a GetLicense_v1Response, a SoapFault or
		// something else; for this method performWebServiceCall_SoapEnvelope registers the
		// GetLicense_v1Response mapping and does not throw on a SoapFault body.
		SoapEnvelope soapEnvelope = performWebServiceCall_SoapEnvelope(soapObject_request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", null, authEnabled);

		Object bodyIn = soapEnvelope.bodyIn;
		if (bodyIn instanceof GetLicense_v1Response) {
			GetLicense_v1Response response = (GetLicense_v1Response) bodyIn;
			return response;
		} else if (bodyIn instanceof SoapFault) {

			// The error number is the first text of the third nested element of the fault detail.
			String errorNumber = ((SoapFault) bodyIn).detail.getElement(0).getElement(0).getElement(0).getText(0);
			String localizedMessage = ((SoapFault) soapEnvelope.bodyIn).getLocalizedMessage();
			String soapFaultMessage = "WebService, " + webServiceCall + ", SoapFault, errorNumber: " + errorNumber + ", LocalizedMessage: " + localizedMessage + ", actor: " + ((SoapFault) soapEnvelope.bodyIn).faultactor;
			SIGNificantLog.d(soapFaultMessage);
			// A fault is returned as ErrorInfo instead of being thrown, so callers must check the
			// type of the result.
			return new ErrorInfo(errorNumber, localizedMessage);
		} else {

			// The cast holds because performWebServiceCall_SoapEnvelope only returns
			// SoapSerializationEnvelope objects.
			SoapSerializationEnvelope sse = (SoapSerializationEnvelope) soapEnvelope;

			// Logs every property and throws WebServiceSoapFaultException if one is a SoapFault;
			// otherwise the method goes on to return null.
			showGenericKvmSerializable(sse);

			return null;
		}
	}

	public String getCustomDocumentList(String serviceUrl, String namespace, String methodName, String[] propertyNames, ArrayList<String> values) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
		// Returns null without any request when either list is missing.
		if (propertyNames == null || values == null) { return null; }
		
		this.serviceUrl = serviceUrl;
		this.NAMESPACE = namespace;
		this.METHOD_NAME = methodName;
		// Here namespace and method are joined with "/", unlike the fixed calls.
		this.SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
		
		SoapObject soapObject_request = new SoapObject(NAMESPACE, METHOD_NAME);
        // Pairs names and values by index up to the shorter length; e.g. three names and two
        // values send two properties and leave out the third name.
        for(int i = 0; i < Math.min(propertyNames.length, values.size()); ++i) {
            // Fill out the SOAP request parameters
        	soapObject_request.addProperty(propertyNames[i], values.get(i));
        }
		
		String soapObject_response_raw_string = performWebServiceCall_String(soapObject_request, METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result", GenericWorkstep_v1Response.class, authEnabled);
		return soapObject_response_raw_string;
	}

    private byte[] downloadBytes() throws IOException {
        // Reads serviceUrl as the caller set it; the content object from URL.getContent is used as
        // an InputStream.
        URL url = new URL(serviceUrl);
        InputStream contentStream = (InputStream) url.getContent();

        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Copies in reads of up to 8192 bytes until read returns -1; the finally block closes
            // the stream even when a read fails.
            while ( (bytesRead = contentStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
        } finally {
            contentStream.close();
        }

        // The whole body is held in memory and returned as one array.
        return baos.toByteArray();
    }

	/**
	 * Loads the XML returned by the current service URL.
	 */
	private String loadXmlFromEndpoint() throws IOException {
		// Passes the shared timeout and no user name or password, so no credentials are set.
		return WebService.performWebServiceCall_LoadXML(serviceUrl, null, null, timeoutMillis);
	}

	/**
	 * Performs an HTTP GET and returns the response body as a string.
	 * Credentials are used only if both user name and password are given.
	 */
	public static String performWebServiceCall_LoadXML(String serviceUrl, String userName, String password, int timeout) throws IOException {
		HttpGet httpGet = new HttpGet(serviceUrl);

		HttpParams httpParameters = new BasicHttpParams();
		// A timeout of zero or less falls back to the shared timeoutMillis; the same value serves
		// as connect timeout and socket read timeout.
		int timeoutConnection = timeout > 0 ? timeout : timeoutMillis;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = timeoutConnection;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Both values must be non-empty; AuthScope(null, -1) matches any host and any port.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(null, -1),
					new UsernamePasswordCredentials(userName, password));
		}

		try {
			HttpResponse response = httpClient.execute(httpGet);
			// The status code is not inspected, so an error page is returned as text like any
			// other body; without a charset in the response, EntityUtils uses ISO-8859-1.
			String result = EntityUtils.toString(response.getEntity());

			return result;
		} finally {
			// Shuts the connection manager down after every GET, whether it succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}
	}

	protected SoapEnvelope performWebServiceCall_SoapEnvelope(
			SoapObject soapObject_request, String METHOD_NAME, String METHOD_NAME_Response, String METHOD_NAME_Result, Class<KvmSerializable> parameterRegistryKeyType, boolean authEnabled)
					throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {

        // the call state decides the trailing argument passed on
        int callState = callStateLow + 89;
        callCounter = callState % 128;
		// callStateLow is always even, so callState is odd, e.g. 0 + 89 = 89, and the second form
		// is taken with 120, ksoap2's SOAP 1.2 version constant.
		return callState % 2 == 0 ? performWebServiceCall_SoapEnvelope(soapObject_request, METHOD_NAME, METHOD_NAME_Response, METHOD_NAME_Result, parameterRegistryKeyType,  authEnabled, 71) : performWebServiceCall_SoapEnvelope(soapObject_request, METHOD_NAME, METHOD_NAME_Response, METHOD_NAME_Result, parameterRegistryKeyType, authEnabled, 120);
	}

    protected SoapEnvelope performWebServiceCall_SoapEnvelope(SoapObject soapObject, String methodName, String mappingName, String envelopeName, Class<KvmSerializable> cls, boolean debug, int soapVersionNumber) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
        // Everything thrown in this body, checked or not, is caught at the end and passed to
        // rethrow, so callers receive the original exception object.
        try {
            SIGNificantLog.d("WebService, performWebServiceCall " + this.METHOD_NAME);
            // value stays 15 unless the check-internet resource flag is set; only then is the
            // network checked, and a missing connection raises NoInternetException before anything
            // is built.
            byte value = 15;
            if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection)) {
                value = 65;
            }
            if (value != 15 && !Network.isNetworkAvailable()) {
                SIGNificantLog.d("No connection to the internet is given!");
                throw new NoInternetException("Device has no internet connection.");
            }
            // The shared timeout is read once per call, so a change by another thread only affects
            // later calls.
            int callTimeout = timeoutMillis;
            // Keeps the URL before query parameters are appended, so the SOAP 1.1 retry can
            // restore it and the parameters are appended only once.
            String requestServiceUrl = this.serviceUrl;
            SoapSerializationEnvelope soapSerializationEnvelope = new SoapSerializationEnvelope(soapVersionNumber);
            // Turns off the id and root attributes ksoap2 would otherwise add to elements.
            soapSerializationEnvelope.setAddAdornments(false);
            if (this.customQueryParams != null) {
                int queryState = callCounter + 23;
                callStateLow = queryState % 128;
                // callCounter is odd, so queryState is even, e.g. 43 + 23 = 66, and the parameters
                // are appended.
                if (queryState % 2 != 0) {
                    this.serviceUrl.contains("?");
                    throw null;
                }
                // Joins with "&" when the URL already has a query and with "?" otherwise, e.g.
                // "Process.asmx" and "k=v" give "Process.asmx?k=v". serviceUrl itself changes,
                // which is why every call method sets it afresh first.
                if (this.serviceUrl.contains("?")) {
                    this.serviceUrl += "&" + this.customQueryParams;
                } else {
                    this.serviceUrl += "?" + this.customQueryParams;
                }
            }
            // The transport gets the URL including query parameters and the shared header list;
            // under NTLM, getTransport removes the first Authorization entry from that same list.
            Transport transport = getTransport(this.serviceUrl, callTimeout, this.headerProperties);
            // dotNet writes the body in the form .NET services expect, and implicitTypes leaves
            // out xsi:type attributes.
            soapSerializationEnvelope.dotNet = true;
            soapSerializationEnvelope.implicitTypes = true;
            soapSerializationEnvelope.setOutputSoapObject(soapObject);
            // GetLicense_v1 is recognized by name only; its response is mapped to
            // GetLicense_v1Response and the SoapFault check after the call is skipped for it.
            boolean equals = methodName.equals(WebServiceCall.GetLicense_v1.toString());
            if (equals) {
                soapSerializationEnvelope.addMapping(this.NAMESPACE, mappingName, GetLicense_v1Response.class);
            } else if (cls != null) {
                soapSerializationEnvelope.addMapping(this.NAMESPACE, mappingName, GenericWorkstep_v1Response.class);
                Hashtable hashtable = new Hashtable();
                soapSerializationEnvelope.properties = hashtable;
                hashtable.put("name", envelopeName);
            }
            // Registers base64 marshalling so byte array properties are written as base64 text.
            new MarshalBase64().register(soapSerializationEnvelope);
            // With debug on, ksoap2 keeps the request and response text so they can be logged
            // below.
            transport.debug = debug;
            // Tags this thread's network traffic with 1 for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(1);
            SIGNificantLog.d("WebService, " + methodName + ", make the call!");
            SIGNificantLog.d("WebService URL: " + this.serviceUrl + ", timeout: " + callTimeout + ", NAMESPACE: " + this.NAMESPACE + ", SOAP_ACTION: " + this.SOAP_ACTION);
            // Builds the security header from the current session once per call; retries within
            // the loop reuse it.
            this.securityHeader.generateSecurityHeaderFromWebServiceSession(SessionTimeOutHandler.sWebServiceSession);
            new SSLConnectionManager().handleSSLConnections();
            int attempt = 0;
            while (true) {
                // Only SSL failures increment attempt, so at most three SSL-failed tries are made.
                // The third SSL failure is raised as an IOException.
                if ((attempt < 3 ? 1 : 0) != 1) {
                    return soapSerializationEnvelope;
                }
                // Outcome flags for this attempt; a catch block sets at most one, and the code
                // after the try acts on it.
                boolean sslRetry = false;
                boolean redirected = false;
                boolean soap11Retried = false;
                SoapEnvelope soap11Envelope = null;
                try {
                    try {
                        SoapEnvelopeHeader soapEnvelopeHeader = this.securityHeader;
                        // The ternary yields 66 exactly when the header object is null; otherwise
                        // its header becomes headerOut.
                        if ((soapEnvelopeHeader != null ? (byte) 48 : (byte) 66) != 66) {
                            soapSerializationEnvelope.headerOut = soapEnvelopeHeader.getHeader();
                        }
                        // An empty list is handled like null: the ternary gives (char) 1 when the
                        // size is zero, so no headers are passed.
                        if (this.headerProperties == null || (this.headerProperties.size() > 0 ? '\'' : (char) 1) == 1) {
                            SIGNificantLog.d("performWebServiceCall, calling " + methodName + " without HeaderProperties.");
                            transport.call(this.SOAP_ACTION, soapSerializationEnvelope);
                        } else {
                            for (HeaderProperty headerProperty : this.headerProperties) {
                                // Logs each header, replacing the value of an Authorization header
                                // with asterisks.
                                SIGNificantLog.d("performWebServiceCall, calling " + methodName + " with RequestHeaderProperty: " + headerProperty.getKey() + " ==> " + ("Authorization".equals(headerProperty.getKey()) ? "*****" : headerProperty.getValue()));
                            }
                            transport.call(this.SOAP_ACTION, soapSerializationEnvelope, this.headerProperties);
                        }
                        SIGNificantLog.d("WebService, " + methodName + ", make call!");
                        // Dumps exist only when debug was set on the transport before the call.
                        if (transport.debug) {
                            SIGNificantLog.i("Significant", "WebService requestDump: " + transport.requestDump + "\n\n\n");
                            SIGNificantLog.i("Significant", "WebService responseDump: " + transport.responseDump + "\n\n\n");
                        }
                        // For every call except GetLicense_v1, a SoapFault body reports a failed
                        // call to SessionTimeOutHandler and raises WebServiceWrongResultException;
                        // any other body reports success. That exception is thrown inside the
                        // inner try, so it passes the handlers below before leaving.
                        if (!equals) {
                            if (!(soapSerializationEnvelope.bodyIn instanceof SoapFault)) {
                                SessionTimeOutHandler.handleWebServiceCallResult(true);
                            } else {
                                SessionTimeOutHandler.handleWebServiceCallResult(false);
                                throw new WebServiceWrongResultException(soapSerializationEnvelope);
                            }
                        }
                    } catch (OutOfMemoryError outOfMemoryError) {
                        // Requests garbage collection, then turns the error into the checked
                        // OutOfMemoryException, with the method name in the message.
                        SIGNificantLog.d("WebService, " + methodName + ", OutOfMemoryError!");
                        System.gc();
                        outOfMemoryError.printStackTrace();
                        OutOfMemoryException oomException = new OutOfMemoryException("WebService, " + methodName + ", OutOfMemoryError!" + outOfMemoryError.getLocalizedMessage());
                        throw oomException;
                    } catch (NullPointerException nullPointerException) {
                        // A NullPointerException during the call is reported as a failed call and
                        // becomes WebServiceSoapFaultException.
                        nullPointerException.printStackTrace();
                        SessionTimeOutHandler.handleWebServiceCallResult(false);
                        SIGNificantLog.d("WebService, " + methodName + ", NullPointerException, throwing WebServiceSoapFaultException!");
                        WebServiceSoapFaultException webServiceResultGivenException = new WebServiceSoapFaultException("WebService, " + methodName + ", WebServiceSoapFaultException!" + nullPointerException.getLocalizedMessage());
                        throw webServiceResultGivenException;
                    } catch (SSLException sslException) {
                        // Every SSL failure is reported to SessionTimeOutHandler as a failed call,
                        // including those that are retried.
                        sslException.printStackTrace();
                        SessionTimeOutHandler.handleWebServiceCallResult(false);
                        if (attempt >= 2) {
                            SIGNificantLog.d("WebService, " + methodName + ", javax.net.ssl.SSLException, throwing IOException!");
                            IOException ioException = new IOException("WebService, " + methodName + ", javax.net.ssl.SSLException --> IOException!" + sslException.getLocalizedMessage());
                            throw ioException;
                        }
                        SIGNificantLog.w("Significant", "WebService, " + methodName + ", try " + attempt + ": javax.net.ssl.SSLException, trying again");
                        // Makes the code after the try increment attempt and repeat the call with
                        // the same envelope and transport.
                        sslRetry = true;
                    } catch (RuntimeException runtimeException) {
                        // Catches unchecked exceptions other than the NullPointerException handled
                        // above; the cause text, or else the message, is lower-cased and searched
                        // for the NTLM marker.
                        SIGNificantLog.d(Arrays.toString(runtimeException.getStackTrace()));
                        String lowerCaseMessage = "";
                        if (runtimeException.getCause() != null) {
                            String causeText = runtimeException.getCause().toString();
                            Locale locale;
                            if (Build.VERSION.SDK_INT >= 24) {
                                // callStateLow is even, so localeState is odd; the counter update
                                // does not change which locale is used.
                                int localeState = callStateLow + 35;
                                callCounter = localeState % 128;
                                locale = Locale.getDefault(Locale.Category.DISPLAY);
                            } else {
                                locale = Locale.getDefault();
                            }
                            // On API 24 and later the display locale is used, on older versions
                            // the default locale.
                            lowerCaseMessage = causeText.toLowerCase(locale);
                        } else if (runtimeException.getLocalizedMessage() != null) {
                            String localizedMessage = runtimeException.getLocalizedMessage();
                            Locale locale;
                            if (Build.VERSION.SDK_INT >= 24) {
                                int localeState = callStateLow + 19;
                                callCounter = localeState % 128;
                                // callStateLow even plus 19 is odd, so the ternary yields 1 and
                                // the display locale is used.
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
                        // An NTLM failure becomes NtlmAuthenticationException; any other runtime
                        // failure becomes WebServiceSoapFaultException, also when neither cause
                        // nor message exists and the text stays empty.
                        if (lowerCaseMessage.contains("ntlmauthenticationexception")) {
                            SIGNificantLog.d("WebService, ntlmauthenticationexception happened!");
                            throw new NtlmAuthenticationException(runtimeException.getLocalizedMessage());
                        }
                        throw new WebServiceSoapFaultException("WebService, " + methodName + ", RuntimeException!" + runtimeException.getLocalizedMessage());
                    } catch (UnknownHostException unknownHostException) {
                        unknownHostException.printStackTrace();
                        SIGNificantLog.d("Perform webservice call with a unknown host. Exception: " + unknownHostException.toString());
                        // UnknownHostException is an IOException and leaves unchanged after
                        // logging.
                        throw unknownHostException;
                    } catch (HttpResponseException httpResponseException) {
                        // Only a 3xx response with a matching header yields a URL; any other HTTP
                        // error is rethrown as it is.
                        String redirectUrl = getRedirectUrl(httpResponseException);
                        if (redirectUrl == null) {
                            httpResponseException.printStackTrace();
                            SIGNificantLog.d("Perform webservice call with an HttpResponseException. Exception: " + httpResponseException.toString());
                            throw httpResponseException;
                        }
                        SIGNificantLog.i("Perform webservice call which is redirected. Redirect url: " + redirectUrl);
                        // Only the transport's URL changes; serviceUrl and the logged URL keep the
                        // original address.
                        transport.setUrl(redirectUrl);
                        redirected = true;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        SIGNificantLog.d("WebService crash\nException: " + String.valueOf(exception));
                        // Only an XmlPullParserException on a SOAP 1.2 envelope (version 120) is
                        // retried; any other exception, or one on SOAP 1.1, is rethrown. The retry
                        // calls this method with 110, so it cannot trigger a further retry.
                        if (!(exception instanceof XmlPullParserException) || (soapVersionNumber == 120 ? '<' : 'J') != '<') {
                            throw exception;
                        }
                        // A SOAP 1.2 response that could not be parsed is retried once with SOAP 1.1.
                        SIGNificantLog.d("WebService crashed with XmlPullParserException, retry with SOAP 1.1");
                        // Restores the URL without query parameters so the recursive call appends
                        // them once, not twice.
                        this.serviceUrl = requestServiceUrl;
                        soap11Envelope = performWebServiceCall_SoapEnvelope(soapObject, methodName, mappingName, envelopeName, cls, debug, 110);
                        soap11Retried = true;
                    }
                } catch (Throwable thrown) {
                    // Whatever leaves the inner handlers, an NTLM transport is reset before the
                    // Throwable propagates; callCounter is odd, so resetState is even, e.g. 43 +
                    // 95 = 138, and parity is 0.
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
                // The SOAP 1.1 envelope replaces this one; callCounter odd plus 25 is even, so the
                // else branch resets an NTLM transport and the envelope is returned.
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
                // The SSL retry counts as an attempt; callStateLow even plus 59 is odd, so the
                // ternary yields 45 and an NTLM transport is reset before the next try.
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
                // callStateLow even plus 7 is odd, so the license envelope is returned, after an
                // NTLM transport is reset.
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
                // callCounter odd plus 57 is even, so parity is 0 and the envelope is returned
                // after the reset.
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
            // rethrow throws the same object, so callers see the original exception type rather
            // than a wrapper.
            throw rethrow(undeclared);
        }
    }

    // Returns the redirect target of a 3xx response, or null when the response is no redirect.
    private String getRedirectUrl(HttpResponseException exception) {
        // 301 and 302 are accepted directly; otherwise 307, or 303 because statusState is odd, as
        // callStateLow stays even, e.g. 0 + 19 = 19. Any other status returns null.
        int statusCode = exception.getStatusCode();
        if (statusCode != 301 && statusCode != 302) {
            int statusState = callStateLow + 19;
            callCounter = statusState % 128;
            if (!((statusState % 2 == 0) ? statusCode == 3092 : statusCode == 303) && statusCode != 307) {
                return null;
            }
        }
        SIGNificantLog.i("Perform webservice call which is redirected. Original url: " + this.serviceUrl);
        // Scans the response headers and returns the value of the first one whose key equals the
        // decoded header name.
        Iterator iterator = exception.getResponseHeaders().iterator();
        int iteratorState = callCounter + 3;
        callStateLow = iteratorState % 128;
        while (iterator.hasNext()) {
            int loopState = callCounter + 49;
            callStateLow = loopState % 128;
            // callCounter is odd, so loopState is even, e.g. 43 + 49 = 92, and each header is
            // examined.
            if (loopState % 2 == 0) {
                HeaderProperty next = (HeaderProperty) iterator.next();
                // Entries that are null or have no key are skipped.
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
                // The name to compare is decoded again for every header; the comparison with
                // equals is case-sensitive.
                decodeString(keyRepeatTimeout, jumpTapTimeout, packedChild, size, capsMode, objArr);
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
        // A redirect with no matching header gives null, and the caller then rethrows the
        // HttpResponseException.
        return null;
    }

    /**
     * Makes a Webservice-method-call with the params given, and returns the
     * resulting String.
     * <p/>
     * This method does the following:
     * <ul>
     * <li>call performWebServiceCall_SoapEnvelope to perform the method call</li>
     * <li>handle the result and return the result string</li>
     * </ul>
     *
     * @return the result string of the corresponding webservice-method-call
     * @throws XmlPullParserException
     */
    @SuppressWarnings("rawtypes")
    protected String performWebServiceCall_String(SoapObject objRequest, String methodName,
                                                  String namespaceResponse, String namespaceResult, Class returnTypeClass, boolean authEnabled)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // callStateLow is always even, so state is odd, e.g. 0 + 39 = 39, and the else branch
        // sends the request.
        int state = callStateLow + 39;
        callStateSeed = state % 128;
        SoapEnvelope result;
        checkResult: {
            if (state % 2 == 0) {
                result = performWebServiceCall_SoapEnvelope(objRequest,
                        methodName, namespaceResponse, namespaceResult,
                        returnTypeClass, authEnabled);
                boolean isWorkstepResponse = result.bodyIn instanceof GenericWorkstep_v1Response;
                // throws ArithmeticException
                int trap = 37 / 0;
                if (isWorkstepResponse) {
                    break checkResult;
                }
            } else {
                result = performWebServiceCall_SoapEnvelope(objRequest, methodName, namespaceResponse, namespaceResult, returnTypeClass, authEnabled);
                // A body mapped to GenericWorkstep_v1Response leaves the labelled block; any other
                // body falls through to the throws below.
                if (result.bodyIn instanceof GenericWorkstep_v1Response) {
                    break checkResult;
                }
            }

            // the result was not the expected response
            if (result instanceof SoapSerializationEnvelope) {
                throw new WebServiceSoapFaultException(
                        (SoapSerializationEnvelope) result);
            }
            throw new WebServiceSoapFaultException("error");
        }

        // callStateSeed is odd, so state is even, e.g. 39 + 11 = 50, and the first branch reads
        // the result string.
        state = callStateSeed + 11;
        callStateLow = state % 128;
        String work;
        if (state % 2 == 0) {
            work = ((GenericWorkstep_v1Response) result.bodyIn)
                    .getGenericWorkstepResult();
        } else {
            work = ((GenericWorkstep_v1Response) result.bodyIn)
                    .getGenericWorkstepResult();
            int trap = 1 / 0;
        }
        return work;
    }

    @SuppressWarnings("rawtypes")
    protected SoapObject performWebServiceCall_SoapObject(SoapObject objRequest, String methodName,
                                                          String namespaceResponse, String namespaceResult, Class returnTypeClass, boolean authEnabled)
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        // callStateSeed odd plus 13 is even, e.g. 39 + 13 = 52, so the else branch sends the
        // request.
        int state = callStateSeed + 13;
        callStateLow = state % 128;
        SoapEnvelope result;
        checkResult: {
            if (state % 2 != 0) {
                result = performWebServiceCall_SoapEnvelope(objRequest, methodName, namespaceResponse, namespaceResult, returnTypeClass, authEnabled);
                boolean isSoapObject = result.bodyIn instanceof SoapObject;
                int trap = 94 / 0;
                if (!isSoapObject) {
                    break checkResult;
                }
            } else {
                result = performWebServiceCall_SoapEnvelope(objRequest, methodName, namespaceResponse, namespaceResult, returnTypeClass, authEnabled);
                // A body that is not a SoapObject leaves the block and becomes
                // WebServiceSoapFaultException below.
                if (!(result.bodyIn instanceof SoapObject)) {
                    break checkResult;
                }
            }
            SoapObject bodyIn = (SoapObject) result.bodyIn;
            // callStateSeed odd plus 59 is even, so the body is returned.
            state = callStateSeed + 59;
            callStateLow = state % 128;
            if (state % 2 == 0) {
                return bodyIn;
            }
            throw null;
        }
        // The cast holds because the envelope always comes from
        // performWebServiceCall_SoapEnvelope.
        throw new WebServiceSoapFaultException((SoapSerializationEnvelope) result);
    }

    protected void showGenericKvmSerializable(SoapSerializationEnvelope result)
            throws WebServiceSoapFaultException {
        // Generische Vorgehensweise
        PropertyInfo pi = new PropertyInfo();
        // The body is cast to KvmSerializable; a body of another type makes this line throw
        // ClassCastException.
        KvmSerializable ks = (KvmSerializable) result.bodyIn;
        SIGNificantLog
                .d("webservice, showGenericKvmSerializable, unbekannter return/response typ, habe "
                        + ks.getPropertyCount() + " einträge bekommen!");
        int iCount = 0;
        int state = callStateSeed + 45;
        callStateLow = state % 128;
        while (iCount < ks.getPropertyCount()) {
            // pi is reused for every property; getPropertyInfo fills in its name and type before
            // it is logged.
            ks.getPropertyInfo(iCount, new Hashtable<Object, Object>(), pi);
            SIGNificantLog
                    .d("propertyinfo ks.property(" + iCount + "): name: "
                            + pi.getName() + ", type: " + pi.getType());
            SIGNificantLog.d("hole eintrag nummer: " + iCount);
            // Nested SoapObjects are logged recursively and primitives by value; the first
            // SoapFault property ends the loop with an exception.
            if (ks.getProperty(iCount) instanceof SoapObject) {
                state = callStateLow + 35;
                callStateSeed = state % 128;
                SoapObject tmpObj = (SoapObject) ks.getProperty(iCount);
                showGenericSoapObject(tmpObj);
            } else {
                if (ks.getProperty(iCount) instanceof SoapPrimitive) {
                    SIGNificantLog.d(
                            "CaptureSignature, showGenericKvmSerializable, SoapPrimitive: "
                                    + ks.getProperty(iCount).toString());
                } else {
                    if (ks.getProperty(iCount) instanceof SoapFault) {
                        throw new WebServiceSoapFaultException(result);
                    }
                }
            }
            iCount++;
        }
        SIGNificantLog.d(
                "CaptureSignature, showGenericKvmSerializable, call ergebnis 0 : "
                        + result.bodyIn.toString());
        // Logs the request body that was sent, after the response body.
        SIGNificantLog.d(
                "CaptureSignature, showGenericKvmSerializable, bodyout : "
                        + result.bodyOut.toString());
    }

    private void showGenericSoapObject(SoapObject tmpObj1) {
        int state = callStateSeed + 43;
        callStateLow = state % 128;
        int i = 0;
        // Depth-first: each nested SoapObject is logged in full before its next sibling; only
        // primitives produce log lines, other property types are skipped.
        while (i < tmpObj1.getPropertyCount()) {
            if (!(tmpObj1.getProperty(i) instanceof SoapObject)) {
                if (tmpObj1.getProperty(i) instanceof SoapPrimitive) {
                    SIGNificantLog
                            .d("CaptureSignature, showGenericSoapObject, SoapPrimitive: "
                                    + tmpObj1.getProperty(i).toString());
                }
            } else {
                state = callStateLow + 13;
                callStateSeed = state % 128;
                showGenericSoapObject((SoapObject) tmpObj1
                        .getProperty(i));
            }
            i++;
            // Advances callStateSeed after every property; nothing in the loop depends on it.
            state = callStateLow + 33;
            callStateSeed = state % 128;
        }
    }

    /**
     * Checks whether the given error text contains "401".
     *
     * @param errorText
     * @return true if the text is not null and contains "401"
     */
    public static boolean check4AuthError(String errorText) {
        // A null text counts as no auth error. The test is a plain substring search, so "HTTP 401
        // Unauthorized" gives true and "1401" does too.
        if (errorText == null || !errorText.contains("401")) {
            int state = callStateLow + 79;
            callStateSeed = state % 128;
            return false;
        }
        int state = callStateSeed + 83;
        callStateLow = state % 128;
        return true;
    }

    public static boolean setAuthInRequestHeaderProperties(String server,
                                                           String username, String password, WorkstepDocument workstepDocument,
                                                           boolean useExplicitlyProvidedCredentials) {
        // Works on the global AppMembers.sRequestHeaderProperties map and the sAuthSetFromMe flag;
        // returns true only when it put or removed its own Authorization entry.
        int state = callStateSeed + 123;
        callStateLow = state % 128;

        // if someone else set the authorization header, stop here
        if (AppMembers.sRequestHeaderProperties.containsKey("Authorization")
                && !AppMembers.sAuthSetFromMe) {
            SIGNificantLog
                    .i("Significant",
                            "DocumentImage, setAuthInRequestHeaderProperties, breche ab, weil auth ist von aussen gesetzt!");
            return false;
        }

        // greife auf preferences zu, ausser die credentials wurden explizit uebergeben.
        if (!useExplicitlyProvidedCredentials) {
            // Preferences are read only when no explicit credentials were requested; the stored
            // server URL defaults to a resource value.
            String serverName = AppContext.mPreferences.getString(
                    AppContext.mResources.getString(R.string.pref_key_server_url),
                    AppContext.mResources
                            .getString(R.string.pref_default_server4_url));
            String prefUsername = AppContext.mPreferences.getString(AppContext.mResources
                    .getString(R.string.pref_key_server_username), null);
            String prefPassword = AppContext.mPreferences.getString(AppContext.mResources
                    .getString(R.string.pref_key_server_password), null);

            // wenn servername gleich und nichts uebergeben, dann nehme username/password aus den settings
            if (CheckString.compareServerFromUrls(serverName, server)) {
                state = callStateLow + 35;
                callStateSeed = state % 128;
                // Only when both username and password are empty; a caller passing just one keeps
                // it and gets nothing from the preferences.
                if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                    Credentials cred = GeneralUtils.getCredentials(prefUsername,
                            prefPassword, true);
                    username = cred.getUsername();
                    password = cred.getPassword();
                }
            }
        }
        // Both a user name and a password are needed to set the header; surrounding whitespace is
        // trimmed from both.
        if (!TextUtils.isEmpty(username)) {
            state = callStateLow + 85;
            callStateSeed = state % 128;
            if (!TextUtils.isEmpty(password)) {
                state = callStateLow + 23;
                callStateSeed = state % 128;
                String tmpUsername = username.trim();
                String tmpPassword = password.trim();

                updateDocument: {
                    if (workstepDocument != null) {
                        state = callStateSeed + 53;
                        callStateLow = state % 128;
                        // callStateSeed is odd, so state is even, e.g. 35 + 53 = 88, and the
                        // else-if compares the user names.
                        if (state % 2 != 0) {
                            boolean sameUser = tmpUsername.equals(workstepDocument.mServerUsername);
                            int trap = 83 / 0;
                            if (sameUser) {
                                break updateDocument;
                            }
                        } else if (tmpUsername.equals(workstepDocument.mServerUsername)) {
                            // An unchanged user name skips the document update even if the
                            // password differs.
                            break updateDocument;
                        }

                        // accountname/passwort im workstep nachpflegen.
                        workstepDocument.mServerUsername = tmpUsername;
                        workstepDocument.mServerPassword = tmpPassword;

                        // The document currently shown is saved with its current view position;
                        // any other document is written to its file.
                        WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                        if (workstepDocument == currentDocument) {
                            // workstepdoc ist DER aktuelle
                            SIGNificantDataPair<Integer, Integer> docNumberAndPageNumber =
                                    currentDocument
                                            .getDocRefAndPageNumberForDocumentIndex(
                                                    AppMembers.sDocumentView.getCurrentItem());
                            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
                                    WorkstepDocumentHandler.mWorkstepDocument,
                                    docNumberAndPageNumber.getValue().intValue(),
                                    docNumberAndPageNumber.getKey().intValue());
                        } else {
                            WorkstepDocumentHandler.saveWorkstepDocument2File(
                                    workstepDocument, false);
                        }
                    }
                }

                // setze den header - nur, wenn nicht schon ein fremder da ist.
                if (!AppMembers.sRequestHeaderProperties.containsKey("Authorization")
                        || AppMembers.sAuthSetFromMe) {
                    // Stored as username:password; toHeaderProperties later Base64-encodes it with
                    // the "Basic " prefix, e.g. user a and password b become Basic plus the Base64
                    // of "a:b".
                    AppMembers.sRequestHeaderProperties.put("Authorization",
                            tmpUsername + ":" + tmpPassword);
                    AppMembers.sAuthSetFromMe = true;
                    return true;
                }
                return false;
            }
        }

        // keine credentials: eigenen header wieder entfernen
        if (AppMembers.sRequestHeaderProperties.containsKey("Authorization")) {
            // callStateLow even plus 95 is odd, so the method goes on; only an entry this code set
            // is removed, a foreign one stays.
            state = callStateLow + 95;
            callStateSeed = state % 128;
            if (state % 2 == 0) {
                throw null;
            }
            if (AppMembers.sAuthSetFromMe) {
                AppMembers.sRequestHeaderProperties.remove("Authorization");
                AppMembers.sAuthSetFromMe = false;
                return true;
            }
        }
        return false;
    }

    /**
     * This Method creates the Soap-Call for GetServerInformation_v1 and
     * performs it.
     *
     * @throws NoInternetException
     */
    public SoapObject getServerInformation_v1()
            throws WebServiceWrongResultException, IOException,
            XmlPullParserException, WebServiceSoapFaultException,
            OutOfMemoryException, NtlmAuthenticationException,
            NoInternetException {
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.GetServerInformation_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        String namespaceResponse = METHOD_NAME + "Response";
        String namespaceResult = METHOD_NAME + "Result";
        SoapObject objRequest = new SoapObject(NAMESPACE, METHOD_NAME);
        // The request has no parameters and the body comes back as a SoapObject.
        SoapObject kvm = performWebServiceCall_SoapObject(objRequest, METHOD_NAME,
                namespaceResponse, namespaceResult, null, authEnabled);
        // callStateSeed odd plus 89 is even, so the if is skipped and kvm is returned.
        int state = callStateSeed + 89;
        callStateLow = state % 128;
        if (state % 2 != 0) {
            int trap = 7 / 0;
            return kvm;
        }
        return kvm;
    }

    public Transport getTransport(String serviceUrl, int timeoutMillis, ArrayList<HeaderProperty> headers) throws NtlmAuthenticationException {
        String username;
        String password;
        // User name and password come from the sign-on-phone preference keys for that app and for
        // the isESAWApp case, and from the server keys otherwise.
        if (!AppContext.isSignOnPhoneApp()) {
            int state = callStateLow + 77;
            callStateSeed = state % 128;
            if (!AppContext.isESAWApp()) {
                username = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_server_username), null);
                password = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_server_password), null);
            } else {
                username = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_signonphone_server_username), null);
                password = AppContext.mPreferences.getString(AppContext.mResources.getString(
                        R.string.pref_key_signonphone_server_password), null);
            }
        } else {
            username = AppContext.mPreferences.getString(AppContext.mResources.getString(
                    R.string.pref_key_signonphone_server_username), null);
            password = AppContext.mPreferences.getString(AppContext.mResources.getString(
                    R.string.pref_key_signonphone_server_password), null);
        }

        Transport transport;
        // NTLM is used when its preference is set, with the resource value as default; otherwise a
        // plain HttpTransportSE with the URL and timeout.
        if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(
                R.string.pref_key_use_ntlm_authentication), AppContext.mResources.getBoolean(
                R.bool.pref_default_use_ntlm_authentication))) {

            NtlmTransport ntlmTransport = new NtlmTransport(serviceUrl, timeoutMillis);
            transport = ntlmTransport;
            SIGNificantLog.d("Using NTLM authentication");

            Credentials cred;
            // For apps other than those two, credentials taken from the request header properties
            // come first; the two named apps start from empty credentials.
            if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp()) {
                cred = GeneralUtils.getCredentialsFromRequestHeaderProperties();
                int state = callStateLow + 29;
                callStateSeed = state % 128;
            } else {
                cred = new Credentials();
            }

            // remove the first Authorization header
            Iterator<HeaderProperty> headerIterator = headers.iterator();
            while (headerIterator.hasNext()) {
                HeaderProperty property = headerIterator.next();
                // Removes only the first Authorization entry, then breaks at once, so the iterator
                // is not used again after the list has changed.
                if (!property.getKey().equals("Authorization")) {
                    int state = callStateLow + 105;
                    callStateSeed = state % 128;
                    continue;
                }
                // callStateLow is even, so state is odd, and the if after the removal is skipped.
                int state = callStateLow + 23;
                callStateSeed = state % 128;
                headers.remove(property);
                if (state % 2 == 0) {
                    int trap = 18 / 0;
                }
                break;
            }

            // If either value is empty, both fall back to the preference values read above.
            if (TextUtils.isEmpty(cred.getUsername()) ||
                    TextUtils.isEmpty(cred.getPassword())) {

                cred.setUsername(username);
                cred.setPassword(password);
            }

            // Both must be non-empty, otherwise NtlmAuthenticationException with a localized
            // message; domain and workstation are passed as empty strings.
            if (!TextUtils.isEmpty(cred.getUsername()) &&
                    !TextUtils.isEmpty(cred.getPassword())) {

                SIGNificantLog.d("Set NTLM username to: " + cred.getUsername() +
                        " and password to: *****");
                ntlmTransport.setCredentials(cred.getUsername(),
                        cred.getPassword(), "", "");

            } else {
                throw new NtlmAuthenticationException(AppContext.mResources.getString(
                        R.string.error_ntlm_credentials_missing));
            }
        } else {
            transport = new HttpTransportSE(serviceUrl, timeoutMillis);
        }
        return transport;
    }

    /**
     * method to rotate the pages of an existing workstep document in one step.
     *
     * @param workstepId
     * @param rotationConfiguration
     * @param transactionInformation
     * @return the result string of the call
     * @throws NoInternetException
     */
    public String RotateWorkstepDocumentPages_v1(String workstepId,
                                                 Element rotationConfiguration, String transactionInformation)
            throws OutOfMemoryException, XmlPullParserException,
            WebServiceSoapFaultException, WebServiceWrongResultException,
            IOException, NtlmAuthenticationException,
            NoInternetException {

        // convert the parameter
        String rotationConfigurationString = XmlHandling
                .elementToString(rotationConfiguration);

        // build call/resultnames
        serviceUrl = baseUrl + "Process.asmx";
        NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        METHOD_NAME = WebServiceCall.RotateWorkstepDocumentPages_v1.toString();
        SOAP_ACTION = NAMESPACE + METHOD_NAME;

        // build and fill the Request Object
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("workstepId", workstepId);
        request.addProperty("rotationConfiguration", rotationConfigurationString);
        request.addProperty("transactionInformation", transactionInformation);

        String namespaceResponse = METHOD_NAME + "Response";
        String namespaceResult = METHOD_NAME + "Result";

        // perform the Webservice-call
        String returnString = performWebServiceCall_String(request, METHOD_NAME,
                namespaceResponse, namespaceResult, GenericWorkstep_v1Response.class,
                authEnabled);

        // callStateLow even plus 107 is odd, e.g. 0 + 107 = 107, so returnString is returned.
        int state = callStateLow + 107;
        callStateSeed = state % 128;
        if (state % 2 != 0) {
            return returnString;
        }
        throw null;
    }

    private static void decodeString(int firstChar, int index, byte xorKey, short addKey,
                                      int lengthHint, Object[] chunkOut) {
        String retVal;
        // All per-decode state lives in DecoderState's shared fields, so the whole decode runs
        // under its lock; the result is written to chunkOut after the lock is released.
        synchronized (DecoderState.lock) {
            StringBuilder chunkBuilder = new StringBuilder();
            int seed = cipherSeed;
            // length is lengthHint plus cipherSeed; the special value -1 means the real length is
            // read from the table entry at index, plus the seed.
            int length = lengthHint + seed;

            // the length is stored in the table
            boolean lengthFromTable = length == -1;
            if (lengthFromTable) {
                byte[] bytes = encryptedBytes;
                if (bytes != null) {
                    // The byte table is used when present, the short table otherwise; the cast
                    // keeps the sum in the entry type's range.
                    length = (byte) (bytes[cipherOffset + index] + seed);
                } else {
                    length = (short) (encryptedShorts[cipherOffset + index] + seed);
                }
            }

            // decrypt
            if (length > 0) {
                // Reads length - 1 entries from position downwards; with the length taken from the
                // table these are the entries just after it, otherwise the ones starting at index.
                DecoderState.position = index + length - 2 + cipherOffset + (lengthFromTable ? 1 : 0);
                // The first character is firstChar plus charSeed cast to char; it is not read from
                // the table.
                chunkBuilder.append(DecoderState.current = (char) (firstChar + charSeed));
                DecoderState.previous = DecoderState.current;
                DecoderState.count = 1;
                while (DecoderState.count < length) {
                    byte[] bytes = encryptedBytes;
                    if (bytes != null) {
                        byte value = bytes[DecoderState.position--];
                        // Each later character is the previous one plus (entry + addKey), cut to
                        // the entry type and XORed with xorKey, then cast to char, so every
                        // character depends on all before it.
                        DecoderState.current = (char) (DecoderState.previous + ((byte) (value + addKey) ^ xorKey));
                    } else {
                        short value = encryptedShorts[DecoderState.position--];
                        DecoderState.current = (char) (DecoderState.previous + ((short) (value + addKey) ^ xorKey));
                    }
                    chunkBuilder.append(DecoderState.current);
                    DecoderState.previous = DecoderState.current;
                    DecoderState.count++;
                }
            }
            retVal = chunkBuilder.toString();
        }
        chunkOut[0] = retVal;
    }

    static void initEncryptedData() {
        // Sets the offset, character seed, byte table and length seed that decodeString reads; the
        // static initializer calls it before its first decode, so it must stay first there.
        cipherOffset = 772980298;
        charSeed = 1402387810;
        encryptedBytes = new byte[]{-67, 13, -17, 4, 13, -14, 16, -6, -9, -2, 15, -8, -2, 6, 7, 51, -62, -2, 12, 53, -65, 2, -13, 1,
                1, 74, -73, 0, 0, 0, 72, 0, -11, -54, -4, 0, 12, -67, 13, -17, 4, 13, -14, 16, -6, -9, -2, 15, -8, -2,
                6, 7, 51, -62, -2, 12, 53, -65, 2, -13, 1, 1, 74, -73, 0, 0, 72, 0, -11, -54, -4, 0, 12, -1, 6, -11, 19,
                -2, -12, 35, -68, 0, 14, 2, -12, -3, 34, 34, -68, 13, -7, 0, -3, -3, -2, 6, -1, 44, -45, 11, -15, 1, 8,
                -7, 3, -8, 73, -68, 13, -17, 4, 13, -14, 69, -65, 2, -13, 1, 1, 74, -63, -2, 12, 52, 0, -11, -54, -4, 0,
                12, -67, 13, -17, 4, 13, 18, -18, -9, -1, 7, 24, -30, 31, -31, 7, -2, 22, 36, -62, -2, 12, 53, -65, 2,
                -13, 1, 1, 74, -73, 0, 0, 72, 0, -11, -54, -4, 0, 12, -67, 13, -17, 4, 13, 18, -18, -14, 5, 9, 2, -6,
                29, 29, -62, -2, 12, 53, -65, 2, -13, 1, 1, 74, -73, 0, 0, 72, 0, -11, -54, -4, 0, 12, 0, 0, 0, 0, 0, 0};
        // encryptedShorts is left unset, so decodeString always reads the byte table.
        cipherSeed = 56;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so no check happens at run time and the original object is
        // thrown unchanged; the RuntimeException return type only lets callers write throw
        // rethrow(x).
        throw (T) thrown;
    }
}
