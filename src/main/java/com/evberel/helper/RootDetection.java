/*
 * Reads the configured root-detection level from a resource and checks the device for signs of
 * root using RootBeer's checks.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;

import com.scottyab.rootbeer.RootBeer;
import com.evberel.signature_sdk.R;

public class RootDetection
{
	public enum Setting
	{
		OFF,
		SHOW_WARNING,
		PREVENT_USE
	}

	public static Setting getRootDetectionSetting()
	{
		int index = AppContext.mResources.getInteger(R.integer.pref_default_root_detection);

		// The integer is used as an index into the declared order: 0 is OFF, 1 SHOW_WARNING, 2
		// PREVENT_USE. Any other value throws.
		return Setting.values()[index];
	}

	@SuppressLint("HardwareIds")
	public static boolean isDeviceRooted(boolean printSigLog)
	{
		// With printSigLog set, an emulator counts as rooted before any RootBeer check runs.
		if (printSigLog && Emulator.DeviceIsEmulator())
		{
			return true;
		}

		RootBeer rootBeer = new RootBeer(AppContext.mContext);

		if (rootBeer.detectRootManagementApps() || rootBeer.detectPotentiallyDangerousApps() || rootBeer.checkForBinary("su") || rootBeer.checkForRWPaths()
				|| rootBeer.detectTestKeys() || rootBeer.checkSuExists() || rootBeer.checkForRootNative() || rootBeer.checkForMagiskBinary())
		{
			SIGNificantLog.w("RootDetection - device is rooted");
			return true;
		}

		return false;
	}
}
