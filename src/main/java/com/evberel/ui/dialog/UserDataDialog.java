/*
 * Shows a dialog with two editable fields, user id and profile name, prefilled from the fragment
 * arguments, and reports OK or Cancel to the host activity. A factory packs every setting into the
 * arguments bundle, onAttach casts the host context to the listener, and onCreateDialog reads the
 * bundle to fill the fields, mark the required ones and choose the focused field. The dialog does
 * not check the input itself. On OK it passes the required flags and the enroll flag to the
 * listener, which then reads the typed text through getProfileName and getUserId.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class UserDataDialog extends AllowingStateLossDialogFragment {

    /**
     * Argument keys. The values are read back from getArguments in onCreateDialog and in the OK
     * handler, so they survive fragment recreation, which plain fields would not.
     */
    private static final String ENROLL_AFTER_OK_KEY = "enroll_after_ok";
    private static final String PROFILE_NAME_KEY = "extra_profile_name";
    private static final String PROFILE_NAME_REQUIRED_KEY = "extra_profile_name_required";
    private static final String USERID_KEY = "extra_userid";
    private static final String USERID_REQUIRED_KEY = "extra_userid_required";
    private static final String FOCUS_KEY = "focus";

    /**
     * Assigned only in onCreateDialog; the getters below read them, so they stay null until the
     * dialog has been built.
     */
    private EditText profileNameField;
    private EditText userIdField;

    // Use this instance of the interface to deliver action events
    private UserDataDialogListener listener;

    /**
     * Short form that marks neither field as required and stores focus value 0, which puts focus
     * on the user id field.
     */
    public static UserDataDialog newInstance(String userid, String profileName, boolean showEnroll) {
        return UserDataDialog.newInstance(userid, profileName, false, false, 0, showEnroll);
    }

    /**
     * focusedField 0 focuses the user id field, 1 focuses the profile name field, and any other
     * value requests no focus. enrollAftwerOk is handed back unchanged as the enrolling flag of
     * the positive callback.
     */
    public static UserDataDialog newInstance(String userid, String profileName, boolean isUserIdRequired, boolean isProfileNameRequired, int focusedField, boolean enrollAftwerOk) {
        UserDataDialog frag = new UserDataDialog();
        Bundle args = new Bundle(6);
        args.putString(USERID_KEY, userid);
        args.putString(PROFILE_NAME_KEY, profileName);
        args.putBoolean(USERID_REQUIRED_KEY, isUserIdRequired);
        args.putBoolean(PROFILE_NAME_REQUIRED_KEY, isProfileNameRequired);
        args.putInt(FOCUS_KEY, focusedField);
        args.putBoolean(ENROLL_AFTER_OK_KEY, enrollAftwerOk);
        frag.setArguments(args);
        return frag;
    }

    public interface UserDataDialogListener {
        public void onUserDataDialogPositiveClick(UserDataDialog dialog, boolean checkUserId, boolean checkProfileName, boolean enrolling);

        public void onUserDataDialogNegativeClick(UserDataDialog dialog);
    }

    // Override the Fragment.onAttach() method to instantiate the UserDataDialogListener
    @Override
    public void onAttach(Context context) {
        // The cast fails here with a message naming the host, so a host without the interface
        // breaks at attach time rather than on the first button click.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the UserDataDialogListener so we can send events to the host
            listener = (UserDataDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement UserDataDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // we need the context for the dialog builder
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_enroll_data_title));

        final String profileName = getArguments().getString(PROFILE_NAME_KEY);
        final String userid = getArguments().getString(USERID_KEY);
        int focus = getArguments().getInt(FOCUS_KEY);

        // Get the UI view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        View view = inflater.inflate(R.layout.dialog_enrollment_data, null);
        builder.setView(view);

        // get the references to the view components
        profileNameField = (EditText) view.findViewById(R.id.editTextDialogProfileName);
        profileNameField.setText(profileName);
        // A required field gets a highlighted hint with a trailing asterisk; any prefilled text
        // hides that hint until it is cleared.
        if (getArguments().getBoolean(PROFILE_NAME_REQUIRED_KEY)) {
            profileNameField.setHintTextColor(Color.parseColor("#ff6969"));
            profileNameField.setHint(getString(R.string.enroll_profileName) + " *");
        }
        userIdField = (EditText) view.findViewById(R.id.editTextDialogUserId);
        userIdField.setText(userid);
        if (getArguments().getBoolean(USERID_REQUIRED_KEY)) {
            userIdField.setHintTextColor(Color.parseColor("#ff6969"));
            userIdField.setHint(getString(R.string.enroll_UserId) + " *");
        }

        // Example: the short factory stores 0, so the user id field gets focus; a stored value of
        // 2 leaves focus to the default order of the views.
        if (focus == 0) {
            userIdField.requestFocus();
        } else if (focus == 1) {
            profileNameField.requestFocus();
        }
        // Add action buttons
        builder.setNegativeButton(R.string.cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UserDataDialog.this.listener.onUserDataDialogNegativeClick(UserDataDialog.this);
                    }
                });

        builder.setPositiveButton(R.string.okText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The required flags are sent as the check flags, so the listener decides
                        // whether the entered values are acceptable.
                        listener.onUserDataDialogPositiveClick(
                                UserDataDialog.this,
                                getArguments()
                                        .getBoolean(USERID_REQUIRED_KEY),
                                getArguments()
                                        .getBoolean(PROFILE_NAME_REQUIRED_KEY),
                                getArguments().getBoolean(ENROLL_AFTER_OK_KEY));
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Returns the current text, which may be empty; callable only after onCreateDialog has created
     * the fields.
     */
    public String getProfileName() {
        return profileNameField.getText().toString();
    }

    public String getUserId() {
        return userIdField.getText().toString();
    }

}
