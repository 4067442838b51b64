package com.evberel.sdk.signanywhere;

import android.app.Activity;
import android.net.Uri;

import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPeSAWActivity;

import java.io.File;

import javax.net.ssl.TrustManager;

/**
 * External interface for SdkSignAnyWhere.
 * Use this class to interact with SdkSignAnyWhere.
 * Main entry point for SdkSignAnyWhere.
 */
public class SignAnyWhereSdkManager implements SignAnyWhereEventListener {
    private static final String DEBUG_TAG = "SignAnywhereSDKManager";
    private static SignAnyWhereSdkManager mSharedInstance = null;

    /**
     * Provide a listener which handles events which occur during the signature process (e.g. starting and cancelling the signature process)
     */
    public SignAnyWhereEventListener mSignAnyWhereEventListener = null;

    /**
     * Private so that sharedInstance() is the only way to get an instance.
     */
    private SignAnyWhereSdkManager() {}

    /**
     * Get instance of SignAnyWhereSDKManager.
     * @return singleton instance of SignAnyWhereSDKManager
     */
    public static SignAnyWhereSdkManager sharedInstance()
    {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (mSharedInstance == null)
        {
            mSharedInstance = new SignAnyWhereSdkManager();
        }
        return  mSharedInstance;
    }

    /**
     * Forward incoming events to the user-defined object which implements
     * SignAnyWhereEventListener
     * @param listener object, which will handle all incoming events
     */
    public void setSignAnyWhereEventListener(SignAnyWhereEventListener listener) {
        // Passing the manager itself is ignored, because each callback here forwards to this field
        // and would then call itself again without end. Passing null clears the listener.
        if (listener != this) {
            mSignAnyWhereEventListener = listener;
        }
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

    /**
     * Send an issue report
     */
    public void sendIssueReport()
    {
        SIGNificantLog.d(DEBUG_TAG,"sendIssueReport called");

        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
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
     * Open workstep from a given uri
     * @param uri uri from which the workstep should be loaded
     * @throws ArgumentNullException If the given uri is null
     */
    public void openWorkstepFromUri(Uri uri) throws ArgumentNullException {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"openWorkstepFromUri called, uri: "+uri);

        // Only a null uri throws. A non-null uri is silently ignored when the current activity is
        // not a SOPeSAWActivity, and that includes the case where no activity is recorded.
        if (uri != null)
        {
            Activity currentActivity = AppContext.mCurrentActivity;
            if(currentActivity instanceof SOPeSAWActivity)
            {
                SOPeSAWActivity eSawActivity = (SOPeSAWActivity) currentActivity;
                eSawActivity.openWorkstepFromUri(uri);
            }
        }
        else
        {
            throw new ArgumentNullException("Cannot load empty uri!");
        }
    }

    /**
     * Close the signature view
     */
    public void closeSignatureView()
    {
        // Does nothing unless the current activity is a SOPCaptureSignature. In that case the view
        // closes through the same handler as the disconnect action.
        if (AppContext.mCurrentActivity != null && AppContext.mCurrentActivity instanceof SOPCaptureSignature)
        {
            // debug output
            SIGNificantLog.d(DEBUG_TAG,"closeSignatureView called");

            SOPCaptureSignature activity = (SOPCaptureSignature) AppContext.mCurrentActivity;
            activity.onDisconnectClicked();
        }
    }

    /**
     * Load advertisement screens from file
     * @param zipFile file from which the advertisement screens should be read/loaded
     * @return true if advertisement screens could be loaded, false otherwise
     */
    public boolean getAdvertisementScreensFromFile(File zipFile)
    {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"getAdvertisementScreensFromFile called");

        // Returns the handler's result unchanged. This class does no checks on zipFile.
        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(zipFile);
    }

    /**
     * Starts advertisement mode activity.
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"startAdvertisementModeActivity called");

        // Any ArgumentNullException thrown by the handler passes through to the caller.
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    /**
     * Starts advertisement mode dialog.
     */
    public void startAdvertisementModeDialog() throws ArgumentNullException {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"startAdvertisementModeDialog called");

        // Any ArgumentNullException thrown by the handler passes through to the caller.
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    /**
     * Ends advertisement on activity
     */
    public void endAdvertisementModeActivity() {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"endAdvertisementModeActivity called");

        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    /**
     * Ends advertisement on dialog
     */
    public void endAdvertisementModeDialog() {
        // debug output
        SIGNificantLog.d(DEBUG_TAG,"endAdvertisementModeDialog called");

        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    @Override
    public boolean onSignatureViewFailedWithResult(String result) {
        SIGNificantLog.d("SignAnyWhereSdkManager onSignatureViewFailedWithResult: errorMessage = " + result);
        // The return value comes from the listener when one is set.
        if (mSignAnyWhereEventListener != null) {
            return mSignAnyWhereEventListener.onSignatureViewFailedWithResult(result);
        }
        // With no listener registered, a failure is reported as true.
        return true;
    }

    @Override
    public void onSignatureViewWillClose() {
        SIGNificantLog.d("SignAnyWhereSdkManager onSignatureViewWillClose");
        // With no listener registered, the close event is only logged.
        if (mSignAnyWhereEventListener != null) {
            mSignAnyWhereEventListener.onSignatureViewWillClose();
        }
    }

    @Override
    public void onSignatureAccepted(String result) {
        SIGNificantLog.d("SignAnyWhereSdkManager onSignatureAccepted: token = " + result);
        if (mSignAnyWhereEventListener != null) {
            mSignAnyWhereEventListener.onSignatureAccepted(result);
        }
    }

    @Override
    public void onSignatureTaskWillBeDisplayed(String token) {
        SIGNificantLog.d("SignAnyWhereSdkManager onSignatureTaskWillBeDisplayed: token = " + token);
        if (mSignAnyWhereEventListener != null) {
            mSignAnyWhereEventListener.onSignatureTaskWillBeDisplayed(token);
        }
    }

    @Override
    public void onSignatureCancelled(String result) {
        SIGNificantLog.d("SignAnyWhereSdkManager onSignatureCancelled: token = " + result);
        if (mSignAnyWhereEventListener != null) {
            mSignAnyWhereEventListener.onSignatureCancelled(result);
        }
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        SIGNificantLog.d("SignAnyWhereSdkManager onDeviceNotAllowedToSign");
        if (mSignAnyWhereEventListener != null) {
            // The listener's answer decides whether the SDK runs its own handling.
            return mSignAnyWhereEventListener.onDeviceNotAllowedToSign();
        }
        // With no listener registered, this returns false, which the interface defines as asking
        // the SDK to handle the case itself.
        return false;
    }

    @Override
    public String getAdditionalDeviceInformation() {
        SIGNificantLog.d("SignAnywhereSdkManager getAdditionalDeviceInformation");
        if (mSignAnyWhereEventListener != null) {
            return mSignAnyWhereEventListener.getAdditionalDeviceInformation();
        }
        // Callers must accept null, because that is the result when no listener is registered.
        return null;
    }
}
