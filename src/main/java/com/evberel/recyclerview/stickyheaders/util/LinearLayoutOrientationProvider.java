/*
 * Reads the orientation and the reverse-layout flag from the RecyclerView's LinearLayoutManager on
 * every call, so both follow changes made to the manager. Any other layout manager, or none at
 * all, ends in an IllegalStateException.
 */
package com.evberel.recyclerview.stickyheaders.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutOrientationProvider implements OrientationProvider {
    @Override
    public int getOrientation(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new IllegalStateException("StickyListHeadersDecoration can only be used with a LinearLayoutManager.");
        }

        // The caller compares this value against RecyclerView.VERTICAL to choose its axis.
        return ((LinearLayoutManager) layoutManager).getOrientation();
    }

    @Override
    public boolean isReverseLayout(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new IllegalStateException("StickyListHeadersDecoration can only be used with a LinearLayoutManager.");
        }

        return ((LinearLayoutManager) layoutManager).getReverseLayout();
    }
}
