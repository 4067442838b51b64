package com.evberel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AppType;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import java.util.AbstractMap;
import java.util.HashMap;

/**
 * This Activity handles requests of Permission for the Activity that lies under this.
 *this event serves also as start Point of a Signature Procedure.
 */
public class SOPPermissionActivity extends AppCompatActivity implements ISOPActivityStart {

    //Members
    private static final String TAG = "SOPPermissionActivity";
    //Extent Informations
    public static final String BUNDLE_TOKEN = "token";
    /**
     * Keys for the launching intent's extras. A missing int extra reads as 0 and a missing string
     * extra reads as null.
     */
    public static final String BUNDLE_SERVER_URL = "server_url";
    public static final String BUNDLE_FOREGROUD_COLOR = "foregroundColor";
    public static final String BUNDLE_BACKGROUND_COLOR = "backgroundColor";
    public static final String BUNDLE_ACTIVITY_REQUEST_CODE = "activityRequestCode";
    //Fragment Manager
    private FragmentManager fragmentManager;
    //extent Informations
    private String token = null;
    private String serverUrl = null;
    /**
     * 0 means that no color was given, and onCreate then skips all tinting. Fully transparent
     * black therefore cannot be requested as a color.
     */
    private int foregroundColor = 0;
    private int backgroundColor = 0;
    /**
     * Defaults to 0 when the extra is absent and is passed unchanged when the capture starts.
     */
    private int activityRequestCode;
    //Last Config Keys
    private static final String LAST_CONFIG_TOKEN = "lastconfig_token";
    private static final String LAST_CONFIG_SERVER_URL = "lastconfig_server_url";
    private static final String LAST_CONFIG_FOREGROUND_COLOR = "lastconfig_foregroundColor";
    private static final String LAST_CONFIG_BACKGROUND_COLOR = "lastconfig_backgroundColor";
    private static final String LAST_CONFIG_REQUEST_CODE = "lastconfig_activityRequestCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signonphone_permission);
        SIGNificantLog.d(TAG, "SOPPermissionActivity onCreate!");
        //init AppContext
        AppContext.init(this);

        //Configure App to differentiate between SOP standalone and Significant Client/ SignOnPhone App
        configureAppType();
        //Log All Informations of Debug Log Files
        GeneralUtils.logAppInformation(this, TAG);

        //Pass the fragment manager to the error handling (like NoInternetConnectionError)
        initFragmentManager();

        //Check Permissions again and display Dialog if needed
        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this,false);

        // Intent extras are read first. The restored values below overwrite them, so after
        // recreation the saved state wins over the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            token = extras.getString(BUNDLE_TOKEN);
            serverUrl = extras.getString(BUNDLE_SERVER_URL);
            foregroundColor = extras.getInt(BUNDLE_FOREGROUD_COLOR);
            backgroundColor = extras.getInt(BUNDLE_BACKGROUND_COLOR);
            activityRequestCode = extras.getInt(BUNDLE_ACTIVITY_REQUEST_CODE);
        }

        // The retained map survives a configuration change within the same process and takes
        // precedence. The bundle from onSaveInstanceState is used only when there is no map, for
        // example after the process was killed.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained == null && savedInstanceState != null) {
            token = savedInstanceState.getString(LAST_CONFIG_TOKEN);
            serverUrl = savedInstanceState.getString(LAST_CONFIG_SERVER_URL);
            foregroundColor = savedInstanceState.getInt(LAST_CONFIG_FOREGROUND_COLOR);
            backgroundColor = savedInstanceState.getInt(LAST_CONFIG_BACKGROUND_COLOR);
            activityRequestCode = savedInstanceState.getInt(LAST_CONFIG_REQUEST_CODE);

        } else if (retained != null) {
            AbstractMap<String, Object> retained_hash = (HashMap<String, Object>) retained;
            if (retained_hash != null) {
                // The map from onRetainCustomNonConfigurationInstance always holds all five keys
                // with boxed int values, so the Integer unboxing below never meets null.
                token = (String) retained_hash.get(LAST_CONFIG_TOKEN);
                serverUrl = (String) retained_hash.get(LAST_CONFIG_SERVER_URL);
                foregroundColor = (Integer) retained_hash.get(LAST_CONFIG_FOREGROUND_COLOR);
                backgroundColor = (Integer) retained_hash.get(LAST_CONFIG_BACKGROUND_COLOR);
                activityRequestCode = (Integer) retained_hash.get(LAST_CONFIG_REQUEST_CODE);
            }
        }


        // Tinting happens only for a non-zero color. With 0, the layout's own colors stay.
        if (foregroundColor != 0) {
            //update ProgressText with colors
            TextView progressTextView = (TextView) findViewById(R.id.textViewProgressTokenInfo);
            progressTextView.setTextColor(foregroundColor);
            // Stored in a static field, so DialogHandler keeps this color after this activity is
            // gone.
            DialogHandler.sSOPPrimaryColor = foregroundColor;
            // A failure here only skips tinting the progress bar. The text color set above stays.
            try {
                //update ProgressBar with color
              ((ProgressBar)findViewById(R.id.progressBarToken)).getIndeterminateDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Will be called when activity gets in Focus / resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        //check permissions again
        PermissionsHandler.sharedInstance().onResume(this);
    }

    /**
     * Configure this App to differentiate between SOP standalone and Significant Client/ SignOnPhone App
     */
    private void configureAppType() {
        // Only the combined client build is switched to the SignOnPhone type. Every other app type
        // is left as it is.
        if (AppContext.isClientAndSignOnPhoneApp()) {
            //client only allow signonphone
            AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
        }
    }

    /**
     * Returns the same five values under the same keys as onSaveInstanceState, so onCreate can
     * restore from either source with one set of constants.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SIGNificantLog.d(TAG, "onRetainNonConfigurationInstance");
        AbstractMap<String, Object> configs = new HashMap<>();
        configs.put(LAST_CONFIG_TOKEN, token);
        configs.put(LAST_CONFIG_SERVER_URL, serverUrl);
        configs.put(LAST_CONFIG_FOREGROUND_COLOR, foregroundColor);
        configs.put(LAST_CONFIG_BACKGROUND_COLOR, backgroundColor);
        configs.put(LAST_CONFIG_REQUEST_CODE, activityRequestCode);
        return configs;
    }

    /**
     * save state info
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate() or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed to both).
     * Do not confuse this method with activity lifecycle callbacks such as onPause(), which is always called when an activity is being placed in the background or on its way to destruction, or onStop() which is called before destruction. One example of when onPause() and onStop() is called and not this method is when a user navigates back from activity B to activity A: there is no need to call onSaveInstanceState(Bundle) on B because that particular instance will never be restored, so the system avoids calling it. An example when onPause() is called and not onSaveInstanceState(Bundle) is when activity B is launched in front of activity A: the system may avoid calling onSaveInstanceState(Bundle) on activity A if it isn't killed during the lifetime of B since the state of the user interface of A will stay intact.
     * The default implementation takes care of most of the UI per-instance state for you by calling onSaveInstanceState() on each view in the hierarchy that has an id, and by saving the id of the currently focused view (all of which is restored by the default implementation of onRestoreInstanceState(Bundle)). If you override this method to save additional information not captured by each individual view, you will likely want to call through to the default implementation, otherwise be prepared to save all of the state of each view yourself.
     * If called, this method will occur before onStop(). There are no guarantees about whether it will occur before or after onPause().
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the retained map. onCreate reads this bundle only when no retained
        // map is present.
        SIGNificantLog.d(TAG, "onSaveInstanceState");
        outState.putString(LAST_CONFIG_TOKEN, token);
        outState.putString(LAST_CONFIG_SERVER_URL, serverUrl);
        outState.putInt(LAST_CONFIG_FOREGROUND_COLOR, foregroundColor);
        outState.putInt(LAST_CONFIG_BACKGROUND_COLOR, backgroundColor);
        outState.putInt(LAST_CONFIG_REQUEST_CODE, activityRequestCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards the Activity's managed dialog callbacks to the shared DialogHandler, which builds
     * and refreshes the dialogs by id.
     */
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    protected Dialog onCreateDialog(int id, Bundle args) {
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    /////////////////
    // Permissions
    ///////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SIGNificantLog.d("SOPPermissionActivity: onRequestPermissionsResult");

        // The shared PermissionsHandler receives every result, whatever the request code.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode,
                permissions, grantResults);
    }

    /////////////////////////////
    // interface implementation
    ////////////////////////////
    @Override
    public boolean startCorrectActivity(boolean swMajorVersionGreater, boolean isCustomPPTypeDevice) {

        //Show This Activity (It was hidden before)
        findViewById(R.id.sop_permission_root).setVisibility(View.VISIBLE);

        // The root view is made visible first so the progress text and bar show while the capture
        // starts. If starting the capture throws, the error is logged, this activity ends with
        // RESULT_CANCELED and the method reports false.
        try {
            SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(token, serverUrl, foregroundColor, backgroundColor, activityRequestCode);
        }catch (Exception e){
            SIGNificantLog.d(TAG, "startCaptureSignatureFromSDK failed: " + e);
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return false;
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Check if UUid Permission is needed
        if(requestCode == 14  && resultCode == Activity.RESULT_OK) {
            // Only request code 14 with RESULT_OK is checked. The DeviceUuidFactory is built only
            // once the handler reports it can be. The instance is not kept, so only its
            // construction matters.
            if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
                // Permission granted for read phone state
                // Create deviceUuidFactory
                new DeviceUuidFactory(this);
            }
        }

        // Every result ends this activity. The result code and data go back to the caller
        // unchanged, whatever the request code.
        setResult(resultCode,data);
        finish();
    }

    private void initFragmentManager() {
        // Runs before the permission dialog and the capture start, so SOPErrorHandling already has
        // this activity's fragment manager when an error has to be shown.
        fragmentManager = getSupportFragmentManager();
        SOPErrorHandling.sharedInstance().setFragmentManager(fragmentManager);
    }
}
