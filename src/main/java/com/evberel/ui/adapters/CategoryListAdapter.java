/*
 * Shows folder categories as rows with a colour swatch. In search mode each row shows a checkbox
 * instead of the name label. Drop-down rows reuse getView and then bind each checkbox to
 * mCategoryFilterArray, which holds one flag per category position. Every toggle goes to the
 * MultiSelectionSpinnerListener along with the whole array. The array is sized from the category
 * list when the adapter is built, and later replacements must have the same length.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature_sdk.R;

public class CategoryListAdapter extends ArrayAdapter<String>
{
	public static class CategoryContainer
	{
		public ImageView mCategoryColor;
		public TextView  mCategoryName;
		public CheckBox  mCategoryFilter;

		public CategoryContainer()
		{
		}
	}

	// fields

	private FolderCategoryList             mCategories;
	/**
	 * One flag per category position; it is created in the constructor, so the categories passed
	 * in must not be null.
	 */
	private boolean[]                      mCategoryFilterArray;
	private boolean                        mSearchMode;
	/**
	 * Row at this position gets a non-clickable checkbox in getView; getDropDownView makes it
	 * clickable again.
	 */
	public int                             mDisplayedSearchLabelIndex    = 6;
	private MultiSelectionSpinnerListener  mSelectionListener;

	// constructor

	public CategoryListAdapter (FolderCategoryList categories)
	{
		this(categories, false);
	}

	public CategoryListAdapter (FolderCategoryList categories, boolean searchMode)
	{
		super(AppContext.mCurrentActivity, R.layout.category_list_item);

		this.mCategories = categories;
		this.mCategoryFilterArray = new boolean[mCategories.getSize()];
		this.mSearchMode = searchMode;
	}

	// methods

	@SuppressLint("InflateParams")
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View view;
		CategoryContainer container;

		// The holder is stored as the view tag, so recycled views skip the findViewById lookups.
		if (convertView == null)
		{
			view      = AppContext.getLayoutInflater(true).inflate(R.layout.category_list_item, null);
			container = new CategoryContainer();

			container.mCategoryColor  = (ImageView)view.findViewById(R.id.category_list_color);
			container.mCategoryName   = (TextView)view.findViewById(R.id.category_list_title);
			container.mCategoryFilter = (CheckBox)view.findViewById(R.id.category_list_check);
			view.setTag(container);
		}
		else
		{
			view = convertView;
			container = (CategoryContainer)view.getTag();
		}

		// Binding errors are only printed, and the row is returned partly bound.
		try
		{
			FolderCategory category = this.mCategories.get(position);
			container.mCategoryName.setText(category.getLabel());

			if (this.mSearchMode)
			{
				container.mCategoryName.setVisibility(View.GONE);
				container.mCategoryFilter.setVisibility(View.VISIBLE);

				if (position == this.mDisplayedSearchLabelIndex)
				{
					container.mCategoryFilter.setClickable(false);
				}
			}
			else
			{
				container.mCategoryName.setVisibility(View.VISIBLE);
				container.mCategoryFilter.setVisibility(View.GONE);
			}

			int categoryColor = category.getColor();

			// A colour of 0 counts as no colour. INVISIBLE rather than GONE keeps the swatch's
			// space so names stay aligned.
			if (categoryColor != 0)
			{
				container.mCategoryColor.setVisibility(View.VISIBLE);
				container.mCategoryColor.setColorFilter(categoryColor);
			}
			else
			{
				container.mCategoryColor.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public View getDropDownView (final int position, View convertView, ViewGroup parent)
	{
		// Reuses getView for the base binding and then adds the drop-down-only state on top.
		View             view      = getView(position, convertView, parent);
		CategoryContainer container = (CategoryContainer)view.getTag();
		int              bgColor   = Color.WHITE;

		if (position == this.mDisplayedSearchLabelIndex)
		{
			container.mCategoryFilter.setClickable(true);
		}

		if (this.mSearchMode)
		{
			bgColor = ContextCompat.getColor(AppContext.mContext, R.color.search_view_bgcolor);
			// The listener is cleared before setChecked, so a recycled checkbox does not fire the
			// previous row's listener and write into the wrong array slot.
			container.mCategoryFilter.setOnCheckedChangeListener(null);
			container.mCategoryFilter.setChecked(this.mCategoryFilterArray[position]);
			container.mCategoryFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
				{
					// Writes to the position captured when this row was bound.
					CategoryListAdapter.this.mCategoryFilterArray[position] = isChecked;
					SIGNificantLog.d(position + " -> " + isChecked);

					if (CategoryListAdapter.this.mSelectionListener != null)
					{
						// Passes the adapter's own array, so the listener sees every flag, not
						// just the one that changed.
						CategoryListAdapter.this.mSelectionListener.onSelectionChanged(CategoryListAdapter.this.mCategoryFilterArray);
					}
				}
			});
		}

		// White outside search mode; recycled views are always repainted.
		view.setBackgroundColor(bgColor);

		return (view);
	}

	@Override
	public int getCount()
	{
		if (this.mCategories == null)
		{
			return (0);
		}

		return (this.mCategories.getSize());
	}

	public void setCategoryFilterArray(boolean[] categoryFilterArray)
	{
		// A replacement is taken only when its length matches the current array; anything else,
		// including null, is ignored without notice.
		if (this.mCategoryFilterArray != null && categoryFilterArray != null &&
			this.mCategoryFilterArray.length == categoryFilterArray.length)
		{
			this.mCategoryFilterArray = categoryFilterArray;
		}
	}

	public boolean[] getCategoryFilterArray()
	{
		return (this.mCategoryFilterArray);
	}

	public void setMultiSelectionSpinnerListener (MultiSelectionSpinnerListener listener)
	{
		this.mSelectionListener = listener;
	}
}
