/*
 * Feeds a list view with one row per task of a workstep document, showing an icon for the task
 * type, a required marker, a localized title, a colour for the enabled state and a completion
 * icon. The task list is read from the document once in the constructor, and all row bitmaps are
 * decoded there as well. getView reuses recycled rows through a tag-stored holder and resets every
 * view on each call, because a recycled row still shows the values of the task it held before.
 * Form-group titles are resolved against the document's PDF form groups to show a page number.
 */
package com.evberel.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.enums.TaskType;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class TaskListAdapter extends BaseAdapter
{
    private Context                  context;
    private ArrayList <Task>         tasks           = null;
    private LayoutInflater           inflater        = null;
    /**
     * Each bitmap is decoded once per adapter and shared by all rows, instead of being decoded on
     * every getView call.
     */
    private Bitmap                   signBitmap      = null;
    private Bitmap                   attachmentBitmap = null;
    private Bitmap                   okBitmap        = null;
    private Bitmap                   fillFormsBitmap = null;
    private Bitmap                   fillFormsDoneBitmap = null;
    private Bitmap                   fillFormsUndoneBitmap = null;
    private Bitmap                   fillFormsInProgressBitmap = null;
    private WorkstepDocument         document        = null;
    
    /**
     * Caches the four child views of one row so a recycled row skips findViewById; it is stored as
     * the row's tag.
     */
    static final class ViewHolder
    {
        ImageView iconView;
        ImageView      doneIcon;
        TextView       titleText;
        TextView       requiredFlag;
    }

    public TaskListAdapter (Context context, WorkstepDocument document)
    {
        inflater = LayoutInflater.from (context);
        // The adapter keeps the list that the document returns, so getCount reads its current size
        // on each call.
        tasks = document.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks ();
        this.context = context;
        this.document = document;
        signBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_sign);
        attachmentBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_attachment);
        okBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_ok);
        fillFormsBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_fillforms);
        fillFormsDoneBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_fillforms_done);
        fillFormsUndoneBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_fillforms_undone);
        fillFormsInProgressBitmap = BitmapFactory.decodeResource (this.context.getResources (),
                          R.drawable.btn_task_fillforms_inprogress);
    }

    public int getCount ()
    {
        // A null task list is shown as an empty list.
        return (tasks != null) ? tasks.size (): 0;
    }

    public Object getItem (int pos)
    {
        // Returns the boxed position rather than the Task, so callers that need the task must look
        // it up themselves; getItemId likewise uses the position as the id.
        return pos;
    }

    public long getItemId (int pos)
    {
        return pos;
    }

    public View getView (int pos, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        Task task = tasks.get (pos);

        // A null convertView means a new row is inflated and its holder attached; otherwise the
        // holder saved in the tag is reused.
        if (convertView == null)
        {
            convertView = inflater.inflate (R.layout.tasklist_entry, null);

            holder = new ViewHolder ();
            holder.iconView = (ImageView) convertView.findViewById (R.id.tasklistentry_icon);
            holder.titleText = (TextView) convertView.findViewById (R.id.tasklistentry_text);
            holder.requiredFlag = (TextView) convertView.findViewById (R.id.tasklistentry_reqired_flag);
            holder.doneIcon = (ImageView) convertView.findViewById (R.id.done_icon);

            convertView.setTag (holder);
        }  
        else  
        {
            holder = (ViewHolder) convertView.getTag ();
        }  
        
        // Signature fields, attachments and appended pages, and form groups each get their own
        // icon; AddAttachment and AppendPages share one.
        if (task.mType.compareTo (TaskType.SignField) == 0)
        {
            holder.iconView.setImageBitmap (signBitmap);
        }
        else if (task.mType.compareTo (TaskType.AddAttachment) == 0 || 
        		 task.mType.compareTo (TaskType.AppendPages) == 0)
        {
            holder.iconView.setImageBitmap (attachmentBitmap);
        } 
        else if (task.mType.compareTo (TaskType.FillFormsGroup) == 0)
        {
            holder.iconView.setImageBitmap (fillFormsBitmap);
        }
        else
        {
            // Clearing the image is needed so a recycled row does not keep the icon of another
            // task type.
            holder.iconView.setImageBitmap (null);
        }

        if (task.mIsRequired)
        {
            holder.requiredFlag.setVisibility (View.VISIBLE);
        } 
        else
        {
            holder.requiredFlag.setVisibility (View.GONE);
        }
        
        String taskDisplayName = task.mDisplayName;
        
        // Titles are matched by their English prefix and replaced with localized strings; any
        // other title is shown unchanged.
        if (taskDisplayName.startsWith ("Sign signature field"))
        {
        	taskDisplayName = this.context.getResources ().getString (R.string.task_sign_title);
        }
        else if (taskDisplayName.startsWith ("Fill in form fields of the document"))
        {
        	taskDisplayName = this.context.getResources ().getString (R.string.task_fill_forms_of_document_title);
        }
        else if (taskDisplayName.startsWith ("Fill in form fields of page"))
        {
        	// The page number defaults to 1 when there are no form groups or none has an id equal
        	// to the task id.
        	int count = 1;
        	PdfForms pdfForms = document.mWorkstepInfo.mPdfForms;
        	
	        if (pdfForms.getPdfFormsGroups () != null)
	        {
	        	for (PdfFormsGroup pdfFormsGroup : pdfForms.getPdfFormsGroups ())
	        	{
	        		if (pdfFormsGroup.getId ().equals (task.mID))
	        		{
	        			// The page comes from the group's first form field, so a group spanning
	        			// pages 3 and 4 is titled with page 3.
	        			count = pdfFormsGroup.getFirstFormField ().getPositionPage ();
	        			break;
	        		}
	        	}
	        }
	        
	        taskDisplayName = this.context.getResources ().getString (R.string.task_fill_forms_of_page_title, count);
        }
            
        holder.titleText.setText (taskDisplayName);
        
        // Enabled tasks are black while not yet completed; enabled form groups stay black even
        // when completed, and everything else is light gray.
        if (task.mIsEnabled && (!task.isCompleted () || task.mType == TaskType.FillFormsGroup))
        {
            holder.titleText.setTextColor(Color.BLACK);
        }
        else
        {
            holder.titleText.setTextColor(Color.LTGRAY);
        }
        

        if (task.mType.compareTo (TaskType.FillFormsGroup) == 0)
        {
        	// Form groups show progress by percentage: 100 is done, 1 to 99 is in progress, and 0
        	// or any value outside that range shows the undone icon.
        	if (task.getFinishPercentage () == 100)
        	{
        		holder.doneIcon.setImageBitmap (fillFormsDoneBitmap);
        	}
        	else if (task.getFinishPercentage () > 0 && task.getFinishPercentage () < 100)
        	{
        		holder.doneIcon.setImageBitmap (fillFormsInProgressBitmap);
        	}
        	else
        	{
        		holder.doneIcon.setImageBitmap (fillFormsUndoneBitmap);
        	}
        }
        else if (task.isCompleted () == true)
        {
            holder.doneIcon.setImageBitmap (okBitmap);
        }
        else
        {	
            // A null bitmap clears the done icon left over from a recycled row.
            holder.doneIcon.setImageBitmap (null);
        }
        
        return convertView;
    }

}// end class TaskListAdapter
