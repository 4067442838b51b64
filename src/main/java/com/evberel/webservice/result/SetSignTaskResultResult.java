/*
 * Wraps the outcome of setting a sign task result, built from a SOAP response or from JSON. Each
 * constructor sets a success flag; on success the SOAP path also keeps a result string, and on
 * failure both paths take an error code and message from a nested Error object. The no-argument
 * constructor makes a successful result with no payload.
 */
package com.evberel.webservice.result;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.serialization.SoapObject;

public class SetSignTaskResultResult extends AbstractWebServiceResult {

    private boolean success;
    private String errorCode;
    private String errorMessage;
    private String result;

    private static final String messageKey = "Message";
    private static final String errorKey = "Error";
    private static final String v2ResultKey = "SetSignTaskResult_V2Result";
    private static final String resultKey = "Result";
    private static final String codeKey = "Code";
    private static final String v1ResultKey = "SetSignTaskResult_V1Result";
    private static final String successKey = "Success";

    public SetSignTaskResultResult(SoapObject response) {
        // Without an explicit version the response is read as a V1 answer.
        this.parseResult(SOPOnlineCommunication.ServerVersion.V1, response);
    }

    public SetSignTaskResultResult(SOPOnlineCommunication.ServerVersion version, SoapObject response) {
        this.parseResult(version, response);
    }

    /**
     * The JSON form carries no result string, so getResult stays null; getBoolean and
     * getJSONObject throw JSONException when keys are missing.
     */
    public SetSignTaskResultResult(JSONObject json) throws JSONException {
        success = json.getBoolean(successKey);
        if (!success) {
            JSONObject error = json.getJSONObject(errorKey);
            errorCode = error.getString(codeKey);
            errorMessage = error.getString(messageKey);
        }
    }

    public SetSignTaskResultResult() {
        success = true;
    }

    private void parseResult(SOPOnlineCommunication.ServerVersion version, SoapObject response) throws IllegalArgumentException {

        SoapObject voResult;
        // Only V3 servers answer under the V2 result key; every other version is read under the V1
        // key.
        if (version == SOPOnlineCommunication.ServerVersion.V3) {
            voResult = (SoapObject) response.getProperty(v2ResultKey);

        } else {
            voResult = (SoapObject) response.getProperty(v1ResultKey);
        }

        // Boolean.parseBoolean is true only for the text true in any case, so any other text
        // counts as failure and sends parsing to the Error branch.
        success = Boolean.parseBoolean(voResult.getPrimitivePropertySafelyAsString(successKey));
        if (success) {
            result = voResult.getPrimitivePropertySafelyAsString(resultKey);
        } else {

            SoapObject errorObject = (SoapObject) voResult.getProperty(errorKey);

            errorCode = errorObject.getPrimitivePropertySafelyAsString(codeKey);
            errorMessage = errorObject.getPrimitivePropertySafelyAsString(messageKey);
        }
    }

    /**
     * Returns null for null input and for malformed JSON or missing keys, after printing the
     * exception.
     */
    public static SetSignTaskResultResult fromJSONString(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        SIGNificantLog.d("SOPDesktopActivity", jsonString);

        try {
            JSONObject json = new JSONObject(jsonString);
            return new SetSignTaskResultResult(json);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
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
