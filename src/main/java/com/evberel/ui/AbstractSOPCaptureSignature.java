/*
 * Base for signature-capture activities that work with a connected counterpart over accessory,
 * WLAN or Bluetooth. onCreate takes the server identifier and signing inputs from the intent
 * extras and picks the matching shared communication instance for the typed mCommunication field.
 * The sign-mode flag survives recreation through the retained non-configuration map or, failing
 * that, the saved instance state. toggleHeaderButtons and stopSigView switch the header and
 * signature view between signing and idle layouts.
 */
package com.evberel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;

import java.util.HashMap;

public abstract class AbstractSOPCaptureSignature<TCommunication extends SOPLocalCommunication>
        extends AbstractNamirialSigningActivity
{
    protected static final String DEBUG_TAG = "SOPCaptureSignature";

    public static final String INTENT_BUNDLE_DO_DISCONNECT = "intent_bundle_do_disconnect";
    public static final String INTENT_BUNDLE_ERROR_CODE = "intent_error_code";
    public static final String INTENT_BUNDLE_ERROR_MESSAGE = "intent_error_message";
    public static final String BUNDLE_SERVER_IDENTIFIER = "server_identifier";
    public static final String BUNDLE_BINDING_XML = "binding_xml";
    public static final String BUNDLE_BIO_ENCRYP_CERTIFICATE = "bio_encryp_certificat";
    public static final String BUNDLE_TEXTS = "texts";
    public static final String BUNDLE_ISLICENSED = "islicensed";

    protected static final String LASTCONFIG_isCurrentlyInSignMode = "isCurrentlyInSignMode";

    protected SOPServerIdentifier mServerIdentifier;
    /**
     * Holds one of the shared communication instances chosen in onCreate; the cast there is
     * unchecked, so a subclass's type argument must match the connection type of its server
     * identifier.
     */
    protected TCommunication mCommunication;
    protected boolean mConnectedToClient = false;
    protected String mBindingXML;
    protected String mBioEncryptCertificate;
    protected HashMap<String, String> mTexts;
    protected boolean mIsLicensed;
    protected boolean mCurrentlyInSignMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SIGNificantLog.d(DEBUG_TAG, "AbstractSOPCaptureSignature, onCreate");
        // Called first so the superclass has created the signature view and header widgets that
        // the following null checks test.
        super.onCreate(savedInstanceState);

        /// check whether the view mSigView was already created and not being null
        if (mSigView != null) {
            mSigView.initializePenSettings(true);
            mSigView.setBitmapConfig(Bitmaps.getBestBitmapConfig());
        }

        if (mSkipButton != null)
            mSkipButton.setVisibility(View.GONE);
        // no indicator here:
        if (mSignModeIndicator != null)
            mSignModeIndicator.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mServerIdentifier = bundle.getParcelable(BUNDLE_SERVER_IDENTIFIER);
            if (mServerIdentifier != null &&
                    mServerIdentifier.getType() != null ) {
                // Accessory and WLAN identifiers select their own shared instances; any other type
                // falls back to Bluetooth. With no identifier or no type, mCommunication stays
                // null and mConnectedToClient becomes false.
                switch (mServerIdentifier.getType()) {
                    case Accessory:
                        mCommunication = (TCommunication) SOPAccessoryCommunication.sharedInstance();
                        break;
                    case WLAN:
                        mCommunication = (TCommunication) SOPLanCommunication.sharedInstance();
                        break;
                    default:
                        mCommunication = (TCommunication) SOPBluetoothCommunication.sharedInstance();
                        break;
                }
            }
            mConnectedToClient = mCommunication != null && mCommunication.isConnected();
            mBindingXML = bundle.getString(BUNDLE_BINDING_XML);
            mBioEncryptCertificate = bundle.getString(BUNDLE_BIO_ENCRYP_CERTIFICATE);
            mTexts = (HashMap<String, String>) bundle.getSerializable(BUNDLE_TEXTS);
            mIsLicensed = bundle.getBoolean(BUNDLE_ISLICENSED);
        }

        if ( mSigView != null ) {
            // The DPI preference is stored as a string and parsed to float; it applies only when
            // no positive DPI was set before.
            if (mSigView.getDPI() <= 0.0f) // if not set from the outside
                mSigView.setDPI(Float.valueOf(AppContext.mPreferences.getString(
                        getResources().getString(R.string.pref_key_gfx_resolution),
                        getResources().getString(R.string.pref_default_gfx_resolution))));
            SIGNificantLog.d(DEBUG_TAG, "AbstractSOPCaptureSignature onCreate, DPI: " + mSigView.getDPI());
            SIGNificantLog.d(DEBUG_TAG, "AbstractSOPCaptureSignature onCreate, mView.mSigPositioning: " + mSigView.getSigPositioning());
            mSigView.setupPenHint();
        }

        // check for saved instance state (last configuration instance)
        Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
        // Retained state from a configuration change takes precedence over the saved bundle; with
        // neither, the flag keeps its false default.
        if (lastNonConfigurationInstance == null) {
            SIGNificantLog.d(DEBUG_TAG, "AbstractSOPCaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");
            // No last non-config state, so look at saved instance state
            if (savedInstanceState != null) {
                mCurrentlyInSignMode = savedInstanceState.getBoolean(LASTCONFIG_isCurrentlyInSignMode);
            }
        } else {
            // take all configurations from there:
            mCurrentlyInSignMode = (Boolean) ((HashMap) lastNonConfigurationInstance).get(LASTCONFIG_isCurrentlyInSignMode);
        }
    }

    /** (see {@link #onCreate(Bundle)} for reference information) */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(LASTCONFIG_isCurrentlyInSignMode, mCurrentlyInSignMode);
        super.onSaveInstanceState(outState);
    }

    /** (see {@link #onCreate(Bundle)} for reference information) */
    @Override
    public Object onRetainNonConfigurationInstance() {
        SIGNificantLog.d(DEBUG_TAG, "AbstractSOPCaptureSignature, onRetainNonConfigurationInstance");

        // Extends the map built by the superclass instead of replacing it, so the superclass's
        // retained values survive alongside the sign-mode flag.
        final HashMap<String, Object> hmRes = (HashMap<String, Object>) super.onRetainNonConfigurationInstance();

        // insert all values:
        hmRes.put(LASTCONFIG_isCurrentlyInSignMode, mCurrentlyInSignMode);

        return hmRes;
    }

    @Override
    protected boolean isSigningOnlyAllowedInLandscape() {
        // The landscape-only rule comes from a boolean resource, not a user preference.
        return AppContext.mResources.getBoolean(R.bool.pref_default_SoPCaptureSignature_only_landscape);
    }

    @SuppressWarnings("deprecation")
    protected void toggleHeaderButtons(boolean isInSignMode) {
        if (mAcceptButton != null) {
            // Accept and retry are re-enabled in both modes so an earlier disable doesn't carry
            // over once they are shown again.
            setViewEnabled(mAcceptButton, true); // enable (it might be disabled)
            mAcceptButton.setVisibility(isInSignMode ? View.GONE : View.VISIBLE);
        }

        if (mRetryButton != null) {
            setViewEnabled(mRetryButton,
                    true); // enable (it might be disabled)
            mRetryButton.setVisibility(isInSignMode ? View.GONE : View.VISIBLE);
        }

        if (mCancelButton != null) {
            mCancelButton.setEnabled(!isInSignMode);
            mCancelButton.setVisibility(isInSignMode ? View.GONE : View.VISIBLE);
        }

        if (mSignatureColorSpinner != null) {
            boolean colorsEnabled = !isInSignMode && isAllowedToAlterSignatureColor();
            mSignatureColorSpinner.setEnabled(colorsEnabled);
            mSignatureColorSpinner.setVisibility(colorsEnabled ? View.VISIBLE : View.GONE);
        }

        // For the ESAW app the disconnect button is left as it is in both modes.
        if ( mDisconnectButton != null &&
                !AppContext.isESAWApp() ) {
            mDisconnectButton.setEnabled(isInSignMode);
            mDisconnectButton.setVisibility(isInSignMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Switches the header to its sign-mode layout, clears field-descriptor changes, then hides and
     * disables the signature view while a progress container takes its place, except in the enroll
     * app.
     */
    protected void stopSigView() {
        toggleHeaderButtons(true);

        applyFieldDescriptorChanges(null);

        if (mSigView != null) {
            mSigView.setVisibility(View.INVISIBLE);
            mSigView.setEnabled(false);
            if ((mSignModeIndicator != null))
                mSignModeIndicator.setVisibility(View.INVISIBLE);

            if (!AppContext.isEnrollApp() &&
                    mSigViewProgressContainer.getVisibility() != View.VISIBLE)
                mSigViewProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void internalPrepareDialog(Dialog dialog, int id, Bundle args)
    {}

    @Override
    protected Dialog internalCreateDialog(AlertDialog.Builder builder, int id, Bundle args)
    {
        // No dialogs are built by this class; a null return means none is created here.
        return null;
    }

    /**
     * The signature view stays fixed; a too-short signature still allows accept but not cancel.
     */
    @Override
    protected boolean isMovingSignatureViewAllowed() {
        return false;
    }

    @Override
    protected boolean isAllowedToShowAcceptButtonForTooShortSignature() {
        return true;
    }

    @Override
    protected boolean isAllowedToShowCancelButtonForTooShortSignature() {
        return false;
    }
}
