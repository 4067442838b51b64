/*
 * Drop-down of pen widths for freehand annotation whose list is built once in the constructor. The
 * styled attribute useHighlightingMode decides which width array, colour and current width come
 * from the shared FreehandAnnotationHandler. readAttributes therefore has to run before
 * updateAdapter. The public setters then change the existing adapter's colour and width.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.PenWidthAdapter;

@SuppressWarnings("unused")
public class FreehandAnnotationWidthSpinner
	extends AppCompatSpinner
{
	/**
	 * Read only when the adapter is built in a constructor; changing it later does not swap the
	 * width list.
	 */
	public boolean mUseHighlightingMode = false;

	public FreehandAnnotationWidthSpinner(Context context)
	{
		super(context);

		updateAdapter();
	}

	public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		readAttributes(context, attrs, 0);

		updateAdapter();
	}

	public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);

		updateAdapter();
	}

	/**
	 * No attributes are read here, so the adapter is built with the default normal-pen mode.
	 */
	public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs, int defStyle, int mode)
	{
		super(context, attrs, defStyle, mode);

		updateAdapter();
	}

	@SuppressLint("NewApi")
	public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs, int defStyle, int mode, Resources.Theme popupTheme)
	{
		super(context, attrs, defStyle, mode, popupTheme);

		readAttributes(context, attrs, defStyle);

		updateAdapter();
	}

	private void updateAdapter()
	{
		PenWidthAdapter adapter = new PenWidthAdapter(this.mUseHighlightingMode ? R.array.freehand_annotation_highlightpen_width : R.array.freehand_annotation_pen_width);

		adapter.setColor(this.mUseHighlightingMode ? FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightColor() : FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationColor());
		adapter.setPenWidth(this.mUseHighlightingMode ? FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightPenWidth() : FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationPenWidth());

		this.setAdapter(adapter);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// recycle runs in finally, so the TypedArray is released even if reading the flag throws.
		// In that case the mode keeps its default.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_FreehandAnnotationWidthSpinner, defStyle, 0);
		try
		{
			this.mUseHighlightingMode = a.getBoolean(R.styleable.Significant_FreehandAnnotationWidthSpinner_useHighlightingMode, false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			a.recycle();
		}
	}

	public void setPenColor(int penColor)
	{
		PenWidthAdapter adapter = (PenWidthAdapter)getAdapter();

		if (adapter != null)
		{
			adapter.setColor(penColor);
		}
	}

	public void setPenWidth(int penWidth)
	{
		PenWidthAdapter adapter = (PenWidthAdapter)getAdapter();

		if (adapter != null)
		{
			adapter.setPenWidth(penWidth);

			// The spinner also moves to the entry for that width, so the shown selection follows
			// widths set from code.
			this.setSelection(adapter.getPosition(penWidth));
		}
	}
}
