/*
 * Checks FLAG_SECURE on a plain Activity's window for each value of the security-mode preference,
 * across create, pause and resume.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import com.evberel.testing.Host;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Application sets or clears FLAG_SECURE on each activity from pref_key_app_security_mode. */
@RunWith(RobolectricTestRunner.class)
public class SIGNificantApplicationTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private static boolean secure(Activity activity) {
        // FLAG_SECURE is one bit of the window's flags, so it is tested by masking.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static String key() {
        return RuntimeEnvironment.getApplication().getString(R.string.pref_key_app_security_mode);
    }

    @Test
    public void screenshotModeKeepsFlagAndAChangeClearsItAtOnce() {
        AppContext.mPreferences.putString(key(), "2");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(true, secure(controller.get()));

        AppContext.mPreferences.putString(key(), "0");
        // This is checked right after the write with no lifecycle call, so the new value takes
        // effect at once.
        assertEquals(false, secure(controller.get()));
        controller.pause();
        assertEquals(false, secure(controller.get()));
    }

    @Test
    public void thumbnailModeByDefaultSecuresOnlyWhilePaused() {
        // With the key removed, the default mode applies.
        AppContext.mPreferences.remove(key());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(false, secure(controller.get()));
        controller.pause();
        // Pausing sets the flag, which hides the window's content from screenshots and the recents
        // thumbnail, and resuming clears it again.
        assertEquals(true, secure(controller.get()));
        controller.resume();
        assertEquals(false, secure(controller.get()));
    }
}
