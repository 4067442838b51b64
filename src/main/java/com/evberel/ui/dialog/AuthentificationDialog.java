/*
 * Shows one username and password prompt whose buttons, background dim, information text and
 * username prefill depend on dialogType, and whose clicks go to SessionTimeOutHandler,
 * AppLockHandler or SOPAuthenticationHandler. The same instance is reused: setDialogState switches
 * the type and redraws the view through updateDialogView. The view update reads the buttons
 * through getButton, and AlertDialog only creates them when the dialog is created (for example by
 * show()), so the view update belongs after show(). The dialog cannot be cancelled by back or
 * outside touches, so every exit passes through a button handler.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;

@SuppressWarnings("ConstantConditions")
public class AuthentificationDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    private TextView informationText;
    private EditText userInput;
    private EditText passwordInput;

    /**
     * Chosen by the two-argument constructor or setDialogState; the one-argument constructor
     * leaves it null, and both switch statements need it set before they run.
     */
    private AuthentificationDialogType dialogType;

    @SuppressLint("InflateParams")
    public AuthentificationDialog(final Context context)
    {
        super(context);

        // Keeps the soft keyboard hidden when the dialog window appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("SameParameterValue") final View dialogView = inflater.inflate(R.layout.dialog_authentification_layout, null);
        // If inflation yields nothing, the method returns before any view or button is set up, and
        // the input fields stay null.
        if (dialogView == null)
        {
            SIGNificantLog.d("AuthentificationDialog, dialogView is null!");
            return;
        }

        this.setView(dialogView);

        this.setTitle(AppContext.mResources.getString(R.string.dialog_authentification_title));

        this.setInverseBackgroundForced(true);

        // get references to dialog items
        this.informationText = dialogView.findViewById(R.id.dialog_authentification_information_text);
        this.userInput = dialogView.findViewById(R.id.dialog_authentification_user_input);
        this.passwordInput = dialogView.findViewById(R.id.dialog_authentification_password_input);

        // set the buttons
        this.setButton(BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancelText), this);
        // Neutral and positive both read OK; updateDialogView makes exactly one of them visible,
        // depending on the type.
        this.setButton(BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.okText), this);
        this.setButton(BUTTON_POSITIVE, getContext().getResources().getString(R.string.okText), this);

        // the dialog can only be closed by its buttons, not by touching outside of it or by canceling it
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    /**
     * Sets only the type; updateDialogView is not called here, so the view changes wait for
     * setDialogState or an explicit update call.
     */
    public AuthentificationDialog(final Context context, final AuthentificationDialogType startDialogType)
    {
        this(context);

        this.dialogType = startDialogType;
    }

    // this method is used to update the dialog view, because the same instance of the dialog behaves differently
    // depending on the dialog type
    public void updateDialogView()
    {
        // window attributes, used to set the dim amount
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        // this holds the information text for the dialog view
        String authentificationDialogText;

        // based on the dialog state the dialog view needs to be updated,
        switch(this.dialogType)
        {
            // App lock: the neutral button replaces the positive one, because show() gives the
            // neutral button a listener that checks the credentials and only closes the dialog on
            // success.
            case AppSessionAuthentification:
                // only the neutral button is displayed instead of the positive one
                this.getButton(BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                this.getButton(BUTTON_NEUTRAL).setClickable(true);
                this.getButton(BUTTON_POSITIVE).setVisibility(View.GONE);
                this.getButton(BUTTON_POSITIVE).setClickable(false);

                // fully dim the background
                lp.dimAmount = 1.0f;

                // set information text
                authentificationDialogText = AppContext.mResources.getString(R.string.dialog_authentification_appsession_info);
                break;

            // SignOnPhone uses the positive button, whose click is handled by onClick and passed
            // to SOPAuthenticationHandler.
            case SignOnPhoneAuthentifcation:
                // only the positive button is displayed instead of the neutral one
                this.getButton(BUTTON_NEUTRAL).setVisibility(View.GONE);
                this.getButton(BUTTON_NEUTRAL).setClickable(false);
                this.getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                this.getButton(BUTTON_POSITIVE).setClickable(true);

                lp.dimAmount = 0.7f;

                // set information text
                authentificationDialogText = AppContext.mResources.getString(R.string.signonphone_dialog_authentification_info);
                break;

            // Covers SessionAuthentification and any other type, which show the session text.
            default:
                this.getButton(BUTTON_NEUTRAL).setVisibility(View.GONE);
                this.getButton(BUTTON_NEUTRAL).setClickable(false);
                this.getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                this.getButton(BUTTON_POSITIVE).setClickable(true);

                lp.dimAmount = 0.7f;

                // set information text
                authentificationDialogText = AppContext.mResources.getString(R.string.dialog_authentification_session_info);
                break;
        }

        // dim the background behind the dialog
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // username needs to match the saved username for the desired server type
        String savedUsername;
        // SignOnPhone reads its own stored username, falling back to a resource default; every
        // other type reads the server username with an empty fallback.
        if(this.dialogType == AuthentificationDialogType.SignOnPhoneAuthentifcation)
        {
            savedUsername = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username),
                    AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));
        }
        else
        {
            savedUsername = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
        }

        this.userInput.setText(savedUsername);

        // a saved user name cannot be edited, except for session and SignOnPhone authentication
        if (!TextUtils.isEmpty(savedUsername) &&
                (this.dialogType != AuthentificationDialogType.SessionAuthentification &&
                this.dialogType != AuthentificationDialogType.SignOnPhoneAuthentifcation))
        {
            this.userInput.setEnabled(false);
            this.userInput.setClickable(false);
        }
        else
        {
            this.userInput.setEnabled(true);
            this.userInput.setClickable(true);
        }

        this.informationText.setText(authentificationDialogText);
        // Clears any password left from an earlier showing of the same instance.
        this.passwordInput.setText("");
    }

    @SuppressWarnings("unused")
    public AuthentificationDialogType getDialogType()
    {
        return this.dialogType;
    }

    /**
     * Changes the type and redraws at once, so it has the same need for created buttons as
     * updateDialogView.
     */
    public void setDialogState(final AuthentificationDialogType dialogState)
    {
        this.dialogType = dialogState;
        this.updateDialogView();
    }

    @Override
    public void onClick (DialogInterface dialog,
                         int which)
    {
        switch(which)
        {
            case BUTTON_NEGATIVE:
                // when the negative button is clicked, the behavior depends on the type of authentication
                switch(this.dialogType)
                {
                    // Cancelling a session prompt turns the web service session off.
                    case SessionAuthentification:
                        SessionTimeOutHandler.disableWebServiceSession();
                        break;

                    // Cancelling the app lock prompt ends the app.
                    case AppSessionAuthentification:
                        AppLockHandler.endApp();
                        break;

                    default:
                        break;
                }

                this.dismiss();
                break;

            // AppSessionAuthentification never reaches here because its positive button is hidden,
            // so it falls to the default branch.
            case BUTTON_POSITIVE:
                // pass the entered username and password to SessionTimeOutHandler/SOPAuthenticationHandler
                final String username = this.userInput.getText().toString();
                final String password = this.passwordInput.getText().toString();

                switch(this.dialogType)
                {
                    case SessionAuthentification:
                        SessionTimeOutHandler.enableWebServiceSession(username, password);
                        break;

                    case SignOnPhoneAuthentifcation:
                        // save credentials and start logging in
                        SOPAuthenticationHandler.sharedInstance().onPositiveButtonClicked(username, password);
                        break;

                    default:
                        break;
                }
                this.dismiss();

                break;

            // The neutral button lands here only if the view listener set in show() is not in
            // place.
            default:
                this.dismiss();
        }
    }

    @Override
    public void show()
    {
        super.show();

        // Replacing the button's view listener after super.show() skips AlertDialog's built-in
        // handling, which closes the dialog on every click. A wrong password therefore leaves the
        // dialog open.
        this.getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // For the other types the neutral button is hidden, and this listener does
                // nothing.
                if(dialogType == AuthentificationDialogType.AppSessionAuthentification)
                {
                    final boolean isAuthentificationSuccessfull = AppLockHandler.handleAuthentificationAttempt(userInput.getText().toString(),
                            passwordInput.getText().toString());

                    // On success the lock session is refreshed before the dialog closes. On
                    // failure an error text is shown and the entered values stay in place for
                    // another attempt.
                    if (isAuthentificationSuccessfull)
                    {
                        AppLockHandler.updateSession();
                        dismissDialog(true);
                    }
                    else
                    {
                        final String errorText = AppContext.mResources.getString(R.string.dialog_authentification_appsession_error);
                        informationText.setText(errorText);
                    }
                }
            }
        });
    }

    /**
     * When called with false, this ends the app before closing. It calls super.dismiss() directly.
     */
    private void dismissDialog(final boolean isAuthentificationSuccessfull)
    {
        if (!isAuthentificationSuccessfull)
        {
            AppLockHandler.endApp();
        }

        super.dismiss();
    }
}
