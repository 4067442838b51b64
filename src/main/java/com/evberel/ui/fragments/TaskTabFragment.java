/*
 * Lists the tasks of the current workstep in a navigation drawer tab and shows finish and reject
 * buttons according to the workstep policy. Each update() rebuilds the items in this order: policy
 * tasks except read-agreement ones, then, in the standalone app and when the preferences allow it,
 * adhoc pictures and adhoc signatures wrapped as tasks. It then signals listChanged, sets the
 * buttons and refreshes the title bar. The list and the buttons read the document from
 * NavigationDrawer.getAktWorkstep(). The title text and the play button read the static
 * WorkstepDocumentHandler.mWorkstepDocument. Clicking a task hands it to
 * AppContext.mCurrentDocumentImage, and the two buttons call finishWorkstep or rejectWorkstep on
 * SdkManager.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TaskType;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerTaskAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

public class TaskTabFragment extends NavigationDrawerTabFragment implements View.OnClickListener
{
    /**
     * Stays null until onCreateView looks up the bar, and also if the layout lacks it, so update()
     * refreshes it only when set.
     */
    private NavigationDrawerTopBar topBar = null;

    /**
     * The panel and both buttons are set in onCreateView, which must run before
     * updateButtonVisibility; if the panel is still null there, the method's exception path simply
     * leaves it alone.
     */
    private LinearLayout buttonPanel = null;
    private Button finishButton = null;
    private Button rejectButton = null;

    public TaskTabFragment()
    {
    }

    public static TaskTabFragment newInstance()
    {
        TaskTabFragment fragment = new TaskTabFragment();

        // Stored both in the inherited mode field and in the arguments under "MODE", the same
        // pattern the other drawer tabs use.
        fragment.mCurMode = 3;
        fragment.initializeArrayList();

        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.task_tab_fragment_custom_layout, container, false);

        // reference the buttons and add them to this class as on click listeners
        // to be notified if they are pressed.
        buttonPanel = (LinearLayout)rootView.findViewById(R.id.task_fragment_finish_reject_button_panel);
        finishButton = (Button)rootView.findViewById(R.id.task_fragment_finish_button);
        rejectButton = (Button)rootView.findViewById(R.id.task_fragment_reject_button);
        // The fragment itself handles both buttons; onClick tells them apart by view id.
        finishButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        // The title bar is looked up by this id in the task layout; if nothing is found, no title
        // bar setup is done.
        topBar = (NavigationDrawerTopBar)rootView.findViewById(R.id.file_tab_fragment_topbar);

        // setup the nav.-title-bar, in case it is used at the top of the tab
        if (topBar != null)
        {
            // SDK listener for the TaskList mode, captured by the anonymous listener; when it is
            // null each callback uses the fallback below.
            NavigationDrawerTopBarSetupListener sdkListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.TaskList);
            topBar.setSetupListener(new NavigationDrawerTopBarSetupListener()
            {
                @Override
                public boolean shouldTitleBarBeUsed()
                {
                    if (sdkListener != null)
                    {
                        return sdkListener.shouldTitleBarBeUsed();
                    }

                    return AppContext.mResources.getBoolean(R.bool.pref_default_task_fragment_show_nav_title);
                }

                @Override
                public String getTitleText()
                {
                    if (sdkListener != null)
                    {
                        return sdkListener.getTitleText();
                    }

                    // Without an SDK listener the title depends on the document: a finished
                    // document with required tasks gets the task-list title plus the "already
                    // finished" hint on a second line. A finished document without required tasks
                    // gets the optional-tasks title plus that hint. The rejected case works the
                    // same way with the "already rejected" hint.
                    WorkstepDocument wsDoc = WorkstepDocumentHandler.mWorkstepDocument;
                    if (wsDoc != null)
                    {
                        boolean tasksAvailable = wsDoc.hasRequiredTasksAvailable();

                        // Finished is checked before rejected, so a document reporting both gets
                        // the "already finished" hint.
                        if (WorkstepDocumentHandler.mWorkstepDocument.isFinished())
                        {
                            if (tasksAvailable)
                            {
                                return AppContext.mResources.getString(R.string.dialog_tasklist_title) + "\n" +
                                        AppContext.mResources.getString(R.string.hint_workstep_already_finished);
                            }
                            else
                            {
                                return AppContext.mResources.getString(R.string.opt_tasks) + "\n" +
                                        AppContext.mResources.getString(R.string.hint_workstep_already_finished);
                            }
                        }
                        else if (WorkstepDocumentHandler.mWorkstepDocument.isRejected())
                        {
                            if (tasksAvailable)
                            {
                                return AppContext.mResources.getString(R.string.dialog_tasklist_title) + "\n" +
                                        AppContext.mResources.getString(R.string.hint_workstep_already_rejected);

                            } else
                            {
                                return AppContext.mResources.getString(R.string.opt_tasks) + "\n" +
                                        AppContext.mResources.getString(R.string.hint_workstep_already_rejected);
                            }
                        }
                        else if (tasksAvailable)
                        {
                            // Neither finished nor rejected: the task-list title only when
                            // required tasks exist; otherwise the code reaches the optional-tasks
                            // title below, as it does when there is no document.
                            return AppContext.mResources.getString(R.string.dialog_tasklist_title);
                        }
                    }

                    return AppContext.mResources.getString(R.string.opt_tasks);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed()
                {
                    // The divider is shown unless an SDK listener exists and turns it off.
                    return sdkListener == null || sdkListener.shouldTitleBarDividerBeUsed();
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener()
                {
                    NavigationDrawerTopBarButtonSetupListener startTitleButtonSetupListener = null;

                    if (sdkListener != null)
                    {
                        startTitleButtonSetupListener = sdkListener.getStartTitleButtonSetupListener();
                    }

                    // if no button should be shown return an "empty" button
                    return startTitleButtonSetupListener == null ? new NavigationDrawerTopBarButtonSetupListener()
                    {
                        @Override
                        public boolean shouldTitleButtonBeUsed()
                        {
                            return false;
                        }

                        @Override
                        public int getTitleButtonImageResource()
                        {
                            return -1;
                        }

                        @Override
                        public void executeTitleButtonClick()
                        {
                        }
                    } :  startTitleButtonSetupListener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener()
                {
                    NavigationDrawerTopBarButtonSetupListener endTitleButtonSetupListener = null;

                    if (sdkListener != null)
                    {
                        endTitleButtonSetupListener = sdkListener.getEndTitleButtonSetupListener();
                    }

                    // if no button should be shown return an "empty" button
                    return endTitleButtonSetupListener == null ? new NavigationDrawerTopBarButtonSetupListener()
                    {
                        @Override
                        public boolean shouldTitleButtonBeUsed()
                        {
                            // the button is only used if auto-stepping is enabled AND the
                            // workstep document currently has tasks available
                            boolean enabled = TaskTabFragment.this.getActivity() != null &&
                                    TaskTabFragment.this.getActivity().getResources().getBoolean(R.bool.pref_default_enable_autostepping);

                            WorkstepDocument wsDoc = WorkstepDocumentHandler.mWorkstepDocument;
                            // Uses hasTasksAvailable, not the hasRequiredTasksAvailable check the
                            // title uses, so optional tasks alone are enough to enable the play
                            // button.
                            boolean tasksAvailable = wsDoc != null && wsDoc.hasTasksAvailable();

                            return enabled && tasksAvailable;
                        }

                        @Override
                        public int getTitleButtonImageResource()
                        {
                            return R.drawable.ic_action_play_over_video;
                        }

                        @Override
                        public void executeTitleButtonClick()
                        {
                            SIGNificantLog.d("Navigation Drawer -> Play-Button clicked.");
                            // Starts auto-stepping through the static handler; the button is only
                            // offered when shouldTitleButtonBeUsed above returned true.
                            AutoSteppingHandler.startAutoStepping();
                        }
                    } :  endTitleButtonSetupListener;
                }
            });
        }
        return rootView;
    }

    private void populateTaskItems()
    {
        // Each rebuild starts from initializeArrayList and then appends, so the item order follows
        // the steps below.
        this.initializeArrayList();

        final WorkstepDocument doc = NavigationDrawer.getAktWorkstep();
        if (doc != null)
        {
            // add all tasks from the tasklist, except read-agreement tasks
            WorkStepInformation info = doc.getWorkstepInfo();
            // Each link from info to policy to task list is checked for null. A missing link only
            // skips the policy tasks; the adhoc items further down are still added.
            if (info != null)
            {
                final Policy policy = info.mPolicyInfo;
                if (policy != null)
                {
                    final WorkstepTasks tasks = policy.mWorkstepTasks;
                    if (tasks != null)
                    {
                        if (!tasks.isEmpty())
                        {
                            // Walks the same task list held in tasks, reached again through info,
                            // in its stored order.
                            for (Task task : info.mPolicyInfo.mWorkstepTasks.getTasks())
                            {
                                // Read-agreement tasks never appear in the drawer; every other
                                // task type does.
                                if (task.mType != TaskType.ReadAgreement)
                                {
                                    mItems.add(new NavigationDrawerItem(task));
                                }
                            }
                        }
                    }
                }
            }

            // for adhoc elements, always check whether the settings allow them to be opened from the
            // navigation drawer as a task item.
            if (AppContext.isStandaloneApp())
            {
                // add all adhoc-pictures as tasks if the user wants such
                if (AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks)))
                {
                    if (doc.mPictureRects != null && !doc.mPictureRects.isEmpty())
                    {
                        for (PictureRectangle pictureRect : doc.mPictureRects)
                        {
                            if (pictureRect.isPictureAdhoc())
                            {
                                // Each adhoc picture is wrapped in a Task so the adapter and the
                                // click handling treat it like a policy task; non-adhoc pictures
                                // are skipped.
                                mItems.add(new NavigationDrawerItem(new Task(pictureRect)));
                            }
                        }
                    }
                }

                // add all adhoc-signatures as tasks if the user wants such
                if (AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks)))
                {
                    if (doc.mRects != null && !doc.mRects.isEmpty())
                    {
                        for (SignatureRectangle signRect : doc.mRects)
                        {
                            if (signRect.isSignatureAdhoc())
                            {
                                // Adhoc signatures follow the adhoc pictures, so with both
                                // preferences on the order is policy tasks, then pictures, then
                                // signatures.
                                mItems.add(new NavigationDrawerItem(new Task(signRect)));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void update()
    {
        // The adapter is created on the first update and then reused; it is built over mItems.
        if (this.getListAdapter() == null)
        {
            setListAdapter();
        }

        // populate the list-items and set the result to the listAdapter, if there is one.
        populateTaskItems();
        listChanged();

        // Runs after the list refresh so the buttons reflect the same document state; it reads the
        // document again through getAktWorkstep.
        updateButtonVisibility();

        if (topBar != null)
        {
            topBar.update();
        }
    }

    @Override
    public Drawable getDrawable()
    {
        if (AppContext.mResources == null)
        {
            return null;
        }
        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_task);
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id)
    {
        try
        {
            // Reads the clicked item through the adapter; the item's task may be null, and it is
            // passed on as it is.
            NavigationDrawerItem item = (NavigationDrawerItem)this.getListAdapter().getItem(position);
            Task task = item.getTask();

            boolean enterSignature = false;
            // Only sign-field tasks consult the "enter signature on task clicked" preference
            // (default from resources); every other task is opened with enterSignature false.
            if (task != null && task.mType == TaskType.SignField)
            {
                enterSignature = AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_enter_signature_on_task_clicked),
                        AppContext.mResources.getBoolean(R.bool.pref_default_enter_signature_on_task_clicked));
            }

            // Any failure here, such as no current document image, is caught below and only
            // logged.
            AppContext.mCurrentDocumentImage.taskClicked(task, enterSignature);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SIGNificantLog.d("Faild loading task.");
        }
    }

    @Override
    public void setListAdapter()
    {
        setListAdapter(new NavigationDrawerTaskAdapter(mItems));
    }

    /**
     * Rules: a locked document or no document hides the whole panel. If a general policy disallows
     * an action, its button becomes invisible and disabled. If the policy allows it, the button is
     * visible and is enabled only when the current possible actions include that action. For
     * example, reject allowed but not currently possible gives a visible, disabled reject button.
     */
    private void updateButtonVisibility()
    {
        // set the buttons visibility and enabling according to the workstep policies.
        try
        {
            // if the document is locked we do not want to show the buttons.
            boolean documentLocked = SdkManager.sharedInstance().isDocumentLocked();

            final WorkstepDocument doc = NavigationDrawer.getAktWorkstep();
            if (doc != null && !documentLocked)
            {
                buttonPanel.setVisibility(View.VISIBLE);

                // This assumes the workstep info, its policy and the general-policy entries exist;
                // a missing one, or a null Boolean being unboxed, throws, and the catch below
                // hides the panel.
                final Policy policy = doc.mWorkstepInfo.mPolicyInfo;

                // set the reject workstep button enabled or disabled
                if (!policy.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep))
                {
                    rejectButton.setVisibility(View.INVISIBLE);
                    rejectButton.setEnabled(false);
                }
                else
                {
                    if (policy.mCurrentPossibleActions != null &&
                            policy.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep))
                    {
                        rejectButton.setVisibility(View.VISIBLE);
                        rejectButton.setEnabled(true);
                    }
                    else
                    {
                        rejectButton.setVisibility(View.VISIBLE);
                        rejectButton.setEnabled(false);
                    }
                }

                // set the finish workstep button enabled or disabled
                if (!policy.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep))
                {
                    finishButton.setVisibility(View.INVISIBLE);
                    finishButton.setEnabled(false);
                }
                else
                {
                    if (policy.mCurrentPossibleActions != null &&
                            policy.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument))
                    {
                        finishButton.setVisibility(View.VISIBLE);
                        finishButton.setEnabled(true);
                    }
                    else
                    {
                        finishButton.setVisibility(View.VISIBLE);
                        finishButton.setEnabled(false);
                    }
                }

                // if both buttons are invisible, set the panel invisible as well.
                if (finishButton.getVisibility() == View.INVISIBLE && rejectButton.getVisibility() == View.INVISIBLE)
                {
                    buttonPanel.setVisibility(View.GONE);
                }
            }
            else
            {
                // No current document, or a locked one: the panel is GONE, so it takes no layout
                // space.
                buttonPanel.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            if (buttonPanel != null)
            {
                // Any error while reading the policy hides the panel rather than showing buttons
                // in an unknown state.
                buttonPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View view)
    {
        // Both branches need a current document; without one, a click on either button does
        // nothing.
        final WorkstepDocument doc = NavigationDrawer.getAktWorkstep();

        if (view.getId() == R.id.task_fragment_finish_button)
        {
            // finishing a workstep
            if (doc != null)
            {
                try
                {
                    // If onShowDialog returns true, the SDK side handles the confirmation, so
                    // finishWorkstep is told to skip its own alert dialog; false makes it show
                    // one.
                    boolean withAlertDialog = !SdkManager.sharedInstance().onShowDialog(GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP);

                    SdkManager.sharedInstance().finishWorkstep(withAlertDialog);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (view.getId() == R.id.task_fragment_reject_button)
        {
            // rejecting a workstep
            if (doc != null)
            {
                try
                {
                    // Rejects through the SDK manager with a null argument; errors are only
                    // printed, so the button gives no feedback on failure.
                    SdkManager.sharedInstance().rejectWorkstep(null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
