/*
 * Feeds an ExpandableListView in the navigation drawer with one group per WorkstepDocumentList (a
 * folder and its worksteps) and one child row per workstep, binding rows through view holders
 * stored as view tags. itemList holds what is shown, while mItemsBackup keeps the full list so the
 * inner filter can search workstep names against it and stopSearching can restore it. Expand and
 * collapse callbacks switch a workstep mode in which, unless folders are combined, groups other
 * than shownGroup render as empty FrameLayouts. Display options are read from shared preferences
 * by checkSharedPrefs, and categories switched off through setCategoryFiltering hide their
 * folders.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.TaskType;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.GroupIndicatorListener;
import com.evberel.helper.listeners.NavigationDrawerTitleStripListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.ChildViewHolder;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.GroupViewHolder;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This custom adapter displays Folders and assigned Worksteps. Also searching
 * for worksteps is possible by using this loader.
 */
@SuppressLint("ViewConstructor")
public class NavigationDrawerWorkstepAdapter extends ArrayAdapter<WorkstepDocumentList> implements ExpandableListAdapter {

	// filter used for the workstep search
	private NavigationDrawerWorkstepFilter filter;

	// Listener Stuff---------------------------------------
	private WorkstepListListener workstepListListener;
	/**
	 * Told after each published filter result whether group indicators should be visible; they are
	 * hidden when nothing was found.
	 */
	private GroupIndicatorListener groupIndicatorListener;
	/**
	 * Asked to show the title strip when a group collapses, a search starts or preferences are
	 * re-read, and to hide it when a group expands while folders are not combined.
	 */
	private NavigationDrawerTitleStripListener titleStripListener;
	// -----------------------------------------------------

	// State Stuff------------------------------------------
	private int shownGroup = -1;
	/**
	 * True between the expand and collapse of a group outside search; together with shownGroup (-1
	 * when none) it makes getGroupView replace every other group with an empty view.
	 */
	private boolean modeWorkstep = false;
	/**
	 * True from startSearching to stopSearching; while set, expand and collapse callbacks are
	 * ignored, delete icons are hidden and updateItemList only refreshes the backup.
	 */
	private boolean searching = false;
	/**
	 * Set by publishResults when the filter returned zero groups; getGroupView then fills the
	 * single placeholder group with hint texts instead of folder data.
	 */
	private boolean noResults = false;
	// -----------------------------------------------------

	// display options from navigation Drawer menu----------
	private boolean showSyncButton;
	/**
	 * Read from preferences, but forced to true by startSearching so every group stays visible
	 * during a search, until stopSearching re-reads the preference.
	 */
	private boolean combineFolders;
	/**
	 * Categories whose flag was false in setCategoryFiltering; a folder whose category equals one
	 * of them is hidden when not searching and the folder category preference is on. Null until
	 * that method is first called.
	 */
	private ArrayList<FolderCategory> filteredCategories; 
	// -----------------------------------------------------

	private ArrayList<WorkstepDocumentList> itemList;
	/**
	 * Shallow copy of the complete list; the filter searches it, stopSearching restores itemList
	 * from it and setShownGroup maps filtered positions back into it.
	 */
	public ArrayList<WorkstepDocumentList> mItemsBackup;

	/**
	 * Constructor for the custom Folders and Worksteps adapter
	 * 
	 * @param itemList
	 *            ArrayList of {@link WorkstepDocumentList}s
	 * @param workstepListListener
	 *            an instance of the {@link WorkstepListListener}
	 */
	public NavigationDrawerWorkstepAdapter(ArrayList<WorkstepDocumentList> itemList, WorkstepListListener workstepListListener) {
		// The rows come from itemList through the ExpandableListAdapter methods, not from the
		// ArrayAdapter's own item storage.
		super(AppContext.mCurrentActivity, R.layout.nav_drawer_group_item);

		// A null list becomes a list holding one empty WorkstepDocumentList, so the view gets a
		// single empty group rather than none.
		if (itemList != null) {
			setItemList(itemList);
		} else {
			ArrayList<WorkstepDocumentList> list = new ArrayList<WorkstepDocumentList>();
			list.add(new WorkstepDocumentList());

			setItemList(list);
		}

		this.workstepListListener = workstepListListener;
		this.filter = new NavigationDrawerWorkstepFilter();

		// Loads showSyncButton and combineFolders before any row is bound; no title strip listener
		// can be set yet, so no callback fires here.
		checkSharedPrefs();
	}

	/**
	 * Binds one workstep row: the nav drawer item at the same group and child position gives name,
	 * required flag and icon; an item of type -1 stops after that, otherwise the workstep supplies
	 * thumbnail, read border, state, task count, dates, click handlers and the selection
	 * highlight. Any exception leaves the row partly filled and still returns it.
	 */
	@Override
	@SuppressLint({ "InflateParams", "NewApi" })
	public View getChildView(int groupPosition, final int childPosition, boolean arg2, View convertView, ViewGroup arg4) {

		ChildViewHolder holder = null;

		// Empty FrameLayouts handed out by getGroupView carry no ChildViewHolder tag, so they are
		// never reused and a real row is inflated instead.
		if (convertView == null || convertView instanceof FrameLayout) {
			LayoutInflater inflater = AppContext.getLayoutInflater(true);

			convertView = inflater.inflate(R.layout.nav_drawer_item, null);

			holder = new ChildViewHolder();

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
			holder.syncProgressBar = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);

			// The progress bar tint is applied once at inflation and survives recycling.
			if (holder.syncProgressBar != null && holder.syncProgressBar.getProgressDrawable() != null) {
				holder.syncProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal), PorterDuff.Mode.SRC_IN);
			}

			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		final NavigationDrawerItem workstepDrawerItem;

		Drawable defaultIcon = null;
		int color;
		int colorId;

		try {
			// The drawer item and the workstep fetched below are read from the same group at the
			// same childPosition, so both describe the same row.
			workstepDrawerItem = itemList.get(groupPosition).getWorkstepNavDrawerItem(childPosition);
			holder.nameText.setText(workstepDrawerItem.getName());

			if (!workstepDrawerItem.isRequired()) {
				holder.requiredFlagText.setVisibility(View.GONE);
			} else {
				holder.requiredFlagText.setVisibility(View.VISIBLE);
				holder.requiredFlagText.bringToFront();
			}

			defaultIcon = ContextCompat.getDrawable(AppContext.mContext, workstepDrawerItem.getIcon());

			// Recycled rows may still show a previous row's progress or attachment icon, so both
			// are reset before binding.
			holder.progressIcon.setVisibility(View.GONE);
			holder.attachmentsIcon.setVisibility(View.GONE);

			// An item of type -1 is bound as a plain entry with default icon, black normal text
			// and the drawer background, then returned without any workstep data.
			if (workstepDrawerItem.getType() == -1) {
				holder.extraContainer.setVisibility(View.GONE);

				holder.nameText.setTextColor(Color.BLACK);
				holder.itemIcon.setImageDrawable(defaultIcon);
				holder.nameText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

				color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
				holder.itemContainer.setBackgroundColor(color);

				return convertView;
			} else {
				holder.extraContainer.setVisibility(View.VISIBLE);
			}

			final WorkstepDocument workstep = itemList.get(groupPosition).get(childPosition);

			try {
				Drawable workstepThumbnail = workstep.getFirstThumbnailBitmap();

				if (workstepThumbnail != null) {
					ViewGroup.LayoutParams layoutParams = holder.itemIcon.getLayoutParams();
					// The thumbnail is scaled by display density and capped at 30% of the drawer
					// width minus sidebar and both item paddings, keeping its aspect ratio.
					// Example: drawer 320, sidebar 40, padding 10 gives (320-40-20)*0.3 = 78; a
					// 100x140 thumbnail at density 2 becomes 200x280, ratio 200/78 ≈ 2.56, so it
					// ends as 78 wide and 280/2.56 ≈ 109 high.
					float newHeight = workstepThumbnail.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
					float newWidth = workstepThumbnail.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;

					float container = AppContext.mResources.getDimension(R.dimen.drawer_size) - AppContext.mResources.getDimension(R.dimen.drawer_sidebar);
					float itemLayoutPadding = 2 * AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding);

					container -= itemLayoutPadding;

					container *= 0.3f;

					if (newWidth > container) {
						float ratio = newWidth / container;

						newWidth = container;
						newHeight /= ratio;
					}

					layoutParams.height = Math.round(newHeight);
					layoutParams.width = Math.round(newWidth);

					holder.itemIcon.setLayoutParams(layoutParams);
					holder.itemIcon.requestLayout();

					holder.itemIcon.setImageDrawable(workstepThumbnail);

					// The attachment indicator is shown only on rows with a thumbnail and a
					// non-empty attachment list; otherwise it stays hidden from the reset above.
					if (workstep.mWorkstepInfo != null) {
						if (workstep.mWorkstepInfo.mAttachments != null) {
							if (!workstep.mWorkstepInfo.mAttachments.isEmpty()) {
								colorId = R.color.attachment_indicator_color;
								color = ContextCompat.getColor(AppContext.mContext, colorId);

								holder.attachmentsIcon.setColorFilter(color);
								holder.attachmentsIcon.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					// Without a thumbnail the size goes back to WRAP_CONTENT, since a recycled
					// view may still carry the scaled size of a thumbnail row.
					ViewGroup.LayoutParams layoutParams = holder.itemIcon.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

					holder.itemIcon.setImageDrawable(defaultIcon);
					holder.attachmentsIcon.setVisibility(View.GONE);

					holder.itemIcon.setLayoutParams(layoutParams);
					holder.itemIcon.requestLayout();
				}

			} catch (Exception e) {
				// Any failure while loading or sizing the thumbnail falls back to the default
				// icon, and binding continues with the rest of the row.
				holder.itemIcon.setImageDrawable(defaultIcon);
				holder.attachmentsIcon.setVisibility(View.GONE);
			}

			/* Setting the border color and the size */
			int padding = 0;
			// The icon's background color shows through its padding as a border around the
			// thumbnail; unread and read worksteps each get their own color and border width.
			if (workstep.mHasNotBeenViewedAlready) {
				colorId = R.color.nav_drawer_unread_workstep_indicator_color;
				color = ContextCompat.getColor(AppContext.mContext, colorId);

				holder.itemIcon.setBackgroundColor(color);

				padding = AppContext.mResources.getDimensionPixelSize(R.dimen.unread_workstep_thumbnail_border);
			} else {
				colorId = R.color.nav_drawer_read_workstep_indicator_color;
				color = ContextCompat.getColor(AppContext.mContext, colorId);

				holder.itemIcon.setBackgroundColor(color);

				padding = AppContext.mResources.getDimensionPixelSize(R.dimen.read_workstep_thumbnail_border);
			}

			holder.itemIcon.setPadding(padding, padding, padding, padding);

			// This color tints both the sync and the delete icon further down.
			colorId = R.color.nav_drawer_icon_color;
			color = ContextCompat.getColor(AppContext.mContext, colorId);

			// The sync icon needs the preference, a syncable workstep and a client app; INVISIBLE
			// rather than GONE keeps its space, so the row layout does not shift.
			if ((showSyncButton) && (workstep.isSyncable()) && (AppContext.isClientApp())) {
				holder.syncIcon.setVisibility(View.VISIBLE);
			} else {
				holder.syncIcon.setVisibility(View.INVISIBLE);
			}

			holder.syncIcon.setColorFilter(color);

			// Outside a client app no task state or expiration date is shown.
			if (!AppContext.isClientApp()) {
				holder.openTasksText.setVisibility(View.GONE);
				holder.expireDateText.setVisibility(View.GONE);
			} else {
				// An empty string after the state check marks an editable workstep, for which the
				// task count is built in the next block.
				String tmpOpenTaskStr = "";
				Drawable tmpOpenTaskIcon = null;

				int tmpOpenTaskColor = 0x000000;

				try {
					// Finished is tested before rejected, so a workstep reporting both shows as
					// finished.
					if (workstep.isFinished()) {
						tmpOpenTaskStr = AppContext.mResources.getString(R.string.workstep_finished);
						tmpOpenTaskIcon = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_finished);

						tmpOpenTaskColor = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_finished);
					} else if (workstep.isRejected()) {
						tmpOpenTaskStr = AppContext.mResources.getString(R.string.workstep_rejected);
						tmpOpenTaskIcon = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_rejected);

						tmpOpenTaskColor = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_rejected);
					} else {
						tmpOpenTaskIcon = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_editable);

						tmpOpenTaskColor = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_editable);
					}

					holder.openTasksText.setTextColor(tmpOpenTaskColor);
					holder.openTasksText.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					holder.openTasksText.setVisibility(View.GONE);
				}

				try {
					// Remaining counts tasks not completed and not of type ReadAgreement; the
					// total is all tasks minus one when an agreement task exists. Example: 4
					// tasks, one an open ReadAgreement task that is also the agreement task, one
					// other completed, gives 2 remaining of 3.
					if (tmpOpenTaskStr.equals("")) {
						int numOfRemainingTasks = 0;
						int numOfTaskTodos = workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();

						for (Task task : workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
							if (!task.isCompleted() && task.mType != TaskType.ReadAgreement) {
								numOfRemainingTasks++;
							}
						}

						if (workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null) {
							numOfTaskTodos--;
						}

						tmpOpenTaskStr = String.format(AppContext.mResources.getString(R.string.tasklistentries), numOfRemainingTasks, numOfTaskTodos);
					}

					tmpOpenTaskStr = " " + tmpOpenTaskStr;
					holder.openTasksText.setText(tmpOpenTaskStr);

					// The state icon is placed at the start side of the text, and the leading
					// space added above separates the text from it.
					holder.openTasksText.setCompoundDrawablesRelativeWithIntrinsicBounds(tmpOpenTaskIcon, null, null, null);

					String expDate = "";

					// With no workstep info the date stays empty but is still formatted into the
					// expiration string.
					if (workstep.mWorkstepInfo != null) {
						if (workstep.mWorkstepInfo.isForever()) {
							expDate = AppContext.mResources.getString(R.string.forever_expiration_date);
						} else {
							expDate = workstep.mWorkstepInfo.getExpirationDate();
						}
					}

					// The underline runs from the start of the text up to the first ':'. The
					// localized format must contain one, or setSpan throws. That exception lands
					// in the catch below, which clears the expiration text.
					expDate = String.format(AppContext.mResources.getString(R.string.expiration_date), expDate);

					SpannableString underlinedDate = new SpannableString(expDate);
					underlinedDate.setSpan(new UnderlineSpan(), 0, expDate.indexOf(":"), 0);

					holder.expireDateText.setText(underlinedDate);

				} catch (Exception e) {
					// open task info could not be loaded
					holder.expireDateText.setText("");
				}
			}

			// A missing info object or an empty creation date hides the text and clears it, so a
			// recycled row shows no stale date.
			String creationDate = workstep.mWorkstepInfo != null ? workstep.mWorkstepInfo.getCreationDate() : null;

			if (TextUtils.isEmpty(creationDate)) {
				holder.creationDateText.setVisibility(View.GONE);
				holder.creationDateText.setText("");
			} else {
				String subHeaderText = String.format(AppContext.mResources.getString(R.string.creation_date), creationDate);
				holder.creationDateText.setVisibility(View.VISIBLE);

				SpannableString underlinedDate = new SpannableString(subHeaderText);
				// Without a ':' in the formatted text indexOf gives -1 and setSpan throws; that
				// lands in the outer catch, which skips the rest of the row setup.
				underlinedDate.setSpan(new UnderlineSpan(), 0, subHeaderText.indexOf(":"), 0);

				holder.creationDateText.setText(underlinedDate);
			}

			// The expiration text color is set here even outside a client app, where the text
			// itself is hidden.
			if (workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.expiresSoon()) {
				colorId = R.color.workstep_state_expires_soon;
				int color2 = ContextCompat.getColor(AppContext.mContext, colorId);

				holder.expireDateText.setTextColor(color2);
			} else {
				colorId = R.color.folder_workstep_count_color;
				int color2 = ContextCompat.getColor(AppContext.mContext, colorId);

				holder.expireDateText.setTextColor(color2);
			}

			// During a search the delete icon is hidden and made unclickable.
			holder.deleteIcon.setVisibility(searching ? View.GONE : View.VISIBLE);
			holder.deleteIcon.setClickable(!searching);

			// Listeners are set on every bind so they capture this row's workstep rather than the
			// one a recycled view showed before.
			holder.deleteIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SIGNificantLog.d("ich remove workstep: " + workstep.getWorkstepId());

					workstepListListener.onRemoveWorkstepSelected(workstep);
				}
			});

			holder.deleteIcon.setColorFilter(color);

			holder.syncIcon.setClickable(true);
			holder.syncIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// After requesting the sync the list is redrawn so row state reflects the
					// request.
					workstepListListener.onSyncWorkstepSelected(workstep, PostSyncAction.ShowWorkstepListDialog);
					notifyDataSetChanged();
				}
			});

			/* highlight the currently opened workstep */
			int colorIdTmp = 0;
			// Reference comparison with the workstep currently opened in the drawer; only that row
			// gets bold italic text and the selected background, all others bold text and the
			// normal background.
			if (workstep == NavigationDrawer.getAktWorkstep()) {
				holder.nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

				colorIdTmp = R.color.nav_drawer_workstep_selected;
			} else {
				holder.nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

				colorIdTmp = R.color.nav_drawer_background_color;
			}

			int color4 = ContextCompat.getColor(AppContext.mContext, colorIdTmp);
			holder.itemContainer.setBackgroundColor(color4);

			holder.progressIcon.setVisibility(View.GONE);

		} catch (Exception e) {
			// the view for this workstep could not be filled
		}

		// Reached both after a full bind and after a swallowed exception.
		return convertView;
	}

	@Override
	public int getGroupCount() {
		// A null list counts as no groups.
		if (itemList == null)
			return 0;

		return itemList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An out-of-range group reports no children instead of throwing.
		if (itemList == null || itemList.size() == 0 || groupPosition >= itemList.size())
			return 0;

		return itemList.get(groupPosition).getSize();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (itemList == null || itemList.size() == 0 || groupPosition >= itemList.size())
			return null;

		return itemList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Both positions are range-checked; any miss returns null.
		if (itemList == null || itemList.size() == 0 || groupPosition >= itemList.size() || childPosition >= itemList.get(groupPosition).getSize()) {
			return null;
		}

		return itemList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group and child ids are the plain positions, so they change when the list is filtered.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Decides first whether the group is hidden (another group shown in workstep mode, or a
	 * filtered category), auto-expands groups during a search, and otherwise inflates or reuses a
	 * group view and fills it from the folder.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Example: after group 2 was expanded with folders not combined, shownGroup is 2, so
		// groups 0, 1 and 3 each come back as an empty FrameLayout.
		if (groupPosition != this.shownGroup && shownGroup != -1 && modeWorkstep && !combineFolders) {
			// In workstep mode all other folders are hidden by returning an empty view
			return new FrameLayout(AppContext.mCurrentActivity);
		}

		// Check if we have enabled folder by category
		boolean folderCategoryPreferenceEnabled = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));

		// If we are in search mode and we have a filtered folder list, expand the group automatically, that a found doc can be seen
		if (this.searching) {
			// Groups are expanded during a search when the filter reduced the number of folders or
			// only one folder exists. Example: 5 folders with matches in 2 gives 2 groups, each
			// shown expanded.
			if (itemList != null && this.mItemsBackup != null) {
				if (this.itemList.size() != this.mItemsBackup.size() || this.mItemsBackup.size() == 1) {
					((ExpandableListView) parent).expandGroup(groupPosition);
				}
			}
		} else if (folderCategoryPreferenceEnabled){
			// We are not in search mode, check category
			if (this.filteredCategories != null && !this.filteredCategories.isEmpty()) {
				// We have a filter category list, check if category of the current folder matches the ones in list
				boolean hasCategory = false;
				// Matching uses equals between each filtered category and the folder's category.
				Folder folder = this.itemList.get(groupPosition).getFolder();
				
				// Check each filtered category against the folder's category
				for (FolderCategory cat : filteredCategories) {
					if (cat.equals(folder.getCategory())) {
						hasCategory = true;
						break;
					}
				}
				
				// An expanded hidden group is collapsed first so its children do not show under an
				// empty header.
				if (hasCategory) {
					// The folder's category is filtered out, so hide the folder
					if (isExpanded) {
						((ExpandableListView) parent).collapseGroup(groupPosition);
					}
					
					return new FrameLayout(AppContext.mCurrentActivity);
				}
			}
		}
		
		// OK continue with our regular business
		GroupViewHolder holder = null;
		View view = convertView;

		// A FrameLayout placeholder carries no GroupViewHolder tag, so a fresh group view is
		// inflated instead of reusing it.
		if (view == null || view instanceof FrameLayout) {
			LayoutInflater inflater = AppContext.getLayoutInflater(true);

			view = inflater.inflate(R.layout.nav_drawer_group_item, null);

			holder = new GroupViewHolder();

			holder.groupTitleContainer = (RelativeLayout) view.findViewById(R.id.nav_drawer_group_item_container);
			holder.groupExtraContainer = (RelativeLayout) view.findViewById(R.id.nav_drawer_group_name_layout);

			holder.groupIconLayout = (LinearLayout) view.findViewById(R.id.nav_drawer_group_indicators);

			holder.groupContainer = (LinearLayout) view.findViewById(R.id.nav_drawer_group_description);

			holder.groupProgressIcon = (ImageView) view.findViewById(R.id.nav_drawer_group_category_label);
			holder.groupSyncIcon = (ImageView) view.findViewById(R.id.nav_drawer_group_delete_after);
			holder.groupAttachmentsIcon = (ImageView) view.findViewById(R.id.nav_drawer_group_expires_soon);

			holder.groupRequiredFlagText = (TextView) view.findViewById(R.id.nav_drawer_group_name);
			holder.groupOpenTasksText = (TextView) view.findViewById(R.id.nav_drawer_group_number_worksteps);
			holder.groupNameText = (TextView) view.findViewById(R.id.nav_drawer_group_unread_document_count);

			view.setTag(holder);
		} else {
			holder = (GroupViewHolder) view.getTag();
		}

		try {

			// With no search results the single placeholder group shows the two hint strings, and
			// category label and indicators are hidden.
			if (this.searching && this.noResults) {
				holder.groupRequiredFlagText.setText(AppContext.mResources.getString(R.string.hint_no_workstep_found));
				holder.groupOpenTasksText.setText(AppContext.mResources.getString(R.string.hint_no_workstep_found_help));

				holder.groupProgressIcon.setVisibility(View.GONE);
				holder.groupIconLayout.setVisibility(View.GONE);
			} else {
				WorkstepDocumentList folderAndWorksteps = itemList.get(groupPosition);
				Folder folder = folderAndWorksteps.getFolder();

				holder.groupIconLayout.setVisibility(View.VISIBLE);

				boolean hasExpiresSoonWorkstep = false;

				// The holder field bound to the group name view receives the folder name.
				holder.groupRequiredFlagText.setText(folder.getName());

				int colorId = R.color.nav_drawer_icon_color;
				int color = ContextCompat.getColor(AppContext.mContext, colorId);

				// The holder field bound to the delete-after view is shown for folders deleted
				// after finish; INVISIBLE keeps its space.
				if (folderAndWorksteps.getFolder().isDeletedAfterFinish()) {
					holder.groupSyncIcon.setVisibility(View.VISIBLE);
				} else {
					holder.groupSyncIcon.setVisibility(View.INVISIBLE);
				}

				holder.groupSyncIcon.setColorFilter(color);

				// The folder holding the workstep currently open in the drawer gets the selected
				// background.
				if (folderAndWorksteps.contains(NavigationDrawer.getAktWorkstep())) {
					colorId = R.color.nav_drawer_workstep_selected;
				} else {
					colorId = R.color.nav_drawer_background_color;
				}

				int backgroundColor = ContextCompat.getColor(AppContext.mContext, colorId);
				holder.groupTitleContainer.setBackgroundColor(backgroundColor);

				String body = "";

				// configure body of the group item
				String num = String.format(AppContext.mResources.getString(R.string.number_worksteps), folderAndWorksteps.getSize());

				// Standalone apps show only the workstep count; other apps append finished and
				// rejected counts to it.
				if (AppContext.isStandaloneApp()) {
					holder.groupOpenTasksText.setText(num);
				} else {
					int finishedWorksteps = folderAndWorksteps.getNumberOfFinishedWorksteps();
					int rejectedWorksteps = folderAndWorksteps.getNumberOfRejectedWorksteps();

					body = String.format(AppContext.mResources.getString(R.string.number_worksteps_finished_rejected), finishedWorksteps, rejectedWorksteps);

					holder.groupOpenTasksText.setText(num + body);
				}

				// The scan stops at the first workstep whose info reports it expires soon, which
				// turns on the indicator bound to the expires-soon view.
				for (WorkstepDocument work : folderAndWorksteps.getWorksteps()) {
					WorkStepInformation info = work.mWorkstepInfo;

					if (info != null && info.expiresSoon()) {
						hasExpiresSoonWorkstep = true;
						break;
					}
				}

				if (hasExpiresSoonWorkstep) {
					holder.groupAttachmentsIcon.setVisibility(View.VISIBLE);
				} else {
					holder.groupAttachmentsIcon.setVisibility(View.INVISIBLE);
				}

				holder.groupAttachmentsIcon.setColorFilter(color);

				// A category color of 0, or the category preference switched off, hides the label.
				int labelColor = folder.getCategory().getColor();

				if (labelColor != 0 && folderCategoryPreferenceEnabled) {
					holder.groupProgressIcon.setVisibility(View.VISIBLE);
					holder.groupProgressIcon.setColorFilter(labelColor);
				} else {
					holder.groupProgressIcon.setVisibility(View.GONE);
				}

				// The unread count is shown only when above zero; the text is still set so a
				// recycled view never keeps an older count.
				int unreadDocumentCount = folderAndWorksteps.getNumberOfUnreadWorksteps();

				if (unreadDocumentCount > 0) {
					holder.groupNameText.setVisibility(View.VISIBLE);
				} else {
					holder.groupNameText.setVisibility(View.GONE);
				}

				holder.groupNameText.setText(String.valueOf(unreadDocumentCount));

			}

			return view;

		} catch (Exception local) {
			// An exception is printed and the partly filled view is still returned below.
			local.printStackTrace();
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected.
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Outside a search, expanding enters workstep mode for this group; when folders are not
		// combined the handler remembers the index and the title strip is hidden.
		if (!searching) {
			modeWorkstep = true;
			shownGroup = groupPosition;

			SIGNificantLog.d("expand: " + groupPosition);

			if (!combineFolders) {
				NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = groupPosition;

				if (titleStripListener != null){
					titleStripListener.handleTitleStripVisibility(false);
				}
			}
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Collapsing ends workstep mode; the handler's remembered index is cleared only if it is
		// the collapsed group.
		if (!searching) {
			modeWorkstep = false;
			shownGroup = -1;

			SIGNificantLog.d("collapse: " + groupPosition);

			if (groupPosition == NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex) {
				NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = -1;
			}

			if (!combineFolders) {
				if (titleStripListener != null) {
					titleStripListener.handleTitleStripVisibility(true);
				}
			}
		}
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	/*
	 * ========================================================================
	 * HELPER STUFF
	 * ========================================================================
	 */

	/**
	 * replaces the current adapter itemList with the specified ArrayList
	 * 
	 * @param itemList
	 *            the ArrayList that contains items of type {@link WorkstepDocumentList}
	 */
	public void setItemList(ArrayList<WorkstepDocumentList> itemList) {
		// Passing false also replaces the backup; during a search the visible filtered list then
		// stays as it is.
		updateItemList(itemList, false);
	}

	/**
	 * replaces the current adapter itemList with the specified ArrayList
	 * 
	 * @param itemList
	 *            the ArrayList that contains items of type {@link WorkstepDocumentList}
	 * @param alsoUpdateBackup
	 *            false to also replace mItemsBackup with a copy of itemList
	 */
	private void updateItemList(ArrayList<WorkstepDocumentList> itemList, boolean alsoUpdateBackup) {
		// While searching, new data only refreshes the backup, so a published filter result is not
		// overwritten; stopSearching later shows it.
		if (!alsoUpdateBackup) {
			this.mItemsBackup = new ArrayList<WorkstepDocumentList>(itemList);

			if (searching) {
				return;
			}
		}

		this.itemList = itemList;
	}

	/**
	 * get the current working mode
	 * 
	 * @return the current working mod
	 */
	public boolean isModeWorkstep() {
		return this.modeWorkstep;
	}

	/**
	 * set the current working mode
	 * 
	 * @param modeWorkstep
	 *            true if worksteps display mode, false if folder display mode
	 */
	public void setModeWorkstep(boolean modeWorkstep) {
		// Only the flag changes; shownGroup is kept and no redraw is requested.
		this.modeWorkstep = modeWorkstep;
	}

	/**
	 * Check shared prefs if the sync button should be displayed in the list
	 */
	public void checkSharedPrefs() {

		boolean displaySyncButton, combineFolder;
		SharedPreferences preferences = null;

		// Any failure while reading falls back to a visible sync button and folders that are not
		// combined.
		try { // be on the secure side
			preferences = AppContext.mPreferences.getPreferences();

			displaySyncButton = preferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_sync_button), AppContext.mResources.getBoolean(R.bool.pref_default_show_sync_button));
			combineFolder = preferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_combine_folder), AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
		} catch (Exception ex) {
			displaySyncButton = true;
			combineFolder = false;
		}

		this.showSyncButton = displaySyncButton;
		this.combineFolders = combineFolder;

		// The title strip is shown after re-reading, since the list is no longer in a
		// single-folder state.
		if (this.titleStripListener != null) {
			this.titleStripListener.handleTitleStripVisibility(true);
		}
	}

	/**
	 * signal to the custom adapter to switch the list display style into the searching mode
	 */
	public void startSearching() {
		// Combining folders makes getGroupView show every group while searching, and the backup
		// copy gives the filter the full list to search.
		this.searching = true;
		this.combineFolders = true;

		if (itemList != null) {
			this.mItemsBackup = new ArrayList<WorkstepDocumentList>(itemList);
		}

		// Resetting shownGroup stops any single-folder hiding from the previous workstep mode.
		this.shownGroup = -1;

		if (this.titleStripListener != null)
			titleStripListener.handleTitleStripVisibility(true);

		this.notifyDataSetChanged();
	}

	/**
	 * signal to the custom adapter to switch the list display style back to the normal display mode
	 */
	public void stopSearching() {
		// Re-reading preferences first restores combineFolders, which startSearching forced to
		// true.
		checkSharedPrefs();

		this.searching = false;
		this.noResults = false;

		if (this.mItemsBackup != null) {
			// A fresh copy of the backup becomes the shown list, so later filtering of the backup
			// does not alter it.
			this.itemList = new ArrayList<WorkstepDocumentList>(this.mItemsBackup);
		}

		this.notifyDataSetChanged();
	}

	/**
	 * set the current group that is expanded in the folder display mode
	 * 
	 * @param groupPosition
	 *            the group position that is expanded
	 */
	public void setShownGroup(int groupPosition) {
		// The range check uses the shown list; during a search the group is looked up by equals in
		// the backup so shownGroup indexes the full list after the search ends. If no match is
		// found shownGroup stays unchanged.
		if (groupPosition >= 0 && groupPosition < itemList.size()) {
			if (this.searching) {
				WorkstepDocumentList list = (WorkstepDocumentList) getGroup(groupPosition);

				if (this.mItemsBackup != null) {
					for (int i = 0; i < this.mItemsBackup.size(); i++) {
						if (list.equals(this.mItemsBackup.get(i))) {
							shownGroup = i;

							break;
						}
					}
				} else {
					shownGroup = groupPosition;
				}
			} else {
				shownGroup = groupPosition;
			}
		}
	}

	/**
	 * get the current group that is expanded in the folder display mode
	 * 
	 * @return the shownGroup
	 */
	public int getShownGroup() {
		return shownGroup;
	}

	// INHERITED FROM SUPER-CLASS-----------------------------------------------

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

	// EXTENDS FILTERABLE-------------------------------------------------------
	@Override
	public NavigationDrawerWorkstepFilter getFilter() {
		// The constructor always sets the filter, so a new instance is created here only if it was
		// cleared.
		if (filter == null)
			return new NavigationDrawerWorkstepFilter();

		return filter;
	}

	/**
	 * This class handles search operations
	 */
	public class NavigationDrawerWorkstepFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence queryText) {
			FilterResults results = new FilterResults();

			// Lower-cases the query with the display locale from API 24 on and the default locale
			// before that; the same rule applies to workstep names below so both sides compare
			// alike.
			String query = queryText.toString().toLowerCase(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault());
			ArrayList<WorkstepDocumentList> items = null;

			// No backup or an empty backup gives results with count 0, which publishResults treats
			// as no results.
			if (mItemsBackup == null) {
				return results;
			}

			items = new ArrayList<WorkstepDocumentList>(mItemsBackup);

			if (items.isEmpty()) {
				return results;
			}

			// An empty query returns the whole backup.
			if (query != null && query.length() != 0) {
				ArrayList<WorkstepDocumentList> filteredWorksteps = new ArrayList<WorkstepDocumentList>();

				for (WorkstepDocumentList folderAndWorkstepsList : items) {
					Folder folder = folderAndWorkstepsList.getFolder();
					// Each folder gets a new list holding only its matching worksteps, and folders
					// without matches are dropped. Example: the query matches one workstep in
					// folder A and none in B, so the result is a single group for A with that
					// workstep.
					WorkstepDocumentList folderAndMatchingWorkstepsList = new WorkstepDocumentList(folder);

					for (WorkstepDocument workstep : folderAndWorkstepsList.getWorksteps()) {

						String nameString = workstep.mWorkstepName.toLowerCase(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault());

						// Substring match on the lower-cased name; a workstep already added is
						// skipped.
						if (nameString.contains(query) && !folderAndMatchingWorkstepsList.contains(workstep)) {
							folderAndMatchingWorkstepsList.add(workstep);
						}
					}

					// A folder list already present in the result is not added twice.
					if (!folderAndMatchingWorkstepsList.isEmpty() && !filteredWorksteps.contains(folderAndMatchingWorkstepsList)) {
						filteredWorksteps.add(folderAndMatchingWorkstepsList);
					}
				}

				results.count = filteredWorksteps.size();
				results.values = filteredWorksteps;
			} else {
				results.count = items.size();
				results.values = items;
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence text, FilterResults results) {
			try {
				/* Display errormessage to user if nothing is found */
				if (results.count <= 0) {
					noResults = true;

					ArrayList<WorkstepDocumentList> folderAndWorkstepsList = new ArrayList<WorkstepDocumentList>();
					folderAndWorkstepsList.add(new WorkstepDocumentList());

					updateItemList(folderAndWorkstepsList, true);
				} else {
					noResults = false;
					updateItemList((ArrayList<WorkstepDocumentList>) results.values, true);
				}

				// Group indicators are hidden while nothing was found.
				if (groupIndicatorListener != null)
					groupIndicatorListener.setGroupIndicatorVisibility(!noResults);

				// Redraws so getGroupView and getChildView pick up the new list and flags.
				notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public GroupIndicatorListener getGroupIndiListener() {
		return groupIndicatorListener;
	}

	/**
	 * Must be set before a filter result is published for indicator updates to be sent.
	 */
	public void setGroupIndiListener(GroupIndicatorListener groupIndiListener) {
		this.groupIndicatorListener = groupIndiListener;
	}
	
	/**
	 * This method will set the categories, which are filtered out of the folder list and garanties, that no group with
	 * one of those will be shown in the navigationdrawer's worksteplist
	 * @param categoryFilter
	 *            one flag per folder category; false filters the category out
	 */
	public void setCategoryFiltering(boolean[] categoryFilter) {
		// A null array leaves the current filter unchanged; otherwise a new list replaces it, with
		// flag i referring to index i of FolderHandler.sFolderCategories. Example: [true, false,
		// true] filters out only the category at index 1.
		if (categoryFilter != null) {
			filteredCategories = new ArrayList<FolderCategory>();
			FolderCategoryList folderCategories = FolderHandler.sFolderCategories;
			
			for (byte i=0; i<categoryFilter.length; i++) {
				if (!categoryFilter[i]) {
					filteredCategories.add(folderCategories.get(i));
				}
			}
			
			notifyDataSetChanged();
		}
	}

	public void setTitleStripListener(NavigationDrawerTitleStripListener titleStripListener) {
		// Needed for the title strip callbacks in expand, collapse, search start and preference
		// checks; until set they are skipped.
		this.titleStripListener = titleStripListener;
	}
}
