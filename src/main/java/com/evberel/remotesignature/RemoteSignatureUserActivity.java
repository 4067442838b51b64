/*
 * Shows a modal dialog that asks for a user id and starts the shared RemoteSignatureHandler's
 * request-information call with it. On resume it registers itself both as the current dialog
 * activity and as the handler's view. The handler then switches its progress and input state
 * through the running and not-running callbacks and reports failures through showErrorMessage,
 * while onUpdateValues has nothing to show here. The request starts from the button or from the
 * keyboard's done or Enter action. Cancel and skip finish the dialog with result codes and hand
 * control back to auto-stepping.
 */
package com.evberel.remotesignature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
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

/**
 * The dialog asking for the user id for the remote sign call.
 */
public class RemoteSignatureUserActivity extends FragmentActivity implements IRemoteSignatureView
{
    /**
     * These static references are replaced by every onCreate, so callbacks reach the widgets of
     * the latest instance.
     */
    private static EditText userIdField;
    private static View requestInformationButton;

    /**
     * Progress area that is visible only while the request is running.
     */
    private static View requestingInfoContainer;

    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Disabling the tapped button keeps a second tap from finishing the dialog and
            // stepping twice.
            setButtonEnabled(view, false);
            hideKeyboard();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();

            // Dialogs go back to the document image's fragment manager because this activity is
            // closing.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            if (AppMembers.sDocumentView != null)
            {
                AppMembers.sDocumentView.setClickable(true);
            }

            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");

            if (AppMembers.sDocumentView != null)
            {
                AppMembers.sDocumentView.unsetAktRect();
            }
            // Auto-stepping is switched off and unpaused before stepping to the next item.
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
            // After a 100 ms delay on a background thread, the document is re-enabled and the next
            // step runs on the UI thread.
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
            // The button stays disabled until onWebserviceNotRunningRepresentation enables it
            // again.
            setButtonEnabled(view, false);
            hideKeyboard();
            requestInformation();
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // The keyboard's Done action or the release of a hardware Enter key starts the
            // request. Checking only ACTION_UP keeps one key press from firing twice.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
            {
                // This path runs without checking the field, so pressing Done on an empty field
                // sends an empty user id.
                requestInformation();

                // Returning true consumes the event, so the keyboard does not handle it further.
                return true;
            }

            return false;
        }
    };

    private final TextWatcher userIdWatcher = new TextWatcher()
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
            // The button is enabled exactly when the user id is non-empty; for example, "a"
            // enables it and deleting that character disables it again.
            setButtonEnabled(requestInformationButton, s.toString().length() > 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must precede setContentView, and the window settings below make the
        // activity look like a modal dialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppContext.mCurrentDialogActivity = RemoteSignatureUserActivity.this;
        setContentView(R.layout.remote_signature_user);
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
        // The button starts disabled until the user id field has text.
        setButtonEnabled(requestInformationButton, false);

        // Skip visibility depends on the signature rectangle's id; with no rectangle the button is
        // hidden.
        if (RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null)
        {
            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }
        else
        {
            skipButton.setVisibility(View.INVISIBLE);
        }

        requestingInfoContainer = findViewById(R.id.rlRemoteSignatureRequestingInformationContainer);
        requestingInfoContainer.setVisibility(View.INVISIBLE);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbRemoteSignatureRequestingInformation);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);

        userIdField = (EditText) findViewById(R.id.etRemoteSignatureUserID);
        // Registers both triggers for the request: the keyboard action and the text watcher that
        // controls the button.
        userIdField.setOnEditorActionListener(editorActionListener);
        userIdField.addTextChangedListener(userIdWatcher);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause clears the current dialog activity, so it is set again on every resume along
        // with the handler's view.
        AppContext.mCurrentDialogActivity = RemoteSignatureUserActivity.this;
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = RemoteSignatureUserActivity.this;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DialogHandler.getInstance().setFragmentManager(RemoteSignatureUserActivity.this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppContext.mCurrentDialogActivity = null;
    }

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
                // Disabling the field itself, not just its clicks, stops typing while the request
                // runs.
                requestingInfoContainer.setVisibility(View.VISIBLE);
                userIdField.setEnabled(false);
                setButtonEnabled(requestInformationButton, false);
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
                requestingInfoContainer.setVisibility(View.INVISIBLE);
                userIdField.setEnabled(true);
                setButtonEnabled(requestInformationButton, true);
            }
        });
    }

    /**
     * This dialog has no values to refresh.
     */
    @Override
    public void onUpdateValues()
    {
    }

    @Override
    public void showErrorMessage(ErrorInfo info, WorkstepDocument workstepDocument, WebServiceCall webServiceCallId)
    {
        DialogHandler.getInstance().setFragmentManager(RemoteSignatureUserActivity.this);
        hideKeyboard();
        // When parseErrorInfo returns true, the workstep document is removed from the list and its
        // file.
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

    private void requestInformation()
    {
        // The handler reads the user id from mUserId, so it is assigned before the call starts.
        RemoteSignatureHandler.sharedInstance().mUserId = userIdField.getText().toString();
        RemoteSignatureHandler.sharedInstance().startRequestInformationCall(false);
    }
}
