package com.evberel.kiosk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.kiosk.AdvertisementScreen;

/**
 * Kiosk advertisement mode as a full screen activity: shows the slide show of the advertisement
 * screen it was started with (extra under AdvertisementScreen's class name) until
 * KioskAdvertisementHandler.endAdvertisementModeActivity finishes it.
 */
public class AdvertisementActivity extends Activity
{
	private AdvertisementView mAdvertisementView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		KioskAdvertisementHandler.sAdvertisementActivity = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AdvertisementScreen advertisementScreen = getIntent().getParcelableExtra(AdvertisementScreen.class.getName());
		mAdvertisementView = new AdvertisementView(this, advertisementScreen);
		setContentView(mAdvertisementView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAdvertisementView.startAdvertisementView();
	}

	@Override
	protected void onPause()
	{
		mAdvertisementView.stopAdvertisementView();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (KioskAdvertisementHandler.sAdvertisementActivity == this)
		{
			KioskAdvertisementHandler.sAdvertisementActivity = null;
		}
		super.onDestroy();
	}
}
