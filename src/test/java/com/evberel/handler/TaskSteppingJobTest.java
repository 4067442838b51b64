/*
 * Tests guided task stepping with no server involved. show() parses a hand-written
 * WorkStepInformation holding three ConfirmReading tasks and makes it
 * WorkstepDocumentHandler.mWorkstepDocument. SdkManager.startAutoStepping then fills
 * AutoSteppingHandler.sAutoStepTasks from it and opens the first step. Each autoStepNext moves the
 * document's mPageIndex to the next task's page. Once the tasks run out, stepping turns off and
 * the finish confirmation is shown. The handler and the SdkManager listener outlive a test, so
 * @After resets both.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Guided task stepping (SdkManager.startAutoStepping, AutoSteppingHandler.autoStepNext) on
 * the launcher, with reading tasks: each step opens the page of the next open task in the workstep's
 * order. A single task click (SdkManager.startTask, the Task tab) goes through DocumentImage.taskClicked,
 * which reads the text annotation bar that onCreate sets up only after its WorkstepCounter stop.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSteppingJobTest extends LauncherHost {

    /** Task i on page i; read_1 is done, read_3 is optional. */
    private static final String TASKS = "<WorkstepTasks SequenceMode=\"NoSequenceEnforced\">"
            + "<Task id=\"read_1\" type=\"ConfirmReading\" DocRefNumber=\"1\" page=\"1\" required=\"1\" completed=\"1\" enabled=\"1\" displayName=\"\"/>"
            + "<Task id=\"read_2\" type=\"ConfirmReading\" DocRefNumber=\"1\" page=\"2\" required=\"1\" completed=\"0\" enabled=\"1\" displayName=\"\"/>"
            + "<Task id=\"read_3\" type=\"ConfirmReading\" DocRefNumber=\"1\" page=\"3\" required=\"0\" completed=\"0\" enabled=\"1\" displayName=\"\"/>"
            + "</WorkstepTasks>";

    @After
    public void stopStepping() {
        // sAutoStepTasks and sAutostepping are static, so this clears them and the next test
        // starts with no stepping left over.
        AutoSteppingHandler.onDestroy();
        // The listener sits on the shared SdkManager instance and would otherwise carry over into
        // later tests.
        SdkManager.sharedInstance().setApplicationEventListener(null);
    }

    /** The workstep on screen, with the information the server answers for it. */
    private static WorkstepDocument show(String viewerPreferences) throws Exception {
        // viewerPreferences goes in after Policy; with an empty argument there is no
        // ViewerPreferences element, so the default guiding applies.
        String xml = "<WorkStepInformation><WorkstepId>ws-1</WorkstepId><WorkstepLabel>Contract</WorkstepLabel>"
                + "<DocumentName>contract.pdf</DocumentName><NumberOfPages>3</NumberOfPages>"
                + "<CreationDate>2026-01-02T03:04:05.678Z</CreationDate><ExpireDate>9999-12-31T23:59:59.9999999Z</ExpireDate>"
                + "<WorkstepStatus><workstepFinished>0</workstepFinished><workstepRejected>0</workstepRejected></WorkstepStatus>"
                + "<Policy><GeneralPolicies><AllowFinishWorkstep>1</AllowFinishWorkstep></GeneralPolicies>" + TASKS + "</Policy>"
                + viewerPreferences + "</WorkStepInformation>";
        WorkstepDocument workstep = new WorkstepDocument("ws-1");
        workstep.mWorkstepInfo = WorkStepInformation.FromXmlElement(new SAXBuilder().build(new StringReader(xml)).getRootElement());
        WorkstepDocumentHandler.mWorkstepDocument = workstep;
        return workstep;
    }

    private static List<String> steps() {
        List<String> ids = new ArrayList<>();
        // The ids come out in the handler's step order, which is what the tests compare.
        for (Task task : AutoSteppingHandler.sAutoStepTasks) {
            ids.add(task.mID);
        }
        return ids;
    }

    @Test
    public void autoSteppingOpensEachOpenTaskInOrderThenAsksToFinish() throws Exception {
        WorkstepDocument workstep = show("");
        List<DialogType> dialogs = FoldersJobTest.recordGenericDialogs();

        SdkManager.sharedInstance().startAutoStepping();
        // read_1 is already completed, so only read_2 and read_3 are steps. Stepping opens read_2
        // at once: it is on page 2, which is mPageIndex 1.
        assertEquals(Arrays.asList("read_2", "read_3"), steps());
        assertEquals(1, workstep.mPageIndex);

        AutoSteppingHandler.autoStepNext();
        // The next step is read_3 on page 3, so mPageIndex becomes 2.
        assertEquals(2, workstep.mPageIndex);

        // No open task is left, so this call turns stepping off and brings up only the
        // finish-workstep confirmation.
        AutoSteppingHandler.autoStepNext();
        assertFalse(AutoSteppingHandler.sAutostepping);
        assertEquals(Arrays.asList(DialogType.CONFIRM_FINISH_WORKSTEP), dialogs);
    }

    @Test
    public void guidingOnlyRequiredTasksSkipsTheOptionalOne() throws Exception {
        // GuideOnlyRequiredTasks leaves out read_3 because its required is 0.
        show("<ViewerPreferences><GuidingBehavior>GuideOnlyRequiredTasks</GuidingBehavior></ViewerPreferences>");

        SdkManager.sharedInstance().startAutoStepping();

        // Stepping stays on because read_2 is still left to guide.
        assertTrue(AutoSteppingHandler.sAutostepping);
        assertEquals(Arrays.asList("read_2"), steps());
    }
}
