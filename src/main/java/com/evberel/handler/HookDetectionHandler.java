package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.HookDetector;

public class HookDetectionHandler {

    public static void isApplicationHooked() {

        if (AppContext.isSDKBuild()) return;
        // SDK builds skip detection. The check runs off the UI thread, so the dialog is posted
        // back to it.
        new Thread(() -> {

            if (HookDetector.isApplicationHooked()) {
                // 125 is the dialog id shown when a hook was detected
                AppContext.mCurrentActivity.runOnUiThread(() -> AppContext.mCurrentActivity.showDialog(125));
            }

        }).start();
    }
}
