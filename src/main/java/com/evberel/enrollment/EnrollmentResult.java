/*
 * Turns a SOAP enrollment response into read-only fields: the constructor hands the response to
 * parseResult, which fills either the success fields or an ErrorInfo, and the getters return
 * whatever was filled. Which fields are set depends on the base result and, on success, on the
 * enrollment result type, so callers check getBaseResult and getEnrollResult before reading the
 * rest. Fields that were not set keep their defaults of null, zero or false.
 */
package com.evberel.enrollment;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class EnrollmentResult {
    private BaseResult baseResult;
    private ErrorInfo errorInfo;
    private EnrollmentResultType enrollResult;
    private String dbSigIdsRemovedOnEnrollComplete;
    private int nrEnrolled;
    private int nrNotVerificationEnabledSignatures;
    private ArrayList<Integer> rejectedSignatureIndexes;
    private SparseArray<String> rejectedSignatureReasons;
    private String profileId;
    private boolean signatureNormalizationActive;

    /**
     * All parsing happens here, so a malformed response makes construction itself throw, for
     * example ClassCastException, NumberFormatException or IllegalArgumentException from the calls
     * below.
     */
    public EnrollmentResult(SoapObject response) {
        parseResult(response);
    }

    private void parseResult(SoapObject response) {
        SoapObject result;
        // The wrapper may carry either the v1 or the v2 result element; when the v1 name is absent
        // the v2 element is read.
        if (response.hasProperty("EnrollDynamicProfile_v1Result"))
            result = (SoapObject) response.getProperty("EnrollDynamicProfile_v1Result");
        else
            result = (SoapObject) response.getProperty("EnrollDynamicProfile_v2Result");

        // valueOf needs the text to match a BaseResult constant name exactly, otherwise it throws
        // IllegalArgumentException.
        baseResult = BaseResult.valueOf(result.getPrimitivePropertySafelyAsString("baseResult"));
        if (baseResult == BaseResult.ok) {
            SoapObject okInfo = (SoapObject) result.getProperty("okInfo");
            enrollResult = EnrollmentResultType.valueOf(okInfo.getPrimitivePropertySafelyAsString("enrollResult"));
            // Counts and profile id are read only for a completed enrollment; for EnrollContinued
            // or EnrollRejected nrEnrolled stays 0 and profileId stays null.
            if (enrollResult == EnrollmentResultType.EnrollCompleted) {
                SoapObject infoEnrollOk = (SoapObject) okInfo.getProperty("infoEnrollOk");
                dbSigIdsRemovedOnEnrollComplete = infoEnrollOk.getPrimitivePropertySafelyAsString("dbSigIdsRemovedOnEnrollComplete");
                nrEnrolled = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrEnrolled"));
                nrNotVerificationEnabledSignatures = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString("nrNotVerificationEnabledSignaturesInProfile"));
                profileId = infoEnrollOk.getPrimitivePropertySafelyAsString("profileId");
            }
            // Rejected signatures are read for every ok result, whatever the enrollment type.
            SoapObject rejectedSignatures = (SoapObject) okInfo.getProperty("rejectedSignatures");
            rejectedSignatureIndexes = new ArrayList<Integer>();
            rejectedSignatureReasons = new SparseArray<String>();
            // The list keeps response order and repeats, while the sparse array holds one reason
            // per index with a later duplicate winning; entries (2, "a") and (5, "b") give indexes
            // [2, 5] and reasons {2: "a", 5: "b"}.
            for (int i = 0; i < rejectedSignatures.getPropertyCount(); i++) {
                SoapObject so = (SoapObject) rejectedSignatures.getProperty(i);
                int index = Integer.parseInt(so.getPrimitivePropertySafelyAsString("index"));
                String reason = so.getPrimitivePropertySafelyAsString("reason");
                rejectedSignatureIndexes.add(index);
                rejectedSignatureReasons.put(index, reason);
            }

            // Only the text "true" in any letter case sets the flag; any other value leaves it
            // false.
            signatureNormalizationActive = okInfo.getPrimitivePropertySafelyAsString("signatureNormalizationActive").equalsIgnoreCase("true");

        } else {
            // On any non-ok base result only errorInfo is filled, so the enrollment type,
            // rejection list and reason map getters return null.
            SoapObject errorI = (SoapObject) result.getProperty("errorInfo");
            errorInfo = new ErrorInfo();
            String error = errorI.getPropertySafelyAsString("error");
            String errorMessage = errorI.getPropertySafelyAsString("errorMsg");
            errorInfo.setError(error);
            errorInfo.setErrorMessage(errorMessage);
        }
    }

    public EnrollmentResultType getEnrollResult() {
        return enrollResult;
    }

    public String getDbSigIdsRemovedOnEnrollComplete() {
        return dbSigIdsRemovedOnEnrollComplete;
    }

    public int getNrEnrolled() {
        return nrEnrolled;
    }

    public int getNrNotVerificationEnabledSignaturesInProfile() {
        return nrNotVerificationEnabledSignatures;
    }

    /**
     * The field itself is returned, so changes made by the caller show up in this result.
     */
    public ArrayList<Integer> getRejectedSignaturesNumber() {
        return rejectedSignatureIndexes;
    }

    public SparseArray<String> getRejectedSignaturesReason() {
        return rejectedSignatureReasons;
    }

    public String getRequestId() {
        return null;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean isSignatureNormalizationActive() {
        return signatureNormalizationActive;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public BaseResult getBaseResult() {
        return baseResult;
    }

    /**
     * Result types for enrollment
     *
     */
    public static enum EnrollmentResultType {
        EnrollCompleted,
        EnrollContinued,
        EnrollRejected;
    }
}
