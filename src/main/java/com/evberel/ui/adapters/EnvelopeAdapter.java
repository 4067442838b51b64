/*
 * Fills drawer rows with the documents of an envelope: a thumbnail of each document's first page,
 * its reference number and name, a required marker, and counts of open tasks and attachments. The
 * thumbnail, tasks and attachments all come from the static
 * WorkstepDocumentHandler.mWorkstepDocument, so that document must be loaded before rows are
 * bound. The list is not passed to the ArrayAdapter superclass, so getItem and getCount are
 * overridden to read it.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.EnvelopeInformation;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class EnvelopeAdapter extends ArrayAdapter<EnvelopeDocumentInformation>
{
	// fields

	private ArrayList<EnvelopeDocumentInformation> mEnvelopeDocuments;

	// constructors

	public EnvelopeAdapter (EnvelopeInformation envelopeDocuments)
	{
		super(AppContext.mCurrentActivity, R.layout.nav_drawer_item);

		// The EnvelopeInformation is used directly as the list of documents; null becomes an empty
		// list, so the field is never null after construction.
		this.mEnvelopeDocuments =
			(envelopeDocuments == null ? new ArrayList<EnvelopeDocumentInformation>() :
										 envelopeDocuments);
	}

	// methods

	@SuppressLint("InflateParams")
    @Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
    	// The row layout is the navigation drawer item, so its holder type is reused here.
    	NavigationDrawerAdapterContainer.ChildViewHolder holder;
		View            itemView;

    	if (convertView == null)
    	{
    		itemView   = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_item, null);
    		holder     = new NavigationDrawerAdapterContainer.ChildViewHolder();

    		holder.itemContainer     = (LinearLayout)itemView.findViewById(R.id.nav_drawer_item_container);
    		holder.itemIcon          = (ImageView)itemView.findViewById(R.id.nav_drawer_item_icon);
    		holder.progressIcon      = (ImageView)itemView.findViewById(R.id.nav_drawer_item_progress);
    		holder.syncIcon          = (ImageView)itemView.findViewById(R.id.nav_drawer_item_sync);
    		holder.deleteIcon        = (ImageView)itemView.findViewById(R.id.nav_drawer_item_delete);
    		holder.attachmentsIcon   = (ImageView)itemView.findViewById(R.id.nav_drawer_has_attachments);

    		holder.nameText          = (TextView)itemView.findViewById(R.id.nav_drawer_item_name);
    		holder.requiredFlagText  = (TextView)itemView.findViewById(R.id.nav_drawer_item_reqired_flag);
    		holder.openTasksText     = (TextView)itemView.findViewById(R.id.nav_drawer_item_opentasks);
    		holder.creationDateText  = (TextView)itemView.findViewById(R.id.nav_drawer_item_creationdate);
    		holder.expireDateText    = (TextView)itemView.findViewById(R.id.nav_drawer_item_expiredate);
    		holder.titleContainer    = (RelativeLayout)itemView.findViewById(R.id.nav_drawer_item_titlecontainer);
    		holder.extraContainer    = (RelativeLayout)itemView.findViewById(R.id.nav_drawer_item_extracontainer);
    		holder.iconLayout        = (RelativeLayout)itemView.findViewById(R.id.nav_drawer_item_icon_layout);
    		holder.descriptionLayout = (RelativeLayout)itemView.findViewById(R.id.nav_drawer_item_description_layout);
    		holder.actionIconLayout  = (LinearLayout)itemView.findViewById(R.id.nav_drawer_item_action_icon_layout);
    		holder.syncProgressBar   = (ProgressBar)itemView.findViewById(R.id.nav_drawer_syncstate_progress);

    		itemView.setTag(holder);
    	}
    	else
    	{
    		itemView = convertView;
    		holder   = (NavigationDrawerAdapterContainer.ChildViewHolder)itemView.getTag();
    	}

    	try
    	{
    		// Each bind hides these views first, because a recycled row may still show them from
    		// an earlier position.
    		holder.progressIcon.setVisibility(View.INVISIBLE);
    		holder.actionIconLayout.setVisibility(View.GONE);
    		holder.syncProgressBar.setVisibility(View.GONE);
    		holder.creationDateText.setVisibility(View.GONE);

        	WorkstepDocument             workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        	EnvelopeDocumentInformation  document         = this.mEnvelopeDocuments.get(position);

			try
			{
				// Maps page 0 of the document with this reference number to the page index used
				// for the thumbnail.
				int           docPageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(0, document.getDocRefNumber());
				Drawable      thumbnail  = WorkstepDocumentHandler.mWorkstepDocument.getThumbnailForIndex(docPageIndex);

				if (thumbnail != null)
				{
					ViewGroup.LayoutParams itemParams = holder.itemIcon.getLayoutParams();
					float                  height     = thumbnail.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
					float                  width      = thumbnail.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;
					// Available width is the drawer size minus the sidebar and the padding on both
					// sides. For example, with 320, 40 and 8 px this is 264, and 30% of it is
					// 79.2. A thumbnail scaled to 100×140 then gets factor about 1.263 and becomes
					// 79×111, keeping its aspect ratio.
					float                  maxWidth   = AppContext.mResources.getDimension(R.dimen.drawer_size) - AppContext.mResources.getDimension(R.dimen.drawer_sidebar) - (2.0f * AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding));

					maxWidth *= 0.3f; // Limit the icon to 30% of the available width
					if (width > maxWidth)
					{
						float factor = width / maxWidth;

						width = maxWidth;
						height /= factor;
					}
					itemParams.height = Math.round(height);
					itemParams.width  = Math.round(width);
					holder.itemIcon.setLayoutParams(itemParams);
					holder.itemIcon.requestLayout();
					holder.itemIcon.setImageDrawable(thumbnail);
				}
				else
				{
					// With no thumbnail, a transparent placeholder at wrap_content is set, so a
					// recycled row keeps no earlier thumbnail size.
					ViewGroup.LayoutParams itemParams = holder.itemIcon.getLayoutParams();

					itemParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					itemParams.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.itemIcon.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.icon_transparent));
					holder.itemIcon.setLayoutParams(itemParams);
					holder.itemIcon.requestLayout();
				}

				holder.itemIcon.setBackgroundColor(Color.BLACK);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			holder.nameText.setVisibility(View.VISIBLE);
			// Shown as the reference number and name, for example "3: Contract".
			holder.nameText.setText(document.getDocRefNumber() + ": " + document.getDocumentName());
			holder.requiredFlagText.setVisibility(document.isOptionalDocument() ? View.GONE : View.VISIBLE);
			holder.nameText.setTextColor(document.isEnabled() ? Color.BLACK : Color.LTGRAY);

    		try
    		{
    			// Task counts appear only while the workstep is neither finished nor rejected.
    			if (!workstepDocument.isFinishedOrRejected())
        		{
    				int totalTasks     = 0;
    				int unfinishedTask = 0;

    				holder.openTasksText.setVisibility(View.VISIBLE);
    				holder.openTasksText.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_editable));
					holder.openTasksText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_editable), null, null, null);

            		for (Task task : workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
            		{
            			// Only tasks for this document are counted, and ReadAgreement tasks are
            			// left out. For example, 3 tasks where one is ReadAgreement and one is
            			// completed give 1 open of 2. The format gets the open count first, then
            			// the total.
            			if ((task.getDocRefNumber() == document.getDocRefNumber()) && (task.mType != TaskType.ReadAgreement))
            			{
            				totalTasks++;
            				unfinishedTask += (task.isCompleted() ? 0 : 1);
            			}
            		}

            		String text = String.format(AppContext.mResources.getString(R.string.tasklistentries), unfinishedTask, totalTasks);

            		holder.openTasksText.setText(" " + text);
        		}
        		else
        		{
        			holder.openTasksText.setVisibility(View.GONE);
        		}
    		}
    		catch (Exception e)
    		{
    			holder.openTasksText.setVisibility(View.GONE);
    		}

    		try
    		{
    			int attachments = 0;

				for (Attachment attachment : workstepDocument.mWorkstepInfo.mAttachments)
				{
					// Counts the attachments whose reference number matches this document.
					attachments += (attachment.getDocRefNumber() == document.getDocRefNumber() ? 1 : 0);
				}

				holder.attachmentsIcon.setVisibility(attachments > 0 ? View.VISIBLE : View.GONE);

				String text = String.format(AppContext.mResources.getString(R.string.attachmententries), attachments);

				// The attachment count text is shown in the view held as expireDateText.
				holder.expireDateText.setText(text);

				int iconColor = ContextCompat.getColor(AppContext.mContext, R.color.attachment_indicator_color);

				holder.attachmentsIcon.setColorFilter(iconColor);
    		}
    		catch (Exception e)
    		{
    			holder.attachmentsIcon.setVisibility(View.GONE);
    			holder.expireDateText.setVisibility(View.GONE);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

		return(itemView);
	}

	@Override
	public EnvelopeDocumentInformation getItem (int position)
	{
		EnvelopeDocumentInformation document = null;

		// Out-of-range positions return null instead of throwing.
		if ((position >= 0) && (position < this.mEnvelopeDocuments.size()))
		{
			document = this.mEnvelopeDocuments.get(position);
		}

		return(document);
	}

	@Override
	public int getCount()
	{
		// The constructor always sets a list, so this returns its size.
		if (this.mEnvelopeDocuments != null)
		{
			return(this.mEnvelopeDocuments.size());
		}

		return(-1);
	}
}
