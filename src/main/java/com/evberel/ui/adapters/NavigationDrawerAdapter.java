/*
 * Renders the rows of the navigation drawer from its own item list instead of ArrayAdapter's
 * internal storage. getCount and getItem are overridden to read mItems, and getView binds each
 * row's name, required flag and icon tint through a cached view holder. A null list at
 * construction becomes a single default item, so the drawer always has one row to show.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * Adapter for the navigation drawer.
 * 
 */
public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

	/**
	 * Not read or written anywhere in this class.
	 */
	protected boolean mSyncButtonEnabled;
	protected ArrayList<NavigationDrawerItem> mItems;
	
	public NavigationDrawerAdapter(ArrayList<NavigationDrawerItem> items) {
		// No objects are handed to the superclass. The rows come only from mItems through the
		// overridden getCount and getItem.
		super(AppContext.mCurrentActivity, R.layout.nav_drawer_item);

		// Set the list items
		if (items != null) {
			setItemList(items);
		}
		else {
			ArrayList<NavigationDrawerItem> emptyList = new ArrayList<NavigationDrawerItem>();
			// A null list is replaced by one default item rather than an empty list.
			emptyList.add(new NavigationDrawerItem());
			setItemList(emptyList);
		}
	}

	/**
	 * Sets the data of the navigation drawer list.
	 * @param items data to set
	 */
	public void setItemList(ArrayList<NavigationDrawerItem> items) {
		// Only the reference is stored. This method does not refresh the list view.
		mItems = items;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationDrawerAdapterContainer.ChildViewHolder holder = null;
		if (convertView == null) {
			// inflate the drawer item layout
			convertView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_item, null);

			// initialize the view holder
			holder = new NavigationDrawerAdapterContainer.ChildViewHolder();
			holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_container);
			holder.itemIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_icon);
			holder.progressIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_progress);
			holder.syncIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_sync);
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_delete);
			holder.attachmentsIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_has_attachments);
			holder.nameText = (TextView) convertView.findViewById(R.id.nav_drawer_item_name);
			holder.requiredFlagText = (TextView) convertView.findViewById(R.id.nav_drawer_item_reqired_flag);
			holder.openTasksText = (TextView) convertView.findViewById(R.id.nav_drawer_item_opentasks);
			holder.creationDateText = (TextView) convertView.findViewById(R.id.nav_drawer_item_creationdate);
			holder.expireDateText = (TextView) convertView.findViewById(R.id.nav_drawer_item_expiredate);
			holder.titleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
			holder.extraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_extracontainer);
			holder.iconLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_icon_layout);
			holder.descriptionLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_description_layout);
			holder.actionIconLayout = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_action_icon_layout);
			holder.syncProgressBar = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);

			// Tint the progress drawable of the sync progress bar
			if (holder.syncProgressBar != null && holder.syncProgressBar.getProgressDrawable() != null) {
				// The progress drawable is tinted once, when the row is inflated, and recycled
				// rows keep that tint.
				holder.syncProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(
								AppContext.mContext, R.color.progressbar_color_horizontal),
						PorterDuff.Mode.SRC_IN);
			}

			convertView.setTag(holder);

		}
		else {
			holder = (NavigationDrawerAdapterContainer.ChildViewHolder) convertView.getTag();
		}

		// Any exception while binding is swallowed. The row is then returned with whatever content
		// it already had, which for a recycled row is its previous item.
		try {
			NavigationDrawerItem drawerItem = mItems.get(position);

			@ColorInt int navDrawerIconColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);
			holder.syncIcon.setColorFilter(navDrawerIconColor);
			holder.deleteIcon.setColorFilter(navDrawerIconColor);

			holder.nameText.setText(drawerItem.getName());

			// Show the "Required" flag?
			if (!drawerItem.isRequired()) {
				holder.requiredFlagText.setVisibility(View.GONE);
			}
			else {
				holder.requiredFlagText.setVisibility(View.VISIBLE);
				// The required flag is raised above its siblings in the same parent so that
				// overlapping views do not hide it.
				holder.requiredFlagText.bringToFront();
			}
		}
		catch (Exception e) {
			// Ignore it
		}

		return convertView;
	}

	/**
	 * Gets the item from the selected position from the list.
	 * 
	 * @param position
	 *            position of the item
	 * @return item at selected position
	 */
	@Override
	public NavigationDrawerItem getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if (position >= 0 && position < mItems.size()) {
			return mItems.get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		// Returns -1 only when setItemList was given null. The constructor alone never leaves
		// mItems null.
		return mItems != null ? mItems.size() : -1;
	}
}
