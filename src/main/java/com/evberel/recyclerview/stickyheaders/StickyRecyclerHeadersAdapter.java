package com.evberel.recyclerview.stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose items are grouped under headers. Items with the same header id
 * share one header; a negative id means the item has no header.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder>
{
	long getHeaderId(int position);

	VH onCreateHeaderViewHolder(ViewGroup parent);

	void onBindHeaderViewHolder(VH holder, int position);

	int getItemCount();

	/**
	 * True: each group's header gets its own space before the group; false: headers are drawn
	 * over the items.
	 */
	boolean shouldHeadersUseUpSpace();
}
