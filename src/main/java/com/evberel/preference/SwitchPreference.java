/*
 * Provides a switch preference whose row text wraps instead of being cut off, plus a flag read
 * from a layout attribute at construction. Each bind walks the row's views and clears single-line
 * limits and ellipsizing on every TextView found.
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

public class SwitchPreference extends androidx.preference.SwitchPreference {
    /**
     * Defaults to true when the attribute is absent, but stays false for the one-argument
     * constructor, which reads no attributes.
     */
    private boolean mUsePreference;

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        handleCustomAttributes(context, attributeSet, 0);
    }

    public SwitchPreference(Context context, AttributeSet attributeSet, int defaultStyleRes) {
        super(context, attributeSet, defaultStyleRes);
        handleCustomAttributes(context, attributeSet, defaultStyleRes);
    }

    private void handleCustomAttributes(Context context, AttributeSet attributeSet, int defaultStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.Significant_SwitchPreference, defaultStyleRes, 0);
        try {
            mUsePreference = typedArray.getBoolean(R.styleable.Significant_SwitchPreference_useSwitchPref, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block recycles the TypedArray whether or not the read succeeds.
            typedArray.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after super on every bind, so reused rows are changed again after the base class
        // rebinds them.
        makeMultiline(holder.itemView);
    }

    /**
     * Depth-first walk: ViewGroups are searched and each TextView leaf is made multi-line; switch
     * widgets extend TextView, so the toggle itself is reached too.
     */
    private void makeMultiline(View view) {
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
