package com.evberel.recyclerview.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.recyclerview.stickyheaders.calculation.DimensionCalculator;
import com.evberel.recyclerview.stickyheaders.caching.HeaderProvider;
import com.evberel.recyclerview.stickyheaders.caching.HeaderViewCache;
import com.evberel.recyclerview.stickyheaders.rendering.HeaderRenderer;
import com.evberel.recyclerview.stickyheaders.util.LinearLayoutOrientationProvider;
import com.evberel.recyclerview.stickyheaders.util.OrientationProvider;

/**
 * Item decoration that puts the adapter's header before the first item of each group and keeps the
 * header of the group at the start of the list in view ("sticky") until the next group's header
 * pushes it out. Works with a LinearLayoutManager in either orientation.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration
{
	private final StickyRecyclerHeadersAdapter adapter;
	private final OrientationProvider orientationProvider;
	private final HeaderProvider headerProvider;
	private final HeaderRenderer renderer;
	private final DimensionCalculator dimensionCalculator;
	private final Rect margins = new Rect();

	public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter)
	{
		this.adapter = adapter;
		this.orientationProvider = new LinearLayoutOrientationProvider();
		this.headerProvider = new HeaderViewCache(adapter, orientationProvider);
		this.renderer = new HeaderRenderer(orientationProvider);
		this.dimensionCalculator = new DimensionCalculator();
	}

	/**
	 * Drops the cached header views, so they are created and bound again (after the data
	 * changed).
	 */
	public void invalidateHeaders()
	{
		headerProvider.invalidate();
	}

	private boolean hasHeader(int position)
	{
		return position >= 0 && position < adapter.getItemCount() && adapter.getHeaderId(position) >= 0;
	}

	/**
	 * True for the first item of a group: the first item of the list or one whose header id
	 * differs from the item before it.
	 */
	private boolean hasNewHeader(int position)
	{
		if (!hasHeader(position))
		{
			return false;
		}
		return position == 0 || adapter.getHeaderId(position - 1) != adapter.getHeaderId(position);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);
		int position = parent.getChildAdapterPosition(view);
		if (!adapter.shouldHeadersUseUpSpace() || position == RecyclerView.NO_POSITION || !hasNewHeader(position))
		{
			return;
		}
		View header = headerProvider.getHeader(parent, position);
		dimensionCalculator.initMargins(margins, header);
		boolean reverse = orientationProvider.isReverseLayout(parent);
		if (orientationProvider.getOrientation(parent) == RecyclerView.VERTICAL)
		{
			int size = header.getHeight() + margins.top + margins.bottom;
			if (reverse)
				outRect.bottom = size;
			else
				outRect.top = size;
		}
		else
		{
			int size = header.getWidth() + margins.left + margins.right;
			if (reverse)
				outRect.right = size;
			else
				outRect.left = size;
		}
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	{
		super.onDrawOver(canvas, parent, state);
		int childCount = parent.getChildCount();
		if (childCount <= 0 || adapter.getItemCount() <= 0)
		{
			return;
		}
		boolean vertical = orientationProvider.getOrientation(parent) == RecyclerView.VERTICAL;
		boolean reverse = orientationProvider.isReverseLayout(parent);

		// the visible item with the lowest position: its group's header sticks to the list start
		int firstPosition = Integer.MAX_VALUE;
		for (int i = 0; i < childCount; i++)
		{
			int position = parent.getChildAdapterPosition(parent.getChildAt(i));
			if (position != RecyclerView.NO_POSITION && position < firstPosition)
			{
				firstPosition = position;
			}
		}

		Rect stickyRect = null;
		View stickyHeader = null;
		Rect nextGroupRect = null;

		for (int i = 0; i < childCount; i++)
		{
			View item = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(item);
			if (position == RecyclerView.NO_POSITION || !hasHeader(position))
			{
				continue;
			}
			boolean isFirst = position == firstPosition;
			if (!isFirst && !hasNewHeader(position))
			{
				continue;
			}
			View header = headerProvider.getHeader(parent, position);
			Rect rect = headerRectBeforeItem(parent, item, header, vertical, reverse);
			if (isFirst)
			{
				stickyHeader = header;
				stickyRect = rect;
				stickToStart(parent, rect, vertical, reverse);
			}
			else
			{
				if (nextGroupRect == null || (vertical ? rect.top < nextGroupRect.top : rect.left < nextGroupRect.left) != reverse)
				{
					nextGroupRect = rect;
				}
				renderer.drawHeader(parent, canvas, header, rect);
			}
		}

		if (stickyHeader != null)
		{
			// the next group's header pushes the sticky one out
			if (nextGroupRect != null)
			{
				if (vertical)
				{
					int overlap = reverse ? nextGroupRect.bottom - stickyRect.top : stickyRect.bottom - nextGroupRect.top;
					if (overlap > 0)
						stickyRect.offset(0, reverse ? overlap : -overlap);
				}
				else
				{
					int overlap = reverse ? nextGroupRect.right - stickyRect.left : stickyRect.right - nextGroupRect.left;
					if (overlap > 0)
						stickyRect.offset(reverse ? overlap : -overlap, 0);
				}
			}
			renderer.drawHeader(parent, canvas, stickyHeader, stickyRect);
		}
	}

	/**
	 * The header's place: in the gap that getItemOffsets left before the item, or over the item's
	 * start when headers use up no space.
	 */
	private Rect headerRectBeforeItem(RecyclerView parent, View item, View header, boolean vertical, boolean reverse)
	{
		dimensionCalculator.initMargins(margins, header);
		int left;
		int top;
		if (!adapter.shouldHeadersUseUpSpace())
		{
			// no gap was left: the header lies over the start of the item
			left = (vertical || !reverse) ? item.getLeft() + margins.left : item.getRight() - header.getWidth() - margins.right;
			top = (!vertical || !reverse) ? item.getTop() + margins.top : item.getBottom() - header.getHeight() - margins.bottom;
		}
		else if (vertical)
		{
			left = item.getLeft() + margins.left;
			top = reverse ? item.getBottom() + margins.top : item.getTop() - header.getHeight() - margins.bottom;
		}
		else
		{
			top = item.getTop() + margins.top;
			left = reverse ? item.getRight() + margins.left : item.getLeft() - header.getWidth() - margins.right;
		}
		return new Rect(left, top, left + header.getWidth(), top + header.getHeight());
	}

	private void stickToStart(RecyclerView parent, Rect rect, boolean vertical, boolean reverse)
	{
		if (vertical)
		{
			if (!reverse && rect.top < parent.getPaddingTop() + margins.top)
				rect.offsetTo(rect.left, parent.getPaddingTop() + margins.top);
			else if (reverse && rect.bottom > parent.getHeight() - parent.getPaddingBottom() - margins.bottom)
				rect.offsetTo(rect.left, parent.getHeight() - parent.getPaddingBottom() - margins.bottom - rect.height());
		}
		else
		{
			if (!reverse && rect.left < parent.getPaddingLeft() + margins.left)
				rect.offsetTo(parent.getPaddingLeft() + margins.left, rect.top);
			else if (reverse && rect.right > parent.getWidth() - parent.getPaddingRight() - margins.right)
				rect.offsetTo(parent.getWidth() - parent.getPaddingRight() - margins.right - rect.width(), rect.top);
		}
	}
}
