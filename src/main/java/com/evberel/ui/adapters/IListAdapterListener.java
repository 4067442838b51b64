package com.evberel.ui.adapters;

import android.widget.Adapter;
import android.widget.ListAdapter;

/**
 * Told when the deactivate (or remove) button of a row of a list adapter (e.g. the licensed devices) is
 * pressed.
 */
public interface IListAdapterListener
{
	void onDeactivateSelected(Adapter adapter, int index);

	void onRemoveSelected(ListAdapter adapter, int index);
}
