package com.evberel.webservice;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature_sdk.R;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class WebService
{
	public static final String AUTHENTICATION_ERROR_CODE = "401";
	public static final String NTLM_AUTHENTICATION_CAUSE = "ntlmauthenticationexception";
	
	public static final String CONNECTION_HEADER_PROPERTY = "Connection";

	public static final String LICENSESERVICE_WEBSERVICEADDRESS = "/License/LicenseService.asmx";

	public final static String WORKSTEP_WEBSERVICEADDRESSpre = "/WorkstepController.";

	protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
	protected static String NAMESPACE_SignOnPhone;
	protected static String NAMESPACE_LicenseService;

	public static String PROTOCOL_SEPARATOR;

	/**
	 * Shared by every instance. Any constructor or setTimeout changes the timeout for all later
	 * calls, not only for this object's calls.
	 */
	private static int timeoutMillis;

	public static int getTimeout()
	{
		return timeoutMillis;
	}

	public static void setTimeout(int timeout)
	{
		timeoutMillis = timeout;
	}

	static
	{
		callCounter = 1;
		PROTOCOL_SEPARATOR = "://";
		timeoutMillis = 60000;

		// the namespaces are stored encoded and decoded once when the class is loaded
		initEncryptedData();

		long elapsedRealtime = SystemClock.elapsedRealtime();
		Object[] result = new Object[1];
		decryptString(-1402387706 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
				(ViewConfiguration.getLongPressTimeout() >> 16) - 772980218,
				(byte) (android.os.Process.getThreadPriority(0) + 20 >> 6),
				(short) (1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)),
				-6 - TextUtils.lastIndexOf("", '0', 0, 0),
				result);
		// intern() gives each namespace string a single shared instance.
		NAMESPACE_WORKSTEPCONTROLLER_PROCESS = ((String) result[0]).intern();

		float scrollFriction = ViewConfiguration.getScrollFriction();
		int scrollFrictionSign = scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1;
		int trimmedLength = TextUtils.getTrimmedLength("");
		byte capsMode = (byte) TextUtils.getCapsMode("", 0, 0);
		long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
		result = new Object[1];
		decryptString(scrollFrictionSign - 1402387707,
				-772980168 - trimmedLength,
				capsMode,
				(short) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1),
				(KeyEvent.getMaxKeyCode() >> 16) - 17,
				result);
		NAMESPACE_SignOnPhone = ((String) result[0]).intern();

		result = new Object[1];
		decryptString(TextUtils.getTrimmedLength("") - 1402387706,
				TextUtils.getTrimmedLength("") - 772980130,
				(byte) (android.os.Process.myTid() >> 22),
				(short) View.MeasureSpec.getSize(0),
				-21 - TextUtils.getOffsetBefore("", 0),
				result);
		NAMESPACE_LicenseService = ((String) result[0]).intern();
	}

	/**
	 * baseUrl stays null here, so setURLpre must be called before getURLpre, getServer or any
	 * service call.
	 */
	public WebService()
	{
		this.headerProperties = ensureConnectionCloseHeader(new ArrayList<HeaderProperty>());
		configure(null);
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl)
	{
		super();
		this.headerProperties = ensureConnectionCloseHeader(new ArrayList<HeaderProperty>());
		configure(baseUrl);
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl, int timeout)
	{
		this.headerProperties = ensureConnectionCloseHeader(new ArrayList<HeaderProperty>());
		// configure first resets the static timeout to the resource default. The explicit timeout
		// is applied afterwards, so a positive value wins; zero or a negative value keeps that
		// default.
		configure(baseUrl);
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
		// The caller's list is used and modified directly rather than copied.
		this.headerProperties = ensureConnectionCloseHeader(requestHeaderProperties);
		this.customQueryParams = customQueryParams;
		configure(baseUrl);
	}

	/**
	 * Provides access to the SOAP Services - supplies the needed connection information
	 */
	public WebService(String baseUrl, HashMap<String, String> requestHeaderProperties, String customQueryParams)
	{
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
		// This constructor skips configure, so securityHeader stays null. The static timeout keeps
		// its last value unless timeout is positive.
		this.baseUrl = baseUrl;
		this.headerProperties = ensureConnectionCloseHeader(toHeaderProperties(requestHeaderProperties));
		this.customQueryParams = customQueryParams;
		if (timeout > 0)
		{
			timeoutMillis = timeout;
		}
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

		// Integer.valueOf throws NumberFormatException if the resource is not a number. A value of
		// zero or less leaves the previous timeout in place.
		int iTimeout = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_network_timeout));
		if (iTimeout > 0)
		{
			timeoutMillis = iTimeout;
		}

		// initialize debug log with value stored in shared preferences
		authEnabled = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_debug_log),
				AppContext.mResources.getBoolean(R.bool.pref_default_enable_debug_log));

		securityHeader = new SoapEnvelopeHeader();
	}

	public String getURLpre()
	{
		// Throws NullPointerException while baseUrl is null.
		return baseUrl.trim();
	}

	public String getServer()
	{
		String server = UrlUtils.getServerFromURL(getURLpre());
		return server;
	}

	public void setURLpre(String value)
	{
		baseUrl = value;
	}

	public String getURL()
	{
		return this.serviceUrl;
	}

	public void setURL(String value)
	{
		this.serviceUrl = value;
	}

	private String serviceUrl;

	public boolean isDebug()
	{
		return authEnabled;
	}

	public void setDebug(boolean debug)
	{
		this.authEnabled = debug;
	}

	private SoapEnvelopeHeader securityHeader;

	protected final String TRANSACTIONINFOMTATION = "transactionInformation";

	private boolean authEnabled;
	/** The SOAP action */
	protected String SOAP_ACTION;
	/** The soap method. */
	protected String METHOD_NAME;
	/** The name space. */
	protected String NAMESPACE;

	/** The base URL. */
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
		// Returns the live list, so changes made to it go out with later requests.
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
		this.headerProperties = ensureConnectionCloseHeader(requestHeaderProperties);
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
		ArrayList<HeaderProperty> headerProperties = new ArrayList<HeaderProperty>();
		// A null or empty map yields an empty list. That list still gets the Connection header
		// when that setting is on.
		if (requestHeaderProperties != null && requestHeaderProperties.size() > 0)
		{
			// add new headerProperties as HeaderProperty to the list
			for (Map.Entry<String, String> keyValue : requestHeaderProperties.entrySet())
			{
				HeaderProperty header;
				// The key match is exact and case-sensitive. For this key the value is taken as
				// the raw credential pair and sent as "Basic " plus its Base64 form, so callers
				// must not encode it themselves; for example "u:p" becomes "Basic dTpw". A null
				// value throws NullPointerException.
				if (keyValue.getKey().equals("Authorization"))
				{
					header = new HeaderProperty(keyValue.getKey(),
							"Basic " + Base64.encode(keyValue.getValue().getBytes()));
				} else
				{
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
		// When the resource flag is off, the list is returned untouched and gets no Connection
		// header.
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_connection_close))
		{
			boolean headerAlreadySet = false;
			// The given list is changed in place and also returned, so a caller's list gains the
			// header. A null list throws NullPointerException here while the flag is on.
			for (HeaderProperty headerProperty : headerPropertiyList)
			{
				// The match is case-sensitive, so a header named "connection" does not stop a
				// second "Connection: close" from being added.
				headerAlreadySet = headerProperty.getKey().equals(CONNECTION_HEADER_PROPERTY);
				if (headerAlreadySet)
				{
					break;
				}
			}
			if (!headerAlreadySet)
			{
				HeaderProperty connectionHeader = new HeaderProperty(CONNECTION_HEADER_PROPERTY, "close");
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
		// Plain concatenation, so baseUrl must end with a separator: a base ending in "/WS/" gives
		// ".../WS/Process.asmx". Each call rewrites serviceUrl, NAMESPACE, METHOD_NAME and
		// SOAP_ACTION on this instance, so calls on one instance must not overlap.
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.GetWorkstepInformation_v2.toString();
		// The SOAP action is the namespace followed directly by the method name, with no separator
		// added here.
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("workstepId", sWorkstepID);
		String str_trans = "transactionInformation";
		request.addProperty(str_trans, transInfo);
		String sResultString;
		// The response and result element names are derived from the method name. If the enum's
		// toString returns its constant name, they are "GetWorkstepInformation_v2Response" and
		// "GetWorkstepInformation_v2Result".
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
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.UpdateLicenseActiveState_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		String str_update = "updateLicenseActiveStateConfiguration";
		String str_trans = "transactionInformation";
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
		// The element is serialized to an XML string first and sent as a plain string property.
		String sSendTransactionCode = XmlHandling.elementToString(elSendTransactionCode);

		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		METHOD_NAME = WebServiceCall.RequestInformationForSendTransactionCode_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		String str_workstep = "workstepId";
		String str_request = "requestInformationForSendTransactionCodeConfiguration";
		String str_trans = "transactionInformation";
		// Properties are written into the request in the order they are added.
		request.addProperty(str_workstep, sWorkstepID);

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
		serviceUrl = baseUrl + "Process.asmx";
		NAMESPACE = NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
		// Sends the GetLicenseDetailsForUser_v1 call, whatever this method's own name.
		METHOD_NAME = WebServiceCall.GetLicenseDetailsForUser_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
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

	private static byte[] encryptedBytes;
	private static short[] encryptedShorts;

	private static int cipherOffset;
	private static int cipherSeed;
	private static int cipherStep;
	private static int callStateLow;
	private static int callCounter;
}
