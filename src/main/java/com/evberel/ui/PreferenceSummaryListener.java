package com.evberel.ui;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;

/**
 * Shows a preference's value as its summary: the entry of a list preference, the value itself
 * for the others except password fields.
 */
public class PreferenceSummaryListener implements Preference.OnPreferenceChangeListener
{
	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		String stringValue = value != null ? value.toString() : "";
		if (preference instanceof ListPreference)
		{
			ListPreference list = (ListPreference) preference;
			int index = list.findIndexOfValue(stringValue);
			preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
		}
		else if (!(preference instanceof EditTextPreference)
				|| (((EditTextPreference) preference).getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
		{
			preference.setSummary(stringValue);
		}
		return true;
	}
}
