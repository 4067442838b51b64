/*
 * Drives the lock-pattern flow on Robolectric. LockPatternHandler starts the pattern screen from a
 * host activity. The test takes that start request, builds the screen from its intent and draws on
 * its grid with synthetic touches. It then checks the saved pattern and the result code. The
 * compare result is handed back to LockPatternHandler by hand, and static handler state is reset
 * after each test.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evberel.enums.DocumentLockState;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.testing.Host;
import com.evberel.ui.dialog.GenericSimpleDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import haibison.android.lockpattern.LockPatternActivity;

/**
 * The document lock pattern. LockPatternHandler starts SIGNificantLockpatternActivity to create
 * (request 8) or compare (request 9) the pattern; its result goes back into LockPatternHandler as
 * DocumentImage.onActivityResult hands it on. The host is the SDK's SOPPermissionActivity. Locking after
 * a created pattern and unlocking after a matching one go through DocumentImage (blocked at its start).
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternJobTest {

    /**
     * Cell indices of the 3x3 grid, counted row by row from 0; draw turns index 5 into column 2,
     * row 1.
     */
    private static final int[] PATTERN = {0, 1, 2, 5};
    private static final int[] WRONG = {6, 7, 8, 5};

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void unload() {
        // Both are static, so without this reset a loaded document and handler state would carry
        // into the next test.
        WorkstepDocumentHandler.mWorkstepDocument = null;
        LockPatternHandler.onDestroy();
    }

    private static void draw(Activity screen, int... cells) {
        View info = screen.findViewById(haibison.android.lockpattern.R.id.alp_42447968_textview_info);
        // The grid is taken as the second child of the info text's parent.
        View grid = ((ViewGroup) info.getParent()).getChildAt(1);
        // Cells are square: a 300 by 400 grid gives cells of 100, and cell 5 is touched at (250,
        // 150).
        float size = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell presses, the last lifts and any between move; each event comes one
            // millisecond after the previous one.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action,
                    (cells[i] % 3 + 0.5f) * size, (cells[i] / 3 + 0.5f) * size, 0));
        }
    }

    private static IntentForResult started(Activity host, int requestCode, String action) {
        // Robolectric records the start instead of launching it, so the request is taken from the
        // host's shadow and checked for request code, action and target class.
        IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(requestCode, next.requestCode);
        assertEquals(action, next.intent.getAction());
        assertEquals(SIGNificantLockpatternActivity.class.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    @Test
    public void createdPatternIsSavedAndAWrongPatternKeepsTheDocumentLocked() {
        SOPPermissionActivity host = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        DialogHandler.getInstance().setFragmentManager(host);

        // dialog 88's positive button
        LockPatternHandler.createPattern();
        Intent create = started(host, 8, LockPatternActivity.ACTION_CREATE_PATTERN).intent;
        Activity screen = Robolectric.buildActivity(SIGNificantLockpatternActivity.class, create).setup().get();
        draw(screen, PATTERN);
        // The pattern is drawn twice before the create screen is expected to return RESULT_OK.
        draw(screen, PATTERN);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(SdkManager.sharedInstance().isPatternSaved());

        // A loaded, locked document with locking enabled is set up before tryUnlockDocument, which
        // is then expected to start the compare screen.
        WorkstepDocumentHandler.mWorkstepDocument = new WorkstepDocument("ws-1");
        LockPatternHandler.sDocumentLockingEnabled = true;
        LockPatternHandler.sDocumentLockState = DocumentLockState.LOCKED;
        SdkManager.sharedInstance().tryUnlockDocument();
        Intent compare = started(host, 9, LockPatternActivity.ACTION_COMPARE_PATTERN).intent;
        screen = Robolectric.buildActivity(SIGNificantLockpatternActivity.class, compare).setup().get();
        // Five wrong attempts are drawn before the compare screen is expected to give up with
        // RESULT_FAILED.
        for (int i = 0; i < 5; i++) {
            draw(screen, WRONG);
        }
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(screen).getResultCode());

        // Under Robolectric the screen's result does not reach the host by itself, so it is handed
        // to LockPatternHandler directly.
        LockPatternHandler.onActivityResult(9, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs work posted to the main looper, so the failure dialog is added before the fragment
        // lookup.
        ShadowLooper.idleMainLooper();
        assertTrue(SdkManager.sharedInstance().isDocumentLocked());
        Fragment shown = host.getSupportFragmentManager().findFragmentByTag("GenericErrorDialog");
        assertEquals(GenericSimpleDialog.DialogType.UNLOCK_FAILED_WRONG_PASSWORD.name(),
                shown.getArguments().getString("extra_id"));
    }
}
