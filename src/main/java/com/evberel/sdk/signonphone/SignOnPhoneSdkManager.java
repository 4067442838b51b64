package com.evberel.sdk.signonphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPPermissionActivity;

import java.io.File;

import javax.net.ssl.TrustManager;

/**
 * Entry point for the SignOnPhone features of the SDK. Opens and closes the signature view,
 * controls the advertisement mode and forwards the signature view events to the listener
 * set by the application.
 */
public class SignOnPhoneSdkManager implements SignOnPhoneEventListener {

    /**
     * Tag used for logging
     */
    private final static String DEBUG_TAG = "SignOnPhoneSDKManager";
    /**
     * Singleton pattern within this class
     */
    private static SignOnPhoneSdkManager mSharedInstance = null;

    /**
     * Listener that receives the forwarded signature view events.
     */
    public SignOnPhoneEventListener mSignOnPhoneEventListener = null;

    private SignOnPhoneSdkManager() {
    }

    /**
     * @see #mSharedInstance
     */
    public static SignOnPhoneSdkManager sharedInstance() {

        if (mSharedInstance == null) {
            mSharedInstance = new SignOnPhoneSdkManager();
        }

        return mSharedInstance;
    }

    /**
     * Sets the listener the signature view events are forwarded to.
     * Setting this instance itself is ignored.
     */
    public void setSignOnPhoneEventListener(SignOnPhoneEventListener anEventListener) {
        // ignore this instance so events are not forwarded to itself
        if (anEventListener != this) {
            mSignOnPhoneEventListener = anEventListener;
        }
    }

    /**
     * Passes the given trust manager on to the SdkManager.
     */

    public void setCustomTrustManager(TrustManager trustManager) {
        SdkManager.sharedInstance().setCustomTrustManager(trustManager);
    }

    /**
     * Starts sending an issue report
     */
    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
    }

	/**
	 * Returns the application's version name with the appended git hash value of that build.
	 *
	 */

    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * This API is used to 'open' the SignOnPhone View.
     * If the required permissions are not granted yet, the permission activity is started first.
     *
     * @param activity           The running activity.
     * @param token              Token identifying the communication between server and the
     *                           SignOnPhone view.
     * @param serverUrl          The complete URL of the SignOnPhone service.
     * @param foregroundColor    foreground color for titlebar icons/text
     * @param backgroundColor    background color for titlebar
     * @param activityRequestCode The request code used for checking the result of this activity.
     * @throws Exception if activity or serverUrl is null
     */
    public void openSignatureView(Activity activity, String token, String serverUrl, int foregroundColor, int backgroundColor, int activityRequestCode) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureView called, token: " + token + ", serverUrl: " + serverUrl + ", foregroundColoer: " + foregroundColor + ", backgroundColor: " + backgroundColor + ", activityRequestCode: " + activityRequestCode);

        if (activity == null || serverUrl == null) {
            Exception exc = new Exception("SignOnPhoneSdkManager->openSignatureView: Not all method parameters have been set!");
            throw exc;
        }

        boolean isAccountPermissionOk = !(activity.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission) && ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED);
        boolean isPhoneStatePermissionOk = !(activity.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission) && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);

        if (!isAccountPermissionOk || !isPhoneStatePermissionOk) {
            // start permission activity
            Intent startIntent = new Intent(activity, SOPPermissionActivity.class);
            startIntent.putExtra("token", token);
            startIntent.putExtra("activityRequestCode", activityRequestCode);
            startIntent.putExtra("backgroundColor", backgroundColor);
            startIntent.putExtra("foregroundColor", foregroundColor);
            startIntent.putExtra("server_url", serverUrl);

            activity.startActivityForResult(startIntent, activityRequestCode);
        } else {
            AppContext.init(activity);
            // start communication in capture signature view
            SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(token, serverUrl, foregroundColor, backgroundColor, activityRequestCode);
        }
    }

    /**
     * This API is used to 'open' the SignOnPhone View from the data of an intent.
     * <br>Queried are the following URL parameters: protocol, server, port, path and token.
     * <br>Missing parameters are logged as errors.
     *
     * @param activity        The running activity.
     * @param intent          The intent that starts this process.
     * @param foregroundColor foreground color for titlebar icons/text
     * @param backgroundColor background color for titlebar
     *
     */
    public void openSignatureViewFromIntent(Activity activity, Intent intent, int foregroundColor, int backgroundColor) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent called, foregroundColoer: " + foregroundColor + ", backgroundColor: " + backgroundColor);

        if (activity == null || intent == null) {
            // log error
            SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Not all parameters have been set!", null);
            return;
        }

        String intentAction = intent.getAction();
        if (intentAction == null || intentAction.equals(Intent.ACTION_MAIN)) {
            // no action or received intent was started from launcher
            return;
        }

        Uri startURI = intent.getData();
        if (startURI == null || startURI.getScheme() == null) {
            // no valid uri
            return;
        }

        // extract parameters from uri
        String protocolString = startURI.getQueryParameter("protocol");
        String hostString = startURI.getQueryParameter("server");
        String portString = startURI.getQueryParameter("port");
        String sopPathString = startURI.getQueryParameter("path");
        String tokenString = startURI.getQueryParameter("token");

        // test if protocol and server have been set
        if (protocolString == null || protocolString.trim().length() == 0 ||
                hostString == null || hostString.trim().length() == 0) {
            SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Not all parameters are set in the intent: protocol: " + protocolString + " server: " + hostString, null);
            return;
        }

        // create URL
        String portSection = "";
        if (portString != null && portString.length() > 0) {
            portSection = ":" + portString;
        }

        String serverurl = protocolString + "://" + hostString + portSection;

        if (sopPathString == null) {
            sopPathString = "";
        }

        // add slash if needed
        serverurl += CheckString.addSlash2Path(sopPathString);

        serverurl += "/JobProcessingService.asmx"; // add the webservice path

        // ask for permissions
        boolean isAccountPermissionOk = ! (activity.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission) && ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED);
        boolean isPhoneStatePermissionOk = ! (activity.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission) && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);

        int activity_request_code = 0; // started from an intent, so no request code is given

        if (!isAccountPermissionOk || !isPhoneStatePermissionOk) {

            Intent startIntent = new Intent(activity, SOPPermissionActivity.class);
            startIntent.putExtra("token", tokenString);
            startIntent.putExtra("activityRequestCode", activity_request_code);
            startIntent.putExtra("backgroundColor", backgroundColor);
            startIntent.putExtra("foregroundColor", foregroundColor);
            startIntent.putExtra("server_url", serverurl);

            activity.startActivityForResult(startIntent, activity_request_code);
        } else {
            // start communication in capture signature view
            AppContext.init(activity);
            SIGNificantLog.d("Significant", "startCaptureSignatureFromSDK: " + serverurl);
            SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(tokenString, serverurl, foregroundColor, backgroundColor, activity_request_code);
        }

    }

    /**
     * This API is used to 'open' the SignOnPhone View. It is called with
     * the visual settings delivered in the intent itself.
     * Queried are the following URL parameters: "sc" and "fc" (colors, resource defaults
     * are used if missing), "pw" and "pc" (parsed but not used).
     *
     * @param activity started from this running activity.
     * @param intent   starts the process with the parameters contained in this intent.
     */
    public void openSignatureViewFromIntent(Activity activity, Intent intent) {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent called");
        // define standard values
        int primaryColor = Integer.MIN_VALUE;
        int foregroundColor = Integer.MIN_VALUE;

        // read parameters from uri if there is any uri
        if (intent != null) {
            Uri startURI = intent.getData();

            if (startURI != null) {

                // extract parameters from uri
                String primaryString = startURI.getQueryParameter("sc");
                String foregroundString = startURI.getQueryParameter("fc");
                String topbarWidthString = startURI.getQueryParameter("pw");
                String mainToolbarColorString = startURI.getQueryParameter("pc"); // parsed but currently not used

                // get the corresponding red, green, blue information from the parameter string
                if (primaryString != null && primaryString.trim().length() != 0) {

                    // add # if not there yet
                    if (!primaryString.startsWith("#")) {
                        primaryString = "#" + primaryString;
                    }

                    try {
                        primaryColor = Color.parseColor(primaryString);
                    } catch (IllegalArgumentException e) {
                        // invalid color, keep default
                        SIGNificantLog.d(DEBUG_TAG, "invalid primary color: " + primaryString);
                    }
                }

                if (foregroundString != null && foregroundString.trim().length() != 0) {

                    // add # if not there yet
                    if (!foregroundString.startsWith("#")) {
                        foregroundString = "#" + foregroundString;
                    }

                    try {
                        foregroundColor = Color.parseColor(foregroundString);
                    } catch (IllegalArgumentException e) {
                        // invalid color, keep default
                        SIGNificantLog.d(DEBUG_TAG, "invalid foreground color: " + foregroundString);
                    }
                }

                int topbarWidth = Integer.MIN_VALUE;
                if (topbarWidthString != null && topbarWidthString.trim().length() != 0) {
                    try {
                        topbarWidth = Integer.parseInt(topbarWidthString.trim());
                    } catch (NumberFormatException e) {
                        // invalid width, keep default
                        SIGNificantLog.d(DEBUG_TAG, "invalid topbar width: " + topbarWidthString);
                    }
                }

                int mainToolbarColor = Integer.MIN_VALUE;
                if (mainToolbarColorString != null && mainToolbarColorString.trim().length() != 0) {
                    // add # if not there yet
                    if (!mainToolbarColorString.startsWith("#")) {
                        mainToolbarColorString = "#" + mainToolbarColorString;
                    }

                    try {
                        mainToolbarColor = Color.parseColor(mainToolbarColorString);
                    } catch (IllegalArgumentException e) {
                        // invalid color, keep default
                        SIGNificantLog.d(DEBUG_TAG, "invalid main toolbar color: " + mainToolbarColorString);
                    }
                }
            }
        }

        // convert standard values into color values if there has been no intent parameter delivered
        if (primaryColor == Integer.MIN_VALUE) {
            // apply
            primaryColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.esaw_default_toolbar_fg
            );
        }

        if (foregroundColor == Integer.MIN_VALUE) {
            // apply
            foregroundColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.esaw_default_toolbar_bg
            );
        }

        try {
            // call function with int color parameters
            openSignatureViewFromIntent(activity, intent, primaryColor, foregroundColor);
        } catch (Exception e) {
            // report the failure to the listener
            SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent failed: " + e);
            onSignatureViewFailedWithResult(e.getMessage());
        }
    }

    /**
     * This API is used to 'close' the SignOnPhone View directly if it is the current activity.
     */
    public void closeSignatureView() {

        // check if SOPCaptureSignature is running and force it to close
        if (AppContext.mCurrentActivity != null && AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
            SIGNificantLog.d(DEBUG_TAG, "closeSignatureView called");
            ((SOPCaptureSignature) AppContext.mCurrentActivity).onDisconnectClicked();
        }
    }

    /**
     * Retrieves the screens to display in advertisement mode from the given file.
     *
     * @param kioskFile file containing the advertisement screens
     * @return the result of the advertisement handler
     */
    public boolean getAdvertisementScreensFromFile(File kioskFile) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: " + kioskFile);
		return KioskAdvertisementHandler.getAdvertisementScreensFromFile(kioskFile);
    }

    /**
     * Starts the advertisement activity using the previously set advertisement screens.
     *
     * @throws ArgumentNullException passed on from the advertisement handler
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }


    /**
     * Starts the advertisement dialog using the previously set advertisement screens.
     *
     * @throws ArgumentNullException passed on from the advertisement handler
     */
    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    /**
     * Stops the advertisement activity.
     */
    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    /**
     * Stops the advertisement dialog.
     */
    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    /**
     * Forwards the failure to the listener.
     *
     * @return the listener's result, true if no listener is set
     */
    @Override
    public boolean onSignatureViewFailedWithResult(String errorMessage) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureViewFailedWithResult: errorMessage = " + errorMessage);
        if (mSignOnPhoneEventListener != null) {
            return mSignOnPhoneEventListener.onSignatureViewFailedWithResult(errorMessage);
        }
        return true;
    }

    @Override
    public void onSignatureViewWillClose() {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureViewWillClose");
        if (mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureViewWillClose();
        }
    }

    @Override
    public void onSignatureAccepted(String token) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureAccepted: token = " + token);
        if (mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureAccepted(token);
        }

    }

    @Override
    public void onSignatureTaskWillBeDisplayed(String token) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureTaskWillBeDisplayed: token = " + token);
        if (mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureTaskWillBeDisplayed(token);
        }
    }

    @Override
    public void onConnectedToClient() {
        SIGNificantLog.d("SignOnPhoneSdkManager onConnectedToClient");
        if (mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onConnectedToClient();
        }
    }

    @Override
    public void onSignatureCancelled(String token) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureCancelled: token = " + token);
        if (mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureCancelled(token);
        }
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        SIGNificantLog.d("SignOnPhoneSdkManager onDeviceNotAllowedToSign");
        if (mSignOnPhoneEventListener != null) {
            return mSignOnPhoneEventListener.onDeviceNotAllowedToSign();
        }
        return false;
    }

    @Override
    public String getAdditionalDeviceInformation() {
        SIGNificantLog.d("SignOnPhoneSdkManager getAdditionalDeviceInformation");
        if (mSignOnPhoneEventListener != null) {
            return mSignOnPhoneEventListener.getAdditionalDeviceInformation();
        }
        return null;
    }
}
