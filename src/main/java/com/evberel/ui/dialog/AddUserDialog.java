package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

// Class to add a user dialog
public class AddUserDialog extends AllowingStateLossDialogFragment
{
	private EditText userIdInput;
	private EditText fullNameInput;
	
	private static final String userIdKey = "extra_user_id";
	private static final String fullNameKey = "extra_fullname_id";
	private static final String executeAfterOkKey = "extra_execute_after_ok";
	
	// Use this instance of the interface to deliver action events
    AddUserDialogListener listener;
    
    // The context that attaches this dialog fragment must
    // implement this interface in order to receive event callbacks.
    // Each method passes the DialogFragment in case the host needs to query it.
    public interface AddUserDialogListener 
    {
        void onAddUserDialogPositiveClick(AddUserDialog dialog, boolean executeAfterOk);
        void onAddUserDialogNegativeClick(AddUserDialog dialog);
    }
    
    
    /**
     * Overload for callers without a name; the full-name argument is stored as null.
     */
    public static AddUserDialog newInstance(final String userId, final boolean executeAfterOk)
    {
    	return newInstance(userId, null, executeAfterOk);
    }
    
    /**
     * Values are kept in the fragment arguments, so they are still there when the framework
     * recreates the dialog. executeAfterOk is never used by the dialog itself; it is handed back
     * unchanged in the positive-button callback.
     */
    public static AddUserDialog newInstance(final String userId, final String fullName, final boolean executeAfterOk)
    {
    	final AddUserDialog fragment = new AddUserDialog();
    	// The capacity is only an initial size hint; the bundle still grows to hold all three
    	// entries.
    	final Bundle args = new Bundle(1);
        args.putString(userIdKey, userId);
        args.putString(fullNameKey, fullName);
        args.putBoolean(executeAfterOkKey, executeAfterOk);
        fragment.setArguments(args);
        return fragment;
    }
    
    // Override the Fragment.onAttach() method to instantiate the AddUserDialogListener
    @Override
    public void onAttach(final Context activity)
    {
        super.onAttach(activity);
	    
        // Verify that the host implements the callback interface
        try
        {
            // Instantiate the AddUserDialogListener so we can send events to the host
            this.listener = (AddUserDialogListener) activity;
        }
        catch (final ClassCastException e)
        {
            // The host doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement AddUserDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
    	// getArguments() is set only for instances built through newInstance.
    	final String userId = getArguments().getString(userIdKey);
    	final String fullName = getArguments().getString(fullNameKey);
    	
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Set the Title
        builder.setTitle(getString(R.string.dialog_add_user_title));
        
        // Get the layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_user_add, null);
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);
        
        // Set the inputs
        this.userIdInput = (EditText)view.findViewById(R.id.editTextDialogAddUserId);
        this.userIdInput.setText(userId);
        this.fullNameInput = (EditText)view.findViewById(R.id.editTextDialogDisplayName);
        this.fullNameInput.setText(fullName);
        
        // Add action buttons
        builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // listener is assigned in onAttach, so both buttons rely on the host implementing
                // AddUserDialogListener.
                AddUserDialog.this.listener.onAddUserDialogNegativeClick(AddUserDialog.this);
            }
        });
        
        builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // The flag is read at click time from the arguments, so it still matches what
                // newInstance received after the dialog is recreated.
                AddUserDialog.this.listener.onAddUserDialogPositiveClick(AddUserDialog.this, getArguments().getBoolean(executeAfterOkKey));
            }
        });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    /**
     * The inputs exist only after onCreateDialog has run; before that, both getters throw a
     * NullPointerException.
     */
    public String getFullName()
    {
    	return this.fullNameInput.getText().toString();
    }
    
    public String getUserId()
    {
    	return this.userIdInput.getText().toString();
    }
}
