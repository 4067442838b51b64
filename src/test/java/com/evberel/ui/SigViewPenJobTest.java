/*
 * Starts CaptureSignature with pen mode and automatic pen detection switched on. It draws one
 * stroke with the stylus tool type and one with the finger tool type, then checks the packets the
 * sign view records and the accept button.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.evberel.enums.SignatureModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.testing.ManagedDialogs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pen mode of the sign view (settings pref_key_usepenmode, useautopendetection): with it on,
 * a stylus signs and a finger (or the palm) is refused; with it off, a finger signs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, ManagedDialogs.class}, qualifiers = "w1024dp-h768dp")
public class SigViewPenJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @After
    public void penModeOff() {
        // The preferences outlive the test, so both keys are removed to keep later tests in finger
        // mode.
        AppContext.mPreferences.remove(key(R.string.pref_key_usepenmode));
        AppContext.mPreferences.remove(key(R.string.pref_key_useautopendetection));
    }

    private static CaptureSignature startInPenMode() {
        // Both flags are written before the activity is started, so it is created in pen mode.
        AppContext.mPreferences.putBoolean(key(R.string.pref_key_usepenmode), true);
        AppContext.mPreferences.putBoolean(key(R.string.pref_key_useautopendetection), true);
        return CaptureSignatureJobTest.start(false);
    }

    @Test
    public void inPenModeTheStylusSigns() {
        CaptureSignature activity = startInPenMode();
        // Pen support is checked on the detector and on the view before any stroke is drawn.
        assertTrue(PenDeviceDetector.isAnyPenActiveAndSupported());
        assertTrue(activity.mSigView.isAnyPenActiveAndSupported());

        CaptureSignatureJobTest.stroke(activity.mSigView, 20, 40, MotionEvent.TOOL_TYPE_STYLUS);
        assertTrue(activity.mSigView.getSignaturePackets().size() >= 10);
    }

    @Test
    public void inPenModeAFingerIsRefused() {
        CaptureSignature activity = startInPenMode();
        CaptureSignatureJobTest.stroke(activity.mSigView, 20, 40, MotionEvent.TOOL_TYPE_FINGER);
        // A refused finger leaves no packet, and with no signature the accept button stays
        // disabled.
        assertTrue(activity.mSigView.getSignaturePackets().isEmpty());
        assertFalse(activity.mAcceptButton.isEnabled());
    }
}
