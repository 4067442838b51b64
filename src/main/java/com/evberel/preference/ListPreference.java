/*
 * Provides a list preference whose row text wraps over several lines and which shows its choice
 * dialog itself through the current activity's fragment manager. A layout attribute read at
 * construction sets a flag that callers can query, each bind walks the row's views to lift
 * single-line limits, and a click builds a dialog fragment carrying the preference's key and shows
 * it.
 */
package com.evberel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class ListPreference extends androidx.preference.ListPreference {
    /**
     * Stays false for the one-argument constructor, which reads no attributes.
     */
    private boolean mUsePreference;

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        handleCustomAttributes(context, attributeSet, 0);
    }

    public ListPreference(Context context, AttributeSet attributeSet, int defaultStyleRes) {
        super(context, attributeSet, defaultStyleRes);
        handleCustomAttributes(context, attributeSet, defaultStyleRes);
    }

    private void handleCustomAttributes(Context context, AttributeSet attributeSet, int defaultStyleRes) {
        // When the attribute is absent from the layout, the flag defaults to true.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.Significant_ListBoxPreference, defaultStyleRes, 0);
        try {
            mUsePreference = typedArray.getBoolean(R.styleable.Significant_ListBoxPreference_useListPref, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally returns the TypedArray even if reading it throws.
            typedArray.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs after super so it works on the views the base class has just bound; since rows are
        // reused, it runs on every bind.
        super.onBindViewHolder(holder);
        makeMultiline(holder.itemView);
    }

    /**
     * Walks the view tree depth-first and makes every TextView leaf multi-line with no ellipsis,
     * so long titles and summaries wrap instead of being cut.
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

    @Override
    protected void onClick() {
        ListPreferenceDialogFragment df = ListPreferenceDialogFragment.newInstance(this.getKey());
        // The cast assumes the current activity is a FragmentActivity.
        FragmentActivity activity = (FragmentActivity) AppContext.mCurrentActivity;
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager != null) {
            // the most recently added fragment receives the dialog's result
            df.setTargetFragment(manager.getFragments().get(manager.getFragments().size() - 1), 0);
            // The preference key also serves as the fragment tag.
            df.show(manager, this.getKey());
        }
    }

    public static class ListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {
        /**
         * The framework recreates fragments through this public no-argument constructor and
         * restores the arguments bundle it saved.
         */
        public ListPreferenceDialogFragment() {
        }

        private ListPreferenceDialogFragment(String key) {
            Bundle b = new Bundle(1);
            // ListPreferenceDialogFragmentCompat reads the preference key from the "key" argument
            // to find its preference.
            b.putString("key", key);
            this.setArguments(b);
        }

        public static ListPreferenceDialogFragment newInstance(String key) {
            return new ListPreferenceDialogFragment(key);
        }
    }

}
