/*
 * Lists the app's permissions in a non-cancelable dialog with a single positive button whose label
 * decides what it does. onPrepareDialog must run before show, because it fetches the positive
 * button that show attaches its listener to. onPermissionsUpdated refreshes the list and the
 * button after permission results change. The button stays hidden until all required permissions
 * are granted, but a permanently denied required permission shows a warning and turns the button
 * into a link to the system app settings. With the ok label, the button continues the app flow and
 * dismisses the dialog.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.ui.adapters.PermissionsAdapter;

public class PermissionsDialog
    extends AlertDialog
    implements DialogInterface.OnClickListener
{
	private PermissionsAdapter permissionsAdapter;

	private Button             positiveButton;

	private TextView           warningText;

	@SuppressLint("InflateParams")
	public PermissionsDialog(Context context)
	{
		super(context);

		if (this.getWindow() != null)
		{
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dialog_permission_layout, null);

		if (dialogView == null)
		{
			SIGNificantLog.d("PermissionsDialog, dialogView is null!");
			return;
		}

		this.setView(dialogView);

		this.setTitle(AppContext.mResources.getString(R.string.dialog_permissions_title));

		this.setInverseBackgroundForced(true);

		ListView lv = (ListView) dialogView.findViewById(R.id.dialog_permissions_list_view);
		// notifyDataSetChanged in onPermissionsUpdated is what makes this adapter redraw the rows.
		permissionsAdapter = new PermissionsAdapter();
		lv.setAdapter(permissionsAdapter);

		warningText = (TextView) dialogView.findViewById(R.id.dialog_permissions_warning_required_denied);

		this.setButton(DialogInterface.BUTTON_POSITIVE,
		               AppContext.mResources.getString(R.string.dialog_permissions_btn_ok),
		               this);
		
		// Neither the back key nor a touch outside closes the dialog, so leaving it depends on the
		// positive button's listener set in show.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}

	public void onPrepareDialog()
	{
		this.getWindow().getAttributes().dimAmount = 0.5f;

		this.positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);

		// Order matters: updateWarningVisibility runs last so that a permanently denied required
		// permission can show the button again after updateButtonState hid it.
		this.updateButtonState();
		this.updateWarningVisibility();
		
		// dim the background behind the dialog
		if (this.getWindow() != null)
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	/**
	 * Shows the button only when every required permission is granted. GONE removes it from the
	 * layout rather than just hiding it.
	 */
	private void updateButtonState()
	{
		if (PermissionsHandler.sharedInstance()
		                      .areAllRequiredPermissionsGranted(AppContext.mContext))
		{
			this.positiveButton.setVisibility(View.VISIBLE);
			this.positiveButton.setClickable(true);
		}
		else
		{
			this.positiveButton.setVisibility(View.GONE);
			this.positiveButton.setClickable(false);
		}
	}

	public void onPermissionsUpdated()
	{
		// The adapter is null only when the constructor returned early, so in that case there is
		// nothing to refresh.
		if (this.permissionsAdapter != null)
		{
			this.permissionsAdapter.notifyDataSetChanged();

			this.updateButtonState();
			this.updateWarningVisibility();
		}
	}

	private void updateWarningVisibility()
	{
		// The first required permission in the DENIED_ALWAYS state ends the scan, showing the
		// warning and relabeling the button for settings. Optional permissions never trigger this.
		for (UsedPermission permission : PermissionsHandler.sharedInstance().mUsedPermissions)
		{
			if (permission.mIsGranted == PermissionState.DENIED_ALWAYS
			        && permission.mIsRequired)
			{
				this.warningText.setVisibility(View.VISIBLE);

				if (this.positiveButton != null)
				{
					this.positiveButton.setVisibility(View.VISIBLE);
					this.positiveButton.setClickable(true);
					this.positiveButton.setText(AppContext.mResources.getString(R.string.dialog_permissions_to_settings));
				}

				return;
			}
		}

		// This is reached only when no required permission is permanently denied, so the label
		// returns to the ok text that show's listener checks for.
		if (this.positiveButton != null)
		{
			this.positiveButton.setText(AppContext.mResources.getString(R.string.dialog_permissions_btn_ok));
		}

		this.warningText.setVisibility(View.GONE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			// Nothing happens here because show replaces the button's click handling with its own
			// listener, which also stops the dialog from dismissing itself on click.
			case DialogInterface.BUTTON_POSITIVE:
				// ok button was clicked
				break;

			default:
				super.dismiss();
				break;
		}
	}

	@Override
	public void show()
	{
		super.show();

		this.positiveButton.setOnClickListener(v ->
		{
			// The action is chosen by comparing the current label with the ok string, so the text
			// set in updateWarningVisibility is what switches between the two behaviours.
			if (((Button) v).getText()
			                .equals(AppContext.mResources.getString(R.string.dialog_permissions_btn_ok))) // "Ok"
			{
				// ok button:
				// show info guide or start the correct activity
				if (AppContext.mCurrentDocumentImage != null)
				{
					AppContext.mCurrentDocumentImage.showInfoGuide();
				}
				else if (AppContext.mCurrentActivity instanceof ISOPActivityStart)
				{
					((ISOPActivityStart) AppContext.mCurrentActivity).startCorrectActivity(true, true);
				}

				// Only client and standalone apps start location updates or process a pending
				// intent after the permissions are confirmed.
				if (AppContext.isClientApp() || AppContext.isStandaloneApp())
				{
					// start location update requests and process a pending intent
					LocationHandler.startLocationUpdates();

					if (PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted
					    && AppContext.mCurrentDocumentImage != null)
					{
						// The pending-intent flag is cleared before processIntent runs, so one
						// grant processes the intent once.
						PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted = false;
						AppContext.mCurrentDocumentImage.processIntent();
					}
				}

				// Only the ok path dismisses. With the settings label, the dialog stays open after
				// opening the system app settings.
				this.dismiss();
			}
			else
			{
				// change settings button:
				GeneralUtils.openSystemApplicationSettings();
			}
		});
	}
}
