/*
 * Parses the SOAP response of a dynamic-profile enrollment call, which may arrive under a v1, v2
 * or v3 result tag. The constructor runs parseResponse once, which records the request id and base
 * result. It then either builds ErrorInfo or reads the okInfo block: the enroll outcome, the
 * counters and profile id for completed or continued enrollments, the rejected signatures, and the
 * normalization flag. Getters return the stored references directly.
 */
package com.evberel.webservice.result;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.repackage.ksoap2.serialization.SoapObject;

public class EnrollResult extends AbstractWebServiceResult
{
   // tags
   private static final String   BASE_RESULT                                = "baseResult";
   /**
    * The three result tags are tried in the order v1, v2, v3, so a body carrying more than one is
    * read from the lowest version.
    */
   private static final String   ENROLL_DYNAMIC_PROFILE_V1_RESULT          = "EnrollDynamicProfile_v1Result";
   private static final String   ENROLL_DYNAMIC_PROFILE_V2_RESULT          = "EnrollDynamicProfile_v2Result";
   private static final String   ENROLL_DYNAMIC_PROFILE_V3_RESULT          = "EnrollDynamicProfile_v3Result";
   private static final String   ENROLL_RESULT                              = "enrollResult";
   private static final String   DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE     = "dbSigIdsRemovedOnEnrollComplete";
   private static final String   ERROR_INFO                                 = "errorInfo";
   private static final String   NR_ENROLLED                                = "nrEnrolled";
   private static final String   NR_NOT_VERIFICATION_ENABLED_SIGNATURES_IN_PROFILE = "nrNotVerificationEnabledSignaturesInProfile";
   private static final String   OK_INFO                                    = "okInfo";
   private static final String   REJECTED_SIGNATURES                        = "rejectedSignatures";
   private static final String   REASON                                     = "reason";
   private static final String   INDEX                                      = "index";
   private static final String   PROFILE_ID                                 = "profileId";
   private static final String   REQUEST_ID                                 = "requestID";
   private static final String   INFO_ENROLL_OK                             = "infoEnrollOk";
   private static final String   SIGNATURE_NORMALIZATION_ACTIVE             = "signatureNormalizationActive";
                                                                            
   private String                dbSigIdsRemovedOnEnrollComplete;
   private EnrollResultType      enrollResult;
   private ErrorInfo             errorInfo;
   private int                   nrEnrolled;
   private int                   nrNotVerificationEnabledSignaturesInProfile;
   /**
    * Maps each rejected signature index to its reason; a repeated index keeps only the last
    * reason.
    */
   private SparseArray<String>   rejectedSignatureReasons;
   /**
    * Rejected indices in response order, duplicates included; this list and the reason map are
    * both null when baseResult is not ok.
    */
   private ArrayList<Integer>    rejectedSignatureNumbers;
   private String                profileId;
   private BaseResult            baseResult;
   private boolean               signatureNormalizationActive;

   public enum EnrollResultType
   {
      /**
       * Matched by valueOf against the enrollResult text, so the names must agree exactly with the
       * server values.
       */
      EnrollCompleted, EnrollContinued, EnrollRejected
   }
   
   public EnrollResult(SoapObject body)
   {
      parseResponse(body);
   }
   
   public String getDbSigIdsRemovedOnEnrollComplete()
   {
      return this.dbSigIdsRemovedOnEnrollComplete;
   }
   
   public EnrollResultType getEnrollResult()
   {
      return this.enrollResult;
   }
   
   public ErrorInfo getErrorInfo()
   {
      return this.errorInfo;
   }
   
   public int getNrEnrolled()
   {
      return this.nrEnrolled;
   }
   
   public int getNrNotVerificationEnabledSignaturesInProfile()
   {
      return this.nrNotVerificationEnabledSignaturesInProfile;
   }
   
   /**
    * Returns the live list, so changes a caller makes are visible to anyone else reading this
    * result.
    */
   public ArrayList<Integer> getRejectedSignaturesNumber()
   {
      return this.rejectedSignatureNumbers;
   }
   
   public SparseArray<String> getRejectedSignaturesReason()
   {
      return this.rejectedSignatureReasons;
   }
   
   /**
    * @return the requestId
    */
   @Override
   public String getRequestId()
   {
      // Returns the request id that parseResponse stored in the inherited field.
      return mRequestId;
   }
   
   public String getProfileId()
   {
      return profileId;
   }
   
   public BaseResult getBaseResult()
   {
      return baseResult;
   }
   
   public boolean isSignatureNormalizationActive()
   {
      return signatureNormalizationActive;
   }
   
   private void parseResponse(SoapObject body) throws IllegalArgumentException
   {
      SoapObject enrollObj = null;
      SoapObject obj;
      
      // the v1 and v2 results are checked first, otherwise the v3 result is used
      if (body.hasProperty(ENROLL_DYNAMIC_PROFILE_V1_RESULT))
      {
         obj = (SoapObject) body.getProperty(ENROLL_DYNAMIC_PROFILE_V1_RESULT);
      }
      else if (body.hasProperty(ENROLL_DYNAMIC_PROFILE_V2_RESULT))
      {
         obj = (SoapObject) body.getProperty(ENROLL_DYNAMIC_PROFILE_V2_RESULT);
      }
      else
      {
         // Falls back to the v3 tag without checking that it exists; the body is expected to carry
         // one of the three tags.
         obj = (SoapObject) body.getProperty(ENROLL_DYNAMIC_PROFILE_V3_RESULT);
      }
      mRequestId = obj.getPrimitivePropertySafelyAsString(REQUEST_ID);
      
      // we need to parse the baseResult
      this.baseResult = BaseResult.valueOf(obj.getPrimitivePropertySafelyAsString(BASE_RESULT));
      
      if (baseResult == BaseResult.ok)
      {
         // there was no error so we get the okInfo object
         obj = (SoapObject) obj.getProperty(OK_INFO);
         // valueOf throws IllegalArgumentException for any text that is not one of the three
         // EnrollResultType names.
         this.enrollResult = EnrollResultType.valueOf(obj.getPrimitivePropertySafelyAsString(ENROLL_RESULT));
      
         // EnrollRejected skips infoEnrollOk, leaving both counters at 0 and
         // dbSigIdsRemovedOnEnrollComplete and profileId null.
         if ( (this.enrollResult == EnrollResultType.EnrollCompleted)
            || (this.enrollResult == EnrollResultType.EnrollContinued))
         {
            enrollObj = (SoapObject) obj.getProperty(INFO_ENROLL_OK);
            
            this.dbSigIdsRemovedOnEnrollComplete = enrollObj.getPrimitivePropertySafelyAsString(DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE);
            this.nrEnrolled = Integer.parseInt(enrollObj.getPrimitivePropertySafelyAsString(NR_ENROLLED));
            this.nrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(enrollObj.getPrimitivePropertySafelyAsString(NR_NOT_VERIFICATION_ENABLED_SIGNATURES_IN_PROFILE));
            this.profileId = enrollObj.getPrimitivePropertySafelyAsString(PROFILE_ID);
         }
         
         // Read for every ok outcome, not only for rejections, so a completed or continued
         // enrollment can still report rejected signatures.
         enrollObj = (SoapObject) obj.getProperty(REJECTED_SIGNATURES);
         this.rejectedSignatureNumbers = new ArrayList<Integer>();
         this.rejectedSignatureReasons = new SparseArray<String>();
         
         // Each child of rejectedSignatures is one rejection with an index and a reason; an
         // element with no children gives empty collections rather than null.
         for (int i = 0; i < enrollObj.getPropertyCount(); ++i)
         {
            SoapObject rejectedObj = (SoapObject) enrollObj.getProperty(i);
            int rejectedSignatureNumber = Integer.parseInt(rejectedObj.getPrimitivePropertySafelyAsString(INDEX));
            String rejectedSignatureReason = rejectedObj.getPrimitivePropertySafelyAsString(REASON);
            
            this.rejectedSignatureNumbers.add(rejectedSignatureNumber);
            // Example: two children that both have index 2 give the list [2, 2], but the map holds
            // only the second reason under key 2.
            this.rejectedSignatureReasons.put(rejectedSignatureNumber, rejectedSignatureReason);
         }
         
         String signatureNormalizationActiveString = obj.getPrimitivePropertySafelyAsString(SIGNATURE_NORMALIZATION_ACTIVE);
         // Case-insensitive match, so true or TRUE sets the flag and any other text leaves it
         // false.
         this.signatureNormalizationActive = signatureNormalizationActiveString.equalsIgnoreCase("true");
      }
      else
      {
         // get error object
         obj = (SoapObject) obj.getProperty(ERROR_INFO);
         // Only errorInfo and baseResult describe a failure; the okInfo fields stay at their
         // defaults.
         this.errorInfo = new ErrorInfo(obj);
      }
   }
}
