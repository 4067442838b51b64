/*
 * Reads the reply of a server configuration query and extracts one setting: the minimum number of
 * signatures a profile needs for verification. parseResponse runs from the constructor and records
 * the request id and base result. On a non-ok result it stores ErrorInfo and stops; otherwise it
 * inspects the ServerConfigurationEntry inside okInfo.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetServerConfigInfoResult extends AbstractWebServiceResult
{
   // tags
   private static final String   BASE_RESULT                    = "baseResult";
   private static final String   ERROR_INFO                     = "errorInfo";
   private static final String   REQUEST_ID                     = "requestID";
   private static final String   OK_INFO                        = "okInfo";
   private static final String   VALUE                          = "Value";
   private static final String   KEY                            = "Key";
   private static final String   SERVER_CONFIGURATION_ENTRY     = "ServerConfigurationEntry";
   private static final String   PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION   = "ProfileMinNrSignaturesForVerification";
   private static final String   GET_SERVER_CONFIG_INFO_RESULT  = "GetServerConfigInfoResult";

   private BaseResult            baseResult;
   private ErrorInfo             errorInfo;
   /**
    * Stays 0 when the response is an error or when the entry's key names a different setting.
    */
   private int                   profileMinNrSignaturesForVerification;

   public GetServerConfigInfoResult(SoapObject body)
   {
      parseResponse(body);
   }
   
   public ErrorInfo getErrorInfo()
   {
      return this.errorInfo;
   }
   
   public BaseResult getBaseResult()
   {
      return this.baseResult;
   }
   
   public int getProfileMinNrSignaturesForVerification()
   {
      return profileMinNrSignaturesForVerification;
   }
   
   private void parseResponse(SoapObject body) throws IllegalArgumentException
   {
      final SoapObject resultObj;
      SoapObject obj = (SoapObject) body.getProperty(GET_SERVER_CONFIG_INFO_RESULT);

      mRequestId = obj.getPrimitivePropertySafelyAsString(REQUEST_ID);
      
      this.baseResult = BaseResult.valueOf(obj.getPrimitivePropertySafelyAsString(BASE_RESULT));
      
      if (this.baseResult != BaseResult.ok)
      {
         obj = (SoapObject) obj.getProperty(ERROR_INFO);
         this.errorInfo = new ErrorInfo(obj);
         return;
      }
      
      resultObj = (SoapObject) obj.getProperty(OK_INFO);
      // Only the single entry that getProperty returns for this name is inspected; no other
      // entries are scanned.
      obj = (SoapObject) resultObj.getProperty(SERVER_CONFIGURATION_ENTRY);
      
      // Example: the key ProfileMinNrSignaturesForVerification with the value 5 sets the field to
      // 5; parseInt throws NumberFormatException on non-numeric text.
      if(obj.getPrimitivePropertySafelyAsString(KEY).equals(PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION))
      {
         this.profileMinNrSignaturesForVerification = Integer.parseInt(obj.getPrimitivePropertySafelyAsString(VALUE));
      }
   }
}
