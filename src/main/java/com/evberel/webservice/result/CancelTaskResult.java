package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Parses CancelTask_V1Result. Unlike the other results it uses a Success flag instead of
 * baseResult and does not set mRequestId.
 */
public class CancelTaskResult extends AbstractWebServiceResult
{
   // TAGS (they are used for parsing the xml)
   private static final String CANCEL_TASK_V1_RESULT  = "CancelTask_V1Result";
   private static final String CODE                   = "Code";
   private static final String ERROR                  = "Error";
   private static final String MESSAGE                = "Message";
   private static final String RESULT                 = "Result";
   private static final String SUCCESS                = "Success";
   
   // result object
   private boolean             success;
   private String              errorCode;
   private String              errorMessage;
   private String              result;
   
   // ===========================================================
   // Constructor
   // ===========================================================
   
   /**
    * Default Constructor just parses the Xml and fill the result object
    * 
    * @param body SoapObject with result that should be parsed
    */
   public CancelTaskResult(SoapObject body)
   {
      parseResponse(body);
   }
   
   // ===========================================================
   // Util methods
   // ===========================================================
   
   private void parseResponse(SoapObject body) throws IllegalArgumentException
   {
      SoapObject obj = null;
      
      obj = (SoapObject) body.getProperty(CANCEL_TASK_V1_RESULT);
      
      // parseBoolean is true only for "true", ignoring case. Any other text counts as failure and
      // the Error child is read.
      this.success = Boolean.parseBoolean(obj.getPrimitivePropertySafelyAsString(SUCCESS));
      
      // check if error happened or not
      if (!this.success)
      {
         // get error object
         obj = (SoapObject) obj.getProperty(ERROR);
         
         // On failure only errorCode and errorMessage are set and result stays null. On success it
         // is the other way round.
         this.errorCode = obj.getPrimitivePropertySafelyAsString(CODE);
         this.errorMessage = obj.getPrimitivePropertySafelyAsString(MESSAGE);
      }
      else
      {
         // there is no error, so we get the result
         this.result = obj.getPrimitivePropertySafelyAsString(RESULT);
      }
   }
   
   // ===========================================================
   // Default Getter
   // ===========================================================
   
   /**
    * @return the success
    */
   public boolean isSuccess()
   {
      return success;
   }
   
   /**
    * @return the errorCode
    */
   public String getErrorCode()
   {
      return errorCode;
   }
   
   /**
    * @return the errorMessage
    */
   public String getErrorMessage()
   {
      return errorMessage;
   }
   
   /**
    * @return the result
    */
   public String getResult()
   {
      return result;
   }
}
