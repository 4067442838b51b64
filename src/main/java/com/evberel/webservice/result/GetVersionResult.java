/*
 * Reads a version reply into either a result string or an error code and message, depending on the
 * success flag.
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetVersionResult extends AbstractWebServiceResult {
	
	private static final String CODE_KEY = "Code";
	private static final String ERROR_KEY = "Error";
	private static final String MESSAGE_KEY = "Message";
	private static final String SUCCESS_KEY = "Success";
	private static final String VERSION_RESULT_KEY = "GetVersion_v1Result";
	private static final String RESULT_KEY = "Result";
	
	private boolean success;
	private String errorCode;
	private String errorMessage;
	private String result;
	
	public GetVersionResult(SoapObject pResult) {
		parseSoapResponse(pResult);
	}
	
	private void parseSoapResponse(SoapObject pResult) throws IllegalArgumentException {
		SoapObject soapResult = (SoapObject) pResult.getProperty(VERSION_RESULT_KEY);
		
		// Only the text true, in any letter case, counts as success; anything else leads to
		// reading the Error block.
		success = Boolean.parseBoolean(soapResult.getPrimitivePropertySafelyAsString(SUCCESS_KEY));
		
		if (success) {
			// The version is kept exactly as the server sent it, as text.
			result = soapResult.getPrimitivePropertySafelyAsString(RESULT_KEY);
		}
		else {
			SoapObject errors = (SoapObject) soapResult.getProperty(ERROR_KEY);
			
			errorCode = errors.getPrimitivePropertySafelyAsString(CODE_KEY);
			errorMessage = errors.getPrimitivePropertySafelyAsString(MESSAGE_KEY);
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getResult() {
		return result;
	}
}
