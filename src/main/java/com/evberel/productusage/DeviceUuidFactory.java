/*
 * Computes, caches and hands out the identifiers used to build license identity strings: a device
 * UUID, a device-only UUID and an account e-mail. All three are kept in static fields shared by
 * every instance. The constructor moves old values from the default preferences into encrypted
 * preferences, then loads each identifier from storage or derives a new one and stores it. The
 * static getters run the constructor on demand when a cached string is still null, then join the
 * values with optional custom license information. Initialisation uses double-checked locking on
 * the class object.
 */
package com.evberel.productusage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.evberel.extensions.ContextKt;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceUuidFactory {

    //Every install gets a unique id based on the Android ID, the device id and/or a random UUID
    private static UUID sUuid = null;
    /**
     * Comes from the telephony device id when the resource flag and SDK level allow it, otherwise
     * equals sUuid; it is null until the constructor's second block has run.
     */
    private static UUID sDeviceIdOnly = null;

    /**
     * These three keys are read from the "CachedPreferences" store and are also the keys moved by
     * ensureSharedPrefsMigration.
     */
    public final static String PREFS_DEVICE_ID = "device_id";
    public final static String PREFS_DEVICE_ID_ONLY = "device_id_only";
    public final static String PREFS_CUSTOM_LICENSE_INFORMATION = "custom_license_information";

    /**
     * Null means the lookup has not run yet; an empty string means it ran but no address was found
     * or it was not permitted. getEmailAndDeviceIdAsString leaves the mail out when it is empty.
     */
    private static String sUserMail = null;

    // cached string values of sUuid and sDeviceIdOnly
    private static String sUuidString = null;
    /**
     * Both getters check these strings for null to decide whether to run the constructor again.
     */
    private static String sDeviceIdOnlyString = null;

    public DeviceUuidFactory(Context context) {

        // Must run before the reads below, so that an id still held in the default preferences is
        // found instead of being replaced by a newly derived one.
        ensureSharedPrefsMigration(context);

        SharedPreferences sharedPrefs = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");
        // When no encrypted store is available, ids are read from and written to a plain private
        // store of the same name.
        if(sharedPrefs == null) //fall back to plain preferences
            sharedPrefs = context.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);

        // Both values are read before taking any lock; each is null if it was never stored.
        String id = sharedPrefs.getString(PREFS_DEVICE_ID, null);
        String idOnly = sharedPrefs.getString(PREFS_DEVICE_ID_ONLY, null);

        //if the uuid was not already created (during this application startup
        if (sUuid == null) {
            synchronized (DeviceUuidFactory.class) {
                // The second check stops a thread that waited on the lock from overwriting a UUID
                // that another thread has just set.
                if (sUuid == null) {
                    if (id != null) {
                        //Use the ids previously computed and stored in the prefs file
                        sUuid = UUID.fromString(id);
                        sUuidString = sUuid.toString();
                        SIGNificantLog.d("DeviceUuidFactory: Using UUID from shared preferences: " + id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            // A null ANDROID_ID falls back to a random UUID, which stays stable
                            // only because it is stored below.
                            if (androidId == null) {
                                sUuid = UUID.randomUUID();
                                SIGNificantLog.d("DeviceUuidFactory, a new randomUUID was created: " + sUuid.toString());
                            } else {
                                // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so
                                // the same Android ID always yields the same UUID.
                                sUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                                SIGNificantLog.d("DeviceUuidFactory, a new androidId was created: " + sUuid.toString());
                            }
                        } catch (UnsupportedEncodingException e) {
                            // The checked encoding exception is rethrown as an unchecked one.
                            throw new RuntimeException(e);
                        }

                        sUuidString = sUuid.toString();
                        //Write the value out to the prefs file
                        sharedPrefs.edit().putString(PREFS_DEVICE_ID, sUuidString).apply();
                    }
                }
            }

        } else if (sUuidString == null) { //happens when sUuid != null but UUIDstring == null
            // Reached when the UUID exists but its cached string does not, so only the string is
            // rebuilt.
            sUuidString = sUuid.toString();
            SIGNificantLog.d("DeviceUuidFactory, UUID already created therefore change UuidString to: " + sUuidString);
        } else
            SIGNificantLog.d("DeviceUuidFactory, UUID and sUuidString are already created: " + sUuidString);

        //if the DeviceIdOnly was not already created (during this application startup
        if (sDeviceIdOnly == null) {
            synchronized (DeviceUuidFactory.class) {
                if (sDeviceIdOnly == null) {
                    if (idOnly != null) {
                        //Use the ids previously computed and stored in the prefs file
                        sDeviceIdOnly = UUID.fromString(idOnly);
                        sDeviceIdOnlyString = sDeviceIdOnly.toString();
                        SIGNificantLog.d("DeviceUuidFactory: Using DeviceIdOnly from shared preferences: " + idOnly);
                    } else {

                        // The telephony id is read only when the resource flag allows it and the
                        // SDK level is below Q.
                        if (context.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission)
                                && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // getDeviceId may return null, for example on devices without
                            // telephony, and then a random UUID is used.
                            String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                            if(deviceId != null) {
                                try {
                                    sDeviceIdOnly = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                                    SIGNificantLog.d("DeviceUuidFactory, a new sDeviceIdOnly was created from TelephonyManager.getDeviceId(): " + sDeviceIdOnly.toString());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                sDeviceIdOnly = UUID.randomUUID();
                                SIGNificantLog.d("DeviceUuidFactory, a new random DeviceIdOnly was created: " + sDeviceIdOnly.toString());
                            }

                        } else {
                            SIGNificantLog.w("DeviceUuidFactory, READ_PHONE_STATE not allowed by SDK user => Android ID should be used instead of device ID: " + sUuid.toString());
                            SIGNificantLog.w("Android Version: " + Build.VERSION.SDK_INT);
                            // Reuses sUuid. This relies on the UUID block above having run first,
                            // so the two blocks must keep this order.
                            sDeviceIdOnly = sUuid;
                        }

                        sDeviceIdOnlyString = sDeviceIdOnly.toString();
                        //Write the value out to the prefs file
                        sharedPrefs.edit().putString(PREFS_DEVICE_ID_ONLY, sDeviceIdOnlyString).apply();
                    }
                }
            }
        } else if (sDeviceIdOnlyString == null) { //happens when sDeviceIdOnly != null but sDeviceIdOnlyString == null
            sDeviceIdOnlyString = sDeviceIdOnly.toString();
            SIGNificantLog.d("DeviceUuidFactory, sDeviceIdOnly already created therefore change sDeviceIdOnlyString to: " + sDeviceIdOnlyString);
        } else
            SIGNificantLog.d("DeviceUuidFactory, sDeviceIdOnly and sDeviceIdOnlyString are already created: " + sDeviceIdOnlyString);


        if (sUserMail == null) {

            synchronized (DeviceUuidFactory.class) {
                if (sUserMail == null) {

                    // The account lookup runs only when the resource flag allows it; otherwise
                    // sUserMail ends as an empty string.
                    if (context.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission)) {
                        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                        // If no accounts of the requested type exist, every account on the device
                        // is searched instead.
                        if (accounts.length <= 0)

                            accounts = AccountManager.get(context).getAccounts();

                        for (Account account : accounts) {
                            // The first account whose name matches the e-mail pattern wins; later
                            // matches are ignored.
                            if (emailPattern.matcher(account.name).matches()) {
                                sUserMail = account.name;
                                break;
                            }
                        }
                    } else
                        SIGNificantLog.w("DeviceUuidFactory, GET_ACCOUNTS not allowed by SDK user => Do not use E-Mail for licensing: " + sUuid.toString());

                    if (sUserMail == null) {
                        // The empty string marks the lookup as finished, so the lookup is not
                        // repeated on the next construction.
                        sUserMail = "";
                    }
                }
            }
        }

    }

    /**
     * Returns null until some constructor call has run.
     */
    public static UUID getDeviceUuid() {
        return sUuid;
    }

    /**
     * Returns the UUID + custom license information string as a unique identifier for the device.
     */
    public static String getUserIdAsString() {
        // Custom info is read first, independently of the lazy initialisation below.
        String customLicenseInfo = getCustomLicenseInfo(AppContext.mContext);

        //Just to make sure it is lazy instantiated
        if (sUuidString == null) {
            // The new instance is thrown away; the call is made only to fill the static fields.
            new DeviceUuidFactory(AppContext.mContext);
        }

        if (customLicenseInfo != null) {
            // For example, with UUID U and custom info X this returns "U_X"; without custom info
            // it returns "U".
            return sUuidString + "_" + customLicenseInfo;
        } else {
            return sUuidString;
        }
    }

    /**
     * Returns null when the context is null, the resource flag is off, the encrypted store is
     * unavailable or the key is missing. The plain fallback store is never read here.
     */
    private static String getCustomLicenseInfo(Context context) {
        String customLicenseInfo = null;
        if (context != null && context.getResources().getBoolean(R.bool.pref_default_enable_custom_license_information)) {
            final SharedPreferences sharedPrefs = ContextKt.getEncryptedSharedPreferences(context, "CachedPreferences");
            if(sharedPrefs != null)
                customLicenseInfo = sharedPrefs.getString(PREFS_CUSTOM_LICENSE_INFORMATION, null);
        }
        return customLicenseInfo;
    }

    /**
     * @return the platform id, an E-Mail and the DeviceID (without random UUID) as a String representing the current device and the user
     * @param context a context for retrieving Shared DeviceUuidFactory Preferences
     */
    public static String getEmailAndDeviceIdAsString(Context context) {
        //Just to make sure it is lazy instantiated
        if (sUserMail == null || sDeviceIdOnlyString == null) {
            // The constructor runs only when the permissions handler reports that creation is
            // possible now.
            if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(context)) {
                new DeviceUuidFactory(context);
            }
            // Guarantees a non-null value for the equals check in the return expression.
            if (sUserMail == null) {
                sUserMail = "";
            }
        }

        // A null argument falls back to the application context when reading custom info.
        Context customInfoContext = (context == null) ? AppContext.mContext : context;
        String customLicenseInfo = getCustomLicenseInfo(customInfoContext);

        // With platform id P, mail m, device id D and custom info X the result is "P m D X"; with
        // an empty mail and no custom info it is "P D".
        return UpdateLicenseActiveStateConfiguration.PLATFORM_ID + " " +
                (sUserMail.equals("") ? "" : sUserMail + " ")
                + sDeviceIdOnlyString
                + ((customLicenseInfo != null) ? " " + customLicenseInfo : "");
    }

    /**
     * @return Mail address set on the Android device in case of permission was given to receive it.
     */
    public static String getUserEmail() {
        return sUserMail;
    }

    /**
     * The annotation silences the lint hint about the synchronous commit() calls below.
     */
    @SuppressLint("ApplySharedPref")
    private void ensureSharedPrefsMigration(final Context context) {

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences encryptedSharedPreferences = ContextKt.getEncryptedSharedPreferences(context, "CachedPreferences");

        // Migration is skipped when either store is unavailable, and the values then stay in the
        // default preferences.
        if(defaultSharedPreferences != null && encryptedSharedPreferences != null){
            //Move the values from the default to the encrypted preferences:
            if(defaultSharedPreferences.contains(PREFS_DEVICE_ID)){
                // Each value is committed to the encrypted store before being removed from the
                // default one. If the process stops in between, the key is still present and is
                // migrated again on the next run.
                encryptedSharedPreferences.edit().putString(
                        PREFS_DEVICE_ID, defaultSharedPreferences.getString(PREFS_DEVICE_ID, null)
                ).commit();

                defaultSharedPreferences.edit().remove(PREFS_DEVICE_ID).commit();
            }

            if(defaultSharedPreferences.contains(PREFS_DEVICE_ID_ONLY)){
                encryptedSharedPreferences.edit().putString(
                        PREFS_DEVICE_ID_ONLY, defaultSharedPreferences.getString(PREFS_DEVICE_ID_ONLY, null)
                ).commit();

                defaultSharedPreferences.edit().remove(PREFS_DEVICE_ID_ONLY).commit();
            }

            if(defaultSharedPreferences.contains(PREFS_CUSTOM_LICENSE_INFORMATION)){
                encryptedSharedPreferences.edit().putString(
                        PREFS_CUSTOM_LICENSE_INFORMATION, defaultSharedPreferences.getString(PREFS_CUSTOM_LICENSE_INFORMATION, null)
                ).commit();

                defaultSharedPreferences.edit().remove(PREFS_CUSTOM_LICENSE_INFORMATION).commit();
            }
        }
    }
}
