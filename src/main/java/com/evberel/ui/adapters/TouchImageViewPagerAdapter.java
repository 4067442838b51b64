/*
 * Supplies full-size page views to a RecyclerView-based pager, one TouchImageView per entry,
 * showing either a vector of bitmap references or a single bitmap. In single-bitmap mode the
 * vector holds one null so the count is 1, and binding shows the bitmap instead. A recycled view
 * drops its bitmap to release memory.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.BitmapReference;
import com.evberel.ui.TouchImageView;

import java.util.Vector;

public class TouchImageViewPagerAdapter extends RecyclerView.Adapter<TouchImageView.TouchImageViewHolder>
{
	private Vector<BitmapReference> bitmapReferences = null;
	private Bitmap bitmap = null;

	public TouchImageViewPagerAdapter()
	{
	}

	public TouchImageViewPagerAdapter(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.bitmapReferences = new Vector<BitmapReference>();
		// A single null slot makes getItemCount return 1; the slot itself is never read while
		// bitmap is set.
		this.bitmapReferences.add(null);
	}

	public TouchImageViewPagerAdapter(Vector<BitmapReference> bitmapRefs)
	{
		this.bitmapReferences = bitmapRefs;
	}

	public void updateViewsFromBitmapRefVector(Vector<BitmapReference> bitmapReferences)
	{
		// A null vector is ignored and the current pages stay shown.
		if (bitmapReferences == null)
			return;

		this.bitmapReferences = bitmapReferences;

		notifyDataSetChanged();
	}

	@Override
	public TouchImageView.TouchImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TouchImageView touchImageView = new TouchImageView(parent.getContext());
		touchImageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		touchImageView.setParent(AppMembers.sDocumentView);

		return new TouchImageView.TouchImageViewHolder(touchImageView);
	}

	@Override
	public void onBindViewHolder(TouchImageView.TouchImageViewHolder holder, int position)
	{
		holder.mTouchImageView.setAktBitmapIndex(position);
		try
		{
			// A single bitmap takes precedence over the reference vector whenever it is set.
			if (bitmapReferences != null && null == bitmap)
			{
				holder.mTouchImageView
						.setBitmapReference(bitmapReferences.get(position));
			}
			else
			{
				holder.mTouchImageView.setImageBitmap(bitmap);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		// When both are set, the vector's size is used.
		if (bitmapReferences != null)
		{
			return bitmapReferences.size();
		}
		else if (bitmap != null)
		{
			return 1;
		}
		return 0;
	}

	@Override
	public void onViewRecycled(TouchImageView.TouchImageViewHolder holder) {
		super.onViewRecycled(holder);
		/* unset image to free memory */
		if (holder.mTouchImageView != null)
		{
			SIGNificantLog.d("TouchImageViewPager destroyItem -> Can I haz memory? ... dumping Bitmap #" + holder.mTouchImageView.mBitmapIndex);
			// Clearing the image releases the bitmap held by the recycled view; it is set again
			// from the reference on the next bind.
			holder.mTouchImageView.setImageBitmap(null);
		}
	}
}
