/*
 * Lists the app's used permissions from the shared PermissionsHandler as rows with an icon, title,
 * details, a required or optional marker, a request button and a state icon. Each permission's
 * state decides what its row offers. NOT_ASKED, DENIED_ONE_TIME and
 * GRANTED_BUT_REQUIRES_ADDITIONAL_INFO can be requested through the handler. DENIED_ALWAYS sends
 * required permissions to the app's system settings, and GRANTED takes no action. Every view
 * lookup is null-checked, so the row layout may leave any of these views out.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;

/**
 * {@link android.widget.ArrayAdapter} that lists the used permissions
 */
@SuppressLint("InflateParams")
public class PermissionsAdapter extends ArrayAdapter<UsedPermission>
{
	public PermissionsAdapter()
	{
		// The base class gets the handler's mUsedPermissions list as its items, while rows
		// themselves are inflated in getView from their own layout.
		super(AppContext.mCurrentActivity, R.layout.dialog_permission_layout, PermissionsHandler.sharedInstance().mUsedPermissions);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
        	// Only new rows are inflated; recycled rows are rebound below, listeners included.
        	convertView = AppContext.getLayoutInflater(true).inflate(R.layout.permission_list_item, null);
        }

        final UsedPermission permission = getItem(position);
        
		if (permission != null) 
		{
			// The listener captures this row's permission and is replaced on every bind, so a
			// recycled row acts on the item it now shows.
			convertView
			.findViewById(R.id.permission_item_container).setOnClickListener(
					new View.OnClickListener() 
					{

						@Override
						public void onClick(View v) 
						{

							switch ( permission.mIsGranted ) 
							{
								case NOT_ASKED:
								case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
								case DENIED_ONE_TIME:
									// These three states can still be asked for, so a click goes
									// straight to the handler's request flow.
									PermissionsHandler.sharedInstance().requestPermission(AppContext.mContext, permission);
									break;
								case DENIED_ALWAYS:
								{
									// Only redirect to the app settings if this permission is explicitly required
									if (permission.mIsRequired)
									GeneralUtils.openSystemApplicationSettings();
								} break;
								// Granted permissions need no action, and any other state is
								// ignored.
								case GRANTED:
								default:
									break;									
							}
						}
					});

			// The logo image needs a native icon wich is in system application if we should get it
			ImageView logoImageView = (ImageView) convertView.findViewById(R.id.permission_item_logo);

			if ( null != logoImageView )
			{
				try
				{
					// mPermissionIconResource is resolved through the resources of the platform's
					// "android" package, not the app's; a missing package or id throws and lands
					// in the catch below.
					logoImageView.setImageDrawable(AppContext.mContext.getPackageManager()
							.getResourcesForApplication("android").getDrawable(permission.mPermissionIconResource));
					
					// Tints the platform icon with the dialog's logo color.
					logoImageView.setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.permission_dialog_logo_icon_color));
					logoImageView.setVisibility(View.VISIBLE);
				}
				catch ( Exception e )
				{
					// A failed icon lookup is only logged; the row still binds, with the icon
					// hidden but its space kept.
					SIGNificantLog.w("Failed to retrieve permission logo for permission: " + permission.getPermissionNames());
					
					// The icon could not be loaded, clear it from the view
					logoImageView.setVisibility(View.INVISIBLE);
				}
			}
			
			TextView titleTextView = (TextView) convertView.findViewById(R.id.permission_item_title);

			if ( null != titleTextView )
			{
				titleTextView.setText(permission.mDialogTitle);
			}
			
			TextView detailsTextView = (TextView) convertView.findViewById(R.id.permission_item_details);

			if ( null != detailsTextView )
			{
				detailsTextView.setText(permission.mDialogDetails);
			}		
			
			TextView isRequiredTextView = (TextView) convertView.findViewById(R.id.permission_item_isrequired);
			
			if (null != isRequiredTextView)
			{
				// Made visible on every bind so a recycled row always shows the marker.
				isRequiredTextView.setVisibility(View.VISIBLE);
				
				// The localized hint is wrapped in parentheses, and its text color below follows
				// the same required or optional choice.
				String isRequiredMarker = "(";
				
				if (permission.mIsRequired)
				{
					isRequiredMarker += AppContext.mResources.getString(R.string.dialog_permissions_required_hint);
				}
				else
				{
					isRequiredMarker += AppContext.mResources.getString(R.string.dialog_permissions_optional_hint);
				}
				
				isRequiredMarker += ")";
				
				isRequiredTextView.setText(isRequiredMarker);
				
				
				if (permission.mIsRequired)
				{
					isRequiredTextView.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.permission_dialog_item_isrequired_text_color));
				}
				else
				{
					isRequiredTextView.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.permission_dialog_item_isoptional_text_color));
				}				
			}

			Button requestPermissionButton = (Button ) convertView.findViewById(R.id.permission_request_button);
			
			if ( null != requestPermissionButton )
			{
				// The same three requestable states as the row click; the button is their visible
				// way to start the request.
				if ( permission.mIsGranted == PermissionState.NOT_ASKED
						|| permission.mIsGranted == PermissionState.DENIED_ONE_TIME
						||permission.mIsGranted == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
				{

					if ( permission.mIsGranted == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO )
					{
						// The permission is granted but still needs more information, so the
						// button is labelled as an update rather than a request.
						requestPermissionButton.setText(R.string.dialog_permissions_update_button_text);
					}
					else
					{
						requestPermissionButton.setText(R.string.dialog_permissions_request_button_text);
					}
					// This requested permission can still be requested
					// configure and display the request button 
					requestPermissionButton.setVisibility(View.VISIBLE);
					requestPermissionButton.setOnClickListener(new View.OnClickListener() 
					{

						@Override
						public void onClick(View v) 
						{
							// Trigger the request permission process
							PermissionsHandler.sharedInstance().requestPermission(AppContext.mContext, permission);
						}
					});
				}
				else
				{
					// The permission can not be requested in this state
					requestPermissionButton.setVisibility(View.GONE);
				}
			}
			
			ImageView permissionButtonImageView = (ImageView) convertView.findViewById(R.id.permission_request_imagebutton);

			if ( null != permissionButtonImageView )
			{
				// For GRANTED and DENIED_ALWAYS the button is hidden and this icon takes its
				// place; for any other state the icon's visibility is left as it was.
				switch ( permission.mIsGranted ) 
				{
					case GRANTED:
						// This requested permission is already in the granted state
						// display the check icon
						permissionButtonImageView.setImageResource(R.drawable.permission_check);
						permissionButtonImageView.setVisibility(View.VISIBLE);
						break;
					// The app cannot ask again in this state, so only the row click, and only for
					// required permissions, leads on to the settings.
					case DENIED_ALWAYS:
						permissionButtonImageView.setImageResource(R.drawable.permission_denied);
						permissionButtonImageView.setVisibility(View.VISIBLE);
						break;
						
					case NOT_ASKED:
					case DENIED_ONE_TIME:
					case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
						// hide the graphics while the permission can still be requested
						permissionButtonImageView.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
        }
		
        return convertView;
    }
}
