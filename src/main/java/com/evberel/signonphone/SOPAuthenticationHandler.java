/*
 * Lazily created singleton for SignOnPhone server authentication: it builds the credentials
 * dialog, stores entered credentials in preferences and then lets an online activity continue. It
 * also reports whether a username is stored or given credentials are complete.
 */
package com.evberel.signonphone;

import android.app.Activity;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;

public class SOPAuthenticationHandler 
{
	private static SOPAuthenticationHandler sInstance = null;
	
	public static SOPAuthenticationHandler sharedInstance()
	{
		if(sInstance == null)
		{
			sInstance = new SOPAuthenticationHandler();
		}
		
		return sInstance;
	}
	
	private SOPAuthenticationHandler()
	{
	}
	
	public AuthentificationDialog getAuthentificationDialog()
	{
		// Drops the activity's cached managed dialog 106, so a later showDialog(106) builds a
		// fresh one instead of reusing the old one.
		AppContext.mCurrentActivity.removeDialog(106);
		return new AuthentificationDialog(AppContext.mCurrentActivity, AuthentificationDialogType.SignOnPhoneAuthentifcation);
	}
	
	public void onPositiveButtonClicked(String username,String password)
	{
		// store given username and password in shared preferences
		String key_server_username = AppContext.mResources.getString(R.string.pref_key_signonphone_server_username);
    	String key_server_password = AppContext.mResources.getString(R.string.pref_key_signonphone_server_password);
    	AppContext.mPreferences.putString(key_server_username, username);
    	AppContext.mPreferences.putString(key_server_password, password);
    	
    	Activity currentActivity = AppContext.mCurrentActivity;
    	// The credentials are always stored, but only an SOPOnlineActivity is told to continue.
    	if(currentActivity instanceof SOPOnlineActivity)
    	{
    		((SOPOnlineActivity) currentActivity).onAcceptTokenClicked();
    	}
	}
	
	public boolean isUsernameAvailable()
	{
		String currentUsername = AppContext.mPreferences.getString(
    			AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), 
    			AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));
    	// A stored value that is null or empty counts as no username; the resource default is used
    	// when the key is absent.
    	if(currentUsername == null || currentUsername.equals(""))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	public boolean shouldAddCredentials(String username, String password)
	{
    	// True only when both values are non-null and non-empty.
    	if(username != null && !username.equals("") && password != null && !password.equals(""))
		{
			return true;
		}
		
		return false;
	}
}
