/*
 * Binds one template row of the navigation drawer on top of the row view the base adapter inflates
 * or recycles, reusing the ChildViewHolder stored as that row's tag. The row icon is the
 * template's thumbnail, scaled to screen density and capped at 30% of the drawer's usable width.
 * When no thumbnail can be read, the item's own icon is used instead. Rows whose type is not -1
 * also show the original workstep name and a delete icon that opens the remove-template dialog
 * with the item's name. A failure anywhere while binding leaves the row with its extras hidden and
 * its delete icon inert.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * Navigation drawer adapter for the template list.
 */
@SuppressLint("ViewConstructor")
public class NavigationDrawerTemplateAdapter extends NavigationDrawerAdapter
{
	/**
	 * Dialog id passed to showDialog by the delete icon; the activity's dialog handling has to use
	 * the same number to recognise this request.
	 */
	protected static final int DIALOG_REMOVETEMPLATE = 71;
	/**
	 * Bundle key under which the delete icon passes the template's name to the dialog.
	 */
	private static final String REMOVE_TEMPLATE_KEY = "templateToRemove";

	public NavigationDrawerTemplateAdapter(ArrayList<NavigationDrawerItem> items)
	{
		super(items);
	}
	
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent)
	{
		// The base class sets the row's tag, so the cast below depends on it having stored a
		// ChildViewHolder there.
		View rowView = super.getView(position, convertView, parent);	
		final NavigationDrawerAdapterContainer.ChildViewHolder viewHolder = (NavigationDrawerAdapterContainer.ChildViewHolder) rowView.getTag();
		
		try
		{
			final NavigationDrawerItem item = mItems.get(position);
			Template template = item.getTemplate();
			
			// Loaded before the thumbnail lookup so both the null-thumbnail branch and the
			// exception branch can fall back to it.
			Drawable fallbackIcon = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
			Drawable itemIcon;
			try
			{
	
				// Throws when the template or its thumbnail holder is null; the inner catch then
				// shows the fallback icon rather than failing the whole row.
				itemIcon = template.getThumbnail().getThumbnail();
				if(itemIcon != null)
				{
					/* make image match dp form the template */
					LayoutParams imageParams = viewHolder.itemIcon.getLayoutParams();
					float imageHeightInPixel = (itemIcon.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density);
					float imageWidthInPixel = (itemIcon.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density);
					
					/* use 30% of available width for the image */
					float availableWidth = (AppContext.mResources.getDimension(R.dimen.drawer_size) -  AppContext.mResources.getDimension(R.dimen.drawer_sidebar) -  AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding) * 2); 
					float percentToUse = 0.3f;
					// availableWidth is the drawer width minus its sidebar and the padding on both
					// sides, so 300 px available caps the image at 90 px.
					float maxWidthInPixel = availableWidth * percentToUse;
					
					/* shrink the image to the max width, keeping its aspect ratio */
					if (imageWidthInPixel > maxWidthInPixel)
					{
						// Both sides are divided by the same ratio, which keeps the aspect ratio:
						// with a 90 px cap, a 120x60 image gives ratio 1.33, height 45 and width
						// 90.
						imageHeightInPixel = imageHeightInPixel / (imageWidthInPixel / maxWidthInPixel);
						imageWidthInPixel = maxWidthInPixel;
					}
					
					// Rounded to whole pixels because layout params take ints.
					imageParams.height = Math.round(imageHeightInPixel);
					imageParams.width = Math.round(imageWidthInPixel);
					
					viewHolder.itemIcon.setLayoutParams(imageParams);
					viewHolder.itemIcon.requestLayout();
					viewHolder.itemIcon.setImageDrawable(itemIcon);
					viewHolder.itemIcon.setBackgroundColor(Color.BLACK);
				}
				else
				{
					// Reset to WRAP_CONTENT because a recycled row may still carry the fixed size
					// set for an earlier thumbnail.
					LayoutParams imageParams = viewHolder.itemIcon.getLayoutParams();
					imageParams.height = LayoutParams.WRAP_CONTENT;
					imageParams.width = LayoutParams.WRAP_CONTENT;
					
					viewHolder.itemIcon.setImageDrawable(fallbackIcon);
					viewHolder.itemIcon.setLayoutParams(imageParams);
					viewHolder.itemIcon.requestLayout();
					
					viewHolder.itemIcon.setBackgroundColor(Color.TRANSPARENT);
				}
			}catch (Exception e)
			{
				LayoutParams imageParams = viewHolder.itemIcon.getLayoutParams();
				imageParams.height = LayoutParams.WRAP_CONTENT;
				imageParams.width = LayoutParams.WRAP_CONTENT;
				
				viewHolder.itemIcon.setImageDrawable(fallbackIcon);
				viewHolder.itemIcon.setLayoutParams(imageParams);
				viewHolder.itemIcon.requestLayout();
				
				viewHolder.itemIcon.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// These three views are hidden for every template row, whatever its type.
			viewHolder.attachmentsIcon.setVisibility(View.GONE);
			viewHolder.progressIcon.setVisibility(View.GONE);
			viewHolder.creationDateText.setVisibility(View.GONE);
			
			// Type -1 marks rows that get neither extras nor a delete action.
			if(item.getType() != -1)
			{
				viewHolder.extraContainer.setVisibility(View.VISIBLE);
				
				
				String originalWorkstepText = AppContext.mResources.getString(R.string.original_workstep);
				// The template is dereferenced here without a null check, so a null template on
				// such a row ends in the outer catch.
				originalWorkstepText = String.format(originalWorkstepText,template.getOriginalWorkstepName());
				SpannableString workstepText = new SpannableString(originalWorkstepText);
				// The underline runs from the start up to the first colon, so the formatted string
				// must contain one; otherwise indexOf gives -1, setSpan throws and the outer catch
				// hides the row's extras and disables its delete icon.
				workstepText.setSpan(new UnderlineSpan(), 0, originalWorkstepText.indexOf(":"), 0);
				
				viewHolder.expireDateText.setVisibility(View.VISIBLE);
				viewHolder.expireDateText.setText(workstepText);

				// INVISIBLE hides the sync icon but keeps its space in the layout.
				viewHolder.syncIcon.setVisibility(View.INVISIBLE);
				viewHolder.openTasksText.setVisibility(View.GONE);
				viewHolder.syncProgressBar.setVisibility(View.GONE);
				
				viewHolder.deleteIcon.setClickable(true);
				// A new listener is set on each bind and captures this position's item, so a
				// recycled row deletes the template it currently shows.
				viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Bundle bundle = new Bundle();
						bundle.putString(REMOVE_TEMPLATE_KEY, item.getName());
						AppContext.mCurrentActivity.showDialog(DIALOG_REMOVETEMPLATE, bundle);
					}
				});
			}
			else
			{
				viewHolder.extraContainer.setVisibility(View.GONE);
				viewHolder.deleteIcon.setClickable(false);
			}
		
			viewHolder.attachmentsIcon.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			Log.e("NavigationDrawerTemplateAdapter", "Failed to bind drawer item", e);
			// Reset recycled row state so nothing from an earlier item remains visible or clickable.
			viewHolder.attachmentsIcon.setVisibility(View.GONE);
			viewHolder.progressIcon.setVisibility(View.GONE);
			viewHolder.creationDateText.setVisibility(View.GONE);
			viewHolder.extraContainer.setVisibility(View.GONE);
			// Clearing the listener drops any delete action captured for an earlier item on this
			// recycled row.
			viewHolder.deleteIcon.setOnClickListener(null);
			viewHolder.deleteIcon.setClickable(false);
		}
		
		return rowView;
	}
}
