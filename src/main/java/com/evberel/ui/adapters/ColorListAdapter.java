/*
 * Shows a colour palette built from two resource arrays, one of colours and one of names, in both
 * the closed and the drop-down spinner view. The row whose colour has the same RGB as mUsedColor
 * gets the highlight background. setColor changes that colour and redraws the rows.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ArrayRes;
import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class ColorListAdapter extends ArrayAdapter<String>
{
	public static class ColorSpinnerContainer
	{
		public ImageView mColorItem;
		public TextView mColorName;
		public LinearLayout mColorLayout;

		public ColorSpinnerContainer()
		{
		}
	}

	public int mUsedColor = Color.BLUE;
	private int mTextColor;
	public int[] mColors;
	public String[] mColorNames;

	public ColorListAdapter(Context context, @ArrayRes int colorsId, @ArrayRes int colorNamesId, @ColorInt int textColor)  {
		super(context, R.layout.color_spinner_item_container);
		setDropDownViewResource(R.layout.color_spinner_item_container);

		// If either resource lookup fails, both arrays become empty, so getCount returns 0 and no
		// row is drawn.
		try {
			mTextColor = textColor;
			mColors = AppContext.mResources.getIntArray(colorsId);
			mColorNames = AppContext.mResources.getStringArray(colorNamesId);
		} catch (Exception e) {
			e.printStackTrace();
			mColors = new int[] {};
			mColorNames = new String[] {};
		}
	}

	public ColorListAdapter(Context context, @ArrayRes int colorsId, @ArrayRes int colorNamesId) {
		this(context, colorsId, colorNamesId, Color.BLACK);
	}

	@SuppressLint("InflateParams")
	private View getColorView(int position, View convertView, ViewGroup parent, boolean isDropDown)
	{
		View view;
		ColorSpinnerContainer container;

		if (convertView == null)
		{
			view = AppContext.getLayoutInflater(true).inflate(R.layout.color_spinner_item_container, null);
			container = new ColorSpinnerContainer();
			container.mColorItem = (ImageView)view.findViewById(R.id.color_spinner_color_view);
			container.mColorName = (TextView)view.findViewById(R.id.color_spinner_color_name);
			container.mColorLayout = (LinearLayout)view.findViewById(R.id.color_spinner_container);

			view.setTag(container);
		}
		else
		{
			view = convertView;
			container = (ColorSpinnerContainer)view.getTag();
		}

		try
		{
			int color = mColors[position];
			container.mColorItem.setBackgroundColor(color);
			container.mColorName.setText(mColorNames[position]);
			container.mColorName.setTextColor(mTextColor);

			// Alpha is forced to 255 on both sides, so only RGB is compared: 0x80FF0000 and
			// 0xFFFF0000 both highlight the red row.
			if (Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)) == Color.argb(255, Color.red(mUsedColor), Color.green(mUsedColor), Color.blue(mUsedColor)))
			{
				container.mColorLayout.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.color_picker_highlight_color));
			}
			else
			{
				// Every other row is reset to white, which clears a highlight left on a recycled
				// view.
				container.mColorLayout.setBackgroundColor(Color.WHITE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getColorView(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getColorView(position, convertView, parent, true);
	}

	@Override
	public int getCount()
	{
		if ((mColors == null) || (mColorNames == null))
			return 0;
		// Rows are limited by the shorter array; for example, 5 colours and 4 names give 4 rows.
		return Math.min(mColors.length, mColorNames.length);
	}

	public void setColor(int color)
	{
		mUsedColor = color;
		// Redraws the rows so the highlight moves to the new colour.
		this.notifyDataSetChanged();
	}

	public int getCurrentItemPosition()
	{
		if (mColors != null)
		{
			// This compares the whole int, alpha included, unlike the highlight check. A used
			// colour of 0x800000FF highlights the 0xFF0000FF row but returns -1 here.
			for (int i = 0; i < mColors.length; i++)
			{
				if (mColors[i] == mUsedColor)
					return i;
			}
		}
		return -1;
	}
}
