/*
 * Provides a plain preference whose row text wraps instead of being cut off, plus a flag read from
 * a layout attribute at construction. Each bind walks the row's views and clears single-line
 * limits and ellipsizing on every TextView.
 */
package com.evberel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.evberel.signature_sdk.R;

public class Preference extends androidx.preference.Preference {
    /**
     * Set from the layout attribute with true as the default, but stays false when the
     * one-argument constructor is used.
     */
    private boolean mUsePreference;

    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        handleCustomAttributes(context, attributeSet, 0);
    }

    public Preference(Context context, AttributeSet attributeSet, int defaultStyleRes) {
        super(context, attributeSet, defaultStyleRes);
        handleCustomAttributes(context, attributeSet, defaultStyleRes);
    }

    private void handleCustomAttributes(Context context, AttributeSet attributeSet, int defaultStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.Significant_CheckBoxPreference, defaultStyleRes, 0);
        try {
            mUsePreference = typedArray.getBoolean(R.styleable.Significant_CheckBoxPreference_useCheckBoxPref, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally so the TypedArray is returned even when reading it throws.
            typedArray.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Done after super so it acts on the views just bound; reused rows get it again on each
        // bind.
        makeMultiline(holder.itemView);
    }

    /**
     * Protected, unlike the copies in the sibling classes, so subclasses can reuse it. It recurses
     * through ViewGroups and changes only TextView leaves.
     */
    protected void makeMultiline(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                makeMultiline(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setSingleLine(false);
            text.setEllipsize(null);
        }
    }


    public boolean isPreferenceUsed() {
        return mUsePreference;
    }
}
