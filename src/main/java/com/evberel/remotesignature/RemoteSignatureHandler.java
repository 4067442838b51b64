/*
 * Runs the transaction-code remote-signature flow for one signature field, holding all state in a
 * single shared instance. initWithSignature clears the previous state and reads a user id and
 * device id from the signature's parameters. startTransactionCodeSigning then opens either the
 * user screen or the device screen. Each public start method launches one web-service task, and
 * the matching handle method processes its result, storing the device list, OTP id, hash
 * algorithm, expiry, transaction id and the certificate's common names before it opens the next
 * screen. startSignCall draws a text-only signature image from that state and passes it to
 * SignHandler, and handleSigningCall takes the outcome. startRequestInformationCall and
 * startRequestOTPCall refuse to start while the task in mCurrentWebServiceTask is unfinished.
 */
package com.evberel.remotesignature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.strings.codec.DecoderState;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Draw;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.PrepareSendTransactionCodeConfiguration;
import com.evberel.webservice.RequestInformationForSendTransactionCodeConfiguration;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.webservice.result.RequestInformationForSendTransactionCodeResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetServerInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTransactionCodeAsyncTask;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.Sig;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Lazily created singleton. Every field is reset by initWithSignature except
 * mRemoteSignatureParams, which it reassigns, and mTaskId and mWorkstepId, which it takes from the
 * new signature.
 */
public class RemoteSignatureHandler {

    /**
     * Created on the first sharedInstance call and never replaced afterwards.
     */
    private static RemoteSignatureHandler sInstance;
    /**
     * Subtracted from every character in decodeString after the caller's offset has been added.
     */
    private static int sDiff = 156;

    /**
     * Device ids the user can pick from. It holds the preset id when one was configured, and it is
     * replaced by the server's list after a request-information call.
     */
    public List<String> mDeviceIds = new ArrayList<String>();

    /**
     * The web-service task in flight, or null. It is cleared by each result handler and by
     * cancelClicked, and it is checked by the start methods so that a second call is not launched
     * while one runs.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult>
                                                mCurrentWebServiceTask = null;

    /**
     * Records which of the user and device ids came from the signature parameters.
     * startTransactionCodeSigning uses it to choose the first screen.
     */
    public RemoteSignatureParams mRemoteSignatureParams;

    /**
     * Callback target for the currently open remote-signature screen. It is set to null in
     * initWithSignature, and the handlers dereference it, so a screen must register itself before
     * any web-service call starts.
     */
    public IRemoteSignatureView mRemoteSignatureView;


    /**
     * Signature field being signed. It supplies the task id, the transaction-mode parameters and
     * the on-screen size used for the image.
     */
    public SignatureRectangle mSignatureRectangle;
    private String mWorkstepId;
    public String mHashAlgorithm;
    public Date mExpirationDateTime;
    public String mTransactionId;
    public int mExpirationTimeSecondsLeft;
    public String mUserId;
    public String mOtp;
    public String mOtpId;
    public String mSelectedDeviceId;
    /**
     * Starts as the signature field's id and is replaced by the task id returned in the
     * send-transaction-code result.
     */
    private String mTaskId;
    /**
     * Set by signingExpired. If it is set when signing fails, handleSigningCall sends the user
     * back to the device screen.
     */
    public boolean mHasSigningExpired;
    /**
     * True from startSignCall until handleSigningCall runs. It stops signingExpired from leaving
     * the sign screen while a sign request is pending.
     */
    private boolean mIsSigning;


    /**
     * Server time passed to SignHandler as the signing time. It is null until a server-time call
     * succeeds.
     */
    private Date mServerTime;
    /**
     * Printed as the signing-time value in the signature image.
     */
    private String mServerTimeFormatted;
    /**
     * Set when fetching the server time failed. It is reset by initWithSignature.
     */
    public boolean mShowServerTimeError;
    private String mCertificateSubjectName;
    private String mIssuerName;
    /**
     * Chooses what a successful request-information result does: if true, it refreshes the current
     * view; if false, it opens the device screen.
     */
    private boolean mKeepViewOpen;
    /**
     * Passed to Draw.generateDemoUsageForSignature when the image is drawn.
     */
    private boolean mUseDemoCertificate;


    /**
     * Which identifiers the signature parameters supplied. A preset user id skips the user screen.
     */
    public enum RemoteSignatureParams {
        RemoteSignatureParamsUserIdAndDeviceId,
        RemoteSignatureParamsUserIdOnly,
        RemoteSignatureParamsDeviceIdOnly,
        RemoteSignatureParamsNoData
    }

    /**
     * Private so that instances come only from sharedInstance.
     */
    private RemoteSignatureHandler() {
    }

    /**
     * Lazy creation without synchronization. It relies on all callers using the same thread.
     */
    public static RemoteSignatureHandler sharedInstance() {
        if (sInstance == null) {
            sInstance = new RemoteSignatureHandler();
        }
        return sInstance;
    }

    /**
     * Must run before any other call for a new signature. It binds the workstep and field, updates
     * licensing, resets all per-transaction state, and classifies the preset identifiers. Example:
     * if only trRsNamRemoteDeviceId is present, the mode is DeviceIdOnly, mUserId stays null, and
     * mDeviceIds holds that one id.
     */
    public void initWithSignature(SignatureRectangle signatureRectangle, Sig sig) {
        mSignatureRectangle = signatureRectangle;
        mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
        mTaskId = mSignatureRectangle.mId;
        // Marks the server as licensed only when client license information exists and is neither
        // a demo license nor licensed.
        LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation != null &&
                !WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isDemoLicense() &&
                !WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isLicensed());

        // Read after the licensing update so that the demo-certificate decision reflects this
        // workstep.
        mUseDemoCertificate = LicenseCombinationHandler.sharedInstance().useDemoCertificate();

        // Each field is reset here because the instance outlives individual signatures, and stale
        // ids, expiry or certificate names would otherwise leak into the next transaction.
        mRemoteSignatureView = null;
        mUserId = null;
        mOtpId = null;
        mSelectedDeviceId = null;
        mDeviceIds = new ArrayList<String>();
        mHasSigningExpired = false;
        mIsSigning = false;
        mExpirationDateTime = null;
        mHashAlgorithm = null;
        mTransactionId = null;
        mExpirationTimeSecondsLeft = 0;
        mCurrentWebServiceTask = null;

        mKeepViewOpen = false;
        mServerTime = null;
        mServerTimeFormatted = null;
        mCertificateSubjectName = null;
        mIssuerName = null;
        mOtp = null;
        mShowServerTimeError = false;

        // A missing parameter yields null, and null drives the four-way choice below.
        final String remoteSignatureUserId = SignatureParams.getGenericParamValue(sig.mParamsBundle, "trRsNamUserId");

        final String remoteSignatureDeviceId = SignatureParams.getGenericParamValue(sig.mParamsBundle, "trRsNamRemoteDeviceId");

        // When both ids are present, the device id becomes both the selection and the only entry
        // in the device list.
        if (remoteSignatureUserId != null && remoteSignatureDeviceId != null) {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId;
            mUserId = remoteSignatureUserId;
            mSelectedDeviceId = remoteSignatureDeviceId;
            mDeviceIds.add(remoteSignatureDeviceId);
        } else if (remoteSignatureUserId != null) {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdOnly;
            mUserId = remoteSignatureUserId;
        } else if (remoteSignatureDeviceId != null) {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly;
            mSelectedDeviceId = remoteSignatureDeviceId;
            mDeviceIds.add(remoteSignatureDeviceId);
        } else {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsNoData;
        }
    }

    /**
     * The two modes that carry a user id go straight to device selection. The other two modes
     * first show the user screen.
     */
    public void startTransactionCodeSigning() {
        if (mRemoteSignatureParams != RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId
                && mRemoteSignatureParams != RemoteSignatureParams.RemoteSignatureParamsUserIdOnly) {
            // no user id known yet, ask for it first
            openUserActivity();
            return;
        }
        openDeviceActivity();
    }

    /**
     * Handles the end of a sign request. Success closes the dialog and then moves on to the next
     * step. A failure after expiry reopens device selection, and any other failure only resets the
     * sign screen's busy state.
     */
    public void handleSigningCall(boolean success) {
        mIsSigning = false;
        if (success) {
            // The dialog fragment manager moves back to the document image before the dialog
            // activity finishes, so later dialogs attach to a living activity.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            AppContext.mCurrentDialogActivity.finish();

            // Waits briefly on a background thread and then returns to the UI thread, so the
            // dialog's finish can take effect before the document is made clickable again and
            // auto-stepping continues.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // An interruption only cuts the wait short. The UI work below still runs.
                        Thread.sleep(100);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (AppMembers.sDocumentView != null) {
                                AppMembers.sDocumentView.setClickable(true);
                            }
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                }
            }).start();
            return;
        }
        // An expired transaction needs a new transaction code, so the flow restarts at device
        // selection instead of staying on the sign screen.
        if (mHasSigningExpired) {
            openDeviceActivity();
            return;
        }
        // Only the sign screen has a busy state that needs resetting here.
        if (AppContext.mCurrentDialogActivity instanceof RemoteSignatureSignActivity) {
            mRemoteSignatureView.onWebserviceNotRunningRepresentation();
        }
    }

    /**
     * Stored in the app preferences, so the device password persists across transactions and app
     * runs.
     */
    public void saveDevicePassword(String password) {
        AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_remote_signature_device_password), password);
    }

    /**
     * Returns an empty string when no password has been saved.
     */
    public String getDevicePassword() {
        return AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_remote_signature_device_password), "");
    }

    /**
     * The open methods start their screen from the dialog activity when one is open, and from the
     * main activity otherwise. All use FLAG_ACTIVITY_NO_HISTORY, so the screens are not kept on
     * the back stack.
     */
    private void openUserActivity() {
        // Read once and captured by the Runnable, so the intent and startActivity use the same
        // host.
        final Activity host = AppContext.mCurrentDialogActivity == null ?
                AppContext.mCurrentActivity : AppContext.mCurrentDialogActivity;
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(host, RemoteSignatureUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                host.startActivity(intent);
            }
        });
    }

    /**
     * Also finishes the host unless it is the document image, so the dialog screens replace one
     * another rather than stacking.
     */
    private void openDeviceActivity() {
        final Activity host = AppContext.mCurrentDialogActivity == null ?
                AppContext.mCurrentActivity : AppContext.mCurrentDialogActivity;
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(host, RemoteSignatureDeviceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                host.startActivity(intent);
                // The document image is the main screen and must survive.
                if (!(host instanceof DocumentImage)) {
                    host.finish();
                }
            }
        });
    }

    /**
     * Same host choice and replacement rule as openDeviceActivity, targeting the sign screen.
     */
    private void openSignActivity() {
        final Activity host = AppContext.mCurrentDialogActivity == null ?
                AppContext.mCurrentActivity : AppContext.mCurrentDialogActivity;
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(host, RemoteSignatureSignActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                host.startActivity(intent);
                if (!(host instanceof DocumentImage)) {
                    host.finish();
                }
            }
        });
    }

    /**
     * Starts a server-information request. Its result is processed by
     * handleGetServerInformationResult, which calls setServerTime on success.
     */
    public void getServerTime() {
        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties,
                AppMembers.sCustomQueryParams);
        ConfigChangeAwareGetServerInformationTask task = new ConfigChangeAwareGetServerInformationTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService);
        // Stored so that cancelClicked can cancel the request and the start methods can see it
        // running. This method itself does not check for a running task.
        mCurrentWebServiceTask = task;
        task.mLastWebServiceCall = WebServiceCall.GetServerInformation_v1;
        task.execute();
    }


    /**
     * Computes the seconds left before expiry from server time rather than device time. Example:
     * if expiry is 300 s after serverTime and isUtc is true, then 300 is stored.
     * mExpirationDateTime must already be set by a send-transaction-code result, and a view must
     * be registered.
     */
    public void setServerTime(Date serverTime, boolean isUtc) {
        // The text printed in the signature image. The pattern writes a literal UTC suffix but
        // formats in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        mServerTime = serverTime;
        mServerTimeFormatted = dateFormat.format(serverTime);


        // getTime gives epoch milliseconds, so dividing the difference by 1000 gives whole
        // seconds, truncated toward zero.
        final long expirationDate = mExpirationDateTime.getTime();
        final long currentDate = serverTime.getTime();
        final long unixTimeExpiration = (expirationDate - currentDate) / 1000;

        // getTimezoneOffset is in minutes (UTC minus local), so multiplying by 60 gives seconds.
        // For example, at UTC+1 it is -60, so 3600 is added. The only caller here passes true, so
        // no offset is applied.
        final int timeOffset = isUtc == false ? serverTime.getTimezoneOffset() * 60 : 0;
        mExpirationTimeSecondsLeft = (int) (unixTimeExpiration - timeOffset);

        // Lets the view show the new remaining time.
        mRemoteSignatureView.onUpdateValues();
    }


    /**
     * Parses the server's UTC time text and passes it on. A null result, another result type or a
     * parse failure all end at the error path, which flags the error and opens device selection
     * unless that screen is already showing.
     */
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
        SIGNificantLog.d("handleGetServerInformationResult called");
        if (result != null) {
            try {
                if (result instanceof GetServerInformationResult) {
                    GetServerInformationResult serverInformation = (GetServerInformationResult) result;
                    // Parsed without a time-zone designator, as local wall-clock text. The locale
                    // is the display locale on API 24 and above and the default locale otherwise.
                    setServerTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY)
                            : Locale.getDefault()).parse(serverInformation.getServerTimeUtc()), true);
                    // Cleared before returning so that the next start method is not blocked.
                    mCurrentWebServiceTask = null;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Also reached when setServerTime throws, for example when no expiry has been received
        // yet.
        SIGNificantLog.d("handleGetServerInformationResult: Cannot get server time");
        mCurrentWebServiceTask = null;
        // If the device screen is already open, the flag is not set and the screen is not
        // reopened.
        if (!(AppContext.mCurrentDialogActivity instanceof RemoteSignatureDeviceActivity)) {
            mShowServerTimeError = true;
            openDeviceActivity();
        }
    }

    /**
     * Always marks the transaction expired. The screen changes only when the sign screen is
     * showing and no sign request is pending, because handleSigningCall deals with expiry after a
     * pending request.
     */
    public void signingExpired() {
        mHasSigningExpired = true;
        // During signing, the switch is deferred until handleSigningCall reports a failure.
        if (!mIsSigning && AppContext.mCurrentDialogActivity instanceof RemoteSignatureSignActivity) {
            openDeviceActivity();
        }
    }

    /**
     * Asks the server for the devices and OTP id for mUserId. keepViewOpen is stored first, so the
     * result handler knows whether to refresh or navigate, even when the call is refused below.
     */
    public void startRequestInformationCall(boolean keepViewOpen) {
        mKeepViewOpen = keepViewOpen;

        // A task that exists but is not FINISHED blocks a new call. A null task or a finished task
        // lets the call go ahead.
        if (mCurrentWebServiceTask != null && mCurrentWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.e("startRequestInformationCall: Webservice is still running", null);
            return;
        }
        SIGNificantLog.d("startRequestInformationCall called");
        // The busy state is shown before the request. Every result path in the handler turns it
        // off again.
        mRemoteSignatureView.onWebserviceRunningRepresentation();
        RequestInformationForSendTransactionCodeConfiguration configuration = new RequestInformationForSendTransactionCodeConfiguration(mTaskId);
        configuration.setUserId(mUserId);
        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties,
                AppMembers.sCustomQueryParams);
        ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask task = new ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler,
                webService, mWorkstepId, configuration.toJdomElement(),
                new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument).toXMLString());
        mCurrentWebServiceTask = task;
        task.mLastWebServiceCall = WebServiceCall.RequestInformationForSendTransactionCode_v1;
        task.execute();
    }

    /**
     * Handles the request-information result. An ErrorInfo object goes to ErrorHandler when a
     * dialog activity exists, a result with embedded error info goes to the view, and a success
     * stores the OTP id and device list.
     */
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
        SIGNificantLog.d("handleRequestInformationForSendTransactionCodeAsyncTaskResult");
        if (result != null) {
            try {
                // Any result other than the expected type ends the busy state without changing the
                // state.
                if (!(result instanceof RequestInformationForSendTransactionCodeResult)) {
                    if (result instanceof ErrorInfo) {
                        if (AppContext.mCurrentDialogActivity != null) {
                            DialogHandler.getInstance().setFragmentManager((FragmentActivity) AppContext.mCurrentDialogActivity);

                            ErrorHandler errorHandler = new ErrorHandler((FragmentActivity) AppContext.mCurrentDialogActivity);
                            errorHandler.handleError((ErrorInfo) result);
                        }
                    } else {
                        SIGNificantLog.e("Significant", "Unknown result form server", null);
                    }
                    // Runs even when no dialog activity was available to show the error.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                } else {
                    // The busy state ends before the result is inspected, so it ends whether the
                    // server reported success or an error.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                    RequestInformationForSendTransactionCodeResult rsResult = (RequestInformationForSendTransactionCodeResult) result;
                    if (rsResult.getErrorInfo() == null) {
                        mOtpId = rsResult.getSMS();
                        // Replaces any preset device list with the server's list.
                        mDeviceIds = rsResult.getDeviceIds();

                        // The current screen stays and redraws when the caller asked to keep it
                        // open. Otherwise the device screen opens.
                        if (mKeepViewOpen) {
                            mRemoteSignatureView.onUpdateValues();
                        } else {
                            openDeviceActivity();
                        }
                    } else {
                        // Passes the workstep and the call type, so the view can report which
                        // request failed.
                        mRemoteSignatureView.showErrorMessage(rsResult.getErrorInfo(),
                                WorkstepDocumentHandler.mWorkstepDocument,
                                WebServiceCall.RequestInformationForSendTransactionCode_v1);
                    }
                }
            } catch (Exception e) {
                SIGNificantLog.w("Unknown error occurred: " + e);
            }
        }
        // Reached on every path, including null results and exceptions, so a failed request never
        // blocks the next one.
        mCurrentWebServiceTask = null;
    }

    /**
     * Requests a transaction code for the selected device and OTP id. The OTP id comes from a
     * previous request-information result, and the device id comes from the presets or the view.
     * Blocked while another task is unfinished.
     */
    public void startRequestOTPCall() {
        if (mCurrentWebServiceTask != null && mCurrentWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.e("startRequestOTPCall: Webservice is still running", null);
            return;
        }
        SIGNificantLog.d("startRequestOTPCall called");
        mRemoteSignatureView.onWebserviceRunningRepresentation();
        // Built from the current task id, which is still the signature field's id at this point.
        PrepareSendTransactionCodeConfiguration configuration = new PrepareSendTransactionCodeConfiguration(mTaskId);
        configuration.setUserId(mUserId);
        configuration.setDeviceId(mSelectedDeviceId);
        configuration.setOtpId(mOtpId);
        // The OTP device type is always sent as SMS.
        configuration.setOtpDeviceType("SMS");
        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties,
                AppMembers.sCustomQueryParams);
        // Also passes the transaction mode read from the signature field's parameters.
        ConfigChangeAwareTransactionCodeAsyncTask task = new ConfigChangeAwareTransactionCodeAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler,
                webService, mWorkstepId, configuration.toJdomElement(),
                new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument).toXMLString(),
                SignatureParams.getTransactionModeType(mSignatureRectangle.mParamsBundle));
        mCurrentWebServiceTask = task;
        task.mLastWebServiceCall = WebServiceCall.SendTransactionCode_v2;
        task.execute();
    }

    /**
     * On success it stores what the sign step needs, parses the certificate and opens the sign
     * screen. Errors follow the same two routes as the request-information handler. An exception
     * ends the busy state only when a view exists.
     */
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
        SIGNificantLog.d("handleSendTransactionCodeRemoteSignatureAsyncTaskResult");
        if (result != null) {
            try {
                if (result instanceof SendTransactionCodeInformation) {
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                    SendTransactionCodeInformation ciResult = (SendTransactionCodeInformation) result;
                    if (ciResult.getErrorInfo() == null) {
                        mHashAlgorithm = ciResult.getHashAlgorithm();
                        mExpirationDateTime = ciResult.getExpirationDateTime();
                        // From here the server's task id replaces the field id.
                        mTaskId = ciResult.getTaskId();
                        mTransactionId = ciResult.getTransactionId();

                        // Fills the signer and issuer names that are drawn in the signature image.
                        // It must run before the sign screen draws the image.
                        parseCertificate(ciResult.getBase64EncodedCertificate());
                        // Runs even if certificate parsing failed, in which case the names stay
                        // null.
                        openSignActivity();
                    } else {
                        mRemoteSignatureView.showErrorMessage(ciResult.getErrorInfo(),
                                WorkstepDocumentHandler.mWorkstepDocument,
                                WebServiceCall.SendTransactionCode_v2);
                    }
                } else {
                    if (result instanceof ErrorInfo) {
                        if (AppContext.mCurrentDialogActivity != null) {
                            DialogHandler.getInstance().setFragmentManager((FragmentActivity) AppContext.mCurrentDialogActivity);

                            ErrorHandler errorHandler = new ErrorHandler((FragmentActivity) AppContext.mCurrentDialogActivity);
                            errorHandler.handleError((ErrorInfo) result);
                        }
                    } else {
                        SIGNificantLog.e("Significant", "Unknown result form server", null);
                    }
                    // Both non-success routes end the busy state.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                }
            } catch (Exception e) {
                SIGNificantLog.w("Unknown error occurred: " + e);
                // Guarded because the exception may come from a missing view.
                if (mRemoteSignatureView != null) {
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                }
            }
        }
        // Cleared on every path so that startSignCall or a retry is not blocked.
        mCurrentWebServiceTask = null;
    }

    /**
     * Decodes the Base64 DER certificate and keeps the first CN value of the subject and of the
     * issuer. Only CertificateException is caught, so a name without a CN, or a Base64 error,
     * propagates to the caller's catch.
     */
    private void parseCertificate(String encodedCertificate) {
        try {
            Object[] decoded = new Object[1];
            // Builds the certificate-factory type name at run time into decoded[0]. The numeric
            // arguments are computed from platform calls and passed through as shift, length and
            // offset.
            decodeString(false, "\ufffb\ufff6\uffff\u001e\ufff4",
                    (ViewConfiguration.getTapTimeout() >> 16) + 3,
                    Color.argb(0, 0, 0, 0) + 5,
                    ExpandableListView.getPackedPositionType(0L) + 214,
                    decoded);
            // interned so that the decoded name is shared with equal string constants.
            CertificateFactory cf = CertificateFactory.getInstance(((String) decoded[0]).intern());

            // Base64.DEFAULT tolerates line breaks in the encoded text.
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(encodedCertificate, Base64.DEFAULT)));

            X500Name x500Name = new JcaX509CertificateHolder(certificate).getSubject();
            // Takes the first value of the first CN attribute. IETFUtils.valueToString gives it in
            // escaped string form.
            mCertificateSubjectName = IETFUtils.valueToString((x500Name.getRDNs(BCStyle.CN)[0]).getFirst().getValue());

            X500Name x500NameIssuer = new JcaX509CertificateHolder(certificate).getIssuer();
            mIssuerName = IETFUtils.valueToString((x500NameIssuer.getRDNs(BCStyle.CN)[0]).getFirst().getValue());
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks signing as in progress before delegating, so a concurrent expiry does not switch
     * screens mid-request. It sends the image, the stored password, the OTP, the server time and
     * the transaction id.
     */
    public void startSignCall() {
        mIsSigning = true;
        // The image is drawn at three times the field's on-screen size, and it is null if the
        // bitmap could not be allocated.
        SignHandler.handleTransactionCodeRemoteSignatureSignButtonClick(createSignatureImage(0, 0, false),
                getDevicePassword(),
                mOtp,
                mServerTime,
                mTransactionId,
                WorkstepDocumentHandler.mWorkstepDocument);
    }

    /**
     * Cancels any running request with interruption and forgets it, so a new start call is
     * allowed. Nothing happens when no task exists.
     */
    public void cancelClicked() {
        if (mCurrentWebServiceTask != null) {
            mCurrentWebServiceTask.cancel(true);
            mCurrentWebServiceTask = null;
        }
    }

    /**
     * In local mode, the given width and height are used directly with the larger-font layout.
     * Otherwise, the size comes from the field's screen rectangle and is tripled in
     * drawSignatureBitmap.
     */
    public Bitmap createSignatureImage(int offsetWidth, int offsetHeight, boolean useLocalCoordinateSystem) {
        if (useLocalCoordinateSystem) {
            return drawSignatureBitmap(offsetWidth, offsetHeight, true);
        }
        // The float screen size is truncated to int before scaling.
        return drawSignatureBitmap((int) mSignatureRectangle.getScreenRect().width(),
                (int) mSignatureRectangle.getScreenRect().height(), false);
    }


    /**
     * Draws four label/value lines (signed by, issued by, signing time, IP address) in black on
     * white. It picks the largest integer font size that fits the first two lines into their
     * columns and all four lines into the height. Returns null after an out-of-memory error.
     */
    private Bitmap drawSignatureBitmap(int width, int height, boolean supportBiggerFonts) {
        // Screen-sized images are drawn at three times the size for sharper output. Example:
        // 200x60 becomes 600x180.
        if (!supportBiggerFonts) {
            width *= 3;
            height *= 3;
        }
        Canvas canvas = new Canvas();
        Paint tmpPaint = new Paint();

        tmpPaint.setAntiAlias(true);  // set anti alias so it smooths
        tmpPaint.setDither(true);
        tmpPaint.setFilterBitmap(true);
        tmpPaint.setColor(Color.BLACK);  // set the color
        Bitmap bitmap;
        try {
            // Uses the app's preferred bitmap config.
            bitmap = Bitmap.createBitmap(width, height, Bitmaps.sBitmapOpts.inPreferredConfig);
            bitmap.eraseColor(Color.WHITE);
            canvas.setBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            Activity dialogActivity = AppContext.mCurrentDialogActivity;
            if (dialogActivity != null) {
                dialogActivity.showDialog(2);
            }
            return null;
        }

        // The two layouts use different padding, line spacing and top margin in pixels.
        int textPadding = supportBiggerFonts ? 7 : 9;
        int lineSpacing = supportBiggerFonts ? 7 : 6;
        int topMargin = supportBiggerFonts ? 10 : 9;

        // From here, width is the usable text width. Example: 600 - 2*9 = 582.
        int doublePadding = textPadding * 2;
        width -= doublePadding;
        String msgSignedBy = AppContext.mResources.getString(R.string.RemoteSignatureViewSignedBy);
        String msgIssuedBy = AppContext.mResources.getString(R.string.RemoteSignatureViewIssuedBy);
        String msgSignTime = AppContext.mResources.getString(R.string.RemoteSignatureViewSigningTimeInfo);
        String msgIPAdress = AppContext.mResources.getString(R.string.RemoteSignatureViewIPAdressInfo);
        String valueSignedBy = mCertificateSubjectName;
        String valueIssuedBy = mIssuerName;
        String valueSignTime = mServerTimeFormatted;
        String valueIPAdress = IpAddressUtils.getDeviceIPAddress();
        int textSize = 1;
        Rect boxMsgSignedBy = new Rect();
        Rect boxValueSignedBy = new Rect();
        Rect boxMsgIssuedBy = new Rect();
        Rect boxValueIssuedBy = new Rect();
        canvas.save();

        // grow the font until the texts no longer fit into the bitmap
        boolean searching = true;
        // The two width tests use the widths of the label plus the value, since label and value
        // are drawn on the same line. The height test uses the label's height for four lines,
        // three line gaps and both paddings. The certificate name values must not be null here.
        while (searching) {
            tmpPaint.setTextSize(textSize);
            tmpPaint.getTextBounds(msgSignedBy, 0, msgSignedBy.length(), boxMsgSignedBy);
            tmpPaint.getTextBounds(valueSignedBy, 0, valueSignedBy.length(), boxValueSignedBy);
            tmpPaint.getTextBounds(msgIssuedBy, 0, msgIssuedBy.length(), boxMsgIssuedBy);
            tmpPaint.getTextBounds(valueIssuedBy, 0, valueIssuedBy.length(), boxValueIssuedBy);

            float signedByWidth = boxMsgSignedBy.width() + boxValueSignedBy.width();
            // With a usable width of 582, the signed-by pair must stay under 232.8 px and the
            // issued-by pair under 349.2 px. The two time and IP lines are not measured.
            if (signedByWidth < width * 0.4F
                    && boxMsgIssuedBy.width() + boxValueIssuedBy.width() < width * 0.6
                    && boxMsgSignedBy.height() * 4 + lineSpacing * 3 + doublePadding < height) {
                textSize++;
                continue;
            }
            searching = false;
        }

        // The loop stops on the first size that fails, so the size before it is used. Example: if
        // size 19 fits and 20 does not, 19 is used. If size 1 already fails, 1 is kept.
        float textAscentInPixels = textSize == 1 ? 1.0F : textSize - 1;
        SIGNificantLog.d("Detected Fontsize for remote signature: " + textAscentInPixels);
        tmpPaint.setTextSize(textAscentInPixels);

        Rect bounds = new Rect();
        tmpPaint.getTextBounds(msgSignedBy, 0, msgSignedBy.length(), bounds);
        // A single line height measured from the signed-by label. It is used for all four
        // baselines.
        int textHeightInPixels = bounds.height();

        // Values start just past the 40% label column. Example: (int)(582*0.4 + 9) = 241.
        float valueX = (int) (width * 0.4F + textPadding);
        // Baselines step down by one text height plus one line gap per line, starting at topMargin
        // plus one text height.
        canvas.drawText(msgSignedBy, textPadding, topMargin + textHeightInPixels, tmpPaint);
        canvas.drawText(valueSignedBy, valueX, topMargin + textHeightInPixels, tmpPaint);
        canvas.drawText(msgIssuedBy, textPadding, topMargin + textHeightInPixels * 2 + lineSpacing, tmpPaint);
        canvas.drawText(valueIssuedBy, valueX, topMargin + textHeightInPixels * 2 + lineSpacing, tmpPaint);
        canvas.drawText(msgSignTime, textPadding, topMargin + textHeightInPixels * 3 + lineSpacing * 2, tmpPaint);
        canvas.drawText(valueSignTime, valueX, topMargin + textHeightInPixels * 3 + lineSpacing * 2, tmpPaint);
        canvas.drawText(msgIPAdress, textPadding, topMargin + textHeightInPixels * 4 + lineSpacing * 3, tmpPaint);
        canvas.drawText(valueIPAdress, valueX, topMargin + textHeightInPixels * 4 + lineSpacing * 3, tmpPaint);

        // Adds the demo marking, when applicable, onto the finished text before the canvas state
        // is restored.
        Draw.generateDemoUsageForSignature(mUseDemoCertificate, bitmap, tmpPaint, canvas);
        canvas.restore();

        return bitmap;
    }

    // Decodes an encoded string literal; the decoded string is stored in result[0].
    private static void decodeString(boolean reverse, String encoded, int shift,
            int length, int offset, final Object[] result) {
        // A null encoded string makes the loop below throw when length is positive.
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        String output;
        // The shared DecoderState fields are used as scratch space, so all decoding is serialized
        // on its lock.
        synchronized (DecoderState.lock) {
            char[] main = new char[length];
            DecoderState.index = 0;
            // The first length characters of encoded are read, so encoded must be at least length
            // long.
            while (DecoderState.index < length) {
                DecoderState.currentChar = encodedChars[DecoderState.index];
                // Each output character is the input plus offset minus sDiff, wrapped to 16 bits
                // by the char cast.
                main[DecoderState.index] = (char) (DecoderState.currentChar + offset);
                int index = DecoderState.index;
                main[index] -= sDiff;
                DecoderState.index = index + 1;
            }
            // Rotates left by shift. Example: with length 5 and shift 2, "abcde" becomes "cdeab".
            // A shift greater than length makes arraycopy throw.
            if (shift > 0) {
                DecoderState.shift = shift;
                char[] temp = new char[length];
                System.arraycopy(main, 0, temp, 0, length);
                // Copies the first shift characters to the end, and the next copy moves the rest
                // to the front.
                System.arraycopy(temp, 0, main, length - DecoderState.shift, DecoderState.shift);
                System.arraycopy(temp, DecoderState.shift, main, 0, length - DecoderState.shift);
            }
            // Reversal is applied after rotation, so the order of the two steps matters.
            if (reverse) {
                char[] temp = new char[length];
                DecoderState.index = 0;
                while (DecoderState.index < length) {
                    int index = DecoderState.index;
                    temp[index] = main[length - index - 1];
                    DecoderState.index = index + 1;
                }
                main = temp;
            }

            output = new String(main);
        }
        // Written outside the lock. Only the local output string is shared with the caller.
        result[0] = output;
    }
}
