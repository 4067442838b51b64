/*
 * Builds the enrollment and verification settings, choosing between one flat list and a
 * header-and-fragment layout. The same test, a pre-Honeycomb device or a screen size below large,
 * is computed in onPostCreate, onIsMultiPane and onBuildHeaders, so all three agree on the mode.
 * In single-pane mode onPostCreate loads both preference XML files itself; in multi-pane mode
 * headers are loaded and each fragment loads one file. Both paths bind summaries through the
 * shared listener. On devices matched by none of the PenDeviceDetector checks, both paths remove
 * the pen-mode entry, and at small screen diagonals they also remove the handedness and field-size
 * entries.
 */
package com.evberel.ui;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.signature_sdk.R;

import java.util.List;

public class EnrollmentSettingsActivity extends PreferenceActivity {
	// Custom OnPreferenceChangeListener to automatically update the preference
	// summary with the new value.
	private static PreferenceSummaryListener2 preferenceChangeListener = new PreferenceSummaryListener2();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Up navigation in the action bar is only turned on from Ice Cream Sandwich upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button is routed to onBackPressed, so up behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Single pane when the API is below Honeycomb or the size bits of screenLayout are below
		// large; for example a normal screen (size 2) is below large (3), so the list is built
		// here.
		boolean isSingleFragmentPane = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (isSingleFragmentPane) {
			addPreferencesFromResource(R.xml.pref_enroll_verify_general);
			
			// signature category
			PreferenceCategory signatureCategory = new PreferenceCategory(this);
			signatureCategory.setTitle(R.string.pref_header_signature);
			getPreferenceScreen().addPreference(signatureCategory);
			addPreferencesFromResource(R.xml.pref_enroll_verify_signature);
			
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_bioserver_url)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigcolor)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigthickness)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_bioserver_username)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_bioserver_password)));
			
			// The non-short-circuit | calls every detector, but the outcome equals a plain logical
			// or.
			if (PenDeviceDetector.isFlyer()
					| PenDeviceDetector.isGalaxyNote()
					| PenDeviceDetector.isThinkPad()
					| PenDeviceDetector.isFonepad()) {
				// pen device: keep prefs
			} else {
				// remove pen mode
				// activate pen options
				// check screen size and eventually hide some options
				PreferenceGroup grp = (PreferenceGroup) findPreference(this.getResources()
						.getString(R.string.pref_key_signaturePrefs));
				// When the signature group key is not found, removals are done on the whole
				// preference screen instead.
				if (grp == null)
					grp = getPreferenceScreen();
				Preference pref = findPreference(this.getResources().getString(
						R.string.pref_key_usepenmode));
				// Palm protection and automatic pen detection are only re-enabled when the
				// pen-mode entry existed; clearing their dependency detaches them from the removed
				// entry.
				if (pref != null) {
					pref.setEnabled(false);
					grp.removePreference(pref);

					pref = findPreference(this.getResources().getString(
							R.string.pref_key_usepalmprotection));
					if (pref != null) {
						pref.setEnabled(true);
						pref.setDependency(null);
					}

					pref = findPreference(this.getResources().getString(
							R.string.pref_key_useautopendetection));
					if (pref != null) {
						pref.setEnabled(true);
						pref.setDependency(null);
					}
				}

				// On screens whose diagonal is at most the stylus-mode minimum, the handedness and
				// signature-field-size options are removed.
				if (Calculate.CalcScreenDiagonal(this.getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
					// hide right hand left hand option
					pref = findPreference(this
							.getResources()
							.getString(R.string.pref_key_rightlefthanded));
					if (pref != null) {
						pref.setEnabled(false);
						grp.removePreference(pref);
					}

					// hide automatic signature field resize option
					pref = findPreference(this
							.getResources()
							.getString(R.string.pref_key_sigfieldSize));
					if (pref != null) {
						pref.setEnabled(false);
						grp.removePreference(pref);
					}

				}
			}
		}
	}

	@Override
	public boolean onIsMultiPane() {
		// Multi-pane only when the screen is large and the single-pane test is false; from
		// Honeycomb on both reduce to the same size check.
		boolean isLargeScreen = (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isSingleFragmentPane = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE);
		return isLargeScreen
				&& !isSingleFragmentPane;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the two nested fragments may be opened from headers; any other fragment name is
		// refused.
		return SignaturePreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// check if need to load headers for view pane
		boolean isSingleFragmentPane = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE);
		// Headers are loaded only in multi-pane mode, because single-pane mode has already filled
		// the screen in onPostCreate.
		if (!isSingleFragmentPane) {
			loadHeadersFromResource(R.xml.pref_enroll_verify_headers, target);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SignaturePreferenceFragment extends
			PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_enroll_verify_signature);

			bindPreferenceSummary(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigcolor)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_sigthickness)));

			// Fonepad is checked separately, but isPenDevice covers the same four detectors as the
			// activity's own check.
			boolean isDeviceWithStylus = PenDeviceDetector.isFlyer()
					| PenDeviceDetector.isGalaxyNote()
					| PenDeviceDetector.isThinkPad();

			boolean isPenDevice = PenDeviceDetector.isFonepad() | isDeviceWithStylus;

			// Unlike the activity, there is no fallback to the screen here: if the group is
			// missing, grp stays null and the entries are disabled but not removed.
			PreferenceGroup grp = (PreferenceGroup) this.findPreference(this.getResources()
					.getString(R.string.pref_key_signaturePrefs));

			if (isPenDevice) {
				// pen device: keep prefs
			} else {
				// remove pen mode
				// activate pen options
				// check screen size and eventually hide some options
				Preference pref = findPreference(this.getResources().getString(
						R.string.pref_key_usepenmode));
				if (pref != null) {
					pref.setEnabled(false);
	                if (grp != null)
	                	grp.removePreference(pref);

					pref = findPreference(this.getResources().getString(
							R.string.pref_key_usepalmprotection));
					if (pref != null) {
						pref.setEnabled(true);
						pref.setDependency(null);
					}

					pref = findPreference(this.getResources().getString(
							R.string.pref_key_useautopendetection));
					if (pref != null) {
						pref.setEnabled(true);
						pref.setDependency(null);
					}
				}

				if (Calculate.CalcScreenDiagonal(this.getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
					// hide right hand left hand option
					pref = findPreference(this
							.getResources()
							.getString(R.string.pref_key_rightlefthanded));
					if (pref != null) {
						pref.setEnabled(false);
								if (grp != null)
									grp.removePreference(pref);
					}

					// hide automatic signature field resize option
					pref = findPreference(this
							.getResources()
							.getString(R.string.pref_key_sigfieldSize));
					if (pref != null) {
						pref.setEnabled(false);
								if (grp != null)
									grp.removePreference(pref);
					}
					
				}
			}
			
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// General settings pane for multi-pane mode, holding the server URL and the
			// credentials.
			addPreferencesFromResource(R.xml.pref_enroll_verify_general);

			bindPreferenceSummary(findPreference(getString(R.string.pref_key_bioserver_url)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_bioserver_username)));
			bindPreferenceSummary(findPreference(getString(R.string.pref_key_bioserver_password)));
		}
	}

	/**
	 * Attaches the shared listener and then calls it once with the stored string, or "" when
	 * nothing is stored, so the summary is filled before any edit. The preference must be non-null
	 * and its stored value must be a string, since getString requires one.
	 */
	private static void bindPreferenceSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		preferenceChangeListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

}
