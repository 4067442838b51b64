/*
 * Runs the device side of a token-based remote signing session: it waits for a signing task from a
 * web service, or from a client over mCommunication when mConnectedToClient is set, shows the task
 * on the signature view, and returns the encrypted signature with a PNG image of it. Two timers
 * drive the waiting: one polls every second for a new task, the other checks every two seconds
 * that the shown task still exists, and handleGetSignTaskResult switches between them after each
 * answer. Failed requests are resent by scheduleRetry with one retry less, and endings pass
 * through finishWithResult, which stops both timers.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CanvasHelper;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPWebserviceType;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.json.SOPJsonBuilder;
import com.evberel.signonphone.local.SOPSocketCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTaskResultAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSetSignTaskResultAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;

/**
 * Activity to handle the signature creation process.
 */
public class SOPCaptureSignature extends AbstractSOPCaptureSignature<SOPSocketCommunication> implements ConfigChangeAwareAsyncTaskListener {

    /**
     * Key for the connected-mode flag, used both in the saved instance state and in the map
     * returned by onRetainNonConfigurationInstance; onCreate reads it back from whichever of the
     * two is available.
     */
    private static final String CONNECTED_MODE_KEY = "isConnectedMode";

    /**
     * Intent extra keys read in onCreate: creation ticks, the customer parcelable, whether a task
     * description is already present, the four edges of the signing area in document coordinates,
     * and the token. The four area keys are used only when all four are present.
     */
    public static final String BUNDLE_CREATION_TICKS = "creation_ticks";
    public static final String BUNDLE_CUSTOMER = "customer";
    public static final String BUNDLE_HAS_DESCRIPTION = "has_description";
    public static final String BUNDLE_SIGNAREADOCBOTTOM = "signareaDoc_bottom";
    public static final String BUNDLE_SIGNAREADOCLEFT = "signareaDoc_left";
    public static final String BUNDLE_SIGNAREADOCRIGHT = "signareaDoc_right";
    public static final String BUNDLE_SIGNAREADOCTOP = "signareaDoc_top";
    public static final String BUNDLE_TOKEN = "token";
    /**
     * Key for the customer in saved state and in the retained map; always written together with
     * CONNECTED_MODE_KEY.
     */
    private static final String CURRENT_CUSTOMER_KEY = "currentCustomer";
    /**
     * Result extras: the reconnect flag is set when a socket request returns nothing while the
     * activity is resumed, and the token extra carries the session token back to the caller.
     */
    public static final String INTENT_BUNDLE_DO_RECONNECT = "intent_bundle_do_reconnect";
    public static final String INTENT_BUNDLE_TOKEN = "intent_bundle_token";

    /**
     * Server settings for the token's customer, including the web service URL and the sign button
     * colors; taken from the intent, then replaced by retained or saved state when either is
     * present.
     */
    private SOPCustomer customer;

    /**
     * Credentials read from preferences in onCreate; when SOPAuthenticationHandler asks for them,
     * they are joined as username:password into an Authorization header on each web service
     * request.
     */
    private String username;
    private String password;
    /**
     * If something has to be signed
     */
    private boolean hasDescription = false;
    // Time of the last request; retries wait until the network timeout has passed since then.
    private long lastRequestTime = 0;
    /**
     * Network timeout in milliseconds, replaced in onCreate by the resource default; it is passed
     * to the getSignTask web service and sets the minimum gap between a request and its retry.
     */
    private int timeoutMs = 15 * 1000;
    /**
     * Slot for the running set-result task; sendCancelTask also stores its cancel task here, so a
     * send and a cancel through this slot never run at the same time.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> setSignTaskAsyncTask = null;
    /**
     * Running getSignTask task; a new server request is created only while this is null or
     * finished.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> getSignTaskAsyncTask = null;

    /**
     * The polling timer asks every second whether a task has arrived, and the token timer checks
     * every two seconds that the shown task is still valid; both fields are null while stopped,
     * which handleGetSignTaskResult tests.
     */
    private Timer getSignTaskTimer = null;
    private Timer isTokenValidTimer = null;

    /**
     * Session token sent with every web service request and returned in result intents.
     */
    private String token;
    // Set after a finished or cancelled task; the next token check then restarts the getSignTask timer.
    private boolean tokenValidated = false;

    /**
     * Creation ticks of the current signing task.
     */
    private long creationTicks;
    /**
     * True between onResume and onPause; result handlers that run while it is false stop the view
     * and timers and disconnect instead of updating the UI.
     */
    private boolean resumed = false;
    /**
     * The request parameter 'returnDescription' is captured here, off the getSignTask,
     * which is encapsulated within a runnable. This is needed to re-call the getSignTask.
     */
    private boolean returnDescription = false;
    /**
     * The request parameter 'tokenValid' is captured here, off the getSignTask,
     * which is encapsulated within a runnable. This is needed to re-call the getSignTask.
     */
    private boolean isTokenValidRequest = false;
    // <editor-fold defaultstate="collapsed" desc="SetSignatureResult Parameters">
    /**
     * Parameters for retry later.
     */
    private String signatureText;
    /**
     * Together with signatureText, these hold the last arguments passed to sendSetSignTaskResult
     * so scheduleRetry can resend them unchanged.
     */
    private RectF signatureBounds;
    private AdditionalInformationConfigValues additionalInfo;
    private String signatureImage;
    /**
     * Per-request abort flags; each send clears its own flag before starting, and scheduleRetry
     * skips the resend while the flag is set, so cancel and disconnect stop pending retries.
     */
    private boolean getSignTaskCancelled = false;
    private boolean setSignTaskCancelled = false;
    private boolean cancelTaskCancelled = false;
    /**
     * Set when the user cancels or the server no longer has a description; switches
     * showWaitingNotification to the cancelled-token text and is cleared when a new task is shown.
     */
    private boolean cancelledWithToken = false;
    // </editor-fold>
    // Prevents calling the 'onSignatureViewWillClose' callback twice.
    private boolean closeNotified = false;
    // Set on disconnect; keeps the timers from being started again.
    private boolean disconnectRequested = false;

    /**
     * Builds the screen from the intent extras and restored state, picks the signature input mode
     * and starts one of the two timers. With a description in the extras the signature pad opens
     * at once and the token timer runs; without one a waiting text is shown and the polling timer
     * runs. The enroll app starts no timer at all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "SOPCaptureSignature, onCreate");

        super.onCreate(savedInstanceState);

        // Cleared again so a recreated activity may start its timers.
        disconnectRequested = false;

        username = AppContext.mPreferences.getString(getString(R.string.pref_key_signonphone_server_username), getString(R.string.pref_default_signonphone_server_username));
        password = AppContext.mPreferences.getString(getString(R.string.pref_key_signonphone_server_password), getString(R.string.pref_default_signonphone_server_password));

        // The resource default string is parsed as milliseconds and replaces the 15 s field
        // initializer.
        timeoutMs = Integer.valueOf(getResources().getString(R.string.pref_default_signonphone_network_timeout));

        // Check if there is a bundle with data for this activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            hasDescription = bundle.getBoolean(BUNDLE_HAS_DESCRIPTION);

            // A description means the caller already fetched the task, so the signature pad is
            // enabled directly instead of waiting for a poll.
            if (hasDescription) {
                //set creation ticks
                creationTicks = bundle.getLong(BUNDLE_CREATION_TICKS);

                hideNotificationText();

                if (mSigView != null) {
                    //set paint region if it has been passed in the extras
                    if (bundle.containsKey(BUNDLE_SIGNAREADOCLEFT) &&
                            bundle.containsKey(BUNDLE_SIGNAREADOCRIGHT) &&
                            bundle.containsKey(BUNDLE_SIGNAREADOCTOP) &&
                            bundle.containsKey(BUNDLE_SIGNAREADOCBOTTOM)) {
                        // Edges arrive as left, top, right, bottom; the rectangle overrides the
                        // view's sign boundary.
                        RectF signRectDoc = new RectF(bundle.getFloat(BUNDLE_SIGNAREADOCLEFT),
                                bundle.getFloat(BUNDLE_SIGNAREADOCTOP),
                                bundle.getFloat(BUNDLE_SIGNAREADOCRIGHT),
                                bundle.getFloat(BUNDLE_SIGNAREADOCBOTTOM)
                        );
                        mSigView.setSignBoundaryOverride(signRectDoc);
                    }

                    // An unlicensed session draws a watermark on the pad.
                    mSigView.setShowWatermark(!mIsLicensed);
                    mSigView.setVisibility(View.VISIBLE);
                    mSigView.setEnabled(true);
                }

                if (mSignModeIndicator != null) {
                    mSignModeIndicator.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a description the ESAW app does not wait for a task: it disconnects and
                // finishes, and the return skips the rest of setup, including the timers.
                if (AppContext.isESAWApp()) {
                    onDisconnectClicked();
                    return;
                } else {
                    // Other apps show the progress container while waiting for a task.
                    mSigViewProgressContainer.setVisibility(View.VISIBLE);
                }
            }

            // Apply some common changes for both cases.
            if (mSigView != null) {
                // These view settings apply both when the pad is shown now and when a task arrives
                // later.
                mSigView.setSlideUpSignatureField(true);
                mSigView.setDPI(96f);
            }

            // Token and customer from the intent; the customer may be replaced below by restored
            // state.
            token = bundle.getString(BUNDLE_TOKEN);
            customer = bundle.getParcelable(BUNDLE_CUSTOMER);

            // Apply the button colors.
            if (mConnectedToClient) {
                // With a client connection the SOPCustomer default colors are applied; otherwise
                // the colors configured for the customer.
                applySignButtonColorsFromDefaults();
            } else {
                applySignButtonColorsFromCustomer();
            }
        }

        // Also reached when the intent has no extras, since hasDescription then stays false.
        if (!hasDescription) {
            showWaitingNotification();
        }

        // Set field description if existent.
        if (mTexts != null && mTexts.containsKey("FieldDescription")) {
            applyFieldDescriptorChanges(mTexts.get("FieldDescription"));
        }

        // Control/disable buttons for the desired modes.
        toggleHeaderButtons(!hasDescription);

        // Retained data takes precedence over the saved bundle; both carry the connected-mode flag
        // and the customer, written by onRetainNonConfigurationInstance and onSaveInstanceState.
        Object connectedModeObj = getLastNonConfigurationInstance();
        boolean connectedMode = false;
        if (connectedModeObj == null) {
            SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "SOPCaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");
            if (savedInstanceState != null) {
                connectedMode = savedInstanceState.getBoolean(CONNECTED_MODE_KEY);
                customer = (SOPCustomer) savedInstanceState.get(CURRENT_CUSTOMER_KEY);
            }
        } else {
            HashMap<String, Object> data = (HashMap<String, Object>) connectedModeObj;
            // The map holds a Boolean under CONNECTED_MODE_KEY, since
            // onRetainNonConfigurationInstance puts one on every call.
            connectedMode = ((Boolean) data.get(CONNECTED_MODE_KEY)).booleanValue();
            customer = (SOPCustomer) data.get(CURRENT_CUSTOMER_KEY);
        }

        // Restore the state after a configuration change and pick the signature mode.
        if (connectedMode) {
            // A restored connected-mode flag stops the signature view; no input mode is chosen in
            // that case.
            stopSigView();
        } else if (hasDescription) {
            // The variable touchEnabled holds the pen preference. Example: with an active
            // supported pen, pen preference off and Renreria preference on, the mode is Bluetooth;
            // with both preferences off it is Touch.
            boolean touchEnabled = PenDeviceDetector.isPenEnabledInPrefs();
            boolean activePenDeviceFound = PenDeviceDetector.isAnyPenActiveAndSupported();
            boolean renreriaEnabled = PenDeviceDetector.isRenreriaPenEnabledInPrefs();
            // A pen-enabled preference wins over the Renreria preference. Without any active
            // supported pen device, touch mode is always used.
            if (activePenDeviceFound) {
                setNewSignatureMode(touchEnabled ? SignatureModes.SignatureMode_Pen : (renreriaEnabled ? SignatureModes.SignatureMode_Bluetooth : SignatureModes.SignatureMode_Touch));
            } else {
                setNewSignatureMode(SignatureModes.SignatureMode_Touch);
            }
            showSignModeToastMessage();
        }

        // The enroll app never polls; other apps run the token timer when a task is shown and the
        // polling timer otherwise.
        if (!AppContext.isEnrollApp()) {
            if (hasDescription) {
                startIsTokenValidTimer();
            } else {
                startGetSignTaskTimer();
            }
        }

        if (mSignatureColorSpinner != null) {
            // Posted so it runs after the spinner has laid out its child rows; each row's text
            // gets the same foreground color as the sign buttons.
            mSignatureColorSpinner.post(() -> {
                for (int i = 0; i < mSignatureColorSpinner.getChildCount(); i++) {
                    TextView child = (TextView) mSignatureColorSpinner.getChildAt(i).findViewById(R.id.spinner_signature_color_textview);
                    child.setTextColor(mConnectedToClient ? SOPCustomer.sDefaultSigButtonFg : customer.mSigButtonFg);
                }
            });
        }
    }

    /**
     * Depending on if there is a signtask, send periodically calls for validation of a token
     */
    private void startIsTokenValidTimer() {
        if (AppContext.isEnrollApp()) {
            return;
        }
        if (disconnectRequested) {
            return;
        }
        // First check after 2 s, then every 2 s at a fixed rate; each run calls sendGetSignTask on
        // the timer's own thread with a full retry counter, returnDescription false and tokenValid
        // true.
        isTokenValidTimer = new Timer();
        isTokenValidTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "startTimerIsTokenValid getSignTask");
                sendGetSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
            }
        }, 2 * 1000, 2 * 1000);
    }

    /**
     * Depending on no signtask, send periodically getsigntask in order to receive notifications if a signtask was added
     */
    private void startGetSignTaskTimer() {
        // Nothing restarts polling once the user has asked to disconnect.
        if (disconnectRequested) {
            return;
        }
        // First poll after 1 s, then every 1 s; each run sends a plain request, neither asking for
        // a description nor checking the token, and in server mode sendGetSignTask drops it while
        // a previous request is still running.
        getSignTaskTimer = new Timer();
        TimerTask timertask = new TimerTask() {

            @Override
            public void run() {
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ": startTimerGetSignTask getSignTask");
                sendGetSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, false);
            }
        };
        getSignTaskTimer.scheduleAtFixedRate(timertask, 1 * 1000, 1 * 1000);
    }

    /**
     * Cancels the timer, drops its cancelled tasks with purge and nulls the field; the null is
     * what later checks use to tell that polling has stopped.
     */
    private void stopGetSignTaskTimer() {
        if (getSignTaskTimer != null) {
            getSignTaskTimer.cancel();
            getSignTaskTimer.purge();
            getSignTaskTimer = null;
        }
    }

    private void stopIsTokenValidTimer() {
        if (isTokenValidTimer != null) {
            isTokenValidTimer.cancel();
            isTokenValidTimer.purge();
            isTokenValidTimer = null;
        }
    }

    /**
     * Each stop checks for null, so calling this with stopped timers does nothing.
     */
    private void stopAllTimers() {
        stopGetSignTaskTimer();
        stopIsTokenValidTimer();
    }

    /**
     * Common exit for results: timers stop, the SDK listener hears onSignatureViewWillClose at
     * most once thanks to closeNotified, a cancelled result clears the pad, and a missing intent
     * is replaced by an empty one before finish.
     */
    private void finishWithResult(int resultCode, Intent intent) {
        stopAllTimers();

        if (!closeNotified) {
            closeNotified = true;
            SdkEventListenerWrapper.sharedInstance().onSignatureViewWillClose();
        }

        if (resultCode == RESULT_CANCELED) {
            if (mSigView != null) {
                mSigView.clear();
            }
        }

        setResult(resultCode, intent != null ? intent : new Intent());
        finish();
    }

    @Override
    public void finish() {
        // Stops the timers after super.finish, so a finish started by any caller also ends
        // polling.
        super.finish();
        stopAllTimers();
    }

    @Override
    protected void onDisconnectSignatureClicked() {
        // Made unclickable first so a second tap cannot start another disconnect while this one
        // finishes.
        mDisconnectButton.setClickable(false);
        onDisconnectClicked();
    }

    @Override
    protected void onCancelSignatureClicked() {
        mCancelButton.setClickable(false);
        if (AppContext.isEnrollApp()) {
            onDisconnectClicked();
        } else {
            // Outside the enroll app, cancelling stops polling, marks the token as cancelled for
            // the waiting text, leaves sign mode and blocks pending get and set retries before
            // telling the server.
            stopAllTimers();

            cancelledWithToken = true;

            setSignatureAvailable(false);
            mCurrentlyInSignMode = false;
            // Abort possible getSignTask transmissions.
            setSignTaskCancelled = true;
            getSignTaskCancelled = true;
            // The ESAW app keeps its current view instead of switching to the waiting text.
            if (!AppContext.isESAWApp()) {
                showWaitingNotification();
                stopSigView();
            }

            // Notify other devices.
            sendCancelTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
            // Re-enabled as soon as the cancel request has been started, without waiting for its
            // answer.
            mCancelButton.setClickable(true);
        }
    }

    @Override
    protected void onSkipSignatureClicked() {
        // Do nothing.
    }

    @Override
    protected void onRetrySignatureClicked() {
        // Only the enroll app clears the pad on retry; other apps leave it unchanged.
        if (AppContext.isEnrollApp()) {
            if (mSigView != null) {
                mSigView.clear();
                mSigView.reset();
            }
            setSignatureAvailable(false);
        }
    }

    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item) {
        return false;
    }

    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu menu) {
        // Do nothing.
    }

    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        // Read from a resource boolean, not from the preferences.
        return AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
    }

    /**
     * Apply the default colors of SOPCustomer.
     */
    private void applySignButtonColorsFromDefaults() {
        View signButtonBar = findViewById(R.id.SigButtonBar);
        signButtonBar.setBackgroundColor(SOPCustomer.sDefaultSigButtonBg);

        // Setting colors for progress bar
        try {
            // The indeterminate progress drawable is tinted with the bar's background color; a
            // failure here is only printed, so the buttons below are still colored.
            mProgressBarSigView.getIndeterminateDrawable().setColorFilter(SOPCustomer.sDefaultSigButtonBg, android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Setting the color of spinner's drop down arrow
            if (mSignatureColorSpinner != null) {
                // A new drawable is built from the background's constant state, tinted with
                // SRC_ATOP and set as the spinner's background.
                Drawable spinnerDrawable = mSignatureColorSpinner.getBackground().getConstantState().newDrawable();
                spinnerDrawable.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_ATOP);
                mSignatureColorSpinner.setBackground(spinnerDrawable);
            }

            // Setting colors for buttons
            Button buttonAccept = (Button) findViewById(R.id.AcceptButton);
            if (buttonAccept != null) {
                buttonAccept.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                // Index 0 of getCompoundDrawables is the left drawable, the button's icon; it is
                // tinted only when present.
                Drawable acceptDrawable = buttonAccept.getCompoundDrawables()[0];
                if (acceptDrawable != null) {
                    acceptDrawable.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
                }
            }
            Button buttonRetry = (Button) findViewById(R.id.RetryButton);
            if (buttonRetry != null) {
                buttonRetry.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable retryDrawable = buttonRetry.getCompoundDrawables()[0];
                if (retryDrawable != null) {
                    retryDrawable.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
                }
            }
            Button buttonCancel = (Button) findViewById(R.id.CancelButton);
            if (buttonCancel != null) {
                buttonCancel.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable cancelDrawable = buttonCancel.getCompoundDrawables()[0];
                if (cancelDrawable != null) {
                    cancelDrawable.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
                }
            }
            Button buttonDisconnect = (Button) findViewById(R.id.DisconnectButton);
            if (buttonDisconnect != null) {
                buttonDisconnect.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable disconnectDrawable = buttonDisconnect.getCompoundDrawables()[0];
                if (disconnectDrawable != null) {
                    disconnectDrawable.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
                }
            }
        } catch (Exception e) {
            // Reached when a button view is not a Button, as when the layout uses ImageButton; the
            // cast then fails and the four ImageButtons are tinted directly instead. Buttons
            // styled before the failing cast keep their styling.
            ImageButton buttonAccept = (ImageButton) findViewById(R.id.AcceptButton);
            if (buttonAccept != null) {
                buttonAccept.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
            }
            ImageButton buttonRetry = (ImageButton) findViewById(R.id.RetryButton);
            if (buttonRetry != null) {
                buttonRetry.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
            }
            ImageButton buttonCancel = (ImageButton) findViewById(R.id.CancelButton);
            if (buttonCancel != null) {
                buttonCancel.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
            }
            ImageButton buttonDisconnect = (ImageButton) findViewById(R.id.DisconnectButton);
            if (buttonDisconnect != null) {
                buttonDisconnect.setColorFilter(SOPCustomer.sDefaultSigButtonFg, Mode.SRC_IN);
            }
        }
    }

    /**
     * Apply the color configuration to some additional UI elements.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applySignButtonColorsFromCustomer() {
        View signButtonBar = findViewById(R.id.SigButtonBar);
        // Same styling as the default variant but with the customer's colors, plus a darker
        // navigation bar and pressed-state button backgrounds.
        signButtonBar.setBackgroundColor(customer.mSigButtonBg);

        // Setting colors for progress bar
        try {
            mProgressBarSigView.getIndeterminateDrawable().setColorFilter(customer.mSigButtonBg, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting the color of the navigation bar
        runOnUiThread(() -> {
            // The navigation bar uses the button background darkened with factor 0.8 by
            // GeneralUtils.darkerColor, run through runOnUiThread.
            getWindow().setNavigationBarColor(GeneralUtils.darkerColor(customer.mSigButtonBg, 0.8f));
        });

        try {
            // Setting the color of spinner's drop down arrow
            if (mSignatureColorSpinner != null) {
                Drawable spinnerDrawable = mSignatureColorSpinner.getBackground().getConstantState().newDrawable();
                spinnerDrawable.setColorFilter(customer.mSigButtonFg, Mode.SRC_ATOP);
                mSignatureColorSpinner.setBackground(spinnerDrawable);
            }

            // Setting colors for buttons
            int buttonBackgroundColor = Color.argb(Color.alpha(customer.mSigButtonBg),
                    (int) (Color.red(customer.mSigButtonBg) * 0.8f),
                    (int) (Color.green(customer.mSigButtonBg) * 0.8f),
                    (int) (Color.blue(customer.mSigButtonBg) * 0.8f));
            // The pressed color keeps the alpha and scales each RGB channel by 0.8 with
            // truncation: background 0xFF3366CC gives red 51 to 40, green 102 to 81 and blue 204
            // to 163.
            Button buttonAccept = (Button) findViewById(R.id.AcceptButton);
            if (buttonAccept != null) {
                buttonAccept.setTextColor(customer.mSigButtonFg);
                Drawable acceptDrawable = buttonAccept.getCompoundDrawables()[0];
                if (acceptDrawable != null) {
                    acceptDrawable.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
                }
                // The pressed state is added before the empty state set, because a
                // StateListDrawable uses the first matching entry and the empty set matches every
                // state; unpressed buttons are transparent.
                StateListDrawable buttonBackgroundDrawable = new StateListDrawable();
                buttonBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(buttonBackgroundColor));
                buttonBackgroundDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                buttonAccept.setBackground(buttonBackgroundDrawable);
            }
            Button buttonRetry = (Button) findViewById(R.id.RetryButton);
            if (buttonRetry != null) {
                buttonRetry.setTextColor(customer.mSigButtonFg);
                Drawable retryDrawable = buttonRetry.getCompoundDrawables()[0];
                if (retryDrawable != null) {
                    retryDrawable.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
                }
                StateListDrawable buttonBackgroundDrawable = new StateListDrawable();
                buttonBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(buttonBackgroundColor));
                buttonBackgroundDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                buttonRetry.setBackground(buttonBackgroundDrawable);
            }
            Button buttonCancel = (Button) findViewById(R.id.CancelButton);
            if (buttonCancel != null) {
                buttonCancel.setTextColor(customer.mSigButtonFg);
                Drawable cancelDrawable = buttonCancel.getCompoundDrawables()[0];
                if (cancelDrawable != null) {
                    cancelDrawable.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
                }
                StateListDrawable buttonBackgroundDrawable = new StateListDrawable();
                buttonBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(buttonBackgroundColor));
                buttonBackgroundDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                buttonCancel.setBackground(buttonBackgroundDrawable);
            }
            Button buttonDisconnect = (Button) findViewById(R.id.DisconnectButton);
            if (buttonDisconnect != null) {
                buttonDisconnect.setTextColor(customer.mSigButtonFg);
                Drawable disconnectDrawable = buttonDisconnect.getCompoundDrawables()[0];
                if (disconnectDrawable != null) {
                    disconnectDrawable.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
                }
                StateListDrawable buttonBackgroundDrawable = new StateListDrawable();
                buttonBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(buttonBackgroundColor));
                buttonBackgroundDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
                buttonDisconnect.setBackground(buttonBackgroundDrawable);
            }
        } catch (Exception e) {
            // Fallback for ImageButton layouts: only the icon tint is applied, without text color
            // or pressed background.
            ImageButton buttonAccept = (ImageButton) findViewById(R.id.AcceptButton);
            if (buttonAccept != null) {
                buttonAccept.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
            }
            ImageButton buttonRetry = (ImageButton) findViewById(R.id.RetryButton);
            if (buttonRetry != null) {
                buttonRetry.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
            }
            ImageButton buttonCancel = (ImageButton) findViewById(R.id.CancelButton);
            if (buttonCancel != null) {
                buttonCancel.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
            }
            ImageButton buttonDisconnect = (ImageButton) findViewById(R.id.DisconnectButton);
            if (buttonDisconnect != null) {
                buttonDisconnect.setColorFilter(customer.mSigButtonFg, Mode.SRC_IN);
            }
        }
    }

    /**
     * Encrypts the current signature data
     *
     * @return The signature data
     */
    private String encryptSignatureData() {
        // Encrypts with the biometric certificate received with the task rather than one from the
        // file system; an unlicensed session switches to the demo certificate.
        mSignatureData.setUseCertificateFromFileSystem(false);
        mSignatureData.setCertificateFromServer(mBioEncryptCertificate);

        if (!mIsLicensed) {
            mSignatureData.setUseDemoCertificate(true);
        }

        // Finally set binding from binding xml string
        IBinding binding = IBinding.getBindingFromString(mBindingXML);
        // The binding comes from the XML received with the task; outside the enroll app, when no
        // binding is obtained the method returns null, which makes processCompletedSignature
        // finish with an encryption error. The enroll app encrypts without a binding.
        if (binding != null) {
            mSignatureData.setBinding(binding);
        } else if (!AppContext.isEnrollApp()) {
            return null;
        }

        try {
            // Encrypt produces an object that is turned into an XML element and then a string; any
            // exception is logged and reported as null.
            return XmlHandling.elementToString(mSignatureData.Encrypt().ToElement());
        } catch (Exception e) {
            SIGNificantLog.e(SOPCaptureSignature.class.getSimpleName(), "Error while encrypting singature!", e);
            return null;
        }
    }

    /**
     * Generates a base64 encoded string representation of the signature image.
     *
     * @return A base64 encoded string representation of the signature image.
     */
    @SuppressLint("NewApi")
    private String generateSignatureImage(RectF document2ScreenRect) {

        // PreCache the transparent color
        int transparentColor = Color.TRANSPARENT;

        // Setting up the canvas for the signature image
        Canvas signatureImageCanvas = new Canvas();
        // Draws the captured strokes into a transparent bitmap sized to the given rectangle and
        // returns it as base64 PNG; null means the bitmap could not be allocated.
        Path mPath = new Path();
        mPath.incReserve(200);

        // Configuring the Paint-object for the signature image
        Paint drawingPaint = new Paint();
        drawingPaint.setAntiAlias(true);
        drawingPaint.setDither(true);
        drawingPaint.setFilterBitmap(true);
        drawingPaint.setStyle(Paint.Style.STROKE);
        drawingPaint.setStrokeJoin(Paint.Join.ROUND);
        drawingPaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width comes from the thickness preference string, falling back to the resource
        // default; the same width is passed to Draw.rePaintSignature.
        float strokeWidth = Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness)));
        drawingPaint.setStrokeWidth(strokeWidth);

        // Bitmap because we using the canvas to draw onto
        Bitmap signatureImageBitmap = null;

        // Configuration to determine the best available Bitmap-Format
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only inPreferredConfig is used below, as the bitmap config; the options object is not
        // passed to any decode call.
        options.inPreferredConfig = Bitmaps.getBestBitmapConfig();
        options.inMutable = true;

        // The bitmap size is the rectangle rounded with Math.rint, which rounds halves to even: a
        // 300.4 by 120.5 rectangle gives a 300 by 120 bitmap.
        try {
            // Creating the bitmap in the best configuration
            signatureImageBitmap = Bitmap.createBitmap((int) Math.rint(document2ScreenRect.width()), (int) Math.rint(document2ScreenRect.height()), options.inPreferredConfig);
            signatureImageBitmap.eraseColor(transparentColor);
            signatureImageCanvas.setBitmap(signatureImageBitmap);

            // Add watermark if needed
            if (!mIsLicensed) {
                CanvasHelper.drawWatermark(signatureImageCanvas);
            }
        } catch (OutOfMemoryError e) {
            // Out of memory shows dialog 2 of the activity and returns null, which makes
            // processCompletedSignature finish with an image error.
            showDialog(2);
            return null;
        }

        // Get signature data
        Packet[] data = mSignatureData.getSignatureData();

        // Create offset packet
        Packet[] docOffsetPackets = new Packet[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each packet is wrapped in a new Packet built from the original, and the coordinate
            // changes below are applied to these new objects.
            Packet newPacket = new Packet(data[i]);
            docOffsetPackets[i] = newPacket;
        }

        // Move signature to new img offset
        float deviceOffsetXF = document2ScreenRect.left;
        // Y is flipped against the device signing area height, then both axes are shifted by the
        // rectangle's corner. Example: height 400, packet (150, 100), left 50 and top 250 give y
        // 300 after the flip and then (100, 50).
        float deviceOffsetYF = document2ScreenRect.top;
        float devicePixelHeight = mSignatureData.getDeviceInfo().SignatureArea.getHeight();
        for (int i = 0; i < docOffsetPackets.length; i++) {
            float currYF = docOffsetPackets[i].getYF();
            float flippedY = devicePixelHeight - currYF;
            docOffsetPackets[i].setYF(flippedY);
            float offtsetX = docOffsetPackets[i].getXF() - deviceOffsetXF;
            docOffsetPackets[i].setXF(offtsetX);
            float offsetY = docOffsetPackets[i].getYF() - deviceOffsetYF;
            docOffsetPackets[i].setYF(offsetY);
        }

        // Convert to list
        List<Packet> docOffsetPacketList = Arrays.asList(docOffsetPackets);
        // Arrays.asList gives a fixed-size view over the array; the ArrayList built from it is
        // what Draw.rePaintSignature receives.
        ArrayList<Packet> docOffsetPacketArrayList = new ArrayList<Packet>(docOffsetPacketList);

        // Determine the colors which the user wanted
        int[] signaturePacketColors = null;
        // Per-packet colors from the view are used only when there is exactly one per packet;
        // otherwise every packet gets the color preference parsed by Color.parseColor, so a mix of
        // colors is replaced by one color.
        if (mSigView != null)
            signaturePacketColors = mSigView.getSignatureColorsWithIntArray();
        // check for correctness, if not then fill array with correct size
        if (signaturePacketColors == null || signaturePacketColors.length != data.length) {
            signaturePacketColors = new int[data.length];
            // fill with preference color
            int preferredColor = Color.parseColor(AppContext.mPreferences.getString(getString(R.string.pref_key_sigcolor), getString(R.string.pref_default_sigcolor)));
            for (int i = 0; i < data.length; i++) {
                signaturePacketColors[i] = preferredColor;
            }
        }

        // Draw the signature on the canvas
        Draw.rePaintSignature(signatureImageCanvas, drawingPaint, mPath, docOffsetPacketArrayList, signaturePacketColors, strokeWidth, 0, 0);

        // Compress the signature as PNG and return as base 64 string
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output; the bytes
        // are then base64 encoded with the kobjects encoder.
        signatureImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] imageBytes = bos.toByteArray();

        return Base64.encode(imageBytes);
    }

    /**
     * Shows the text that the app is waiting for a signing task.
     */
    private void showWaitingNotification() {
        // All three texts end with a newline and the waiting-for-task line; the first line names
        // the connected client's server, the cancelled token or the plain token, checked in that
        // order. The busy indicator comes from a resource flag.
        boolean showBusyIndicator = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
        if (mConnectedToClient) {
            showNotificationText(showBusyIndicator, getString(R.string.signonphone_TextViewConnectedToClient, mServerIdentifier.getDisplayName()) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        } else if (cancelledWithToken) {
            showNotificationText(showBusyIndicator, getString(R.string.signonphone_text_view_connected_with_token_cancelled, token) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        } else {
            showNotificationText(showBusyIndicator, getString(R.string.signonphone_text_view_connected_with_token, token) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        }
    }

    // <editor-fold defaultstate="collapsed" desc="setSignTaskResult async task">

    /**
     * Sends the result of the current signing task.
     *
     * @param retryCount       The retry counter.
     * @param signatureBounds  The signature bounds in document coordinates.
     * @param signatureText    The encrypted signature data.
     * @param signatureImage   The base64 encoded signature image.
     * @param signatureDevices Additional device information.
     */
    private void sendSetSignTaskResult(final int retryCount, final RectF signatureBounds, String signatureText, String signatureImage, AdditionalInformationConfigValues signatureDevices) {
        // A zero or negative counter ends the activity with a network error instead of sending.
        if (isRetryExhausted(retryCount)) {
            return;
        }

        // Stop polling while the result is sent.
        stopAllTimers();

        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "setSignTaskResult called");

        if (mConnectedToClient) {
            // In client mode the result goes over the socket link as JSON; the token argument is
            // null and the creation ticks identify the task.
            final String setSignTaskJson = SOPJsonBuilder.setSignTaskResultWithToken(null, creationTicks, signatureText, signatureImage, signatureBounds, signatureDevices);

            // Call extra thread for uploading the signature and handling the result afterwards.
            Thread uploadThread = new Thread(() -> {
                // The socket call runs on its own thread, and the answer is handled on the UI
                // thread of AppContext.mCurrentActivity.
                final SetSignTaskResultResult res = mCommunication.setSignTask(setSignTaskJson);
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    // A null answer while resumed finishes with the reconnect extra so the caller
                    // can reconnect; a null answer while paused is dropped.
                    if (res == null) {
                        if (resumed) {
                            // Reset the flag.
                            resumed = false;
                            Intent intent = new Intent();
                            intent.putExtra(INTENT_BUNDLE_DO_RECONNECT, true);
                            finishWithResult(RESULT_CANCELED, intent);
                            return;
                        }
                    } else {
                        // Result not null => handle the result.
                        handleSetSignTaskResult(res);
                    }
                });
            });

            uploadThread.start();
        } else {
            // Don't start the task if there is already one running.
            if (setSignTaskAsyncTask == null || setSignTaskAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Skipped while a send or cancel task in setSignTaskAsyncTask is unfinished. The
                // web service is built with the customer URL only, without the timeoutMs that
                // getSignTask passes.
                WebService ws = new WebService(customer.mCustomerURL);

                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(username, password)) {
                    HashMap<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", username + ":" + password);
                    ws.setRequestHeaderPropertiesAndCustomQueryParams(headerMap, null);
                }

                setSignTaskAsyncTask = new ConfigChangeAwareSetSignTaskResultAsyncTask(this,
                        ws,
                        retryCount,
                        token,
                        creationTicks,
                        signatureText,
                        signatureImage,
                        signatureBounds,
                        signatureDevices);
                setSignTaskAsyncTask.setListener(this);

                // Remember parameters for retry later.
                this.signatureBounds = signatureBounds;
                // Saved so a scheduled retry can resend the same payload with one retry less.
                this.signatureText = signatureText;
                this.signatureImage = signatureImage;
                this.additionalInfo = signatureDevices;

                // Retry waits are measured from this time; clearing the cancelled flag lets a
                // retry of this request go ahead.
                lastRequestTime = System.currentTimeMillis();
                setSignTaskCancelled = false;
                setSignTaskAsyncTask.execute();
            }
        }
    }

    /**
     * Handles a set-result answer from either the socket or the web service. While paused it stops
     * the pad and timers and disconnects in the background. On failure it finishes with the
     * server's error and keeps the token. On success it checks the token at once, which restarts
     * polling through handleGetSignTaskResult, and reports acceptance.
     */
    private void handleSetSignTaskResult(SetSignTaskResultResult signTaskResult) {
        if (signTaskResult == null) {
            // A null answer is replaced by an empty result whose isSuccess decides the outcome.
            signTaskResult = new SetSignTaskResultResult();
        }

        // The disconnect button, disabled in processCompletedSignature while the result was
        // prepared, becomes usable again.
        if (mDisconnectButton != null) {
            mDisconnectButton.setClickable(true);
            setViewEnabled(mDisconnectButton, true);
        }

        if (!resumed) {
            stopSigView();
            stopAllTimers();

            if (mCommunication != null) {
                Thread disconnectThread = new Thread(() -> {
                    mCommunication.disconnect();
                });

                disconnectThread.start();
            }
            return;
        }


        if (!signTaskResult.isSuccess()) {
            showErrorAndFinish(signTaskResult.getErrorCode(), signTaskResult.getErrorMessage(), true);
            return;
        }

        // With both timers stopped and tokenValidated set, an Active answer to this check starts
        // the one-second polling for the next task.
        tokenValidated = true;
        sendGetSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
        runOnUiThread(() -> {
            SIGNificantToast.makeText(AppContext.mContext, getString(R.string.signonphone_toast_message_sign_successful, new Date().toString()), Toast.LENGTH_SHORT).show();
            SdkEventListenerWrapper.sharedInstance().onSignatureAccepted(token);
        });
    }

    /**
     * Gets called when the async task calls it's <code>onPostExecute</code>
     * method. The parameter <code>result</code> usually (type
     * <code>SetSignTaskResultResult</code> or <code>ErrorInfoResult</code>)
     * comes from the GUI thread.
     *
     * @param result      The AbstractWebServiceResult
     * @param retryCount  The retry counter.
     */
    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int retryCount) {
        // The resource flag for retrying without network decides the branch: when it is off, an
        // ErrorInfo finishes with its error and any other result with a generic server error; when
        // it is on, every result that is not a SetSignTaskResultResult schedules a retry with this
        // counter, which scheduleRetry lowers by one. A null result only clears the task field.
        if (result != null) {
            try {
                if (result instanceof SetSignTaskResultResult) {
                    SetSignTaskResultResult signTaskResult = (SetSignTaskResultResult) result;
                    handleSetSignTaskResult(signTaskResult);

                    setSignTaskAsyncTask = null;
                } else if (result instanceof ErrorInfo &&
                        !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    ErrorInfo errorInfo = (ErrorInfo) result;
                    SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Error result: " + errorInfo.getErrorID());

                    showErrorAndFinish(errorInfo.getErrorID(), errorInfo.getErrorMessage(), true);
                    setSignTaskAsyncTask = null;
                } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Unknown result form server");
                    showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_server_error), true);
                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo errorInfo = (ErrorInfo) result;
                        SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                    }
                    scheduleRetry(SOPWebserviceType.SetSignTask, retryCount);
                }
            } catch (Exception e) {
                // Log the error and finish with an error result.
                SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Error occuried, please try again: " + e);
                // Any exception during handling also finishes with a generic error and keeps the
                // token.
                showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_error), true);
            }
        }
        // Cleared on every path so the next send is not blocked.
        setSignTaskAsyncTask = null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="getSignTask async task">
    /**
     * Requests the current signing task.
     *
     * @param retryCount         The retry counter.
     * @param returnDescription  Whether the task description should be returned.
     * @param tokenValid         Whether this request only checks the token.
     */
    private void sendGetSignTask(final int retryCount, boolean returnDescription, boolean tokenValid) {
        // The enroll app never requests tasks; an exhausted counter finishes the activity.
        if (AppContext.isEnrollApp() ||
                isRetryExhausted(retryCount)) {
            return;
        }

        // Device identity and current IP address go with every request.
        String emailAndDeviceIdAsString = DeviceUuidFactory.getEmailAndDeviceIdAsString(this);
        String deviceIPAddress = IpAddressUtils.getDeviceIPAddress();
        if (mConnectedToClient) {
            // In client mode returnDescription is sent but tokenValid is not; tokenValid is only
            // used when the answer is handled.
            final String getSignTaskJson = SOPJsonBuilder.getSignTaskWithToken_V1(null, emailAndDeviceIdAsString, deviceIPAddress, returnDescription);

            // Call extra thread for requesting the task and handling the result afterwards.
            Thread getThread = new Thread(() -> {
                if (mCommunication != null) {
                    final GetSignTaskResult result = mCommunication.getSignTask(getSignTaskJson);

                    AppContext.mCurrentActivity.runOnUiThread(() -> {
                        // Answers arriving while paused are dropped here, whereas the server path
                        // passes them to handleGetSignTaskResult, where they trigger a disconnect.
                        if (resumed) {
                            // A null answer while resumed finishes with the reconnect extra.
                            if (result == null) {
                                // Reset the flag.
                                resumed = false;

                                Intent intent = new Intent();
                                intent.putExtra(INTENT_BUNDLE_DO_RECONNECT, true);
                                finishWithResult(RESULT_CANCELED, intent);
                                return;
                            }

                            handleGetSignTaskResult(result, returnDescription, tokenValid);
                        }
                    });
                }
            });

            getThread.start();
        } else {
            //don't start task if one is running
            if (getSignTaskAsyncTask == null || getSignTaskAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Only this web service gets timeoutMs; while a getSignTask task is running this
                // call does nothing, so timer ticks during a slow request are dropped.
                WebService ws = new WebService(customer.mCustomerURL, timeoutMs);

                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(username, password)) {
                    HashMap<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", username + ":" + password);
                    ws.setRequestHeaderPropertiesAndCustomQueryParams(headerMap, null);
                }

                getSignTaskAsyncTask = new ConfigChangeAwareGetSignTaskAsyncTask(this, ws, retryCount, token, emailAndDeviceIdAsString, deviceIPAddress, returnDescription, tokenValid);
                getSignTaskAsyncTask.setListener(this);

                // Remember parameters for retry later.
                this.returnDescription = returnDescription;
                // returnDescription and tokenValid are stored for scheduleRetry, which resends
                // with them.
                this.isTokenValidRequest = tokenValid;
                lastRequestTime = System.currentTimeMillis();
                getSignTaskCancelled = false;

                getSignTaskAsyncTask.execute();
            }
        }
    }

    /**
     * Decides what happens after a getSignTask answer, based on the task state and on whether the
     * request was a token check (tokenValid) or a poll. Only Active keeps the session open;
     * InactiveAccepted, InactiveRejected, InactiveUndefined and Deleted all end the activity
     * through showErrorAndFinish.
     */
    private void handleGetSignTaskResult(GetSignTaskResult handoverResult, boolean returnDescription, boolean tokenValid) {
        if (!resumed) {
            stopSigView();
            stopAllTimers();

            if (mCommunication != null) {
                Thread disconnectThread = new Thread(() -> {
                    mCommunication.disconnect();
                });

                disconnectThread.start();
            }

            return;
        }

        // An unsuccessful answer finishes with the server's error code and keeps the token in the
        // result.
        if (!handoverResult.isSuccess()) {
            showErrorAndFinish(handoverResult.getErrorCode(), handoverResult.getErrorMessage(), true);
            return;
        }

        GetSignTaskResult result = handoverResult;

        switch (result.getTaskState()) {
            case Active:
                //<editor-fold desc="GetSignTask: Cases for valid token and returnDescription">
                if (tokenValid) {
                    // Token check after a finished or cancelled task: polling is stopped and
                    // tokenValidated is set, so this branch clears the flag, resumes one-second
                    // polling and returns.
                    if ((getSignTaskTimer == null && tokenValidated)) {
                        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + mStartGetSignTask = " + tokenValidated);
                        tokenValidated = false;
                        startGetSignTaskTimer();
                        return;
                    }
                    // The token check finds no description, so the shown task is gone: the current
                    // signature is reported cancelled, the screen returns to waiting, and another
                    // token check is sent with tokenValidated set, whose Active answer then takes
                    // the branch above and restarts polling.
                    if (!result.hasDescription()) {
                        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + no description");
                        cancelledWithToken = true;
                        if (mCurrentlyInSignMode) {
                            // If we're in signing mode already, report the current signature as cancelled.
                            mCurrentlyInSignMode = false;
                            SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(token);
                        }

                        // Means, that there is no task anymore.
                        runOnUiThread(() -> {
                            if (!AppContext.isESAWApp()) {
                                showWaitingNotification();
                                stopSigView();
                            }
                        });

                        stopAllTimers();
                        getSignTaskAsyncTask = null;

                        // Check the token again.
                        tokenValidated = true;
                        sendGetSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
                    } else if (result.getCreationTicks() != creationTicks) {
                        // A description with different creation ticks means the task was replaced;
                        // the new one is fetched with returnDescription true.
                        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + returnDescription + wrong creation tick");
                        stopAllTimers();
                        getSignTaskAsyncTask = null;
                        sendGetSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), true, false);
                    }
                    getSignTaskAsyncTask = null;
                } else {//tokenValid == false
                    // True: The current token is valid => show the signature view.
                    if (result.hasDescription()) {
                        // A poll answer with description and background image opens the task: the
                        // view is set up, the token timer starts and the cancelled text is reset.
                        // Both paths that ask for a description stop polling first, so only the
                        // token timer runs afterwards.
                        if (returnDescription && result.getSigningBackgroundImage() != null) {
                            SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: t exists + description + returnDescription");
                            // Change the UI to signing-mode.
                            showSigningTaskFromResult(result);
                            //restart timer
                            startIsTokenValidTimer();
                            cancelledWithToken = false;
                            return;
                        } else {
                            // Without the description or background, polling stops and the same
                            // request is sent again, this time asking for the description.
                            SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: t exists + description + no returnDescription");
                            stopGetSignTaskTimer();
                            getSignTaskAsyncTask = null;
                            // Call own webService-method with returnDescription==true
                            sendGetSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), true, false);
                        }
                    }
                    // No task available yet.
                    else {
                        // No task yet: polling starts if it is not running, and the waiting text
                        // is shown except in the ESAW app.
                        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: t exists + no description");
                        if (getSignTaskTimer == null) {
                            startGetSignTaskTimer();
                        }
                        runOnUiThread(() -> {
                            if (!AppContext.isESAWApp()) {
                                showWaitingNotification();
                                stopSigView();
                            }
                        });
                    }
                }
                break;
            //</editor-fold>
            case InactiveAccepted:
                //<editor-fold desc="GetSignTask: Case InactiveAccepted">
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: Accepted");
                // Terminal states finish with an information title and the token in the message
                // text; the token is not stored in the result.
                showErrorAndFinish(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_accepted, token), false);
                break;
            //</editor-fold>
            case InactiveRejected:
                //<editor-fold desc="GetSignTask: Case InactiveRejected">
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: Rejected");
                showErrorAndFinish(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_rejected, token), false);
                break;
            //</editor-fold>
            case InactiveUndefined:
                //<editor-fold desc="GetSignTask: Case InactiveUndefined">
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: InactiveUndefined");
                showErrorAndFinish(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_inactive_undefined, token), false);
                break;
            //</editor-fold>
            case Deleted:
                //<editor-fold desc="GetSignTask: Cases for no valid token, returnDescription=false|true">
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), Thread.currentThread().getName() + ":GetSignTask: Deleted");
                // A deleted token during a token check is an error that keeps the token; during a
                // poll it is reported under the success title.
                if (tokenValid) {
                    showErrorAndFinish("Token does not exist anymore", getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, token), true);
                } else //no tokenvalid
                {
                    showErrorAndFinish(getString(R.string.signonphone_dialog_title_success), getString(R.string.signonphone_dialog_text_success_signatures), false);
                }
                break;
            //</editor-fold>

        }
    }

    /**
     * Gets called when the async task calls it's <code>onPostExecute</code>
     * method. The parameter <code>result</code> usually (type
     * <code>GetSignTaskResult</code> or <code>ErrorInfoResult</code>) comes from
     * the GUI thread.
     *
     * @param result             The AbstractWebServiceResult
     * @param retryCount         The retry counter.
     * @param returnDescription  Whether the task description was requested.
     * @param tokenValid         Whether the request only checked the token.
     */
    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCount, boolean returnDescription, boolean tokenValid) {
        // Same branching as the set-result handler, but a retry is scheduled only when the last
        // request asked for a description, as read from the returnDescription field rather than
        // the parameter; failed polls and token checks are not retried here.
        if (result != null) {
            try {
                if (result instanceof GetSignTaskResult) {
                    GetSignTaskResult getSignTaskResult = (GetSignTaskResult) result;
                    handleGetSignTaskResult(getSignTaskResult, returnDescription, tokenValid);
                    getSignTaskAsyncTask = null;
                } else if (result instanceof ErrorInfo &&
                        !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {

                    ErrorInfo errorInfo = (ErrorInfo) result;
                    SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Error result: " + errorInfo.getErrorID());
                    showErrorAndFinish(errorInfo.getErrorID(), errorInfo.getErrorMessage(), true);
                } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Unknown result form server");
                    showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_server_error), true);
                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo errorInfo = (ErrorInfo) result;
                        SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                    }
                    if (this.returnDescription) {
                        scheduleRetry(SOPWebserviceType.GetSignTask, retryCount);
                    }
                }
            } catch (Exception e) {
                // Log the error and finish with an error result.
                SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Error occuried, please try again: " + e);
                showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_error), true);
            }
        }
        getSignTaskAsyncTask = null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="cancelTask async task">

    /**
     * Notifies all connected devices about canceling the current signing task.
     *
     * @param retryCount The retry counter.
     */
    private void sendCancelTask(final int retryCount) {
        if (isRetryExhausted(retryCount)) {
            return;
        }

        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "cancelTask called");

        if (mConnectedToClient) {
            // In client mode the cancel JSON is sent on its own thread, which then restarts
            // one-second polling itself; the SDK listener hears onSignatureCancelled without
            // waiting for the socket call.
            final String cancelTaskJson = SOPJsonBuilder.cancelTask_V1("");
            Thread cancelThread = new Thread(() -> {
                mCommunication.cancelTask(cancelTaskJson);
                startGetSignTaskTimer();
            });

            cancelThread.start();
            SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(token);
        } else {
            // Don't start the task if there is still one running.
            if (setSignTaskAsyncTask == null || setSignTaskAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Uses the set-result slot; when a send or cancel is still running, nothing is
                // sent and no cancelled event is fired.
                WebService ws = new WebService(customer.mCustomerURL);

                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(username, password)) {
                    HashMap<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", username + ":" + password);
                    ws.setRequestHeaderPropertiesAndCustomQueryParams(headerMap, null);
                }

                setSignTaskAsyncTask = new ConfigChangeAwareCancelTaskResultAsyncTask(this,
                        ws,
                        retryCount,
                        token);
                setSignTaskAsyncTask.setListener(this);

                // Cleared so a scheduled retry of this cancel may run. lastRequestTime is not
                // updated here, so a cancel retry waits relative to the last get or set request.
                cancelTaskCancelled = false;
                setSignTaskAsyncTask.execute();

                SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(token);
            }
        }
    }

    /**
     * Counts down to zero: starting from a counter of 3, a failed request is resent with 2, then
     * 1, and the call with 0 shows a network error and finishes without sending. The error goes
     * through runOnUiThread because callers include timer and retry threads.
     */
    private boolean isRetryExhausted(int retryCount) {
        SIGNificantLog.w("checkForLastRetry = 0 => Show error: " + retryCount);
        if (retryCount <= 0) {
            // No more retries.
            SIGNificantLog.w("checkForLastRetry = 0 => Show error");

            runOnUiThread(() -> {
                // The token is not stored in this result.
                showErrorAndFinish(WebServiceResult.Network_Generic_Error.toString(), "", false);
            });
            return true;
        }

        return false;
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCount) {
        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "handleCancelTaskAsyncTaskResult");
        // A cancel answer restarts polling whether it succeeded or not; an unsuccessful one then
        // finishes with a cannot-cancel error. Errors with retrying off stop the timers and
        // finish; with retrying on, a canceling text is shown and the cancel is rescheduled.
        if (result != null) {
            try {
                if (result instanceof CancelTaskResult) {
                    CancelTaskResult cancelTaskResult = (CancelTaskResult) result;
                    startGetSignTaskTimer();
                    if (!cancelTaskResult.isSuccess()) // Canceling the task on server side wasn't successful.
                    {
                        showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
                    }
                    setSignTaskAsyncTask = null;
                } else if (result instanceof ErrorInfo &&
                        !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    stopAllTimers();
                    ErrorInfo errorInfo = (ErrorInfo) result;
                    SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Error result: " + errorInfo.getErrorID());
                    showErrorAndFinish(errorInfo.getErrorID(), errorInfo.getErrorMessage(), true);
                } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    stopAllTimers();
                    SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Unknown result form server");
                    showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo errorInfo = (ErrorInfo) result;
                        SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Retrying canceling because of error result: " + errorInfo.getErrorID());
                    }
                    boolean showBusyIndicator = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
                    showNotificationText(showBusyIndicator, getString(R.string.signonphone_dialog_text_canceling_task));

                    scheduleRetry(SOPWebserviceType.CancelTask, retryCount);
                }
            } catch (Exception e) {
                stopAllTimers();
                // Log the error and finish with an error result.
                SIGNificantLog.w(SOPCaptureSignature.class.getSimpleName(), "Error occuried, please try again: " + e);
                showErrorAndFinish(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
            }
        }
        setSignTaskAsyncTask = null;
    }
    // </editor-fold>

    /**
     * Toggles the header buttons; entering sign mode notifies the SDK listener.
     *
     * @param mode The current signature mode.
     */
    @Override
    protected void toggleHeaderButtons(boolean mode) {
        super.toggleHeaderButtons(mode);
        // Callers pass true for the waiting layout and false for the signing layout; only the
        // signing layout sets mCurrentlyInSignMode and fires onSignatureTaskWillBeDisplayed.
        if (!mode) {
            // Currently in sign mode.
            mCurrentlyInSignMode = true;
            SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(token);
        }
    }

    @Override
    protected boolean processCompletedSignature(boolean successTransactionCode) {
        // Runs the base checks first; a false result from them stops here without touching the
        // pad.
        if (!super.processCompletedSignature(successTransactionCode)) {
            return false;
        }

        // Needs at least one captured packet; an empty pad shows the please-sign toast and still
        // returns true.
        if (mSigView != null && mSigView.getSignaturePackets() != null && mSigView.getSignaturePackets().size() > 0) {
            // Check again if the sigview is visible. If we clicked fast, the
            // sigview could already have disapeared.
            if (mSigView.getVisibility() == View.INVISIBLE) {
                // An invisible pad means a previous tap already took this signature, so nothing is
                // sent twice.
                return true;
            }

            // Disable sign pad.
            stopSigView();
            // Only the token timer is stopped here; sendSetSignTaskResult stops both before
            // sending.
            stopIsTokenValidTimer();

            if (mDisconnectButton != null) {
                // Disconnect is blocked while the result is prepared and sent;
                // handleSetSignTaskResult re-enables it.
                mDisconnectButton.setClickable(false);
                setViewEnabled(mDisconnectButton, false);
            }

            // Now show spinner and disable UI.
            boolean showProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
            showNotificationText(showProgressBar, getString(R.string.signonphone_text_view_progress_signing_document));

            RectF signatureBoundingBoxRect = mSigView.getSignatureBoundingBoxRectF();
            RectF document2ScreenRect = new RectF();
            Matrix screen2DocMatrix = mSigView.getScreen2DocMatrix();
            // The bounding box is mapped with the screen-to-document matrix into
            // document2ScreenRect, which becomes the signature bounds sent to the server.
            screen2DocMatrix.mapRect(document2ScreenRect, signatureBoundingBoxRect);

            // For in-field positioning the bounds are clipped to the signing rectangle. Example: a
            // signing rectangle from left 100 to right 400 and mapped bounds from 80 to 420 give
            // bounds from 100 to 400; top and bottom are clipped the same way.
            if (mSigView.getSigPositioning() == SigPositioningType.withinfield) {
                if (document2ScreenRect.left < mSigView.getSignRectDoc().left) {
                    // clip left border to signrectdocs left border
                    document2ScreenRect.left = mSigView.getSignRectDoc().left;
                }
                if (document2ScreenRect.right > mSigView.getSignRectDoc().right) {
                    // clip right border to signrectdocs right border
                    document2ScreenRect.right = mSigView.getSignRectDoc().right;
                }
                if (document2ScreenRect.top < mSigView.getSignRectDoc().top) {
                    // clip top border to signrectdocs top border
                    document2ScreenRect.top = mSigView.getSignRectDoc().top;
                }
                if (document2ScreenRect.bottom > mSigView.getSignRectDoc().bottom) {
                    // clip bottom border to signrectdocs bottom border
                    document2ScreenRect.bottom = mSigView.getSignRectDoc().bottom;
                }
            }

            // Get data for the current signature and put it in the workstep.
            mSigView.StoreSignature2SignatureDataContainer(false);
            // The view's container now holds the strokes; encryption and image generation both
            // read mSignatureData.
            mSignatureData = mSigView.getSignatureDataContainer();

            // Encrypt the signature data.
            String encryptedSigData = encryptSignatureData();

            // Failed encryption finishes cancelled with the token and fixed error extras.
            if (encryptedSigData == null) {
                Intent intent = new Intent();
                intent.putExtra(INTENT_BUNDLE_TOKEN, token);
                intent.putExtra("intent_error_code", "Error");
                intent.putExtra("intent_error_message", "Encrypting signature failed");
                finishWithResult(RESULT_CANCELED, intent);
                return false;
            }

            // Generate signature image.
            String signatureImageBase64 = generateSignatureImage(signatureBoundingBoxRect);

            // The image is generated from the view's bounding box rather than from the mapped,
            // clipped rectangle; a null image, as after running out of memory, finishes cancelled
            // like a failed encryption.
            if (signatureImageBase64 == null) {
                Intent intent = new Intent();
                intent.putExtra(INTENT_BUNDLE_TOKEN, token);
                intent.putExtra("intent_error_code", "Error");
                intent.putExtra("intent_error_message", "Generating signature image failed");
                finishWithResult(RESULT_CANCELED, intent);
                return false;
            }

            // Get the device information.
            String sigDevice = null;
            // Device information is the signature device name followed by the SDK's additional
            // information, each empty when missing: a device named X with no additional text gives
            // X.
            if (mSignatureData != null && mSignatureData.getDeviceInfo() != null && mSignatureData.getDeviceInfo().Device != null)
                sigDevice = mSignatureData.getDeviceInfo().Device.toString();
            String additionalInfo = SdkEventListenerWrapper.sharedInstance().getAdditionalDeviceInformation();
            AdditionalInformationConfigValues additionalInformationConfigValues = new AdditionalInformationConfigValues();
            additionalInformationConfigValues.mDeviceInformation =
                    (sigDevice != null ? sigDevice : "") + (additionalInfo != null ? additionalInfo : "");

            // The enroll app returns the result to its caller instead of sending it to the server.
            if (AppContext.isEnrollApp()) {
                finishEnrollWithResult(encryptedSigData, signatureImageBase64, document2ScreenRect, additionalInformationConfigValues);
            } else {
                // Send setSignTaskResult to server.
                sendSetSignTaskResult(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)),
                        document2ScreenRect,
                        encryptedSigData,
                        signatureImageBase64,
                        additionalInformationConfigValues);
            }
        } else {
            runOnUiThread(() -> {
                SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "SOPCaptureSignature captureCompleteListener, leere mSignatureData, bzw. leere getSignatureData(), also keine signature da!");

                if (mPleaseSignFirstToast == null) {
                    mPleaseSignFirstToast = SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_message_no_signature_available), Toast.LENGTH_SHORT);
                }

                if (!mPleaseSignFirstToast.isShown()) {
                    mPleaseSignFirstToast.show();
                }
            });
        }
        return true;
    }

    private void finishEnrollWithResult(String encryptedSigData, String signatureImageBase64, RectF document2ScreenRect, AdditionalInformationConfigValues additionalInformationConfigValues) {
        // Builds the same JSON that the client-mode send uses, with a null token argument, puts it
        // into the EnrollCaptureSignatureResult extra and finishes with RESULT_OK.
        String setSignatureResultPackage = SOPJsonBuilder.setSignTaskResultWithToken(null, creationTicks, encryptedSigData, signatureImageBase64, document2ScreenRect, additionalInformationConfigValues);
        Intent intent = new Intent();
        intent.putExtra("EnrollCaptureSignatureResult", setSignatureResultPackage);
        finishWithResult(RESULT_OK, intent);
        // Cleared after finishing so late answers are handled as if paused.
        resumed = false;
    }

    private void showSigningTaskFromResult(GetSignTaskResult handoverResult) {
        // Everything runs on the UI thread and only when the signature view exists; the task's
        // fields are copied into the activity so encryption and later token checks use them.
        runOnUiThread(() -> {
            // Set up the signature view for the new task
            if (mSigView != null) {
                // The base64 background image is decoded and handed to FileHandler with the token;
                // the returned path becomes the view background.
                mSigView.setBackgroundImagePath(FileHandler.generateSignOnPhoneSigViewBackgroundImage(token, Base64.decode(handoverResult.getSigningBackgroundImage())));
                // Areas arrive as x, y, width, height from the upper left and become left, top,
                // right, bottom. Example: 50, 600, 300, 100 gives (50, 600, 350, 700).
                mSigView.setSignRectDoc(new RectF(
                        handoverResult.getSigningAreaInPixelsFromUpperLeft().get(0),
                        handoverResult.getSigningAreaInPixelsFromUpperLeft().get(1),
                        handoverResult.getSigningAreaInPixelsFromUpperLeft().get(0) + handoverResult.getSigningAreaInPixelsFromUpperLeft().get(2),
                        handoverResult.getSigningAreaInPixelsFromUpperLeft().get(1) + handoverResult.getSigningAreaInPixelsFromUpperLeft().get(3)
                ));
                mSigView.setSigPositioning(handoverResult.getSignaturePositioning());
                // The document area overrides the sign boundary only when its list is not empty.
                if (!handoverResult.getDocumentAreaInPixelsFromUpperLeft().isEmpty()) {
                    mSigView.setSignBoundaryOverride(new RectF(
                            handoverResult.getDocumentAreaInPixelsFromUpperLeft().get(0),
                            handoverResult.getDocumentAreaInPixelsFromUpperLeft().get(1),
                            handoverResult.getDocumentAreaInPixelsFromUpperLeft().get(0) + handoverResult.getDocumentAreaInPixelsFromUpperLeft().get(2),
                            handoverResult.getDocumentAreaInPixelsFromUpperLeft().get(1) + handoverResult.getDocumentAreaInPixelsFromUpperLeft().get(3)
                    ));
                }
                boolean showSignatureBackgroundAsFullscreen = handoverResult.getShowSignatureBackgroundAsFullscreen();
                mSigView.setShowSignatureBackgroundAsFullScreen(showSignatureBackgroundAsFullscreen);
                // A fullscreen background turns off the sliding signature field, and a
                // non-fullscreen one turns it on.
                mSigView.setSlideUpSignatureField(!showSignatureBackgroundAsFullscreen);

                // Binding and certificate are used by encryptSignatureData when this task is
                // signed.
                mBindingXML = handoverResult.getBindingXml();
                mBioEncryptCertificate = handoverResult.getBiometricEncryptionCertificate();

                mTexts = handoverResult.getTexts();

                // A missing FieldDescription text clears the description with an empty string.
                String fieldDescription = mTexts != null && mTexts.containsKey("FieldDescription") ?
                        mTexts.get("FieldDescription") : "";

                applyFieldDescriptorChanges(fieldDescription);

                mIsLicensed = handoverResult.isLicensed();

                // Set the newly arrived creation ticks.
                creationTicks = handoverResult.getCreationTicks();

                // The new creation ticks stored above let token checks spot a replaced task; the
                // pad is then reset for the new task.
                mSigView.reset();
                hideNotificationText();

                mSigView.setShowWatermark(!mIsLicensed);

                // Enable sign pad.
                mSigView.setVisibility(View.VISIBLE);
                mSigView.setEnabled(true);
                if (mSignModeIndicator != null) {
                    mSignModeIndicator.setVisibility(View.VISIBLE);
                }

                // Change the UI to signing mode.
                toggleHeaderButtons(false);
                mCurrentlyInSignMode = true;
                // No signature is available until the user draws on the new pad.
                setSignatureAvailable(false);

                // Show the sigview.
                SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(token);
            }
        });
    }

    /**
     * Schedules a retry. The retry waits until the network timeout has passed
     * since the last request was sent.
     *
     * @param type The command.
     * @param noOfExecutions The retry number.
     */
    private void scheduleRetry(final SOPWebserviceType type, final int noOfExecutions) {
        // Reset the asynctask.
        setSignTaskAsyncTask = null;

        // Calculate the wait time because of the timeout-waiting.
        final long currentTicks = System.currentTimeMillis();
        // Waits out the rest of the timeout: with a 15000 ms timeout, a request sent at 100000 and
        // a retry scheduled at 104000 give 11000 ms; a zero or negative value means no wait.
        final long msDifference = (lastRequestTime + timeoutMs) - currentTicks;

        // The set-result slot was cleared above for every command type, including getSignTask
        // retries. Sleeping on a new thread keeps the caller's thread free; an interrupt only cuts
        // the wait short.
        Thread retryThread = new Thread(() -> {
            // Wait according to the wait time.
            if (msDifference > 0) {
                try {
                    Thread.sleep(msDifference);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Check which command should be executed.
            switch (type) {
                case GetSignTask: {
                    // Each resend is skipped when its cancelled flag was set during the wait, and
                    // uses the saved request parameters with the counter lowered by one.
                    if (!getSignTaskCancelled) {
                        sendGetSignTask(noOfExecutions - 1, returnDescription, isTokenValidRequest);
                    }
                    break;
                }
                case SetSignTask: {
                    if (!setSignTaskCancelled) {
                        sendSetSignTaskResult(noOfExecutions - 1, signatureBounds, signatureText, signatureImage, additionalInfo);
                    }
                    break;
                }
                case CancelTask: {
                    if (!cancelTaskCancelled) {
                        sendCancelTask(noOfExecutions - 1);
                    }
                    break;
                }
            }

        });

        // Starts the retry in own thread.
        retryThread.start();
    }

    /**
     * Disconnects and finishes the current activity with an error result -
     * thus returning to the calling application.
     *
     * @param errorCode A string representation of the error code.
     * @param errorMessage The error message.
     * @param storeToken Whether the token is put into the result.
     */
    private void showErrorAndFinish(String errorCode, String errorMessage, boolean storeToken) {
        // Disconnects the socket link on a background thread, then finishes cancelled with the
        // error code and message; the token extra is null unless storeToken is set.
        stopAllTimers();

        Thread disconnectThread = new Thread(() -> {
            if (mCommunication != null) {
                mCommunication.disconnect();
            }
        });

        disconnectThread.start();

        final Intent retIntent = new Intent();
        retIntent.putExtra(INTENT_BUNDLE_TOKEN, storeToken ? token : null);
        retIntent.putExtra("intent_error_code", errorCode);
        retIntent.putExtra("intent_error_message", errorMessage);
        finishWithResult(RESULT_CANCELED, retIntent);
    }

    /**
     * Only stops the timers; the activity stays open.
     */
    public void closeSignatureView() {
        stopAllTimers();
    }

    // <editor-fold defaultstate="collapsed" desc="OnDisconnect">
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Connected mode is recorded as whether the disconnect button is present and enabled;
        // onCreate reads it back and stops the signature view when it is true.
        outState.putBoolean(CONNECTED_MODE_KEY, mDisconnectButton != null && mDisconnectButton.isEnabled());
        outState.putSerializable(CURRENT_CUSTOMER_KEY, customer);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        SIGNificantLog.d(SOPCaptureSignature.class.getSimpleName(), "SOPCaptureSignature, onRetainNonConfigurationInstance");
        // The cast requires the base class to return a HashMap; both entries use the saved-state
        // keys, so onCreate reads either source the same way.
        HashMap<String, Object> data = (HashMap<String, Object>) super.onRetainNonConfigurationInstance();
        data.put(CONNECTED_MODE_KEY, mDisconnectButton != null && mDisconnectButton.isEnabled());
        data.put(CURRENT_CUSTOMER_KEY, customer);

        return data;
    }

    /**
     * When paused, the timers are stopped and the activity finishes with a
     * disconnect request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The enroll app keeps running across pauses; other apps end the session on every pause
        // and tell the caller to disconnect.
        if (!AppContext.isEnrollApp()) {
            stopAllTimers();
            finishWithDisconnect();
            resumed = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Result handlers act on answers only while this is true.
        resumed = true;
    }


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Disconnect stuff">
    /**
     * Finishes the current activity including a disconnect. The calling
     * activity will be notified by the "intent_bundle_do_disconnect" extra,
     * so the disconnect can be executed there as well.
     */
    private void finishWithDisconnect() {
        Intent returnIntent = new Intent();
        // The caller reads this extra to disconnect as well; the token goes back with it.
        returnIntent.putExtra("intent_bundle_do_disconnect", true);
        returnIntent.putExtra(INTENT_BUNDLE_TOKEN, token);
        finishWithResult(RESULT_CANCELED, returnIntent); // Tell the parent activity we're disconnecting.
    }

    public void onDisconnectClicked() {

        // Set first so no timer can be restarted by a late answer; then every pending retry is
        // blocked before the activity finishes.
        disconnectRequested = true;
        stopAllTimers();

        setSignatureAvailable(false);
        // Abort all possible transactions.
        setSignTaskCancelled = true;
        getSignTaskCancelled = true;
        cancelTaskCancelled = true;

        finishWithDisconnect();
    }

    // </editor-fold>

    @Override
    public void onBackPressed() {
        // Back is treated as a failed view followed by a disconnect; super.onBackPressed is not
        // called, so the default back handling does not run.
        SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult("onBackPressed");
        onDisconnectClicked();
    }

    //<editor-fold defaultstate="collapsed" desc="Empty event handlers">
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
    }

    /**
     * These listener callbacks belong to other web service tasks and do nothing here.
     */
    public void handleLoadMappingLogoAsyncTaskResult(byte[] imageArray) {
    }

    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
    }

    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction
            taskAction) {
    }

    public void handleAsyncTaskResult(WebServiceResult wsResult, WorkstepDocument document) {
    }

    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
    }

    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult cresult) {
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult cresult) {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult cresult) {
    }

    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult cresult, String transactionCode) {
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult cresult) {
    }

    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
    }

    public void handleLoadBulkloadingXMLAsyncTaskResult(String resultXML) {
    }

    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int noOfExecutions) {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int noOfExecutions) {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult cresult) {
    }

    /**
     * Progress reports from tasks are ignored.
     */
    @Override
    public void handleTaskProgress(String taskName, int percentage) {
    }
    //</editor-fold>

}
