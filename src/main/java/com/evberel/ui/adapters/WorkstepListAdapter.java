package com.evberel.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;

/**
 * Adapter for the workstep list
 */
public class WorkstepListAdapter extends BaseAdapter {
	private Context context;
	private Bitmap removeIcon;
	private Bitmap rejectedIcon;
	private Bitmap finishedIcon;
	private Bitmap syncIcon;
	private WorkstepDocument currentDocument;
	WorkstepListListener listener;

	private boolean showSyncButton;

	private LayoutInflater inflater;
	private ArrayList<WorkstepDocument> items;

	/**
	 * Constructor
	 * 
	 * @param con
	 *            : the context
	 * @param pref
	 *            : the preferences holding the sync button setting
	 * @param listener
	 *            : a click listener for the delete button
	 * @param currentDoc
	 *            : the currently visible document
	 * @param values
	 *            : the content for the list
	 */
	public WorkstepListAdapter(Context con, SharedPreferences pref,
			WorkstepListListener listener, WorkstepDocument currentDoc,
			ArrayList<WorkstepDocument> values) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.inflater = LayoutInflater.from(con);
		// The list is kept by reference, not copied. Changes to it must be followed by
		// notifyDataSetChanged.
		items = values;
		context = con;

		removeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_workstep_list_remove);
		finishedIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_workstep_list_finished);
		rejectedIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_workstep_list_rejected);
		syncIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_workstep_list_sync);
		currentDocument = currentDoc;
		// The sync setting is read only once, here. A change to it appears only in a newly created
		// adapter.
		this.listener = listener;
		// Determines if the sync button can be shown or not
		showSyncButton = pref.getBoolean(context.getResources().getString(
				R.string.pref_key_show_sync_button), context.getResources()
				.getBoolean(R.bool.pref_default_show_sync_button));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkstepViewHolder holder;

		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls to findViewById() on each row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.worksteplist_entry, null);

			// Creates a ViewHolder and store references to the children
			// views.
			holder = new WorkstepViewHolder();
			holder.removeIcon = (ImageView) convertView
					.findViewById(R.id.workstep_remove_icon);
			holder.removeIcon.setImageBitmap(removeIcon);
			// Click listeners are attached only on inflation. The document tags refreshed below on
			// every bind identify which row was clicked.
			holder.removeIcon
					.setOnClickListener(new WorkstepRemoveClickListener(this));
			holder.finishedIcon = (ImageView) convertView
					.findViewById(R.id.workstep_finished_icon);
			holder.syncIcon = (ImageView) convertView
					.findViewById(R.id.workstep_sync_icon);
			holder.syncIcon
					.setOnClickListener(new WorkstepSyncClickListener(this));
			holder.nameView = (TextView) convertView
					.findViewById(R.id.workstep_name);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views.
			holder = (WorkstepViewHolder) convertView.getTag();
		}

		// Set the text to scroll if too long
		holder.nameView.setSelected(true);
		// The document object itself is the tag, so a recycled row's icons always refer to the
		// document now shown.
		WorkstepDocument document = items.get(position);

		// Set the tag objects
		holder.removeIcon.setTag(document);
		holder.syncIcon.setTag(document);

		// Decide if the sync button is showen or not
		if (showSyncButton && items.get(position).isOffline()) {
			holder.syncIcon.setImageBitmap(syncIcon);
		} else {
			// Clearing the image matters because rows are recycled. Without it, an online document
			// could show a stale sync icon.
			holder.syncIcon.setImageBitmap(null);
		}

		// Every branch sets both the icon and the text colour, so a recycled row never keeps the
		// previous state. Finished takes precedence over rejected when both counts are above zero.
		// Without status info, the name is black and no icon is shown.
		if ((document.mWorkstepInfo != null)
				&& (document.mWorkstepInfo.mWorkstepStatus != null)) {
			if ((Integer) document.mWorkstepInfo.mWorkstepStatus
					.get(WorkstepStatusTypes.workstepFinished) > 0) {
				holder.finishedIcon.setImageBitmap(finishedIcon);
				holder.nameView.setTextColor(Color.LTGRAY);
			} else {
				if ((Integer) document.mWorkstepInfo.mWorkstepStatus
						.get(WorkstepStatusTypes.workstepRejected) > 0) {
					holder.finishedIcon.setImageBitmap(rejectedIcon);
					holder.nameView.setTextColor(Color.RED);
				} else {
					holder.finishedIcon.setImageBitmap(null);
					// This is an opaque ARGB colour for worksteps that are neither finished nor
					// rejected.
					holder.nameView.setTextColor(0xFF7BB939);
				}
			}
		} else {
			holder.finishedIcon.setImageBitmap(null);
			holder.nameView.setTextColor(Color.BLACK);
		}

		// Current document is shown italics
		if (items.get(position) == currentDocument) {
			// This is a reference comparison, so only the exact instance passed as currentDoc is
			// highlighted.
			holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		} else {
			holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}

		// Bind the data efficiently with the holder.
		holder.nameView.setText(document.mWorkstepName);

		return convertView;
	}

	static final class WorkstepViewHolder {
		TextView nameView;
		ImageView removeIcon;
		ImageView finishedIcon;
		ImageView syncIcon;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
