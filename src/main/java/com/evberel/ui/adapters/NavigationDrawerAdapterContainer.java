/*
 * Holds the view holder types for the navigation drawer rows. Each holder caches the widgets of
 * one inflated row so that a recycled row can be rebound without new findViewById lookups. Both
 * holders are package-visible static classes with public fields, which the adapter fills at
 * inflation and stores as the row's tag.
 */
package com.evberel.ui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigationDrawerAdapterContainer {
	/**
	 * View holder for group rows.
	 * 
	 */
	static class GroupViewHolder {
		public LinearLayout groupIconLayout;
		public RelativeLayout groupTitleContainer;
		public RelativeLayout groupExtraContainer;
		public LinearLayout groupContainer;
		public ImageView groupSyncIcon;
		public ImageView groupProgressIcon;
		public ImageView groupAttachmentsIcon;
		public TextView groupNameText;
		public TextView groupRequiredFlagText;
		public TextView groupOpenTasksText;
	}

	/**
	 * View holder for the navigation drawer item rows.
	 * 
	 */
	static class ChildViewHolder {
		public RelativeLayout iconLayout;
		public ImageView itemIcon;
		public ImageView progressIcon;
		public ImageView syncIcon;
		public ImageView deleteIcon;
		public ImageView attachmentsIcon;
		public TextView nameText;
		public TextView requiredFlagText;
		public TextView openTasksText;
		public TextView creationDateText;
		public TextView expireDateText;
		public LinearLayout actionIconLayout;
		public RelativeLayout descriptionLayout;
		public RelativeLayout titleContainer;
		public RelativeLayout extraContainer;
		public LinearLayout itemContainer;
		public ProgressBar syncProgressBar;
	}
}
