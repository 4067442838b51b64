package com.evberel.helper;

import android.provider.Settings;

/**
 * Used to detect if the app is currently running on an emulator or 
 * a real device.
 */
public final class Emulator {

	/**
	 * Detects if the device is an emulator, based on the build data of the device.
	 * The prefixes must be added manually if new devices with other 
	 * build data are released.
	 * @return TRUE, if the current Android device seems to be an emulator. 
	 */
	public static boolean DeviceIsEmulator() {
        String manf = android.os.Build.MANUFACTURER;
        // Every matching test breaks out of this block to the log line and true. Passing all tests
        // returns false.
        emulatorDetected: {
            // This combination counts as an emulator only when ANDROID_ID is null. Otherwise the
            // later tests still run. Reading ANDROID_ID needs AppContext.mCurrentActivity to be
            // set.
            if (android.os.Build.PRODUCT.contains("sdk") && android.os.Build.MANUFACTURER.equalsIgnoreCase("unknown") 
            		&& android.os.Build.MODEL.contains("sdk")) 
                if (Settings.Secure.getString(AppContext.mCurrentActivity.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
                	break emulatorDetected;
            String build_version = android.os.Build.FINGERPRINT;  
            if ((build_version.startsWith("google/sdk_gphone_") && build_version.endsWith(":user/release-keys")
                    && "Google".equals(manf) && android.os.Build.PRODUCT.startsWith("sdk_gphone_")
                    && "google".equals(android.os.Build.BRAND) && android.os.Build.MODEL.startsWith("sdk_gphone_"))
            || android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic")
            || build_version.startsWith("generic")
            || build_version.startsWith("unknown"))
            	break emulatorDetected;
            if (android.os.Build.HARDWARE.contains("goldfish")
    	        || android.os.Build.HARDWARE.contains("ranchu")
    	        || "Build2".equals(android.os.Build.HOST)
    	        || manf.contains("Genymotion"))
    		    break emulatorDetected;
    		if (android.os.Build.MODEL.contains("Android SDK built for x86")
    			|| android.os.Build.MODEL.contains("Emulator")
    			|| android.os.Build.MODEL.contains("google_sdk"))
    		    break emulatorDetected;
    		// These are substring tests, so "sdk" also matches every later entry that contains it.
    		if (android.os.Build.PRODUCT.contains("emulator") 
    			|| android.os.Build.PRODUCT.contains("google_sdk")
    			|| android.os.Build.PRODUCT.contains("sdk")
    			|| android.os.Build.PRODUCT.contains("sdk_x86")
    			|| android.os.Build.PRODUCT.contains("sdk_google")
    			|| android.os.Build.PRODUCT.contains("sdk_gphone64_arm64")
    			|| android.os.Build.PRODUCT.contains("simulator")
    			|| android.os.Build.PRODUCT.contains("vbox86p"))
    		    break emulatorDetected;
    		return false;
        }
		SIGNificantLog.i("Emulator, DeviceIsEmulator, habe emulator erkannt!");
		return true;
	}
}
