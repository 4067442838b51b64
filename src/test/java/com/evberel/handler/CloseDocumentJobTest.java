/*
 * Tests three things on the launcher that LauncherHost starts: closing the shown workstep through
 * the close menu item, clearing the recent list through its menu item and confirmation dialog, and
 * dropping expired worksteps through SdkManager. Before each test one workstep is both the shown
 * document and the only entry in WorkstepDocumentHandler's list. The helper listed appends more
 * entries, each with an expiry date and a folder on disk. Results are checked in the handler's
 * static fields, in the list file read back, on disk and in recorded listener calls. Both
 * SdkManager listeners are cleared after each test, so no proxy outlives its test.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.evberel.enums.BackgroundImageType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.sdk.DocumentEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.testing.ManagedDialogs;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.workstepcontroller.WorkStepInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * opt_close, opt_remove_recentlist (dialog 76) and SdkManager.removeExpiredWorksteps on the
 * launcher's recent list (file "recentWorkstepDocLinks", folders under recentWorkstepsDir).
 * A workstep that was saved to disk is saved again on close, which stops in crypto.Helper (report);
 * the workstep shown here has no saved file yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class CloseDocumentJobTest extends LauncherHost {

    /**
     * The workstep set as shown before each test. The expiry test keeps it to check that it stays
     * first in the list.
     */
    private WorkstepDocument shown;

    @Before
    public void recentList() {
        shown = new WorkstepDocument("ws-1");
        // Both are static fields, so each test replaces them rather than inheriting the previous
        // test's list.
        WorkstepDocumentHandler.mWorkstepDocument = shown;
        WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>(Arrays.asList(shown));
    }

    @After
    public void noListeners() {
        SdkManager.sharedInstance().setApplicationEventListener(null);
        SdkManager.sharedInstance().setDocumentEventListener(null);
    }

    /**
     * Appends a workstep with the given expiry (null for none) to the handler's list and creates
     * its folder, so removal can be seen on disk. It does not write the list file.
     */
    private static WorkstepDocument listed(String id, Date expires) {
        WorkstepDocument document = new WorkstepDocument(id);
        document.mWorkstepName = id;
        document.mWorkstepInfo = new WorkStepInformation();
        document.mWorkstepInfo.mExpireDate = expires;
        WorkstepDocumentHandler.mWorkstepDocumentList.add(document);
        AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(id).mkdirs();
        return document;
    }

    @Test
    public void closeMenuItemTakesTheWorkstepOffTheScreenAndTellsTheEmbeddingApp() {
        List<String> events = new ArrayList<>();
        // The dynamic proxy records every listener method name it receives. Methods returning
        // boolean get false and all others get null, so no caller unboxes a null into a primitive
        // boolean.
        SdkManager.sharedInstance().setDocumentEventListener((DocumentEventListener) Proxy.newProxyInstance(
                DocumentEventListener.class.getClassLoader(), new Class<?>[] {DocumentEventListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        // Set to Document first, so the later Idle value shows that the close reset the view.
        AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;

        // onOptionsItemSelected returns true when the launcher handled the item.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.opt_close)));

        assertNull(WorkstepDocumentHandler.mWorkstepDocument);
        assertEquals(BackgroundImageType.Idle, AppMembers.sDocumentView.mBackgroundImageType);
        assertTrue(events.contains("onCloseDocument"));
    }

    @Test
    public void removeRecentListAsksFirstThenDeletesListFileAndWorkstepFolders() {
        File folder = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(listed("ws-2", null).getWorkstepId());
        // Writes the list, now holding the shown workstep and ws-2, so there is a file for the
        // removal to delete.
        WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.opt_remove_recentlist)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted while the confirmation dialog waits for an answer.
        assertTrue(folder.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted to the main looper before the checks below.
        ShadowLooper.idleMainLooper();

        // Reading the list file back gives null once the file is gone.
        assertNull(WorkstepDocumentHandler.loadRecentWorkstepDocumentLinkMapfromFile());
        assertFalse(folder.exists());
        assertNull(WorkstepDocumentHandler.mWorkstepDocumentList);
        assertNull(WorkstepDocumentHandler.mWorkstepDocument);
    }

    @Test
    public void expiredWorkstepIsRemovedFromListFileAndDiskWithANotice() {
        List<DialogType> notices = FoldersJobTest.recordGenericDialogs();
        // One expiry is a minute in the past and the other an hour ahead, so only the first has
        // passed when removeExpiredWorksteps runs.
        WorkstepDocument expired = listed("ws-old", new Date(System.currentTimeMillis() - 60_000));
        WorkstepDocument running = listed("ws-new", new Date(System.currentTimeMillis() + 3_600_000));

        SdkManager.sharedInstance().removeExpiredWorksteps();

        // The shown workstep, given no expiry date here, stays along with the unexpired one, and
        // their order is kept.
        assertEquals(Arrays.asList(shown, running), WorkstepDocumentHandler.mWorkstepDocumentList);
        // The list file is rewritten as well, and its keys read back in list order.
        assertEquals(Arrays.asList(shown.getWorkstepId(), running.getWorkstepId()),
                new ArrayList<>(WorkstepDocumentHandler.loadRecentWorkstepDocumentLinkMapfromFile().keySet()));
        assertFalse(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(expired.getWorkstepId()).exists());
        assertTrue(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(running.getWorkstepId()).exists());
        // Exactly one expiry notice reaches the recording listener, for the single expired
        // workstep.
        assertEquals(Arrays.asList(DialogType.WORKSTEP_EXPIRED), notices);
    }
}
