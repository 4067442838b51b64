/*
 * Starts the QR code scan activity once camera permission is granted, and on a successful result
 * vibrates the device and passes the scanned text to the SDK as a URI to load a workstep document.
 * A single shared instance keeps the scanInProgress flag. This flag blocks a second launch until a
 * result with the scan request code arrives or changeIsQRCodeScannerExecuted resets it. The launch
 * and the result handling are linked by the same request code, 15.
 */
package com.evberel.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;

public class QrCodeHelper extends AppCompatActivity
{
	private boolean scanInProgress = false;

	// Singleton pattern
	private static QrCodeHelper instance = null;

	@SuppressLint("InlinedApi")
	public static QrCodeHelper getInstance()
	{
		if (instance == null)
		{
			instance = new QrCodeHelper();
		}

		return instance;
	}

	public void executeQrCodeScanner()
	{
		// When permission is not granted yet, no scan starts; the dialog is shown only when the
		// permission state is denied always.
		if (!PermissionsHandler.sharedInstance()
				.requestCameraPermission(AppContext.mContext, true))
		{
			if (PermissionsHandler.sharedInstance()
					.getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS)
			{
				AppContext.mCurrentActivity.showDialog(117);
			}
		}
		else
		{
			startQrCodeScan();
		}
	}

	private void startQrCodeScan()
	{
		// check if QRCode scanner is not already opened
		if (!scanInProgress)
		{
			scanInProgress = true;
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			// Limiting the intent to this app's own package means the scan action must be handled
			// inside the app.
			intent.setPackage(AppContext.mContext.getPackageName());
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			intent.putExtra("SAVE_HISTORY", false);
			AppContext.mCurrentActivity.startActivityForResult(intent, 15);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 15)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// vibrate device
				vibrateDevice();
				// handle scan result
				String contents = intent.getStringExtra("SCAN_RESULT");
				SdkManager.sharedInstance().loadWorkstepDocumentFromUri(Uri.parse(contents), true);
			}
			// The flag is cleared for every result with this request code, including a cancel, so
			// another scan can be started afterwards.
			scanInProgress = false;
		}
	}

	/**
	 * enables or disables the scannerExecuted value
	 *
	 * @param bool whether a QRCode scan is in progress
	 */
	public void changeIsQRCodeScannerExecuted(boolean bool)
	{
		scanInProgress = bool;
	}

	/**
	 * vibrates the device when a QRCode was scanned
	 */
	private void vibrateDevice()
	{
		try
		{
			Vibrator v = (Vibrator) AppContext.mContext.getSystemService(Context.VIBRATOR_SERVICE);

			if (v.hasVibrator())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Vibrates for 200 ms, using VibrationEffect from Android O and the plain
					// duration call on older versions; any exception is only logged.
					v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
				}
				else
					v.vibrate(200l);
			}
		}
		catch (Exception e)
		{
			SIGNificantLog.d("QrCodeHelper - Vibrator error\nException: " + e.toString());
		}
	}
}
