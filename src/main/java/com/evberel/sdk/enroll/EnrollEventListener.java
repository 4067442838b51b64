package com.evberel.sdk.enroll;

/**
 * Listener for enroll/verification events
 */
public interface EnrollEventListener {
    /**
     * Called when enroll has finished
     * @param success true if enroll was successful
     */
    public void onEnrollDidFinish(boolean success);

    /**
     * Called when verification has finished
     * @param success true if verification was successful
     * @param score confidence score
     */
    public void onVerificationDidFinish(boolean success, int score);

    /**
     * Called when enroll server encounters an error
     * @param errorMessage type of error
     */
    public void onBiometricServerErrorOccurred(String errorMessage);

}
