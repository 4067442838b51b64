package com.evberel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.evberel.signature_sdk.R;

/**
 * Check box preference with a custom widget layout, multiline texts
 * and a custom attribute that tells whether the preference is used.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {
	
	/**
	 * Stays false for the single-argument constructor, which reads no attributes. The XML
	 * attribute defaults to true.
	 */
	private boolean mUsePreference;

	public CheckBoxPreference(Context context) {
		super(context);
		
		// Every constructor sets the custom widget layout, so each creation path uses the same
		// check box view.
		setWidgetLayoutResource(R.layout.significant_custom_checkboxpref_layout);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setWidgetLayoutResource(R.layout.significant_custom_checkboxpref_layout);
		
		handleCustomAttributes(context, attrs, 0);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setWidgetLayoutResource(R.layout.significant_custom_checkboxpref_layout);
		
		handleCustomAttributes(context, attrs, defStyle);
	}
	
	/**
	 * Read the custom attributes declared in xml.
	 */
	private void handleCustomAttributes(Context context , AttributeSet attrs, int defStyle) {
		// The finally block recycles the TypedArray even if reading throws. When reading fails,
		// mUsePreference keeps its previous value.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_CheckBoxPreference, defStyle, 0);
		try {
			mUsePreference = a.getBoolean(R.styleable.Significant_CheckBoxPreference_useCheckBoxPref, true);
		} catch(Exception e) {
			e.printStackTrace();
        } finally {
        	a.recycle();
        }
	}
	
	/**
	 * Allow multiline title and summary.
	 */
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		makeMultiline(holder.itemView);
	}

	/**
	 * Make defined view multiline and remove EllipsizeText property.
	 * 
	 * @param v - The View element which has to make multiline
	 */
	private void makeMultiline(View v) {
		// Walks the whole itemView tree, so title and summary TextViews at any depth lose
		// single-line mode and ellipsizing.
		if (v instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) v;
            for (int i = 0; i < grp.getChildCount(); i++) {
                    makeMultiline (grp.getChildAt(i));
            }
		} else if (v instanceof TextView) {
			((TextView)v).setSingleLine(false);
			((TextView)v).setEllipsize(null);
		}
	}
	
	public boolean isPreferenceUsed(){
		return this.mUsePreference;
	}
}
