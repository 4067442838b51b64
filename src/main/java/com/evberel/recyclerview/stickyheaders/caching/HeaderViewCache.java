/*
 * Builds, binds, measures and lays out a header view the first time it is asked for, and keeps it
 * keyed by the adapter's header id so later positions with the same id get the same view back
 * without rebinding. getHeader sizes each new header against the RecyclerView passed in, fixing
 * the axis that crosses the scroll direction. invalidate drops every stored view, so the next
 * getHeader rebuilds them.
 */
package com.evberel.recyclerview.stickyheaders.caching;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;
import com.evberel.recyclerview.stickyheaders.util.OrientationProvider;

/**
 * Maintains a cache of header views. This class is also responsible for creating and binding header views.
 */
public class HeaderViewCache implements HeaderProvider {

    private final StickyRecyclerHeadersAdapter adapter;
    private final OrientationProvider orientationProvider;
    /**
     * Keyed by adapter.getHeaderId, not by position; if positions 0 to 4 all return id 7, they
     * share one entry and only position 0's data is bound.
     */
    private final LongSparseArray<View> headerViews = new LongSparseArray<>();

    public HeaderViewCache(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider) {
        this.adapter = adapter;
        this.orientationProvider = orientationProvider;
    }

    @Override
    public View getHeader(RecyclerView parent, int position) {
        final long key = adapter.getHeaderId(position);

        View header = headerViews.get(key);
        // A cache hit returns the stored view untouched, so changed header content shows only
        // after invalidate().
        if (header == null) {
            RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
            //noinspection unchecked
            adapter.onBindHeaderViewHolder(holder, position);
            header = holder.itemView;

            // getChildMeasureSpec below reads width and height from these params, so a header
            // without params is measured as WRAP_CONTENT on both axes.
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            final int widthSpec;
            final int heightSpec;

            // Vertical lists fix the width to the parent's and leave the height free; horizontal
            // lists do the reverse. For example, a parent 1080 wide with 16 padding on each side
            // and a MATCH_PARENT header width gives an exact width of 1080 - 32 = 1048.
            if (orientationProvider.getOrientation(parent) == RecyclerView.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }

            final int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            final int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

            header.measure(childWidth, childHeight);
            // Laid out at the origin; HeaderRenderer.drawHeader moves it into place by translating
            // the canvas.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            headerViews.put(key, header);
        }

        return header;
    }

    @Override
    public void invalidate() {
        headerViews.clear();
    }
}
