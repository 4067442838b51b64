/*
 * Binds a ComboBox's items to single-choice list rows, where each ListBoxItem supplies the row
 * text and its checked state. Each call to getCount, getItem and getView reads the items from the
 * current comboBox, so calling setComboBox switches the data that later calls see.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBoxItem;

public class FormFillingComboBoxListAdapter implements ListAdapter {

	/**
	 * Source of the rows. It is read on every call and must be non-null before any count or view
	 * is asked for.
	 */
	private ComboBox comboBox;

	public FormFillingComboBoxListAdapter(ComboBox comboBox) {
		this.comboBox = comboBox;
	}

	/**
	 * Replaces the data source. Rows only change when the list view next asks this adapter for
	 * views.
	 */
	public void setComboBox(ComboBox comboBox) {
		this.comboBox = comboBox;
	}

	public ComboBox getComboBox() {
		return comboBox;
	}

	@Override
	public int getCount() {
		return comboBox.getItems().size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, and getView then leaves that row's text and check mark
		// as they were. A negative position is passed on to the list's get.
		if (position >= comboBox.getItems().size()) {
			return null;
		}

		return comboBox.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids follow the rows rather than the items.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return android.R.layout.select_dialog_singlechoice;
	}

	@SuppressLint("ResourceType")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only reuse the view if it carries the single choice layout id,
		// otherwise inflate a new single choice row.
		if (convertView == null || convertView.getId() != android.R.layout.select_dialog_singlechoice) {
			LayoutInflater layoutInflater = LayoutInflater.from(AppContext.mCurrentActivity);
			convertView = layoutInflater.inflate(android.R.layout.select_dialog_singlechoice, null);
			// A freshly inflated row is given a light background colour from the application
			// context. Reused rows keep the colour they already have.
			convertView.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,android.R.color.background_light));
		}

		CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);

		// The cast relies on the combo box holding only ListBoxItem entries.
		ListBoxItem item = (ListBoxItem) this.getItem(position);
		if (item != null) {
			checkedTextView.setText(item.getScreenValue());
			checkedTextView.setChecked(item.isSelectedOnScreen());
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
