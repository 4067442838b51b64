package com.evberel.ui.adapters;

import android.widget.Adapter;

/**
 * Told when the deactivate button of a row of a list adapter (e.g. the licensed devices) is
 * pressed.
 */
public interface IListAdapterListener
{
	void onDeactivateSelected(Adapter adapter, int index);
}
