/*
 * Parses an enrollment SOAP response, reading whichever of the v1 or v2 result elements is
 * present. When baseResult is ok, it reads okInfo: the enroll result type, completion details only
 * for EnrollCompleted, the rejected signature list and the normalization flag. Otherwise it wraps
 * errorInfo in an ErrorResult. The getters return the parsed fields, and the fields of the branch
 * not taken stay null, 0 or false.
 */
package com.evberel.webservice.result;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class EnrollmentResult extends AbstractWebServiceResult
{
    private BaseResult baseResult;
    private EnrollmentResultType enrollResultType;
    private String dbSigIdsRemovedOnEnrollComplete;
    private int nrEnrolled;
    private int nrNotVerificationEnabledSignaturesInProfile;
    private ArrayList<Integer> rejectedIndexes;
    private SparseArray<String> rejectedReasons;
    private String profileId;
    private boolean signatureNormalizationActive;
    private ErrorResult errorInfo;

    public enum EnrollmentResultType
    {
        EnrollCompleted, EnrollContinued, EnrollRejected;
    }

    public EnrollmentResult(SoapObject soapObject)
    {
        SoapObject response;
        // When both elements are present, the v1 result is used.
        if (soapObject.hasProperty("EnrollDynamicProfile_v1Result"))
            response = (SoapObject) soapObject.getProperty("EnrollDynamicProfile_v1Result");
        else
            response = (SoapObject) soapObject.getProperty("EnrollDynamicProfile_v2Result");

        mRequestId = response.getPrimitivePropertySafelyAsString("requestID");
        // valueOf throws IllegalArgumentException unless the text exactly matches a BaseResult
        // constant name, and the same applies to the enrollResult parse below.
        baseResult = BaseResult.valueOf(response.getPrimitivePropertySafelyAsString("baseResult"));
        if (baseResult == BaseResult.ok)
        {
            SoapObject okInfo = (SoapObject) response.getProperty("okInfo");
            enrollResultType = EnrollmentResultType.valueOf(okInfo.getPrimitivePropertySafelyAsString("enrollResult"));

            // For EnrollContinued and EnrollRejected, these four fields keep their defaults: null
            // strings and zero counts.
            if (enrollResultType == EnrollmentResultType.EnrollCompleted)
            {
                SoapObject infoEnrollOk = (SoapObject) okInfo.getProperty("infoEnrollOk");
                dbSigIdsRemovedOnEnrollComplete = infoEnrollOk.getPrimitivePropertySafelyAsString("dbSigIdsRemovedOnEnrollComplete");
                // Non-numeric text throws NumberFormatException, and the constructor then fails.
                nrEnrolled = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrEnrolled"));
                nrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrNotVerificationEnabledSignaturesInProfile"));
                profileId = infoEnrollOk.getPrimitivePropertySafelyAsString("profileId");
            }

            // The rejected list is read for every ok result whatever its type; an empty container
            // gives an empty list and an empty map.
            SoapObject rejectedSignatures = (SoapObject) okInfo.getProperty("rejectedSignatures");
            rejectedIndexes = new ArrayList<Integer>();
            rejectedReasons = new SparseArray<String>();
            for (int i = 0; i < rejectedSignatures.getPropertyCount(); i++)
            {
                SoapObject rejectedSignature = (SoapObject) rejectedSignatures.getProperty(i);
                int index = Integer.parseInt(rejectedSignature.getPrimitivePropertySafelyAsString("index"));
                String reason = rejectedSignature.getPrimitivePropertySafelyAsString("reason");
                // The list keeps order and duplicates, while the SparseArray keeps one reason per
                // index. For example, two entries with index 2 give the list [2, 2] and the map
                // {2: second reason}.
                rejectedIndexes.add(index);
                rejectedReasons.put(index, reason);
            }

            // Only "true" in any letter case sets the flag; any other text leaves it false.
            signatureNormalizationActive = okInfo.getPrimitivePropertySafelyAsString("signatureNormalizationActive").equalsIgnoreCase("true") ? true : false;
        }
        else
        {
            // The local variable shadows the field, which is why the assignment below needs this.
            SoapObject errorInfo = (SoapObject) response.getProperty("errorInfo");
            this.errorInfo = new ErrorResult(errorInfo);
        }
    }

    public EnrollmentResultType getEnrollResult()
    {
        return enrollResultType;
    }

    public String getDbSigIdsRemovedOnEnrollComplete()
    {
        return dbSigIdsRemovedOnEnrollComplete;
    }

    public int getNrEnrolled()
    {
        return nrEnrolled;
    }

    public int getNrNotVerificationEnabledSignaturesInProfile()
    {
        return nrNotVerificationEnabledSignaturesInProfile;
    }

    /**
     * Returns the field itself, so changes made by the caller affect this result; it is null when
     * baseResult is not ok.
     */
    public ArrayList<Integer> getRejectedSignaturesNumber()
    {
        return rejectedIndexes;
    }

    public SparseArray<String> getRejectedSignaturesReason()
    {
        return rejectedReasons;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public String getProfileId()
    {
        return profileId;
    }

    public boolean isSignatureNormalizationActive()
    {
        return signatureNormalizationActive;
    }

    public ErrorResult getErrorInfo()
    {
        return errorInfo;
    }

    public BaseResult getBaseResult()
    {
        return baseResult;
    }

}
