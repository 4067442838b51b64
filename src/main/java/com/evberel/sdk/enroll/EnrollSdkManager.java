package com.evberel.sdk.enroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;

import javax.net.ssl.TrustManager;

/**
 * External interface for SdkEnroll.
 * Use this class to interact with SdkEnroll.
 * Main entry point for SdkEnroll.
 */
public class EnrollSdkManager implements EnrollEventListener {
    private static final String DEBUG_TAG = "EnrollSDKManager";
    private static EnrollSdkManager mSharedInstance = null;

    /**
     * Provide a listener for enroll and verification events which happen during the signature process (e.g. for enrolling or verifying a signature)
     */
    public EnrollEventListener mEnrollEventListener = null;

    /**
     * Private so that sharedInstance() is the only way to get an instance.
     */
    private EnrollSdkManager() {}

    /**
     * Get instance of EnrollSdkManager.
     * @return singleton instance of EnrollSdkManager
     */
    public static EnrollSdkManager sharedInstance()
    {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (mSharedInstance == null)
        {
            mSharedInstance = new EnrollSdkManager();
        }
        return  mSharedInstance;
    }

    /**
     * Forward incoming events to the user-defined object which implements
     * EnrollEventListener
     * @param listener object, which will handle all incoming events
     */
    public void setEnrollEventListener(EnrollEventListener listener) {
        // Passing the manager itself is ignored, because each callback here forwards to this field
        // and would then call itself again without end. Passing null clears the listener, and
        // after that events are only logged.
        if (listener != this) {
            mEnrollEventListener = listener;
        }
    }

    /**
     * Get version number of the app together with the commit git hash and the build type.
     * @return String with version number and details about the build.
     */
    public static String getAppVersion(){
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"getAppVersion called");

        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * Start the enroll activity.
     * @param activity Activity from which the enroll activity should be started.
     * @param activityRequestCode the activity request code.
     * @param bioEncryptCertificate certificate used for encrypting biometric data.
     */
    public static void startCaptureSignatureWithResult(Activity activity, int activityRequestCode, String bioEncryptCertificate)
    {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"startCaptureSignatureWithResult called, activity: " + activity + "activityRequestCode: " + activityRequestCode);

        Intent enrollIntent = new Intent(activity, SOPCaptureSignature.class);

        enrollIntent.putExtra("has_description", true);
        enrollIntent.putExtra("SigPositioning", SigPositioningType.onpage);
        // The cast picks the Parcelable overload of putExtra, so the customer is stored as a
        // Parcelable extra.
        enrollIntent.putExtra("customer", (Parcelable) new SOPCustomer((String) null, (String) null));
        enrollIntent.putExtra("islicensed", true);
        // certificate for encrypting the biometric data
        enrollIntent.putExtra("bio_encryp_certificat",bioEncryptCertificate);

        // The outcome comes back to the caller's onActivityResult, tagged with
        // activityRequestCode.
        activity.startActivityForResult(enrollIntent, activityRequestCode);
    }

    /**
     * set custom trust manager if the host uses a self-signed certificate
     * @param trustManager The trust manager which should be used to check the SSL fingerprint / certificate
     */
    public void setCustomTrustManager(TrustManager trustManager)
    {
        // Nothing is kept here; the trust manager is handed to the shared SdkManager.
        SdkManager.sharedInstance().setCustomTrustManager(trustManager);
    }

    @Override
    public void onBiometricServerErrorOccurred(String errorMessage) {
        SIGNificantLog.d("EnrollSdkManager onBiometricServerErrorOccurred: errorMessage = " + errorMessage);
        // With no listener registered, the event is only logged and then dropped.
        if (mEnrollEventListener != null) {
            mEnrollEventListener.onBiometricServerErrorOccurred(errorMessage);
        }
    }

    @Override
    public void onEnrollDidFinish(boolean success) {
        SIGNificantLog.d("EnrollSdkManager onEnrollDidFinish: success = " + success);
        if (mEnrollEventListener != null) {
            mEnrollEventListener.onEnrollDidFinish(success);
        }
    }

    @Override
    public void onVerificationDidFinish(boolean success, int score) {
        SIGNificantLog.d("EnrollSdkManager onVerificationDidFinish: success = " + success + ", score = " + score);
        if (mEnrollEventListener != null) {
            mEnrollEventListener.onVerificationDidFinish(success, score);
        }
    }
}
