/*
 * Parses an enrollment SOAP response into plain fields, all inside the constructor. The result
 * node comes from the v1 property if present, otherwise from v2. When baseResult is ok, okInfo
 * supplies the result type, the rejected signatures and the normalization flag, with completion
 * details only for EnrollCompleted. Otherwise only errorInfo is filled. Fields on the branch not
 * taken stay null, zero or false.
 */
package com.evberel.enrollment;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.repackage.ksoap2.serialization.SoapObject;

public class EnrollResult {
	/**
	 * Property names looked up in the SOAP tree; they must match the response element names
	 * exactly.
	 */
	private static final String BASE_RESULT_KEY = "baseResult";
	private static final String ERROR_INFO_KEY = "errorInfo";
	private static final String ERROR_KEY = "error";
	private static final String ERROR_MSG_KEY = "errorMsg";

	private static final String OK_INFO_KEY = "okInfo";
	private static final String ENROLL_RESULT_KEY = "enrollResult";

	private static final String INFO_ENROLL_OK_KEY = "infoEnrollOk";
	private static final String DB_SIG_IDS_REMOVED_KEY = "dbSigIdsRemovedOnEnrollComplete";
	private static final String NR_ENROLLED_KEY = "nrEnrolled";
	private static final String NR_NOT_VERIFICATION_KEY = "nrNotVerificationEnabledSignaturesInProfile";

	private static final String PROFILE_ID_KEY = "profileId";

	/**
	 * Wrapper element names for the two profile operations; parseResponse accepts either one.
	 */
	private static final String PROFILE_V1_RESULT_KEY = "EnrollDynamicProfile_v1Result";
	private static final String PROFILE_V2_RESULT_KEY = "EnrollDynamicProfile_v2Result";

	private static final String REJECTED_SIGNATURES_KEY = "rejectedSignatures";
	private static final String INDEX_KEY = "index";
	private static final String REASON_KEY = "reason";

	private static final String SIGNATURE_NORMALIZATION_KEY = "signatureNormalizationActive";


	private BaseResult baseResult;
	private ErrorInfo errorInfo;

	private EnrollResultType enrollResult;

	private String dbSigIdsRemovedOnEnrollComplete;
	private int nrEnrolled;
	private int nrNotVerificationEnabledSignaturesInProfile;

	private String profileId;


	/**
	 * Rejected indices in response order, while the SparseArray maps each index to its reason.
	 */
	private ArrayList<Integer> rejectedSignaturesNumber;
	private SparseArray<String> rejectedSignaturesReason;

	private String requestId;

	private boolean signatureNormalizationActive;



	/**
	 * Parsing is eager, so a malformed response throws here from valueOf, parseInt or a cast
	 * instead of yielding a partial object.
	 */
	public EnrollResult(SoapObject result) {

		parseResponse(result);
	}

	private void parseResponse(SoapObject result) throws IllegalArgumentException {
		SoapObject rv;
		if(result.hasProperty(PROFILE_V1_RESULT_KEY)) {
			rv = (SoapObject) result.getProperty(PROFILE_V1_RESULT_KEY);
		} else {
			rv = (SoapObject) result.getProperty(PROFILE_V2_RESULT_KEY);
		}
		// valueOf throws IllegalArgumentException when the text matches no BaseResult constant.
		baseResult = BaseResult.valueOf(rv.getPrimitivePropertySafelyAsString(BASE_RESULT_KEY));

		if(baseResult == BaseResult.ok) {
			SoapObject ok = (SoapObject) rv.getProperty(OK_INFO_KEY);
			enrollResult = EnrollResultType.valueOf(ok.getPrimitivePropertySafelyAsString(ENROLL_RESULT_KEY));

			// Only a completed enrollment carries infoEnrollOk; for EnrollContinued or
			// EnrollRejected the counts stay 0 and the strings stay null.
			if(enrollResult == EnrollResultType.EnrollCompleted) {
				SoapObject infoEnrollOk = (SoapObject) ok.getProperty(INFO_ENROLL_OK_KEY);

				dbSigIdsRemovedOnEnrollComplete = infoEnrollOk.getPrimitivePropertySafelyAsString(DB_SIG_IDS_REMOVED_KEY);
				nrEnrolled = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString(NR_ENROLLED_KEY));
				nrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(infoEnrollOk.getPrimitivePropertySafelyAsString(NR_NOT_VERIFICATION_KEY));

				profileId = infoEnrollOk.getPrimitivePropertySafelyAsString(PROFILE_ID_KEY);
			}

			SoapObject rejectedSignatures = (SoapObject) ok.getProperty(REJECTED_SIGNATURES_KEY);

			// Both collections are created even when no signature was rejected, so on the ok path
			// the getters return empty containers rather than null.
			rejectedSignaturesNumber = new ArrayList<Integer>();
			rejectedSignaturesReason = new SparseArray<String>();

			for (int i = 0; i < rejectedSignatures.getPropertyCount(); i++) {
				final SoapObject rejectedSignature = (SoapObject) rejectedSignatures.getProperty(i);

				int currIndex = Integer.parseInt(rejectedSignature.getPrimitivePropertySafelyAsString(INDEX_KEY));
				String currReason = rejectedSignature.getPrimitivePropertySafelyAsString(REASON_KEY);

				rejectedSignaturesNumber.add(currIndex);
				// A repeated index adds a second list entry but overwrites the earlier reason; for
				// example indices 2 and 2 give the list [2, 2] and one reason.
				rejectedSignaturesReason.put(currIndex, currReason);
			}

			// Any text other than true in any letter case, such as 1 or yes, gives false.
			signatureNormalizationActive = ok.getPrimitivePropertySafelyAsString(SIGNATURE_NORMALIZATION_KEY).equalsIgnoreCase("true");

		} else {
			SoapObject ei = (SoapObject) rv.getProperty(ERROR_INFO_KEY);

			// On failure only the error ID and message are kept; enrollResult and the rejection
			// collections stay null.
			errorInfo = new ErrorInfo();
			String error = ei.getPropertySafelyAsString(ERROR_KEY);
			String errorMsg = ei.getPropertySafelyAsString(ERROR_MSG_KEY);

			errorInfo.setErrorID(error);
			errorInfo.setErrorMessage(errorMsg);
		}
	}

	public EnrollResultType getEnrollResult() {
		return enrollResult;
	}

	public String getDbSigIdsRemovedOnEnrollComplete() {
		return dbSigIdsRemovedOnEnrollComplete;
	}

	public int getNrEnrolled() {
		return nrEnrolled;
	}

	public int getNrNotVerificationEnabledSignaturesInProfile() {
		return nrNotVerificationEnabledSignaturesInProfile;
	}

	public ArrayList<Integer> getRejectedSignaturesNumber() {
		return rejectedSignaturesNumber;
	}

	public SparseArray<String> getRejectedSignaturesReason() {
		return rejectedSignaturesReason;
	}

	public String getRequestId() {
		return requestId;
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
	 * Only EnrollCompleted makes parseResponse read the completion details.
	 */
	public enum EnrollResultType {
		EnrollCompleted, EnrollContinued, EnrollRejected
	}

}
