package com.evberel.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.evberel.helper.SIGNificantLog

/**
 * Method to get an instance of [EncryptedSharedPreferences] with the given [prefName]
 *
 * NOTE: This method uses the default preference key naming scheme, i.e. `AES256_SIV`
 * (@see [EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV])
 *
 * @param prefName String - Name of the preference to return
 */
fun Context.getEncryptedSharedPreferences(prefName: String) : SharedPreferences? {
    return this.createEncryptedPreferences(prefName)
}

/**
 * Method to get an instance of the default application [EncryptedSharedPreferences]
 *
 * NOTE: This method uses the default preference key naming scheme, i.e. `AES256_SIV`
 * (@see [EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV])
 */
fun Context.getDefaultEncryptedSharedPreferences() : SharedPreferences? {
    // Same file name the platform uses for default preferences, so existing plain values are found
    // and migrated; encrypted data lives in a separate "_enc" file.
    return this.createEncryptedPreferences("${this.packageName}_preferences")
}

/**
 * Method to wrap the default implementation of [SharedPreferences] in [EncryptedSharedPreferences]
 * This method will look up, whether the application has been updated from unencrypted preferences
 * and transfer all the values. After that, the regular [SharedPreferences] will be wiped.
 *
 * @param prefName String Name of the SharedPreferences to retrieve
 */

@SuppressLint("ApplySharedPref")
private fun Context.createEncryptedPreferences(prefName: String) : SharedPreferences? {
    // First we get the default shared preferences to migrate old var values to encrypted ones
    val normalPrefs = this.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    // only use encrypted shared preferences if android allows it =>
    // only support android api level >= 23 (in which case use EncryptedSharedPreferences)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // Below API 23 callers get plain, unencrypted preferences and cannot tell the two apart.
        SIGNificantLog.i("ContextExtensions", "No encrypted shared preferences can be used on devices running on Android 5 or lower")
        return normalPrefs
    }

    // On API 23 and above, any failure in creating or migrating is logged and ends in null, so
    // callers must handle null.
    try {
        // Second, get the encrypted preference instance (which had just been created if not created before)
        val encryptedPrefs = EncryptedSharedPreferences.create(
            "${prefName}_enc",
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            this,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        // Migrate any preference values from old shared preferences to encrypted ones
        normalPrefs.all.let { allPrefs ->
            if (allPrefs.isNotEmpty()) {
                SIGNificantLog.i("ContextExtensions", "Ordinary shared preferences detected => migrating to being encrypted: START")
                with(encryptedPrefs.edit()) encryptedEditor@{
                    with(normalPrefs.edit()) {
                        // Keys already present in the encrypted store are skipped, so an existing
                        // encrypted value wins over the plain one.
                        normalPrefs.all.filter { !encryptedPrefs.contains(it.key) }.forEach { entry ->
                            val value = entry.value
                            // The String? branch also takes null values; string sets are the only
                            // set type SharedPreferences stores.
                            when (value) {
                                is Boolean -> this@encryptedEditor.putBoolean(entry.key, value)
                                is String?  -> this@encryptedEditor.putString(entry.key, value)
                                is Float   -> this@encryptedEditor.putFloat(entry.key, value)
                                is Int     -> this@encryptedEditor.putInt(entry.key, value)
                                is Long    -> this@encryptedEditor.putLong(entry.key, value)
                                is Set<*>  -> this@encryptedEditor.putStringSet(entry.key, value as Set<String>)
                                else -> SIGNificantLog.w("ContextExtensions", "Failed to migrate ordinary pref with name \'${entry.key}\', " +
                                        "as its type was unsupported. How did it even get in here?")
                            }
                        }
                        // Runs for every plain entry, including ones of an unsupported type that
                        // were only logged.
                        clear() // We can clear all normal preferences as we have just migrated them to encrypted preferences
                        apply()
                    }
                    // Synchronous write, so migrated values are persisted before the instance is
                    // returned.
                    commit()
                }
                SIGNificantLog.i("ContextExtensions", "Ordinary shared preferences detected => migrating to being encrypted: END")
            }
        }

        return encryptedPrefs
    } catch (e: Exception) {
        SIGNificantLog.w("ContextExtensions", "Failed to retrieve encrypted shared preferences with name \'$prefName\', " +
                "as EncryptedSharedPreferences")
    }

    return null
}
