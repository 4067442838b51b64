/*
 * Collects device locations through the fused location provider and handles the permission and
 * settings steps that come before it. startLocationUpdates registers one callback, only when the
 * location preference is on and a location permission is held, and pushes every reported fix plus
 * the last known one into the shared listener. The lifecycle hooks stop updates on pause and stop
 * and restart them on resume once they have been started before.
 * handleLocationAndStoragePermissions requests fine or coarse permission as configured in
 * resources, optionally storage permission, and may then prompt to enable location services;
 * getBetterLocation ranks two fixes by age, accuracy and provider.
 */
package com.evberel.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

public class LocationHandler {

    /**
     * Replaced by a fresh instance in onDestroy; the callback reads this field on each result, so
     * later fixes go to the new listener.
     */
    public static MyLocationListener sLocationListener = new MyLocationListener();

    /**
     * Set when updates first start and never cleared in this class, so after the first start every
     * onResume tries to restart them.
     */
    private static boolean sResumeLocationUpdates = false;
    /**
     * Guards against registering the callback twice; stopLocationUpdates clears it.
     */
    private static boolean sLocationUpdatesActive = false;
    private static LocationRequest sLocationRequest;
    private static FusedLocationProviderClient sFusedLocationClient;
    private static LocationCallback sLocationCallback;

    //Interval of location updates and the time after which a location counts as significantly newer or older
    private static final int LOCATION_REQUEST_INTERVAL_MS = 30000;
    /**
     * Two minutes: fixes further apart than this are judged on age alone in getBetterLocation.
     */
    private static final int LOCATION_MAX_AGE_MS = 120000;

    /**
     * Passed to setSmallestDisplacement, so the provider skips fixes less than 10 meters from the
     * previous one.
     */
    private static final int MIN_DISPLACEMENT_METERS = 10;

    @SuppressLint("MissingPermission")
    public static void startLocationUpdates() {
        // Falls back to the resource default when the user has never set the preference.
        boolean useLocation = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location),
                AppContext.mResources.getBoolean(R.bool.pref_default_location_use));
        if (!sLocationUpdatesActive && useLocation
            && PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted())
        {
            // Both flags are set before the request calls, so a repeated call cannot enter this
            // block again while updates run.
            sLocationUpdatesActive = true;
            sResumeLocationUpdates = true;

            sFusedLocationClient = LocationServices.getFusedLocationProviderClient(AppContext.mContext);

            // The callback is created once and reused, so removeLocationUpdates in
            // stopLocationUpdates receives the same object that was registered.
            if(sLocationCallback == null) {
                sLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        // A batched result can hold several fixes; each is handed to the listener
                        // in the order delivered.
                        for (Location location : locationResult.getLocations()) {
                            sLocationListener.setLocation(location);
                        }
                    }
                };
            }

            sLocationRequest = new LocationRequest();

            //This ensures that there will only every be new locations if we have moved some predefined meters
            sLocationRequest.setSmallestDisplacement(MIN_DISPLACEMENT_METERS);

            //Request location updates at a fixed interval
            sLocationRequest.setInterval(LOCATION_REQUEST_INTERVAL_MS);

            // Results are delivered on the main looper, so the callback runs on the UI thread.
            sFusedLocationClient.requestLocationUpdates(sLocationRequest,
                    sLocationCallback,
                    AppContext.mContext.getMainLooper());

            // Seeds the listener at once with the cached fix instead of waiting up to the
            // 30-second interval; a null result means no fix is known yet.
            sFusedLocationClient.getLastLocation().addOnSuccessListener(AppContext.mCurrentActivity, location -> {
                if (location != null) {
                     sLocationListener.setLocation(location);
                }
            });
        }
    }


    /**
     * Returns the fix to keep: the other one if either is null (null if both are), otherwise a
     * choice by age, then accuracy, then provider.
     */
    public static Location getBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return newLocation;
        }
        if (newLocation == null) {
            return currentBestLocation;
        }

        // Example: current at 1,000,000 ms and new at 1,150,000 ms gives 150,000, more than
        // 120,000, so the new fix wins whatever its accuracy; a delta of -150,000 keeps the
        // current one.
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > LOCATION_MAX_AGE_MS;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_MAX_AGE_MS;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return newLocation;
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Accuracy is a radius in meters where smaller is better; the cast truncates, so a
        // difference of 0.7 counts as 0 and the fix is neither more nor less accurate.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = providersEqual(newLocation.getProvider(), currentBestLocation.getProvider());

        // Example within the two-minute window: a fix 60,000 ms newer with accuracy 50 against 20
        // gives accuracyDelta 30, less accurate but not by more than 200, so it is returned only
        // when both share a provider.
        if (isMoreAccurate) {
            return newLocation;
        } else if (isNewer && !isLessAccurate) {
            return newLocation;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return newLocation;
        }

        return currentBestLocation;
    }

    private static boolean providersEqual(String provider1, String provider2) {
        // Two null providers count as equal.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Passes false as the storage flag; the caller's argument becomes doAskForGPSActivation and
     * only decides whether the enable-location dialog may appear.
     */
    public static void handleLocationPermission(boolean showWriteStoragePermissionRequest) {
        handleLocationAndStoragePermissions(false, showWriteStoragePermissionRequest);
    }

    public static void handleLocationAndStoragePermissions(boolean showWriteStoragePermissionRequest,
                                                           boolean doAskForGPSActivation) {

        // When resources enable neither fine nor coarse permission, location is skipped entirely
        // and only the optional storage request is made.
        if (!AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission)
            && !AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_coarse_location_permission))
        {
            if (showWriteStoragePermissionRequest) {
                PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
            }

            return;
        }

        boolean doUseGPS = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location),
                AppContext.mResources.getBoolean(R.bool.pref_default_location_use));
        boolean isGpsPermissionAlreadyGranted =
                PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted();
        PermissionsHandler.sharedInstance()
                          .isPermissionAlreadyGranted(AppContext.mContext,
                                                      Manifest.permission.ACCESS_FINE_LOCATION);
        boolean retVal = false;
        // With location use switched off or a permission already held, no location request is
        // made, yet control still reaches the location-services prompt below.
        if (!doUseGPS || isGpsPermissionAlreadyGranted) {

            if (showWriteStoragePermissionRequest) {
                PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
            }
        } else {
            // Fine permission takes precedence when enabled; the storage flag is forwarded to that
            // request instead of being handled here.
            if (AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission)) {
                retVal = PermissionsHandler.sharedInstance().requestFineLocationPermission(AppContext.mContext,
                                                                                           showWriteStoragePermissionRequest);

                // A false return ends the method, so the location-services prompt is not shown;
                // the always-denied state is only logged.
                if (!retVal) {
                    PermissionState fineLocationPermissionState
                          = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (fineLocationPermissionState == PermissionState.DENIED_ALWAYS) {
                        SIGNificantLog.d(
                            "handleGPSandStoragePermissions: ACCESS_FINE_LOCATION always denied");
                    }
                    return;
                }
            } else {
                retVal = PermissionsHandler.sharedInstance().requestCoarseLocationPermission(AppContext.mContext);
                if (!retVal) {
                    PermissionState coarseLocationPermissionState
                          = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (coarseLocationPermissionState == PermissionState.DENIED_ALWAYS) {
                        SIGNificantLog.d(
                            "handleGPSandStoragePermissions: ACCESS_COARSE_LOCATION always denied");
                    }
                    // The coarse request does not receive the storage flag, so storage permission
                    // is requested here before returning.
                    if (showWriteStoragePermissionRequest) {
                        PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
                    }
                    return;
                }
            }
        }

        boolean ask4Gps = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ask_4_location),
                AppContext.mResources.getBoolean(R.bool.pref_default_ask_4_location));
        // The dialog appears only when location services are off, the user preference asks for it
        // and the caller allowed it.
        if (!isLocationEnabled() && ask4Gps && doAskForGPSActivation) {
            AppContext.mCurrentActivity.showDialog(9);
        }

    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) AppContext.mContext.getSystemService(Context.LOCATION_SERVICE);

        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Opens the system location settings screen over the current activity; no result is read back.
     */
    public static void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        AppContext.mCurrentActivity.startActivity(settingsIntent);
    }

    public static void onPause() {
        stopLocationUpdates();
    }

    /**
     * Goes through startLocationUpdates, so the preference and permission are checked again on
     * every resume.
     */
    public static void onResume() {
        if (sResumeLocationUpdates) {
            LocationHandler.startLocationUpdates();
        }
    }

    public static void onStop() {
        stopLocationUpdates();
    }

    /**
     * Clears the old listener's fix before replacing it, then unregisters the callback.
     */
    public static void onDestroy() {
        if (null != sLocationListener) {
            sLocationListener.resetLocation();
        }
        sLocationListener = new MyLocationListener();
        LocationHandler.stopLocationUpdates();
    }

    /**
     * The active flag is cleared even when no client exists, so the next start can register again.
     */
    private static void stopLocationUpdates() {
        if (sFusedLocationClient != null) {
            sFusedLocationClient.removeLocationUpdates(sLocationCallback);
        }
        sLocationUpdatesActive = false;
    }
}
