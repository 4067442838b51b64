package com.evberel.recyclerview.stickyheaders.calculation;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads the dimensions of a header view that are not part of its measured size.
 */
public class DimensionCalculator
{
	/**
	 * Sets the rect to the view's margins (left, top, right, bottom); all 0 when its layout params
	 * have no margins.
	 */
	public void initMargins(Rect margins, View view)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			margins.set(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
		}
		else
		{
			margins.set(0, 0, 0, 0);
		}
	}
}
