package com.evberel.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

/**
 * Edit text preference with custom attributes for password fields,
 * empty text and zero values.
 */
public class EditTextPreference extends androidx.preference.EditTextPreference {
	
	private androidx.preference.Preference.OnPreferenceChangeListener mChangeListener;
    /**
     * Password fields only get a masked summary and never reach mChangeListener. Returning true
     * always lets the new value be stored, whatever the wrapped listener returns.
     */
    private static final androidx.preference.Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
		String stringValue = value.toString();
		if(preference instanceof EditTextPreference && ((EditTextPreference) preference).isPasswordField()) {
			if(stringValue.length() > 0) {
				// Mask the password in the summary
				preference.setSummary("*****");
			} else {
				preference.setSummary("");
			}
		} else if(preference instanceof EditTextPreference) {
			if(((EditTextPreference) preference).getChangeListener() != null) {
				// Call mChangeListener
				((EditTextPreference) preference).getChangeListener().onPreferenceChange(preference, value);
			}
		} 
		return true;
	};
	private boolean mUsePreference;
	private boolean mAllowZero;
	private boolean mAllowEmptyText;
	private boolean mIsPasswordField;

	/**
	 * Stores the PreferenceChangeListener and binds the summary listener,
	 * which is triggered immediately with the current value.
	 */
	@Override
    public void setOnPreferenceChangeListener(androidx.preference.Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
		// The caller's listener is stored and the static wrapper is installed in its place. The
		// wrapper then runs at once with the stored value, or "" if none is stored.
		mChangeListener = onPreferenceChangeListener;
		super.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		// Trigger the listener immediately with the preference's current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(this, AppContext.mPreferences.getString(getKey(), ""));
	}

	/**
	 * @return ChangeListener which is to set by previous method (setOnPreferenceChangeListener)
	 */
	public androidx.preference.Preference.OnPreferenceChangeListener getChangeListener() {
		return mChangeListener;
	}

    public EditTextPreference(Context context) {
		super(context);
	}

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		handleCustomAttributes(context, attrs, 0);
	}

	public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		handleCustomAttributes(context, attrs, defStyle);
	}
	
	/**
	 * Read the custom attributes declared in xml.
	 */
	private void handleCustomAttributes(Context context , AttributeSet attrs, int defStyle) {
		// Every attribute not read here keeps its Java default: false for the single-argument
		// constructor.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_EditTextPreference, defStyle, 0);
		try {
			mUsePreference = a.getBoolean(R.styleable.Significant_EditTextPreference_useEditTextPref, true);
			mAllowEmptyText = a.getBoolean(R.styleable.Significant_EditTextPreference_canBeEmpty, true);
			mAllowZero = a.getBoolean(R.styleable.Significant_EditTextPreference_canBeZero, true);
			mIsPasswordField = a.getBoolean(R.styleable.Significant_EditTextPreference_isPasswordField, false);
		} catch(Exception e) {
			e.printStackTrace();
        } finally {
        	a.recycle();
        }
	}

	/**
	 * Called to show the dialog when the preference is clicked. 
	 */
	@Override
	protected void onClick() {
        EditTextPreferenceDialogFragment mFragment = EditTextPreferenceDialogFragment.newInstance(getKey());
		mFragment.setPreference(this);
        // The bind listener is set before the dialog is shown, so the input type applies when the
        // dialog's EditText is bound.
        if(isPasswordField()){
        	try {
        		setOnBindEditTextListener(textInput -> textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        	} catch(Exception e){
        		SIGNificantLog.e("Change input type for " + getKey() + " failed.\nPassword is visible by editing it!!", null);
        	}
        } else if(AppContext.mResources.getString(R.string.pref_key_autosync_intervall).equals(getKey())) {
        	try {
        		setOnBindEditTextListener(textInput -> textInput.setInputType(InputType.TYPE_CLASS_NUMBER));
        	} catch(Exception e){
        		SIGNificantLog.e("Change input type for main_settings_autosync_intervall failed.\nThere is possible to enter letters!!", null);
        	}
        }
        // The cast needs a FragmentActivity as the current activity. The last fragment in the
        // manager becomes the target, and get() throws if the manager holds no fragments.
        FragmentManager fragmentManager = ((FragmentActivity)AppContext.mCurrentActivity).getSupportFragmentManager();
        if(fragmentManager != null) {
            mFragment.setTargetFragment(fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1), 0);
            mFragment.show(fragmentManager, getKey());
        }
	}
	
	public static class EditTextPreferenceDialogFragment extends EditTextPreferenceDialogFragmentCompat {

        /**
         * Static, so it refers to the last preference passed to setPreference. Every open dialog
         * checks its rules against that one preference.
         */
        public static EditTextPreference sPreference;
        private EditText mEditText;

		public EditTextPreferenceDialogFragment() {
			super();
		}
		/**
		 * Creates a new Instance of the EditTextPreferenceDialogFragment.
		 * 
		 * @param key
		 *            The key is the identifier in preferences.xml
		 * @return New Instance of the EditTextPreferenceDialogFragment
		 */
		public static EditTextPreferenceDialogFragment newInstance(String key) {
            return new EditTextPreferenceDialogFragment(key);
        }

        private EditTextPreferenceDialogFragment(String key) {
            Bundle bundle = new Bundle(1);
            bundle.putString(ARG_KEY, key);
			setArguments(bundle);
		}
		
		public void setPreference(EditTextPreference pref) {
			sPreference = pref;
		}
		
		@Override
		public void onClick(DialogInterface dialogInterface, int whichButton) {
			super.onClick(dialogInterface, whichButton);
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				if(mEditText != null) {
					// The text is trimmed first, so input of only whitespace counts as empty.
					String text = mEditText.getText().toString().trim();

					if(sPreference.mAllowEmptyText == false && TextUtils.isEmpty(text)) {
						// In this case set interface to previous state
						super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
						return;
					}

					// The zero check runs only when the input type is exactly TYPE_CLASS_NUMBER.
					// Password and plain text fields skip it.
					if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
						try {
							// Non-numeric or out-of-range text, such as "99999999999", fails
							// parsing and is handled like a cancel.
							int number = Integer.parseInt(text);
							if(sPreference.mAllowZero == false && number == 0) {
								// In this case set interface to previous state
								super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
								return;
							}
						} catch(Exception e) {
							e.printStackTrace();
							// In this case set interface to previous state
							super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
							return;
						}
					}
				}
				super.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
				dialogInterface.dismiss();
			} else if(whichButton == DialogInterface.BUTTON_NEGATIVE) {
				super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
				dialogInterface.dismiss();
			}
		}

		@Override
		protected boolean needInputMethod() {
			// Returning true asks the dialog to show the soft keyboard for the text field.
			return true;
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);
			
			// The field is looked up by android.R.id.edit. If it is missing, mEditText stays null
			// and OK saves without the empty and zero checks.
			mEditText = ((EditText)view.findViewById(android.R.id.edit));
		}
	}
	
	public boolean isPreferenceUsed(){
		return this.mUsePreference;
	}
	
	/**
	 * Check if the edittext input be hidden or not.
	 * This bool is declared in the xml attributes.
	 * 
	 * @return True if input be hidden; false if not
	 */
	public boolean isPasswordField(){
		return this.mIsPasswordField;
	}
	
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
	}
}
