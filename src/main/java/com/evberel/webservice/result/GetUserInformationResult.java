/*
 * Parses a user-information SOAP reply, in which the base result decides whether error details or
 * the user record are read. On an ok reply, the display name, the user id, six statistics
 * counters, the user status and the validation level come from the userInfo element inside okInfo.
 * Otherwise only the request id and an ErrorInfo built from the errorInfo element are kept. Enum
 * and number fields are converted with valueOf, so unexpected text throws instead of producing a
 * default.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetUserInformationResult extends AbstractWebServiceResult {

	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String USER_INFO_RESULT_KEY = "User_GetInfo_v1Result";
	private static final String OK_INFO_KEY = "okInfo";
	private static final String STAT_STATIC_FAILED_SEQ_COUNT_KEY = "statStaticFailedSeqCount";
	private static final String STAT_DYNAMIC_FAILED_SEQ_COUNT_KEY = "statDynamicFailedSeqCount";
	private static final String BASE_RESULT_KEY = "baseResult";
	private static final String USER_STATUS_KEY = "userStatus";
	private static final String STAT_STATIC_SUCCESS_COUNT_KEY = "statStaticSuccessCount";
	private static final String REQUEST_ID_KEY = "requestID";
	private static final String VALIDATION_LEVEL_KEY = "validationLevel";
	private static final String EMPTY_KEY = "";
	private static final String USER_INFO_KEY = "userInfo";
	private static final String STAT_DYNAMIC_SUCCESS_COUNT_KEY = "statDynamicSuccessCount";
	private static final String STAT_DYNAMIC_FAILED_COUNT_KEY = "statDynamicFailedCount";
	private static final String STAT_STATIC_FAILED_COUNT_KEY = "statStaticFailedCount";
	private static final String ERROR_INFO_KEY = "errorInfo";

	/**
	 * Constant names must match the server strings exactly, since parsing uses valueOf.
	 */
	public enum UserStatus {
		Inactive,
		Active
	}
	/**
	 * Parsed with valueOf as well, so the server string must equal one of these names.
	 */
	public enum ValidationLevel {
		Undefined,
		Default,
		Off
	}
	
	private UserStatus userStatus;
	private ValidationLevel validationLevel;
	
	private String bioUserId;
	
	private String displayName;

	private BaseResult baseResult;
	private ErrorInfo errorInfo;

	
	//*****************STATISTICS******************
	private int statDynamicFailedSeqCount;
	private int statDynamicFailedCount;
	private int statStaticFailedSeqCount;
	private int statStaticSuccessCount;
	private int statStaticFailedCount;
	private int statDynamicSuccessCount;

	
	public GetUserInformationResult(SoapObject pResult) {
		parseSoapResponse(pResult);
	}
	

	private void parseSoapResponse(SoapObject pResult) throws IllegalArgumentException {
		SoapObject soapResult = (SoapObject) pResult.getProperty(USER_INFO_RESULT_KEY);
		// The request id is stored before the base result is checked, so it is set on error
		// replies too.
		mRequestId = soapResult.getPrimitivePropertySafelyAsString(REQUEST_ID_KEY);
		// evaluate whether server status message is OK
		// if not, error info is returned by server
		baseResult = BaseResult.valueOf(soapResult.getPrimitivePropertySafelyAsString(BASE_RESULT_KEY));

		// Any base result other than ok returns early and leaves every user field null or zero, so
		// callers need getBaseResult to tell a zero counter from a missing one.
		if (baseResult != BaseResult.ok) {
			errorInfo = new ErrorInfo((SoapObject) soapResult.getProperty(ERROR_INFO_KEY));
			return;
		}
		
		// get user_info soap object
		SoapObject okInfo = (SoapObject) soapResult.getProperty(OK_INFO_KEY);
		SoapObject soapUserInfo = (SoapObject) okInfo.getProperty(USER_INFO_KEY);
		
		bioUserId = soapUserInfo.getPrimitivePropertySafelyAsString(EMPTY_KEY);
		displayName = soapUserInfo.getPrimitivePropertySafelyAsString(DISPLAY_NAME_KEY);
		// Each counter goes through Integer.valueOf and is unboxed to int; non-numeric or
		// out-of-range text throws NumberFormatException, which the constructor passes on.
		statDynamicFailedCount = Integer.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_FAILED_COUNT_KEY));
		statDynamicFailedSeqCount = Integer.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_FAILED_SEQ_COUNT_KEY));
		statDynamicSuccessCount = Integer.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_SUCCESS_COUNT_KEY));
		statStaticFailedCount = Integer.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_FAILED_COUNT_KEY));
		statStaticFailedSeqCount = Integer.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_FAILED_SEQ_COUNT_KEY));
		statStaticSuccessCount = Integer.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_SUCCESS_COUNT_KEY));
		// An unknown status or level string throws IllegalArgumentException from valueOf after the
		// counters have already been set.
		userStatus = UserStatus.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(USER_STATUS_KEY));
		validationLevel = ValidationLevel.valueOf(soapUserInfo.getPrimitivePropertySafelyAsString(VALIDATION_LEVEL_KEY));
	}


	public String getBioUserId() {
		return bioUserId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getStatDynamicFailedCount() {
		return statDynamicFailedCount;
	}

	public int getStatDynamicFailedSeqCount() {
		return statDynamicFailedSeqCount;
	}
	
	public int getStatDynamicSuccessCount() {
		return statDynamicSuccessCount;
	}

	public int getStatStaticFailedCount() {
		return statStaticFailedCount;
	}

	public int getStatStaticFailedSeqCount() {
		return statStaticFailedSeqCount;
	}

	public int getStatStaticSuccessCount() {
		return statStaticSuccessCount;
	}
	
	public UserStatus getUserStatus() {
		return userStatus;
	}

	public ValidationLevel getValidationLevel() {
		return validationLevel;
	}

	/**
	 * Null unless the base result was something other than ok.
	 */
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}
	
	public BaseResult getBaseResult() {
		return baseResult;
	}
}
