/*
 * Prompts for server credentials with a retry button: the title is built from a URL prefix,
 * username and password fields are prefilled from the arguments, and a checkbox asks whether to
 * save them. newInstance stores the three strings in the arguments bundle, onAttach binds the host
 * activity as the listener, and onCreateDialog inflates the form and wires both buttons to that
 * listener. The listener receives the dialog itself and reads the edited values through
 * getUsername, getPassword and saveCredentials, which read the widgets created in onCreateDialog.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class WrongUserCredentialsDialog extends AllowingStateLossDialogFragment {
    /**
     * Assigned in onAttach from the host context; both button handlers call it directly.
     */
    WrongUserCredentialsDialogListener listener;
    private static final String USERNAME_KEY = "extra_username";
    private static final String PASSWORD_KEY = "extra_password";
    private static final String URL_PREFIX_KEY = "extra_url_pre";
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox saveCheckBox;

    public static WrongUserCredentialsDialog newInstance(String urlPrefix, String username, String password) {
        WrongUserCredentialsDialog frag = new WrongUserCredentialsDialog();
        Bundle args = new Bundle(3);
        // The prefix is used only for the dialog title, where onCreateDialog formats it into a
        // string resource.
        args.putString(URL_PREFIX_KEY, urlPrefix);
        args.putString(USERNAME_KEY, username);
        args.putString(PASSWORD_KEY, password);
        frag.setArguments(args);
        return frag;
    }

    public interface WrongUserCredentialsDialogListener {
        public void onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog dialog);

        public void onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a ClassCastException naming the host when the activity
            // does not implement the listener.
            listener = (WrongUserCredentialsDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement WrongUserCredentialsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String urlPrefix = getArguments().getString(URL_PREFIX_KEY);
        final String username = getArguments().getString(USERNAME_KEY);
        final String password = getArguments().getString(PASSWORD_KEY);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title resource is a format string whose placeholder takes urlPrefix; String.format
        // renders a null prefix as the text null.
        builder.setTitle(String.format(getString(R.string.dialog_server_credentialsTitle), urlPrefix));
        builder.setMessage(getString(R.string.dialog_server_credentialsMessage));

        // Get the UI view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        View view = inflater.inflate(R.layout.serverauthentication, null);
        builder.setView(view);

        usernameField = (EditText) view.findViewById(R.id.serverusername_dialog);
        usernameField.setText(username);
        passwordField = (EditText) view.findViewById(R.id.serverpassword_dialog);
        passwordField.setText(password);
        // The checkbox starts in the state the layout gives it; nothing here sets it from the
        // arguments.
        saveCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSave);

        // Add action buttons
        builder.setNegativeButton(R.string.cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog.this);
                    }
                });

        builder.setPositiveButton(R.string.try_again,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the dialog is passed; the listener reads the edited username,
                        // password and save flag from it.
                        listener.onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog.this);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public String getUsername() {
        return usernameField.getText().toString();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * Reports the checkbox state at call time; like the two getters above, it needs onCreateDialog
     * to have run.
     */
    public boolean saveCredentials() {
        return saveCheckBox.isChecked();
    }
}
