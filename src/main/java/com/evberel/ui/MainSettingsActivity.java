package com.evberel.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import androidx.core.app.NavUtils;
import android.view.MenuItem;

import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This settings screen is a single flat list on phones and older systems. On extra-large screens
 * from Honeycomb on, it shows headers with one fragment per section. The same pen and screen-size
 * pruning is done in both layouts.
 */
public class MainSettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	/**
	 * The {@link Preference.OnPreferenceChangeListener} shared by all bound
	 * preferences.
	 */
	private static PreferenceSummaryListener changeListener = new PreferenceSummaryListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar exists only from Honeycomb, and it can still return null when the theme has
		// no action bar, hence both checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Check if the android version is greater or equal to Honeycomb
			if (this.getActionBar() != null) {
				this.getActionBar().setDisplayHomeAsUpEnabled(true);
				this.getActionBar().setDisplayUseLogoEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// In two-pane mode this branch is skipped, and the fragments below build the same
		// sections.
		if (isSimplePreferenceTabletMode(this)) {
			// In the simplified UI, fragments are not used at all and we
			// instead use the older PreferenceActivity APIs.

			// Add 'general' preferences.
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_main_general);
			PreferenceCategory fakeHeader;

			// Add 'display' preferences.
			fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_title_displayPrefs);
			// Each category is added before its XML so it acts as the heading of the items that
			// follow. The order here is the order on screen.
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_main_display);

			// Add 'attachment' preferences.
			fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_title_attachmentPrefs);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_main_attachment);

			// Add 'signature' preferences.
			fakeHeader = new PreferenceCategory(this);
			// Only the signature heading gets a key, matching the key the signature fragment uses
			// to look up its group.
			fakeHeader.setKey(getString(R.string.pref_key_signaturePrefs));
			fakeHeader.setTitle(R.string.pref_title_signaturePrefs);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_main_signature);

			// Bind the summaries of these preferences to their values.
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigdata_folder)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_server_url)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_server_username)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_server_password)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_save_file_mode)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_send_file_mode)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_autosync_intervall)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_gfx_resolution)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_fotoSize)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_attachment_mode)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_rightlefthanded)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigfieldSize)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigthickness)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigcolor)));

			// custom settings
			Preference pref = findPreference(getString(R.string.pref_key_licensing));
			// The licensing entry opens the dialog built in onPreferenceClick, and its summary
			// shows the device id.
			pref.setOnPreferenceClickListener(this);
			pref.setSummary(String.valueOf(DeviceUuidFactory.getDeviceUuid()));

			// The non-short-circuit OR calls every detector. This block runs only when none of
			// them reports a pen device.
			if (!(PenDeviceDetector.isFlyer()|PenDeviceDetector.isGalaxyNote()|
					PenDeviceDetector.isThinkPad()|PenDeviceDetector.isFonepad())) {
				Preference penMode = findPreference(this.getResources()
						.getString(R.string.pref_key_usepenmode));
				if (penMode != null) {
					penMode.setEnabled(false);
					PreferenceScreen root = getPreferenceScreen();
					root.removePreference(penMode);

					Preference palmProtectionMode = findPreference(this.getResources()
							.getString(R.string.pref_key_usepalmprotection));
					// With pen mode removed, these two are enabled and detached from any
					// dependency so they stay usable on their own.
					if (palmProtectionMode != null) {
						palmProtectionMode.setEnabled(true);
						palmProtectionMode.setDependency(null);
					}

					Preference autodetection = findPreference(this.getResources()
							.getString(R.string.pref_key_useautopendetection));
					if (autodetection != null) {
						autodetection.setEnabled(true);
						autodetection.setDependency(null);
					}
				}

				// Handedness and field size are dropped only on devices without a pen whose
				// diagonal is at most MIN_STYLUSMODE_SCREENDIAGONAL.
				if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
					Preference rightlefthanded = findPreference(this
							.getResources().getString(
									R.string.pref_key_rightlefthanded));
					if (rightlefthanded != null) {
						rightlefthanded.setEnabled(false);
						PreferenceScreen root = getPreferenceScreen();
						root.removePreference(rightlefthanded);
					}
					Preference sigfidledsize = findPreference(this
							.getResources().getString(
									R.string.pref_key_sigfieldSize));
					if (sigfidledsize != null) {
						sigfidledsize.setEnabled(false);
						PreferenceScreen root = getPreferenceScreen();
						root.removePreference(sigfidledsize);
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The header fragments are this activity's own. */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(MainSettingsActivity.class.getName() + "$");
	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// Two panes are shown only when the screen is xlarge and simple mode is off, which in
		// effect adds the Honeycomb requirement.
		return isXLargeTablet(this) && !isSimplePreferenceTabletMode(this);
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if the device does not have an extra large screen or is running a
	 * pre-honeycomb version of Android. In these cases, we don't use two-pane
	 * tablet settings.
	 */
	private static boolean isSimplePreferenceTabletMode(Context context) {
		// Simple mode applies unless the system is Honeycomb or later and the screen is xlarge.
		// For example, an xlarge screen before Honeycomb still gets the flat list.
		return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& isXLargeTablet(context));
	}

	/**
	 * Determines if Android System runs on a device with extra large screen
	 * 
	 * @param context
	 *            the context of the Instance
	 * @return true if the screen layout size is at least xlarge
	 */
	private static boolean isXLargeTablet(Context context) {
		// SCREENLAYOUT_SIZE_XLARGE exists only from Gingerbread on, so older systems always count
		// as not xlarge. The masked size class is compared numerically, so an xlarge screen passes
		// and a large one does not.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				&& ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE));
	}

	/** {@inheritDoc} */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers are only used in the two-pane tablet mode
		if (!isSimplePreferenceTabletMode(this)) {
			// In simple mode target stays empty, so no header list is shown and the flat list from
			// onPostCreate is used.
			loadHeadersFromResource(R.xml.pref_main_headers, target);
		}
	}

	/**
	 * Register listener and parse the preferences for the corresponding
	 * preference.
	 * 
	 * @param preference
	 *            The preference that is requesting for the binding operation
	 */
	private static void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(changeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		changeListener.onPreferenceChange(
				preference,
				AppContext.mPreferences.getString(preference.getKey(), ""));
	}

	/**
	 * Parse and show the license information
	 * 
	 * @param preference
	 *            the clicked preference
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(
				AppContext.mContext.getString(
						R.string.pref_key_licensing))) {
			Map<String, ?> licensing = LicenseHandler.getLicensePreference()
					.getAll();
			// An empty license store shows no dialog at all.
			if (licensing.size() > 0) {
				Set<String> keys = licensing.keySet();
				CharSequence[] strings = new CharSequence[keys.size()];
				int i = 0;
				for (String key : keys) {
					// Each entry becomes one dialog row, with the key on the first line and the
					// value on the second. Row order follows the map's key set.
					strings[i] = key + "\n" + licensing.get(key);
					i++;
				}

				// Create Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(AppContext.mContext.getString(
						R.string.license_license));
				builder.setItems(strings, new LicenseItemClickListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		// Returning false leaves the click unconsumed, so the default preference click handling
		// still runs.
		return false;
	}

	/**
	 * This fragment shows signature preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SignaturePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_main_signature);

			// Bind the summaries of these preferences to their values.
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_rightlefthanded)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigfieldSize)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigthickness)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigcolor)));

			// Hide penMode Preferences when they are not available
			boolean penMode = PenDeviceDetector.isFlyer()|PenDeviceDetector.isGalaxyNote()|
					PenDeviceDetector.isThinkPad();
			// These are the same detectors as in the flat list. penMode is true if any of them
			// reports a pen device.
			penMode |= PenDeviceDetector.isFonepad();
			PreferenceGroup signatureRoot = (PreferenceGroup) this
					.findPreference(this.getResources().getString(
							R.string.pref_key_signaturePrefs));
			// Unlike the flat list, removal here goes through the signature group. It is skipped
			// when that group is not found, which leaves the item disabled but still visible.
			if (!penMode) {
				Preference penModePref = findPreference(this.getResources()
						.getString(R.string.pref_key_usepenmode));
				if (penModePref != null) {
					penModePref.setEnabled(false);
					if (signatureRoot != null) {
						signatureRoot.removePreference(penModePref);
					}

					Preference palmProtectionMode = findPreference(this.getResources()
							.getString(R.string.pref_key_usepalmprotection));
					if (palmProtectionMode != null) {
						palmProtectionMode.setEnabled(true);
						palmProtectionMode.setDependency(null);
					}

					Preference autodetection = findPreference(this.getResources()
							.getString(R.string.pref_key_useautopendetection));
					if (autodetection != null) {
						autodetection.setEnabled(true);
						autodetection.setDependency(null);
					}
				}

				if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
					Preference rightlefthanded = findPreference(this
							.getResources().getString(
									R.string.pref_key_rightlefthanded));
					if (rightlefthanded != null) {
						rightlefthanded.setEnabled(false);
						if (signatureRoot != null)
							signatureRoot.removePreference(rightlefthanded);
					}

					Preference sigfidledsize = findPreference(this
							.getResources().getString(
									R.string.pref_key_sigfieldSize));
					if (sigfidledsize != null) {
						sigfidledsize.setEnabled(false);
						if (signatureRoot != null)
							signatureRoot.removePreference(sigfidledsize);
					}
				}
			}
		}
	}

	/**
	 * This fragment shows attachment preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AttachmentPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_main_attachment);

			bindPreferenceSummary(findPreference(getString(R.string.pref_key_fotoSize)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_attachment_mode)));
		}
	}

	/**
	 * This fragment shows display preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DisplayPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_main_display);

			bindPreferenceSummary(findPreference(getString(R.string.pref_key_gfx_resolution)));
		}
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
			addPreferencesFromResource(R.xml.pref_main_general);

			// Bind the summaries of these preferences to their values.
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigdata_folder)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_server_url)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_server_username)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_server_password)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_save_file_mode)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_send_file_mode)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_autosync_intervall)));

			// custom settings
			Preference pref = findPreference(getString(R.string.pref_key_licensing));
			// The host activity must implement OnPreferenceClickListener. MainSettingsActivity
			// does, so the click ends in its onPreferenceClick.
			pref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this
					.getActivity());

			pref.setSummary(String.valueOf(DeviceUuidFactory.getDeviceUuid()));
		}
	}
}
