/*
 * Builds the list of Android runtime permissions the app asks for, requests them and reacts to the
 * user's answers. initUsedPermissions derives that list from resource flags, app type and API
 * level, gives each entry a sequential request code and checks that the manifest declares every
 * enabled permission; it runs on demand while the list is still empty. The request methods check
 * the current grant state, call ActivityCompat or open the all-files settings screen, and store in
 * pending fields the action to resume. onRequestPermissionsResult maps each answer back to an
 * entry, saves its state in encrypted preferences, replays pending work and refreshes the
 * permissions dialog. All of this state lives in one shared instance.
 */
package com.evberel.permissions;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evberel.enums.AttachType;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.extensions.ContextKt;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.SOPDesktopActivity;
import com.evberel.ui.SOPeSAWActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.PermissionsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the permission entries and pending follow-up actions for the whole app, reached through
 * sharedInstance. Call order matters: entries exist only after initUsedPermissions has run
 * (through showPermissionDialogIfNeeded or areAllRequiredPermissionsGranted). Until then, lookups
 * by name return null, so the request methods treat a permission as not needed.
 */
public class PermissionsHandler {

    /**
     * Prefix of the preference key under which savePermissionState stores an entry's state and
     * updatePermissionStates reads it back. The key is this prefix followed by the entry's
     * getPermissionNames() text.
     */
    private static final String PREFERENCE_KEY_PREFIX = "permission_";
    /**
     * Request code used when one system request covers two or more permission names. At most six
     * entries are built, so the per-entry codes run from 0 to 5 and never reach 100.
     */
    private static final int PERMISSIONS_REQUEST_SEVERAL = 100;

    /**
     * Created on the first call to sharedInstance, with no locking; every caller after that shares
     * the same lists and pending fields.
     */
    private static PermissionsHandler instance;

    /**
     * Account types that isPermissionAdditionalInfoProvided searches for an e-mail account, and
     * that the account chooser offers when none is found.
     */
    private static final String[] ALLOWED_ACCOUNT_TYPES = new String[] {
            "com.outlook.Z7.eas",
            "com.google.android.legacyimap",
            "com.google"
    };

    /**
     * Pending fields record what the user was trying to do when a permission was missing. The
     * request methods set them, and onRequestPermissionsResult replays and clears them once the
     * answer arrives.
     */
    private String pendingWorkstepId = null;
    private String pendingImageName = null;
    private AttachType pendingAttachType = null;
    private PictureAnnotationType pendingAnnotationType = null;
    private boolean pendingQrCodeScan = false;
    private boolean pendingDocumentFlag;
    private Uri pendingDocumentUri;
    private boolean pendingDocumentEditable;

    /**
     * Set when a read-storage or all-files request was started for the file explorer;
     * onRequestPermissionsResult then opens the explorer after storage is granted.
     */
    private boolean pendingFileExplorerFlag = false;

    /**
     * When false, updatePermissionStates removes optional entries, so neither the dialog nor later
     * lookups by name see them any more.
     */
    private boolean showOptionalPermissions = false;

    public boolean mProcessIntentAfterPermissionGranted = false;

    /**
     * Permission entries in the order initUsedPermissions added them. In the single-request path,
     * onRequestPermissionsResult uses the request code as a position in this list.
     */
    public ArrayList<UsedPermission> mUsedPermissions = new ArrayList<>();
    /**
     * Every permission name the manifest requests, appended while initUsedPermissions scans the
     * package info.
     */
    public ArrayList<String> mAllPermissions = new ArrayList<>();

    /**
     * Dialog last returned by getPermissionsDialog; onResume and onRequestPermissionsResult notify
     * it whenever states change.
     */
    private PermissionsDialog permissionsDialog;

    /**
     * Private so that instances come only from sharedInstance.
     */
    private PermissionsHandler() {}

    /**
     * Return the singleton instance of the PermissionsHandler class
     *
     * @return PermissionsHandler
     */
    public static PermissionsHandler sharedInstance() {
        // A null check with no locking, so this should be called from one thread, normally the UI
        // thread.
        if (instance == null) {
            instance = new PermissionsHandler();
        }
        return instance;
    }

    /**
     * Fills mUsedPermissions in a fixed order (phone state, accounts, storage, location,
     * Bluetooth, camera), numbering request codes from 0 as entries are added. It then checks the
     * manifest: every enabled flag whose permission the manifest declares is switched off, and a
     * RuntimeException names the first flag still left on.
     */
    private void initUsedPermissions() {

        // just an information, if defaults.xml were wrong configured (see further down)
        boolean activateGetAccountsPermission = false;
        boolean activatePhoneStatePermission = false;
        boolean activateWriteExternalStoragePermission = false;
        boolean activateManageExternalStoragePermission = false;
        boolean activateFineLocationPermission = false;
        boolean activateCoarseLocationPermission = false;
        boolean activateBluetoothConnectPermission = false;
        boolean activateBluetoothScanPermission = false;
        boolean activateCameraPermission = false;

        // The enroll app returns with an empty list, so areAllRequiredPermissionsGranted finds
        // nothing required and reports true, and this method runs again on every later check.
        if (AppContext.isEnrollApp()) {
            SIGNificantLog.d("PermissionHandler init: Enroll app does not have any dangerous permissions");
            return;
        }

        // Start from the resource defaults, then let the app-type blocks below override them; the
        // order of those blocks decides which value wins.
        activateGetAccountsPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_get_accounts_permission);
        activatePhoneStatePermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_read_phone_state_permission);
        activateWriteExternalStoragePermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission);
        // All-files access is switched on only when needsAllFileAccessPermission agrees (its own
        // resource flag, API 30+, target 30+ and a suitable app type), not directly from a
        // resource flag.
        activateManageExternalStoragePermission = needsAllFileAccessPermission();
        activateFineLocationPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission);
        activateCoarseLocationPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_coarse_location_permission);

        activateBluetoothConnectPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_bluetooth_connect_and_scan_permission);
        // connect and scan are activated by the same flag
        activateBluetoothScanPermission = activateBluetoothConnectPermission;

        // SignOnPhone turns storage off and takes camera from its own resource flag. The client
        // app enables camera only through the QR-scanner drawer flag. ESAW enables camera only if
        // the manifest already declares it, so the camera check further down cannot fail for ESAW.
        if (AppContext.isSignOnPhoneApp()) {
            SIGNificantLog.d("PermissionHandler init: SignOnPhone app does not need WRITE_EXTERNAL_STORAGE permissions");
            activateWriteExternalStoragePermission = false;
            activateManageExternalStoragePermission = false;
            activateCameraPermission = AppContext.mResources.getBoolean(R.bool.pref_default_activate_camera_permission);
        }
        if (AppContext.isClientApp()) {
            if (AppContext.mContext.getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner)) {
                activateCameraPermission = true;
            }
        }
        if (AppContext.isESAWApp()) {
            if (isPermissionInManifest(Manifest.permission.CAMERA)) {
                activateCameraPermission = true;
            }
            activateManageExternalStoragePermission = false;
        }

        // read previously saved values of using device's uuid
        String old_uuid = AppContext.mPreferences.getString("device_id", null);
        // A stored device id from an earlier run means the phone-state entry is skipped, because
        // the id is read from preferences instead.
        String old_uuid_device_only = AppContext.mPreferences.getString("device_id_only", null);

        // Next request code to assign. Example: with the accounts, storage and camera flags on,
        // they get codes 0, 1 and 2.
        int rcPermList = 0;

        // Request codes are assigned in the order the permissions are added; the request code is used
        // as index into mUsedPermissions when the result arrives.

        // Android API < 29
        if (activatePhoneStatePermission  && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            // The phone-state entry is the only one marked required together with GET_ACCOUNTS;
            // all the other entries are created as optional.
            if (old_uuid == null && old_uuid_device_only == null) {
                SIGNificantLog.d("PermissionHandler init: Add READ_PHONE_STATE as required permission");
                PackageManager pm = AppContext.mContext.getPackageManager();
                PermissionGroupInfo permGroupInfo = null;
                try {
                    PermissionInfo permInfo = pm.getPermissionInfo(Manifest.permission.READ_PHONE_STATE, PackageManager.GET_META_DATA);
                    permGroupInfo = pm.getPermissionGroupInfo(permInfo.group, PackageManager.GET_META_DATA);
                } catch (Exception e) {
                    SIGNificantLog.w("Failed to retrieve 'READ_PHONE_STATE' permission info", e);
                }
                // If looking up the group info fails, the entry is still added, with icon 0.
                mUsedPermissions.add(new UsedPermission(rcPermList++, Manifest.permission.READ_PHONE_STATE, true,
                        (permGroupInfo != null) ? permGroupInfo.icon : 0,
                        AppContext.mResources.getString(R.string.dialog_permissions_read_phone_state_title),
                        AppContext.mResources.getString(R.string.dialog_permissions_read_phone_state_details)));
            }
        }

        // GET_ACCOUNTS permission
        if (activateGetAccountsPermission) {
            SIGNificantLog.d("PermissionHandler init: Add GET_ACCOUNTS as required permission");
            PermissionGroupInfo permGroupInfo = null;
            PackageManager pm = AppContext.mContext.getPackageManager();
            try {
                PermissionInfo permInfo = pm.getPermissionInfo(Manifest.permission.GET_ACCOUNTS, PackageManager.GET_META_DATA);
                permGroupInfo = pm.getPermissionGroupInfo(permInfo.group, PackageManager.GET_META_DATA);
                // Some devices report the accounts permission without a group icon, so on API 23+
                // the contacts group is tried instead.
                if ((permGroupInfo == null) || (permGroupInfo.icon == 0)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permGroupInfo = pm.getPermissionGroupInfo("android.permission-group.CONTACTS", PackageManager.GET_META_DATA);
                    }
                }
            } catch (Exception e) {
                SIGNificantLog.w("Failed to retrieve 'GET_ACCOUNTS' permission info", e);
            }
            mUsedPermissions.add(new UsedPermission(rcPermList++, Manifest.permission.GET_ACCOUNTS, true,
                    (permGroupInfo != null) ? permGroupInfo.icon : 0,
                    AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_title),
                    AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_details)));
        }

        // storage permission
        if (activateWriteExternalStoragePermission || activateManageExternalStoragePermission) {
            // Storage becomes one entry. In all-files mode it holds only MANAGE_EXTERNAL_STORAGE;
            // otherwise it holds WRITE and READ together, so one answer covers both names.
            PermissionGroupInfo storagePermGroupInfo = null;
            String[] permissions;

            PackageManager pm = AppContext.mContext.getPackageManager();
            try {
                storagePermGroupInfo = pm.getPermissionGroupInfo("android.permission-group.STORAGE", PackageManager.GET_META_DATA);
            } catch (Exception e) {
                SIGNificantLog.w("Failed to retrieve 'STORAGE' permission group info", e);
            }

            if (activateManageExternalStoragePermission) {
                // MANAGE EXTERNAL STORAGE permission
                permissions = new String[] {Manifest.permission.MANAGE_EXTERNAL_STORAGE};
                SIGNificantLog.d("PermissionHandler init: Add MANAGE_EXTERNAL_STORAGE as optional permission");
            } else {
                // EXTERNAL STORAGE permission
                permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                SIGNificantLog.d("PermissionHandler init: Add WRITE_EXTERNAL_STORAGE as optional permission");
            }
            // Storage is optional, so the dialog can still be passed while it is denied.
            mUsedPermissions.add(new UsedPermission(rcPermList++, permissions, false,
                    (storagePermGroupInfo != null) ? storagePermGroupInfo.icon : 0,
                    AppContext.mResources.getString(R.string.dialog_permissions_write_external_storage_title),
                    AppContext.mResources.getString(R.string.esaw_dialog_permissions_write_external_storage_details)));
        }

        // location permission
        // for SOP < Android Q we prefer the coarse location permission
        if (activateFineLocationPermission
                && (!AppContext.isSignOnPhoneApp() || android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            // Fine location is chosen unless this is SignOnPhone below API 29. Example:
            // SignOnPhone on API 28 with both location flags on skips this branch and adds the
            // coarse entry below. The same app on API 29 adds fine only.
            String coarsePermission = Manifest.permission.ACCESS_FINE_LOCATION;
            SIGNificantLog.d("PermissionHandler init: Add ACCESS_FINE_LOCATION as optional permission");
            PermissionGroupInfo coarsePermissionGroupInfo = null;
            PackageManager pm = AppContext.mContext.getPackageManager();
            try {
                coarsePermissionGroupInfo = pm.getPermissionGroupInfo("android.permission-group.LOCATION", PackageManager.GET_META_DATA);
            } catch (Exception e) {
                SIGNificantLog.w("Failed to retrieve 'LOCATION' permission group info", e);
            }
            mUsedPermissions.add(new UsedPermission(rcPermList++, coarsePermission, false,
                    (coarsePermissionGroupInfo != null) ? coarsePermissionGroupInfo.icon : 0,
                    AppContext.mResources.getString(R.string.dialog_permissions_access_fine_location_title),
                    AppContext.mResources.getString(R.string.dialog_permissions_access_fine_location_details)));
        } else if (activateCoarseLocationPermission) {
            // Reached only when the fine branch was not taken, so at most one location entry
            // exists.
            String coarsePermission = Manifest.permission.ACCESS_COARSE_LOCATION;
            SIGNificantLog.d("PermissionHandler init: Add ACCESS_COARSE_LOCATION as optional permission");
            PermissionGroupInfo coarsePermissionGroupInfo = null;
            PackageManager pm = AppContext.mContext.getPackageManager();
            try {
                coarsePermissionGroupInfo = pm.getPermissionGroupInfo("android.permission-group.LOCATION", PackageManager.GET_META_DATA);
            } catch (Exception e) {
                SIGNificantLog.w("Failed to retrieve 'LOCATION' permission group info", e);
            }
            mUsedPermissions.add(new UsedPermission(rcPermList++, coarsePermission, false,
                    (coarsePermissionGroupInfo != null) ? coarsePermissionGroupInfo.icon : 0,
                    AppContext.mResources.getString(R.string.dialog_permissions_access_coarse_location_title),
                    AppContext.mResources.getString(R.string.dialog_permissions_access_coarse_location_details)));
        }

        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31, so no entry is made below
        // it. Both names share one entry and one request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (activateBluetoothConnectPermission) {
                SIGNificantLog.d("PermissionHandler init: Add BLUETOOTH_SCAN as optional permission");
                PermissionGroupInfo sensorsPermissionGroupInfo = null;
                PackageManager pm = AppContext.mContext.getPackageManager();
                try {
                    sensorsPermissionGroupInfo = pm.getPermissionGroupInfo("android.permission-group.NEARBY_DEVICES", PackageManager.GET_META_DATA);
                } catch (Exception e) {
                    SIGNificantLog.w("Failed to retrieve 'SENSORS' permission group info", e);
                }
                // Any request for this entry carries two names, so requestPermissions switches it
                // to PERMISSIONS_REQUEST_SEVERAL.
                String[] permissions = new String[] {BLUETOOTH_CONNECT, BLUETOOTH_SCAN};
                mUsedPermissions.add(new UsedPermission(rcPermList++, permissions, false,
                        (sensorsPermissionGroupInfo != null) ? sensorsPermissionGroupInfo.icon : 0,
                        AppContext.mResources.getString(R.string.dialog_permissions_bluetooth_title),
                        AppContext.mResources.getString(R.string.dialog_permissions_bluetooth_details)));
            }
        }

        // The CAMERA permission is only offered by the SOP, Client and ESAW apps.
        if (activateCameraPermission && (AppContext.isSignOnPhoneApp() || AppContext.isClientApp() || AppContext.isESAWApp())) {
            // This check repeats the app-type test, so a camera flag left on for any other app
            // type adds nothing here.
            String cameraPermission = Manifest.permission.CAMERA;;
            SIGNificantLog.d("PermissionHandler init: Add CAMERA as optional permission");
            PermissionGroupInfo cameraPermGroupInfo = null;
            PackageManager pm = AppContext.mContext.getPackageManager();
            try {
                PermissionInfo permInfo = pm.getPermissionInfo(Manifest.permission.CAMERA, PackageManager.GET_META_DATA);
                cameraPermGroupInfo = pm.getPermissionGroupInfo(permInfo.group, PackageManager.GET_META_DATA);
                // As with accounts, the camera group is fetched by name when the group found
                // through the permission has no icon.
                if ((cameraPermGroupInfo == null) || (cameraPermGroupInfo.icon == 0)) {
                    cameraPermGroupInfo = pm.getPermissionGroupInfo("android.permission-group.CAMERA", PackageManager.GET_META_DATA);
                }
            } catch (Exception e) {
                SIGNificantLog.w("Failed to retrieve 'CAMERA' permission info", e);
            }
            // SignOnPhone shows its own description text; the client and ESAW apps share the
            // general one.
            String dialogDescriptionText = AppContext.isSignOnPhoneApp() ?
                    AppContext.mResources.getString(R.string.dialog_permissions_camera_details_sop) :
                    AppContext.mResources.getString(R.string.dialog_permissions_camera_details);
            mUsedPermissions.add(new UsedPermission(rcPermList++, cameraPermission, false,
                    (cameraPermGroupInfo != null) ? cameraPermGroupInfo.icon : 0,
                    AppContext.mResources.getString(R.string.dialog_permissions_camera_title), dialogDescriptionText));
        }

        // Second pass: each permission found in the manifest clears its activation flag, so a flag
        // still true afterwards means the resources enable a permission the manifest does not
        // declare.
        try {
            String[] requestedPermissions = AppContext.mContext.getPackageManager().getPackageInfo(
                    AppContext.mContext.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest declares no permissions; the loop is
            // then skipped and every enabled flag raises below.
            if (requestedPermissions != null) {
                for (String requestedPermission : requestedPermissions) {
                    switch (requestedPermission) {
                        case Manifest.permission.READ_PHONE_STATE:
                            SIGNificantLog.d("PermissionHandler init: READ_PHONE_STATE permission set in AndroidManifest");
                            activatePhoneStatePermission = false;
                            break;
                        case Manifest.permission.GET_ACCOUNTS:
                            SIGNificantLog.d("PermissionHandler init: GET_ACCOUNTS permission set in AndroidManifest");
                            activateGetAccountsPermission = false;
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            SIGNificantLog.d("PermissionHandler init: WRITE_EXTERNAL_STORAGE permission set in AndroidManifest");
                            activateWriteExternalStoragePermission = false;
                            break;
                        case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                            SIGNificantLog.d("PermissionHandler init: MANAGE_EXTERNAL_STORAGE permission set in AndroidManifest");
                            activateManageExternalStoragePermission = false;
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            SIGNificantLog.d("PermissionHandler init: ACCESS_COARSE_LOCATION permission set in AndroidManifest");
                            activateFineLocationPermission = false;
                            break;
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            SIGNificantLog.d("PermissionHandler init: ACCESS_COARSE_LOCATION permission set in AndroidManifest");
                            activateCoarseLocationPermission = false;
                            break;
                        case android.Manifest.permission.CAMERA:
                            SIGNificantLog.d("PermissionHandler init: CAMERA permission set in AndroidManifest");
                            activateCameraPermission = false;
                            break;
                        case android.Manifest.permission.BLUETOOTH_CONNECT:
                            SIGNificantLog.d("PermissionHandler init: Bluetooth connect permission set in AndroidManifest");
                            activateBluetoothConnectPermission = false;
                            break;
                        case android.Manifest.permission.BLUETOOTH_SCAN:
                            SIGNificantLog.d("PermissionHandler init: Bluetooth scan permission set in AndroidManifest");
                            activateBluetoothScanPermission = false;
                            break;
                    }
                    // Appended on every run of this loop, including names outside the switch.
                    mAllPermissions.add(requestedPermission);
                }
            }
            // These checks use the flags, not the entries, so they run on every API level.
            // Example: the phone-state flag true on API 30 with no READ_PHONE_STATE in the
            // manifest still throws, even though no entry was added.
            if (activatePhoneStatePermission) {
                throw new RuntimeException("The flag \"pref_default_activate_read_phone_state_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.READ_PHONE_STATE. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (activateGetAccountsPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_get_accounts_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.GET_ACCOUNTS. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (activateWriteExternalStoragePermission) {
                throw new RuntimeException("The flag \"pref_default_activate_write_external_storage_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.WRITE_EXTERNAL_STORAGE. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (activateManageExternalStoragePermission) {
                throw new RuntimeException("The flag \"pref_default_activate_manage_external_storage_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.MANAGE_EXTERNAL_STORAGE. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (activateFineLocationPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_access_fine_location_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.ACCESS_FINE_LOCATION. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (activateCoarseLocationPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_access_coarse_location_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.ACCESS_COARSE_LOCATION. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            // The message depends on the app type. Example: a client app with the QR drawer flag
            // on and no CAMERA in the manifest gets the message naming
            // pref_default_show_nav_drawer_qrcode_scanner.
            if (activateCameraPermission) {
                if (AppContext.isSignOnPhoneApp() == true) {
                    throw new RuntimeException("The flag \"pref_default_activate_camera_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.CAMERA. Check the defaults.xml or the SDK's integration guide in the partner web.");
                } else {
                    throw new RuntimeException("The flag \"pref_default_show_nav_drawer_qrcode_scanner\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.CAMERA. Check the defaults.xml or the SDK's integration guide in the partner web.");
                }
            }
            if (activateBluetoothConnectPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.BLUETOOTH_CONNECT. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            if (activateBluetoothScanPermission) {
                throw new RuntimeException("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.BLUETOOTH_SCAN. Check the defaults.xml or the SDK's integration guide in the partner web.");
            }
            SIGNificantLog.d("PermissionHandler init: Permissions are correctly set in defaults.xml and AndroidManifest");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package itself cannot be found, the entries already added are kept and no
            // configuration error is raised.
            e.printStackTrace();
        }
    }

    /**
     * Shows the {@link PermissionsDialog}, if not all required permissions are granted.
     *
     * @param context Context
     * @param showOptionalPermissions whether optional permissions are kept in the list
     */
    public void showPermissionDialogIfNeeded(Context context, boolean showOptionalPermissions) {

        // Lazy initialisation, so the list reflects the resources at the first call.
        if ((mUsedPermissions == null) || (mUsedPermissions.size() == 0)) {
            initUsedPermissions();
        }
        // Must be stored before updatePermissionStates, which reads it to decide whether optional
        // entries are dropped.
        this.showOptionalPermissions = showOptionalPermissions;

        // Refreshes the states the dialog displays; the check below queries the system again on
        // its own.
        updatePermissionStates(context);

        // check if all required permissions are granted. If not, show the corresponding permission dialog
        if (!areAllRequiredPermissionsGranted(context)) {
            // Shows the dialog with id 116, the same id getPermissionsDialog removes before
            // building a new PermissionsDialog.
            AppContext.mCurrentActivity.showDialog(116);
        }
    }

    /**
     * Recomputes mIsGranted for each entry from the system state and, where not granted, from the
     * state stored by savePermissionState. Entries that are neither granted nor stored keep their
     * current value.
     */
    private void updatePermissionStates(Context context) {
        Iterator<UsedPermission> it = mUsedPermissions.iterator();
        while (it.hasNext()) {
            UsedPermission permission = it.next();
            // Removing through the iterator avoids a ConcurrentModificationException. The removal
            // is permanent for this instance, so a later call with optional entries enabled does
            // not bring them back.
            if (!showOptionalPermissions && permission.mIsRequired == false) {
                it.remove();
            }
        }
        // retrieve the current permission state
        SharedPreferences preferences = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");
        // A stored key is checked before asking for the rationale, because
        // shouldShowRequestPermissionRationale is also false for a permission never requested; the
        // key shows that the user has already answered once.
        for (UsedPermission permission : mUsedPermissions) {
            // Passing false checks for missing additional information without opening a settings
            // screen or account chooser.
            if (isPermissionGroupGranted(context, permission.mPermissionNames)) {
                permission.mIsGranted =
                        (areAllAdditionalInfoProvided(context, permission.mPermissionNames, false)) ?
                                PermissionState.GRANTED :
                                PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
                SIGNificantLog.i("Significant", permission.toString());
            } else if (preferences != null && preferences.contains(PREFERENCE_KEY_PREFIX + permission.getPermissionNames())) {
                // For a one-time entry, a stored GRANTED or GRANTED_BUT_REQUIRES_ADDITIONAL_INFO
                // becomes NOT_ASKED; any stored denied state is kept.
                if (permission.isOneTimePermission()) {
                    PermissionState permissionState =
                            PermissionState.valueOf(preferences.getString(PREFERENCE_KEY_PREFIX + permission.getPermissionNames(), PermissionState.NOT_ASKED.toString()));
                    // the permission is not granted anymore, so a stored granted state is reset
                    if ((permissionState == PermissionState.GRANTED) || (permissionState == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)) {
                        permissionState = PermissionState.NOT_ASKED;
                    }
                    permission.mIsGranted = permissionState;
                } else {
                    // Without a rationale after an earlier answer, the system will not show the
                    // prompt again, hence DENIED_ALWAYS; with a rationale the entry can be asked
                    // again.
                    if (!shouldShowRationaleForAll(permission.mPermissionNames)) {
                        permission.mIsGranted = PermissionState.DENIED_ALWAYS;
                    } else {
                        permission.mIsGranted = PermissionState.NOT_ASKED;
                    }
                }
            }
        }
    }

    /**
     * Dispatches the onResume() event to the {@link PermissionsDialog}.
     * @param context the application context.
     */
    public void onResume(Context context) {
        // Re-reads states when the activity resumes, so changes the user made in the system
        // settings meanwhile reach the open dialog.
        updatePermissionStates(context);
        SIGNificantLog.d("onResume: mPermissionsDialog = " + permissionsDialog);
        if (permissionsDialog != null) {
            permissionsDialog.onPermissionsUpdated();
        }
    }

    /**
     * True if either location level is granted; it queries the system directly and does not depend
     * on mUsedPermissions.
     */
    public boolean isAnyLocationPermissionAlreadyGranted() {
        return (isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * Checks the given permission
     * @param context the application context.
     * @param permissionName the checked permission.
     * @return {@code true} if the given permission has been granted or not.
     */
    public boolean isPermissionAlreadyGranted(Context context, String permissionName) {
        // All-files access is a special app access, not a runtime grant, so from API 30 it is read
        // from Environment.isExternalStorageManager instead of checkSelfPermission.
        if (permissionName.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
        }
        // Below API 30, MANAGE_EXTERNAL_STORAGE also goes through checkSelfPermission.
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks for the given group of permissions, if all of them are granted
     * @param context the application context.
     * @param permissionsNames the checked permission group
     * @return {@code true} if the given group of permissions has been granted or not.
     */
    private boolean isPermissionGroupGranted(Context context, String[] permissionsNames) {
        // A null array counts as not granted. An empty array skips the loop and counts as granted.
        if (permissionsNames != null) {
            for (String permission : permissionsNames) {
                if (!isPermissionAlreadyGranted(context, permission)) {
                    return false;
                }
            }
            // Reached only when every name passed; a single denied name, for example READ in the
            // WRITE and READ pair, makes the whole entry count as not granted.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the additional information some permissions need besides being granted. Permissions
     * without such needs are treated as provided.
     *
     * @param context the application context.
     * @param permissionString the checked permission
     * @param completeTheInformation whether missing information is requested from the user
     * @return {@code true} if the given permission and its possibly additional info needs are provided.
     */
    @SuppressLint("NewApi")
    private boolean isPermissionAdditionalInfoProvided(Context context, String permissionString, boolean completeTheInformation) {
        // assume with true, that permissions, which does not need any additional information will return true.
        try {
            // Only storage and GET_ACCOUNTS have extra needs; any other name drops out of the
            // switch and reaches the final return true.
            switch (permissionString) {
                case MANAGE_EXTERNAL_STORAGE:
                case WRITE_EXTERNAL_STORAGE:
                case READ_EXTERNAL_STORAGE:
                    // On Android 11+ with target 30+ and MANAGE_EXTERNAL_STORAGE in the manifest,
                    // storage access requires all files access.
                    boolean applyManageExternalStoragePermission = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            && (AppContext.mContext.getApplicationInfo().targetSdkVersion >= 30)
                            && isPermissionInManifest(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                    // check if permission is already granted
                    if (applyManageExternalStoragePermission) {
                        // When completeTheInformation is true, requestAllFilesAccessPermission is
                        // asked to open the settings screen. It applies its own conditions,
                        // including needsAllFileAccessPermission, so the screen may stay closed.
                        boolean externalStorageManager = Environment.isExternalStorageManager();
                        // The return value is the state before the user answers, because the
                        // settings screen reports back later.
                        if (completeTheInformation && (!externalStorageManager)) {
                            requestAllFilesAccessPermission(false);
                        }
                        return externalStorageManager;
                    }
                    break;
                case GET_ACCOUNTS:
                    // check if permission is already granted
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // on Android API >= 26 an account with an e-mail address has to be available
                        boolean accountFound = false;
                        // Accounts of the three allowed types are gathered and the first one whose
                        // name matches Patterns.EMAIL_ADDRESS counts. Example: one Google account
                        // named like an e-mail address gives true; only an account named "Work"
                        // gives false.
                        AccountManager am = AccountManager.get(context);
                        List<Account> accounts = new ArrayList<>();
                        for (String accountType : ALLOWED_ACCOUNT_TYPES) {
                            Collections.addAll(accounts, am.getAccountsByType(accountType));
                        }
                        for (Account account : accounts) {
                            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                                accountFound = true;
                                break;
                            }
                        }
                        // if no matching account was found, the user is asked to choose an account
                        if (completeTheInformation && (!accountFound)) {
                            // Opens the system account chooser limited to the allowed types, with
                            // request code 14. The method returns false at once because the choice
                            // arrives later.
                            Intent intent = AccountManager.newChooseAccountIntent(null, null, ALLOWED_ACCOUNT_TYPES,
                                    AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_details), null, null, null);
                            if (intent != null) {
                                AppContext.mCurrentActivity.startActivityForResult(intent, 14);
                            }
                            // Below API 26 the switch breaks out without this check, and the
                            // account need counts as met.
                            return false;
                        } else {
                            return accountFound;
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any failure, such as an account query throwing, counts as information not provided.
            SIGNificantLog.w("checkPermissionAdditionalInfoProvided() for permission '" + permissionString +
                    "' failed with exception: ", ex);
            return false;
        }
        // as default true, because not all permissions need additional information
        return true;
    }

    /**
     * Runs isPermissionAdditionalInfoProvided for every name and stops at the first failure, so at
     * most one settings screen or chooser is opened per call. A null array returns false.
     */
    private boolean areAllAdditionalInfoProvided(Context context, String[] permissionsNames, boolean completeTheInformation) {
        if (permissionsNames != null) {
            for (String permission : permissionsNames) {
                if (!isPermissionAdditionalInfoProvided(context, permission, completeTheInformation)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rationale is asked of the current activity, not of any context passed in.
     */
    private boolean shouldShowRationale(String permissionString) {
        return ActivityCompat.shouldShowRequestPermissionRationale(AppContext.mCurrentActivity, permissionString);
    }

    /**
     * True only when every name has a rationale; a null array gives false, which callers read as
     * DENIED_ALWAYS.
     */
    private boolean shouldShowRationaleForAll(String[] permissionsNames) {
        if (permissionsNames != null) {
            for (String permission : permissionsNames) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(AppContext.mCurrentActivity, permission)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks with regards to all previously added required permissions, if all of them are already granted
     * @param context the application context.
     * @return {@code true} if all of the previously added required permissions are already granted
     */
    public boolean areAllRequiredPermissionsGranted(Context context) {

        // initialize the permission list from defaults.xml and the AndroidManifest, if not done yet
        if ((mUsedPermissions == null) || (mUsedPermissions.size() == 0)) {
            initUsedPermissions();
        }
        // Only required entries are checked; optional ones never keep the dialog open. An empty
        // list returns true.
        for (UsedPermission permission : mUsedPermissions) {
            String[] permissionStrings = permission.mPermissionNames;
            // As built by initUsedPermissions, only the phone-state and accounts entries are
            // required, so these two drive whether the dialog is shown.
            if (permission.mIsRequired) {
                // if a required permission check fails, display the dialog
                if (!isPermissionGroupGranted(context, permissionStrings)) {
                    SIGNificantLog.i("Significant", "Show permission dialog, because at least the required permission "
                            + permission.getPermissionNames() + " is not accepted!");
                    return false;
                }
                // a granted required permission may still need additional information
                if (!areAllAdditionalInfoProvided(context, permissionStrings, false)) {
                    SIGNificantLog.i("Significant", "Show permission dialog, because at least the required permission "
                            + permission.getPermissionNames() + " requires additional bits of information!");
                    return false;
                }
            }
        }
        // Reaching here means every required entry is granted and has its additional information.
        return true;
    }

    /**
     * Removing dialog 116 makes the activity build it again the next time it is shown. A new
     * PermissionsDialog is made unless the stored one is still showing, which keeps the open
     * dialog and its onPermissionsUpdated callbacks tied to one instance.
     */
    public PermissionsDialog getPermissionsDialog() {
        AppContext.mCurrentActivity.removeDialog(116);
        if (permissionsDialog == null || !permissionsDialog.isShowing()) {
            permissionsDialog = new PermissionsDialog(AppContext.mCurrentActivity);
        }
        SIGNificantLog.d("getPermissionsDialog: mPermissionsDialog = " + permissionsDialog);
        return permissionsDialog;
    }

    /**
     * Checks whether the permissions needed for the DeviceUuidFactory are already granted.
     *
     * @param context the application context.
     * @return {@code true} if the DeviceUuidFactory can be created
     */
    public boolean isDeviceUuidFactorAlreadyCreatable(Context context) {
        // Without a context the resources cannot be read, so the factory counts as not creatable.
        if (context == null) {
            SIGNificantLog.w("isDeviceUuidFactorAlreadyCreatable - context is null ");
            return false;
        }
        // Each condition holds when its resource flag is off or the permission is granted.
        // Example: phone-state flag off and accounts flag on need GET_ACCOUNTS granted plus an
        // e-mail account.
        boolean phoneStateGranted = !context.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission)
                || isPermissionAlreadyGranted(context, Manifest.permission.READ_PHONE_STATE);
        // Passing false only checks for an e-mail account and never opens the chooser.
        boolean acountsGranted = !context.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission)
                || (isPermissionAlreadyGranted(context, Manifest.permission.GET_ACCOUNTS)
                && isPermissionAdditionalInfoProvided(context, GET_ACCOUNTS, false));
        return (phoneStateGranted && acountsGranted);
    }

    /**
     * Check, if the given permission is mentioned in the AndroidManifest.xml
     * @param permissionName a permission String like "android.permission.POST_NOTIFICATIONS"
     * @return true, if the permission String is found
     */
    public boolean isPermissionInManifest(String permissionName) {
        // Each call reads the package info again; nothing is cached.
        try {
            // Null or empty names skip the lookup and return false.
            if (!TextUtils.isEmpty(permissionName)) {
                String[] requestedPermissions = null;
                PackageManager packageManager = AppContext.mContext.getPackageManager();
                if (packageManager != null) {
                    PackageInfo info = packageManager.getPackageInfo(AppContext.mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
                    requestedPermissions = info.requestedPermissions;
                }
                // A missing or empty permission array also yields false.
                if ((requestedPermissions != null) && (requestedPermissions.length > 0)) {
                    for (String permission : requestedPermissions) {
                        if (permissionName.equals(permission)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SIGNificantLog.w("Significant", "Failed to check availability of '" + permissionName +
                    "' permission in AndroidManifest.xml:", e);
        }
        // Also returned when the lookup throws; the failure is only logged.
        return false;
    }

    /**
     * Requests the camera permission when executing a QR-code scan
     * @param currentActivity
     * @param executeQRCodeScan
     * @return True if the QR-code scan can be executed.
     */
    public boolean requestCameraPermission(Context currentActivity, boolean executeQRCodeScan) {
        // No camera entry means camera was not configured for this app, and the scan may go ahead
        // at once.
        UsedPermission permission = findUsedPermission(CAMERA);
        // When the request is still open, the scan flag is stored, and onRequestPermissionsResult
        // runs the scanner after a grant on the camera entry.
        if (permission != null) {
            boolean cameraPermissionGranted = requestPermission(currentActivity, permission);
            if (!cameraPermissionGranted) {
                pendingQrCodeScan = executeQRCodeScan;
            }
            return cameraPermissionGranted;
        }
        return true;

    }

    /**
     * Requests the camera permission when intending image attaching
     * @param workstepId
     * @param imageName
     * @param attachType
     * @return True if the image can be attached
     */
    public boolean requestCameraPermission(Context currentActivity, String workstepId, String imageName, AttachType attachType) {
        // Same lookup as the QR overload; the attach parameters are stored only when the grant is
        // still missing.
        UsedPermission permission = findUsedPermission(CAMERA);
        if (permission != null) {
            boolean cameraPermissionGranted = requestPermission(currentActivity, permission);
            if (!cameraPermissionGranted) {
                // Clearing the annotation type leaves only the attach action for
                // onRequestPermissionsResult to resume. The annotation overload below clears the
                // attach type in the same way.
                pendingAnnotationType = null;
                pendingWorkstepId = workstepId;
                pendingImageName = imageName;
                pendingAttachType = attachType;
            }
            return cameraPermissionGranted;
        }
        return true;
    }

    /**
     * Requests the camera permission when intending image annotations
     * @param workstepId
     * @param imageName
     * @param annotationType
     * @return True if the annotation can be started
     */
    public boolean requestCameraPermission(Context currentActivity, String workstepId, String imageName, PictureAnnotationType annotationType) {
        UsedPermission permission = findUsedPermission(CAMERA);
        if (permission != null) {
            boolean cameraPermissionGranted = requestPermission(currentActivity, permission);
            if (!cameraPermissionGranted) {
                pendingAttachType = null;
                pendingWorkstepId = workstepId;
                pendingImageName = imageName;
                pendingAnnotationType = annotationType;
            }
            return cameraPermissionGranted;
        }
        return true;
    }

    /**
     * Requests scan, connect and, if asked, fine location in one system prompt. Each is added only
     * while its entry is NOT_ASKED. Nothing is returned, so callers learn the outcome through
     * onRequestPermissionsResult.
     */
    public void requestBluetoothPermissions(boolean neededForFineLocationScanning) {
        // The version check must come first, because the manifest checks below use names that only
        // exist from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // the bluetooth runtime permissions only exist on Android API >= 31
            return;
        }

        // check first, if the required AndroidManifest statements are set, because otherwise
        // finding bluetooth devices is not possible
        if (!isPermissionInManifest(BLUETOOTH_CONNECT)) {
            // Without the manifest entries a runtime request could not succeed, so the method
            // stops after logging.
            SIGNificantLog.e("Permission bluetooth connect is missing. Therefore no connected bluetooth devices can be found.", null);
            return;
        }
        if (!isPermissionInManifest(BLUETOOTH_SCAN)) {
            SIGNificantLog.e("Permission bluetooth scan is missing. Therefore no bluetooth devices can be found.", null);
            return;
        }

        // collect the permissions not asked yet
        List<UsedPermission> permissionList = new ArrayList<>();
        // getPermissionState reports NOT_ASKED when no entry exists, so findUsedPermission can put
        // null into the list. The exception that requestPermissions then raises is caught below
        // and logged as the configuration message.
        if( getPermissionState(BLUETOOTH_SCAN) == PermissionState.NOT_ASKED) {
            permissionList.add(findUsedPermission(BLUETOOTH_SCAN));
        }
        if( getPermissionState(BLUETOOTH_CONNECT) == PermissionState.NOT_ASKED) {
            permissionList.add(findUsedPermission(BLUETOOTH_CONNECT));
        }
        if (neededForFineLocationScanning && (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.NOT_ASKED)) {
            permissionList.add(findUsedPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        }
        // With no name left to ask, no prompt is shown and only the denied-state checks below run.
        if (permissionList.size() > 0) {
            try {
                // Bluetooth alone contributes two names, so the request goes out with
                // PERMISSIONS_REQUEST_SEVERAL and returns through the first branch of
                // onRequestPermissionsResult.
                requestPermissions(AppContext.mContext, permissionList);
            } catch (Exception ex) {
                SIGNificantLog.e("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml must be true, to ask for the permission.", null);
                return;
            }
        }
        // These checks only log which feature is blocked and return; the first DENIED_ALWAYS found
        // is reported.
        if (getPermissionState(BLUETOOTH_SCAN) == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission bluetooth connect is denied by the user. Therefore the device can't find new bluetooth devices.");
            return;
        } else if (getPermissionState(BLUETOOTH_CONNECT) == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission bluetooth connect is denied by the user. Therefore the device can't communicate with already-paired bluetooth devices.");
            return;
        } else if (neededForFineLocationScanning && (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.DENIED_ALWAYS)) {
            SIGNificantLog.d("Permission access fine location is denied by the user.");
            return;
        }
    }
    /**
     * Requests the fine location permission
     * @param currentActivity
     * @return True if the fine location permission was granted
     */
    public boolean requestFineLocationPermission(Context currentActivity) {
        // Delegates without a storage request.
        return requestFineLocationPermission(currentActivity, false);
    }
    /**
     * Optionally bundles storage with fine location so the user sees one prompt. The storage entry
     * is chosen by mode: MANAGE_EXTERNAL_STORAGE in all-files mode, otherwise
     * WRITE_EXTERNAL_STORAGE.
     */
    public boolean requestFineLocationPermission(Context currentActivity, boolean requestWriteExternalStorage) {
        UsedPermission locationPermission = findUsedPermission(ACCESS_FINE_LOCATION);
        UsedPermission storagePermission = null;
        if (requestWriteExternalStorage) {
            if (needsAllFileAccessPermission()) {
                storagePermission = findUsedPermission(MANAGE_EXTERNAL_STORAGE);
            } else {
                storagePermission = findUsedPermission(WRITE_EXTERNAL_STORAGE);
            }
        }
        // Two entries go into one requestPermissions call; with only one found it goes through
        // requestPermission; with none nothing is requested.
        if (locationPermission != null && storagePermission != null) {
            requestPermissions(currentActivity, locationPermission, storagePermission);
        } else if (locationPermission != null || storagePermission != null) {
            requestPermission(currentActivity, locationPermission != null ? locationPermission : storagePermission);
        }
        // Reads the cached mIsGranted, which the request methods set to GRANTED only for entries
        // already granted. A prompt that is still open, or a missing location entry, therefore
        // gives false.
        return ((locationPermission != null) && (PermissionState.GRANTED == locationPermission.mIsGranted));
    }

    /**
     * Requests the coarse location permission
     * @param currentActivity
     * @return True if the coarse permission was granted
     */
    public boolean requestCoarseLocationPermission(Context currentActivity) {
        // No coarse entry means it was not configured, which counts as nothing to request.
        UsedPermission permission = findUsedPermission(ACCESS_COARSE_LOCATION);
        if (permission != null) {
            return requestPermission(currentActivity, permission);
        }
        return true;
    }

    /**
     * If needed, the method requests permission to write storage
     * @return whether the needed permission is granted
     */
    public boolean hasStoragePermission() {
        // Starts as true, but every branch below returns its own result.
        boolean hasPermission = true;
        // In all-files mode only isExternalStorageManager counts; the runtime storage permissions
        // are ignored.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionsHandler.sharedInstance().needsAllFileAccessPermission()) {
                hasPermission = Environment.isExternalStorageManager();
                return hasPermission;
            }
        }
        // WRITE granted is enough on its own.
        if (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            // READ missing returns false without prompting.
            if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return false;
            } else {
                // Reached only when READ is granted and WRITE is not; the result of
                // requestStoragePermission is passed on.
                return PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
            }
        }
    }

    /**
     * Requests the needed permissions (WRITE_EXTERNAL_STORAGE or MANAGE_EXTERNAL_STORAGE)
     * @param context
     * @return whether the permission is already granted
     */
    public boolean requestStoragePermission(Context context) {
        // In all-files mode the settings screen is opened and true is returned at once, before the
        // user has answered.
        if (needsAllFileAccessPermission()) {
            requestAllFilesAccessPermission(false);
            return true;
        } else {
            // Otherwise a normal runtime request for the storage entry.
            return requestWriteStoragePermission(context);
        }
    }

    /**
     * Requests the permission to write storage
     *
     * @param currentActivity
     * @return True if the storage write permission was granted
     */
    private boolean requestWriteStoragePermission(Context currentActivity) {
        // Finds the storage entry through WRITE_EXTERNAL_STORAGE; in all-files mode that entry
        // holds only MANAGE, and whether it matches depends on isOfType.
        UsedPermission permission = findUsedPermission(WRITE_EXTERNAL_STORAGE);
        if (permission != null) {
            return requestPermission(currentActivity, permission);
        }
        return true;
    }

    /**
     * Checks if the permission to write external storage is required at all
     * @return whether any of the external storage permissions are necessary
     */
    public boolean isAnyStoragePermissionActive() {
        // Reads only the two resource flags; app type, API level and manifest are not considered.
        return (AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission) ||
                AppContext.mResources.getBoolean(R.bool.pref_default_activate_manage_external_storage_permission));
    }

    /**
     * mainly checks for Android R.
     * @return True, if the external storage permission should be checked.
     */
    public boolean needsAllFileAccessPermission() {
        // All five conditions must hold. Example: a client app on an API 30 device with target 30
        // and the manage flag on gives true; the same app on API 29, or SignOnPhone on any
        // version, gives false.
        return (!AppContext.isESAWApp() && !AppContext.isEnrollApp()
                && !AppContext.isSignOnPhoneApp()
                && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                && (AppContext.mContext.getApplicationInfo().targetSdkVersion >= 30)
                && AppContext.mResources.getBoolean(R.bool.pref_default_activate_manage_external_storage_permission));
    }

    /**
     * Missing entry counts as nothing to request.
     */
    public boolean requestReadExternalStoragePermission(Context currentActivity) {
        UsedPermission permission = findUsedPermission(READ_EXTERNAL_STORAGE);
        if (permission != null) {
            return requestPermission(currentActivity, permission);
        }
        return true;
    }

    /**
     * Checks for the file selection flag, if any storage permission is needed
     * @param fileExplorerRequested
     * @return whether the needed storage permission is granted
     */
    public boolean hasStoragePermission(Context context, boolean fileExplorerRequested) {
        // The file-explorer flag matters only outside all-files mode, where it is kept for replay
        // after a runtime grant.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionsHandler.sharedInstance().needsAllFileAccessPermission()) {
                return Environment.isExternalStorageManager();
            }
        }
        // Outside all-files mode the READ entry is requested and the explorer flag is stored while
        // the grant is missing.
        return requestReadStorageWithFlag(context, fileExplorerRequested);
    }

    /**
     * Handles all permission requests to read from storage
     *
     * @param currentActivity
     * @param fileExplorerRequested
     * @return True if the read storage permission was granted
     */
    private boolean requestReadStorageWithFlag(Context currentActivity, boolean fileExplorerRequested) {
        // All-files mode or a missing READ entry skips the request and reports true.
        UsedPermission permission = findUsedPermission(READ_EXTERNAL_STORAGE);
        if (permission != null && !needsAllFileAccessPermission()) {
            boolean readStoragePermissionGranted = requestPermission(currentActivity, permission);
            if (!readStoragePermissionGranted) {
                // Stored only when the grant is missing; onRequestPermissionsResult then opens the
                // file explorer after storage is granted in a client or standalone app.
                pendingFileExplorerFlag = fileExplorerRequested;
            }
            return readStoragePermissionGranted;
        }
        return true;
    }

    /**
     * Requests the dangerous permission READ_EXTERNAL_STORAGE, if necessary
     * @param context Context
     * @param documentUri Uri
     * @param cropActivityRequested boolean
     * @param resetSignature boolean
     * @return whether the read storage permission is granted
     */
    public boolean requestReadExternalStoragePermission(Context context, Uri documentUri, boolean cropActivityRequested, boolean resetSignature) {
        // Works like requestReadStorageWithFlag but stores the document to load once storage is
        // granted.
        UsedPermission permission = findUsedPermission(READ_EXTERNAL_STORAGE);
        if (permission != null) {
            boolean storageReadPermissionGranted = requestPermission(context, permission);
            // pendingDocumentUri, crop flag and editable flag are replayed by
            // onRequestPermissionsResult through
            // WorkstepDocumentHandler.loadWorkstepDocumentFromUri.
            if (!storageReadPermissionGranted) {
                this.pendingDocumentUri = documentUri;
                this.pendingDocumentFlag = cropActivityRequested;
                this.pendingDocumentEditable = resetSignature;
            }
            return storageReadPermissionGranted;
        }
        return true;
    }

    /**
     * Opens the system all-files screen for this package with request code 17 when all-files mode
     * applies and access is not yet held. The explorer flag is stored only when the screen is
     * actually opened.
     */
    public void requestAllFilesAccessPermission(boolean fileExplorerRequested) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (needsAllFileAccessPermission() == true) {
                if (Environment.isExternalStorageManager() == false) {
                    // Open MANAGE EXTERNAL STORAGE screen
                    Uri uri = Uri.parse("package:" + AppContext.mContext.getPackageName());
                    // The package: URI makes the settings screen open for this app directly
                    // instead of the full list of apps.
                    AppContext.mCurrentActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), 17);
                    pendingFileExplorerFlag = fileExplorerRequested;
                }
            }
        }
    }

    /**
     * Same screen as the overload above, but it stores the document to load after access is
     * granted.
     */
    public boolean requestAllFilesAccessPermission(Uri documentUri, boolean cropActivityRequested, boolean resetSignature) {
        // needsAllFileAccessPermission includes the API 30 check, so the screen is opened only
        // from API 30 on.
        if (needsAllFileAccessPermission() == true) {
            if (Environment.isExternalStorageManager() == false) {
                // Open MANAGE EXTERNAL STORAGE screen
                Uri uri = Uri.parse("package:" + AppContext.mContext.getPackageName());
                AppContext.mCurrentActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), 17);
                this.pendingDocumentUri = documentUri;
                this.pendingDocumentFlag = cropActivityRequested;
                this.pendingDocumentEditable = resetSignature;
            }
        }
        // When the screen was just opened, this is still the state before the user's choice.
        return Environment.isExternalStorageManager();
    }

    /**
     * Checks if permission is granted or not and requests permission, if not granted, respectively.
     *
     * @param currentActivityContext required context to request permission
     * @param permission permission, which shall be checked and possibly requested
     * @return whether permission is granted or not
     */
    public boolean requestPermission(Context currentActivityContext, UsedPermission permission) {
        // A storage entry in all-files mode cannot be requested at runtime, so the settings screen
        // is opened and hasStoragePermission gives the result.
        if (permission.getPermissionNames().contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            requestAllFilesAccessPermission(false);
            return hasStoragePermission();
        } else if (!isPermissionGroupGranted(currentActivityContext, permission.mPermissionNames)) {
            // The request runs asynchronously. The re-check below gives the state before the user
            // answers, which is normally false; the real answer arrives in
            // onRequestPermissionsResult with this entry's request code.
            ActivityCompat.requestPermissions(AppContext.mCurrentActivity, permission.mPermissionNames, permission.mRequestCode);
            return isPermissionGroupGranted(currentActivityContext, permission.mPermissionNames);
        } else if (!areAllAdditionalInfoProvided(currentActivityContext, permission.mPermissionNames, true)) {
            // Passing true above has already opened the account chooser or settings screen for the
            // missing information.
            permission.mIsGranted = PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
            return false;
        }

        // Only reached when the entry is granted and complete.
        permission.mIsGranted = PermissionState.GRANTED;
        return true;
    }

    /**
     * Requests all permissions from the given array
     */
    public boolean requestPermissions(Context currentActivityContext, UsedPermission... permissions) {

        // Wraps the varargs in a list; see the list overload for how the request code is chosen.
        return requestPermissions(currentActivityContext, Arrays.asList(permissions));

    }

    /**
     * Requests all permissions from the given list.
     */
    public boolean requestPermissions(Context currentActivityContext, List<UsedPermission> permissions) {
        // Gathers the names of every entry that still needs a prompt and sends them in one system
        // request; entries already complete are only marked GRANTED.
        List<String> permissionsToRequest = new ArrayList<>();
        // Stays Integer.MAX_VALUE unless an entry that is not yet granted updates it below.
        int requestCode = Integer.MAX_VALUE;
        for (UsedPermission permission : permissions) {

            // Example: fine location (one name) and then storage (WRITE and READ). After the first
            // entry the list holds 1 name, so its own code is used; after the second it holds 3,
            // so the code becomes PERMISSIONS_REQUEST_SEVERAL.
            if (!isPermissionGroupGranted(currentActivityContext, permission.mPermissionNames)) {
                String[] permissionNames = permission.mPermissionNames;
                if (permissionNames != null) {
                    Collections.addAll(permissionsToRequest, permissionNames);
                }
                // The size counts names gathered so far, so a single entry with two names also
                // switches to the shared code.
                requestCode = permissionsToRequest.size() >= 2 ? PERMISSIONS_REQUEST_SEVERAL : permission.mRequestCode;
            } else if (!areAllAdditionalInfoProvided(currentActivityContext, permission.mPermissionNames, true)) {
                String[] permissionNames = permission.mPermissionNames;
                if (permissionNames != null) {
                    Collections.addAll(permissionsToRequest, permissionNames);
                }
                // Granted entries that lack information are prompted again with their names;
                // passing true above has already opened the screen for the information. The
                // request code is left as it is.
                permission.mIsGranted = PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
            } else {
                permission.mIsGranted = PermissionState.GRANTED;
            }
        }

        // An empty list means every entry was complete, and true is returned without a prompt.
        if (permissionsToRequest.size() > 0) {
            String[] permissionNames = permissionsToRequest.toArray(new String[0]);
            ActivityCompat.requestPermissions(AppContext.mCurrentActivity,
                    permissionNames,
                    requestCode);
            // As with requestPermission, the request is asynchronous, so this re-check is taken
            // before the user answers.
            return isPermissionGroupGranted(currentActivityContext, permissionNames);
        } else {
            return true;
        }
    }

    /**
     * Searches an instance of UsedPermission by name inside mUsedPermissions
     *
     * @param permissionName usually the android.permission.* name
     * @return instance of UsedPermission with the specified permission name inside mPermissions or null otherwise
     */
    private UsedPermission findUsedPermission(String permissionName) {
        // Returns the first entry for which isOfType matches, in list order.
        for (UsedPermission usedPermission : mUsedPermissions) {
            if (usedPermission.isOfType(permissionName)) {
                return usedPermission;
            }
        }
        return null;
    }

    /**
     * Returns the permission state of a UsedPermission, which is found by the given permission name.
     *
     * @param permissionName
     * @return Returns the permission state of a UsedPermission
     */
    public PermissionState getPermissionState(String permissionName) {
        // Uses the cached mIsGranted; the system is not queried here.
        UsedPermission requestedUsedPermission = findUsedPermission(permissionName);
        if (requestedUsedPermission != null) {
            return requestedUsedPermission.mIsGranted;
        }
        // Missing entries report NOT_ASKED, which requestBluetoothPermissions uses to decide
        // whether to ask.
        return PermissionState.NOT_ASKED;
    }

    /**
     * Constructs DeviceUuidFactory only when isDeviceUuidFactorAlreadyCreatable allows it.
     */
    private void createDeviceUuidIfPossible(Context context) {
        if (sharedInstance().isDeviceUuidFactorAlreadyCreatable(context) == true) {
            // The new instance is not kept; only its construction matters here.
            new DeviceUuidFactory(context);
        }
    }

    /**
     * Saves the given value to {@link SharedPreferences} by permission type.
     *
     * @param permission            {@link UsedPermission} instance which defines type of stored permission value
     * @param permissionGranted     defines whether permission is granted or not
     * @param additionalInfoGranted defines whether permission is has completed additional information
     */
    @SuppressLint("ApplySharedPref")
    private void savePermissionState(UsedPermission permission, boolean permissionGranted, boolean additionalInfoGranted) {
        // Granted splits on additional information; denied splits on the rationale. Example:
        // denied with a rationale gives DENIED_ONE_TIME, and denied without one gives
        // DENIED_ALWAYS.
        if (permissionGranted) {
            permission.mIsGranted =
                    (additionalInfoGranted) ?
                            PermissionState.GRANTED :
                            PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
        } else {
            // Called after the system answered, so a missing rationale here means the prompt is
            // now blocked rather than never shown.
            permission.mIsGranted =
                    (!shouldShowRationaleForAll(permission.mPermissionNames)) ?
                            PermissionState.DENIED_ALWAYS :
                            PermissionState.DENIED_ONE_TIME;
        }

        // Preferences can be null, in which case the state stays in memory only and
        // updatePermissionStates cannot restore it later.
        SharedPreferences preferences = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");
        if (preferences != null) {
            // commit writes synchronously, so the stored key is in place before the next
            // updatePermissionStates reads it; the lint suppression above is for this.
            preferences
                    .edit()
                    .putString(PREFERENCE_KEY_PREFIX + permission.getPermissionNames(), permission.mIsGranted.toString())
                    .commit();
        }

        SIGNificantLog.i("Significant", "setPermissionState: " + permission.toString());
    }

    /**
     * This method is called, when the user has responded to the Android runtime permission request dialog by
     * either allowing or denying the requested permission.
     *
     * @param requestCode  The request code, which was given by the previous call to trigger the permission request.
     * @param permissions  The requested permission, which was originally called with this requestCode.
     * @param grantResults Contains the information, which permission is accepted (value = 0).
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Normal entry point: missing additional information may still be requested.
        onRequestPermissionsResult(requestCode, permissions, grantResults, false);
    }

    /**
     * This method is called, when the user has responded to the Android runtime permission request dialog by
     * either allowing or denying the requested permission.
     *
     * @param requestCode  The request code, which was given by the previous call to trigger the permission request.
     * @param permissions  The requested permission, which was originally called with this requestCode.
     * @param grantResults Contains the information, which permission is accepted (value = 0).
     * @param recursive    if true, missing additional information is not requested again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, final boolean recursive) {
        // The shared code is handled by name, because one request covered names of several
        // entries; any other code is used as a position in mUsedPermissions.
        if (requestCode == PERMISSIONS_REQUEST_SEVERAL) {
            SIGNificantLog.i("Significant", "onRequestPermissionsResult: PERMISSIONS_REQUEST_SEVERAL");
            // Each returned name is matched to its entry and saved on its own.
            for (int pos = 0; pos < permissions.length; ++pos) {
                // An empty grantResults array, which the system returns when the request was
                // interrupted, counts as denied.
                boolean permissionGranted = (grantResults.length > 0) && (grantResults[pos] == PackageManager.PERMISSION_GRANTED);
                // Names without an entry, for example after optional entries were removed, are
                // skipped.
                UsedPermission permission = findUsedPermission(permissions[pos]);
                if (permission != null) {
                    // Checked with false, so no settings screen or chooser is opened in this path.
                    boolean additionalInfo = areAllAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, false);
                    savePermissionState(permission, permissionGranted, additionalInfo);
                    if (permission.isOfType(Manifest.permission.READ_PHONE_STATE)) {
                        createDeviceUuidIfPossible(AppContext.mContext);
                    } else if (permission.isOfType(GET_ACCOUNTS)) {
                        createDeviceUuidIfPossible(AppContext.mContext);
                    } else if (permission.isOfType(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || permission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)
                            || permission.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                        // Storage granted and complete: the public data path is set, the workstep
                        // counter is loaded, and client or standalone apps copy their sample
                        // documents to disk. This path does not replay pending documents.
                        if (permissionGranted && additionalInfo) {
                            FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
                            WorkstepCounter.loadWorkstepCounterFromFile();
                            if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                                FileHandler.copyAllSampleDocsFromRawToDisk();
                            }
                        }
                    }
                }
            }

            // After a combined request on the desktop activity, devices are loaded only when both
            // Bluetooth permissions are now held on API 31+.
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                // scan for bluetooth devices, possibly needing its permission first
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (PermissionsHandler.sharedInstance().
                            isPermissionAlreadyGranted(AppContext.mContext, BLUETOOTH_SCAN)) {
                        if (PermissionsHandler.sharedInstance().
                                isPermissionAlreadyGranted(AppContext.mContext, BLUETOOTH_CONNECT)) {
                            ((SOPDesktopActivity)AppContext.mCurrentActivity).loadBluetoothDevices();
                        }
                    }
                }
            }
        } else {
            // Only the first result is read, so for a two-name entry the answer to its first name
            // decides.
            boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // Codes outside the list, including 14, 17 and Integer.MAX_VALUE, change no entry;
            // only the dialog refresh at the end runs.
            if (mUsedPermissions.size() > requestCode) {
                final UsedPermission permission = mUsedPermissions.get(requestCode);
                // The additional-information check runs before saving, so the stored state
                // reflects both parts.
                boolean additionalInfo = areAllAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, false);
                savePermissionState(permission, permissionGranted, additionalInfo);
                if (permission.isOfType(Manifest.permission.READ_PHONE_STATE)) {
                    createDeviceUuidIfPossible(AppContext.mContext);
                } else if (permission.isOfType(GET_ACCOUNTS)) {
                    createDeviceUuidIfPossible(AppContext.mContext);
                } else if (permission.isOfType(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || permission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || permission.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    // Storage granted and complete: besides the setup of the shared branch, the
                    // pending file explorer and the pending document are replayed here.
                    if (permissionGranted && additionalInfo) {
                        FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
                        WorkstepCounter.loadWorkstepCounterFromFile();
                        if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
                            FileHandler.copyAllSampleDocsFromRawToDisk();
                            // The explorer flag is only read in this branch and is not reset here.
                            if (pendingFileExplorerFlag) {
                                FileExplorerHelper.getInstance().executeFileExplorer();
                            }
                        }
                        // The pending document is loaded for every app type once storage is
                        // usable.
                        if (pendingDocumentUri != null) {
                            WorkstepDocumentHandler.loadWorkstepDocumentFromUri(null, pendingDocumentUri, pendingDocumentFlag, pendingDocumentEditable);
                        }
                    } else if (permissionGranted && !recursive) {
                        // Granted but incomplete: the information screen is opened only when
                        // something is waiting for storage. The recursive flag stops a second
                        // screen from opening when this method is re-entered.
                        if (((AppContext.isClientApp() || AppContext.isStandaloneApp()) && pendingFileExplorerFlag)
                                || pendingDocumentUri != null) {
                            // request the missing additional information
                            areAllAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, true);
                        }
                    }
                    // ESAW activity gets both results to update itself; on the document image
                    // activity the options menu is rebuilt.
                    if (AppContext.mCurrentActivity instanceof SOPeSAWActivity) {
                        ((SOPeSAWActivity) AppContext.mCurrentActivity).handleWriteExternalStorage(permissionGranted, additionalInfo);
                    } else if (AppContext.mCurrentActivity instanceof DocumentImage) {
                        // refresh state of accept-button as now signing is possible
                        AppContext.mCurrentActivity.closeOptionsMenu();
                        AppContext.mCurrentActivity.invalidateOptionsMenu();
                    }

                    // a save was requested while the storage permission was missing; finish it now, if possible
                    if (permissionGranted == true) {
                        // A save that failed for lack of storage is stored as a filename and
                        // directory pair.
                        if (WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission != null) {
                            String filename = WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission.first;
                            String directory = WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission.second;
                            // Complete access finishes the save now. Incomplete access outside a
                            // recursive call asks for the missing information and keeps the pair
                            // for a later retry. Incomplete access in a recursive call drops the
                            // pair.
                            if (additionalInfo == true) {
                                WorkstepDocumentHandler.saveDocument(filename, directory, EvberelBoolean.True);
                            } else if (!recursive) {
                                // request the missing additional information
                                areAllAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, true);
                            } else {
                                WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
                            }
                        } else {
                            // Nothing pending; the field is cleared anyway so it starts empty next
                            // time.
                            WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
                        }
                    } else {
                        // Denied storage cancels any pending save.
                        WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
                    }
                    // The pending document is kept only when storage is granted but incomplete, so
                    // it can be loaded after the information is supplied.
                    if ((permissionGranted == false) || (additionalInfo == true)) {
                        this.pendingDocumentUri = null;
                        this.pendingDocumentFlag = false;
                        this.pendingDocumentEditable = false;
                    }
                } else if (permission.isOfType(CAMERA)) {
                    // Resumes one pending camera action, with the QR scan taking priority, then
                    // the attach action, then the annotation.
                    if (permissionGranted) {
                        if (pendingQrCodeScan) {
                            // The scanner starts only where this app type offers it. ESAW
                            // additionally needs CAMERA in the manifest and its QR preference,
                            // which defaults to the resource value.
                            if ( AppContext.isSignOnPhoneApp()
                                    || (AppContext.isClientApp() && AppContext.mContext.getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner))
                                    || (AppContext.isESAWApp() && isPermissionInManifest(Manifest.permission.CAMERA)
                                    && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner),
                                    AppContext.mResources.getBoolean(R.bool.pref_default_signanywhere_show_qr_code_scanner)))) {
                                QrCodeHelper.getInstance().executeQrCodeScanner();
                            }
                        } else if (pendingAttachType != null) {
                            // The -1 argument is passed through to AttachAndAppendHandler
                            // unchanged.
                            AttachAndAppendHandler.startWorkstepImageIntent(pendingWorkstepId, pendingImageName, pendingAttachType, -1);
                        } else if (pendingAnnotationType != null) {
                            PictureAnnotationHandler.startWorkstepImageIntent(pendingWorkstepId, pendingImageName, pendingAnnotationType);
                        }
                    }
                    // All camera pending state is cleared whatever the answer, so a denied request
                    // does not run later.
                    pendingWorkstepId = null;
                    pendingImageName = null;
                    pendingAttachType = null;
                    pendingAnnotationType = null;
                    pendingQrCodeScan = false;
                } else if (AppContext.isClientApp() && (permission.isOfType(ACCESS_FINE_LOCATION) || permission.isOfType(ACCESS_COARSE_LOCATION))) {
                    // In the client app, an answer on either location entry starts location
                    // updates.
                    LocationHandler.startLocationUpdates();
                } else if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                    // to initiate the first Bluetooth scan, as initially no runtime permissions were available.
                    if (( Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                            && permission.isOfType(Manifest.permission.ACCESS_COARSE_LOCATION))
                            || ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R )
                            && permission.isOfType(Manifest.permission.ACCESS_FINE_LOCATION))) {
                        ((SOPDesktopActivity)AppContext.mCurrentActivity).loadBluetoothDevices();
                    }
                }
            }
        }

        // Runs for every result code, so the dialog redraws after any answer.
        SIGNificantLog.d("getPermissionsDialog: mPermissionsDialog = " + permissionsDialog);
        // No dialog exists until getPermissionsDialog has been called.
        if (permissionsDialog != null) {
            permissionsDialog.onPermissionsUpdated();
        }
    }

    /**
     * Shows the generic message dialog.
     */
    public void showPermissionNotGrantedDialog(String dialogMessage) {
        // The title is always the permission-not-granted text; only the message comes from the
        // caller.
        Bundle extras = new Bundle();
        extras.putString("TITLETEXT", AppContext.mResources.getString(R.string.permission_notGranted));
        extras.putString("MESSAGETEXT", dialogMessage);
        // The TOTALLY_GENERIC type is given the title and message through the TITLETEXT and
        // MESSAGETEXT keys of this bundle.
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, extras);
    }
}
