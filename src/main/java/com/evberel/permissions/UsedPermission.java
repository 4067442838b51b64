package com.evberel.permissions;

import android.Manifest;

import java.util.Arrays;

/**
 * A permission (or group of permissions requested together) the app uses, with the request code
 * of its request, whether the app needs it, and the icon and texts of the permissions dialog.
 */
public class UsedPermission
{
	public final int mRequestCode;
	public final String[] mPermissionNames;
	public final boolean mIsRequired;
	public final int mPermissionIconResource;
	public final String mDialogTitle;
	public final String mDialogDetails;
	public PermissionState mIsGranted = PermissionState.NOT_ASKED;

	public UsedPermission(int requestCode, String permissionName, boolean isRequired, int permissionIconResource,
			String dialogTitle, String dialogDetails)
	{
		this(requestCode, new String[] {permissionName}, isRequired, permissionIconResource, dialogTitle, dialogDetails);
	}

	public UsedPermission(int requestCode, String[] permissionNames, boolean isRequired, int permissionIconResource,
			String dialogTitle, String dialogDetails)
	{
		mRequestCode = requestCode;
		mPermissionNames = permissionNames;
		mIsRequired = isRequired;
		mPermissionIconResource = permissionIconResource;
		mDialogTitle = dialogTitle;
		mDialogDetails = dialogDetails;
	}

	/**
	 * The names of the permissions, joined; also the key the state is stored under.
	 */
	public String getPermissionNames()
	{
		return Arrays.toString(mPermissionNames);
	}

	public boolean isOfType(String permissionName)
	{
		return Arrays.asList(mPermissionNames).contains(permissionName);
	}

	/**
	 * Location and camera permissions can be granted "only this time": the system takes them back
	 * later, so a stored granted state of them is not kept.
	 */
	public boolean isOneTimePermission()
	{
		for (String name : mPermissionNames)
		{
			if (Manifest.permission.ACCESS_FINE_LOCATION.equals(name) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(name)
					|| Manifest.permission.CAMERA.equals(name) || Manifest.permission.RECORD_AUDIO.equals(name))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "UsedPermission " + getPermissionNames() + ", requestCode " + mRequestCode + ", required " + mIsRequired
				+ ", state " + mIsGranted;
	}
}
