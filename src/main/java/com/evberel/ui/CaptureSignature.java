/*
 * Runs a single signature capture and hands the signature back to the calling activity as an
 * Intent result. onCreate reads the DPI, the bio-verification flag and the rect and workstep ids
 * from the extras. After a configuration change, ids from the retained map take precedence.
 * onResume chooses touch, pen or Bluetooth pen mode and, when Bluetooth is on, creates the pen
 * library that takes over the sign view's touch listener. When a signature is completed,
 * processCompletedSignature packs the signature data, colors, matrix and rectangles into an
 * Intent, then finishes at once, shows a free-workstep dialog whose OK button finishes, or
 * broadcasts the intent for bio verification and waits for bioVerificationReceiver.
 */
package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.android.library.RenreriaLibrary;
import com.renreria.android.library.RenreriaLibraryEventCallback;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.RenreriaFiltering;
import com.evberel.enums.RenreriaHandedness;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.HashMap;

/**
 * Activity that captures one signature and returns it to the caller through the activity result.
 * It routes Renreria Bluetooth pen input to the sign view and can hand the result to bio verification
 * over a local broadcast.
 */
public class CaptureSignature extends AbstractNamirialSigningActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Extra keys the caller sets: a boolean for bio verification, a float DPI, and the rect and
     * workstep ids; onCreate reads all four.
     */
    public static final String BUNDLE_BIO_VERIFICATION = "BioVerification";
    public static final String BUNDLE_DPI = "DPI";
    public static final String BUNDLE_AKT_RECT_ID = "bundle_aktRectId";
    public static final String BUNDLE_AKT_WORKSTEP_ID = "bundle_aktWorkstepId";
    /**
     * Keys in the map that onRetainNonConfigurationInstance keeps across configuration changes and
     * onCreate reads back.
     */
    private static final String lastAktRectIdKey = "last_aktRectId";
    private static final String lastAktWorkstepIdKey = "last_aktWorkstepId";
    /**
     * Keys inside dialog argument Bundles, shared by showErrorDialog, processCompletedSignature
     * and the two dialog methods; a mismatch leaves the dialog reading a default value.
     */
    private static final String errorMessageKey = "ErrorMessage";
    private static final String freeWorkstepSignsLeftKey = "freeWorkstepSignsLeft";
    private static final String freeWorkstepSignsNextDateKey = "freeWorkstepSignsNextDate";
    private static final String freeWorkstepSignKey = "freeWorkstepSign";
    private static final String intentBundleKeyName = "intentBundleKey";

    /**
     * Result extras: exactly one of these two is set, either the container itself when it is small
     * enough or the path of the file it was saved to.
     */
    public static final String INTENT_BUNDLE_SignatureDataContainer = "com.evberel.signature.SignatureDataContainer";
    public static final String INTENT_BUNDLE_SignatureDataContainerPath = "com.evberel.signature.SignatureDataContainerPath";
    /**
     * Local broadcast action and extras of the bio-verification exchange; the same action is used
     * both to send the request and to receive the answer.
     */
    public static final String INTENT_BIO_VERIFICATION_ACTION = "bio-verification";
    public static final String INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY = "status";
    public static final String INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY = "internalErrorCode";
    public static final String INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR = "unlocalizedError";
    /**
     * Status values carried under the status extra. The receiver finishes on OK, shows an error
     * dialog for the three numeric error statuses and cancels on OTHER_ERROR; REQUEST is the value
     * this activity sends.
     */
    public static final int BIO_VERIFICATION_OK = 2;
    public static final int BIO_VERIFICATION_REQUEST = 1;
    public static final int BIO_VERIFICATION_OTHER_ERROR = 3;
    public static final int BIO_VERIFICATION_ERROR = 12864;
    public static final String BIO_VERIFICATION_ERROR_CODE = "ERROR_12864";
    public static final int BIO_VERIFICATION_DECRYPT_ERROR = 13409;
    public static final String BIO_VERIFICATION_DECRYPT_ERROR_CODE = "ERROR_13409";
    public static final int BIO_VERIFICATION_USER_SUSPENDED_ERROR = 13407;
    public static final String BIO_VERIFICATION_USER_SUSPENDED_ERROR_CODE = "ERROR_13407";
    /**
     * Dialog ids passed to showDialog and switched on in internalCreateDialog and
     * internalPrepareDialog, so each must stay distinct.
     */
    public static final int DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT = 8;
    public static final int DIALOG_FREE_WORSTEP_SIGNS_LEFT = 7;
    public static final int DIALOG_BIO_DECRYPT_ERROR = 6;
    public static final int DIALOG_BIO_USER_SUSPENDED_ERROR = 5;
    public static final int DIALOG_BIO_VERIFICATION_ERROR = 4;
    public static final int DIALOG_BIO_PROGRESS = 3;
    public static final int DIALOG_ENABLE_LOCATION = 9;
    protected final static int DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN = 1;

    /**
     * Further result extras filled in processCompletedSignature: colors, the two ids, the 3x3
     * screen-to-document matrix, and the signature and sign-area rectangles as four separate
     * floats each.
     */
    public static final String INTENT_BUNDLE_SignatureColors = "com.evberel.signature.SignatureColors";
    public static final String INTENT_BUNDLE_SignatureThicknesses = "com.evberel.signature.Thicknesses";
    public static final String INTENT_BUNDLE_AktRectId = "com.evberel.signature.ibundle_aktRectId";
    public static final String INTENT_BUNDLE_AktWorkstepId = "com.evberel.signature.ibundle_aktWorkstepId";
    public static final String INTENT_BUNDLE_Screen2DocMatrix = "com.evberel.signature.Screen2DocMatrix";
    public static final String INTENT_BUNDLE_SignatureBoundingBoxLeft = "com.evberel.signature.SignatureBoundingBoxLeft";
    public static final String INTENT_BUNDLE_SignatureBoundingBoxTop = "com.evberel.signature.SignatureBoundingBoxTop";
    public static final String INTENT_BUNDLE_SignatureBoundingBoxRight = "com.evberel.signature.SignatureBoundingBoxRight";
    public static final String INTENT_BUNDLE_SignatureBoundingBoxBottom = "com.evberel.signature.SignatureBoundingBoxBottom";
    public static final String INTENT_BUNDLE_SignAreaDocLeft = "com.evberel.signature.SignAreaDocLeft";
    public static final String INTENT_BUNDLE_SignAreaDocTop = "com.evberel.signature.SignAreaDocTop";
    public static final String INTENT_BUNDLE_SignAreaDocRight = "com.evberel.signature.SignAreaDocRight";
    public static final String INTENT_BUNDLE_SignAreaDocBottom = "com.evberel.signature.SignAreaDocBottom";

    /**
     * Created lazily in onResume, only when the pen preference is on and Bluetooth is enabled,
     * then reused; it stays null otherwise, and every lifecycle call checks for that.
     */
    RenreriaLibrary renreriaLibrary;
    /**
     * Right-handed from onCreate, recomputed on each resume and then inverted by toggleHandedness
     * once the library exists.
     */
    private RenreriaHandedness handedness;
    /**
     * Ids of the current rect and workstep, taken from the extras or the retained map. They are
     * echoed into the result and used for skip-button visibility and the free-workstep check.
     */
    private String aktRectId;
    private String aktWorkstepId;
    /**
     * Set when DIALOG_BIO_PROGRESS is created and dismissed when the bio answer arrives.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected boolean isSigningOnlyAllowedInLandscape() {
        return AppContext.mResources.getBoolean(R.bool.pref_default_CaptureSignatue_only_landscape);
    }

    @Override
    protected boolean isMovingSignatureViewAllowed() {
        return FeatureDetector.hasTabletDisplay();
    }

    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        return AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
    }

    @Override
    protected boolean isAllowedToShowAcceptButtonForTooShortSignature() {
        // Inverts the resource: a true hide flag means the accept button is not shown for a
        // too-short signature.
        return !AppContext.mResources.getBoolean(R.bool.pref_default_sig_too_short_hide_acceptButton);
    }

    @Override
    protected boolean isAllowedToShowCancelButtonForTooShortSignature() {
        return true;
    }

    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu pm_PopupMenu) {
    }

    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem in_Item) {
        return false;
    }

    @Override
    protected void onCancelSignatureClicked() {
        // The button is disabled first so a second tap cannot start another finish.
        // finishWithResult also clears the view, because the code is RESULT_CANCELED.
        setViewEnabled(mCancelButton, false);
        setSignatureAvailable(false);
        finishWithResult(RESULT_CANCELED, new Intent());
    }

    @Override
    protected void onRetrySignatureClicked() {
        // nothing special to do
    }

    @Override
    protected void onDisconnectSignatureClicked() {
        // do nothing!
    }

    @Override
    protected void onSkipSignatureClicked() {
        // Same order of steps as cancel, but code 2 is not RESULT_CANCELED, so finishWithResult
        // leaves the drawn strokes on the view.
        setViewEnabled(mSkipButton, false);
        setSignatureAvailable(false);
        // result code 2: signing skipped
        finishWithResult(2, new Intent());
    }

    /**
     * Dismisses the bio progress dialog and clears any drawn signature before deciding whether to
     * show anything. A non-negative resource is used as a string resource id; otherwise the given
     * message is shown, and a null or empty message returns with no dialog. Example: an answer
     * without an error-code extra gives resource -1, so the unlocalized message is used.
     */
    private void showErrorDialog(int resource, String message, int dialogID) {
        progressDialog.dismiss();
        if (mSigView != null) {
            mSigView.clear();
            setSignatureAvailable(false);
        }
        Bundle args = new Bundle();
        if (resource >= 0) {
            args.putString(errorMessageKey, getString(resource));
        } else {
            if (message == null || TextUtils.isEmpty(message)) {
                return;
            }
            args.putString(errorMessageKey, message);
        }
        showDialog(dialogID, args);
    }

    private void finishWithResult(int iResultCode, Intent intent) {
        // Only a cancel clears the strokes; OK and the other codes finish with the view as drawn.
        if (iResultCode == Activity.RESULT_CANCELED) {
            if (mSigView != null) {
                mSigView.clear();
            }
        }

        // A null intent becomes an empty one, so setResult always receives an Intent.
        if (intent == null) {
            intent = new Intent();
        }

        setResult(iResultCode, intent);

        SIGNificantLog.d("CaptureSignature, finishWithResult, calling finish, leaving CaptureSignature!");
        finish();

    }

    /**
     * Receives events from the pen library, which is built with this callback in
     * initRenreriaLibrary.
     */
    public RenreriaLibraryEventCallback mRenreriaLibraryCallback = new RenreriaLibraryEventCallback() {
        /**
         * Called when a renreria pen is used; forwards the event to the signature view.
         * @param event The MotionEvent
         */
        public void onTouchEvent(MotionEvent event) {
            if (event == null) {
                SIGNificantLog.w("Significant", "event is null");
            }
            // The event goes to the sign view even when it is null; only a warning is logged.
            View view = mSigView;
            if (view != null) {
                //Es kommen hier auch fingeraufsetzpunkte an, obwohl bluetooth stift erkannt wurde,
                //deswegen einfach an standard ihren lauf lassen
                view.onTouchEvent(event);
            }
        }

        /**
         * Callback if battery level is received.
         */
        public void onRenreriaBatteryLevel(final int batteryLevel) {
            SIGNificantLog.d("Battery Level " + batteryLevel);
            // Negative levels produce no toast; a valid level is toasted through runOnUiThread of
            // the current activity.
            if (batteryLevel >= 0) {
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    CharSequence text = "Battery Level: " + Integer.toString(batteryLevel);
                    int duration = Toast.LENGTH_LONG;

                    SIGNificantToast.makeText(AppContext.mCurrentActivity, text.toString(), duration).show();
                });
            }
        }

        /**
         * Handle the button that may be in the event
         * @param event The event which has the button information
         */
        @SuppressLint("NewApi")
        public void onHoverEvent(MotionEvent event) {
            // Only a button state exactly equal to BUTTON_PRIMARY, with no other button bits set,
            // counts. It shows the ready-to-sign toast and switches the signature mode to
            // Bluetooth.
            if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                SIGNificantLog.d("CaptureSignature, mRenreriaLibraryCallback, onHoverEvent, button: " + event.getButtonState());
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        SIGNificantToast.makeText(AppContext.mContext, CaptureSignature.this.getString(R.string.toast_renreria_pen_ready_to_sign), Toast.LENGTH_SHORT).show();
                    }
                });
                // The mode switch happens after the toast is posted, not inside the posted
                // Runnable.
                setNewSignatureMode(SignatureModes.SignatureMode_Bluetooth);
            }
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle icicle) {
        SIGNificantLog.d("CaptureSignature, onCreate");
        super.onCreate(icicle);

        // Registered here and unregistered in onDestroy, so bio answers are received for the whole
        // lifetime of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(bioVerificationReceiver, new IntentFilter(INTENT_BIO_VERIFICATION_ACTION));
        // handedness has to be set before renreria initialization!
        handedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;

        // A missing DPI extra yields 0 from getFloat, which the check below replaces with the
        // preference default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (mSigView != null) {
                mSigView.setDPI(extras.getFloat(BUNDLE_DPI));
            }
            // getBoolean gives false when the extra is missing, so by default the result is
            // returned without bio verification.
            mIsBioVerificationNeeded = extras.getBoolean(BUNDLE_BIO_VERIFICATION);
            aktRectId = extras.getString(BUNDLE_AKT_RECT_ID);
            aktWorkstepId = extras.getString(BUNDLE_AKT_WORKSTEP_ID);
        }

        if (mSigView != null) {
            // Example: no DPI extra gives 0.0, so the resolution preference string, or its
            // resource default, is parsed and used instead.
            if (mSigView.getDPI() <= 0.0f) {
                //set standard dpi
                mSigView.setDPI(Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_gfx_resolution), getResources().getString(R.string.pref_default_gfx_resolution))).floatValue());
            }
            SIGNificantLog.d("CaptureSignature onCreate, DPI: " + mSigView.getDPI());
            SIGNificantLog.d("CaptureSignature onCreate, mView.mSigPositioning: " + mSigView.getSigPositioning());
        }

        // get activity state before orientation changed
        HashMap<String, Object> state = (HashMap<String, Object>) getLastNonConfigurationInstance();

        // The retained map exists only after a configuration change; its ids then replace those
        // from the extras.
        if (state != null) {
            // determine last rectId
            aktRectId = (String) state.get(lastAktRectIdKey);
            aktWorkstepId = (String) state.get(lastAktWorkstepIdKey);
        }

        //ueberspringen button
        if (mSkipButton != null) {
            // Visibility depends on the current rect id, so it is set only after the retained ids
            // are applied.
            mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(aktRectId));
        }

        // Permissions are requested only on a fresh start, not after a rotation or a restore from
        // saved state. Location is asked for only by client or standalone apps whose license type
        // is one of the four in-app not-paid types.
        if (icicle == null && state == null) {
            boolean ask4Location = false;
            if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                LicenseCombinationHandler.LicenseCombinationType licenseCombinationType = LicenseCombinationHandler.sharedInstance().getLicenseType();
                if (licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED
                        || licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED
                        || licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN
                        || licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.STANDALONE_INAPP_NOT_PAID) {
                    ask4Location = true;
                }
            }
            LocationHandler.handleLocationAndStoragePermissions(ask4Location, true);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with LocationHandler.onStop in onStop.
        LocationHandler.startLocationUpdates();
    }

    @Override
    protected void onResume() {

        super.onResume();

        LocationHandler.onResume();
        boolean tabletFlag;

        // A diagonal above MIN_STYLUSMODE_SCREENDIAGONAL marks a tablet, which is the only case in
        // which left-handedness can be chosen below.
        float diagonal = Calculate.CalcScreenDiagonal(getResources());
        SIGNificantLog.d("bildschirmdiagonale: " + diagonal);

        if (diagonal > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
            tabletFlag = true;
        } else {
            tabletFlag = false;
        }

        boolean renreriaPenSupportAllowedAndEnabled = PenDeviceDetector.isRenreriaPenEnabledInPrefs();
        if (renreriaPenSupportAllowedAndEnabled) {

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // With Bluetooth on, the library is created once and is then resumed and rebound to
            // the current sign view on every resume.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                // Create instances of objects
                if (renreriaLibrary == null) {
                    // The library is created with the handedness held at this point, which is the
                    // value from onCreate or from the previous resume, not the one computed below.
                    initRenreriaLibrary();
                }

                //Resume the renreriaLibrary
                renreriaLibrary.onResume();

                renreriaLibrary.setView(mSigView);

            } else {
                // kein bluetooth

                // the "no bluetooth" hint is only shown when finger signing is allowed
                boolean finger_signing_allowed = AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign);
                // When finger signing is not allowed, the flag stays true even though Bluetooth is
                // off, so an active pen still selects Bluetooth mode below.
                if (finger_signing_allowed) {
                    SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_renreria_pen_support_but_no_bluetooth), Toast.LENGTH_LONG).show();

                    renreriaPenSupportAllowedAndEnabled = false;
                }
            }
        }

        // Left-handed only when the display counts as a tablet and the preference is anything
        // other than right, compared ignoring case. Example: a phone with the preference set to
        // left stays right-handed.
        if (tabletFlag &&
                !(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_rightlefthanded),
                        getResources().getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase("right"))) {
            handedness = RenreriaHandedness.RENRERIA_LEFTHANDED;
        } else {
            handedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;
        }
        // When the Renreria library exists, this inverts the value just chosen and passes the
        // inverted value to the library. Without the library, handedness keeps the value set
        // above.
        toggleHandedness();

        if (PenDeviceDetector.isAnyPenActiveAndSupported()) {
            // Bluetooth mode is used only when the Renreria preference is on and Bluetooth did not
            // reset the flag above. Otherwise an active pen gets Pen mode.
            setNewSignatureMode(renreriaPenSupportAllowedAndEnabled ? SignatureModes.SignatureMode_Bluetooth : SignatureModes.SignatureMode_Pen);
        } else {
            // deactivate pen usage
            setNewSignatureMode(SignatureModes.SignatureMode_Touch);

            PenDeviceDetector.penDeleted();
        }
        showSignModeToastMessage();

        if (mSigView != null) {
            mSigView.initializePenSettings(false);
            mSigView.setupPenHint();
        }
    }


    @Override
    protected void onPause() {
        // The library is paused after the superclass, and only if it was created.
        super.onPause();

        //Pause the renreriaLibrary
        if (renreriaLibrary != null) {
            renreriaLibrary.onPause();
        }

        LocationHandler.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Stop the renreriaLibrary
        if (renreriaLibrary != null) {
            renreriaLibrary.onStop();
        }

        LocationHandler.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops any further bio answers from reaching the receiver during
        // teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bioVerificationReceiver);
        super.onDestroy();

        //Destroy the renreriaLibrary
        if (renreriaLibrary != null) {
            renreriaLibrary.onDestroy();
        }
    }

    //for the renreria devices
    private void initRenreriaLibrary() {
        SIGNificantLog.d("CaptureSignature, initRenreriaLibrary.");
        Configuration mConfig = getResources().getConfiguration();
        Display display = getWindowManager().getDefaultDisplay();
        Context context = getBaseContext();

        //Create wacomlibrary object
        this.renreriaLibrary = new RenreriaLibrary(
                RenreriaFiltering.RENRERIA_FILTERING_LEVEL_PEN_TOOL_ONLY_INCLUDE_HISTORICAL_EVENTS.getValue(),
                mRenreriaLibraryCallback,
                display,
                mConfig,
                context,
                (handedness == null ? RenreriaHandedness.RENRERIA_UNKNOWN_HANDEDNESS : handedness).getValue(),
                mSigView);

        // Without a sign view the library still exists but receives no touches, because the
        // listener below cannot be set.
        if (mSigView == null) {
            SIGNificantLog.w("Significant", "View is null");
            return;
        }

        //Set the onTouchListener which routes the touch events to the renreriaLibrary
        mSigView.setOnTouchListener(renreriaLibrary);
    }

    /**
     * Called once per resume after handedness is recomputed from scratch, so the inversion is
     * applied to a fresh value each time rather than accumulating.
     */
    private void toggleHandedness() {
        // This does nothing until initRenreriaLibrary has run.
        if (this.renreriaLibrary != null) {
            this.handedness = this.handedness == RenreriaHandedness.RENRERIA_RIGHTHANDED ? RenreriaHandedness.RENRERIA_LEFTHANDED : RenreriaHandedness.RENRERIA_RIGHTHANDED;
            this.renreriaLibrary.setHandedness(this.handedness.getValue());
        }
    }

    /**
     * Marks the intent as a request and sends it locally. The receiver registered in onCreate
     * listens for the same action, so it also gets this request; status 1 matches none of its
     * branches and is ignored.
     */
    private void sendBioVerificationBroadcast(Intent intent) {
        intent.setAction(INTENT_BIO_VERIFICATION_ACTION);
        intent.putExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, BIO_VERIFICATION_REQUEST);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    protected boolean processCompletedSignature(boolean willBeRefreshed) {
        // If the superclass rejects the completion, nothing is packed and false is returned.
        if (!super.processCompletedSignature(willBeRefreshed)) return false;

        Intent intent = new Intent();

        WorkstepCounter workstepCounter = WorkstepCounter.sharedInstance();
        // The free-counter check for the current workstep drives both the signed-with decision and
        // which free-signing dialog, if any, is shown below.
        WorkstepFreeCounterlistCheckResult workstepCounterlistCheckResult = workstepCounter.check4Workstep2BAdded2FreeCounterList(aktWorkstepId);

        boolean freeSigningAvailable = WorkstepCounter.isFreeSigningAvailable(workstepCounterlistCheckResult);
        int freeWorkstepSignsLeft = workstepCounter.getFreeWorkstepsLeft();

        ShowSignedWithResult showSignedWithResult = SignHandler.getShowSignedWithResult(freeSigningAvailable);

        // Positive means the signs-left dialog, zero means the no-free-signs dialog, and negative
        // means finishing at once, as the branches at the end show.
        int iFreeSigningDialogToBeShown = WorkstepCounter.showFreeWorkstepsLeftDialog(workstepCounterlistCheckResult,
                showSignedWithResult, freeWorkstepSignsLeft);

        // The next reset date is formatted once and passed as text to whichever free-signing
        // dialog is shown.
        String freeWorkstepSignsNextDateString = workstepCounter.getNextNewCounterDate().toLocaleString();

        boolean showSignedWith = WorkstepCounter.showSignedWith(showSignedWithResult);

        boolean showDateLocation = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_show_date_location_signature), getResources().getBoolean(R.bool.pref_default_show_date_location_signature));

        RectF sigBoundingBoxRectF = mSigView.getSignatureBoundingBoxRectF();

        // Grows the signature box to its union with the last sign rectangle. Example: a box with
        // left 120 and right 400, and a sign rectangle with left 100 and right 380, give left 100
        // and right 400.
        if (showDateLocation || showSignedWith) {
            RectF signRectScreenLast = mSigView.getSignRectScreenLast();
            // if #signedwith or signinfo info or name will go below signature adopt bounding box
            sigBoundingBoxRectF.left = Math.min(sigBoundingBoxRectF.left, signRectScreenLast.left);
            sigBoundingBoxRectF.right = Math.max(sigBoundingBoxRectF.right, signRectScreenLast.right);
            sigBoundingBoxRectF.top = Math.min(sigBoundingBoxRectF.top, signRectScreenLast.top);
            sigBoundingBoxRectF.bottom = Math.max(sigBoundingBoxRectF.bottom, signRectScreenLast.bottom);
        }

        // The container is stored first so that getSignatureDataContainer below returns the
        // finished data; the argument comes from a debug preference.
        mSigView.StoreSignature2SignatureDataContainer(AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_debug_savesigdatacontainer), getResources().getBoolean(R.bool.pref_default_savesigdatacontainer)));
        mSignatureData = mSigView.getSignatureDataContainer();


        int iMaxIntentBundleDataPackets = AppContext.mResources.getInteger(R.integer.pref_default_max_packets_4_bundle);

        // Containers with more packets than the configured maximum go to a file instead of the
        // extras, which keeps the result Intent small. Example: with a maximum of 1000, 1200
        // packets go to the file, while 800 go straight into the extras.
        if (mSignatureData.getSignatureData().length > iMaxIntentBundleDataPackets) {
            // The path is fixed and reused, so any earlier file is deleted before saving.
            String filePath = getFilesDir().toString() + "/sdc";
            File fileSDC = new File(filePath);
            if (fileSDC.exists()) {
                fileSDC.delete();
            }

            SIGNificantLog.d("CaptureSignature captureCompleteListener, packetanz: " + mSignatureData.getSignatureData().length + " zu gro\u00df, speichere in file ");
            mSignatureData.save2File(filePath);

            intent.putExtra(INTENT_BUNDLE_SignatureDataContainerPath, filePath);
        } else {
            SIGNificantLog.d("CaptureSignature captureCompleteListener, packetanz: " + mSignatureData.getSignatureData().length + " klein genug, \u00fcbergebe direkt!");
            intent.putExtra(INTENT_BUNDLE_SignatureDataContainer, (Parcelable) mSignatureData);
        }

        // use int values to recreate colorscheme on result activity outside
        intent.putExtra(INTENT_BUNDLE_SignatureColors, mSigView.getSignatureColorsWithIntArray());

        // get 3x3 screen2doc matrix from sigview
        float[] matrixValues = new float[9];
        // access matrix elements
        mSigView.getScreen2DocMatrix().getValues(matrixValues);

        intent.putExtra(INTENT_BUNDLE_AktRectId, aktRectId);
        intent.putExtra(INTENT_BUNDLE_AktWorkstepId, aktWorkstepId);
        // getValues fills the nine floats in row-major order, and a reader must use the same order
        // to rebuild the Matrix.
        intent.putExtra(INTENT_BUNDLE_Screen2DocMatrix, matrixValues);
        intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxLeft, sigBoundingBoxRectF.left);
        intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxTop, sigBoundingBoxRectF.top);
        intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxRight, sigBoundingBoxRectF.right);
        intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxBottom, sigBoundingBoxRectF.bottom);

        intent.putExtra(INTENT_BUNDLE_SignAreaDocLeft, mSigView.getSignAreaDoc().left);
        intent.putExtra(INTENT_BUNDLE_SignAreaDocTop, mSigView.getSignAreaDoc().top);
        intent.putExtra(INTENT_BUNDLE_SignAreaDocRight, mSigView.getSignAreaDoc().right);
        intent.putExtra(INTENT_BUNDLE_SignAreaDocBottom, mSigView.getSignAreaDoc().bottom);

        // Bio verification takes precedence: with it, no free-workstep dialog is shown and the
        // activity stays open until the receiver reacts.
        if (mIsBioVerificationNeeded) {
            // show progress and hand the signature over for bio verification
            showDialog(DIALOG_BIO_PROGRESS);
            sendBioVerificationBroadcast(intent);
        } else if (iFreeSigningDialogToBeShown > 0) {
            Bundle args = new Bundle();
            args.putInt(freeWorkstepSignsLeftKey, freeWorkstepSignsLeft);
            args.putString(freeWorkstepSignsNextDateKey, freeWorkstepSignsNextDateString);
            // The finished intent travels in the dialog arguments, so the dialog's OK button can
            // finish with it.
            args.putParcelable(intentBundleKeyName, intent);
            showDialog(DIALOG_FREE_WORSTEP_SIGNS_LEFT, args);
        } else if (iFreeSigningDialogToBeShown == 0) {
            Bundle args = new Bundle();
            args.putInt(freeWorkstepSignKey, workstepCounter.getMaxFreeWorksteps());
            args.putString(freeWorkstepSignsNextDateKey, freeWorkstepSignsNextDateString);
            args.putParcelable(intentBundleKeyName, intent);
            showDialog(DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT, args);
        } else {
            // No dialog is needed, so the activity finishes at once with the signature data.
            finishWithResult(Activity.RESULT_OK, intent);
        }

        // True is returned for every packed signature, whichever path later finishes the activity.
        return true;
    }

    /**
     * Builds the dialog for an id. The arguments must hold the keys written by showErrorDialog or
     * processCompletedSignature, and an unknown id yields null.
     */
    protected Dialog internalCreateDialog(AlertDialog.Builder builder, int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_BIO_PROGRESS: {
                // Kept in a field so the bio answer can dismiss it; it is not cancelable, so the
                // user waits for that answer.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.hint_bio_verifying));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            }
            case DIALOG_BIO_VERIFICATION_ERROR:
            case DIALOG_BIO_USER_SUSPENDED_ERROR:
            case DIALOG_BIO_DECRYPT_ERROR: {

                String msg = args.getString(errorMessageKey);
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(msg);
                // OK only dismisses; showErrorDialog has already cleared the signature view, so
                // signing can start again.
                builder.setNeutralButton(R.string.okText,  (dialog1, which) -> dialog1.dismiss());
                dialog = builder.create();
                break;
            }
            case DIALOG_FREE_WORSTEP_SIGNS_LEFT: {
                int iWorkstepSignsLeft = args.getInt(freeWorkstepSignsLeftKey);
                String sWorkstepSignsNextDate = args.getString(freeWorkstepSignsNextDateKey);
                Intent intent = args.getParcelable(intentBundleKeyName);

                builder.setTitle(getString(R.string.hint_generic));
                // The plural form is picked by the count, which also fills the first placeholder;
                // the next date fills the second.
                builder.setMessage(String.format(AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left, iWorkstepSignsLeft), iWorkstepSignsLeft, sWorkstepSignsNextDate));
                builder.setNeutralButton(R.string.okText, (dialog1, which) -> {
                    dialog1.dismiss();
                    finishWithResult(RESULT_OK, intent);
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT: {
                int iMaxSigns = args.getInt(freeWorkstepSignKey);
                String sWorkstepSignsNextDate = args.getString(freeWorkstepSignsNextDateKey);
                Intent intent = args.getParcelable(intentBundleKeyName);

                builder.setTitle(getString(R.string.hint_generic));
                // Here the date comes first and the maximum free count second in the format
                // arguments.
                builder.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), sWorkstepSignsNextDate, iMaxSigns));
                builder.setNeutralButton(R.string.okText, (dialog1, which) -> {
                    dialog1.dismiss();
                    finishWithResult(RESULT_OK, intent);
                });
                dialog = builder.create();

                break;
            }
            case DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN: {
                builder.setTitle(getString(R.string.error_network));
                builder.setMessage(getString(R.string.error_network_unknown));
                builder.setNeutralButton(R.string.okText, (dialog1, which) -> dialog1.dismiss());
                dialog = builder.create();
                break;
            }
            case DIALOG_ENABLE_LOCATION: {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(AppContext.mResources.getString(R.string.dialog_ask_4_location_Message, AppContext.getAppName()));
                // Three choices: OK opens the location settings, the neutral button stores false
                // in the ask-for-location preference, and cancel only dismisses.
                builder.setPositiveButton(R.string.okText, (dialog1, which) -> {
                    dialog1.dismiss();
                    LocationHandler.enableLocationSettings();
                });
                builder.setNeutralButton(getString(R.string.dontaskagain), (dialog1, which) -> {
                    dialog1.dismiss();
                    AppContext.mPreferences.putBoolean(getString(R.string.pref_key_ask_4_location), false);
                });
                builder.setNegativeButton(R.string.cancelText, (dialog1, which) -> dialog1.dismiss());

                dialog = builder.create();
                break;
            }
        }

        return dialog;
    }

    /**
     * Refreshes a dialog that is shown again for the same id. Messages are rebuilt from the new
     * arguments, and the OK buttons are rebound so they finish with the new intent rather than the
     * one captured at creation. Every dialog is cast to AlertDialog, which ProgressDialog extends.
     */
    protected void internalPrepareDialog(Dialog dialog, int id, Bundle args) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        switch (id) {
            case DIALOG_BIO_VERIFICATION_ERROR:
            case DIALOG_BIO_USER_SUSPENDED_ERROR:
            case DIALOG_BIO_DECRYPT_ERROR: {
                String msg = args.getString(errorMessageKey);
                alertDialog.setMessage(msg);
                break;
            }
            case DIALOG_FREE_WORSTEP_SIGNS_LEFT: {
                int iWorkstepSignsLeft = args.getInt(freeWorkstepSignsLeftKey);
                String sWorkstepSignsNextDate = args.getString(freeWorkstepSignsNextDateKey);

                alertDialog.setMessage(String.format(AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left, iWorkstepSignsLeft), iWorkstepSignsLeft, sWorkstepSignsNextDate));
                Intent intent = args.getParcelable(intentBundleKeyName);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.okText), (dialog1, which) -> {
                    dialog1.dismiss();
                    finishWithResult(RESULT_OK, intent);
                });

                break;
            }
            case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT: {
                int iMaxSigns = args.getInt(freeWorkstepSignKey);
                String sWorkstepSignsNextDate = args.getString(freeWorkstepSignsNextDateKey);

                alertDialog.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), sWorkstepSignsNextDate, iMaxSigns));

                Intent intent = args.getParcelable(intentBundleKeyName);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.okText), (dialog1, which) -> {
                    dialog1.dismiss();
                    finishWithResult(RESULT_OK, intent);
                });

                break;
            }
            default:
                break;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        SIGNificantLog.d("CaptureSignature, onRetainNonConfigurationInstance");

        // The superclass supplies the map; the ids are added to it and read back through
        // getLastNonConfigurationInstance in onCreate.
        HashMap<String, Object> mapData = (HashMap<String, Object>) super.onRetainNonConfigurationInstance();

        // keep the current rect and workstep ids
        mapData.put(lastAktRectIdKey, aktRectId);
        mapData.put(lastAktWorkstepIdKey, aktWorkstepId);

        return mapData;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key-down event is reported as handled, and none reaches the superclass.
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission handler sees the result first; the loop then looks for a granted location
        // permission.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            // grantResults is indexed in step with permissions.
            boolean granted = grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;

            if (granted && (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))) {
                LocationHandler.startLocationUpdates();
                LocationHandler.handleLocationPermission(true);
                // Breaking here starts location updates only once, even when both fine and coarse
                // location are granted.
                break;
            }
        }
    }

    private BroadcastReceiver bioVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as -1. As a status, -1 matches no branch; as an error code, it
            // makes showErrorDialog use the unlocalized message.
            int iBioVerificationStatus = intent.getIntExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
            int iBioVerificationInternalErrorCode = intent.getIntExtra(INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY, -1);
            String internalUnlocalizedError = null;
            if (intent.hasExtra(INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR))
                internalUnlocalizedError = intent.getStringExtra(INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR);

            // The view is looked up again if the field is null, because showErrorDialog and the
            // OTHER_ERROR branch both use it.
            if (mSigView == null)
                mSigView = (SigView) findViewById(R.id.SigView);

            // Success finishes with RESULT_FIRST_USER and an empty intent; the signature extras
            // stay with the broadcast that was sent.
            if (iBioVerificationStatus == BIO_VERIFICATION_OK) {
                progressDialog.dismiss();
                finishWithResult(Activity.RESULT_FIRST_USER, new Intent());
            } else if (iBioVerificationStatus == BIO_VERIFICATION_ERROR) {
                // The three error statuses differ only in their dialog id. Each one clears the
                // signature, and each shows a dialog unless neither an error resource nor a
                // message is present.
                showErrorDialog(iBioVerificationInternalErrorCode, internalUnlocalizedError, DIALOG_BIO_VERIFICATION_ERROR);
            } else if (iBioVerificationStatus == BIO_VERIFICATION_DECRYPT_ERROR) {
                showErrorDialog(iBioVerificationInternalErrorCode, internalUnlocalizedError, DIALOG_BIO_DECRYPT_ERROR);
            } else if (iBioVerificationStatus == BIO_VERIFICATION_USER_SUSPENDED_ERROR) {
                showErrorDialog(iBioVerificationInternalErrorCode, internalUnlocalizedError, DIALOG_BIO_USER_SUSPENDED_ERROR);
            } else if (iBioVerificationStatus == BIO_VERIFICATION_OTHER_ERROR) {
                // Other errors dismiss the progress and cancel, but only when a sign view exists;
                // without one, only the progress dialog is dismissed and the activity stays open.
                progressDialog.dismiss();
                if (mSigView != null) {
                    finishWithResult(RESULT_CANCELED, new Intent());
                }

            }
        }
    };

}
