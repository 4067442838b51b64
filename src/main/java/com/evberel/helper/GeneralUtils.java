package com.evberel.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.Credentials;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class GeneralUtils
{
    /**
     * Provides a central way to remove ConfigChangeAwareAsyncTasks from fragments or activities.
     *
     * @param asyncTask the task to cancel
     * @return always null
     */
    public static AsyncTask removeAsyncWebServiceTaskInternal(AsyncTask asyncTask)
    {
        if (asyncTask != null)
        {
            // cancel(true) may interrupt the running task. Listeners are detached for whichever of
            // the two task types it is. Returning null lets callers write task =
            // removeAsyncWebServiceTask(task).
            asyncTask.cancel(true);
            // make sure to properly clean up
            if (asyncTask instanceof ConfigChangeAwareAsyncTaskGeneral)
            {
                ((ConfigChangeAwareAsyncTaskGeneral) asyncTask).removeListener();
            }
            if (asyncTask instanceof ConfigChangeAwareAsyncTask)
            {
                ((ConfigChangeAwareAsyncTask) asyncTask).removeListener();
            }
            asyncTask = null;
        }
        return asyncTask;
    }

    public static ConfigChangeAwareAsyncTaskGeneral removeAsyncWebServiceTask(ConfigChangeAwareAsyncTaskGeneral asyncTask)
    {
        return (ConfigChangeAwareAsyncTaskGeneral) GeneralUtils.removeAsyncWebServiceTaskInternal(asyncTask);
    }

    public static ConfigChangeAwareAsyncTask removeAsyncWebServiceTask(ConfigChangeAwareAsyncTask asyncTask)
    {
        return (ConfigChangeAwareAsyncTask) GeneralUtils.removeAsyncWebServiceTaskInternal(asyncTask);
    }

    /**
     * Helper method to remove all tasks of Map.
     *
     * @param tasks Map with tasks.
     */
    public static LinkedHashMap<String, ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasks)
    {
        // The loop only cancels tasks and leaves the map unchanged while iterating. It is cleared
        // afterwards, and the same, now empty, instance is returned.
        for(Map.Entry<String, ConfigChangeAwareAsyncTask> entry : tasks.entrySet())
        {
            removeAsyncWebServiceTask(entry.getValue());
        }
        tasks.clear();

        return tasks;
    }

    /**
     * Helper method to remove all tasks of ArrayList.
     *
     * @param tasks ArrayList with tasks.
     */
    public static ArrayList<ConfigChangeAwareAsyncTask> removeConfigChangeAwareAsyncTasks(ArrayList<ConfigChangeAwareAsyncTask> tasks)
    {
        // Same rule as the map variant: cancel each task, then clear, then return the emptied
        // list.
        for(ConfigChangeAwareAsyncTask task : tasks)
        {
            removeAsyncWebServiceTask(task);
        }
        tasks.clear();

        return tasks;
    }

    public static String getEmailSubjectText()
    {
        // The stored subject is used only when the license allows changes. Otherwise the resource
        // text is returned even if a preference exists.
        if(LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges())
        {
            return AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_subject), AppContext.mCurrentActivity.getString(R.string.email_subject));
        }
        else
        {
            return AppContext.mCurrentActivity.getString(R.string.email_subject);
        }
    }

    public static String getEmailBodyText()
    {
        String emailBodyText = AppContext.mResources.getString(R.string.email_text, AppContext.getAppName());
        if(LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges())
            return AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body), emailBodyText);
        else
            return emailBodyText;
    }

    /**
     * Get Credentials from requestHeaderProperties
     *
     * @return Credentials with the given username and password
     */
    public static Credentials getCredentialsFromRequestHeaderProperties()
    {
        Credentials credentials = new Credentials();
        String authenticationValue = AppMembers.sRequestHeaderProperties.get("Authorization");

        if(!TextUtils.isEmpty(authenticationValue))
        {
            // Limit 2 splits at the first colon only, e.g. "user:pa:ss" gives username "user" and
            // password "pa:ss". A missing or empty header leaves the Credentials unset.
            String[] usernamePw = authenticationValue.split(":", 2);
            credentials.setUsername(usernamePw[0]);
            if (usernamePw.length > 1)
                credentials.setPassword(usernamePw[1]);
            return credentials;
        }

        return credentials;
    }

    /**
     * Returns Credentials with the given username and password.
     * If useRequestHeaderProperties is set to 'true' and if username and password from requestHeaderProperties are not empty,
     * credentials will be returned from requestHeaderProperties instead of the default
     * credentials.
     *
     * @return Credentials with the given username and password
     */
    public static Credentials getCredentials(String username, String password, boolean useRequestHeaderProperties) {
        Credentials credentials = GeneralUtils.getCredentialsFromRequestHeaderProperties();
        // Header credentials win only when the flag is set and both username and password are
        // non-empty.
        if (useRequestHeaderProperties &&
                !TextUtils.isEmpty(credentials.getUsername()) &&
                !TextUtils.isEmpty(credentials.getPassword()))
            return credentials;
        // Explicit values replace the header ones only if both are non-empty. Otherwise the header
        // result, possibly partial, is returned.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            credentials.setUsername(username);
            credentials.setPassword(password);
        }
        return credentials;
    }

    /**
     * Get the FileProvider authority used to access files between different apps.
     *
     * @return the file provider authority
     */
    public static String getProviderAuthority() {
        if (AppContext.mContext != null) {
            // For example, package "com.example.app" gives "com.example.app.provider". Null is
            // returned while mContext is unset.
            return AppContext.mContext.getPackageName() + ".provider";
        }
        return null;
    }

    /**
     * @brief Opens the system application settings and requests a return result.
     */
    public static void openSystemApplicationSettings()
    {
        // Build the intent
        Uri packageUri = Uri.parse("package:" + AppContext.mContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start activity for result
        int requestCode = 0;
        AppContext.mCurrentActivity.startActivityForResult(intent, requestCode);
    }

    public static String generateRandomUUIDString() {
        // Locks on DeviceUuidFactory.class, so this waits for any other code holding that class
        // lock.
        synchronized (DeviceUuidFactory.class) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * @return the product creation date in format YYYY-MM-DD (ISO 8601), or an empty string if unknown
     */
    public static String getProductCreationDate() {
        String productCreationDate = "";
        // -1 means unknown and yields "". A value is stored by logAppInformation.
        if (AppMembers.sProductCreationDate != -1) {
            // Locale.US keeps ASCII digits whatever the device locale.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            productCreationDate = fmt.format(new Date(AppMembers.sProductCreationDate));
        }
        return productCreationDate;
    }

    /**
     * Accepts null, and an IOException from close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Auxiliary method to create a darker color according to an original color and a darkening coefficient from 0
     * (fully darkened) to 1.0 (fully bright)
     * @param color the original color
     * @param darkeningCoeff the darkening coeff, from 0 (fully darkened) to 1.0 (fully bright)
     * @return the darkened color with the original alpha
     */
    public static int darkerColor(int color, float darkeningCoeff) {
        int a = Color.alpha(color);
        // Each channel is scaled and rounded while alpha is kept, e.g. 255, 128, 64 with 0.5 give
        // 128, 64, 32. With a coefficient above 1 channels are capped, e.g. 200 * 1.5 = 300
        // becomes 255.
        int r = Math.round(Color.red(color) * darkeningCoeff);
        int g = Math.round(Color.green(color) * darkeningCoeff);
        int b = Math.round(Color.blue(color) * darkeningCoeff);

        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Log app information.
     *
     * @param context not used.
     * @param tag     the tag to identify the significant log entries.
     */
    public static void logAppInformation(Context context, String tag) {

        SIGNificantLog.i(tag, "onCreate, AppType: " + AppContext.getAppType().toString() + ", package: " + AppContext.mContext.getPackageName());

        SIGNificantLog.i(tag, "onCreate: Version " + AppContext.getAppVersionWithGitHash());

        // log build date information
        try {
            long buildDateVal = 1664458281093L;
            // Fixed value in epoch milliseconds, and getProductCreationDate reads it from here.
            AppMembers.sProductCreationDate = buildDateVal;
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            // Formatted in UTC with Locale.US, so the logged build date is the same on every
            // device.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            AppContext.mBuildDate = new Date(buildDateVal);
            AppContext.mBuildDateString = format.format(AppContext.mBuildDate);
            SIGNificantLog.i("Significant", "onCreate: Build date: " + AppContext.mBuildDateString);
        } catch (Exception ex) {
            SIGNificantLog.e(tag, "onCreate: Build date: Unknown", ex);
        }
    }
}
