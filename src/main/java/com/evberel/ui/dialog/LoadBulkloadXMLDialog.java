/*
 * Collects a bulkload server address and credentials, stores them in the app preferences and hands
 * them to LoadBulkloadXMLHandler to start loading. updateDialogViewFromSharedPrefs fills the
 * fields from the stored preferences. show reads those fields directly, so when it skips the
 * dialog it loads with whatever they currently hold. The positive button saves the entered values
 * and starts loading, and any other button just dismisses. Both loading paths pass the handler a
 * two-element list with the username first and the password second.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;

public class LoadBulkloadXMLDialog
		extends AlertDialog
		implements DialogInterface.OnClickListener
{
	private EditText			serverInput;

	private EditText			usernameInput;

	private EditText			passwordInput;

	private CheckBox			saveCredentialsCheckBox;

	private CheckBox			dontShowAgainCheckBox;

	@SuppressLint("InflateParams")
	public LoadBulkloadXMLDialog(Context context)
	{
		super(context);

		// Keeps the soft keyboard from opening on its own when the dialog appears.
		this.getWindow()
		    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater inflater = (LayoutInflater) this.getContext()
		                                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent because the AlertDialog supplies its own container through
		// setView. If inflation yields null, the constructor stops early and the input fields stay
		// unassigned.
		View dialogView = inflater.inflate(R.layout.dialog_add_bulkloading_layout, null);

		if (dialogView == null)
		{
			SIGNificantLog.d("LoadBulkloadXMLDialog, dialogView is null!");
			return;
		}

		this.setView(dialogView);

		this.setTitle(AppContext.mResources.getString(R.string.dialog_bulkloading_title));

		this.serverInput = (EditText) dialogView.findViewById(R.id.dialog_bulkloading_server_input);
		this.usernameInput = (EditText) dialogView.findViewById(R.id.dialog_bulkloading_user_input);
		this.passwordInput = (EditText) dialogView.findViewById(R.id.dialog_bulkloading_password_input);
		this.saveCredentialsCheckBox = (CheckBox) dialogView.findViewById(R.id.dialog_bulkloading_save_credentials);
		this.dontShowAgainCheckBox = (CheckBox) dialogView.findViewById(R.id.dialog_bulkloading_not_show_again);

		// Both buttons route to this dialog's onClick, which tells them apart by the which
		// argument.
		this.setButton(DialogInterface.BUTTON_NEGATIVE,
		               AppContext.mResources.getString(R.string.cancelText),
		               this);
		this.setButton(DialogInterface.BUTTON_POSITIVE,
		               AppContext.mResources.getString(R.string.dialog_bulkloading_positive_button),
		               this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				// Dismissing first does not clear the views, so the values read below are still
				// the ones the user typed.
				this.dismiss();

				try
				{
					String serverAddress = this.serverInput.getText()
					                                       .toString();
					String username = this.usernameInput.getText()
					                                    .toString();
					String password = this.passwordInput.getText()
					                                    .toString();
					boolean saveCredentials = this.saveCredentialsCheckBox.isChecked();
					boolean dontShowAgain = this.dontShowAgainCheckBox.isChecked();

					// save entered values to app prefs

					AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_bulkloading_server),
					                                  serverAddress);

					// Credentials are written only when the box is ticked. Unticking it does not
					// remove previously stored ones, but the flag written below records false.
					if (saveCredentials == true)
					{
						AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_username),
						                                  username);
						AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_password),
						                                  password);
					}

					AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials),
					                                   saveCredentials);

					// Once this is stored as true, later calls to show skip the dialog unless the
					// handler reports that the previous request failed.
					AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
					                                   dontShowAgain);

					// Order matters: index 0 is the username and index 1 the password, the same
					// layout that show builds.
					ArrayList<String> attributeValues = new ArrayList<String>();
					attributeValues.add(username);
					attributeValues.add(password);
					LoadBulkloadXMLHandler.setAttributeValues(attributeValues);

					LoadBulkloadXMLHandler.loadBulkloadXml(serverAddress);
				}
				catch (Exception e)
				{
					// Any failure while saving or starting the load is only printed. The dialog is
					// already gone, so nothing is shown to the user.
					e.printStackTrace();
				}

				break;

			default:
				this.dismiss();
				break;
		}
	}

	/**
	 * Fills every input from the preferences. The server and both checkboxes fall back to resource
	 * defaults, and username and password fall back to empty text.
	 */
	public void updateDialogViewFromSharedPrefs()
	{
		this.serverInput.setText(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_bulkloading_server),
		                                                           AppContext.mResources.getString(R.string.pref_default_bulkloading_server)));

		this.usernameInput.setText(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username),
		                                                             ""));
		this.passwordInput.setText(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password),
		                                                             ""));

		this.saveCredentialsCheckBox.setChecked(AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials),
		                                                                           AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials)));

		this.dontShowAgainCheckBox.setChecked(AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
		                                                                         AppContext.mResources.getBoolean(R.bool.pref_default_bulkloading_dialog_dont_show_again)));
	}

	@Override
	public void show()
	{
		// The dialog is skipped only when both conditions hold: don't-show-again is true (using
		// the resource default if it is unset) and the last request did not fail. After a failure
		// the dialog appears so the user can correct the input.
		if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
		                                       AppContext.mResources.getBoolean(R.bool.pref_default_bulkloading_dialog_dont_show_again)) == true
			&& LoadBulkloadXMLHandler.didLastRequestFail() == false)
		{
			// don't show dialog anymore,
			// start bulkloading immediately with the current input values
			String serverAddress = this.serverInput.getText()
			                                       .toString();
			String username = this.usernameInput.getText()
			                                    .toString();
			String password = this.passwordInput.getText()
			                                    .toString();

			ArrayList<String> attributeValues = new ArrayList<String>();
			attributeValues.add(username);
			attributeValues.add(password);
			LoadBulkloadXMLHandler.setAttributeValues(attributeValues);

			LoadBulkloadXMLHandler.loadBulkloadXml(serverAddress);
		}
		else
		{
			// Otherwise the normal dialog is displayed, and loading waits for the positive button.
			super.show();
		}
	}
}
