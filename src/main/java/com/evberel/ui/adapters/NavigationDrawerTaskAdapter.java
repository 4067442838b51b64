/*
 * Binds navigation drawer rows for the tasks of the current workstep, which it gets from
 * NavigationDrawer.getAktWorkstep. Each row shows the item icon, tinted with the drawer colour
 * unless it is the rejected icon. It may also show a progress icon which, when clicked, passes
 * fill-forms-group tasks and incomplete sign-field tasks to
 * AppContext.mCurrentDocumentImage.taskClicked. The extra line shows the task's page number and,
 * when the workstep has envelopes, the envelope name. The name text and progress icon are dimmed
 * when the workstep is finished or rejected or the task is disabled, and any exception is printed
 * before the view is returned.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerTaskAdapter extends NavigationDrawerAdapter {
    /**
     * Image alpha runs from 0 to 255, so 100 draws the progress icon at about 39 percent opacity
     * and 255 fully opaque.
     */
    private final int disabledAlpha = 100;
    private final int enabledAlpha = 255;

    public NavigationDrawerTaskAdapter(ArrayList<NavigationDrawerItem> items) {
        super(items);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        NavigationDrawerAdapterContainer.ChildViewHolder holder = (NavigationDrawerAdapterContainer.ChildViewHolder)view.getTag();
        try {
            final NavigationDrawerItem item = mItems.get(position);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.iconLayout.getLayoutParams();
            // Task rows always split the row 0.8 to 0.2 between the icon and description layouts.
            // The weights are set on every call because recycled rows may carry other weights.
            params.weight = 0.8f;
            holder.iconLayout.setLayoutParams(params);

            LinearLayout.LayoutParams paramsText = (LinearLayout.LayoutParams)holder.descriptionLayout.getLayoutParams();
            paramsText.weight = 0.2f;
            holder.descriptionLayout.setLayoutParams(paramsText);

            int primaryColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);
            Drawable icon = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
            holder.itemIcon.setImageDrawable(icon);
            holder.itemIcon.setBackgroundColor(Color.TRANSPARENT);
            // A fully transparent filter colour leaves the rejected icon in its own colours, while
            // every other icon gets the primary tint. Setting the filter in both cases also clears
            // a tint left on a recycled row.
            if (item.getIcon() == R.drawable.ic_workstep_list_rejected) {
                int transparent = 0x00000000;
                holder.itemIcon.setColorFilter(transparent);
            } else
                holder.itemIcon.setColorFilter(primaryColor);

            Drawable disabledProgressIcon = null;
            // -1 marks an item without a progress icon. disabledProgressIcon is non-null only when
            // the item has one, and it is used below when deciding whether to hide it.
            if ((item.getProgressIcon() != -1)) {
                disabledProgressIcon = ContextCompat.getDrawable(AppContext.mContext, item.getProgressIcon());
                holder.progressIcon.setColorFilter(primaryColor);
            }

            // A disabled row never shows its progress icon.
            boolean isDisabled = false;
            // start task specific columns
            WorkstepDocument workstep = NavigationDrawer.getAktWorkstep();
            if (workstep != null) {
                Task task = item.getTask();
                // Items without a task, such as header rows, are treated as disabled.
                if (task == null) {
                    isDisabled = true;
                }

                // A page number above 0 means the task is linked to a page, so the extra line
                // shows that page.
                if ((task != null) && (task.getCorrespondingPage() > 0)) {
                    holder.extraContainer.setVisibility(View.VISIBLE);
                    String pageText = AppContext.mResources.getString(R.string.page_nr, task.getCorrespondingPage());
                    boolean showEnvelopeInfo = false;
                    if (workstep.hasEnvelopes()) {
                        try {
                            // The document reference number counts from 1, so reference 1 maps to
                            // envelope index 0.
                            final String envelopeName = workstep.getEnvelopeName(task.getDocRefNumber() - 1);
                            final String textToDisplay = pageText + " (" + envelopeName + ")";
                            SpannableString spannable = new SpannableString(textToDisplay);
                            // Example: with a 6-character page text, indices 0 to 5 are black,
                            // index 6 is the space, and the second span runs from 7 to the end, so
                            // the bracketed envelope name is drawn in the disabled colour.
                            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                                    pageText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AppContext.mContext, R.color.task_list_task_disabled)), pageText.length() + 1,
                                    spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.openTasksText.setText(spannable);
                            showEnvelopeInfo = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            showEnvelopeInfo = false;
                        }
                    }
                    // Without envelopes, or when the envelope lookup failed, only the page text is
                    // shown, in black.
                    if (!showEnvelopeInfo) {
                        holder.openTasksText.setText(pageText);
                        holder.openTasksText.setTextColor(Color.BLACK);
                    }

                    // For task rows, only the open-tasks text in the extra container is used; the
                    // other columns are hidden.
                    holder.creationDateText.setVisibility(View.GONE);
                    holder.expireDateText.setVisibility(View.GONE);
                    holder.syncProgressBar.setVisibility(View.GONE);
                    holder.actionIconLayout.setVisibility(View.GONE);
                } else {
                    // Rows with no task or no page show only the envelope name. If there is no
                    // task, the lookup below throws and the extra container is hidden instead.
                    if (workstep.hasEnvelopes()) {
                        try {
                            holder.extraContainer.setVisibility(View.VISIBLE);

                            holder.creationDateText.setVisibility(View.GONE);
                            holder.expireDateText.setVisibility(View.GONE);
                            holder.syncProgressBar.setVisibility(View.GONE);
                            holder.actionIconLayout.setVisibility(View.GONE);

                            final String envelopeName = workstep.getEnvelopeName(task.getDocRefNumber() - 1);
                            holder.openTasksText.setText(envelopeName);
                            holder.openTasksText.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.task_list_task_disabled));
                        } catch (Exception e) {
                            e.printStackTrace();
                            holder.extraContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.extraContainer.setVisibility(View.GONE);
                    }
                }

                // text color of task items depends on workstep state and task state
                if (workstep.isFinished() || workstep.isRejected() || ((task != null) && (!task.mIsEnabled))) {
                    // Example: in a finished workstep every task name turns grey and its progress
                    // icon drops to alpha 100, even when the task itself is enabled.
                    holder.nameText.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.task_list_task_disabled));
                    // disable image for progress icon state
                    holder.progressIcon.setImageAlpha(disabledAlpha);

                    // In this state only the transparent placeholder icon is hidden; other
                    // progress icons stay visible, drawn dimmed.
                    if ((disabledProgressIcon != null) && (item.getProgressIcon() == R.drawable.icon_transparent))
                        isDisabled = true;
                } else {
                    holder.nameText.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.task_list_task_enabled));
                    holder.progressIcon.setImageAlpha(enabledAlpha);
                }
            } else {
                // handle missing workstep
                holder.nameText.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.task_list_task_enabled));
                holder.progressIcon.setImageAlpha(enabledAlpha);
                holder.extraContainer.setVisibility(View.GONE);
            }
            // end task specific columns

            // start progress icon stuff
            if ((item.getProgressIcon() != -1) && (!isDisabled)) {
                // The drawable is loaded again on every bind, so a recycled row never keeps the
                // icon of a previous item.
                holder.progressIcon.setVisibility(View.VISIBLE);
                Drawable progressIcon = ContextCompat.getDrawable(AppContext.mContext, item.getProgressIcon());
                holder.progressIcon.setImageDrawable(progressIcon);
            } else {
                // INVISIBLE rather than GONE keeps the progress icon's space, so the row layout
                // does not shift.
                holder.progressIcon.setVisibility(View.INVISIBLE);
            }

            // The task is read when the click happens, not when the row is bound.
            holder.progressIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Task task = item.getTask();
                    if (task != null) {
                        TaskType type = task.mType;

                        // Only form groups and sign fields that are not yet completed react to a
                        // click; every other task type ignores it.
                        if ((type == TaskType.FillFormsGroup) || ((type == TaskType.SignField) && (!task.isCompleted()))) {
                            AppContext.mCurrentDocumentImage.taskClicked(task, true);
                        }
                    }
                }
            });
            // end progress icon stuff

            holder.attachmentsIcon.setVisibility(View.GONE);
        } catch (Exception e) {
            // The error is printed and the partly bound view is still returned.
            e.printStackTrace();
        }

        return view;
    }
}
