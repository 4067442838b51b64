/*
 * Shows the SignOnPhone settings screens: the activity places an overview fragment in the sidebar
 * or main container depending on whether it runs two-pane, and the nested fragments each load a
 * preference XML whose values are read and written through AppContext.mPreferences. They share
 * static state: titleView is retitled by each fragment's onResume, issueReportSent limits issue
 * reports per visit, and sResetUI, set by the reset dialog, makes onResume finish the activity.
 * The service provider fragment also binds the accessory service between onStart and onStop and
 * enables or disables its switch from attach and detach callbacks.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.enums.AppSecurityMode;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.preference.SwitchPreference;
import com.evberel.signature_sdk.R;

public class SOPSettingsActivity extends SettingsViewWithActionBar {
    /**
     * Static so the nested static fragments can reach it; it is assigned in onCreate, and each
     * fragment's onResume writes its own title into it only when it is non-null.
     */
    private static TextView titleView;
    /**
     * Written in onCreate from onIsMultiPane(), then passed to the overview fragment and read by
     * onBackPressed.
     */
    private static boolean multiPane;
    /**
     * Set by the issue report click so repeated taps send only one report; onResume clears it, so
     * a new report can be sent after the activity comes back to the front.
     */
    private static boolean issueReportSent;
    /**
     * Once true, every later onResume of this activity finishes it; the reset dialog in
     * ServiceProviderPreferenceFragment sets it.
     */
    public static boolean sResetUI;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        // Assumes a non-null value; bindPreferenceSummary passes the stored string with "" as the
        // fallback, so that path never passes null.
        String stringValue = value.toString();

        // The instanceof check uses the project's ListPreference and the cast is to the androidx
        // base class. The stored value is mapped to its display entry by position: for example,
        // value "1" found at index 1 gives entries[1] as the summary, while an unknown value gives
        // index -1 and a null summary.
        if (preference instanceof ListPreference)
		{
			androidx.preference.ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }
        else if (!(preference instanceof EditTextPreference)
                || !((EditTextPreference) preference).isPasswordField())
		{
            // For all other preferences except password fields, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the preference keep the new value; this listener only updates the
        // summary.
        return true;
    };

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the colors are already in place while the base class's
        // onCreate runs.
        setPrimaryAndSecondaryColor(R.color.sop_default_button_bg, R.color.sop_default_button_fg);
        super.onCreate(savedInstanceState);
        // The reset dialog uses this reference both as the dialog's context and as the activity it
        // finishes.
        AppContext.mCurrentActivity = this;

        //customize own Title Textview in ActionBar
        this.titleView = (TextView) this.findViewById(R.id.toolbar_title);

        // In two-pane mode the overview goes into the sidebar container, otherwise into the main
        // container; the fragment receives the same flag.
        multiPane = onIsMultiPane();
        if (multiPane) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_sidebar, new SOPSettingsActivity.SOPSettingsFragment(multiPane)).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_main, new SOPSettingsActivity.SOPSettingsFragment(multiPane)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here lets one issue report be sent per visit to the screen.
        issueReportSent = false;

        // finish the activity when a reset of the UI was requested
        if (sResetUI)
        {
            // Any return to this activity after a reset closes it as well.
            finish();
        }
    }

    public void onBackPressed(){
        // The normal back handling runs first; in two-pane mode the activity is then finished too,
        // so back closes the whole settings screen.
        super.onBackPressed();

        // on a 2 pane Tablet UI finish the activity when the user pressed back.
        if(multiPane)
            finish();
    }

    public static void resetToDefaultSettings() {
        // Writes all listed keys in one putMany call, each taking its default from resources,
        // except the mapping version, which is set to the literal "-1". Keys not listed here keep
        // their current values.
        AppContext.mPreferences
                .putMany(new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_use_ntlm_authentication), AppContext.mResources.getBoolean(R.bool.pref_default_use_ntlm_authentication)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), AppContext.mResources.getString(R.string.pref_default_signonphone_server_username)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_server_password), AppContext.mResources.getString(R.string.pref_default_signonphone_server_password)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_mapping_version), "-1"),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_ask_for_service_provider_at_start)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_enable_debug_log), AppContext.mResources.getBoolean(R.bool.pref_default_enable_debug_log)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_usepenmode), AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_usepalmprotection), AppContext.mResources.getBoolean(R.bool.pref_default_usepalmprotection)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_useautopendetection), AppContext.mResources.getBoolean(R.bool.pref_default_useautopendetection)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_sigcolor), AppContext.mResources.getString(R.string.pref_default_sigcolor)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_sigthickness), AppContext.mResources.getString(R.string.pref_default_sigthickness)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_rightlefthanded), AppContext.mResources.getString(R.string.pref_default_rightlefthanded)),
                        new Pair<String, Object>(AppContext.mResources.getString(R.string.pref_key_leftrightlanguage), AppContext.mResources.getString(R.string.pref_default_leftrightlanguage)));
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    private static void bindPreferenceSummary(Preference preference) {
        // findPreference returns null when a key is absent from the loaded XML, so callers can
        // pass its result directly.
        if (preference != null)
        {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(summaryUpdater);

            // Trigger the listener immediately with the preference's
            // current value. Passwords are not shown in summaries.
            if (!(preference instanceof EditTextPreference)
                    || !((EditTextPreference) preference).isPasswordField())
            {
                // Fills the summary at once from the stored string, with "" when nothing is
                // stored; password fields are skipped and get no summary.
                summaryUpdater.onPreferenceChange(
                        preference,
                        AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so in two-pane mode it also finishes
        // the activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SOPSettingsFragment extends TabletSettingsOverviewFragment {
        /**
         * Public no-argument constructor so the framework can recreate the fragment. In that case
         * the base class reads the two-pane flag back from the restored arguments.
         */
        public SOPSettingsFragment() {
        }

        /**
         * Hands the two-pane flag to the base overview fragment; the no-argument constructor above
         * serves recreation by the framework.
         */
        protected SOPSettingsFragment(boolean twoPane) {
            super(twoPane);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The data store must be set before the XML is inflated, so the preferences read and
            // write AppContext.mPreferences instead of default shared preferences; every fragment
            // here does the same.
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            setPreferencesFromResource(R.xml.pref_signonphone_settings_main, rootKey);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            //set Title if we haven't reattach existing fragments
            if(titleView != null) {
                // Restores the overview title when the user comes back from a sub-screen that had
                // set its own title.
                titleView.setText(R.string.title_activity_main_settings);
            }
        }
    }

    public static class ServiceProviderPreferenceFragment extends PreferenceFragmentCompat implements IAccessorySetupListener {
        /**
         * Kept so the attach and detach callbacks can enable or disable it later; it stays null
         * when the XML has no such key.
         */
        private SwitchPreference accessorySwitch;
        /**
         * Non-null only while bound; bindAccessoryService and unbindAccessoryService use it to
         * avoid binding twice or unbinding when not bound.
         */
        private AccessoryServiceConnection serviceConnection;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_customers);

            bindPreferenceSummary(findPreference(getString(R.string.pref_key_signonphone_custom_url)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_signonphone_custom_name)));

            Preference resetPreferences = findPreference(getString(R.string.pref_key_signonphone_reset));
            if (resetPreferences != null) {
                // Confirming the dialog does not change any stored setting here: it only sets
                // sResetUI and finishes the activity in AppContext.mCurrentActivity, and onResume
                // then finishes this activity too.
                resetPreferences.setOnPreferenceClickListener(preference -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
                    builder.setTitle(AppContext.mResources.getString(R.string.signonphone_dialog_title_information));
                    builder.setMessage(AppContext.mResources.getString(R.string.signonphone_dialog_text_doyoureallywantoreset));
                    builder.setNegativeButton(R.string.cancelText, null);
                    builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            sResetUI = true;
                            // finishing this activity is fine, but we also want to finish the other
                            // one on the left side e.g. when we are on a two pane UI on a tablet.
                            AppContext.mCurrentActivity.finish();
                        }
                    });
                    AlertDialog di = builder.create();
                    di.show();
                    return true;
                });
            }

            accessorySwitch = (SwitchPreference) findPreference(getString(R.string.pref_key_enable_accessorysigning));
            if (accessorySwitch != null) {
                // Devices without USB accessory support lose the switch entirely; otherwise it is
                // enabled only while no accessory is attached.
                if (AccessoryService.supportsUSBAccessory(AppContext.mContext) == false) {
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    preferenceScreen.removePreference(accessorySwitch);
                }
                else {
                    accessorySwitch.setEnabled(!AccessoryService.isAccessoryAttached(AppContext.mContext));
                    accessorySwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                        // Turning on starts the service and then binds. From Android O the
                        // foreground start happens only if the notification channel is runnable,
                        // otherwise no start call is made, but the bind is still attempted.
                        // Turning off unbinds before stopping the service.
                        if ((Boolean) newValue == true) {
                            Intent intent = new Intent(getContext(), AccessoryService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                boolean isRunnable = NotificationHandler.sharedInstance().isNotificationChannelRunnable();
                                if(isRunnable) {
                                    AppContext.mContext.startForegroundService(intent);
                                }
                            } else {
                                AppContext.mContext.startService(intent);
                            }
                            bindAccessoryService();
                        } else {
                            unbindAccessoryService();
                            Intent intent = new Intent(AppContext.mContext, AccessoryService.class);
                            AppContext.mContext.stopService(intent);
                        }

                        return true;
                    });
                }
            }

            CheckBoxPreference enableDebugLog = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_debug_log));
            if (enableDebugLog != null) {
                enableDebugLog.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Takes effect at once, without waiting for the stored value to be read again.
                    SIGNificantLog.sEnableDebugLog = (Boolean) newValue;
                    return true;
                });
            }

            Preference issueReport = findPreference(getString(R.string.pref_key_signonphone_issue_report));
            if (issueReport != null) {
                issueReport.setOnPreferenceClickListener(preference -> {

                    // Only the first tap after a resume sends a report; issueReportSent stays true
                    // until the activity's next onResume.
                    if (!issueReportSent) {
                        issueReportSent = true;
                        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
                    }
                    return true;
                });
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Paired with the unbind in onStop, so the fragment stays bound only while it is
            // started.
            bindAccessoryService();
        }

        private void bindAccessoryService() {
            if (AppContext.mContext == null) {
                return;
            }

            // Binds only when accessory signing is supported and enabled and no connection exists
            // yet; the fragment registers as listener first, so attach and detach events reach it
            // once bound.
            if (AccessoryService.supportsUSBAccessoryAndIsItEnabled(AppContext.mContext) && serviceConnection == null) {
                serviceConnection = new AccessoryServiceConnection();
                serviceConnection.addAccessorySetupListener(this);
                Intent intent = new Intent(getContext(), AccessoryService.class);
                AppContext.mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            //set Title if we haven't reattach existing fragments
            if(titleView != null)
                titleView.setText(R.string.signonphone_pref_title_service_provider);
        }

        @Override
        public void onStop() {
            super.onStop();
            unbindAccessoryService();
        }

        private void unbindAccessoryService() {
            if (AppContext.mContext == null) {
                return;
            }

            if (serviceConnection != null) {
                // Unbinds, removes this listener, and clears the field, so the next onStart or
                // switch-on can bind again.
                AppContext.mContext.unbindService(serviceConnection);
                serviceConnection.removeAccessorySetupListener(this);
                serviceConnection = null;
            }
        }

        /**
         * Permission events are not used by this screen.
         */
        @Override
        public void onAccessoryPermissionGranted(UsbAccessory accessory, boolean shouldStartViewerActivity) {

        }

        @Override
        public void onAccessoryAttached(UsbAccessory accessory, boolean shouldOpenViewerActivity)
        {
            if (accessorySwitch != null) {
                // While an accessory is attached the switch cannot be changed; onAccessoryDetached
                // below enables it again.
                accessorySwitch.setEnabled(false);
            }

        }

        @Override
        public void onAccessoryDetached(UsbAccessory accessory) {
            if (accessorySwitch != null) {
                accessorySwitch.setEnabled(true);
            }
        }
    }

    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_signature);

            bindPreferenceSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigcolor)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigthickness)));

            // Runs after the XML is loaded, because it removes or changes preferences that the
            // resource has created.
            updatePenSettings();
        }

        private void updatePenSettings() {
            PreferenceGroup signaturePrefs = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_key_signaturePrefs));
            // On a pen device where finger signing is allowed by default, every preference is left
            // as loaded. In all other cases the pen and screen size checks below run.
            if (PenDeviceDetector.isDeviceWithPen() && AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                return;
            }

            Preference enablePen = findPreference(getString(R.string.pref_key_usepenmode));

            if (enablePen != null) {
                // The pen mode entry is hidden only when ask-pen-as-default is set. penDeleted is
                // called in either case, as long as the pen preference exists.
                if (PenDeviceDetector.isAskPenAsDefaultSet()) {
                    enablePen.setEnabled(false);
                    if (signaturePrefs != null)
                    {
                        signaturePrefs.removePreference(enablePen);
                    }
                }

                PenDeviceDetector.penDeleted();

                Preference palmProtection = findPreference(getString(R.string.pref_key_usepalmprotection));
                if (palmProtection != null) {
                    // Clearing the dependency keeps palm protection and auto pen detection usable
                    // once the pen mode entry they may depend on is gone or no longer drives them.
                    palmProtection.setEnabled(true);
                    palmProtection.setDependency(null);
                }

                Preference autoPenDetection = findPreference(getString(R.string.pref_key_useautopendetection));
                if (autoPenDetection != null) {
                    autoPenDetection.setEnabled(true);
                    autoPenDetection.setDependency(null);
                }
            }

            double screenDiagonal = Calculate.CalcScreenDiagonal(getResources());
            double minScreenDiagonal = FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL;
            // On screens whose diagonal is at or below the stylus mode minimum, the handedness and
            // signature field size entries are disabled and removed from the group.
            if (screenDiagonal <= minScreenDiagonal) {
                Preference sigFieldSize = findPreference(getString(R.string.pref_key_rightlefthanded));
                if (sigFieldSize != null) {
                    sigFieldSize.setEnabled(false);
                    if (signaturePrefs != null) {
                        signaturePrefs.removePreference(sigFieldSize);
                    }
                }

                sigFieldSize = findPreference(getString(R.string.pref_key_sigfieldSize));
                if (sigFieldSize != null) {
                    sigFieldSize.setEnabled(false);
                    if (signaturePrefs != null) {
                        signaturePrefs.removePreference(sigFieldSize);
                    }
                }
            }

            // Logged on every path that gets past the early return, even when no preference was
            // removed.
            SIGNificantLog.d("SignOnPhoneOnline", "MainSettingsActivity setupPenSettings, pen preferences removed!");
        }

        @Override
        public void onResume()
        {
            super.onResume();
            //set Title if we haven't reattach existing fragments
            if(titleView != null)
                titleView.setText(R.string.pref_title_signaturePrefs);
        }
    }

    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_security);

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_signonphone_server_username)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_key_signonphone_server_password)));

            // The lookup goes through the preference screen by key; a null result leaves the
            // screen unchanged.
            ListPreference appSecurityModePref = (ListPreference) preferenceScreen.findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));
            if (appSecurityModePref != null) {

                // Entry values are set in code, in the order None, SecuringThumbnail,
                // SecuringScreenshot. The summary lookup pairs them by position with the entries
                // from the resource, so both lists must stay in the same order.
                appSecurityModePref.setEntryValues(new String[]{
                        String.valueOf(AppSecurityMode.None.getValue()),
                        String.valueOf(AppSecurityMode.SecuringThumbnail.getValue()),
                        String.valueOf(AppSecurityMode.SecuringScreenshot.getValue())});

                // The mode is offered only when the preference is marked as used and the
                // application class is SIGNificantApplication; in every other case it is removed
                // from the screen.
                if (appSecurityModePref.isPreferenceUsed()) {
                    if (!SIGNificantApplication.class.getName().equals(AppContext.mContext.getApplicationInfo().className))
                        preferenceScreen.removePreference(appSecurityModePref);
                    else
                        bindPreferenceSummary(appSecurityModePref);
                } else {
                    preferenceScreen.removePreference(appSecurityModePref);
                }
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            //set Title if we haven't reattach existing fragments
            if(titleView != null)
                titleView.setText(R.string.signonphone_pref_title_security);
        }
    }
}
