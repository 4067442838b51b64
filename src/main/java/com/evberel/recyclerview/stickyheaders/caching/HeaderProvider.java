package com.evberel.recyclerview.stickyheaders.caching;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Supplies the (measured and laid out) header view for an item position.
 */
public interface HeaderProvider
{
	View getHeader(RecyclerView parent, int position);

	void invalidate();
}
