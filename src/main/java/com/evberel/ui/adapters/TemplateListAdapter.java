package com.evberel.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.signature_sdk.R;

import java.util.ArrayList;

/**
 * Adapter for the template list
 */
public class TemplateListAdapter extends BaseAdapter {
	private Context context;
	private Bitmap removeIcon;
	IListAdapterListener listener;

	private LayoutInflater inflater;
	private ArrayList<String> items;

	/**
	 * Constructor
	 * 
	 * @param con
	 *            : the context
	 * @param values
	 *            : the content for the list
	 */
	public TemplateListAdapter(Context con, ArrayList<String> values) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.inflater = LayoutInflater.from(con);
		// The list is kept by reference, not copied. Changes to it must be followed by
		// notifyDataSetChanged.
		items = values;
		context = con;

		// The icon is decoded once and shared by every row.
		removeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_workstep_list_remove);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TemplateViewHolder holder;
		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls to findViewById() on each row.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.worksteplist_entry, null);

			// Creates a ViewHolder and store references to the two children
			// views.
			holder = new TemplateViewHolder();
			holder.removeIcon = (ImageView) convertView
					.findViewById(R.id.workstep_remove_icon);
			holder.removeIcon.setImageBitmap(removeIcon);
			// The listener is created only when a row is inflated, and recycled rows keep it. The
			// position tag set on each bind is therefore what identifies the row.
			holder.removeIcon
					.setOnClickListener(new TemplateRemoveClickListener(this,
							this));

			holder.nameView = (TextView) convertView
					.findViewById(R.id.workstep_name);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the views.
			holder = (TemplateViewHolder) convertView.getTag();
		}

		// Set the tag objects
		holder.removeIcon.setTag(position);

		// Bind the data efficiently with the holder.
		holder.nameView.setText(items.get(position));

		return convertView;
	}

	static final class TemplateViewHolder {
		TextView nameView;
		ImageView removeIcon;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are removed.
		return position;
	}

	public void setListAdapterListener(IListAdapterListener listener) {
		this.listener = listener;
	}
}
