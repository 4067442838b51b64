/*
 * Turns the SOAP response of a profile-add call into plain fields. The constructor hands the body
 * to parseResponse, which reads the request id and base result. It then either wraps the error
 * block or walks down through okInfo into profileInfo and copies each profile attribute,
 * converting counters to int and status texts to the nested enums. The getters only return what
 * parsing stored; on an error response the profile fields keep their Java defaults of 0 or null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class AddProfileResult extends AbstractWebServiceResult
{
   // TAGS (they are used for parsing the xml)
   private static final String ACTIVE_SIGNATURES         = "activeSignatures";
   private static final String BIO_USER_ID               = "bioUserId";
   private static final String ENROLL_STATUS             = "enrollStatus";
   private static final String MOD_DT                    = "modDT";
   private static final String PROFILE_ID                = "profileId";
   private static final String PROFILE_NAME              = "profileName";
   private static final String STAT_FAILED_COUNT         = "statFailedCount";
   private static final String STAT_FAILED_SEQ_COUNT     = "statFailedSeqCount";
   private static final String STAT_SUCCESS_COUNT        = "statSuccessCount";
   private static final String STATUS                    = "status";
   private static final String TYPE                      = "type";
   private static final String VALIDATION_STATUS         = "validationStatus";
   
   /**
    * Tag of the outer result element inside the SOAP body; every other tag here is read from that
    * element or from its children.
    */
   private static final String PROFILE_ADD_V1_RESULT     = "Profile_Add_v1Result";
   private static final String REQUEST_ID                = "requestID";
   private static final String BASE_RESULT               = "baseResult";
   private static final String ERROR_INFO                = "errorInfo";
   private static final String OK_INFO                   = "okInfo";
   private static final String PROFILE_INFO              = "profileInfo";
   
   // result object
   private BaseResult          baseResult;
   /**
    * Set only when baseResult is not ok; stays null on success.
    */
   private ErrorInfo           errorInfo;
   
   // okInfo object
   // profileInfo object
   private int                 activeSignatures;
   private String              bioUserId;
   private String              profileId;
   private EnrollStatus        enrollStatus;
   private String              modDT;
   private String              profileName;
   private int                 statFailedCount;
   private int                 statFailedSeqCount;
   private int                 statSuccessCount;
   private String              status;
   private Type                type;
   private ValidationStatus    validationStatus;
   
   /**
    * Constant names must match the server text exactly, including case, because parseResponse maps
    * them with valueOf.
    */
   public enum EnrollStatus
   {
      Undefined,
      ProfileEmpty,
      ProfileMinNrSignaturesForVerificationNotReached,
      ProfileMinNrSignaturesForVerificationReached,
      ProfileComplete
   }
   
   /**
    * Mapped by valueOf from the validationStatus text, so an unknown or differently cased value
    * throws IllegalArgumentException instead of falling back to Undefined.
    */
   public enum ValidationStatus
   {
      Undefined,
      Validated,
      Unvalidated
   }
   
   /**
    * Parsed from the type tag; for example, the text Static becomes Type.Static, while static
    * would throw.
    */
   public enum Type
   {
      Dynamic, Static
   }
   
   // ===========================================================
   // Constructor
   // ===========================================================
   
   /**
    * Default Constructor just parses the Xml and fill the result object
    * 
    * @param body SoapObject with result that should be parsed
    */
   public AddProfileResult(SoapObject body)
   {
      // Parsing runs in the constructor, so a malformed response surfaces as an exception from new
      // rather than from a getter.
      parseResponse(body);
   }
   
   // ===========================================================
   // Util methods
   // ===========================================================
   
   private void parseResponse(SoapObject body) throws IllegalArgumentException
   {
      SoapObject obj;
      
      // The cast assumes the result property is a complex object; a primitive value there would
      // raise ClassCastException.
      obj = (SoapObject) body.getProperty(PROFILE_ADD_V1_RESULT);
      
      mRequestId = obj.getPrimitivePropertySafelyAsString(REQUEST_ID);
      // Enum.valueOf throws IllegalArgumentException when the text is not the name of a BaseResult
      // constant, which the throws clause of this method reflects.
      this.baseResult = BaseResult.valueOf(obj.getPrimitivePropertySafelyAsString(BASE_RESULT));
      
      // check if error happened or not
      if (this.baseResult != BaseResult.ok)
      {
         // The early return leaves every profile field unset, so callers should check
         // getBaseResult before reading them.
         this.errorInfo = new ErrorInfo((SoapObject) obj.getProperty(ERROR_INFO));
         return;
      }
      
      // get okInfo object
      obj = (SoapObject) obj.getProperty(OK_INFO);
      // Moves one level down from okInfo to profileInfo; every attribute below is read from that
      // element.
      obj = (SoapObject) obj.getProperty(PROFILE_INFO);
      
      // TODO: if activeSignatures should be int or not
      this.activeSignatures = Integer.valueOf(obj.getPrimitivePropertySafelyAsString(ACTIVE_SIGNATURES));
      this.bioUserId = obj.getPrimitivePropertySafelyAsString(BIO_USER_ID);
      this.enrollStatus = EnrollStatus.valueOf(obj.getPrimitivePropertySafelyAsString(ENROLL_STATUS));
      this.modDT = obj.getPrimitivePropertySafelyAsString(MOD_DT);
      this.profileId = obj.getPrimitivePropertySafelyAsString(PROFILE_ID);
      this.profileName = obj.getPrimitivePropertySafelyAsString(PROFILE_NAME);
      // The same numeric conversion is used for the three statistics counters; for example, the
      // text 12 becomes 12.
      this.statFailedCount = Integer.valueOf(obj.getPrimitivePropertySafelyAsString(STAT_FAILED_COUNT));
      this.statFailedSeqCount = Integer.valueOf(obj.getPrimitivePropertySafelyAsString(STAT_FAILED_SEQ_COUNT));
      this.statSuccessCount = Integer.valueOf(obj.getPrimitivePropertySafelyAsString(STAT_SUCCESS_COUNT));
      // Status stays a raw string, unlike enrollStatus and validationStatus, which are converted
      // to enums.
      this.status = obj.getPrimitivePropertySafelyAsString(STATUS);
      this.type = Type.valueOf(obj.getPrimitivePropertySafelyAsString(TYPE));
      this.validationStatus = ValidationStatus.valueOf(obj.getPrimitivePropertySafelyAsString(VALIDATION_STATUS));
   }
   
   // ===========================================================
   // Default Getter
   // ===========================================================
   
   /**
    * @return the activeSignatures
    */
   public int getActiveSignatures()
   {
      return activeSignatures;
   }
   
   /**
    * @return the bioUserId
    */
   public String getBioUserId()
   {
      return bioUserId;
   }
   
   /**
    * @return the enrollStatus
    */
   public EnrollStatus getEnrollStatus()
   {
      return enrollStatus;
   }
   
   /**
    * @return the modDT
    */
   public String getModDT()
   {
      return modDT;
   }
   
   /**
    * @return the profileId
    */
   public String getProfileId()
   {
      return profileId;
   }
   
   /**
    * @return the profileName
    */
   public String getProfileName()
   {
      return profileName;
   }
   
   /**
    * @return the statFailedSeqCount
    */
   public int getStatFailedSeqCount()
   {
      return statFailedSeqCount;
   }
   
   /**
    * @return the statSuccessCount
    */
   public int getStatSuccessCount()
   {
      return statSuccessCount;
   }
   
   /**
    * @return the status
    */
   public String getStatus()
   {
      return status;
   }
   
   /**
    * @return the type
    */
   public Type getType()
   {
      return type;
   }
   
   /**
    * @return the validationStatus
    */
   public ValidationStatus getValidationStatus()
   {
      return validationStatus;
   }
   
   /**
    * @return the statFailedCount
    */
   public int getStatFailedCount()
   {
      return statFailedCount;
   }
   
   /**
    * Null unless the response reported a non-ok base result.
    */
   public ErrorInfo getErrorInfo()
   {
      return this.errorInfo;
   }
   
   public BaseResult getBaseResult()
   {
      return this.baseResult;
   }
}
