package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.evberel.testing.Host;
import com.evberel.ui.SOPPermissionActivity;
import com.jalvetro.dexguard.runtime.detection.HookDetector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * The start-up's root and hook checks (DocumentImage.onCreate calls RootDetectionHandler, then
 * HookDetectionHandler). The root setting's default (integer/pref_default_root_detection 0, off) skips the
 * RootBeer checks, which on a Linux host would find the host's own su; the hook check finds nothing. So no
 * dialog 123/124/125 and the start goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class RootHookDetectionJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void nothingDetectedSoTheStartGoesOnWithoutADialog() throws InterruptedException {
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        HookDetector.lastReport = null;

        assertFalse(RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent());

        HookDetectionHandler.isApplicationHooked();
        for (int i = 0; i < 100 && HookDetector.lastReport == null; i++) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertNotNull(HookDetector.lastReport);
        assertEquals(Collections.emptyList(), HookDetector.lastReport.getFindings());
        assertNull(shadowOf(activity).getLastShownDialogId());
        assertFalse(activity.isFinishing());
    }
}
