package com.evberel.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;

/**
 * Start of the SignOnPhone app: opens the configured start view (pref_default_signonphone_start_view:
 * "Desktop" for SOPDesktopActivity, "ServiceProvider" for SOPServiceProviderActivity, "eSAW" for
 * SOPeSAWActivity) and stays below it. When that screen comes back after a reset was asked for
 * (sReset), the settings are reset and the start view opens again; otherwise the app ends. The
 * root/hook detection flags travel on to the started screen.
 */
public class SOPStartActivity extends AppCompatActivity
{
	private static final String TAG = "SOPStartActivity";
	private static final int REQUEST_CODE_START_VIEW = 1;

	/** Set by a screen that asks for all settings to be reset. */
	public static boolean sReset = false;

	private boolean rootDetected = false;
	private boolean hookDetected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppContext.mCurrentActivity = this;
		SOPeSAWActivity.sCloseApplication = false;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			rootDetected = extras.getBoolean("already_root_detected", false);
			hookDetected = extras.getBoolean("already_hook_detected", false);
		}
		if (savedInstanceState == null)
			startStartView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppContext.mCurrentActivity = this;
	}

	private void startStartView()
	{
		String startView = AppContext.mResources.getString(R.string.pref_default_signonphone_start_view);
		SIGNificantLog.d(TAG, "start view: " + startView);
		Class<?> target;
		if ("ServiceProvider".equals(startView))
			target = SOPServiceProviderActivity.class;
		else if ("eSAW".equals(startView))
			target = SOPeSAWActivity.class;
		else
			target = SOPDesktopActivity.class;
		Intent intent = new Intent(this, target);
		intent.putExtra("already_root_detected", rootDetected);
		intent.putExtra("already_hook_detected", hookDetected);
		startActivityForResult(intent, REQUEST_CODE_START_VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AppContext.mCurrentActivity = this;
		if (requestCode != REQUEST_CODE_START_VIEW)
			return;
		if (data != null)
		{
			rootDetected = data.getBooleanExtra("already_root_detected", rootDetected);
			hookDetected = data.getBooleanExtra("already_hook_detected", hookDetected);
		}
		if (sReset)
		{
			sReset = false;
			SOPSettingsActivity.resetToDefaultSettings();
			SOPFileHandler.removeCustomFile();
			SOPFileHandler.removeServiceIdentifierFile();
			SOPeSAWActivity.sCloseApplication = false;
			startStartView();
		}
		else
		{
			finish();
		}
	}
}
