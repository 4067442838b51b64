package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * class to parse result of User_Add call
 */
public class UserAddResult extends AbstractWebServiceResult {
    //region members

    /**
     * base result data
     */
    private BaseResult baseResult;

    /**
     * contains error infos in case of error
     */
    private ErrorInfo errorInfo;

    // xml keys of User_Add response
    private static final String resultKey = "User_Add_v1Result";
    private static final String requestIdKey = "requestID";
    private static final String baseResultKey = "baseResult";
    private static final String errorInfoKey = "errorInfo";
    //endregion

    //region lifecycle

    /**
     * creates user add result object
     *
     * @param response soap object which contains the result
     */
    public UserAddResult(SoapObject response) {
        // parse result
        this.parseResult(response);
    }

    /**
     * parse xml result
     *
     * @param response ksoap soap object which contains the result
     */
    private void parseResult(SoapObject response) throws IllegalArgumentException {
        // The whole response is expected under User_Add_v1Result.
        SoapObject voResult = (SoapObject) response.getProperty(resultKey);

        this.mRequestId = voResult.getPrimitivePropertySafelyAsString(requestIdKey);

        String baseResultString = voResult.getPrimitivePropertySafelyAsString(baseResultKey);
        // Enum.valueOf needs the exact constant name, otherwise it throws
        // IllegalArgumentException.
        this.baseResult = BaseResult.valueOf(baseResultString);

        // getErrorInfo is non-null only when baseResult is not ok.
        if (this.baseResult != BaseResult.ok) {
            SoapObject errorObject = (SoapObject) voResult.getProperty(errorInfoKey);
            this.errorInfo = new ErrorInfo(errorObject);
        }
    }
    //endregion

    //region getter
    /**
     * get error info object
     *
     * @return error infos
     */
    public ErrorInfo getErrorInfo() {
        return this.errorInfo;
    }

    /**
     * get base result
     *
     * @return result code
     */
    public BaseResult getBaseResult() {
        return this.baseResult;
    }
    //endregion
}
