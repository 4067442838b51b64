/*
 * Base activity for the settings screens: it inflates the settings layout, inserts a colored
 * toolbar at the top and hides the action bar. Toolbar colors follow a precedence: intent extras,
 * then colors a subclass set before onCreate, then the default header colors. After recreation it
 * removes restored EditText and List preference dialog fragments. onIsMultiPane chooses the
 * sidebar layout on extra-large screens.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evberel.helper.GeneralUtils;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.signature_sdk.R;

import java.util.List;

public abstract class SettingsViewWithActionBar extends AppCompatActivity {
    public static final String BUNDLE_PRIMARY_COLOR = "BUNDLE_PRIMARY_COLOR";
    public static final String BUNDLE_SECONDARY_COLOR = "BUNDLE_SECONDARY_COLOR";

    private static final boolean debugEnabled = false;

    private int primaryColor;
    private int secondaryColor;

    protected void setPrimaryAndSecondaryColor(int primaryColorResId, int secondaryColorResId) {
        // These are color resource IDs, not color values; 0 means no subclass colors, so the
        // defaults apply.
        primaryColor = primaryColorResId;
        secondaryColor = secondaryColorResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_screen);

        LinearLayout rootLayout = findViewById(R.id.settings_root);
        addToolbar(rootLayout);

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        // There is always at least 2 Fragments (toolbar and root fragment)
        if (fragmentList.size() > 2) {

            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment frag = fragmentList.get(i);

                // Only preference dialog fragments are removed; commitAllowingStateLoss allows
                // this while state may already be saved during onCreate.
                if (frag instanceof EditTextPreference.EditTextPreferenceDialogFragment || frag instanceof ListPreference.ListPreferenceDialogFragment) {
                    getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }
        }
    }


    private void addToolbar(LinearLayout rootLayout) {
        Toolbar mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootLayout, false);

        int backgroundColor = getResources().getColor(R.color.headerbar_bg);
        int foregroundColor = getResources().getColor(R.color.headerbar_fg);

        if (primaryColor != 0) {
            backgroundColor = getResources().getColor(primaryColor);
            foregroundColor = getResources().getColor(secondaryColor);
        }

        // retrieve data from Bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (primaryColor == 0) {
                // Extras override the other colors; each missing extra falls back to the default
                // header color, or to the subclass color in the branch below.
                backgroundColor = extras.getInt(BUNDLE_PRIMARY_COLOR, getResources().getColor(R.color.headerbar_bg));
                foregroundColor = extras.getInt(BUNDLE_SECONDARY_COLOR, getResources().getColor(R.color.headerbar_fg));
            } else {
                backgroundColor = extras.getInt(BUNDLE_PRIMARY_COLOR, getResources().getColor(primaryColor));
                foregroundColor = extras.getInt(BUNDLE_SECONDARY_COLOR, getResources().getColor(secondaryColor));
            }

            // The navigation bar is recolored only when extras are present, to the background
            // color darkened with factor 0.8.
            getWindow().setNavigationBarColor(GeneralUtils.darkerColor(backgroundColor, 0.8f));
        }

        mToolbar.setBackgroundColor(backgroundColor);
        mToolbar.setTitleTextColor(foregroundColor);

        TextView toolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
        // The custom title view is colored separately, because setTitleTextColor affects only the
        // Toolbar's own title.
        toolbarTitle.setTextColor(foregroundColor);

        // Index 0 places the toolbar above the fragment containers in the root layout.
        rootLayout.addView(mToolbar, 0);
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());
        Drawable navigationIcon = mToolbar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
        }

        Drawable prefImageOn = getResources().getDrawable(R.drawable.significant_custom_checkboxpref_on);
        if (prefImageOn != null) {
            // The checkbox on and off images are tinted with the toolbar background color.
            prefImageOn.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
        }
        Drawable prefImageOff = getResources().getDrawable(R.drawable.significant_custom_checkboxpref_off);
        if (prefImageOff != null) {
            prefImageOff.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (getSupportActionBar() != null) {
            // The inflated toolbar replaces the action bar, so the action bar is hidden.
            getSupportActionBar().hide();
        }
    }

    /******************************************************************
     * For multipane Settings
     ******************************************************************/
    public boolean onIsMultiPane() {
        return isLargeScreen(this) && !isForcedSinglePane();
    }

    /**
     * Single pane settings are currently never forced.
     */
    private static boolean isForcedSinglePane() {
        return false;
    }

    @SuppressLint("InlinedApi")
    private static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The masked size class is compared with XLARGE, so only extra-large screens count as
        // large; normal and large tablets stay single-pane.
        return ( screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
