package com.evberel.recyclerview.stickyheaders.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Tells the orientation and the layout direction of a RecyclerView's layout manager.
 */
public interface OrientationProvider
{
	int getOrientation(RecyclerView recyclerView);

	boolean isReverseLayout(RecyclerView recyclerView);
}
