/*
 * Shows a dialog-styled activity where the user picks a device and requests a one-time password
 * for a remote signature; its state lives in the RemoteSignatureHandler singleton. onCreate builds
 * the views and fills the device list. onResume registers the activity as the handler's view and
 * then shows either an expiry notice or a server time error, or starts a user-information request.
 * The handler reports back through the IRemoteSignatureView callbacks, each of which moves to the
 * UI thread with runOnUiThread before it touches a view. The request button runs an information
 * call or an OTP call depending on its current label, and cancel and skip both finish the dialog
 * and move auto-stepping on.
 */
package com.evberel.remotesignature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

import java.util.Collections;

@SuppressLint("InflateParams")
public class RemoteSignatureDeviceActivity extends FragmentActivity implements IRemoteSignatureView {
    /**
     * The views are static fields set in onCreate; the callbacks and listeners reach them through
     * these fields, so they point at the views of the most recent onCreate.
     */
    private static View requestingOtpContainer;
    private static EditText sendOtpWithEditText;
    private static ListView deviceIdList;
    private static View expiredInfoView;
    private static TextView requestingOtpText;
    private static Button requestOtpButton;
    private static ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate(savedInstanceState);
        // Cleared again in onPause.
        AppContext.mCurrentDialogActivity = this;

        setContentView(R.layout.remote_signature_device);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount= 0.6f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touching outside does not close the dialog; only the cancel and skip buttons end it.
        setFinishOnTouchOutside(false);

        final View cancelButton = findViewById(R.id.RemoteSignatureCancelButton);
        final View skipButton = findViewById(R.id.RemoteSignatureSkipButton);

        requestOtpButton = (Button) findViewById(R.id.RemoteSignatureRequestOTPButton);
        setViewEnabled(requestOtpButton, false);

        cancelButton.setOnClickListener(cancelClickListener);
        skipButton.setOnClickListener(skipClickListener);

        // With a signature rectangle, AutoSteppingHandler decides visibility from its id; without
        // one, the button is hidden but still takes up its space.
        if (RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null) {
            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }else{
            skipButton.setVisibility(View.INVISIBLE);
        }

        requestOtpButton.setOnClickListener(requestClickListener);

        deviceIdList = (ListView) findViewById(R.id.lvRemoteSignatureDeviceIds);
        deviceIdList.setOnItemClickListener(deviceItemClickListener);

        sendOtpWithEditText = (EditText) findViewById(R.id.etRemoteSignatureSendOTPWith);
        sendOtpWithEditText.setClickable(false);
        sendOtpWithEditText.setEnabled(false);

        expiredInfoView = findViewById(R.id.tvRemoteSignatureViewHasBeenExpiredInformation);
        expiredInfoView.setVisibility(View.INVISIBLE);

        scrollView = (ScrollView) findViewById(R.id.svRemoteSignatureScrollView);

        requestingOtpText = (TextView) findViewById(R.id.tvRemoteSignatureRequestingOTP);

        requestingOtpContainer = findViewById(R.id.rlRemoteSignatureRequestingOTPContainer);
        requestingOtpContainer.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbRemoteSignatureRequestingOTP);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.alertDialog_primaryColor),
                PorterDuff.Mode.SRC_ATOP);

        // A non-null mOtpId is shown as the fixed text SMS in the read-only field.
        if (RemoteSignatureHandler.sharedInstance().mOtpId != null) {
            sendOtpWithEditText.setText("SMS");
        }

        // DeviceIdOnly enables the button at once; populateDeviceIds below can enable it in other
        // modes when it preselects a row.
        if(RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly){
            setViewEnabled(requestOtpButton, true);
        }else{
            setViewEnabled(requestOtpButton, false);
        }

        populateDeviceIds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here lets the handler's callbacks reach this instance.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;

        // Each flag is cleared once it is handled, so the notice or error appears once per
        // setting; if both flags are set, the expiry notice wins and the server time flag stays
        // for a later resume.
        if (RemoteSignatureHandler.sharedInstance().mHasSigningExpired) {
            expiredInfoView.setVisibility(View.VISIBLE);
            // Posted so that the scroll runs after the newly visible notice is laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            RemoteSignatureHandler.sharedInstance().mHasSigningExpired = false;
        } else if (RemoteSignatureHandler.sharedInstance().mShowServerTimeError){
            RemoteSignatureHandler.sharedInstance().mShowServerTimeError = false;
            ErrorInfo info = new ErrorInfo("ERROR_210001","");
            showErrorMessage(info, WorkstepDocumentHandler.mWorkstepDocument,WebServiceCall.GetServerInformation_v1);
        } else {
            expiredInfoView.setVisibility(View.INVISIBLE);
            // User-id modes without an OTP id first fetch user information; the button label is
            // switched to the information text, which onWebserviceNotRunningRepresentation and
            // requestClickListener compare against to pick their branch.
            if ((RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId
                    || RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdOnly)
                    && RemoteSignatureHandler.sharedInstance().mOtpId == null) {
                requestOtpButton.setText(getString(R.string.RemoteSignatureViewRequestInformation));
                setViewEnabled(requestOtpButton, false);
                requestingOtpText.setText(this.getString(R.string.RemoteSignatureViewRequestUserInformation));
                RemoteSignatureHandler.sharedInstance().startRequestInformationCall(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Dialogs use this activity's fragment manager while it is started; cancel points them
        // back at the document image.
        DialogHandler.getInstance().setFragmentManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.mCurrentDialogActivity = null;
    }

    /**
     * Enables or disables a view and shows that to the user <br>
     * by changing the alpha value of the view.
     *
     * @param view The android.view.View which should be enabled or disabled.
     * @param enabled If true the android.view.View will be enabled, otherwise disabled.
     */
    private void setViewEnabled(View view, boolean enabled) {
        // A null view is ignored, so callers need no check.
        if (view == null) {
            return;
        }

        view.setEnabled(enabled);

        if (enabled) {
            view.setAlpha(1.0f);
        } else {
            // Half alpha marks a disabled view.
            view.setAlpha(0.5f);
        }
    }

    @Override
    public void onWebserviceRunningRepresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While a call runs, the spinner shows, the list and button are blocked and the
                // expiry notice is hidden.
                requestingOtpContainer.setVisibility(View.VISIBLE);
                deviceIdList.setClickable(false);
                setViewEnabled(requestOtpButton, false);
                expiredInfoView.setVisibility(View.INVISIBLE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    @Override
    public void onWebserviceNotRunningRepresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestingOtpContainer.setVisibility(View.INVISIBLE);
                deviceIdList.setClickable(true);

                // The label tells which step is active. On the information step the button stays
                // enabled unless an OTP id exists in UserIdOnly mode; for example, UserIdOnly with
                // mOtpId set leaves it disabled. On the OTP step it needs a selected device.
                if (requestOtpButton.getText().equals(getString(R.string.RemoteSignatureViewRequestInformation))) {
                    setViewEnabled(requestOtpButton, RemoteSignatureHandler.sharedInstance().mOtpId == null
                            || RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams != RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdOnly);
                } else {
                    setViewEnabled(requestOtpButton, RemoteSignatureHandler.sharedInstance().mSelectedDeviceId != null);
                }

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls back to the top once the spinner is hidden.
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
        });
    }

    @Override
    public void onUpdateValues() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switching to the OTP labels makes the next button click call
                // startRequestOTPCall.
                requestOtpButton.setText(getString(R.string.RemoteSignatureViewRequestOTP));
                requestingOtpText.setText(getString(R.string.RemoteSignatureViewRequestingOTP));
                // Rebuilds the list from the handler's updated device ids and selection.
                populateDeviceIds();
                if (RemoteSignatureHandler.sharedInstance().mOtpId != null) {
                    sendOtpWithEditText.setText("SMS");
                }
            }
        });
    }

    @Override
    public void showErrorMessage(ErrorInfo info, WorkstepDocument workstepDocument, WebServiceCall currentWebServiceCall) {
        // Points dialogs at this activity before ErrorHandler shows the error.
        DialogHandler.getInstance().setFragmentManager(this);
        hideKeyboard();
        // When parseErrorInfo returns true, the workstep document is removed from the list and
        // from the file.
        if(ErrorHandler.parseErrorInfo(workstepDocument, info, true, currentWebServiceCall, null )){
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
        }
    }

    private void populateDeviceIds() {
        ArrayAdapter<String> deviceIdAdapter;

        boolean performClick = false;
        // In modes that come with a device id, the list holds just mSelectedDeviceId as its only
        // row. In the other modes it shows mDeviceIds and preselects the first entry; if that list
        // is empty, nothing is preselected and the button keeps its state.
        if (RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId
                || RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly) {
            deviceIdAdapter = new ArrayAdapter<>(this, R.layout.remote_signature_deviceid_listlayout, android.R.id.text1, Collections.singletonList(RemoteSignatureHandler.sharedInstance().mSelectedDeviceId));
            performClick = true;
        } else {
            deviceIdAdapter = new ArrayAdapter<>(this, R.layout.remote_signature_deviceid_listlayout, android.R.id.text1, RemoteSignatureHandler.sharedInstance().mDeviceIds);
            if (RemoteSignatureHandler.sharedInstance().mDeviceIds != null && RemoteSignatureHandler.sharedInstance().mDeviceIds.size() > 0) {
                RemoteSignatureHandler.sharedInstance().mSelectedDeviceId = RemoteSignatureHandler.sharedInstance().mDeviceIds.get(0);
                performClick = true;
            }
        }
        // Setting a new adapter replaces whatever rows an earlier call to populateDeviceIds
        // showed.
        deviceIdList.setAdapter(deviceIdAdapter);
        deviceIdAdapter.notifyDataSetChanged();
        deviceIdList.invalidate();

        if (performClick) {
            // Enabled here as well as in the item click, so the button is usable before the posted
            // click runs.
            setViewEnabled(requestOtpButton, true);
            // Posted so the click runs after the list has attached its rows, which the item click
            // listener colours. The click goes through deviceItemClickListener and sets
            // mSelectedDeviceId from the list's row at position 0.
            deviceIdList.post(new Runnable() {
                @Override
                public void run() {
                    // Passes a fresh row view built by the adapter, not the attached child, as the
                    // clicked view; the listener ignores that view and colours the attached
                    // children itself.
                    deviceIdList.performItemClick(
                            deviceIdList.getAdapter().getView(0, null, null),
                            0,
                            deviceIdList.getItemIdAtPosition(0));
                }
            });
        }
    }

    private void hideKeyboard(){
        // Only a focused view has a window token to hide the keyboard from, so with no focus
        // nothing is done.
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The selected id is taken from the list's row at the clicked position.
            RemoteSignatureHandler.sharedInstance().mSelectedDeviceId = (String) parent.getItemAtPosition(position);
            // Any row click makes an OTP request possible.
            setViewEnabled(requestOtpButton, true);

            // Highlights the row at the clicked position among the attached children and makes the
            // others transparent.
            for (int i=0; i < deviceIdList.getChildCount(); i++){
                if(position == i){
                    deviceIdList.getChildAt(i).setBackgroundColor(ContextCompat.getColor( AppContext.mContext,R.color.remote_signature_selected_list_item_bg_color));
                }else{
                    deviceIdList.getChildAt(i).setBackgroundColor(ContextCompat.getColor( AppContext.mContext,android.R.color.transparent));
                }
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabling the button first means a second tap before finish has no effect.
            RemoteSignatureDeviceActivity.this.setViewEnabled(view, false);
            RemoteSignatureHandler.sharedInstance().cancelClicked();
            hideKeyboard();
            setResult(RESULT_CANCELED, new Intent());
            finish();

            // This activity is finishing, so dialogs go back to the document image.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());

            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
            // Makes the document view clickable again and clears its current rectangle, if a
            // document view exists.
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setClickable(true);
                AppMembers.sDocumentView.unsetAktRect();
            }
            // Auto-stepping is switched off and unpaused before autoStepNext is called.
            AutoSteppingHandler.sAutostepping = Boolean.FALSE;
            AutoSteppingHandler.sAutosteppingPaused = Boolean.FALSE;
            AutoSteppingHandler.autoStepNext();
        }
    };

    private View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RemoteSignatureDeviceActivity.this.setViewEnabled(view, false);
            hideKeyboard();
            // Skip reports result code 2, which differs from the RESULT_CANCELED that cancel sets.
            setResult(2, new Intent());
            RemoteSignatureDeviceActivity.this.finish();
            // Waits 100 ms on a background thread, then goes back to the UI thread to continue
            // auto-stepping; unlike cancel, the auto-stepping flags are left as they are.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the thread is interrupted, the trace is printed and auto-stepping
                        // still continues.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    RemoteSignatureDeviceActivity.this.runOnUiThread(new Runnable() {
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
        }
    };

    private View.OnClickListener requestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RemoteSignatureDeviceActivity.this.setViewEnabled(view, false);
            hideKeyboard();
            // The label chooses the call: information text means fetch user information, any other
            // text means request the OTP.
            if (requestOtpButton.getText().equals(getString(R.string.RemoteSignatureViewRequestInformation))) {
                RemoteSignatureHandler.sharedInstance().startRequestInformationCall(true);
            } else {
                RemoteSignatureHandler.sharedInstance().startRequestOTPCall();
            }
        }
    };
}
