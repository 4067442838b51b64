/*
 * Wraps an AdvertisementView in a full-screen DialogFragment. The screen travels in the fragment
 * arguments, so newInstance should be used, and onCreateDialog reads the screen back whenever the
 * dialog is created. The view exists only after onCreateDialog, and onResume and onPause start and
 * stop its slide show along with the fragment's lifecycle.
 */
package com.evberel.kiosk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evberel.kiosk.AdvertisementScreen;

/**
 * Kiosk advertisement mode as a full screen dialog over the current activity, showing the slide
 * show of its advertisement screen until KioskAdvertisementHandler.endAdvertisementModeDialog
 * dismisses it.
 */
public class AdvertisementDialog extends DialogFragment
{
	private static final String ARG_SCREEN = AdvertisementScreen.class.getName();

	private AdvertisementView mAdvertisementView;

	public static AdvertisementDialog newInstance(AdvertisementScreen advertisementScreen)
	{
		AdvertisementDialog dialog = new AdvertisementDialog();
		Bundle args = new Bundle();
		args.putParcelable(ARG_SCREEN, advertisementScreen);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Shows another screen; a shown dialog switches to it at once.
	 */
	public void setAdvertisementScreen(AdvertisementScreen advertisementScreen)
	{
		// Updating the arguments means a dialog created again later also shows the new screen.
		if (getArguments() != null)
		{
			getArguments().putParcelable(ARG_SCREEN, advertisementScreen);
		}
		if (mAdvertisementView != null)
		{
			mAdvertisementView.setAdvertisementScreen(advertisementScreen);
			// Restarts the slide show so the new screen appears without waiting for a resume.
			mAdvertisementView.startAdvertisementView(-1);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Without arguments the view gets a null screen.
		AdvertisementScreen advertisementScreen = getArguments() != null ? (AdvertisementScreen) getArguments().getParcelable(ARG_SCREEN) : null;
		mAdvertisementView = new AdvertisementView(getActivity(), advertisementScreen);

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(mAdvertisementView);
		if (dialog.getWindow() != null)
		{
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The view is null until onCreateDialog has built it.
		if (mAdvertisementView != null)
		{
			mAdvertisementView.startAdvertisementView();
		}
	}

	@Override
	public void onPause()
	{
		if (mAdvertisementView != null)
		{
			mAdvertisementView.stopAdvertisementView();
		}
		super.onPause();
	}
}
