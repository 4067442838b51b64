/*
 * Parses the SOAP answer to a dynamic-to-dynamic signature verification, against a user or against
 * a user profile, into flat fields. The profile result key is tried first, then the user one, and
 * the request id and baseResult come from whichever is present. With baseResult ok the score,
 * quality level and match outcome are read, plus profile id, name and replacement flag only on a
 * match; any other baseResult builds an ErrorInfo instead. Fields not reached keep Java defaults:
 * 0, false or null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * class of signature verification results
 */
public class SignatureVerifyResult extends AbstractWebServiceResult {

    /**
     * base result data
     */
    private BaseResult baseResult;

    /**
     * score of the verification
     */
    private int score;

    /**
     * quality level of submitted signature
     */
    private String qualityLevel;

    /**
     * flag if signature could be successfully matched
     */
    private boolean verifyMatch;

    /**
     * id of profile the signature was matched with
     */
    private String profileId;

    /**
     * name of profile the signature was matched with
     */
    private String profileName;

    /**
     * flag if signature in profile was replaced
     */
    private boolean signatureInProfileReplaced;

    /**
     * contains error infos in case of error
     */
    private ErrorInfo errorInfo;

    // xml keys of the signature verification response
    private static final String verifyResultKey = "VerifyUserBySignatureDynamicToDynamic_v1Result";
    private static final String profileVerifyResultKey = "VerifyUserProfileBySignatureDynamicToDynamic_v1Result";
    private static final String requestIdKey = "requestID";
    private static final String baseResultKey = "baseResult";
    private static final String okInfoKey = "okInfo";
    private static final String scoreKey = "score";
    private static final String qualityLevelKey = "qualityLevel";
    private static final String verifyResultKey2 = "verifyResult";
    private static final String infoVerifyMatchKey = "infoVerifyMatch";
    private static final String matchingProfileIdKey = "matchingProfileId";
    private static final String matchingProfileNameKey = "matchingProfileName";
    private static final String signatureReplacedKey = "signatureInProfileReplaced";
    private static final String errorInfoKey = "errorInfo";

    public SignatureVerifyResult(SoapObject response) {
        // parse result
        this.parseResult(response);
    }

    private void parseResult(SoapObject response) throws IllegalArgumentException {

        SoapObject voResult;
        // The profile-verification answer wins when both keys exist.
        if (response.hasProperty(profileVerifyResultKey)) {
            voResult = (SoapObject) response.getProperty(profileVerifyResultKey);
        } else {
            voResult = (SoapObject) response.getProperty(verifyResultKey);
        }

        this.mRequestId = voResult.getPrimitivePropertySafelyAsString(requestIdKey);

        String baseResultString = voResult.getPrimitivePropertySafelyAsString(baseResultKey);
        // Exact, case-sensitive match against BaseResult names; unknown text throws
        // IllegalArgumentException out of the constructor.
        this.baseResult = BaseResult.valueOf(baseResultString);

        if (this.baseResult == BaseResult.ok) {

            SoapObject okInfoObject = (SoapObject) voResult.getProperty(okInfoKey);

            // Integer.parseInt throws NumberFormatException for non-numeric text, which also
            // leaves the constructor.
            this.score = Integer.parseInt(okInfoObject.getPrimitivePropertySafelyAsString(scoreKey));
            this.qualityLevel = okInfoObject.getPrimitivePropertySafelyAsString(qualityLevelKey);

            String verifyResultString = okInfoObject.getPrimitivePropertyAsString(verifyResultKey2);
            // Only the exact text VerifyMatch counts as a match; every other value leaves
            // verifyMatch false and skips the profile fields.
            this.verifyMatch = verifyResultString.equals("VerifyMatch");

            // Read for every ok answer but used only on a match.
            SoapObject infoVerifyMatch = (SoapObject) okInfoObject.getProperty(infoVerifyMatchKey);

            if (this.verifyMatch) {
                this.profileId = infoVerifyMatch.getPrimitivePropertySafelyAsString(matchingProfileIdKey);
                this.profileName = infoVerifyMatch.getPrimitivePropertySafelyAsString(matchingProfileNameKey);

                String signatureReplacedString = infoVerifyMatch.getPrimitivePropertyAsString(signatureReplacedKey);
                // Exact comparison, so True or TRUE give false.
                this.signatureInProfileReplaced = signatureReplacedString.equals("true");
            }

        } else {
            SoapObject errorObject = (SoapObject) voResult.getProperty(errorInfoKey);
            // On error, score, quality level and profile fields stay at their defaults.
            this.errorInfo = new ErrorInfo(errorObject);
        }
    }

    @Override
    public String getRequestId() {
        // Returns the inherited request id, which parseResult fills for both ok and error answers.
        return this.mRequestId;
    }

    public String getProfileId() {
        return this.profileId;
    }

    public String getProfileName() {
        return this.profileName;
    }

    public boolean isSignatureInProfileReplaced() {
        return this.signatureInProfileReplaced;
    }

    public String getQualityLevel() {
        return this.qualityLevel;
    }

    public int getScore() {
        return this.score;
    }

    public boolean isVerifyMatch() {
        return this.verifyMatch;
    }

    public ErrorInfo getErrorInfo() {
        return this.errorInfo;
    }

    public BaseResult getBaseResult() {
        return this.baseResult;
    }
}
