package com.evberel.ui;

import android.net.Uri;
import android.os.Bundle;

import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;

/**
 * The document screen of the SignAnyWhere viewer app: the document view of DocumentImage, which
 * the SignAnyWhere SDK (SignAnyWhereSdkManager.openWorkstepFromUri) hands worksteps to.
 *
 * When the user closes it, sCloseApplication asks the SignOnPhone screens still in the task to go
 * back to the start (SOPOnlineActivity and SOPServiceProviderActivity read it in onStart); a new
 * start of this screen or of SOPStartActivity clears it.
 */
public class SOPeSAWActivity extends DocumentImage
{
	private static final String DEBUG_TAG = "SOPeSAWActivity";

	/** Set when this screen was closed by the user; the other SignOnPhone screens then close too. */
	public static boolean sCloseApplication = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		sCloseApplication = false;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Opens the workstep the uri names. Without the storage permission the permission is asked for
	 * first; PermissionsHandler keeps the uri and loads it once the permission is granted.
	 */
	public void openWorkstepFromUri(Uri uri)
	{
		SIGNificantLog.d(DEBUG_TAG, "openWorkstepFromUri: " + uri);
		if (uri == null)
			return;
		if (PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(this, uri, false, false))
			WorkstepDocumentHandler.loadWorkstepDocumentFromUri(null, uri, false, false);
	}

	/**
	 * The answer to the storage permission request. A pending document was already loaded by
	 * PermissionsHandler; here the menu is refreshed, as signing and saving depend on the permission.
	 */
	public void handleWriteExternalStorage(boolean permissionGranted, boolean additionalInfoProvided)
	{
		SIGNificantLog.d(DEBUG_TAG, "handleWriteExternalStorage: granted " + permissionGranted + ", info " + additionalInfoProvided);
		closeOptionsMenu();
		invalidateOptionsMenu();
	}

	@Override
	public void onDestroy()
	{
		if (isFinishing())
			sCloseApplication = true;
		super.onDestroy();
	}
}
