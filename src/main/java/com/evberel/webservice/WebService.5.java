package com.evberel.webservice;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;
import java.io.IOException;
import java.util.ArrayList;
import org.repackage.ksoap2.HeaderProperty;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Client for the SOAP endpoints used by this SDK. Each call method first rewrites serviceUrl,
 * NAMESPACE, METHOD_NAME and SOAP_ACTION on this instance, then sends the request, so one instance
 * must not run two calls at the same time.
 */
public class WebService
{
	/**
	 * Shared by every instance and never assigned in this class. It must be set before any
	 * SignOnPhone call. If it is still null, string concatenation turns SOAP_ACTION into "null"
	 * followed by the method name.
	 */
	protected static String NAMESPACE_SignOnPhone;
	protected String METHOD_NAME;
	protected String NAMESPACE;
	protected String SOAP_ACTION;
	private String baseUrl;
	private boolean authEnabled;
	private String serviceUrl;
	private ArrayList<HeaderProperty> headerProperties;

    /**
     * Every update in this class stores a sum of non-negative values modulo 128, so these stay in
     * 0..127. They are static, so all instances share them.
     */
    private static int callCounter;
    private static int callStateSeed;
    private static int callStateLow;

	public SoapObject getServerConfigInfo()
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, NtlmAuthenticationException,
			NoInternetException
	{
		// This endpoint path starts with '/', while the user and profile paths below do not.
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

		// The response and result element names are derived from this. For example, a METHOD_NAME
		// of "GetServerConfigInfo" expects "GetServerConfigInfoResponse" and
		// "GetServerConfigInfoResult".
		METHOD_NAME =  WebServiceCall.GetServerConfigInfo.toString();
		// The action is a plain concatenation, so any separator between namespace and method must
		// already be part of NAMESPACE.
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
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
		// No slash is inserted here, so baseUrl must end with '/' for the user and profile
		// endpoints.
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
		// ksoap2 serializes properties in the order they are added, so keep bioUserId, displayName
		// and bioUserStatus in this order.
		requestSoapObject.addProperty("bioUserId", bioUserId);
		requestSoapObject.addProperty("displayName", displayName);
		if (isActive) {
            int counter = callCounter + 41;
            counter = counter % 128;
            callStateLow = counter;
            boolean odd = counter % 2 != 0;
		    // The flag is sent as the literal text "Active" or "Inactive", not as a boolean.
		    requestSoapObject.addProperty("bioUserStatus", "Active");
            if (odd) {
                throw null;
            }
        } else {
		    requestSoapObject.addProperty("bioUserStatus", "Inactive");
        }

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
		// Property order is bioUserId, profileName, profileType. The same order is used in both
		// GetInfo calls.
		requestSoapObject.addProperty("bioUserId", bioUserId);
		requestSoapObject.addProperty("profileName", profileName);
        int counter;
        if (isDynamicProfile) {
            counter = callStateLow + 107;
            counter = counter % 128;
            callCounter = counter;
            // The flag is sent as the literal text "Dynamic" or "Static".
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
		// SignOnPhone calls post to baseUrl itself, with no endpoint path appended. NAMESPACE is
		// reset here, so a namespace left over from an earlier user, profile or server-info call
		// never carries into these requests.
		serviceUrl = baseUrl;
		NAMESPACE = NAMESPACE_SignOnPhone;
		METHOD_NAME =  WebServiceCall.GetVersion_v1.toString();
		SOAP_ACTION = NAMESPACE + METHOD_NAME;

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                 METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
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
		// This is a plain download from a path held in a string resource, not a SOAP call.
		// NAMESPACE and SOAP_ACTION are left as the previous call set them.
		serviceUrl = baseUrl
				+ AppContext.mResources
						.getString(R.string.pref_default_signonphone_server_url_mapping_file);
        String result = loadXmlFromEndpoint();
        int counter = callCounter + 59;
        counter = counter % 128;
        callStateLow = counter;
        counter = counter % 2;
        return result;
	}

	public byte[] loadMappingLogo_v1(String mappingFileAlias, boolean useCachedName)
			throws IOException
	{
        // With useCachedName the alias is used as the complete URL. Otherwise it is appended
        // unencoded to baseUrl + "SopMapping/", so any characters that need escaping must be
        // escaped by the caller.
        if (useCachedName) {
            int counter = callCounter + 99;
            counter = counter % 128;
            callStateLow = counter;
            serviceUrl = mappingFileAlias;
            if (counter % 2 != 0) {
                int quotient = 37 / 0;
            }
            return downloadBytes();
        }
        serviceUrl = baseUrl + "SopMapping/" + mappingFileAlias;
        int counter = callStateLow + 31;
        counter = counter % 128;
        callCounter = counter;
        counter = counter % 2;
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
		// The wire names differ from the parameter names: identifier is sent as "token",
		// clientName as "clientIdentifier", uriEncodedHostname as "clientIp", and alignToUpperLeft
		// as "returnDescription".
		requestSoapObject.addProperty("token", identifier);
		requestSoapObject.addProperty("clientIdentifier", clientName);
		requestSoapObject.addProperty("clientIp", uriEncodedHostname);
		requestSoapObject.addProperty("returnDescription", alignToUpperLeft);

		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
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
		// The same wire mapping as getSignTask_V1 applies here. Only the method name differs.
		requestSoapObject.addProperty("token", identifier);
		requestSoapObject.addProperty("clientIdentifier", clientName);
		requestSoapObject.addProperty("clientIp", uriEncodedHostname);
		requestSoapObject.addProperty("returnDescription", alignToUpperLeft);

		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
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

		SoapObject requestSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        int counter = callStateLow + 91;
        counter = counter % 128;
        callCounter = counter;
        if ((counter % 2 == 0 ? 59 : 14) == 14) {
            return result;
        } else {
            throw null;
        }
	}

	/**
	 * Builds the signTaskResult element: the encrypted container, the image, then the rectangle. A
	 * null rectInPixels throws NullPointerException at the first coordinate read.
	 */
	private SoapObject buildSignTaskResult(String encryptedData,
			String signatureImage, RectF rectInPixels)
	{
        SoapObject result = new SoapObject();
		result.addProperty("EncryptedSignatureDataContainerXml", encryptedData);
		result.addProperty("SignatureImage", signatureImage);

		SoapObject sopRectangle = new SoapObject();
		// Math.rint rounds half to even, so 10.5 becomes 10 and 11.5 becomes 12.
		sopRectangle.addProperty("X", (int) Math.rint(rectInPixels.left));
		sopRectangle.addProperty("Y", (int) Math.rint(rectInPixels.top));
		// Width and height are rounded separately from the origin, so X + Width can differ from
		// the rounded right edge. For example, left 1.5 and right 3.0 give X 2 and Width 2 (from
		// 1.5), which ends at 4 instead of 3.
		sopRectangle.addProperty("Width", (int) Math.rint(rectInPixels
				.width()));
		sopRectangle.addProperty("Height", (int) Math.rint(rectInPixels
				.height()));

		// These logs show the unrounded float values, not the integers that are sent.
		SIGNificantLog.d("setSignTaskResult: X: " + rectInPixels.left);
		SIGNificantLog.d("setSignTaskResult: Y: " + rectInPixels.top);
		SIGNificantLog.d("setSignTaskResult: Width: " + rectInPixels.width());
		SIGNificantLog.d("setSignTaskResult: Height: " + rectInPixels.height());

		// This is added last, so it follows SignatureImage in the serialized element.
		result.addProperty("SignatureRectangleInPixelsFromUpperLeft",
				sopRectangle);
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
		// creationTicks is boxed because addProperty takes an Object. The value is sent unchanged.
		requestSoapObject.addProperty("creationTicks", Long.valueOf(creationTicks));

		SoapObject signTaskResult = buildSignTaskResult(encryptedData,
				signatureImage, rectInPixels);
		// buildSignTaskResult always returns a new object, so this branch always runs.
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
		requestSoapObject.addProperty("creationTicks", Long.valueOf(creationTicks));

		SoapObject signTaskResult = buildSignTaskResult(encryptedData,
				signatureImage, rectInPixels);
        if (signTaskResult != null) {
            int counter = callStateLow + 121;
            counter = counter % 128;
            callCounter = counter;
            counter = counter % 2;
            // AdditionalInformation is attached only when the config object is non-null and
            // mDeviceInformation is neither null nor empty. Otherwise the element is omitted
            // entirely.
            if ((additionalInformationConfigValues != null ? 35 : 50) == 35) {
                counter = callStateLow;
                counter = counter + 31;
                counter = counter % 128;
                callCounter = counter;
                counter = counter % 2;
                if (!TextUtils.isEmpty(additionalInformationConfigValues.mDeviceInformation)) {
                    // Nesting is AdditionalInformation, then
                    // SerializableKeyValuePairOfStringString, then Key and Value. Exactly one
                    // pair, "deviceInformation", is sent.
                    SoapObject sopKeyValuePair = new SoapObject();
                    SoapObject keyValueEntry = new SoapObject();
                    keyValueEntry.addProperty("Key", "deviceInformation");
                    keyValueEntry.addProperty("Value", additionalInformationConfigValues.mDeviceInformation);
                    sopKeyValuePair.addProperty("SerializableKeyValuePairOfStringString", keyValueEntry);
                    // This is appended after the rectangle, so it is the last child of
                    // signTaskResult. It must be added before signTaskResult is attached to the
                    // request below.
                    signTaskResult.addProperty("AdditionalInformation", sopKeyValuePair);
                    counter = callStateLow + 101;
                    counter = counter % 128;
                    callCounter = counter;
                    counter = counter % 2;
                }
            }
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
		// The only payload is the token. No other fields identify the task.
		requestSoapObject.addProperty("token", token);
		SoapObject result = performWebServiceCall_SoapObject(requestSoapObject,
                METHOD_NAME, METHOD_NAME + "Response", METHOD_NAME + "Result",
                null, authEnabled);
        int counter = callStateLow + 41;
        counter = counter % 128;
        callCounter = counter;
        counter = counter % 2;
        return result;
	}


}
