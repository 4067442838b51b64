/*
 * Hosts the enrollment settings: an overview fragment goes into the sidebar container in
 * multi-pane layout, or into the main container otherwise. Static fragments build the general and
 * signature preference pages. They read and write through AppContext.mPreferences and show each
 * value as its summary through one shared change listener. onCreate sets the static multiPane flag
 * and toolbar title view, which back handling and each fragment's onResume then read, so they
 * depend on onCreate having run. On devices without a pen, pen-only options are removed and the
 * options that depended on them are freed.
 */
package com.evberel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evberel.enums.AppSecurityMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;

public class EnrollSettingsActivity
	extends SettingsViewWithActionBar
{
	/**
	 * Static so that the static nested fragments can reach this state. It holds whatever the most
	 * recently created instance stored.
	 */
	private static boolean multiPane;
	private static TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setPrimaryAndSecondaryColor(R.color.enroll_default_primary_color,
		                            R.color.enroll_default_secondary_color);

		super.onCreate(savedInstanceState);

		// Set again in onStart, so the shared reference points here again when the activity
		// returns to the front.
		AppContext.mCurrentActivity = this;

		titleView = findViewById(R.id.toolbar_title);

		multiPane = onIsMultiPane();

		if (multiPane)
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			EnrollSettingsFragment fragment = new EnrollSettingsFragment(EnrollSettingsActivity.multiPane);
			ft.replace(R.id.settings_sidebar, fragment);
			ft.commit();
		}
		else
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			EnrollSettingsFragment fragment = new EnrollSettingsFragment(EnrollSettingsActivity.multiPane);
			ft.replace(R.id.settings_main, fragment);
			ft.commit();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		AppContext.mCurrentActivity = this;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// In multi-pane layout the activity is also finished after the default back handling, so
		// back leaves the whole settings screen.
		if (EnrollSettingsActivity.multiPane)
		{
			finish();
		}
	}

	/**
	 * Shared by every bound preference. Returning true lets each change be stored.
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, value) -> {
		String stringValue = value.toString();

		if (preference instanceof ListPreference)
		{
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = null;
			listPreference = (ListPreference)preference;
			// If the value is not among the entry values, index is -1 and the summary is cleared
			// to null.
			int index = listPreference.findIndexOfValue(stringValue);

			// Set the summary to reflect the new value.
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		}
		else if (!((preference instanceof EditTextPreference) && (((EditTextPreference)preference).isPasswordField())))
		{
			// For all other preferences except password fields, set the summary to the value's
			// simple string representation.
			preference.setSummary(stringValue);
		}

		return true;
	};

	/**
	 * Null is ignored, because the caller passes findPreference results that may be missing.
	 * Password fields get the listener but no initial summary, so their stored value is never
	 * shown.
	 */
	private static void bindPreference(Preference preference)
	{
		if (preference == null)
		{
			return;
		}

		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		if ((preference instanceof EditTextPreference) && (((EditTextPreference)preference).isPasswordField()))
		{
			return;
		}

		// Trigger the listener immediately with the preference's
		// current value.
		preferenceChangeListener.onPreferenceChange(preference,
		                                            AppContext.mPreferences.getString(preference.getKey(), ""));
	}

	static
	public class GeneralPreferenceFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// The data store is set before the XML is added, so these preferences load and save
			// through AppContext.mPreferences.
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_enroll_verify_general);
			PreferenceScreen preferenceScreen = getPreferenceScreen();

			Preference preference = findPreference(getString(R.string.pref_key_bioserver_url));
			bindPreference(preference);
			preference = findPreference(getString(R.string.pref_key_bioserver_username));
			bindPreference(preference);
			preference = findPreference(getString(R.string.pref_key_bioserver_password));
			bindPreference(preference);

			preference = preferenceScreen.findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));

			if (preference != null)
			{
				com.evberel.preference.ListPreference prefAppSecurityMode = (com.evberel.preference.ListPreference) preference;
				// Entry values follow the enum order None, SecuringThumbnail, SecuringScreenshot,
				// so the stored string is that mode's numeric value.
				prefAppSecurityMode.setEntryValues(new String[]{
				  String.valueOf(AppSecurityMode.None.getValue()),
				  String.valueOf(AppSecurityMode.SecuringThumbnail.getValue()),
				  String.valueOf(AppSecurityMode.SecuringScreenshot.getValue())});

				// The security-mode option stays only if it is marked as used and the running
				// Application class is SIGNificantApplication; in every other case it is removed
				// from the screen.
				if (prefAppSecurityMode.isPreferenceUsed())
				{
					if (SIGNificantApplication.class.getName().equals(AppContext.mContext.getApplicationInfo().className))
					{
						bindPreference(prefAppSecurityMode);
					}
					else
					{
						preferenceScreen.removePreference(preference);
					}
				}
				else
				{
					preferenceScreen.removePreference(preference);
				}
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();

			if (EnrollSettingsActivity.titleView != null)
			{
				EnrollSettingsActivity.titleView.setText(R.string.pref_title_mainPrefs);
			}
		}
	}

	static
	public class SignaturePreferenceFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_enroll_verify_signature);

			Preference preference = findPreference(getString(R.string.pref_key_numberOfRequiredSignatures));
			bindPreference(preference);
			preference = findPreference(getString(R.string.pref_key_leftrightlanguage));
			bindPreference(preference);
			preference = findPreference(getString(R.string.pref_key_sigcolor));
			bindPreference(preference);
			preference = findPreference(getString(R.string.pref_key_sigthickness));
			bindPreference(preference);

			this.setupPenPreferences();

			// This checkbox is not bound. Its listener turns debug logging on or off at once,
			// without waiting for the app to read the stored value.
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(AppContext.mResources.getString(R.string.pref_key_enable_debug_log));

			if (checkBoxPreference != null)
			{
				checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						SIGNificantLog.sEnableDebugLog = (Boolean)newValue;

						return true;
					}
				});
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();

			if (EnrollSettingsActivity.titleView != null)
			{
				EnrollSettingsActivity.titleView.setText(R.string.pref_title_signaturePrefs);
			}
		}

		/**
		 * Runs only for devices without a pen. Every option is looked up by key and may be
		 * missing. Removal needs the signature group; without it, an option is only disabled.
		 */
		private void setupPenPreferences()
		{
			// get list of pen settings
			PreferenceGroup penSettingsList = findPreference(this.getResources().getString(R.string.pref_key_signaturePrefs));

			if (!PenDeviceDetector.isDeviceWithPen())
			{
				Preference pref = findPreference(getString(R.string.pref_key_usepenmode));

				if (pref != null)
				{
					pref.setEnabled(false);

					if (penSettingsList != null)
					{
						penSettingsList.removePreference(pref);
					}

					// Palm protection and auto pen detection are enabled and their dependency is
					// cleared. Otherwise they would still follow the removed pen-mode option.
					// These are reached only when the pen-mode option was found.
					pref = findPreference(getString(R.string.pref_key_usepalmprotection));

					if (pref != null)
					{
						pref.setEnabled(true);
						pref.setDependency(null);
					}

					pref = findPreference(getString(R.string.pref_key_useautopendetection));

					if (pref != null)
					{
						pref.setEnabled(true);
						pref.setDependency(null); // do not depend on pen mode anymore
					}
				}

				// Screens whose diagonal is at or below the stylus-mode minimum also lose the
				// handedness and signature-field-size options.
				double diagonalInInches = Calculate.CalcScreenDiagonal(this.getResources());

				if (diagonalInInches <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
				{
					// If the minimal stylus screen size is not exceeded, hide the left/right handed stylus preference
					pref = findPreference(getString(R.string.pref_key_rightlefthanded));

					if (pref != null)
					{
						pref.setEnabled(false);

						if (penSettingsList != null)
						{
							penSettingsList.removePreference(pref);
						}
					}

					pref = findPreference(getString(R.string.pref_key_sigfieldSize));

					if (pref != null)
					{
						pref.setEnabled(false);

						if (penSettingsList != null)
						{
							penSettingsList.removePreference(pref);
						}
					}
				}

				SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "MainSettingsActivity setupPenSettings, pen preferences removed!");
			}
		}

	}

	static
	public class EnrollSettingsFragment
		extends TabletSettingsOverviewFragment
	{
		/**
		 * A public no-argument constructor lets the fragment framework recreate this fragment.
		 */
		public EnrollSettingsFragment()
		{
			super();
		}

		/**
		 * The activity passes its multi-pane flag as the tablet-device value.
		 */
		protected EnrollSettingsFragment(boolean isTabletDevice)
		{
			super(isTabletDevice);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			// rootKey is passed through, so the framework can open a nested screen of this XML as
			// its own page.
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			setPreferencesFromResource(R.xml.pref_enroll_settings_main, rootKey);
		}

		@Override
		public void onResume()
		{
			super.onResume();

			if (EnrollSettingsActivity.titleView != null)
			{
				EnrollSettingsActivity.titleView.setText(R.string.title_activity_main_settings);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's home button goes through onBackPressed, so in multi-pane layout it also
		// finishes the activity.
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
