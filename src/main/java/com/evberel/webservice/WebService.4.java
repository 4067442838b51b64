package com.evberel.webservice;

import android.graphics.Color;
import android.media.AudioTrack;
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
import com.evberel.pdf.exceptions.NoInternetException;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;
import java.io.IOException;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Client for the SOAP web services. Each public call points serviceUrl at one .asmx endpoint under
 * baseUrl, sets NAMESPACE, METHOD_NAME and SOAP_ACTION, builds a SoapObject request and hands it
 * to the shared performWebServiceCall_* helpers.
 */
public class WebService {
	
	private static int callStateSeed = 0;
	private static int callStateLow = 0;
	private static int callCounter = 0;
	
	/**
	 * Static and not assigned in this class, so it must be set before any workstep call. If it is
	 * still null, Java string concatenation turns SOAP_ACTION into "null" followed by the method
	 * name, e.g. "nullSetPassword_v2".
	 */
	protected static String NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
	
	/**
	 * Endpoint names are appended with no separator, so this must end with the path delimiter:
	 * "base/" + "Process.asmx" gives "base/Process.asmx".
	 */
	private String baseUrl;
	/** depending on call the baseUrl is used with some extension */
	private String serviceUrl;
	/** passed on to every web service call */
	private boolean authEnabled = false;
	/** NAMESPACE provides the namespace string of the current request */
	protected String NAMESPACE;
	/** METHOD_NAME provides the method name used to identify which webservice method should be called */
    protected String METHOD_NAME;
    /** SOAP_ACTION is the namespace followed by the method name */
    protected String SOAP_ACTION;

    /**
     * Workstep call on Process.asmx that sends fileId and transactionInformation and returns the
     * result element as a String. The workstep calls pass GenericWorkstep_v1Response.class to the
     * helper, while the biometric calls pass null.
     */
    @SuppressWarnings("rawtypes")
	public String IsPasswordRequired_v2(String fileId, String transactionInformation) 
    		throws WebServiceWrongResultException, 
    		IOException, 
    		XmlPullParserException, 
    		WebServiceSoapFaultException, 
    		OutOfMemoryException, 
    		NtlmAuthenticationException, NoInternetException
    	{
    	// These instance fields are overwritten on every call, so they only hold the most recent
    	// call's values. All four must be set before the request is built, because the SoapObject
    	// below is created from NAMESPACE and METHOD_NAME.
    	this.serviceUrl = baseUrl+"Process.asmx";
        this.NAMESPACE = WebService.NAMESPACE_WORKSTEPCONTROLLER_PROCESS;
        this.METHOD_NAME = WebServiceCall.IsPasswordRequired_v2.toString();
        // No separator is inserted, so any delimiter must already be at the end of NAMESPACE, e.g.
        // "ns/" + "IsPasswordRequired_v2" gives "ns/IsPasswordRequired_v2".
        this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;

        //create the request containing parameters
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        
        Request.addProperty("fileId", fileId);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	// The response and result element names come from the method name, e.g.
    	// "IsPasswordRequired_v2Response" and "IsPasswordRequired_v2Result". A different server
    	// element name would not match.
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	int state = callStateSeed + 43;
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

    /**
     * Same pattern as IsPasswordRequired_v2, with the password sent as an extra property between
     * fileId and transactionInformation.
     */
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
        
        Request.addProperty("password", password);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	int state = callStateSeed + 103;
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
    
    /**
     * Confirms a reading on a workstep and returns the result as a String.
     */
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
        
        // The wire name is lowercase "confirmReadingId" whatever the Java parameter is called.
        // Renaming the parameter does not change the request.
        Request.addProperty("confirmReadingId", ConfirmReadingId);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	int state = callCounter + 77;
    	callStateSeed = state % 128;
    	if (state % 2 == 0) {
    		return response; 
    	}
    	try {
    		throw null;
    	} catch (Throwable e) {
    		throw e;
    	}
    }    
    /**
     * Accepts the agreement of a workstep. Only workstepId and transactionInformation are sent.
     */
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
    	
    	int state = callStateSeed + 113;
    	callCounter = state % 128;
    	int parity = state % 2;
    	return response; 
    }
    
    /**
     * Declines the agreement of a workstep, sending the reason text between workstepId and
     * transactionInformation.
     */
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
        
        Request.addProperty("reason", reason);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	int state = callStateSeed + 43;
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
    
    /**
     * Sends a forms configuration for a workstep. formsConfig is passed on as a plain string
     * property.
     */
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
        
        Request.addProperty("formsConfig", formsConfig);
        
        Request.addProperty("transactionInformation", transactionInformation);
        
    	String response = performWebServiceCall_String(Request, 
    												   METHOD_NAME, 
    												   METHOD_NAME + "Response", 
    												   METHOD_NAME + "Result", 
    												   GenericWorkstep_v1Response.class, authEnabled);
    	
    	int state = callCounter + 41;
    	callStateSeed = state % 128;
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
			// Biometric calls use WebServiceBiometricPart.asmx instead of Process.asmx, and get
			// their namespace from decodeString rather than from a static field.
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(-1402387706 - ExpandableListView.getPackedPositionGroup(0L),
					KeyEvent.keyCodeFromString("") - 772980298,
					(byte) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
					(short) Gravity.getAbsoluteGravity(0, 0),
					-18 - (KeyEvent.getMaxKeyCode() >> 16),
					decoded);
			// decodeString must leave a String in slot 0. A null there throws NullPointerException
			// on intern(), and any other type throws ClassCastException.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v3.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("profileId", profileId);
			
			Request.addProperty("requestId", requestId);
			
			// Nameless container whose children are all named "string". ksoap2 writes properties
			// in the order they are added, so the array order is kept.
			SoapObject signatureDataContainerXmlStrArrRequest = new SoapObject();
			int state = callStateSeed + 79;
			callCounter = state % 128;
			int parity = state % 2;
			int index = 0;
			// A null array throws NullPointerException here. An empty array still adds an empty
			// container to the request.
			while (index < signatureDataContainerXmlStrArr.length)
			{
				int loopState = callStateSeed + 29;
				callCounter = loopState % 128;
				if (loopState % 2 != 0) {
					signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
					index++;
					continue;
				}
				signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
				index += 10;
			}
			// The container is added after profileId and requestId. Property order is the element
			// order on the wire.
			Request.addProperty("signatureDataContainerXmlStrArr", signatureDataContainerXmlStrArrRequest);
			
			// addProperty takes an Object, so the primitive flag is boxed.
			Request.addProperty("continuous", Boolean.valueOf(continuous));
			
			// Returns the raw SoapObject; the caller reads the fields of the result itself.
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			int endState = callStateSeed + 29;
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
			// Same as enrollSignatureV3 but without requestId, with EnrollDynamicProfile_v2 as the
			// method.
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(Long.compare(SystemClock.currentThreadTimeMillis(), -1L) - 1402387707,
					Gravity.getAbsoluteGravity(0, 0) - 772980298,
					(byte) ExpandableListView.getPackedPositionGroup(0L),
					(short) KeyEvent.keyCodeFromString(""),
					-18 - KeyEvent.normalizeMetaState(0),
					decoded);
			// As in the other biometric calls, a missing or non-String decoded[0] fails here
			// before any request is sent.
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v2.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("profileId", profileId);
			
			// Children are added under the repeated name "string" in array order. A null array
			// fails at the loop's length check.
			SoapObject signatureDataContainerXmlStrArrRequest = new SoapObject();
			int state = callStateSeed + 113;
			callCounter = state % 128;
			int parity = state % 2;
			int index = 0;
			while (index < signatureDataContainerXmlStrArr.length)
			{
				int loopState = callCounter + 81;
				callStateSeed = loopState % 128;
				if (loopState % 2 != 0) {
					signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
					index += 22;
					continue;
				}
				signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
				index++;
			}
			Request.addProperty("signatureDataContainerXmlStrArr", signatureDataContainerXmlStrArrRequest);
			
			// Sent after the signature container, matching the order used by enrollSignatureV3.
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
			// Identifies the profile by bioUserId and profileName instead of a profile id.
			this.serviceUrl = baseUrl+"WebServiceBiometricPart.asmx";
			// the namespace string is decoded at runtime
			Object[] decoded = new Object[1];
			decodeString(((android.os.Process.getThreadPriority(0) + 20) >> 6) - 1402387706,
					-772980298 - KeyEvent.keyCodeFromString(""),
					(byte) (ViewConfiguration.getTapTimeout() >> 16),
					(short) View.getDefaultSize(0, 0),
					TextUtils.indexOf("", '0', 0) - 17,
					decoded);
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.EnrollDynamicProfile_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("bioUserId", bioUserId);
			
			Request.addProperty("profileName", profileName);
			
			SoapObject signatureDataContainerXmlStrArrRequest = new SoapObject();
			int state = callCounter + 89;
			callStateSeed = state % 128;
			int parity = state % 2;
			// Each array element is added exactly once, in order. An empty array yields an empty
			// container.
			for(int index = 0; index < signatureDataContainerXmlStrArr.length; index++)
			{
				int loopState = callStateSeed + 105;
				callCounter = loopState % 128;
				int loopParity = loopState % 2;
				signatureDataContainerXmlStrArrRequest.addProperty("string", signatureDataContainerXmlStrArr[index]);
			}
			// Added after bioUserId and profileName. The continuous value that follows is the
			// constant false.
			Request.addProperty("signatureDataContainerXmlStrArr", signatureDataContainerXmlStrArrRequest);
			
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
			// Compares one dynamic signature against a named profile of the user.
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
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.VerifyUserProfileBySignatureDynamicToDynamic_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			// Properties are written in the order added: bioUserId, signatureDataContainerXmlStr,
			// profileName. This differs from the parameter order, and reordering these lines
			// changes the request.
			Request.addProperty("bioUserId", bioUserId);
			
			Request.addProperty("signatureDataContainerXmlStr", signatureDataContainerXmlStr);
			
			Request.addProperty("profileName", profileName);
			
			// The result type argument is null here as in all biometric calls, so the SoapObject
			// is returned as received from the helper.
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			
			int state = callStateSeed + 67;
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
			// Like verifyUserProfileBySignatureDynamicToDynamic_v1 but without profileName, so
			// only bioUserId and the signature string are sent.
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
			this.NAMESPACE = ((String) decoded[0]).intern();
			this.METHOD_NAME = WebServiceCall.VerifyUserBySignatureDynamicToDynamic_v1.toString();
			this.SOAP_ACTION = this.NAMESPACE + this.METHOD_NAME;
			//create the request containing parameters
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			Request.addProperty("bioUserId", bioUserId);
			
			Request.addProperty("signatureDataContainerXmlStr", signatureDataContainerXmlStr);
			
			// Same helper and element naming as the other calls, e.g.
			// "VerifyUserBySignatureDynamicToDynamic_v1Result" for the result.
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			
			int state = callStateSeed + 85;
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
			// User data comes from WebServiceUserAndProfile.asmx, a third endpoint under baseUrl.
			// The namespace is still obtained through decodeString.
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
			
			Request.addProperty("bioUserId", bioUserId);
			
			SoapObject response = performWebServiceCall_SoapObject(Request, 
																   METHOD_NAME, 
																   METHOD_NAME + "Response", 
																   METHOD_NAME + "Result", 
																   null, authEnabled);
			
			int state = callCounter + 75;
			callStateSeed = state % 128;
			if (state % 2 == 0) {
				return response;
			}
			try {
				throw null;
			} catch (Throwable e) {
				throw e;
			}
		}
}
