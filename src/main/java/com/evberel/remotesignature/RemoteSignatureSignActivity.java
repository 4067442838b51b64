/*
 * Shows a modal dialog that collects a device password and a one-time password, hands them to the
 * shared RemoteSignatureHandler to start a sign call, and mirrors the handler's progress through
 * the IRemoteSignatureView callbacks. onResume registers the activity as the handler's view. From
 * then on the handler can toggle the progress and input state, push new values with
 * onUpdateValues, and report failures with showErrorMessage. onUpdateValues also starts a
 * once-per-second Timer that counts down the handler's mExpirationTimeSecondsLeft and reports
 * expiry when it reaches zero. Cancel and skip both finish the dialog with a result code and hand
 * control back to the document's auto-stepping.
 */
package com.evberel.remotesignature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The dialog where all informations for sign call is shown up.
 */
public class RemoteSignatureSignActivity extends FragmentActivity implements IRemoteSignatureView
{
    /**
     * These static widget references are overwritten by every onCreate, so listeners and handler
     * callbacks always act on the widgets of the instance created last.
     */
    private static EditText devicePasswordField;
    private static EditText otpField;
    private static View requestInformationButton;
    private static ImageView signatureImage;
    private static TextView expirationTimeView;
    /**
     * Null whenever no countdown is running; startExpirationTimer sets it and stopExpirationTimer
     * clears it.
     */
    private Timer expirationTimer = null;

    /**
     * Progress area that is hidden at creation and shown only while a web service call is running.
     */
    private static View signingInfoContainer;
    private static ScrollView scrollView;

    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Disabling the tapped button first means a second tap cannot finish the dialog and
            // advance auto-stepping twice.
            setButtonEnabled(view, false);
            hideKeyboard();
            // The result must be set before finish() so the caller's onActivityResult receives
            // RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();

            // Dialogs are routed back to the document image because this activity is closing.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());

            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");

            if (AppMembers.sDocumentView != null)
            {
                // The document accepts taps again and its current rectangle is cleared.
                AppMembers.sDocumentView.setClickable(true);
                AppMembers.sDocumentView.unsetAktRect();
            }
            // Both flags are reset before autoStepNext, so the next step runs with auto-stepping
            // off and not paused.
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    };

    private View.OnClickListener skipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            setButtonEnabled(view, false);
            hideKeyboard();
            // result code for a skipped signature
            setResult(2, new Intent());
            finish();
            // A background thread waits 100 ms and then re-enables the document and steps on, on
            // the UI thread, which gives the finishing dialog time to close first.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only shortens the delay; the next step still runs.
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (AppMembers.sDocumentView != null)
                            {
                                AppMembers.sDocumentView.setClickable(true);
                            }
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                }
            }).start();
        }
    };

    private View.OnClickListener requestInformationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            setButtonEnabled(view, false);
            hideKeyboard();

            // Any dialog raised while the sign call runs uses this activity's fragment manager.
            DialogHandler.getInstance().setFragmentManager(RemoteSignatureSignActivity.this);

            // The password goes through saveDevicePassword, and onCreate later prefills the field
            // from getDevicePassword; the OTP is only assigned to a handler field.
            RemoteSignatureHandler.sharedInstance().saveDevicePassword(devicePasswordField.getText().toString());
            RemoteSignatureHandler.sharedInstance().mOtp = otpField.getText().toString();
            // Results of the call come back through the IRemoteSignatureView callbacks below.
            RemoteSignatureHandler.sharedInstance().startSignCall();
        }
    };

    private final TextWatcher devicePasswordWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The button is enabled only when both fields hold text; for example, password "abc"
            // with an empty OTP keeps it disabled. Here s is the new password text.
            setButtonEnabled(requestInformationButton, (s.toString().length() > 0 && otpField.getText().toString().length() != 0));
        }
    };

    private final TextWatcher otpWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Mirror of the password watcher: s is the new OTP text, and the password is read from
            // its field.
            setButtonEnabled(requestInformationButton, (s.toString().length() > 0 && devicePasswordField.getText().toString().length() != 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppContext.mCurrentDialogActivity = RemoteSignatureSignActivity.this;
        setContentView(R.layout.remote_signature_sign);
        // Sizing to content, centring, a 60% dim and a transparent background make the activity
        // look like a dialog, and outside touches do not close it.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(false);

        View cancelButton = findViewById(R.id.RemoteSignatureCancelButton);
        View skipButton = findViewById(R.id.RemoteSignatureSkipButton);
        requestInformationButton = findViewById(R.id.RemoteSignatureRequestInformationButton);
        cancelButton.setOnClickListener(cancelClickListener);
        skipButton.setOnClickListener(skipClickListener);
        requestInformationButton.setOnClickListener(requestInformationClickListener);
        // The button starts disabled until both fields have text.
        setButtonEnabled(requestInformationButton, false);

        // Skip visibility comes from AutoSteppingHandler for the current signature rectangle's id;
        // without a rectangle the button is hidden.
        if (RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null)
        {
            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }
        else
        {
            skipButton.setVisibility(View.INVISIBLE);
        }

        signingInfoContainer = findViewById(R.id.rlRemoteSignatureSigningInfoContainer);
        signingInfoContainer.setVisibility(View.INVISIBLE);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbRemoteSignatureSigningInfo);
        // Tints the indeterminate spinner with the dialog's primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);

        devicePasswordField = (EditText) findViewById(R.id.etRemoteSignatureDevicePassword);
        devicePasswordField.addTextChangedListener(devicePasswordWatcher);

        otpField = (EditText) findViewById(R.id.etRemoteSignatureOTP);
        otpField.addTextChangedListener(otpWatcher);

        signatureImage = (ImageView) findViewById(R.id.ivRemoteSignatureSignature);

        expirationTimeView = (TextView) findViewById(R.id.tvRemoteSignatureExpirationTime);

        scrollView = (ScrollView) findViewById(R.id.svRemoteSignatureScrollView);

        TextView devicePasswordLabel = (TextView) findViewById(R.id.tvRemoteSignatureDevicePassword);
        // The label becomes the localized text followed by a colon.
        devicePasswordLabel.setText(String.format("%s:", getString(R.string.RemoteSignatureViewDevicePassword)));

        TextView oTPLabel = (TextView) findViewById(R.id.tvRemoteSignatureOTP);
        oTPLabel.setText(String.format("%s:", getString(R.string.RemoteSignatureViewOTP)));

        String storedDevicePassword = RemoteSignatureHandler.sharedInstance().getDevicePassword();

        // setText fires devicePasswordWatcher, which keeps the button disabled here because the
        // OTP field is still empty.
        devicePasswordField.setText(storedDevicePassword);
        if (storedDevicePassword != null && storedDevicePassword.length() > 0)
        {
            // When a stored password exists, the user can type the OTP straight away.
            otpField.requestFocus();
        }

        // getServerTime runs off the UI thread, and onCreate does not wait for it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteSignatureHandler.sharedInstance().getServerTime();
            }
        }).start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // From here on the handler's callbacks target this instance.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = RemoteSignatureSignActivity.this;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared whenever the activity leaves the foreground.
        AppContext.mCurrentDialogActivity = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling here stops the timer thread from touching the handler or views after
        // destruction.
        stopExpirationTimer();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DialogHandler.getInstance().setFragmentManager(RemoteSignatureSignActivity.this);
    }

    /**
     * The first tick comes after 100 ms and then every 1000 ms on the Timer's own thread.
     * Fixed-rate scheduling runs late ticks quickly to catch up.
     */
    private void startExpirationTimer()
    {
        expirationTimer = new Timer();
        expirationTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                updateExpirationTime();
            }
        }, 100, 1000);
    }

    private void stopExpirationTimer()
    {
        if (expirationTimer != null)
        {
            expirationTimer.cancel();
            // purge drops the cancelled task, and nulling the field makes repeated stop calls
            // harmless.
            expirationTimer.purge();
            expirationTimer = null;
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateExpirationTime()
    {
        // Three cases on the shared counter: positive shows the time, zero expires the signing,
        // negative hides the countdown.
        if (RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft > 0)
        {
            // For example, 125 seconds gives 2 minutes and 5 seconds, shown as "2:05" thanks to
            // %02d.
            final int minutesLeft = RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft / 60; // floor
            final int secondsLeft = RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft % 60;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    expirationTimeView.setText(getString(R.string.RemoteSignatureViewExpiredInformation, String.format("%d:%02d", minutesLeft, secondsLeft)));
                }
            });
        }

        else if (RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft == 0)
        {
            // At exactly zero the countdown stops and the handler is told the signing has expired.
            stopExpirationTimer();
            RemoteSignatureHandler.sharedInstance().signingExpired();
        }

        else
        {
            // A negative counter stops the timer and hides the countdown text.
            stopExpirationTimer();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    expirationTimeView.setVisibility(View.INVISIBLE);
                }
            });
        }

        // The decrement runs after every case. With the counter at 1, this tick shows "0:01" and
        // leaves 0, so the next tick expires.
        RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft--;
    }

    /**
     * Disabled buttons are dimmed to half opacity, and a null button is ignored.
     */
    private void setButtonEnabled(View button, boolean enabled)
    {
        if (button == null)
        {
            return;
        }

        button.setEnabled(enabled);

        if (enabled)
        {
            button.setAlpha(1.0f);
        }
        else
        {
            button.setAlpha(0.5f);
        }
    }

    @Override
    public void onWebserviceRunningRepresentation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // While the call runs, the progress area appears, the inputs stop accepting
                // clicks, and the view scrolls down.
                signingInfoContainer.setVisibility(View.VISIBLE);
                setButtonEnabled(requestInformationButton, false);
                devicePasswordField.setClickable(false);
                otpField.setClickable(false);
                // Posting the scroll lets it run after layout has placed the newly visible
                // container.
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    @Override
    public void onWebserviceNotRunningRepresentation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reverses onWebserviceRunningRepresentation: hides the progress, unlocks the
                // inputs and scrolls back to the top.
                signingInfoContainer.setVisibility(View.INVISIBLE);
                setButtonEnabled(requestInformationButton, true);
                devicePasswordField.setClickable(true);
                otpField.setClickable(true);
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
        });
    }

    @Override
    public void onUpdateValues()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The time is shown at once, which also consumes one second of the counter, and
                // then the per-second timer starts.
                updateExpirationTime();
                startExpirationTimer();
                // The signature bitmap is built at the ImageView's current pixel size.
                signatureImage.setImageBitmap(RemoteSignatureHandler.sharedInstance().createSignatureImage(signatureImage.getWidth(), signatureImage.getHeight(), true));
            }
        });
    }

    @Override
    public void showErrorMessage(ErrorInfo info, WorkstepDocument workstepDocument, WebServiceCall webServiceCallId)
    {
        // When parseErrorInfo returns true, the workstep document is removed from the list and
        // from its file.
        DialogHandler.getInstance().setFragmentManager(RemoteSignatureSignActivity.this);
        hideKeyboard();
        if (ErrorHandler.parseErrorInfo(workstepDocument, info, true, webServiceCallId, null))
        {
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
        }
    }

    private void hideKeyboard()
    {
        View focusedView = getCurrentFocus();
        if (focusedView != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
}
