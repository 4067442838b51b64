/*
 * Runs the sign-on-phone online flow as a chain of three web-service calls: server version, then
 * token length, then sign task. The chain shares one task slot, and when the task is active it
 * ends by opening the signature-capture activity for result. A separate logo download uses its own
 * slot. Callers start through startCaptureSignature or startCaptureSignatureFromSDK on the shared
 * instance. Each ConfigChangeAwareAsyncTaskListener callback clears the slot and, on success,
 * starts the next step with a fresh retry count read from resources; failures go to handleError,
 * which shows the error and notifies the result listener. Retries wait out the rest of the timeout
 * window on a background thread, then re-post the step to the main looper with the count reduced
 * by one; mStopGettingSignTask makes the step handlers discard results, and mGettingSignTask
 * decides whether a scheduled retry still runs.
 */
package com.evberel.signonphone.online;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.FileHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.HashBinding;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPWebserviceType;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.GetTokenLengthTaskResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetTokenLengthAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetVersionAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingLogoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Hex;
import org.kobjects.base64.Base64;

/**
 * Holds the state of one signing attempt at a time. A new start call overwrites the token,
 * customer, URLs and request code of any earlier attempt. Every step reads these fields rather
 * than taking them as parameters, except getSignTask's token.
 */
public class SOPOnlineCommunication implements ConfigChangeAwareAsyncTaskListener
{
    // make this class a singleton
    private static SOPOnlineCommunication mSopOnlineCommunication;
    private final static String DEBUG_TAG = "SOPOnlineCommunication";
    /**
     * Receives logo bytes and error callbacks; when it is null, those callbacks are skipped.
     * startCaptureSignatureFromSDK does not assign it, so an SDK start reports to whatever
     * listener an earlier startCaptureSignature or loadCustomerLogo call set.
     */
    private SOPOnlineResultListener mResultListener;
    /**
     * Coarse server generation derived from a dotted version string. It is stored in
     * mServerVersion when GetVersion succeeds.
     */
    public enum ServerVersion
    {
        V1,
        V2,
        V3,
        ;

        /**
         * A null or empty string gives V1. Otherwise at least four dot-separated decimal parts are
         * required: fewer parts throw ArrayIndexOutOfBoundsException and non-numeric parts throw
         * NumberFormatException. The caller's catch turns both into a generic error report.
         */
        public static ServerVersion getVersion(String version)
        {
            ServerVersion serverVersion = ServerVersion.V1;
            if (!TextUtils.isEmpty(version))
            {
                String[] versionInfos = version.split("\\.");
                final int majorVersion = Integer.parseInt(versionInfos[0], 10);
                final int minorVersion = Integer.parseInt(versionInfos[1], 10);
                final int revisionVersion = Integer.parseInt(versionInfos[2], 10);
                final int buildVersion = Integer.parseInt(versionInfos[3], 10);

                if (majorVersion > 6
                || majorVersion == 0 && minorVersion == 0 && revisionVersion == 0 && buildVersion == 0)
                {
                    serverVersion = ServerVersion.V3;
                }
                else if (majorVersion == 6)
                {
                    if (minorVersion >= 5)
                    {
                        serverVersion = ServerVersion.V3;
                    }
                    else if (minorVersion > 0)
                    {
                        serverVersion = ServerVersion.V2;
                    }
                }
            }

            return serverVersion;
        }
    }

    /**
     * Single slot shared by the GetVersion, GetTokenLength and GetSignTask steps. A step starts
     * only when the slot is null or FINISHED, so the chain runs one request at a time, and each
     * handler nulls it before starting the next step.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;
    /**
     * Kept separate from the chain slot, so a logo download neither blocks nor is blocked by the
     * signing requests.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTaskLogo = null;

    /**
     * Request timeout in milliseconds. Both start methods replace it with the resource value, and
     * retryWebservice also uses it to work out how long to wait before a retry.
     */
    private int mWebServiceTimeout = 15000;

    /**
     * Loaded by reloadAuthentificationSettings and sent as an Authorization header built from
     * "username:password" when SOPAuthenticationHandler says to add credentials. The SDK entry
     * point does not reload them, so it uses whatever was loaded before, or null if nothing was.
     */
    private String mCredentialsUsername = null;
    private String mCredentialsPassword = null;

    // request code for the activity started for result
    private int mActivityRequestCode = 0;

    /**
     * Null until a GetVersion call succeeds; getServerVersion turns null into V1.
     */
    public ServerVersion mServerVersion = null;

    /**
     * While true, every step handler clears the chain slot and returns without acting on the
     * result. Nothing in this class sets it to true; only startCaptureSignatureFromSDK resets it
     * to false.
     */
    public boolean mStopGettingSignTask = false;
    /**
     * Set when GetVersion starts and again before a GetSignTask retry, and cleared when a
     * GetSignTask result arrives. A scheduled retry runs only while it is true.
     */
    public boolean mGettingSignTask = false;

    /**
     * Start time of the latest chain request. retryWebservice waits until this time plus
     * mWebServiceTimeout has passed; for example, a start at 1000 ms with a 15000 ms timeout and a
     * failure at 4000 ms gives a 12000 ms sleep.
     */
    private long mLastWebserviceStartTime = 0;

    private SOPCustomer mCurrentCustomer;
    private String mToken;
    /**
     * Base URL from resources, used only for the logo request. The signing chain talks to
     * mUrlServerCustomer instead.
     */
    private String mUrlServer;
    private String mUrlServerCustomer;

    private SOPOnlineCommunication()
    {
        mResultListener = null;
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SOPOnlineCommunication sharedInstance()
    {
        if (mSopOnlineCommunication == null)
        {
            mSopOnlineCommunication = new SOPOnlineCommunication();
        }
        return mSopOnlineCommunication;
    }

    /**
     * The listener is set first so that a refusal inside isAllowedToSign already reaches it. After
     * that the attempt state is stored, credentials, base URL and timeout are reloaded, and
     * GetVersion starts with the configured retry count. When signing is refused, it throws before
     * any field below changes or any request starts.
     */
    public void startCaptureSignature(SOPOnlineResultListener resultListener, String token, SOPCustomer customer, String urlServerCustomer, int activityRequestCode) throws Exception
    {
        mResultListener = resultListener;

        isAllowedToSign();

        mUrlServerCustomer = urlServerCustomer;
        mCurrentCustomer = customer;
        mToken = token;
        mActivityRequestCode = activityRequestCode;

        reloadAuthentificationSettings();

        mUrlServer = AppContext.mResources.getString(R.string.pref_default_signonphone_server_url_base);
        mWebServiceTimeout = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_network_timeout));

        // getVersion can return without starting anything: when the session check fails, when the
        // count is at or below zero, or when a chain request is still running.
        getVersion(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
    }

    // entry point for the SDK
    public void startCaptureSignatureFromSDK(String token, String urlServerCustomer, int sigButtonForeground, int sigButtonBackground, int activityRequestCode) throws Exception
    {
        // Unlike startCaptureSignature, this builds a fresh customer from the button colours and
        // URL and clears mStopGettingSignTask. It does not set the result listener, reload
        // credentials or read the base URL.
        isAllowedToSign();

        mCurrentCustomer = new SOPCustomer();
        mCurrentCustomer.mSigButtonFg = sigButtonForeground;
        mCurrentCustomer.mSigButtonBg = sigButtonBackground;
        mCurrentCustomer.mCustomerURL = urlServerCustomer;

        // Reset so the step handlers accept results again after an earlier stop.
        mStopGettingSignTask =false;

        mToken = token;
        mUrlServerCustomer = urlServerCustomer;
        mWebServiceTimeout = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_network_timeout));
        mActivityRequestCode = activityRequestCode;

        getVersion(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
    }

    /**
     * Either returns normally or reports through handleError and throws. As a side effect it can
     * switch the pen-mode preference on.
     */
    private void isAllowedToSign() throws Exception
    {
        // When pen mode is already on in preferences, PenDeviceDetector.newPenDetected runs before
        // any of the checks below.
        if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false))
        {
            PenDeviceDetector.newPenDetected();
        }

        // When the device has no pen, or a supported pen is active, and resources disallow finger
        // signing, pen mode is forced on in preferences.
        if (!PenDeviceDetector.isDeviceWithPen() || PenDeviceDetector.isAnyPenActiveAndSupported())
        {
            if (!AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign))
            {
                AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), true);
            }
        }

        // Refuses only when all three conditions hold: the device has no pen, finger signing is
        // disallowed, and isRenreriaPenEnabledInPrefs returns false.
        if (!PenDeviceDetector.isDeviceWithPen() && !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) && !PenDeviceDetector.isRenreriaPenEnabledInPrefs())
        {
            SIGNificantLog.d("captureSignature, finger allowed to sign = false");
            handleError("Finger is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_finger_is_not_allowed_to_sign));
            throw new Exception("Finger is not allowed to sign");
        }

        // A true return from the SDK listener's onDeviceNotAllowedToSign refuses signing with the
        // device-not-allowed message and throws.
        boolean isDeviceAllowedToSign = SdkEventListenerWrapper.sharedInstance().onDeviceNotAllowedToSign();

        if (isDeviceAllowedToSign)
        {
            SIGNificantLog.d("captureSignature, isDeviceAllowedToSign = false");
            handleError("Device is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_device_is_not_allowed_to_sign));
            throw new Exception("Device is not allowed to sign");
        }
    }

    /**
     * Independent of the signing chain: it uses its own slot and the base URL, and the bytes
     * arrive through handleLoadMappingLogoAsyncTaskResult. A call made while a logo load is still
     * running starts nothing, but it still replaces the listener and customer and reloads
     * credentials.
     */
    public void loadCustomerLogo(SOPOnlineResultListener resultListener, SOPCustomer customer)
    {
        mResultListener = resultListener;
        mCurrentCustomer = customer;
        reloadAuthentificationSettings();

        mUrlServer = AppContext.mResources.getString(R.string.pref_default_signonphone_server_url_base);
        if (mAsyncWebServiceTaskLogo == null || mAsyncWebServiceTaskLogo.getStatus() == AsyncTask.Status.FINISHED)
        {
            SIGNificantLog.d(DEBUG_TAG, "loadLogo called");
            WebService webService = new WebService(mUrlServer, 5000); // only 5 sec timeout for the logo
            if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
            {
                HashMap<String, String> map = new HashMap<String, String>();
                // The header value is the plain username and password joined by a colon. Every
                // chain step below builds it the same way.
                map.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);

                webService.setRequestHeaderPropertiesAndCustomQueryParams(map, null);
            }

            mAsyncWebServiceTaskLogo = new ConfigChangeAwareLoadMappingLogoAsyncTask(this, webService, mCurrentCustomer.mLogoFileName, mCurrentCustomer.mUseCompletePath);

            mAsyncWebServiceTaskLogo.setListener(this);
            mAsyncWebServiceTaskLogo.execute();
        }
    }

    /**
     * Cancels only the chain task, allowing interruption. The logo task and any retry already
     * sleeping on its own thread are not affected; such a retry still fires unless
     * mGettingSignTask is false by then.
     */
    public void stopAsyncWebServiceTask()
    {
        if (mAsyncWebServiceTask != null)
        {
            mAsyncWebServiceTask.cancel(true);
            mAsyncWebServiceTask = null;
        }
    }

    /**
     * Passes the downloaded logo to the listener, if one is set, and clears the logo slot so the
     * next loadCustomerLogo can start.
     */
    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] logo)
    {
        SIGNificantLog.d(DEBUG_TAG, "handleLoadMappingLogoAsyncTaskResult");
        if (mResultListener != null)
            mResultListener.onLoadLogoWithResult(logo);
        mAsyncWebServiceTaskLogo = null;
    }

    /**
     * Reads the username and password from preferences, falling back to the resource defaults when
     * a key is absent.
     */
    private void reloadAuthentificationSettings()
    {
        mCredentialsUsername = AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_username),
                AppContext.mResources.getString(R.string.pref_default_signonphone_server_username)
        );

        mCredentialsPassword = AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_password),
                AppContext.mResources.getString(R.string.pref_default_signonphone_server_password)
        );
    }

    //region GetVersion
    private void getVersion(int retryCounter)
    {
        // Only this step checks the session. When the check fails, nothing starts and no error is
        // reported here.
        if(!SessionTimeOutHandler.checkWebServiceSession())
            return;

        // A count at or below zero ends the chain with a network error instead of sending another
        // request.
        if (checkForLastRetry(retryCounter))
            return;

        // When a chain request is still running, the call is only logged; no request starts and no
        // error is reported.
        if (mAsyncWebServiceTask == null || mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            SIGNificantLog.d(DEBUG_TAG, "getVersion called");
            // Set before the request so a GetVersion retry scheduled later is allowed to run.
            mGettingSignTask = true;
            WebService webService = new WebService(mUrlServerCustomer, mWebServiceTimeout);
            if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
            {

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                webService.setRequestHeaderPropertiesAndCustomQueryParams(map, null);
            }
            mAsyncWebServiceTask = new ConfigChangeAwareGetVersionAsyncTask(this, webService, retryCounter);

            mAsyncWebServiceTask.setListener(this);

            // Recorded just before execute so retryWebservice can measure how long this attempt
            // has taken.
            mLastWebserviceStartTime = System.currentTimeMillis();
            mAsyncWebServiceTask.execute();
        }
        else
        {
            SIGNificantLog.w(DEBUG_TAG, "getVersion: Webservice is still running");
        }
    }

    /**
     * On success it stores the version and starts GetTokenLength with a fresh count. A failed
     * GetVersionResult reports its own code, and other results are retried or reported as
     * described below. A null result only clears the slot, so the chain stops without any error
     * callback.
     */
    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int retryCounter)
    {
        // A stop request discards this result.
        if(mStopGettingSignTask)
        {
            mAsyncWebServiceTask = null;
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "handleGetVersionAsyncTaskResult");
        final String occuriedError = "Error occuried, please try again";
        if (result != null)
        {
            try
            {
                if (result instanceof GetVersionResult)
                {
                    GetVersionResult versionResult = (GetVersionResult) result;
                    if (versionResult.isSuccess())
                    {
                        mServerVersion = ServerVersion.getVersion(versionResult.getResult());
                        mAsyncWebServiceTask = null;
                        // The slot is cleared before getTokenLength so that its null-or-finished
                        // check passes.
                        getTokenLength(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
                    }
                    else
                    {
                        handleError(versionResult.getErrorCode(), versionResult.getErrorMessage());
                    }

                    mAsyncWebServiceTask = null;
                }
                else if ((!(result instanceof ErrorInfo) || AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) && (!(result instanceof ErrorInfo) || !((ErrorInfo)result).mErrorID.equals(WebServiceResult.BadPasswordException.toString())))
                {
                    // This branch is reached when the result is not an ErrorInfo, or when retrying
                    // is enabled and the ErrorInfo is not a BadPasswordException; a bad password
                    // therefore always ends in the error branch below. With retrying enabled the
                    // step is retried; otherwise, which is only possible for a non-ErrorInfo
                    // result, an unknown server error is reported.
                    if (AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))
                    {
                        if (result instanceof ErrorInfo)
                        {
                            ErrorInfo errorInfo = (ErrorInfo)result;
                            SIGNificantLog.w(DEBUG_TAG, "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                        }
                        retryWebservice(SOPWebserviceType.GetVersion, retryCounter);
                    }
                    else
                    {
                        SIGNificantLog.w(DEBUG_TAG, "Unknown result form server" );
                        handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_server_error));
                    }
                }
                else
                {
                    // Remaining cases are an ErrorInfo with retrying disabled, or a bad password.
                    // Its own ID and message are reported.
                    ErrorInfo errorInfo = (ErrorInfo)result;

                    handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage());
                    SIGNificantLog.w(DEBUG_TAG, "Error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());

                    mAsyncWebServiceTask = null;
                }
            }
            catch (Exception e)
            {
                // Any exception in the branches above, such as a malformed version string, becomes
                // a generic unknown-error report.
                SIGNificantLog.w(DEBUG_TAG, occuriedError + ": " + e);
                handleError(AppContext.mResources.getString(R.string.error_generic), AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_error));
            }
        }
        // The slot is cleared on every path, including a null result and the exception path.
        mAsyncWebServiceTask = null;
    }
    //endregion

    //region GetTokenLength
    private void getTokenLength(int retryCounter)
    {
        // Unlike getVersion, this step skips the session check and does not touch
        // mGettingSignTask.
        if (checkForLastRetry(retryCounter))
            return;

        if (mAsyncWebServiceTask == null || mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            SIGNificantLog.d(DEBUG_TAG, "getVersion called");

            WebService webService = new WebService(mUrlServerCustomer, mWebServiceTimeout);
            if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                webService.setRequestHeaderPropertiesAndCustomQueryParams(map, null);
            }
            // The task carries retryCounter so the handler can pass it on to retryWebservice.
            mAsyncWebServiceTask = new ConfigChangeAwareGetTokenLengthAsyncTask(this, webService, retryCounter);

            mAsyncWebServiceTask.setListener(this);

            mLastWebserviceStartTime = System.currentTimeMillis();
            mAsyncWebServiceTask.execute();

        }
        else
        {
            SIGNificantLog.w(DEBUG_TAG, "getTokenLength: Webservice is still running");
        }
    }

    /**
     * Same structure as the GetVersion handler, except the retry branch has no bad-password
     * exclusion: with retrying enabled, every ErrorInfo is retried here.
     */
    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int retryCounter)
    {
        if(mStopGettingSignTask)
        {
            mAsyncWebServiceTask = null;
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "handleGetTokenLengthAsyncTaskResult");
        final String occuriedError = "Error occuried, please try again";
        if (result != null)
        {
            try
            {
                if (result instanceof GetTokenLengthTaskResult)
                {
                    GetTokenLengthTaskResult versionResult = (GetTokenLengthTaskResult) result;
                    if (versionResult.isSuccess())
                    {
                        String tokenLength = versionResult.getResult();
                        mAsyncWebServiceTask = null;

                        // The token must be exactly as long as the server-reported length. For
                        // example, a reported "8" with an 8-character token moves on to
                        // GetSignTask, while a 7-character token reports ERR0003. A non-numeric
                        // length throws and is caught as a generic error.
                        if (mToken != null && tokenLength != null && mToken.length() == Integer.parseInt(tokenLength))
                            getSignTask(mToken, Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
                        else
                            handleError("ERR0003", AppContext.mResources.getString(R.string.signonphone_dialog_text_token_has_invalid_length));
                    }
                    else
                    {
                        handleError(versionResult.getErrorCode(), versionResult.getErrorMessage());
                    }

                    mAsyncWebServiceTask = null;
                }
                else if (!(result instanceof ErrorInfo) || AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))
                {
                    if (AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))
                    {
                        if (result instanceof ErrorInfo)
                        {
                            ErrorInfo errorInfo = (ErrorInfo)result;
                            SIGNificantLog.w(DEBUG_TAG, "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                        }
                        retryWebservice(SOPWebserviceType.GetTokenLength, retryCounter);
                    }
                    else
                    {
                        SIGNificantLog.w(DEBUG_TAG, "Unknown result form server" );
                        handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_server_error));
                    }
                }
                else
                {
                    ErrorInfo errorInfo = (ErrorInfo)result;
                    handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage());
                    SIGNificantLog.w(DEBUG_TAG, "Error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());

                    mAsyncWebServiceTask = null;
                }
            }
            catch (Exception e)
            {
                SIGNificantLog.w(DEBUG_TAG, occuriedError + ": " + e);
                handleError(AppContext.mResources.getString(R.string.error_generic), AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_error));
            }
        }
        mAsyncWebServiceTask = null;
    }
    //endregion

    //region GetSignTask
    private void getSignTask(String token, int retryCounter)
    {
        // Asks for the sign task belonging to the token, sending a client identifier and the
        // device IP along with it.
        if (checkForLastRetry(retryCounter))
            return;

        if (mAsyncWebServiceTask == null || mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            SIGNificantLog.d(DEBUG_TAG, "getSignTask called");
            WebService webService = new WebService(mUrlServerCustomer, mWebServiceTimeout);
            if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
            {

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                webService.setRequestHeaderPropertiesAndCustomQueryParams(map, null);
            }

            // Built by DeviceUuidFactory from email and device ID. It is sent with the request as
            // it is and appears in the log only as a hash.
            String clientIdentifier = DeviceUuidFactory.getEmailAndDeviceIdAsString(
                    AppContext.mContext);

            String clientIp = IpAddressUtils.getDeviceIPAddress();
            // log token and client identifier in hashed form
            try
            {
                // The token and identifier are logged as hex-encoded SHA-256 hashes, so log lines
                // can be matched up without the raw values. If hashing throws, only the client IP
                // is logged.
                String hashedTokenStr = new String(Hex.encode
                        (HashBinding.fromData(token.getBytes(StandardCharsets.UTF_8)
                        , DigestAlgorithms.Sha256)
                        .getHash()));
                String hashedClientIdStr = new String(Hex.encode
                        (HashBinding.fromData(clientIdentifier.getBytes(StandardCharsets.UTF_8)
                        , DigestAlgorithms.Sha256)
                        .getHash()));

                SIGNificantLog.i(DEBUG_TAG, "getSignTask for token Sha256: " + hashedTokenStr
                        + ", clientIdentifier Sha256: " + hashedClientIdStr
                        + ", clientIp: " + clientIp);
            }
            catch (Exception e)
            {
                SIGNificantLog.i(DEBUG_TAG, "getSignTask; clientIp" + clientIp);
            }

            mAsyncWebServiceTask = new ConfigChangeAwareGetSignTaskAsyncTask(
                    this,
                    webService,
                    retryCounter,
                    token,
                    clientIdentifier,
                    clientIp,
                    true,
                    false);
            mAsyncWebServiceTask.setListener(this);
            mLastWebserviceStartTime = System.currentTimeMillis();
            mAsyncWebServiceTask.execute();
        }
        else
        {
            SIGNificantLog.w(DEBUG_TAG, "getSignTask: Webservice is still running");
        }
    }

    /**
     * mGettingSignTask is cleared as soon as a result is accepted and set again only on the retry
     * path. The isDummyWsCall and ignoreOnlineEnabledState flags are not read here.
     */
    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCounter, boolean isDummyWsCall, boolean ignoreOnlineEnabledState)
    {
        if(mStopGettingSignTask)
        {
            mAsyncWebServiceTask = null;
            return;
        }

        mGettingSignTask = false;
        SIGNificantLog.d(DEBUG_TAG, "handleGetSignTaskAsyncTaskResult");
        final String occuriedError = "Error occuried, please try again";
        if (result != null)
        {
            try
            {
                if (result instanceof GetSignTaskResult)
                {
                    GetSignTaskResult signtTaskResult = (GetSignTaskResult) result;
                    if (signtTaskResult.isSuccess())
                    {
                        // Only Active opens the capture screen. The three inactive states and
                        // Deleted are reported through handleError, with an information or
                        // token-error title and the token in the message; a state not listed does
                        // nothing.
                        switch (signtTaskResult.getTaskState())
                        {
                            case Active:
                                captureSignature(signtTaskResult);
                                break;
                            case InactiveAccepted:
                                handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_information)
                                        , AppContext.mResources.getString(R.string.signonphone_dialog_text_inactive_accepted, mToken)
                                );
                                break;
                            case InactiveRejected:
                                handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_information)
                                        , AppContext.mResources.getString(R.string.signonphone_dialog_text_inactive_rejected, mToken)
                                );
                                break;
                            case InactiveUndefined:
                                handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_information)
                                        , AppContext.mResources.getString(R.string.signonphone_dialog_text_inactive_undefined, mToken)
                                );
                                break;
                            case Deleted:
                                handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error)
                                        , AppContext.mResources.getString(R.string.signonphone_dialog_text_token_does_not_exist, mToken)
                                );
                                break;
                        }
                    }
                    else
                    {
                        handleError(signtTaskResult.getErrorCode(), signtTaskResult.getErrorMessage());
                    }
                    mAsyncWebServiceTask = null;
                }
                else if (!(result instanceof ErrorInfo) || AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))
                {
                    if (AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))
                    {
                        if (result instanceof ErrorInfo)
                        {
                            ErrorInfo errorInfo = (ErrorInfo)result;
                            SIGNificantLog.w(DEBUG_TAG, "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                        }
                        // Set again because it was cleared above; without this, the retry posted
                        // by retryWebservice would be skipped.
                        mGettingSignTask = true;
                        retryWebservice(SOPWebserviceType.GetSignTask, retryCounter);
                    }
                    else
                    {
                        SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
                        handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_server_error));
                    }
                }
                else
                {
                    ErrorInfo errorInfo = (ErrorInfo)result;
                    handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage());
                    SIGNificantLog.w(DEBUG_TAG, "Error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());

                    mAsyncWebServiceTask = null;
                }
            }
            catch (Exception e)
            {
                SIGNificantLog.w(DEBUG_TAG, occuriedError + ": " + e);
                handleError(AppContext.mResources.getString(R.string.error_generic), AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_error));
            }
        }
        mAsyncWebServiceTask = null;
    }

    /**
     * Schedules the next attempt without blocking the caller. A plain thread sleeps until the
     * previous request's start time plus the timeout, then posts the step to the main looper so
     * the new task is created there. For example, with a 15000 ms timeout, a start at 0 and a call
     * at 15200, deltaTime is negative, so there is no sleep and the post happens at once.
     */
    private void retryWebservice(final SOPWebserviceType webserviceType, final int retryCounter)
    {
        // Cleared now so the retried step's null-or-finished check passes.
        mAsyncWebServiceTask = null;
        long currentTimePlusTimeout = System.currentTimeMillis();
        final long deltaTime = mLastWebserviceStartTime + mWebServiceTimeout - currentTimePlusTimeout;
        // try again
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                if (deltaTime > 0)
                {
                    try
                    {
                        Thread.sleep(deltaTime);
                    }
                    catch (InterruptedException e)
                    {
                        // An interruption is only printed; the retry is then posted earlier than
                        // planned.
                        e.printStackTrace();
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override public void run()
                    {
                        // Skipped entirely if mGettingSignTask was cleared in the meantime. Each
                        // retry lowers the count by one, so a configured count of N allows at most
                        // N attempts per step before checkForLastRetry reports the network error.
                        if(mGettingSignTask)
                            switch (webserviceType)
                            {
                                case GetVersion:
                                    getVersion(retryCounter - 1);
                                    break;
                                case GetTokenLength:
                                    getTokenLength(retryCounter - 1);
                                    break;
                                case GetSignTask:
                                    // Uses the current mToken, so if a new start call changed it
                                    // in the meantime, the new token is the one retried.
                                    getSignTask(mToken, retryCounter - 1);
                                    break;
                            }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the error through SOPErrorHandling, passing the current activity only when it is a
     * FragmentActivity and null otherwise. It then forwards the code and message to the listener,
     * if one is set. Callers pass server error IDs, fixed codes such as ERR0003, or
     * resource-string titles as the code.
     */
    private void handleError(String errorCode, String errorMsg)
    {
        SOPErrorHandling.sharedInstance().handleError((AppContext.mCurrentActivity instanceof FragmentActivity) ? (FragmentActivity)AppContext.mCurrentActivity : null, errorCode, errorMsg, mToken);

        if (mResultListener != null)
            mResultListener.onHandleError(errorCode, errorMsg);
    }

    /**
     * A true result means the caller must not start a request. The error itself is reported later,
     * after this method returns, through the current activity, which must not be null.
     */
    private boolean checkForLastRetry(int retryCounter)
    {
        if (retryCounter <= 0)
        {
            // Last call ?
            SIGNificantLog.w("checkForLastRetry = 0 => Show error");
            // Posted to the UI thread through the current activity.
            AppContext.mCurrentActivity.runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    handleError(WebServiceResult.Network_Generic_Error.toString(), AppContext.mResources.getString(R.string.error_network));
                }
            });
            return true;
        }

        return false;
    }
    //endregion

    //region CaptureSignaturePreperation
    private void captureSignature(GetSignTaskResult signtTaskResult)
    {
        // Packs the sign-task data into extras for SOPCaptureSignature and starts it for result
        // with mActivityRequestCode. The layout and signing-area extras are added only when the
        // task has a description.
        Intent intent = new Intent(AppContext.mCurrentActivity, SOPCaptureSignature.class);

        intent.putExtra("token", mToken);
        intent.putExtra("has_description", signtTaskResult.hasDescription());

        // Die Kundeninformationen werden zusaetzlich in einem Objekt gespeichert.
        intent.putExtra("customer", (Parcelable) mCurrentCustomer);
        intent.putExtra("SigPositioning", signtTaskResult.getSignaturePositioning());

        // Wenn Informationen vorhanden sind muessen diese noch in das Intent ergaenzt werden.
        if (signtTaskResult.hasDescription())
        {
            // The Base64 background image is decoded and passed, together with the token, to
            // FileHandler; its result goes into the extra.
            intent.putExtra("background_image_bytes", FileHandler.generateSignOnPhoneSigViewBackgroundImage(mToken, Base64
                    .decode(signtTaskResult.getSigningBackgroundImage())));
            // Area lists are read as left, top, width and height, and right and bottom are
            // computed as left plus width and top plus height. For example, [100, 200, 300, 50]
            // gives left 100, top 200, right 400 and bottom 250.
            intent.putExtra("signrectDoc_left", signtTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0));
            intent.putExtra("signrectDoc_top", signtTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1));
            intent.putExtra("signrectDoc_right",
                    signtTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0) + signtTaskResult.getSigningAreaInPixelsFromUpperLeft().get(2));
            intent.putExtra("signrectDoc_bottom",
                    signtTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1) + signtTaskResult.getSigningAreaInPixelsFromUpperLeft().get(3));

            intent.putExtra("binding_xml", signtTaskResult.getBindingXml());
            intent.putExtra("bio_encryp_certificat", signtTaskResult.getBiometricEncryptionCertificate());
            intent.putExtra("texts", signtTaskResult.getTexts());
            intent.putExtra("islicensed", signtTaskResult.isLicensed());
            intent.putExtra("creation_ticks", signtTaskResult.getCreationTicks());

            // The document area is optional: an empty list skips the four signareaDoc extras, and
            // a non-empty list must hold at least four entries.
            if (!signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().isEmpty())
            {
                intent.putExtra("signareaDoc_left", signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(0));
                intent.putExtra("signareaDoc_top", signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(1));
                intent.putExtra("signareaDoc_right", signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(0)
                        + signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(2));
                intent.putExtra("signareaDoc_bottom", signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(1)
                        + signtTaskResult.getDocumentAreaInPixelsFromUpperLeft().get(3));

            }
        }

        SIGNificantLog.i(DEBUG_TAG, "captureSignature, IsLicensed = " + signtTaskResult.isLicensed());

        // Requires a current activity; the result comes back to that activity under
        // mActivityRequestCode.
        AppContext.mCurrentActivity.startActivityForResult(intent, mActivityRequestCode);
    }
    //endregion

    public ServerVersion getServerVersion()
    {
        // Stores and returns V1 when no GetVersion call has succeeded yet.
        if (mServerVersion == null)
        {
            mServerVersion = ServerVersion.V1;
        }
        return mServerVersion;
    }

    // ###########################################
    // ### not used handling for this class ######
    // ###########################################
    @Override public void handleEnrollTaskResult(AbstractWebServiceResult result)
    {

    }

    /**
     * This and the following listener callbacks have empty bodies, so any such result delivered to
     * this instance is dropped.
     */
    @Override public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int retryCounter)
    {

    }

    @Override public void handleAsyncTaskResult(WebServiceResult webServiceResult, WorkstepDocument doc)
    {

    }

    @Override public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType ret)
    {

    }

    @Override public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result)
    {

    }

    @Override public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result)
    {

    }

    @Override public void handleSignatureVerifyResult(AbstractWebServiceResult result)
    {

    }


    @Override public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }


    @Override public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }

    @Override public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }

    @Override public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }

    @Override public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }

    @Override public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType genericWebServiceAsyncTaskReturnType)
    {

    }

    @Override public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }

    @Override public void handleGetServerConfigInfoResult(AbstractWebServiceResult result)
    {

    }

    @Override public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType arg0)
    {

    }

    /**
     * Empty body: dummy-connection results are not acted on by this instance.
     */
    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction dummyWebServiceConnectionAction)
    {

    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String bulkloadXML)
    {

    }

    /**
     * Empty body: cancel-task results are ignored here as well.
     */
    @Override public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult,
                                                          int i)
    {

    }

    @Override public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult webServiceResult)
    {

    }

    @Override public void handleAddProfileResult(AbstractWebServiceResult webServiceResult)
    {

    }

    @Override public void handleAddBioUserResult(AbstractWebServiceResult abstractWebServiceResult)
    {

    }

    /**
     * These one-line callbacks are empty too; only the version, token-length, sign-task and logo
     * callbacks do any work in this class.
     */
    @Override public void handleGetLicense_v1Result(AbstractWebServiceResult result) { }

    @Override public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) { }

    @Override public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String wsContainerID) { }

    @Override public void handleTaskProgress(String token, int state) { }

    @Override public void handleGetProfileInformationResult(AbstractWebServiceResult result) { }

    @Override public void handleGetUserInformationResult(AbstractWebServiceResult result)  {}

    @Override public void handleGetServerInformationResult(AbstractWebServiceResult result)  {}
}
