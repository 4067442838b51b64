/*
 * Reports whether the application is hooked by calling the runtime library's hook detector
 * reflectively, with the detector class cached in a static field after the first lookup. SDK
 * builds always report false, and any reflection or detector failure is logged and also reported
 * as false. The constant is passed to the detector, and any other returned value means hooked.
 */
package com.evberel.helper;

import android.content.Context;

import com.jalvetro.dexguard.runtime.report.HookDetectorReport;

public class HookDetector
{
    private static Class<?> hookDetectorClass;
    static final int NOT_HOOKED_RESULT = 0xfd4;

    public static boolean isApplicationHooked() {

        if(AppContext.isSDKBuild()) {
            return false;
        }

        int result;

        try {
            if(hookDetectorClass == null) {
                // Look up the DexGuard hook detector, which is then called reflectively
                HookDetectorReport report = com.jalvetro.dexguard.runtime.detection.HookDetector.lastReport;
                hookDetectorClass = com.jalvetro.dexguard.runtime.detection.HookDetector.class;
            }

            result = (Integer) hookDetectorClass
                    .getDeclaredMethod("isApplicationHooked", Context.class, int.class)
                    .invoke(null, AppContext.mContext, NOT_HOOKED_RESULT);
        }
        catch(Exception e) {
            SIGNificantLog.w("HookDetection failed", e);
            return false;
        }

        return result != NOT_HOOKED_RESULT;
    }
}
