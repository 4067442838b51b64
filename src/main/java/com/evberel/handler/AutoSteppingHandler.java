/*
 * Drives guided autostepping through a workstep's open tasks, with all state held in static fields
 * shared by every caller. startAutoStepping closes the editors and, unless the document is locked,
 * beginAutoStepping builds the run list and calls autoStepNext. The run list holds the workstep
 * tasks plus optional ad hoc picture and signature tasks, filtered by completion and guiding
 * behavior. Each autoStepNext call hands one task to the document image and advances the index, so
 * the next task is reached only by another autoStepNext call. The run ends through
 * finishAutoStepping when the list is exhausted, or through autoStepCanceled when a rule fails;
 * pauseAutoStepping and resumeAutoStepping switch between the running and paused flags.
 */
package com.evberel.handler;

import android.view.View;
import android.widget.Toast;

import com.evberel.enums.EditMode;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GuidingBehavior;
import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.ViewerPreferences;

import java.util.ArrayList;

public class AutoSteppingHandler
{
    public final static int AUTOSTEP_TOAST_LENGTH = 3000;
    /**
     * True while a run is active; the shown methods clear it whenever they set
     * sAutosteppingPaused, so through them the two are never both true.
     */
    public static boolean sAutostepping;
    public static boolean sAutosteppingPaused;
    /**
     * When false, autoStepNext cancels the run if the previously handed-out task is still
     * incomplete, and getSkippingButtonVisibility hides the skip button during a run.
     */
    public static boolean sSkipAllowed = true;
    /**
     * Null means no run, while an empty list can remain after beginAutoStepping finds nothing to
     * do.
     */
    public static ArrayList<Task> sAutoStepTasks;
    public static int sAutosteppingIndex; // index for next autostep

    public static void startAutoStepping()
    {
        // A second start during a run is ignored, so the running list and index are not rebuilt.
        if (sAutostepping)
        {
            SIGNificantLog.d("startAutoStepping was called while already in autostepping!");
            return; // already in autostepping
        }

        WorkstepDocumentHandler.closeAllEditors(
                EditMode.Autostep,
                true);

        // only start the autostepping if the document is not locked (in case that
        // the spectator mode is activated)
        if (!SdkManager.sharedInstance().isDocumentLocked())
        {
            beginAutoStepping();
        }
        else
        {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
        }
    }

    private static void beginAutoStepping()
    {
        if (WorkstepDocumentHandler.mWorkstepDocument == null)
            return;
        if (WorkstepDocumentHandler.mWorkstepDocument.isFinishedOrRejected())
        {
            return;
        }

        ArrayList<Task> tasks = new ArrayList<Task>();

        // Copying lets ad hoc tasks be appended without touching the workstep's own list; any
        // failure along the chain of fields aborts the start.
        try
        {
            // make copy of workstep tasks list
            tasks = new ArrayList<Task>(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks());
        }
        catch (Exception e)
        {
            return;
        }

        // add adhoc pictures as tasks, if applicable
        boolean showAdHocTasks =
                AppContext.isStandaloneApp()
                        && AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks)
                );
        // Both ad hoc checks need the standalone app and read a preference that falls back to a
        // resource default.
        if (showAdHocTasks)
        {
            // add any AdHoc Picture tasks to the task list
            for (PictureRectangle pictureRect : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects)
            {
                if (pictureRect.isPictureAdhoc())
                {
                    tasks.add(new Task(pictureRect));
                }
            }
        }

        // add adhoc signatures as tasks, if applicable
        showAdHocTasks =
                AppContext.isStandaloneApp()
                        && AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks)
                );
        if (showAdHocTasks)
        {

            // add any AdHoc Signature tasks to the task list
            for (SignatureRectangle rect : WorkstepDocumentHandler.mWorkstepDocument.mRects)
            {
                if (rect.isSignatureAdhoc())
                {
                    tasks.add(new Task(rect));
                }
            }
        }


        // A new list is assigned before filtering, so a start that finds no open tasks leaves an
        // empty list rather than null.
        sAutoStepTasks = new ArrayList<Task>();
        // Missing viewer preferences are treated like GuideRequiredAndOptionalTasks, so every
        // incomplete task is queued; any other behavior queues only incomplete required tasks.
        ViewerPreferences viewerPreferences = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mViewerPreferences;

        // Based on the Guiding Behavior in the Viewer Preferences, when autostepping, either all or only the required tasks will be autostepped thru
        if (viewerPreferences == null ||
                viewerPreferences.getGuidingBehavior() == GuidingBehavior.GuideRequiredAndOptionalTasks)
        {
            for (Task task : tasks)
            {
                if (task.isCompleted())
                {
                    continue;
                }
                sAutoStepTasks.add(task);
            }
        }
        else
        {
            for (Task task : tasks)
            {
                if (task.isCompleted())
                {
                    continue;
                }
                if (task.mIsRequired)
                {
                    sAutoStepTasks.add(task);
                }
            }
        }


        // No run starts and the flags stay unchanged when every candidate is completed or filtered
        // out.
        if (sAutoStepTasks.isEmpty())
        {
            return;
        }

        // already autostepping: drop the first task unless it is a forms group or reading confirmation
        if (sAutostepping)
        {
            TaskType taskType = sAutoStepTasks.get(0).mType;
            if (taskType != TaskType.FillFormsGroup && taskType != TaskType.ConfirmReading)
            {
                // The list is trimmed and the index reset, but autoStepNext is not called here, so
                // the next task waits for a later autoStepNext call.
                sAutoStepTasks.remove(0);
                sAutosteppingIndex = 0;
                return;
            }
        }

        // The flags must be set before autoStepNext, which would otherwise cancel because
        // sAutostepping is false.
        sAutostepping = true;
        sAutosteppingPaused = false;
        sAutosteppingIndex = 0;

        autoStepNext();
    }

    public static void autoStepNext()
    {
        // A paused run is resumed instead of advanced; resumeAutoStepping flips the flags and
        // calls back into this method, which then takes the normal path.
        if (sAutosteppingPaused)
        {
            resumeAutoStepping();
            return;
        }

        // An active run with no list ends as finished, while an inactive one with a leftover list
        // is cancelled so that list is dropped.
        if (!(sAutostepping) || sAutoStepTasks == null || sAutoStepTasks.isEmpty())
        {
            if (sAutostepping)
            {
                finishAutoStepping();
            }
            else if (sAutoStepTasks != null)
            {
                autoStepCanceled();
            }
            return;
        }

        // An index equal to the size passes this check and is handled below as the normal end.
        if (sAutosteppingIndex > sAutoStepTasks.size())
        {
            autoStepCanceled();
            return;
        }

        if (sAutosteppingIndex < 0)
        {
            sAutosteppingIndex = 0; // set index
        }

        // check if last task was completed or at index 0
        if (sAutosteppingIndex != 0 &&
                !sAutoStepTasks.get(sAutosteppingIndex - 1).isCompleted() &&
                !sSkipAllowed)
        {
            // Example: with skipping disallowed and the index at 2, an open task 1 cancels the
            // run; with skipping allowed the run moves on regardless.
            autoStepCanceled();
            return;
        }

        // Example: three tasks run at indexes 0, 1 and 2, and the fourth call sees index 3 equal
        // to the size and finishes.
        if (sAutosteppingIndex == sAutoStepTasks.size())
        {
            finishAutoStepping();
            return;
        }

        // The index is post-incremented, so it already points at the following task while this one
        // executes.
        AppContext.getDocumentImage().executeNextTask(
                sAutoStepTasks.get(sAutosteppingIndex++),
                sAutostepping,
                true);
    }

    public static void autoStepCanceled()
    {
        // The list is cleared in every case, but the index is left as is until the next
        // beginAutoStepping resets it.
        sAutoStepTasks = null;

        // The toast appears only when a run was active or paused, so dropping a leftover list
        // stays silent; an absent document yields an empty name in the message.
        if (sAutostepping || sAutosteppingPaused)
        {
            sAutostepping = false;
            sAutosteppingPaused = false;

            SIGNificantToast.makeText(
                    AppContext.mContext,
                    AppContext.mResources.getString(R.string.autostep_canceled_msg,
                            (WorkstepDocumentHandler.mWorkstepDocument != null ?
                                    WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName :
                                    "")),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Autostepping is paused temporarily
     */
    public static void pauseAutoStepping()
    {
        // Pausing an inactive run does nothing, so a later resumeAutoStepping also does nothing.
        if (sAutostepping)
        {
            sAutostepping = false;
            sAutosteppingPaused = true;
        }
    }


    /**
     * Autostepping is to be resumed
     */
    public static void resumeAutoStepping()
    {
        if (sAutosteppingPaused)
        {
            sAutostepping = true;
            sAutosteppingPaused = false;
            autoStepNext();
        }
    }

    /**
     * Determine if a skipping button should be shown.
     */
    public static int getSkippingButtonVisibility(String taskIdCurrentlyBeingExecuted)
    {
        if (sAutostepping &&
                sAutoStepTasks != null &&
                sAutoStepTasks.size() > 0)
        {
            // Autostepping in progress
            // sAutosteppingIndex is already incremented by autoStepNext(), so subtract 1
            Task nextTask = sAutoStepTasks.get(sAutosteppingIndex - 1);
            // The skip button is offered only when the task being executed is the one autoStepNext
            // last handed out.
            Task currentTask = null;

            if (nextTask != null)
            {
                try
                {
                    // Ad hoc signature and picture tasks, marked by the "adhoc_" id prefix, are
                    // searched in the run list because beginAutoStepping adds them there rather
                    // than to the workstep's tasks.
                    if ((nextTask.mType == TaskType.SignField || nextTask.mType == TaskType.AddPictureAnnotation) &&
                            taskIdCurrentlyBeingExecuted != null &&
                            (taskIdCurrentlyBeingExecuted.startsWith("adhoc_")))
                    {
                        // Look up adhoc Task by ID in the autostep list
                        for (Task t : sAutoStepTasks)
                        {
                            if (t != null && t.mID != null && t.mID.equals(taskIdCurrentlyBeingExecuted))
                            {
                                currentTask = t;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Look up Task by ID
                        currentTask = WorkstepDocumentHandler.mWorkstepDocument
                                .mWorkstepInfo
                                .mPolicyInfo
                                .mWorkstepTasks
                                .getTaskById(taskIdCurrentlyBeingExecuted);
                    }
                }
                catch (Exception e)
                {
                    // Any lookup failure, such as a missing document, hides the button.
                    return View.GONE;
                }
            }

            // Required tasks cannot be skipped, and a mismatched or unknown current task also
            // hides the button.
            if (nextTask != null &&
                    currentTask != null &&
                    nextTask.mID.equals(currentTask.mID) &&
                    sSkipAllowed &&
                    !currentTask.mIsRequired)
            {
                return View.VISIBLE;
            }

            return View.GONE;
        }

        // While paused, the button is shown regardless of the task id.
        if (sAutosteppingPaused)
        {
            return View.VISIBLE;
        }

        return View.GONE;
    }

    private static void finishAutoStepping()
    {
        SIGNificantLog.d("Last autostep reached!");

        try
        {
            // Finishing is offered only when the workstep's general policy allows it; the SDK gets
            // the first chance to show the dialog, else the current activity shows its own.
            if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies
                    .get(GeneralPolicyTypes.AllowFinishWorkstep)
                    .booleanValue())
            {
                boolean handled = SdkManager.sharedInstance().onShowDialog(GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP);
                if (!handled)
                    AppContext.mCurrentActivity.showDialog(65);
            }

            SIGNificantToast.makeText(
                    AppContext.mContext,
                    AppContext.mResources.getString(R.string.autostep_completed_msg,
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName),
                    Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            // Any failure, such as a missing document, is only printed, and the completion toast
            // is then skipped.
            e.printStackTrace();
        }
        finally
        {
            // The run state is cleared even on failure, so a stale sAutostepping flag cannot block
            // a later startAutoStepping.
            sAutostepping = false;
            sAutosteppingPaused = false;
            sAutoStepTasks = null;
        }
    }

    public static void onDestroy()
    {
        // Unlike cancel and finish, this also resets the index; sSkipAllowed keeps its value.
        sAutoStepTasks = null;
        sAutostepping = false;
        sAutosteppingPaused = false;
        sAutosteppingIndex = 0;
    }
}
