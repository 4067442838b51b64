/*
 * Configures and shows the library-credits screen of the base about activity, adding
 * privacy-policy, terms-and-conditions and change-log buttons. onCreate assembles a LibsBuilder
 * configuration (library lists, ordering, listeners, labels) and swaps it in as the activity's own
 * intent before the base class is created, because the base class reads its setup from that
 * intent. Toolbar and button colours come from intent extras for two app types and from resources
 * otherwise; Integer.MIN_VALUE in the colour fields means "no colour chosen". onPostCreate and the
 * header binding listener read those colour fields after onCreate has set them.
 */
package com.evberel.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.LibsConfiguration;
import com.mikepenz.aboutlibraries.entity.Library;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.mikepenz.aboutlibraries.ui.item.HeaderItem;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * An activity subclass that displays information about libraries
 * used in this sdk's calling application
 */
public class AboutActivity extends LibsActivity implements Serializable {

    private final String DEBUG_TAG = "AboutActivity";
    public final static String BUNDLE_PRIMARY_COLOR = "BUNDLE_PRIMARY_COLOR";
    public final static String BUNDLE_SECONDARY_COLOR = "BUNDLE_SECONDARY_COLOR";

    /**
     * Integer.MIN_VALUE is the "unset" marker; it stays so for app types other than the two
     * handled in onCreate, and the header binding and onPostCreate then fall back to resource
     * colours.
     */
    private int mBundlePrimaryColor = Integer.MIN_VALUE;
    private int mBundleSecondaryColor = Integer.MIN_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The included list is computed before the builder so the same list drives both which
        // libraries appear and their order through AboutLibraryComparator.
        ArrayList<String> al = getIncludedLibraries();
        ArrayList<String> alExcl = getExcludedLibraries();
        String privacyPolicyUrlLink = AppContext.mResources.getString(R.string.privacy_policy_url_link);
        String termsAndConditionsUrlLink = AppContext.mResources.getString(R.string.terms_and_conditions_url_link);

        // Only these two app types take colours from the caller; the extras fallbacks pick the
        // toolbar colours for one app and the button colours for the other.
        if ( AppContext.isSignOnPhoneApp() || AppContext.isESAWApp() ) {
            Bundle extras = getIntent().getExtras();
            if ( extras != null) {
                mBundlePrimaryColor = extras.getInt(BUNDLE_PRIMARY_COLOR, ContextCompat.getColor(this,
                        AppContext.isESAWApp()
                                ? R.color.esaw_default_toolbar_bg
                                : R.color.sop_default_button_bg));
                mBundleSecondaryColor = extras.getInt(BUNDLE_SECONDARY_COLOR, ContextCompat.getColor(this,
                        AppContext.isESAWApp()
                                ? R.color.esaw_default_toolbar_fg
                                : R.color.sop_default_button_fg));
            } else {
                mBundlePrimaryColor = ContextCompat.getColor(this,
                        AppContext.isESAWApp()
                                ? R.color.esaw_default_toolbar_bg
                                : R.color.sop_default_button_bg);
                mBundleSecondaryColor = ContextCompat.getColor(this,
                        AppContext.isESAWApp()
                                ? R.color.esaw_default_toolbar_fg
                                : R.color.sop_default_button_fg);
            }
            // Catches a caller that explicitly put Integer.MIN_VALUE into the extras, which getInt
            // returns as is instead of the default.
            if (mBundlePrimaryColor == Integer.MIN_VALUE) {
                mBundlePrimaryColor = ContextCompat.getColor(this,
                        AppContext.isESAWApp()
                                ? R.color.esaw_default_toolbar_bg
                                : R.color.sop_default_button_bg);
            }
            if (mBundleSecondaryColor == Integer.MIN_VALUE) {
                mBundleSecondaryColor = ContextCompat.getColor(this,
                        AppContext.isESAWApp()
                                ? R.color.esaw_default_toolbar_fg
                                : R.color.sop_default_button_fg);
            }
        }

        // Looks up the string resources of the host application by its package name so library
        // definitions declared there are found; if that class can't be loaded, the SDK's own
        // R.string fields are used instead.
        Class<?> cls = null;
        try {
            cls = Class.forName(getPackageName() + ".R$string");
        } catch (Exception e) {
            SIGNificantLog.w(DEBUG_TAG, "Retrieving declared fields failed, due to: ", e);
        }
        Field[] fields;
        if ( cls != null ) {
            fields = cls.getFields();
        } else {
            fields = R.string.class.getFields();
        }

        // Special buttons get an empty label when their URL resource is empty or, for the change
        // log, when the app type doesn't offer it. With auto-detection off, only the listed
        // libraries minus the excluded ones are shown.
        Intent intent = new LibsBuilder()
                .withFields(fields)
                .withAboutVersionShown(true)
                .withAboutAppName(AppContext.getAppName())
                .withAboutIconShown(true)
                .withLicenseShown(true)
                .withAboutSpecial1(privacyPolicyUrlLink.isEmpty() ? "" :
                        AppContext.mResources.getString(R.string.about_activity_button_privacy_policy))
                .withAboutSpecial2(termsAndConditionsUrlLink.isEmpty() ? "" :
                        AppContext.mResources.getString(R.string.about_activity_button_terms_and_conditions))
                .withAboutSpecial3(
                    AppContext.isClientApp() || AppContext.isStandaloneApp() ?
                            AppContext.mResources.getString(R.string.changelog_full_title) :
                            "")
                .withAboutVersionString(AppContext.getAppVersionWithGitHash())
                .withAboutDescription(AppContext.mResources.getString(R.string.hint_message_about))
                .withSortEnabled(true)
                .withActivityTitle(AppContext.mResources.getString(R.string.hint_title_about_prefix))
                .withListener(mLibListener)
                .withAutoDetect(false)
                .withEdgeToEdge(false)
                .withLibsRecyclerViewListener(mLibsRecyclerViewListener)
                .withExcludedLibraries(alExcl.toArray(new String[0]))
                .withLibraries(al.toArray(new String[0]))
                .withLibraryComparator(new AboutLibraryComparator(al))
                .intent(this);
        // Must precede super.onCreate: the base activity reads its configuration from getIntent()
        // during creation, so a later swap would have no effect.
        setIntent(intent);
        super.onCreate(savedInstanceState);
        // Registered after base creation so the app-wide current activity points at a fully
        // created instance.
        AppContext.mCurrentActivity = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after base creation so the library's toolbar already exists. Example: for a client
        // app the stored colours are ignored and the action-bar and toolbar-title resources are
        // used instead.
        int bgColor = mBundlePrimaryColor;
        int fgColor = mBundleSecondaryColor;
        if ( !AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp() ) {
            bgColor = ContextCompat.getColor(this, R.color.actionbar_primary_color);
            fgColor = ContextCompat.getColor(this, R.color.toolbar_title_color);
        }
        // The navigation bar gets the background colour passed through darkerColor with factor
        // 0.8.
        getWindow().setNavigationBarColor(GeneralUtils.darkerColor(bgColor, 0.8f /* 80% */));

        Toolbar toolbar= (Toolbar) findViewById(com.mikepenz.aboutlibraries.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(bgColor);
            toolbar.setTitleTextColor(fgColor);

            // The back arrow is tinted with the title colour so it stays visible on the chosen
            // background.
            Drawable ic = toolbar.getNavigationIcon();
            if ( ic != null)
                ic.setColorFilter(fgColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the change-log handler release what it holds, since this screen can open the change
        // log through the third special button.
        ChangeLogHandler.onDestroy();
    }

    /**
     * Every library-item callback returns false, leaving those clicks to the library's own
     * handling; only the special header buttons are handled here.
     */
    private final LibsConfiguration.LibsListener mLibListener = new LibsConfiguration.LibsListener() {

        @Override
        public void onIconClicked(View v) {
        }

        @Override
        public boolean onIconLongClicked(View v) {
            return false;
        }

        @Override
        public boolean onLibraryAuthorClicked(View v, Library library) {
            return false;
        }

        @Override
        public boolean onLibraryAuthorLongClicked(View v, Library library) {
            return false;
        }

        @Override
        public boolean onLibraryBottomClicked(View v, Library library) {
            return false;
        }

        @Override
        public boolean onLibraryBottomLongClicked(View v, Library library) {
            return false;
        }

        @Override
        public boolean onLibraryContentClicked(View v, Library library) {
            return false;
        }

        @Override
        public boolean onLibraryContentLongClicked(View v, Library library) {
            return false;
        }

        @Override
        public boolean onExtraClicked(View v, Libs.SpecialButton specialButton) {
            // Each special button re-reads its URL and opens it in an external viewer only when it
            // isn't empty. The click is reported as consumed even when nothing opens.
            switch (specialButton) {
                case SPECIAL1:
                    String privacyPolicyUrlLink = AppContext.mResources.getString(R.string.privacy_policy_url_link);
                    if ( !privacyPolicyUrlLink.isEmpty() ) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(privacyPolicyUrlLink)));
                    }
                    return true;
                case SPECIAL2:
                    String termsAndConditionsUrlLink = AppContext.mResources.getString(R.string.terms_and_conditions_url_link);
                    if ( !termsAndConditionsUrlLink.isEmpty() ) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                termsAndConditionsUrlLink)));
                    }
                    return true;
                case SPECIAL3:
                    ChangeLogHandler.showChangeLog();
                    return true;
                default:
                    return false;
            }
        }
    };

    private final LibsConfiguration.LibsRecyclerViewListener mLibsRecyclerViewListener = new LibsConfiguration.LibsRecyclerViewListener() {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder) {
            try {
                // Raises the description line cap to 127 so long library descriptions aren't cut
                // short; any failure is logged and the item is shown unchanged.
                TextView tv = (TextView) holder.itemView.findViewById(com.mikepenz.aboutlibraries.R.id.libraryDescription);
                if (tv != null ) {
                    tv.setMaxLines(127);
                }
            } catch (Exception e) {
                SIGNificantLog.w(DEBUG_TAG, "failed to override properties (e.g. max lines) in \"libraries' about descriptions\":", e);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(HeaderItem.ViewHolder holder) {
            // The three header buttons get a shared background and a two-line cap. Text colour is
            // the primary colour when one was set in onCreate, otherwise the about-button colour
            // resource.
            Button btnAboutSpecial1 = (Button) holder.itemView.findViewById(R.id.aboutSpecial1);
            Button btnAboutSpecial2 = (Button) holder.itemView.findViewById(R.id.aboutSpecial2);
            Button btnAboutSpecial3 = (Button) holder.itemView.findViewById(R.id.aboutSpecial3);
            btnAboutSpecial1.setBackgroundResource(R.drawable.about_button_background);
            btnAboutSpecial1.setMaxLines(2);
            btnAboutSpecial2.setBackgroundResource(R.drawable.about_button_background);
            btnAboutSpecial2.setMaxLines(2);
            btnAboutSpecial3.setBackgroundResource(R.drawable.about_button_background);
            btnAboutSpecial3.setMaxLines(2);
            if ( AboutActivity.this.mBundlePrimaryColor != Integer.MIN_VALUE ) {
                btnAboutSpecial1.setTextColor(AboutActivity.this.mBundlePrimaryColor);
                btnAboutSpecial2.setTextColor(AboutActivity.this.mBundlePrimaryColor);
                btnAboutSpecial3.setTextColor(AboutActivity.this.mBundlePrimaryColor);
            } else {
                btnAboutSpecial1.setTextColor(ContextCompat.getColor(AppContext.mContext,
                        R.color.about_activity_button_text_color));
                btnAboutSpecial2.setTextColor(ContextCompat.getColor(AppContext.mContext,
                        R.color.about_activity_button_text_color));
                btnAboutSpecial3.setTextColor(ContextCompat.getColor(AppContext.mContext,
                        R.color.about_activity_button_text_color));
            }
        }
    };

    /**
     * Orders libraries so closed-source ones come first, and within the same openness by their
     * position in the included list.
     */
    private static class AboutLibraryComparator implements Serializable, Comparator {

        /** used as reference point for sorting */
        private ArrayList<String> mIncludedLibraries;

        private AboutLibraryComparator(final ArrayList<String> list) {
            // A null list becomes empty, so every library then counts as unlisted and compares
            // equal within its openness group.
            mIncludedLibraries = (list == null) ? new ArrayList<String>(0) : list;
        }

        @Override
        public int compare(Object ol, Object or) {
            return compareLibraries((Library) ol, (Library) or);
        }

        public int compareLibraries(final Library ol, final Library or) {
            if ( ol.isOpenSource() == or.isOpenSource() ) {
                Integer idx_ol = mIncludedLibraries.indexOf(ol.getDefinedName());
                int idx_or = mIncludedLibraries.indexOf(or.getDefinedName());

                // Unlisted names map to Integer.MAX_VALUE so they sort after all listed ones.
                // Example: with included list [a, b], a has index 0 and b index 1, so a comes
                // first; an unlisted c gets MAX_VALUE and follows b. Two unlisted names compare
                // equal.
                idx_ol = idx_ol < 0 ? Integer.MAX_VALUE : idx_ol;
                idx_or = idx_or < 0 ? Integer.MAX_VALUE : idx_or;

                return idx_ol.compareTo(idx_or);
            }
            // When openness differs, the open-source library sorts after the other one.
            return ol.isOpenSource() ? 1 : -1;
        }
    }
    /**
     * Order matters because the comparator sorts by index: the resource array comes first, then
     * app-type-specific entries, then the additional resource array. A duplicated name keeps only
     * its first position.
     */
    private ArrayList<String> getIncludedLibraries() {
        final ArrayList<String> al = new ArrayList<>();

        al.addAll(Arrays.asList(getResources().getStringArray(R.array.about_included_libraries)));

        // Extra third-party entries are listed only for the app types that bundle them.
        if ( AppContext.isStandaloneApp() ) {
            al.add("pdftron");
            al.add("pdftron_cropper");
            al.add("pdftron_floating_action_button");
        }

        if ( AppContext.isSignOnPhoneApp() ||
                AppContext.isClientApp() )
            al.add("zxing");

        if ( AppContext.isClientApp() ||
                AppContext.isStandaloneApp() ) {
            al.add("metadata_extractor");
            al.add("changelog");
            al.add("android_lockpattern");
            al.add("tidalwave");
            al.add("stickyheaderrecyclerview");
        }

        al.addAll(Arrays.asList(getResources().getStringArray(R.array.about_additionally_included_libraries)));

        return al;
    }

    /**
     * Concatenates the two excluded-library resource arrays; order has no effect here.
     */
    private ArrayList<String> getExcludedLibraries() {
        final ArrayList<String> alRes = new ArrayList<>();

        alRes.addAll(Arrays.asList(getResources().getStringArray(R.array.about_excluded_libraries)));
        alRes.addAll(Arrays.asList(getResources().getStringArray(R.array.about_additionally_excluded_libraries)));

        return alRes;
    }
}
