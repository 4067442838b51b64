/*
 * Supplies rows for a pen-width spinner from an integer array resource, drawing each width as a
 * bar filled with the current pen color whose height in pixels equals the width. The closed
 * spinner and its drop-down list share createView, and only drop-down rows matching the selected
 * width get the highlight color. setColor and setPenWidth store their value and redraw every row.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

/**
 * An {@link ArrayAdapter} for the pen width spinner. It provides the view to
 * each item and changes its size and color when needed.
 */
public class PenWidthAdapter extends ArrayAdapter<Integer>
{
	/**
	 * Widths read from the resource; after construction this is an empty array, not null, when the
	 * resource can't be read.
	 */
	private int[] penWidths;
	/**
	 * Selected width, starting at 0, so no row is highlighted until it is set unless the array
	 * holds a 0.
	 */
	private int penWidth;
	private int color = Color.BLUE;

	public PenWidthAdapter(int penWidthResourceId)
	{
		// The base class is given no items; count, items and positions all come from penWidths
		// instead.
		super(AppContext.mCurrentActivity, R.layout.freehand_annotation_color_width_spinner_item);

		try
		{
			penWidths = AppContext.mResources.getIntArray(penWidthResourceId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			penWidths = new int[0];
		}
	}

	@SuppressLint("InflateParams")
	private View createView(final int position, View convertView, ViewGroup parent, boolean dropDown)
	{
		PenWidthContainer container = null;
		// Each new row is inflated once and its two views cached in the tag, so recycled rows skip
		// the lookups.
		if (convertView == null)
		{
			container = new PenWidthContainer();
			convertView = AppContext.getLayoutInflater(true).inflate(R.layout.freehand_annotation_color_width_spinner_item, null);
			container.mPenWidth = (ImageView) convertView.findViewById(R.id.pen_width_item);
			container.mPenWidthContainer = (RelativeLayout) convertView.findViewById(R.id.pen_width_container);
			convertView.setTag(container);
		}
		else
		{
			container = (PenWidthContainer) convertView.getTag();
		}

		try
		{
			container.mPenWidth.setBackgroundColor(color);

			/* use the pen width as the height of the item */
			RelativeLayout.LayoutParams penWidthParams = (RelativeLayout.LayoutParams) container.mPenWidth.getLayoutParams();
			int ppWidth = penWidths[position];
			// Layout heights are in pixels, so a width of 4 draws a 4 px tall bar.
			penWidthParams.height = ppWidth;
			container.mPenWidth.setLayoutParams(penWidthParams);
			container.mPenWidth.requestLayout();
			container.mPenWidth.invalidate();

			// The closed spinner always gets white, and recycled drop-down rows lose an earlier
			// highlight, so only the open list marks the current width.
			if (dropDown && ppWidth == penWidth)
			{
				container.mPenWidthContainer.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,
						R.color.color_picker_highlight_color));
			}
			else
			{
				container.mPenWidthContainer.setBackgroundColor(Color.WHITE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createView(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createView(position, convertView, parent, true);
	}

	@Override
	public int getCount()
	{
		return null == penWidths ? 0 : penWidths.length;
	}

	@Override
	public Integer getItem(int position)
	{
		return penWidths[position];
	}

	@Override
	public int getPosition(Integer item)
	{
		if (null == penWidths)
		{
			return -1;
		}

		// Linear search comparing by value after unboxing; the first matching index wins.
		for (int i = 0; i < penWidths.length; ++i)
		{
			if (penWidths[i] == item)
			{
				return i;
			}
		}

		// When no width matches, the base class's search of its own item list decides the result.
		return super.getPosition(item);
	}

	public void setColor(int color)
	{
		this.color = color;
		// Rebinds the rows so every bar takes the new color.
		notifyDataSetChanged();
	}

	public void setPenWidth(int penWidth)
	{
		this.penWidth = penWidth;
		notifyDataSetChanged();
	}

	public static class PenWidthContainer
	{
		public ImageView mPenWidth;
		public RelativeLayout mPenWidthContainer;
	}

}
