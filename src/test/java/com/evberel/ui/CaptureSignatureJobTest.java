package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.testing.ManagedDialogs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * CaptureSignature started with the extras SignHandler.startCaptureSignature gives it;
 * touches on SigView become the signature's packets; accept checks length and duration.
 * Blocked after the checks: CaptureSignature.processCompletedSignature calls
 * WorkstepCounter.sharedInstance(), whose static initialiser stops on its hidden string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReservingPath.class, ManagedDialogs.class}, qualifiers = "w1024dp-h768dp")
public class CaptureSignatureJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    /** The intent of SignHandler.startCaptureSignature for a field at (100,100)-(400,200) of a 150 dpi page. */
    public static Intent signHandlerIntent(boolean bioVerification) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureSignature.class);
        intent.putExtra(CaptureSignature.BUNDLE_DPI, 150f);
        intent.putExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, bioVerification);
        intent.putExtra(CaptureSignature.BUNDLE_AKT_RECT_ID, "Signature_1");
        intent.putExtra(CaptureSignature.BUNDLE_AKT_WORKSTEP_ID, "workstep-1");
        intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCLEFT, 100f);
        intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCTOP, 100f);
        intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCRIGHT, 400f);
        intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCBOTTOM, 200f);
        intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_BACKGROUND_IMAGE_PATH, pageImage());
        return intent;
    }

    /** The page as SignHandler hands it over: cached to disk as an image (here a blank 600x800 PNG). */
    static String pageImage() {
        try {
            java.io.File file = java.io.File.createTempFile("page", ".png");
            file.deleteOnExit();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(600, 800, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
            return file.getAbsolutePath();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static CaptureSignature start(boolean bioVerification) {
        // the field's size on screen in cm (a settings value; the default 1.0 leaves no room inside the 16 px margins)
        com.evberel.helper.AppContext.mPreferences.putString(
                RuntimeEnvironment.getApplication().getString(com.evberel.signature_sdk.R.string.pref_key_sigfieldSize), "8");
        return Robolectric.buildActivity(CaptureSignature.class, signHandlerIntent(bioVerification)).setup().get();
    }

    /** A finger stroke of `moves` moves, `stepMs` apart, from the middle of the view; pressure rises from 0.2. */
    static void stroke(SigView view, int moves, long stepMs) {
        stroke(view, moves, stepMs, MotionEvent.TOOL_TYPE_FINGER);
    }

    /** The same stroke made with the given tool (finger or stylus). */
    static void stroke(SigView view, int moves, long stepMs, int toolType) {
        long t0 = SystemClock.uptimeMillis() + 10;
        float x = view.getWidth() / 2f - 100;
        float y = view.getHeight() / 2f;
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties tool = new MotionEvent.PointerProperties();
            tool.id = 0;
            tool.toolType = toolType;
            MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
            at.x = x + Math.min(i, moves) * 8;
            at.y = y + (i % 2) * 10;
            at.pressure = 0.2f + Math.min(i, moves) * 0.02f;
            at.size = 1f;
            view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * stepMs, action, 1, new MotionEvent.PointerProperties[] {tool},
                    new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0,
                    toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    @Test
    public void touchesBecomePacketsAndADataContainer() {
        CaptureSignature activity = start(false);
        SigView view = activity.mSigView;
        stroke(view, 20, 40);

        java.util.ArrayList<Packet> packets = view.getSignaturePackets();
        assertTrue("packets: " + packets.size(), packets.size() >= 10);
        assertTrue(activity.mAcceptButton.isEnabled());
        int span = packets.get(packets.size() - 1).getTime() - packets.get(0).getTime();
        assertTrue("time span " + span, span >= 500);
        boolean pressureVaries = false;
        for (Packet p : packets) {
            pressureVaries |= p.getPressureF() != packets.get(0).getPressureF();
        }
        assertTrue(pressureVaries);

        SignatureDataContainer container = new SignatureDataContainer();
        view.StoreSignature2SignatureDataContainer(container, false, false);
        assertEquals(packets.size(), container.getSignatureData().length);
    }

    /** Three moves in 80 ms (the minimum is 10 packets in 500 ms), then Accept; returns the dialog shown. */
    private static AlertDialog acceptShortSignature(CaptureSignature activity) {
        stroke(activity.mSigView, 3, 20);
        activity.mAcceptButton.performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aShortSignatureGetsTheTooShortDialogAndRetryClearsIt() {
        CaptureSignature activity = start(false);
        AlertDialog dialog = acceptShortSignature(activity);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.evberel.signature_sdk.R.string.warning_generic), shadowOf(dialog).getTitle());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.mSigView.getSignaturePackets().isEmpty());
    }

    @Test
    public void cancelOfTheTooShortDialogEndsTheCaptureCanceled() {
        CaptureSignature activity = start(false);
        acceptShortSignature(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Blocked here: accept of a long-enough signature reaches the free-signature counter first. */
    @Test
    public void acceptingALongEnoughSignatureStopsInTheFreeSignatureCounter() {
        CaptureSignature activity = start(false);
        stroke(activity.mSigView, 20, 40);
        try {
            activity.mAcceptButton.performClick();
            fail("the free-signature counter no longer stops the capture");
        } catch (LinkageError blocked) {
            // the known stop: WorkstepCounter.<clinit> (line 74) -> decryptIndexed -> getBytes(""); a later
            // use in the same sandbox gets NoClassDefFoundError "Could not initialize class ...WorkstepCounter"
            assertEquals("processCompletedSignature", blocked.getStackTrace()[0].getMethodName());
            assertTrue(String.valueOf(blocked), blocked instanceof ExceptionInInitializerError
                    || String.valueOf(blocked.getMessage()).contains(com.evberel.inapp.WorkstepCounter.class.getName()));
        }
        assertFalse(activity.isFinishing());
    }
}
