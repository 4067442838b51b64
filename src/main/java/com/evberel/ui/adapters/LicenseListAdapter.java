/*
 * Lists license device rows, each with its device id and a deactivate button. A click on that
 * button is passed to a registered listener together with this adapter and the row's position. The
 * click handler is created once for each inflated row. It reads the position from the button's
 * tag, and every call to getView rewrites that tag.
 */
package com.evberel.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.LicenseDeviceRowItem;
import com.evberel.signature_sdk.R;

import java.util.List;

/**
 * Adapter to show the registered or activated license devices.
 *
 */
public class LicenseListAdapter extends ArrayAdapter<LicenseDeviceRowItem> {

	/**
	 * Caches the two row widgets on the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		TextView deviceIdText;
		Button deactivateButton;
	}

	/**
	 * Must be set before any deactivate click, because the click handler calls it without a null
	 * check.
	 */
	private IListAdapterListener listener;

	public LicenseListAdapter(int resource, List<LicenseDeviceRowItem> objects) {
		super(AppContext.mCurrentActivity, resource, objects);
	}

	public void setListAdapterListener(IListAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LicenseDeviceRowItem rowItem = getItem(position);
		final ArrayAdapter<LicenseDeviceRowItem> adapter = this;

		if (convertView == null) {
			// inflate the row item layout
			convertView = AppContext.getLayoutInflater(true).inflate(R.layout.dialog_license_row_item, null);
			holder = new ViewHolder();
			holder.deviceIdText = (TextView) convertView.findViewById(R.id.deviceIDtxt);
			holder.deactivateButton = (Button) convertView.findViewById(R.id.btnDeactivate);
			convertView.setTag(holder);

			holder.deactivateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position comes from the button's tag rather than from the outer
					// position. A recycled row's handler therefore reports the row it shows now.
					int position = (Integer) view.getTag();
					listener.onDeactivateSelected(adapter, position);
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This must run on every bind, including for reused rows, or clicks would report the
		// position the row had when it was first inflated.
		holder.deactivateButton.setTag(position);
		holder.deviceIdText.setText(rowItem.getdeviceId());
		holder.deactivateButton.setText(AppContext.mResources.getString(R.string.deactivate));

		return convertView;
	}
}
