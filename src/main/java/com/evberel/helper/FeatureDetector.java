package com.evberel.helper;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Static capability checks. The thresholds are public and not final, so changing one affects every
 * later call.
 */
public class FeatureDetector {

	//static variables used for feature-detection
	/**
	 * Maximum screen diagonal of a device that is treated as smartphone.
	 * Unit: inches.
	 */
	public static float MAX_SMARTPHONE_SCREENDIAGONAL = (float) 4.8;
	/**
	 * Minimum screen diagonal of a device that is able to function as
	 * tablet in the stylus mode.
	 * Unit: inches.
	 */
	public static float MIN_STYLUSMODE_SCREENDIAGONAL = (float) 3.0;
	/**
	 * Minimum smallest screen width (in dp) of a device that is treated as tablet.
	 */
	public static int MIN_TABLET_SCREEN_WIDTH_DP = 520;

	/**
	 * Detects if a captured signature contains pressure-data.
	 * @param capturedWithPressure
	 * 		at least one SigPan-capture-pressure > 0 present?
	 * @return TRUE, if a device seems to contain advanced stylus-data. Always returns FALSE if the device
	 * seems to be an emulator.
	 */
	public static boolean hasPressureSupport(boolean capturedWithPressure) {
		// The emulator test runs first, so an emulator reports no pressure even for a capture with
		// pressure.
		if ((Emulator.DeviceIsEmulator() ? 0 : 1) == 0)
			return false;
		if ((capturedWithPressure ? 0 : 1) == 0) {
			SIGNificantLog.d("CaptureSignature, hasPressureSupport: " + capturedWithPressure);
			return true;
		}else {
			SIGNificantLog.d("CaptureSignature, hasPressureSupport: " + false);
			return false;
		}
	}

	/**
	 * Detects multitouch distinct on touch screens via the package manager. Returns false if the check fails with a VerifyError.
	 */
	public static boolean hasTouchscreenMultitouchDistinctSupport() {
		boolean b;
		// AppContext.mCurrentActivity must be set. Only VerifyError is caught below, and any other
		// throwable propagates.
		PackageManager pm = AppContext.mCurrentActivity.getPackageManager();
			try
			{
				b = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
				SIGNificantLog.d("multitouch supported from device: " + b);
			} catch (VerifyError ve)
			{
				SIGNificantLog.d("multitouch supported from device: FALSE!");
				b = false;
			}
		return b;
	}

	/**
	 * The function checks if we run on a tablet (or a device that will be treated
	 * as tablet) or not, using the smallestScreenWidthDp property from the device configuration.
	 * @return TRUE if the smallest screen width of the current running device is at least
	 * MIN_TABLET_SCREEN_WIDTH_DP.
	 */
	@SuppressLint("NewApi")
	public static boolean hasTabletDisplay() {
		Resources res = AppContext.mResources;
		// Without resources, the device is treated as not a tablet.
		if (res == null)
			return false;
		// smallestScreenWidthDp is the narrower side and does not change with orientation. For
		// example, 600 dp passes and 411 dp does not.
		if ((res.getConfiguration().smallestScreenWidthDp >= FeatureDetector.MIN_TABLET_SCREEN_WIDTH_DP ? 0 : 1) == 0)
			return true;
		return false;
	}

}
