/*
 * Holds the process-wide Android context, resources, preferences, current activity and the active
 * product type in static fields, and answers product questions from them. init(Activity) or
 * init(Context) must run first, because getAppName reads mResources, getLayoutInflater reads
 * mCurrentActivity and the other methods use fields that only init fills. The app type is kept
 * twice: sAppType is the type in use, and sOriginalAppType is the type fixed by init, which
 * decides whether setAppType may switch between the types that make up a combined product.
 * Version, name and package lookups are all keyed on the type in use.
 */
package com.evberel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.evberel.enums.AppType;
import com.evberel.preference.EncryptedPreferenceDataStore;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

import java.util.Date;
import java.util.HashMap;

/**
 * The AppContext holds the current application context.
 *
 *
 */
public final class AppContext {

    private final static String sClientVersionName = "2.13.0";

    private final static String sSignOnPhoneVersionName = "1.11.0";

    private final static String sESAWVersionName = "1.7.0";

    private final static String sEnrollVersionName = "1.5.0";

    private static final String sStandaloneVersionName = "1.8.0";

    public static final String sGitHash = "d2cbf71f";

    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean sIsSDKBuild = false;

    // app type
    private static AppType sAppType = AppType.unknown;
    /**
     * Only assigned here and in init, so it keeps the combined product type while setAppType
     * switches sAppType between that product's parts.
     */
    private static AppType sOriginalAppType = sAppType;

    /**
     * Filled in the static block for five single app types; the combined and unknown types have no
     * entry, so lookups for them return null.
     */
    public static final HashMap<AppType, String> sProductName;

    public static final HashMap<AppType, String> sProductPackageName;

    static {
        sProductName = new HashMap<AppType, String>();
        sProductName.put(AppType.SIGNificant4Android,
                "SIGNificant 4 Android");
        sProductName.put(AppType.SIGNificant4AndroidStandalone,
                "SIGNificant 4 Android Standalone");
        sProductName.put(AppType.Enroll,
                "SIGNificant 4 Android Enroll");
        sProductName.put(AppType.SIGNificantSignOnPhone4Android,
                "SIGNificant 4 Android SignOnPhone");
        sProductName.put(AppType.SIGNificantSignAnyWhere4Android,
                "SIGNificant 4 Android SignAnyWhere");

        sProductPackageName = new HashMap<AppType, String>();
        sProductPackageName.put(AppType.SIGNificant4Android,
                "com.evberel.signature");
        sProductPackageName.put(AppType.SIGNificant4AndroidStandalone,
                "com.evberel.signature.standalone");
        sProductPackageName.put(AppType.Enroll,
                "com.evberel.enrollment.refimpl");
        sProductPackageName.put(AppType.SIGNificantSignOnPhone4Android,
                "com.evberel.signonphone");
        sProductPackageName.put(AppType.SIGNificantSignAnyWhere4Android,
                "com.evberel.significantesaw");
    }

    public static Context mContext;

    public static Date mBuildDate;
    public static String mBuildDateString;

    /**
     * Set by init(Activity); it stays unchanged until the next call, so it still points at the
     * last activity passed in.
     */
    public static Activity mCurrentActivity = null;

    public static Activity mCurrentDialogActivity = null;

    /**
     * Only set when init(Activity) receives a DocumentImage and never cleared there, so it keeps
     * an earlier document activity after a later non-document activity is passed in.
     */
    public static DocumentImage mCurrentDocumentImage = null;

    public static Resources mResources = null;

    public static EncryptedPreferenceDataStore mPreferences = null;

    public static void init(Activity currentActivity) {
        mCurrentActivity = currentActivity;

        // The application context passed on below is not a DocumentImage, so the activity itself
        // is checked here.
        if (currentActivity instanceof DocumentImage) {
            mCurrentDocumentImage = (DocumentImage) currentActivity;
        }

        init(currentActivity.getApplicationContext());
    }

    public static void init(Context context) {
        mContext = context;

        // Created only once, so re-initialising after an activity change reuses the existing
        // store.
        if (mPreferences == null) {
            mPreferences = new EncryptedPreferenceDataStore(mContext);
        }

        mResources = mContext.getResources();

        // reset app type to orginal
        sOriginalAppType = sAppType = AppType.SIGNificant4Android;

        // Both type fields were just set to SIGNificant4Android, so isClientApp() is true here and
        // the default server URL is restored on every init.
        if (AppContext.isClientApp() || AppContext.isClientAndEnrollApp() ||
                AppContext.isClientAndSignOnPhoneApp()) {
            ServerUrlDefaults.restoreDefaultServerUrl();
        }

    }

    public static boolean isStandaloneApp() {
        return sAppType == AppType.SIGNificant4AndroidStandalone;
    }

    public static boolean isClientApp() {
        return sAppType == AppType.SIGNificant4Android;
    }

    public static boolean isSignOnPhoneApp() {
        return sAppType == AppType.SIGNificantSignOnPhone4Android;
    }

    public static boolean isESAWApp() {
        return sAppType == AppType.SIGNificantSignAnyWhere4Android;
    }

    public static boolean isEnrollApp() {
        return sAppType == AppType.Enroll;
    }

    /**
     * Compares the original type, so it stays true after setAppType has switched the current type
     * to Enroll.
     */
    public static boolean isClientAndEnrollApp() {
        return sOriginalAppType == AppType.SIGNificant4AndroidAndEnroll;
    }

    public static boolean isClientAndSignOnPhoneApp() {
        return sOriginalAppType == AppType.SIGNificant4AndroidAndSignOnPhone;
    }

    /**
     * Get product name
     *
     * @return Product name
     */
    public static String getProductName() {
        // Returns null for any type missing from sProductName, such as unknown.
        return sProductName.get(sAppType);
    }

    /**
     * Get product package name for specified app type
     *
     * @param appType Product app type
     * @return Product package name
     */
    public static String getProductPackageName(final AppType appType) {
        return sProductPackageName.get(appType);
    }

    /**
     * Get app type
     *
     * @return App type
     */
    public static AppType getAppType() {
        return sAppType;
    }

    /**
     * Set app type to client app, enroll app or sign on phone app
     * if the original app type combines them
     *
     * @param appType Product app type
     * @return true app type could be set and false otherwise
     */
    public static boolean setAppType(final AppType appType) {

        // test from client to enroll
        if (sOriginalAppType == AppType.SIGNificant4AndroidAndEnroll &&
                (appType == AppType.SIGNificant4Android || appType == AppType.Enroll)) {
            sAppType = appType;
            return true;
        }
        // test from client to extension
        else if (sOriginalAppType == AppType.SIGNificant4AndroidAndSignOnPhone &&
                (appType == AppType.SIGNificant4Android || appType == AppType
                        .SIGNificantSignOnPhone4Android)) {
            sAppType = appType;
            return true;
        } else {
            // nothing to do here
            return false;
        }
    }

    public static String getAppVersionWithGitHash() {
        return getAppVersion() + " (" + sGitHash + ")";
    }

    /**
     * The default branch covers unknown and the combined types, which have no version of their
     * own.
     */
    public static String getAppVersion() {
        switch (sAppType) {
            case SIGNificant4Android:
                return sClientVersionName;
            case SIGNificant4AndroidStandalone:
                return sStandaloneVersionName;
            case Enroll:
                return sEnrollVersionName;
            case SIGNificantSignAnyWhere4Android:
                return sESAWVersionName;
            case SIGNificantSignOnPhone4Android:
                return sSignOnPhoneVersionName;
            default:
                return "unknown";
        }
    }

    /**
     * Reads mResources, so init must have run first for the five named types.
     */
    public static String getAppName() {
        switch (sAppType) {
            case SIGNificant4Android:
                return mResources.getString(R.string.significant_app_name);
            case SIGNificant4AndroidStandalone:
                return mResources.getString(R.string.significant_app_name_standalone);
            case Enroll:
                return mResources.getString(R.string.significant_app_name_enroll);
            case SIGNificantSignOnPhone4Android:
                return mResources.getString(R.string.significant_app_name_signonphone);
            case SIGNificantSignAnyWhere4Android:
                return mResources.getString(R.string.significant_app_name_signanywhere);
            default:
                return "unknown";
        }
    }

    /**
     * Gets the document image related to the application state or the current activity
     * if no document image is set.
     *
     * @return image related to the current application
     * @throws ClassCastException if the current activity is not a DocumentImage
     */

    public static DocumentImage getDocumentImage() throws ClassCastException {
        // Falls back to the current activity; the cast yields null if no activity is set and
        // throws ClassCastException if that activity is not a DocumentImage.
        if (mCurrentDocumentImage == null) {
            return (DocumentImage) mCurrentActivity;
        }
        return mCurrentDocumentImage;
    }


    public static LayoutInflater getLayoutInflater(boolean needsDocumentActivity) {
        // Only client and standalone apps inflate through the document activity; every other case,
        // or needsDocumentActivity false, uses the current activity.
        if (needsDocumentActivity && (AppContext.isClientApp() || AppContext.isStandaloneApp())) {
            return getDocumentImage().getLayoutInflater();
        } else {
            return mCurrentActivity.getLayoutInflater();
        }
    }

    public static Boolean isCurrentActivityCaptureSignature() {
        // False when no activity is set, because instanceof is false for null.
        return (AppContext.mCurrentActivity instanceof CaptureSignature);
    }

    @SuppressWarnings("SameReturnValue")
    public static boolean isSDKBuild() {
        return sIsSDKBuild;
    }
}
