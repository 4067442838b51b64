package com.evberel.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The customer list comes in through the launching intent and is kept in static fields, so that
 * the static fragments below, which have no intent of their own, can read it.
 */
@SuppressWarnings("deprecation")
public class SignOnPhoneSettingsActivity extends PreferenceActivity
{
	public static final String BUNDLE_CUSTOMER_NAMES = "customerNames";
	public static final String BUNDLE_CURRENT_CUSTOMER = "currentCustomerNames";

	/**
	 * Written only in onCreate. These keep the values from the most recently created instance
	 * until the next one overwrites them.
	 */
	private static ArrayList<String> customerNames = null;
	private static String currentCustomerName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// api 14+
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The launching intent must carry extras. BUNDLE_CUSTOMER_NAMES holds the selectable names
		// and BUNDLE_CURRENT_CUSTOMER holds the selected one.
		Bundle extras = getIntent().getExtras();

		customerNames = extras.getStringArrayList(BUNDLE_CUSTOMER_NAMES);
		currentCustomerName = extras.getString(BUNDLE_CURRENT_CUSTOMER);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b=false;
		// The Up button behaves exactly like Back. Every other item goes to the default handling.
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			b=true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // In single-pane mode the whole list is built here. In multi-pane mode, headers and the
        // two fragments build it instead.
        if (!onIsMultiPane())
        {
        	// The order matters. General preferences come first, then the signature category, and
        	// then the signature XML, which is appended after the category so its items appear
        	// under that heading.
        	addPreferencesFromResource(R.xml.pref_signonphone_general);
        	
        	
        	
        	// create and add the signature category
        	PreferenceCategory signaturePrefCat = new PreferenceCategory(this);
        	signaturePrefCat.setTitle(R.string.pref_header_signature);
    		getPreferenceScreen().addPreference(signaturePrefCat);
        	
        	addPreferencesFromResource(R.xml.pref_signonphone_signature);
        	
                // Binds the summaries of EditText preferences to their values. When
                // their values change, their summaries are updated to reflect
                // the new value, per the Android Design guidelines.
        	bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_customer)));
        	
        	bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_leftrightlanguage)));
    		bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigcolor)));
    		bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigthickness)));
        	
        	bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_username)));

			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_password)));
			
			// The customer key must map to a ListPreference in the general XML, or this cast
			// fails.
			ListPreference customerlist = ((ListPreference)findPreference(getString(R.string.pref_key_signonphone_customer)));
	
			// the customer names may be missing, in that case the list stays empty
			if (currentCustomerName != null && customerNames != null)
			{
				customerlist.setEntries(customerNames.toArray(new String[customerNames.size()]));
				customerlist.setEntryValues(customerNames.toArray(new String[customerNames.size()]));
				
				customerlist.setDefaultValue(currentCustomerName);
				customerlist.setSummary(currentCustomerName);
			}
			else
			{
				// Use empty arrays rather than leaving them unset, so the list opens with no
				// choices.
				customerlist.setEntries(new String[0]);
				customerlist.setEntryValues(new String[0]);
			}
			
			// special handling of the stylusmode (check if it's supported at all by the device)
			boolean stylusModeSupport = false;
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isFlyer(this);
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isGalaxyNote(this);
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isThinkPad();
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isFonepad();
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isQualcommSnapdragonTablet(this);
			
			// Without stylus support, the pen-mode preference is removed. Palm protection and
			// automatic pen detection then lose their dependency on it and are enabled explicitly,
			// so they stay usable.
			if (!stylusModeSupport)
			{
				Preference usePenModePref = findPreference(getResources().getString(R.string.pref_key_usepenmode));
				if (usePenModePref != null)
				{
					usePenModePref.setEnabled(false);
		        	getPreferenceScreen().removePreference(usePenModePref);
		        	
		        	Preference usePalmProtectionPref = findPreference(getResources().getString(R.string.pref_key_usepalmprotection));
		        	if (usePalmProtectionPref != null)
		        	{
		        		usePalmProtectionPref.setEnabled(true);
		        		usePalmProtectionPref.setDependency(null);
		        	}
		        	
		        	Preference useAutoPenDetectionPref = findPreference(getResources().getString(R.string.pref_key_useautopendetection));
		        	if (useAutoPenDetectionPref != null)
		        	{
		        		useAutoPenDetectionPref.setEnabled(true);
		        		useAutoPenDetectionPref.setDependency(null);
		        	}
				}
				
				// check the screen diagonal. if smaller than the minimum stylusmode screen diagonal
				// remove the right/left-handed and field size preferences
				double screenDiagonal = Calculate.CalcScreenDiagonal(getResources());
				
				// A diagonal exactly equal to the minimum also counts as too small.
				if (screenDiagonal <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
				{
					Preference seriophysPref = findPreference(getResources().getString(R.string.pref_key_rightlefthanded));
					if (seriophysPref != null)
					{
						seriophysPref.setEnabled(false);
			        	getPreferenceScreen().removePreference(seriophysPref);
					}
					
					Preference fieldSizePref = findPreference(getResources().getString(R.string.pref_key_sigfieldSize));
					if (fieldSizePref != null)
					{
						fieldSizePref.setEnabled(false);
						getPreferenceScreen().removePreference(fieldSizePref);
					}
				}
			}
        }
    }

	/**
	 * This one listener is shared by every bound preference. Returning true lets each new value be
	 * saved.
	 */
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			String stringValue = value.toString();

			if (preference instanceof ListPreference)
			{
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference list = (ListPreference) preference;
				// If the value is not among the entry values, the index is -1 and the summary is
				// cleared.
				int index = list.findIndexOfValue(stringValue);
				

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
			}
			else
			{
				// This literal must equal the password preference key. Whatever the password's
				// length, its summary is always five asterisks.
				if (preference.getKey().equals("pref_signonphone_password"))
				{
					preference.setSummary("*****");
				}
				else
				{
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.setSummary(stringValue);
				}
			}
			return true;
		}
	};
	
	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #summaryChangeListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference)
	{
		// A null preference is ignored, because findPreference returns null for keys that are not
		// in the loaded XML.
		if (preference != null)
		{
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(summaryChangeListener);

			// Trigger the listener immediately with the preference's
			// current value.
			summaryChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane()
    {
        // Multi-pane means API 11 or higher and a large or xlarge screen, because the size mask is
        // compared with >= LARGE.
        boolean b = false;
        
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
    	{
    		b = true;
    	}
    	
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
        		((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) && b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target)
    {
        boolean b = false;
        
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
    	{
    		b = true;
    	}
        
        // This condition must match onIsMultiPane(). Otherwise headers would be loaded for a
        // single-pane layout, or left out of a multi-pane one.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) && b))
        {
        	// large screen and SDK >= 11 - we use multi-pane, so load the headers
            loadHeadersFromResource(R.xml.pref_signonphone_headers, target);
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
			addPreferencesFromResource(R.xml.pref_signonphone_general);

			// Binds the summaries of EditText preferences to their values. When
			// their values change, their summaries are updated to reflect
			// the new value, per the Android Design guidelines.
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_customer)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_username)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_password)));

			ListPreference customerlist = ((ListPreference) findPreference(getString(R.string.pref_key_signonphone_customer)));
			// the customer names may be missing, in that case the list stays empty
			if (currentCustomerName != null && customerNames != null) {
				customerlist.setEntries(customerNames.toArray(new String[customerNames.size()]));
				customerlist.setEntryValues(customerNames.toArray(new String[customerNames.size()]));
				customerlist.setDefaultValue(currentCustomerName);
				customerlist.setSummary(currentCustomerName);
			} else {
				customerlist.setEntries(new String[0]);
				customerlist.setEntryValues(new String[0]);
			}
		}
	}
	
	/**
	 * This fragment shows signature preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SignaturePreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_signonphone_signature);

			// Binds the summaries of EditText preferences to their values. When
			// their values change, their summaries are updated to reflect
			// the new value, per the Android Design guidelines.
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_leftrightlanguage)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigcolor)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigthickness)));
			
			// special handling of the stylusmode (check if it's supported at all by the device)
			boolean stylusModeSupport = false;
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isFlyer(getActivity());
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isGalaxyNote(getActivity());
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isThinkPad();
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isFonepad();
			
			stylusModeSupport = stylusModeSupport | PenDeviceDetector.isQualcommSnapdragonTablet(getActivity());
			
			// The signaturePrefs key must name a PreferenceGroup in the signature XML, or this
			// cast fails.
			PreferenceGroup signaturePrefs = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_key_signaturePrefs));
			
			if (!stylusModeSupport)
			{
				Preference usePenModePref = findPreference(getString(R.string.pref_key_usepenmode));
				if (usePenModePref != null)
				{
					usePenModePref.setEnabled(false);
					
					if (signaturePrefs != null)
					{
						signaturePrefs.removePreference(usePenModePref);
					}
					
					Preference usePalmProtectionPref = findPreference(getString(R.string.pref_key_usepalmprotection));
					if (usePalmProtectionPref != null)
					{
						usePalmProtectionPref.setEnabled(true);
						usePalmProtectionPref.setDependency(null);
					}
					
					Preference useAutoPenDetectionPref = findPreference(getString(R.string.pref_key_useautopendetection));
					if (useAutoPenDetectionPref != null)
					{
						useAutoPenDetectionPref.setEnabled(true);
						useAutoPenDetectionPref.setDependency(null);
					}
				}
				
				// check the screen diagonal. if smaller than the minimum stylusmode screen diagonal
				// remove the right/left-handed and field size preferences
				double screenDiagonal = Calculate.CalcScreenDiagonal(getResources());
				
				if (screenDiagonal <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
				{
					Preference seriophysPref = findPreference(getString(R.string.pref_key_rightlefthanded));
					if (seriophysPref != null)
					{
						seriophysPref.setEnabled(false);
						
						if (signaturePrefs != null)
						{
							signaturePrefs.removePreference(seriophysPref);
						}
					}
					
					Preference fieldSizePref = findPreference(getString(R.string.pref_key_sigfieldSize));
					if (fieldSizePref != null)
					{
						fieldSizePref.setEnabled(false);
						
						if (signaturePrefs != null)
						{
							signaturePrefs.removePreference(fieldSizePref);
						}
					}
				}
			}
		}
	}

}
