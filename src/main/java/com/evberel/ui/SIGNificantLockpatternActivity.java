/*
 * Extends the lock pattern library's activity by attaching an AppCompatDelegate and inserting a
 * Toolbar as the support action bar above the lock pattern views. The info text is pushed down by
 * 1.25 action bar heights so the toolbar does not cover it. The toolbar's navigation click and the
 * home menu item both end the activity with RESULT_CANCELED. The AppCompatCallback action-mode
 * hooks are implemented as no-ops.
 */
package com.evberel.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evberel.signature_sdk.R;

import haibison.android.lockpattern.LockPatternActivity;

/**
 * Lock pattern activity with an AppCompat toolbar on top.
 */

public class SIGNificantLockpatternActivity extends LockPatternActivity implements AppCompatCallback
{
    private Toolbar toolbar;
    private AppCompatDelegate delegate;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate runs first, so the lock pattern layout already sits in the content
        // frame when the info view is looked up and the toolbar is inserted.
        super.onCreate(savedInstanceState);
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);

        final FrameLayout frame = (FrameLayout) findViewById(android.R.id.content);
        // The toolbar is inflated with the frame only for layout params and not attached, then
        // added at index 0 so it becomes the frame's first child.
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.lockpattern_toolbar, frame, false);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_color));
        frame.addView(toolbar, 0);

        // Resolves the theme's actionBarSize in pixels, defaulting to 0 if the theme lacks it. The
        // TypedArray is recycled immediately after the read.
        final TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        final int actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
        final TextView info = (TextView) findViewById(haibison.android.lockpattern.R.id.alp_42447968_textview_info);
        info.setTextColor(ContextCompat.getColor(this, R.color.evberel_infoText_foreground));
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) info.getLayoutParams();
        // The other margins are reset to 0. With a 56-pixel action bar, the top margin becomes
        // round(70.0) = 70 pixels.
        lp.setMargins(0, Math.round(1.25f * actionBarHeight), 0, 0);
        info.setLayoutParams(lp);
        // Tapping toolbar navigation cancels the lock pattern flow, just like the home menu item
        // below.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        delegate.setSupportActionBar(toolbar);
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {}

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item behaves the same as the toolbar navigation click, so both paths report
            // RESULT_CANCELED. Other items go to the base class.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
