package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evberel.signature_sdk.R;

/**
 * Dialog that reports an unknown user id and offers to create it. The host activity must implement
 * UserNotFoundDialogDialogListener.
 */
public class UserNotFoundDialog extends AllowingStateLossDialogFragment {

    private static final String USERID_KEY = "UserId";
    UserNotFoundDialogDialogListener listener;

    public static UserNotFoundDialog newInstance(String userid) {
        UserNotFoundDialog frag = new UserNotFoundDialog();
        Bundle args = new Bundle(1);
        args.putString(USERID_KEY, userid);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Neither callback takes arguments, so the user id shown in the message is not passed back to
     * the host.
     */
    public interface UserNotFoundDialogDialogListener {
        public void onUserNotFoundDialogDialogPositiveClick();

        public void onUserNotFoundDialogDialogNegativeClick();
    }

    // Override the Fragment.onAttach() method to instantiate the UserNotFoundDialogDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the UserNotFoundDialogDialogListener so we can send events to the host
            listener = (UserNotFoundDialogDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement UserNotFoundDialogDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // we need the context for the dialog builder
        final String userid = getArguments().getString(USERID_KEY);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message resource is used as a format pattern, with the user id as its only argument.
        String msg = getString(R.string.error_enroll_biouser_unknown_create);
        builder.setMessage(String.format(msg, userid));
        // Add action buttons
        builder.setNegativeButton(R.string.cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UserNotFoundDialog.this.listener.onUserNotFoundDialogDialogNegativeClick();
                    }
                });

        // The positive button has its own label instead of the generic OK text used elsewhere.
        builder.setPositiveButton(R.string.error_enroll_biouser_unknown_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onUserNotFoundDialogDialogPositiveClick();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
