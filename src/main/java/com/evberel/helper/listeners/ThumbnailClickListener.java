package com.evberel.helper.listeners;

/**
 * Told when a page thumbnail is clicked.
 */
public interface ThumbnailClickListener
{
	void onItemClick(int position);
}
