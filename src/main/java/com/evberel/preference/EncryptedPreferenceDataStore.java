/*
 * Keeps preference values in one encrypted SharedPreferences picked at construction, so preference
 * screens read and write through it instead of a plain default file. Each single put commits at
 * once, while putMany gathers several typed values into one editor and one commit. Reads, contains
 * and remove go to the same store, and change listeners registered here see writes made by any of
 * these methods.
 */
package com.evberel.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.preference.PreferenceDataStore;

import com.evberel.extensions.ContextKt;
import com.evberel.helper.SIGNificantLog;

import java.util.Set;

/**
 * Backs preferences with an encrypted SharedPreferences. Every method tolerates a null store.
 * Writes then do nothing, and single puts log a warning. Reads return the caller's default, and
 * contains returns false. It serves both preference frameworks (androidx and android.preference).
 */
public class EncryptedPreferenceDataStore extends PreferenceDataStore implements android.preference.PreferenceDataStore {
    private static final String DEBUG_TAG = "EncryptedPreferenceDataStore";
    /**
     * Final, so the store picked by the constructor is used for the object's whole life.
     */
    private final SharedPreferences mEncryptedPrefs;

    public EncryptedPreferenceDataStore(Context context) {
        // Whatever the helper returns is kept as is, including null, which is why every method
        // checks this field.
        mEncryptedPrefs = ContextKt.getDefaultEncryptedSharedPreferences(context);
    }

    public EncryptedPreferenceDataStore(Context context, String valueKey) {
        // Same as the one-argument form, but context and valueKey are passed on to pick the store.
        mEncryptedPrefs = ContextKt.getEncryptedSharedPreferences(context, valueKey);
    }

    /**
     * Gives callers the raw store, which may be null; writes made through it skip this class's
     * null checks and logging.
     */
    public SharedPreferences getPreferences() {
        return mEncryptedPrefs;
    }

    /**
     * A null listener is ignored. SharedPreferences keeps listeners only weakly, so the caller
     * must hold its own reference or the callbacks can stop.
     */
    public void registerOnSharedPreferenceChangeListener( SharedPreferences.OnSharedPreferenceChangeListener listener ) {
        if ((mEncryptedPrefs != null) && (listener != null)) {
            mEncryptedPrefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public void unregisterOnSharedPreferenceChangeListener( SharedPreferences.OnSharedPreferenceChangeListener listener ) {
        if ((mEncryptedPrefs != null) && (listener != null)) {
            mEncryptedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Puts every pair into one editor and commits once, so a call with several pairs writes them
     * together. For example, Pair.create("a", true) and Pair.create("b", 3) become putBoolean("a")
     * and putInt("b"), then one commit.
     */
    @SuppressLint("ApplySharedPref")
    @SafeVarargs
    public final void putMany(Pair<String, ?>... keyValuePairs) {
        if ((mEncryptedPrefs != null) && (keyValuePairs != null)) {
            SharedPreferences.Editor editor = mEncryptedPrefs.edit();
            for (Pair<String, ?> keyValuePair : keyValuePairs) {
                // The value's runtime type picks the typed put. A value of any other type, such as
                // a Double, or a null value matches no branch and is skipped without error, so 3.0
                // is dropped while 3.0f is stored.
                if (keyValuePair.second instanceof Boolean) {
                    editor.putBoolean(keyValuePair.first, (boolean) keyValuePair.second);
                } else if (keyValuePair.second instanceof String) {
                    editor.putString(keyValuePair.first, (String) keyValuePair.second);
                } else if (keyValuePair.second instanceof Float) {
                    editor.putFloat(keyValuePair.first, (float) keyValuePair.second);
                } else if (keyValuePair.second instanceof Integer) {
                    editor.putInt(keyValuePair.first, (int) keyValuePair.second);
                } else if (keyValuePair.second instanceof Long) {
                    editor.putLong(keyValuePair.first, (long) keyValuePair.second);
                } else if (keyValuePair.second instanceof Set) {
                    // The cast is unchecked: any Set is stored as if it held only Strings.
                    editor.putStringSet(keyValuePair.first, (Set<String>) keyValuePair.second);
                }
            }
            // commit writes synchronously and its boolean result is ignored; the lint suppression
            // above silences the warning that prefers apply.
            editor.commit();
        }
    }

    /**
     * Each put commits on its own, so the value is written before the method returns; a null store
     * only logs a warning that includes the key.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void putString(String key, String value)
    {
        if (mEncryptedPrefs != null) {
            mEncryptedPrefs.edit().putString(key, value).commit();
        }
        else {
            SIGNificantLog.w(DEBUG_TAG, "Failed to put string with key '" + key + "', as preferences were null!");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putStringSet(String key, Set<String> values)
    {
        if (mEncryptedPrefs != null) {
            mEncryptedPrefs.edit().putStringSet(key, values).commit();
        }
        else {
            SIGNificantLog.w(DEBUG_TAG, "Failed to put string set with key '" + key + "', as preferences were null!");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putInt(String key, int value)
    {
        if (mEncryptedPrefs != null) {
            mEncryptedPrefs.edit().putInt(key, value).commit();
        }
        else {
            SIGNificantLog.w(DEBUG_TAG, "Failed to put integer with key '" + key + "', as preferences were null!");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putLong(String key, long value)
    {
        if (mEncryptedPrefs != null) {
            mEncryptedPrefs.edit().putLong(key, value).commit();
        }
        else {
            SIGNificantLog.w(DEBUG_TAG, "Failed to put long with key '" + key + "', as preferences were null!");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putFloat(String key, float value)
    {
        if (mEncryptedPrefs != null) {
            mEncryptedPrefs.edit().putFloat(key, value).commit();
        }
        else {
            SIGNificantLog.w(DEBUG_TAG, "Failed to put float with key '" + key + "', as preferences were null!");
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putBoolean(String key, boolean value)
    {
        if (mEncryptedPrefs != null) {
            mEncryptedPrefs.edit().putBoolean(key, value).commit();
        }
        else {
            SIGNificantLog.w(DEBUG_TAG, "Failed to put boolean with key '" + key + "', as preferences were null!");
        }
    }

    @SuppressLint("ApplySharedPref")
    public void remove(String key) {
        // Checking contains first means no editor is opened and nothing is committed when the key
        // is absent.
        if (mEncryptedPrefs != null && mEncryptedPrefs.contains(key)) {
            mEncryptedPrefs.edit().remove(key).commit();
        }
    }

    public boolean contains(String key) {
        return ((mEncryptedPrefs != null) && mEncryptedPrefs.contains(key));
    }

    /**
     * Reads pass the default straight to SharedPreferences, which returns it when the key is
     * missing; a stored value of another type under the same key is not converted here.
     */
    @Override
    public String getString(String key, String defaultValue) {
        if (mEncryptedPrefs != null) {
            return mEncryptedPrefs.getString(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        if (mEncryptedPrefs != null) {
            return mEncryptedPrefs.getStringSet(key, defValues);
        }
        return defValues;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (mEncryptedPrefs != null) {
            return mEncryptedPrefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (mEncryptedPrefs != null) {
            return mEncryptedPrefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        if (mEncryptedPrefs != null) {
            return mEncryptedPrefs.getFloat(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (mEncryptedPrefs != null) {
            return mEncryptedPrefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }
}
