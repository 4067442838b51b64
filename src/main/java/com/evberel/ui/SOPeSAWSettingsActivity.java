/*
 * Builds the settings screen, with a top-level overview fragment and four nested preference
 * screens (general, security, signature and the overview itself). onCreate sets the toolbar
 * colors, records itself as the current activity, reads optional report text from the intent and
 * places the overview in the sidebar (multi-pane) or the main container. Static fields are shared
 * between the activity and its nested fragments: the toolbar title view, the report-sent flag and
 * the report text. Each nested fragment loads its XML through the AppContext.mPreferences data
 * store and sets the toolbar title in onResume.
 */
package com.evberel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.enums.AppSecurityMode;
import com.evberel.handler.IssueReportHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;

public class SOPeSAWSettingsActivity extends SettingsViewWithActionBar {
    public static final String DEBUG_TAG = "SOPeSAWSettingsActivity";


    public static final String BUNDLE_ADDITIONAL_REPORT_CONTENT = "BUNDLE_ADDITIONAL_REPORT_CONTENT";
    private static boolean issueReportSent = false;
    private static String additionalReportContent;

    private static boolean multiPane = false;
    private static TextView toolbarTitle = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because the base onCreate builds the toolbar and reads
        // these colors then; setting them later would leave the default header colors.
        setPrimaryAndSecondaryColor(R.color.esaw_default_toolbar_bg, R.color.esaw_default_toolbar_fg);

        super.onCreate(savedInstanceState);
        AppContext.mCurrentActivity = this;
        // Kept static so the nested fragments can retitle the toolbar in their onResume; they skip
        // this while it is null.
        toolbarTitle = findViewById(R.id.toolbar_title);

        // Reset first so text from an earlier launch is not reused when this intent has no extra.
        additionalReportContent = null;
        try {
            // getExtras() returns null when the intent has no extras; the resulting exception is
            // swallowed and the content stays null.
            additionalReportContent = getIntent().getExtras().getString(BUNDLE_ADDITIONAL_REPORT_CONTENT);
        } catch (Exception ex) {
        }

        // Stored statically so onBackPressed can decide whether to finish the activity.
        multiPane = onIsMultiPane();
        if (multiPane) {
            // In multi-pane the overview goes to the sidebar, where it builds a clickable list and
            // opens the chosen subscreen in settings_main; otherwise it fills settings_main
            // itself.
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_sidebar, new SOPeSAWSettingsFragment(multiPane)).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_main, new SOPeSAWSettingsFragment(multiPane)).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppContext.mCurrentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the issue report preference, so a report can be sent again after returning to
        // this screen, for example from the report intent.
        issueReportSent = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (multiPane) {
            // In multi-pane mode the activity is also finished after the default back handling.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's home/up button behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bind preference summary to value and e.g. username should be shown as summary instead not set
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // findPreference returns null when the key is not in the loaded XML, so a missing
        // preference is skipped.
        if (preference != null) {
            Preference.OnPreferenceChangeListener listener = sBindPreferenceSummaryToValueListener;

            preference.setOnPreferenceChangeListener(listener);

            // Password fields get the listener but no initial summary, so the stored password is
            // never shown. Other preferences show their stored string, or "" when none is stored.
            if (!(preference instanceof EditTextPreference) || !((EditTextPreference) preference).isPasswordField()) {
                // Trigger the listener immediately with the preference's current value.
                listener.onPreferenceChange(preference, AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // Non-string values are turned into text here, so a boolean change becomes "true" or
        // "false".
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not among the entry values, which clears the summary.
            // For example, stored "2" matching the third entry value shows the third entry label.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (!(preference instanceof EditTextPreference) || !((EditTextPreference) preference).isPasswordField()) {
            // For all other non-password preferences, set the summary to the value's simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the new value be saved.
        return true;
    };

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must come before loading the XML so every preference reads and writes through
            // AppContext.mPreferences.
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_esaw_general);

            Preference debugLogPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_debug_log));
            if (debugLogPreference != null) {
                debugLogPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Switches debug logging on or off at once, without waiting for a restart.
                    SIGNificantLog.sEnableDebugLog = (boolean) newValue;
                    return true;
                });
            }

            Preference issueReportPreference = findPreference(getString(R.string.pref_key_signonphone_issue_report));
            if (issueReportPreference != null) {
                issueReportPreference.setOnPreferenceClickListener((preference) -> {
                    // Repeated clicks send no further report intent until the activity's next
                    // onResume clears the flag.
                    if (!issueReportSent) {
                        issueReportSent = true;

                        if (additionalReportContent != null) {
                            // The open workstep URL is written to the log just before the report
                            // intent is sent.
                            SIGNificantLog.i("Significant",  "Currently opened workstep URL: " + additionalReportContent);
                        }
                        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
                    }

                    return true;
                });
            }

            Preference qrCodeScannerPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_esaw_key_enable_qrcode_scanner));
            if (qrCodeScannerPreference != null) {
                qrCodeScannerPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Writes the new value under the same key directly; returning true also lets
                    // the preference store it.
                    AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner), (boolean) newValue);
                    return true;
                });
            }

            // Without the CAMERA permission declared in the manifest, the QR code scanner option
            // is removed from the screen.
            if(!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.CAMERA")) {
                getPreferenceScreen().removePreference(qrCodeScannerPreference);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (toolbarTitle != null) {
                toolbarTitle.setText(R.string.pref_title_mainPrefs);
            }
        }
    }

    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_security);

            PreferenceGroup pg = getPreferenceScreen();
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_signonphone_server_username)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_signonphone_server_password)));

            com.evberel.preference.ListPreference securityPreference = (com.evberel.preference.ListPreference) pg.findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));
            if (securityPreference != null) {
                // Entry values are the numeric mode values as strings, in the order None,
                // SecuringThumbnail, SecuringScreenshot, so entry labels are matched to modes by
                // index.
                String[] securityModes = {String.valueOf(AppSecurityMode.None.getValue()), String.valueOf(AppSecurityMode.SecuringThumbnail.getValue()), String.valueOf(AppSecurityMode.SecuringScreenshot.getValue())};

                securityPreference.setEntryValues(securityModes);            // array with keys
                // The mode is shown only when the preference reports itself as used and the app's
                // Application class is SIGNificantApplication; in every other case it is removed.
                if (securityPreference.isPreferenceUsed()) {
                    if (!SIGNificantApplication.class.getName().equals(AppContext.mContext.getApplicationInfo().className)) {
                        pg.removePreference(securityPreference);
                    } else {
                        // Binding makes the summary show the label of the stored mode.
                        bindPreferenceSummary(securityPreference);
                    }
                } else {
                    pg.removePreference(securityPreference);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (toolbarTitle != null) {
                toolbarTitle.setText(R.string.signonphone_pref_title_security);
            }
        }
    }

    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_signature);
            // These summaries show the stored language, color and thickness; list preferences show
            // the entry label rather than the raw value.
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigcolor)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigthickness)));

            configurePenSettings();
        }

        /**
         * Runs only on devices without a pen. It removes the pen mode option and lets palm
         * protection and automatic pen detection be used on their own. The screen-size check is
         * nested inside the no-pen case, so devices with a pen keep every option.
         */
        private void configurePenSettings() {
            final PreferenceGroup pg = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_key_signaturePrefs));
            if (!PenDeviceDetector.isDeviceWithPen()) {
                Preference usePenModePref = findPreference(getString(R.string.pref_key_usepenmode));
                if (usePenModePref != null) {
                    usePenModePref.setEnabled(false);

                    // if user has no pen device palm protection has to be available
                    if (pg != null) {
                        pg.removePreference(usePenModePref);
                    }

                    Preference usePalmProtectionPref = findPreference(getString(R.string.pref_key_usepalmprotection));
                    if (usePalmProtectionPref != null) {
                        usePalmProtectionPref.setEnabled(true);
                        // Clearing the dependency keeps this option from being enabled or disabled
                        // by another preference once pen mode is gone.
                        usePalmProtectionPref.setDependency(null);
                    }
                    Preference useAutoPenDetectionPref = findPreference(getString(R.string.pref_key_useautopendetection));
                    if (useAutoPenDetectionPref != null) {
                        useAutoPenDetectionPref.setEnabled(true);
                        useAutoPenDetectionPref.setDependency(null);
                    }
                }

                // on small screens remove the right/left handed selection
                if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    Preference rightLeftHandedPref = findPreference(getString(R.string.pref_key_rightlefthanded));
                    if (rightLeftHandedPref != null) {
                        rightLeftHandedPref.setEnabled(false);

                        if (pg != null) {
                            pg.removePreference(rightLeftHandedPref);
                        }
                    }
                    // if device is small no signature field size selection is shown
                    Preference sigFieldSize = findPreference(getString(R.string.pref_key_sigfieldSize));
                    if (sigFieldSize != null) {
                        sigFieldSize.setEnabled(false);

                        if (pg != null) {
                            pg.removePreference(sigFieldSize);
                        }
                    }
                }

                // Logged on every device without a pen, even if no preference was found to remove.
                SIGNificantLog.d(DEBUG_TAG, "SOPeSAWSettingsActivity setupPenSettings, pen preferences removed!");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (toolbarTitle != null) {
                toolbarTitle.setText(R.string.pref_title_signaturePrefs);
            }
        }
    }

    public static class SOPeSAWSettingsFragment extends TabletSettingsOverviewFragment {

        /**
         * Recreation by the system needs this public no-argument constructor. An instance made
         * this way reads the sidebar flag back from its restored arguments.
         */
        public SOPeSAWSettingsFragment() {

        }

        /**
         * Used by the activity. The flag is stored in the arguments, so an instance the system
         * recreates keeps it.
         */
        protected SOPeSAWSettingsFragment(boolean sidebarEnabled) {
            super(sidebarEnabled);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

            // Unlike the other screens this uses rootKey, so the screen can start at a nested
            // preference screen.
            setPreferencesFromResource(R.xml.pref_esaw_settings_main, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (toolbarTitle != null) {
                toolbarTitle.setText(R.string.title_activity_main_settings);
            }
        }
    }
}
