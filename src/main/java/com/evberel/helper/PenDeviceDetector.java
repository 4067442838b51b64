/*
 * Decides whether the device has a usable pen and reads or writes the pen-related preferences.
 * Known pen devices are recognised from the Build fields, from an HTC pen check and from a kernel
 * directory check on Samsung devices. The static penDetected flag adds pens found at runtime:
 * newPenDetected sets it and turns the use-pen-mode preference on, and penDeleted clears it and
 * can turn that preference off. isDeviceWithPen checks this flag first and then ORs the model
 * checks, while isDeviceWithKnownPen uses only the model checks. Each model check logs the Build
 * fields, so one of these calls can write several log lines.
 */
package com.evberel.helper;

import android.os.Build;

import com.htc.pen.compat.PenEvent;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.Locale;

public final class PenDeviceDetector
{
	/**
	 * Shared by every caller in the process and not saved, so a pen reported at runtime is
	 * forgotten after a restart even though the preference set with it remains.
	 */
	private static boolean penDetected = false;

	private static void logDetection(String name)
	{
		 String detectionLog = "PenDeviceDetector: " + name + ", manufacturer: "+ Build.MANUFACTURER + ", brand: " + Build.BRAND + ", model: " + Build.MODEL + ", device: " +  Build.DEVICE + ", hardware: " + Build.HARDWARE + ", product: " + Build.PRODUCT + ", type: " + Build.TYPE;
		 SIGNificantLog.d(detectionLog);
	}

	public static boolean isFlyer()
	{
		logDetection("isFlyer");

		// Depends on the current activity held in the shared context.
		return PenEvent.hasPenEvent(AppContext.mCurrentActivity);
	}

	public static boolean isThinkPad()
	{
		logDetection("isThinkPad");

		boolean result = false;

		// All three fields must match: the model, then the manufacturer or the brand, then the
		// product.
		if (Build.MODEL.equalsIgnoreCase("ThinkPad Tablet"))
			if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO") || Build.BRAND.equalsIgnoreCase("Lenovo"))
				// Check product
				if (Build.PRODUCT.equalsIgnoreCase("ThinkPadTablet"))
					result = true;

		return result;
	}

	public static boolean isQualcommSnapdragonTablet()
	{
		logDetection("isQualcommSnapdragonTablet");

		boolean resultQCOM = false;
		boolean resultCsl = false;

		// The values are upper-cased in the English locale, so the contains check below only
		// matches because its text is also upper case; the equals checks ignore case anyway.
		String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
		String brand = Build.BRAND.toUpperCase(Locale.ENGLISH);
		String product = Build.PRODUCT.toUpperCase(Locale.ENGLISH);
		String board = Build.BOARD.toUpperCase(Locale.ENGLISH);

		if (model.equalsIgnoreCase("MSM8974") &&
				brand.equalsIgnoreCase("QCOM") &&
				product.equalsIgnoreCase("MSM8974"))
		{
			resultQCOM = true;
		}
		else if (board.equalsIgnoreCase("K4M17UT") ||
				board.equalsIgnoreCase("K4M16UT") ||
				model.contains("HP PRO SLATE"))
		{
			resultCsl = true;
		}

		SIGNificantLog.d("PenDeviceDetector, isQualcommSnapdragonTablet: " + (resultCsl || resultQCOM));
		return resultQCOM || resultCsl;
	}

	/**
	 * The Asus Fonepad Note 6 (model ME560CG, also reported as K00G), which comes with a stylus.
	 */
	public static boolean isFonepad()
	{
		logDetection("isFonepad");

		boolean result = false;

		if (Build.MANUFACTURER.equalsIgnoreCase("asus"))
		{
			// check model
			String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
			// Matching on the upper-cased model with contains also accepts model strings that only
			// include these codes.
			if (model.contains("ME560CG") || model.contains("K00G"))
				result = true;
		}

		return result;
	}

	public static boolean isHuaweiMediaPadM2()
	{
		logDetection("isHuaweiMediaPadM2");

		boolean result = false;

		if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))
		{
			// check model
			String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
			if (model.contains("M2-A01"))
				result = true;
		}

		return result;
	}

	public static boolean isHuaweiMediaPadM5Pro()
	{
		logDetection("isHuaweiMediaPadM5Pro");

		boolean result = false;

		if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))
		{
			// check model
			String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
			if (model.contains("CMR-AL19"))
				result = true;
		}

		return result;
	}

	public static boolean isGalaxyNote()
	{
		logDetection("isGalaxyNote");

		boolean mIsSPen = false;

		// set to support s-pen on samsung devices
		if ((Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.BRAND.equalsIgnoreCase("samsung"))
				&& !Build.MODEL.equalsIgnoreCase("google_sdk")
				&& !Build.MODEL.equalsIgnoreCase("sdk"))
			mIsSPen = true;
		try
		{
			if (mIsSPen)
			{
				// let's see whether a notion of an epen exists in the linux kernel. if not, this is not really a samsung with spen, even if it identifies itself as having one
				File epenFile = new File("/sys/class/sec/sec_epen");
				if (!epenFile.isDirectory())
				{
					// Throwing sends a missing directory to the same catch path that resets the
					// flag and logs the model.
					throw new Exception();
				}
			}
		}
		catch (Exception e)
		{
			SIGNificantLog.d("PenDeviceDetector, isGalaxyNote, s-pen wurde zwar als true reported, aber das stimmt nicht. es handelt sich um ein " + Build.MODEL);
			mIsSPen = false;
		}

		if (Emulator.DeviceIsEmulator())
		{
			SIGNificantLog.d("PenDeviceDetector, isGalaxyNote, habe emulator erkannt. stelle mIsSPen auf false zur\u00fcck!");
			mIsSPen = false;
		}

		return mIsSPen;
	}
	
	public static boolean isZStylusSupportedDevice()
	{
		logDetection("isZStylusSupportedDevice");

		boolean result = false;
		
		// Only runs when the bundled default does not allow signing with a finger; otherwise this
		// is always false whatever the model.
		if (!AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign))
		{
			if (Build.MANUFACTURER.equalsIgnoreCase("asus") || Build.BRAND.equalsIgnoreCase("asus"))
			{
				// The model must equal one of these names exactly, ignoring case, unlike the
				// contains checks used for other vendors.
				if (Build.MODEL.equalsIgnoreCase("P023")
						|| Build.MODEL.equalsIgnoreCase("P01MA")
						|| Build.MODEL.equalsIgnoreCase("P021")
						|| Build.MODEL.equalsIgnoreCase("P01T_1")
						|| Build.MODEL.equalsIgnoreCase("P027"))
					result = true;
			}
		}
		
		return result;
	}

	public static boolean isPenEnabledInPrefs()
	{
		// The stored use-pen-mode value, defaulting to the bundled resource, only counts on a
		// device that isDeviceWithPen accepts; anywhere else this is false.
		if (PenDeviceDetector.isDeviceWithPen())
			return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode),	AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode));
			
		return false;
	}

	public static boolean isDeviceWithPen()
	{
		return (penDetected || isGalaxyNote() || isThinkPad() || isFlyer() || isQualcommSnapdragonTablet()	|| isHuaweiMediaPadM2() || isHuaweiMediaPadM5Pro() || isZStylusSupportedDevice());
	}

	public static boolean isDeviceWithKnownPen()
	{
		return (isGalaxyNote() || isThinkPad() || isFlyer() || isQualcommSnapdragonTablet() || isHuaweiMediaPadM2() || isHuaweiMediaPadM5Pro() || isZStylusSupportedDevice());
	}

	public static boolean isRenreriaPenEnabledInPrefs()
	{
		return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_renreria_penmode),	AppContext.mResources.getBoolean(R.bool.pref_default_use_renreria_penmode));
	}

	public static boolean isPenModeActive()
	{
		// Reads the same key as isPenEnabledInPrefs but defaults to false and does not check the
		// device.
		return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode),	false);
	}

	public static boolean isAnyPenActiveAndSupported()
	{
		// True if any one holds: pen mode is enabled on a pen device, the Renreria pen preference
		// is on, or the use-pen-mode preference is set on any device.
		return (isDeviceWithPen() && PenDeviceDetector.isPenEnabledInPrefs()) || PenDeviceDetector.isRenreriaPenEnabledInPrefs() || PenDeviceDetector.isPenModeActive();
	}

	public static void newPenDetected()
	{
		// Does nothing when the device already counts as a pen device. Testing the flag first
		// skips the model checks and their logging on repeated calls.
		if (!penDetected && !isDeviceWithPen())
		{
			penDetected = true;
			savePenModePref(true);
		}
	}

	public static void penDeleted()
	{
		// The one-argument form with false clears only the runtime flag and keeps the stored
		// pen-mode preference.
		penDeleted(true);
	}

	public static void penDeleted(boolean clearPrefs)
	{
		penDetected = false;

		if (clearPrefs)
		{
			savePenModePref(false);
		}
	}

	public static boolean isNewPenDetected()
	{
		return penDetected;
	}

	private static void savePenModePref(boolean enabled)
	{
		AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), enabled);
	}

	public static void updateAskPenAsDefault(boolean value)
	{
		AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), value);
	}

	public static boolean isAskPenAsDefaultSet()
	{
		// Defaults to true when updateAskPenAsDefault has never stored a value.
		return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), true);
	}

}
