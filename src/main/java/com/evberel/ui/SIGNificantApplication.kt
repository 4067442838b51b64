package com.evberel.ui

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager
import com.evberel.enums.AppSecurityMode
import com.evberel.helper.AppContext
import com.evberel.helper.SIGNificantLog
import com.evberel.signature_sdk.R

/**
 * Acts as its own lifecycle callback and holds one preference listener for the whole process.
 */
class SIGNificantApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Shared preference key, which saves whether the user wants to allow the operating system to
     * save a screenshot of the Recents screen
     */
    lateinit var mAppSecurityModePrefKey: String

    /**
     * Listener implementation which listens for preference changes in specifically registered activities
     */
    private val preferenceChangeListener = ActivityAffectingPreferenceChangeListener()

    // Save application instance into singleton
    override fun onCreate() {
        super.onCreate()

        // Must run before anything below touches AppContext.mPreferences.
        AppContext.init(applicationContext)

        // Initialize the security mode preference key
        mAppSecurityModePrefKey = applicationContext.getString(R.string.pref_key_app_security_mode)

        // Registered before lifecycle callbacks, so every activity created later is covered by the
        // listener.
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        this.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The mode is stored as a numeric string, e.g. "2". A non-numeric or unknown value throws
     * inside the callback, where onSharedPreferenceChanged catches and logs it. Non-string values
     * are ignored.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Register the given activity for changes of the SharedPreference with specified key,
        // specifying which callback to invoke in case of a change
        preferenceChangeListener.registerActivityForPreferenceChanges(mAppSecurityModePrefKey, activity) { changedValue: Any? ->
            if (changedValue is String) {
                val mode = AppSecurityMode.fromInt(changedValue.toInt())
                when(mode) {
                    // Only SecuringScreenshot keeps FLAG_SECURE while the activity is visible;
                    // SecuringThumbnail clears it here and relies on onActivityPaused.
                    AppSecurityMode.SecuringScreenshot -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    else -> activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Drops the lambda that captures this activity, so the map does not keep it alive after
     * destruction.
     */
    override fun onActivityDestroyed(activity: Activity) {
        // Unregister the given activity from any changes of the SharedPreference with 'mAppSecurityModePrefKey'
        preferenceChangeListener.unregisterActivityForPreferenceChanges(mAppSecurityModePrefKey, activity)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Defaults to SecuringThumbnail ("1") when nothing is stored. A non-numeric or unknown value
     * throws here uncaught.
     */
    override fun onActivityResumed(activity: Activity) {

        // Get the current security mode value from the AppContext preferences
        val mode = AppSecurityMode.fromInt(
            AppContext.mPreferences.getString(mAppSecurityModePrefKey, AppSecurityMode.SecuringThumbnail.value.toString())!!.toInt()
        )

        // Update the security mode when an activity is resumed (e.g. after returning from background)
        when(mode!!) {
            AppSecurityMode.SecuringScreenshot -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else -> activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * SecuringThumbnail also sets FLAG_SECURE here, so the Recents snapshot shows no content.
     * Example with mode 1: resume clears the flag, pause sets it again.
     */
    override fun onActivityPaused(activity: Activity) {

        // Get the current security mode value from the AppContext preferences
        val mode = AppSecurityMode.fromInt(
            AppContext.mPreferences.getString(mAppSecurityModePrefKey, AppSecurityMode.SecuringThumbnail.value.toString())!!.toInt()
        )

        // Update the security mode when an activity is paused (e.g. when going into background)
        // NOTE: In case security mode is set to [AppSecurityMode.SecuringThumbnail] we also set the secure flag to prevent app contents from showing up when in background
        when (mode) {
            AppSecurityMode.SecuringScreenshot, AppSecurityMode.SecuringThumbnail -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else -> activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    inner class ActivityAffectingPreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Holds a map of callbacks for registered preference keys and activities
         * The levels within this HashMap "callbacksByKey" are defined as follows:
         *
         * [String]         - Shared preference key
         * [Int]            - Activity ID
         * (Instance of a lambda function that takes one parameter of type [Any?])
         */
        private val callbacksByKey: HashMap<String, HashMap<Int, (Any?) -> Unit>> = HashMap()

        /**
         * Called when a shared preference is changed, added, or removed.
         * This may be called even if a preference is set to its existing value.
         *
         * @param sharedPreferences The [SharedPreferences] that received the change.
         * @param key The key of the preference that was changed, added, or removed.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // Check whether the given key is registered within the callbacksByKey hashmap
            callbacksByKey[key ?: return]?.forEach {
                // Each callback is guarded separately, so one failure does not stop the rest. The
                // value is looked up by key, so when the key was removed the lookup throws and the
                // callback is not invoked.
                try {
                    // Invoke registered listener (as we retrieve it, we know that it has been registered)
                    it.value.invoke(
                        AppContext.mPreferences.preferences?.all?.entries?.first { entry -> entry.key == key }?.value
                    )
                } catch (e: Exception) {
                    SIGNificantLog.e("SIGNificantApplication - onSharedPreferenceChangedListener failed", e)
                }
            }
        }

        /**
         * Registers a specific [Activity] for changes on a shared preference with key [key],
         * specifying a callback [function] to be invoked in that case
         *
         * @param key String The shared preference key to listen for changes
         * @param activity [Activity] The activity to register for shared preference changes of [key]
         * @param function Function<[Unit]> The callback to invoke on a change (function might register itself before any actual change)
         */
        fun registerActivityForPreferenceChanges(key: String, activity: Activity, function: (Any?) -> Unit) {
            // Creates the inner map on first registration for a key.
            val activitiesSpecificToKey = callbacksByKey[key] ?: HashMap()
            callbacksByKey[key] = activitiesSpecificToKey
            // One callback per activity hash code; registering the same activity again replaces
            // its callback.
            activitiesSpecificToKey[activity.hashCode()] = function
        }

        /**
         * Removes, whether the given activity [activity] has registered with any shared preference callbacks.
         * After that, the activity will not receive any updates when the shared preference with key [key] changed
         *
         * @param key String The shared preference key to listen for changes
         * @param activity [Activity] The activity to register for shared preference changes of [key]
         */
        fun unregisterActivityForPreferenceChanges(key: String, activity: Activity) {
            // No-op when the key or activity is not registered; an emptied inner map stays in
            // place.
            callbacksByKey[key]?.remove(activity.hashCode())
        }

    }
}
