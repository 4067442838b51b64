package com.evberel.helper.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

/**
 * Local broadcast receiver of DocumentImage for the action "bio-verification".
 * CaptureSignature sends its finished signature (status BIO_VERIFICATION_REQUEST) on this action
 * instead of returning it as the activity result when the signature must be verified
 * biometrically. The receiver hands it to DocumentImage's result handling of the capture request
 * (request code 1), which signs it on the server; the verification answer goes back to
 * CaptureSignature through DocumentImage.sendBroadcast2CaptureSignature on the same action.
 * Those answers (other statuses) arrive here as well and are ignored.
 */
public class DocumentImageBroadcastReceiver extends BroadcastReceiver
{
	private static final int REQUEST_CODE_CAPTURE_SIGNATURE = 1;

	private final DocumentImage mDocumentImage;

	public DocumentImageBroadcastReceiver(DocumentImage documentImage)
	{
		mDocumentImage = documentImage;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !CaptureSignature.INTENT_BIO_VERIFICATION_ACTION.equals(intent.getAction()))
		{
			return;
		}

		int status = intent.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
		if (status != CaptureSignature.BIO_VERIFICATION_REQUEST)
		{
			return;
		}

		SIGNificantLog.d("DocumentImageBroadcastReceiver, signature for bio verification received");
		mDocumentImage.onActivityResult(REQUEST_CODE_CAPTURE_SIGNATURE, Activity.RESULT_OK, intent);
	}
}
