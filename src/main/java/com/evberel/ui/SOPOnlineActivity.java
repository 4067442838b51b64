/*
 * Runs the screen where a user types or scans a token to start an online signature capture for one
 * customer, with the screen drawn in that customer's colors and logo. onCreate checks for root and
 * hooks once per activity chain and restores token, customer and URL from a retained map or a
 * saved Bundle. It then takes the customer from the custom-URL preferences, the bundled offline
 * mapping, or the customer file, and applies its theme. A token goes through onAcceptTokenClicked
 * to SOPOnlineCommunication. The outcome comes back through onActivityResult or the listener
 * callbacks onHandleError and onLoadLogoWithResult, which all share the fields token,
 * currentCustomer and customerUrl.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AppType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.HookDetectionHandler;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.signonphone.online.SOPOnlineResultListener;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.result.LoadMappingResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Besides being the screen, the activity listens to preference changes only while the settings
 * screen it opened is running. It also receives online results such as logo bytes and errors from
 * SOPOnlineCommunication.
 */
public class SOPOnlineActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, SOPOnlineResultListener
{
    /**
     * Last token taken from the input field; it is set to null once a capture finishes or fails,
     * so a stale token is not carried across recreation.
     */
    private String token;
    private EditText tokenInput;
    private View rootView;
    private View rootContainer;
    private ImageView serviceProviderLogo;
    private View progressContainer;
    private ProgressBar tokenProgressBar;
    private ImageButton acceptTokenButton;
    private ImageButton qrCodeButton;

    /**
     * Customer whose colors, name and logo drive the whole theme; applyCustomerTheme dereferences
     * it unless the default theme is requested, so it must be set before theming.
     */
    private SOPCustomer currentCustomer;
    /**
     * Server URL handed to startCaptureSignature; it is kept in step with
     * currentCustomer.mCustomerURL wherever the customer changes.
     */
    private String customerUrl;

    /**
     * Menu items are cached by onCreateOptionsMenu and stay null until the menu is built, which is
     * why every use below checks them for null.
     */
    private MenuItem prefsMenuItem;
    private MenuItem helpMenuItem;
    private MenuItem feedbackMenuItem;
    private MenuItem aboutMenuItem;
    private MenuItem overflowMenuItem;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private View divider;

    /**
     * Mirrors the custom-URL preference; when true the customer is built from preference values
     * instead of the customer file.
     */
    private boolean useCustomUrl = false;

    public static final String DEBUG_TAG = "SignOnPhoneOnline";

    /**
     * Keys shared by onSaveInstanceState, onRetainCustomNonConfigurationInstance and the restore
     * code in onCreate; the literal keys read back from the retained map in onCreate equal these
     * values.
     */
    private static final String TOKEN_KEY = "token";
    private static final String CURRENT_CUSTOMER_KEY = "currentcustomer";
    private static final String URL_SERVER_CUSTOMER_KEY = "urlservercustomer";

    /**
     * Counts logo taps for the hidden test-environment toggle; lastTapTime holds the time of the
     * first tap in a series, in milliseconds.
     */
    private int testTapCount = 0;
    private long lastTapTime = 0;
    private static final int TEST_ENVIRONMENT_TAP_THRESHOLD = 5;

    /**
     * Request codes used to tell the results apart in onActivityResult.
     */
    private static final int REQUEST_CAPTURE_SIGNATURE = 1;
    private static final int REQUEST_SETTINGS = 2;
    private static final int REQUEST_CODE_EXTRA = 3;

    private FragmentManager fragmentManager;

    /**
     * Set once the root or hook check has run (or was reported as done by the caller), so later
     * screens in the chain get the flags through intent extras and do not repeat the check.
     */
    private boolean rootDetected = false;
    /**
     * True when the root check stops use of the app; onCreate then returns before any view is
     * inflated, and onStart returns at once.
     */
    private boolean usageBlocked = false;
    private boolean hookDetected = false;

    /**
     * Kept so the help menu item does not open a second copy of a dialog that is still visible.
     */
    private GenericSimpleDialog helpDialog;
    /**
     * One toast instance is reused so isTokenValid can ask isShown and avoid stacking the same
     * message on repeated taps.
     */
    private SIGNificantToast noTokenToast;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Root and hook checks are skipped when the starting intent or the saved state says they
        // already ran, for example after a rotation or when another screen of the chain started
        // this one.
        super.onCreate(savedInstanceState);
        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onCreate!");

        // AppContext must be set up first because the resources, preferences and context used
        // below are all read through it.
        AppContext.init(this);

        if(AppContext.isClientAndSignOnPhoneApp()) {
            AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            rootDetected = getIntent().getExtras().getBoolean("already_root_detected", false);
            hookDetected = getIntent().getExtras().getBoolean("already_hook_detected", false);
        }

        // If the device is rooted and usage must be prevented, the activity stops here without a
        // content view; usageBlocked makes onStart skip its work as well.
        if (!rootDetected && !(savedInstanceState != null && savedInstanceState.getBoolean("already_root_detected", false))) {
            if (RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent()) {
                usageBlocked = true;
                return;
            }
        }
        // From here on the flag is forwarded to other screens, so they know the check was done.
        rootDetected = true;

        if (!hookDetected && !(savedInstanceState != null && savedInstanceState.getBoolean("already_hook_detected", false))) {
            // The result is not used here; the call runs the hook check, and hookDetected is then
            // set to true in either case.
            HookDetectionHandler.isApplicationHooked();
        }
        hookDetected = true;

        setContentView(R.layout.signonphone_online);

        // The device UUID is only generated once the permission handler reports it can be;
        // otherwise the branch for request code 14 in onActivityResult creates it after the user
        // allows it.
        if(PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)){
            new DeviceUuidFactory(this); //generate the device uuid
        }

        // The fragment manager is shared with SOPErrorHandling so its error dialogs attach to this
        // activity.
        initFragmentManager();

        // Read now because the restore step further down chooses the customer source from this
        // flag.
        useCustomUrl = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url),
                AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));

        tokenInput = (EditText)this.findViewById(R.id.editTextToken);
        tokenInput.setOnEditorActionListener(_editorActionListener);
        // With IME_ACTION_DONE the keyboard's done key reaches _editorActionListener and submits
        // the token like the accept button.
        tokenInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        acceptTokenButton = (ImageButton)this.findViewById(R.id.AcceptTokenButton);
        acceptTokenButton.setOnClickListener(_acceptTokenClickListener);

        rootView = findViewById(R.id.signOnPhoneRoot);
        rootContainer = findViewById(R.id.signOnPhoneRootContainer);
        progressContainer = findViewById(R.id.progressTokenContainer);
        tokenProgressBar = (ProgressBar)findViewById(R.id.progressBarToken);
        serviceProviderLogo = (ImageView)findViewById(R.id.imageViewServiceProvider);

        qrCodeButton = (ImageButton) this.findViewById(R.id.imageButtonQRCode);
          qrCodeButton.setOnClickListener(_qrCodeClickListener);
        divider = findViewById(R.id.viewDivider);

        noTokenToast = SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_toast_message_no_token_available), Toast.LENGTH_SHORT);
        // The mode comes from a resource string and is parsed with Enum.valueOf, so the string
        // must match a constant name exactly or an IllegalArgumentException is thrown. Manually,
        // or a disabled camera permission, hides the scanner part; QRCodeScanner hides the manual
        // input; Both keeps every view.
        final EnterTokenMode enterTokenMode = EnterTokenMode.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_enter_token_mode));
        if (enterTokenMode == EnterTokenMode.Manually || !AppContext.mResources.getBoolean(R.bool.pref_default_activate_camera_permission)) {
            findViewById(R.id.llTextViewUserInfo1).setVisibility(View.GONE);
            findViewById(R.id.textViewUserInfo2).setVisibility(View.GONE);
            findViewById(R.id.llTextViewUserInfo3).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            findViewById(R.id.rlQRCodeScanner).setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        } else if (enterTokenMode == EnterTokenMode.QRCodeScanner) {
            findViewById(R.id.llTextViewUserInfo3).setVisibility(View.GONE);
            findViewById(R.id.textViewUserInfo2).setVisibility(View.GONE);
            findViewById(R.id.llTextViewUserInfo1).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            findViewById(R.id.rlManualToken).setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        }

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // The start-view resource decides the toolbar: unless it is "Web", the title is switched
        // off and the home button is enabled for the up arrow; with "Web" the title and all home
        // affordances are hidden.
        if (getSupportActionBar() != null) {
            final String startView = AppContext.mResources.getString(R.string.pref_default_signonphone_start_view);
            if(!startView.equals("Web"))
            {
                getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            else
            {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }

        // load data from last save instance (e.g. on screen orientation change)
        final HashMap<String, Object> retainObject = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
        // A retained map exists only when the activity is recreated within one process (e.g.
        // rotation); otherwise the state comes from the Bundle, or nothing is restored on a first
        // start.
        if (retainObject == null)
        {
            if (savedInstanceState != null)
            {
                token = savedInstanceState.getString(TOKEN_KEY);
                currentCustomer = savedInstanceState.getParcelable(CURRENT_CUSTOMER_KEY);
                customerUrl = savedInstanceState.getString(URL_SERVER_CUSTOMER_KEY);
                // The session is restored from the Bundle, while a first start initialises it
                // fresh; the retained-map branch below restores it from the map instead.
                SessionTimeOutHandler.onSavedInstanceState(savedInstanceState);
            }
            else
            {
                SessionTimeOutHandler.init();
            }
			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			// The argument is true when no retained map exists and false when one does.
			AppLockHandler.init(true);
        }
        else
        {
            token = (String)retainObject.get("token");
            currentCustomer = (SOPCustomer)retainObject.get("currentcustomer");
            customerUrl = (String)retainObject.get("urlservercustomer");
            SessionTimeOutHandler.onLastDocumentViewData(retainObject);
			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			AppLockHandler.init(false);
        }

        // custom settings entered by hand in preferences
        if (useCustomUrl)
        {
            // A customer built from the custom URL and name preferences, each falling back to its
            // resource default, replaces any restored customer.
            currentCustomer = new SOPCustomer(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url),
                    AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                    AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name),
                            AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
            // useLocalLogo is true here, so the logo comes from the bundled resource instead of
            // the network.
            applyCustomerTheme(useCustomUrl, false);

            customerUrl = currentCustomer.mCustomerURL;
        }
        else //otherwise, setting all needed information through customer file
        {
            currentCustomer = SOPFileHandler.getCustomerFromFile();

            // A customer with no name is treated as invalid: the file is deleted,
            // SOPServiceProviderActivity.sReset is raised, and this screen closes with RESULT_OK.
            if(currentCustomer != null && currentCustomer.mCustomerName == null) { // a customer without a name is not a valid customer (e.g. from SAW Viewer)
                SIGNificantLog.w(DEBUG_TAG, "Customer name is not set, therefore this is not a correct customer, f.e. from SAW Viewer");

                SOPFileHandler.removeCustomFile();
                SOPServiceProviderActivity.sReset = true;
                setResult(RESULT_OK);
                finish();
                return;
            }

            // In the "Web" start view the customer always comes from the bundled mapping, even if
            // a customer file exists.
            if (AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web"))
            {
                loadOfflineMapping();
            }
            else
            {
                // Without a customer there is nothing to show, so the service-provider screen is
                // restarted as a new task with the detection flags and this one closes.
                if (currentCustomer == null) {
                    SIGNificantLog.e(DEBUG_TAG, "Customer from file is null, therefore we cannot do anything here anymore and have to go back to Service Provider view", null);

                    final Intent intent = new Intent(getApplicationContext(), SOPServiceProviderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra("already_root_detected", this.rootDetected);
                    intent.putExtra("already_hook_detected", this.hookDetected);
                    this.startActivity(intent);
                    this.finish();
                    return;
                }
                SIGNificantLog.d(DEBUG_TAG, "2: loadServiceProviderFromUri");
                // The file customer is written back through applySelectedCustomer, which also sets
                // customerUrl and applies the theme.
                applySelectedCustomer();
            }
        }

        // Set up last, after the logo view and the customer theme exist.
        setupTestEnvironmentToggle();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Matches the early return in onCreate; the views are not set up in that case, so nothing
        // below may run.
        if (usageBlocked) return;

        // A static flag from SOPeSAWActivity asks the chain to close; this screen then restarts
        // the service-provider screen as a new task and finishes.
        if (SOPeSAWActivity.sCloseApplication) {
            final Intent intent = new Intent(getApplicationContext(), SOPServiceProviderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("already_root_detected", this.rootDetected);
            intent.putExtra("already_hook_detected", this.hookDetected);
            this.startActivity(intent);
            this.finish();
            return;
        }
        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onStart!");
        // Other helpers read the current activity through AppContext, so it is set again every
        // time this screen comes to the front.
        AppContext.mCurrentActivity = this;
        // sync the view with the internal logic
        rootContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.INVISIBLE);
        setMenuItemsEnabled(true);
        // Done again on each start so SOPErrorHandling always holds this activity's current
        // fragment manager.
        initFragmentManager();
        applyActionBarTheme(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionsHandler.sharedInstance().onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Any running web-service task is stopped when the screen leaves the foreground.
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();

        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onPause!");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SessionTimeOutHandler.onDestroy();
        AppLockHandler.onDestroy();
        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onDestroy!");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Each inflated item is cached by id so setMenuItemsEnabled and applyActionBarTheme can
        // change it later; the cancel item is always hidden on this screen.
        getMenuInflater().inflate(R.menu.signonphone_online, menu);
        for(int i = 0; i < menu.size(); i++)
        {
            final int itemId = menu.getItem(i).getItemId();
            if(itemId == R.id.opt_prefs)
            {
                prefsMenuItem = menu.getItem(i);
            }
            else if(itemId == R.id.opt_cancel)
            {
                menu.getItem(i).setVisible(false);
            }
            else if(itemId == R.id.opt_help)
            {
                helpMenuItem = menu.getItem(i);
            }
            else if(itemId == R.id.opt_send_feedback)
            {
                feedbackMenuItem = menu.getItem(i);
            }
            else if(itemId == R.id.opt_about)
            {
                aboutMenuItem = menu.getItem(i);
            }
            else if(itemId == R.id.opt_overflow)
            {
                overflowMenuItem = menu.getItem(i);
            }
        }

        // The menu can be built after onCreate has themed the screen, so the custom customer is
        // rebuilt and themed again now that the menu items exist and can get tinted icons.
        if (useCustomUrl)
        {
            currentCustomer = new SOPCustomer(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url),
                    AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                    AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name),
                            AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
            customerUrl = currentCustomer.mCustomerURL;
            applyCustomerTheme(useCustomUrl, false);
        }
        applyActionBarTheme(false);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // While a sign task is running, back cancels it: the stop flag is raised, the task is
        // stopped, and the screen returns to an empty input with the menu enabled.
        if(SOPOnlineCommunication.sharedInstance().mGettingSignTask == true)
        {
            SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;
            SOPOnlineCommunication.sharedInstance().mStopGettingSignTask = true;
            SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();

            token = null;
            tokenInput.setText("");
            progressContainer.setVisibility(View.INVISIBLE);
            rootContainer.setVisibility(View.VISIBLE);
            setMenuItemsEnabled(true);
        }
        else {
            // Otherwise the screen closes with RESULT_OK and hands back the detection flags, so
            // the caller need not repeat the checks.
            final Intent intent = new Intent();
            intent.putExtra("already_root_detected", this.rootDetected);
            intent.putExtra("already_hook_detected", this.hookDetected);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        if(itemId == R.id.opt_prefs)
        {
            // The listener is registered only for the time the settings screen is open; the
            // REQUEST_SETTINGS branch of onActivityResult removes it again.
            AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);
            final Intent intent = new Intent(AppContext.mCurrentActivity, SOPSettingsActivity.class);
            // The settings screen gets the customer colors so it can match this theme; with no
            // customer the extras are left out.
            if(currentCustomer != null )
            {
                intent.putExtra("BUNDLE_PRIMARY_COLOR", currentCustomer.mButtonBg);
                intent.putExtra("BUNDLE_SECONDARY_COLOR", currentCustomer.mButtonFg);
            }
            startActivityForResult(intent, REQUEST_SETTINGS);
        }
        else if(itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else if(itemId == R.id.opt_help)
        {
            // A new help dialog is only shown if none exists or the last one is no longer visible.
            if(helpDialog == null || !helpDialog.isVisible())
                helpDialog = GenericSimpleDialog.showGenericDialog(this, fragmentManager, GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_WEB);
        }
        else if(itemId == R.id.opt_send_feedback)
        {
            IssueReportHandler.sendSignOnPhoneIssueReportIntent();
        }
        else if(itemId == R.id.opt_about)
        {
            final Intent intent = new Intent(AppContext.mCurrentActivity, AboutActivity.class);
            if(currentCustomer != null)
            {
                intent.putExtra("BUNDLE_PRIMARY_COLOR", currentCustomer.mButtonBg);
                intent.putExtra("BUNDLE_SECONDARY_COLOR", currentCustomer.mButtonFg);
            }
            AppContext.mCurrentActivity.startActivity(intent);
        }
        // Items handled above (other than home) still fall through to the superclass, which
        // returns its own result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        SIGNificantLog.d(DEBUG_TAG, "onRetainNonConfigurationInstance");
        // The map carries the token, customer, URL and current web-service session across a
        // configuration change; onCreate reads it back through
        // getLastCustomNonConfigurationInstance.
        final HashMap<String, Object> retainObject = new HashMap<>();
        retainObject.put(TOKEN_KEY, token);
        retainObject.put(CURRENT_CUSTOMER_KEY, currentCustomer);
        retainObject.put(URL_SERVER_CUSTOMER_KEY, customerUrl);
        retainObject.put("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);
        return retainObject;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)    {
        SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");
        // The detection flags are saved so a recreated activity skips the root and hook checks,
        // which onCreate reads back from savedInstanceState.
        outState.putBoolean("already_root_detected", this.rootDetected);
        outState.putBoolean("already_hook_detected", this.hookDetected);

        outState.putString(TOKEN_KEY, token);
        outState.putParcelable(CURRENT_CUSTOMER_KEY, currentCustomer);
        outState.putString(URL_SERVER_CUSTOMER_KEY, customerUrl);
        // The session is saved under its own key so it can be restored from the Bundle in
        // onCreate.
        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // This screen becomes the current activity again after any child screen returns.
        AppContext.mCurrentActivity = this;

        if(requestCode == REQUEST_CAPTURE_SIGNATURE)
        {
            rootContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.INVISIBLE);
            setMenuItemsEnabled(true);

            // Any result other than RESULT_CANCELED counts as finished: the token is dropped and
            // the input cleared for the next one.
            if(resultCode != Activity.RESULT_CANCELED)
            {
                token = null;
                tokenInput.setText("");
            }
            else if(data != null)
            {
                // A cancelled capture with data may carry the token plus an error code and
                // message; the error is shown only when both are present.
                tokenInput.setText(""); //clear token input
                token = data.getStringExtra("intent_bundle_token");

                final String errorCode = data.getStringExtra("intent_error_code");
                final String errorMessage = data.getStringExtra("intent_error_message");

                if(errorCode != null && errorMessage != null)
                {
                    String resultToShow = errorCode;

                    // A BadPasswordException is shown as WrongUserCredentialsWithScanAlert_Error;
                    // every other code is passed on unchanged.
                    if(errorCode.equals(WebServiceResult.BadPasswordException.toString()))
                    {
                        resultToShow = WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString();
                    }

                    showTokenError(resultToShow, errorMessage);
                }
            }
        }
        else if (requestCode == 15) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is put into the token field and submitted on a new thread;
                // onAcceptTokenClicked posts its view changes to the UI thread itself.
                tokenInput.setText(data.getStringExtra("SCAN_RESULT"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onAcceptTokenClicked();
                    }
                }).start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_dialog_text_qr_code_scanner), Toast.LENGTH_SHORT).show();
            }
            // The helper's scanner flag is cleared whatever the result, so a new scan can be
            // started.
            QrCodeHelper.getInstance().changeIsQRCodeScannerExecuted(false);
        }
        else if(requestCode == REQUEST_SETTINGS)
        {
            AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // The settings screen raises sResetUI when this view must be reset; the flag is
            // cleared before acting so the reset runs only once.
            if(SOPSettingsActivity.sResetUI)
            {
                SOPSettingsActivity.sResetUI = false;
                resetSettings();
            }
        }
        else if(requestCode == 14)
        {
            // The device UUID is created here only if the result is OK and the permission handler
            // now allows it.
            if(resultCode == RESULT_OK
                    && PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this))
            {
                new DeviceUuidFactory(this); //generate the device uuid
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        SIGNificantLog.d(DEBUG_TAG,"Changed shared preference: "+key);
        // Without a key there is nothing to compare, so the change is ignored.
        if (key == null) return;

        // Any change to the three custom-URL preferences re-reads the flag and rebuilds the
        // customer from the matching source.
        if (key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url)) ||
            key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url)) ||
            key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name)))
        {
            useCustomUrl = sharedPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url),
                    AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));
            if (!useCustomUrl)
            {
                // Leaving custom mode falls back to the saved customer file; if there is none, the
                // screen has no customer and closes.
                currentCustomer = SOPFileHandler.getCustomerFromFile();
                if(currentCustomer != null)
                {
                    customerUrl = currentCustomer.mCustomerURL;
                    applyCustomerTheme(false, false);
                }
                else
                {
                    finish();
                }

            }
            else
            {
                currentCustomer = new SOPCustomer(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url),
                        AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                        AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name),
                                AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
                applyCustomerTheme(useCustomUrl, false);

                customerUrl = currentCustomer.mCustomerURL;
            }
        }
        else if(key.equals(AppContext.mResources.getString(R.string.pref_key_usepenmode)))
        {
            // Only turning pen mode off needs handling here; penDeleted(false) is called then.
            if(!AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode),
                    AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode)))
            {
                PenDeviceDetector.penDeleted(false);
            }
        }
    }

    private void applySelectedCustomer()
    {
        // The chosen customer is saved to the file so later starts, which read the file in
        // onCreate, get the same customer.
        customerUrl = currentCustomer.mCustomerURL;
        SOPFileHandler.saveCustomerToFile(currentCustomer);

        applyCustomerTheme(false, false);
    }

    private void loadOfflineMapping() {
        // Loads the customer mapping bundled in resources, stores it on disk, and shows its first
        // customer.
        LoadMappingResult result = FileHandler.loadSignOnPhoneOfflineMappingFromResources();

        // Without a mapping there is no customer to theme, so the screen closes.
        if(result == null) {
            SIGNificantLog.e(DEBUG_TAG, "Customer from file is null, cannot do anything in this view anymore", null);
            finish();
            return;
        }

        FileHandler.saveSignOnPhoneMappingFileToDisc(result);

        if (result != null)
        {
            // Only the first customer of the mapping is used; the list is assumed to hold at least
            // one entry.
            currentCustomer = result.mCustomers.get(0);
        }

        applySelectedCustomer();
    }

    private void setupTestEnvironmentToggle() {
        // The toggle exists only when the resource allows test environments in the mapping and the
        // logo view is present.
        if (serviceProviderLogo != null &&
                AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_mapping_file_include_test_environments)) {
            testTapCount = 0;
            serviceProviderLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Five taps within three seconds flip the test-environment preference.
                    // Example: first tap at 0 ms, fifth at 2400 ms gives 2400 * 0.001 = 2.4 s,
                    // which is under 3, so the flag flips. At 3500 ms it is 3.5 s and nothing
                    // happens, but the count is reset in either case.
                    testTapCount++;
                    if (testTapCount == 1) {
                        lastTapTime = new Date().getTime();
                    } else if (testTapCount >= TEST_ENVIRONMENT_TAP_THRESHOLD) {
                        testTapCount = 0;
                        // Milliseconds since the first tap, turned into seconds by multiplying by
                        // 0.001.
                        final float timeSinceFirstClick = (float) ((new Date().getTime() - lastTapTime) * 0.001);
                        if (timeSinceFirstClick < 3) {
                            final boolean activateTestEnvironments = AppContext.mPreferences.getBoolean(getString(R.string.pref_key_signonphone_show_test_environments),
                                    getResources().getBoolean(R.bool.pref_default_signonphone_show_test_environments));
                            // The stored value is inverted; the toast below reports the new state,
                            // which is the opposite of the value read.
                            AppContext.mPreferences.putBoolean(getString(R.string.pref_key_signonphone_show_test_environments), !activateTestEnvironments);

                            if (activateTestEnvironments) {
                                SIGNificantLog.d("Test environments are now deactivated");
                                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_toast_message_deactivate_test_environment), Toast.LENGTH_SHORT).show();
                            } else {
                                SIGNificantLog.d("Test environments are now active");
                                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_toast_message_activate_test_environment), Toast.LENGTH_SHORT).show();
                            }

                            // The screen closes with RESULT_OK after each toggle.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Can run on the UI thread (button, keyboard) or on a worker thread (after a scan), so all
     * view changes are posted with runOnUiThread.
     */
    public void onAcceptTokenClicked()
    {
        // The stop flag that onBackPressed sets is cleared, so a new capture is not stopped right
        // away.
        SOPOnlineCommunication.sharedInstance().mStopGettingSignTask = false;
        token = tokenInput.getText().toString();
        // An empty token shows the no-token toast and nothing is sent.
        if(isTokenValid(token))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    rootContainer.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);
                    setMenuItemsEnabled(false);
                }
            });
            // The keyboard is hidden so it does not cover the progress view while the capture
            // starts.
            final InputMethodManager imm = (InputMethodManager)AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(rootContainer.getApplicationWindowToken(), 0);
            try
            {
                // The capture result comes back to onActivityResult under
                // REQUEST_CAPTURE_SIGNATURE.
                SOPOnlineCommunication.sharedInstance().startCaptureSignature(this, token, currentCustomer, customerUrl, REQUEST_CAPTURE_SIGNATURE);
            } catch (Exception e)
            {
                SIGNificantLog.e(DEBUG_TAG, "Starting the signature capture failed", e);
                // A failed start goes through onHandleError with a null code, which clears the
                // token and puts the input view back.
                onHandleError(null, e.getMessage());
            }
        }
    }

    private final View.OnClickListener _acceptTokenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAcceptTokenClicked();
        }
    };

    private final View.OnClickListener _qrCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The scanner result comes back through onActivityResult, which sends the scanned text
            // as a token.
            QrCodeHelper.getInstance().executeQrCodeScanner();
        }
    };

    private final TextView.OnEditorActionListener _editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Submits on the IME done action or on the release of the Enter key; the press of
            // Enter is not handled.
            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                onAcceptTokenClicked();
                return true;
            }
            return false;
        }
    };

    @SuppressLint("NewApi")
    private boolean isTokenValid(final String token)
    {
        // Only null and the empty string are refused; a token of only spaces passes, since isEmpty
        // does not trim.
        if(token != null && !token.isEmpty())
            return true;
        else if(noTokenToast != null && !noTokenToast.isShown())
            noTokenToast.show();
        return false;
    }

    private void resetSettings() {
        // Outside the "Web" start view a reset sends the user back to the service-provider screen
        // by raising sReset and finishing; in "Web" mode settings are reset and the bundled
        // customer is loaded again.
        final String startView = AppContext.mResources.getString(R.string.pref_default_signonphone_start_view);
        if (!startView.equals("Web")) {
            SOPServiceProviderActivity.sReset = true;
            SIGNificantLog.d(DEBUG_TAG, "resetSettings");
            setResult(RESULT_OK);
            finish();
        } else {
            SOPSettingsActivity.resetToDefaultSettings();
            loadOfflineMapping();
        }
    }

    /**
     * Disabled items are dimmed to alpha 130 of 255 (about 51% opacity) and restored to 255 when
     * enabled; items not yet created by the menu are skipped.
     */
    private void setMenuItemsEnabled(boolean enabled) {
        if(prefsMenuItem != null) {
            prefsMenuItem.setEnabled(enabled);
            if (enabled) prefsMenuItem.getIcon().setAlpha(255);
            else prefsMenuItem.getIcon().setAlpha(130);
        }

        if(helpMenuItem != null) {
            helpMenuItem.setEnabled(enabled);
            if (enabled) helpMenuItem.getIcon().setAlpha(255);
            else helpMenuItem.getIcon().setAlpha(130);
        }

        if(feedbackMenuItem != null) {
            feedbackMenuItem.setEnabled(enabled);
            if (enabled) feedbackMenuItem.getIcon().setAlpha(255);
            else feedbackMenuItem.getIcon().setAlpha(130);
        }

        if(aboutMenuItem != null) {
            aboutMenuItem.setEnabled(enabled);
            if (enabled) aboutMenuItem.getIcon().setAlpha(255);
            else aboutMenuItem.getIcon().setAlpha(130);
        }

        if(overflowMenuItem != null) {
            overflowMenuItem.setEnabled(enabled);
            if (enabled) overflowMenuItem.getIcon().setAlpha(255);
            else overflowMenuItem.getIcon().setAlpha(130);
        }
    }

    @SuppressLint("NewApi")
    private void applyActionBarTheme(final boolean useDefaultTheme) {
        SIGNificantLog.d(DEBUG_TAG, "applyActionBarChanges");
        // Without a customer there is nothing to color, so the toolbar is left as it is.
        if(currentCustomer == null) {
            return;
        }

        toolbar.setBackgroundColor(useDefaultTheme ? SOPCustomer.sDefaultButtonBg : currentCustomer.mButtonBg);

        if(toolbarTitle != null) {
            toolbarTitle.setTextColor(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg);
            toolbarTitle.setText(currentCustomer.mCustomerName);
        }

        // Each icon is loaded fresh and tinted with SRC_ATOP, so the foreground color replaces the
        // icon's own color while its shape is kept.
        final Drawable homeDrawable = AppContext.mResources.getDrawable(R.drawable.ic_action_arrow_left);
        if (homeDrawable != null) {
            homeDrawable.setColorFilter(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(homeDrawable);
            }
        }

        Drawable icon;
        // Each menu icon is set only once the menu exists; onCreateOptionsMenu calls this method
        // again after the items are cached, so they are tinted then.
        if (prefsMenuItem != null) {
            icon = AppContext.mResources.getDrawable(R.drawable.ic_action_settings);
            if(icon != null) {
                icon.setColorFilter(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            }
            prefsMenuItem.setIcon(icon);
            prefsMenuItem.setVisible(true);
        }

        if (helpMenuItem != null) {
            icon = AppContext.mResources.getDrawable(R.drawable.ic_action_help);
            if(icon != null) {
                icon.setColorFilter(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            }
            helpMenuItem.setIcon(icon);
            helpMenuItem.setVisible(true);
        }

        if (feedbackMenuItem != null) {
            icon = AppContext.mResources.getDrawable(R.drawable.ic_menu_report_image);
            if(icon != null) {
                icon.setColorFilter(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            }
            feedbackMenuItem.setIcon(icon);
            feedbackMenuItem.setVisible(true);
        }

        if (aboutMenuItem != null) {
            icon = AppContext.mResources.getDrawable(R.drawable.ic_action_about);
            if(icon != null) {
                icon.setColorFilter(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            }
            aboutMenuItem.setIcon(icon);
            aboutMenuItem.setVisible(true);
        }

        if (overflowMenuItem != null) {
            icon = AppContext.mResources.getDrawable(R.drawable.ic_action_overflow);
            if(icon != null) {
                icon.setColorFilter(useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            }
            overflowMenuItem.setIcon(icon);
            overflowMenuItem.setVisible(true);
        }

        // The navigation bar color is derived with GeneralUtils.darkerColor and factor 0.8f from
        // the customer's button background, whichever theme is chosen.
        getWindow().setNavigationBarColor(GeneralUtils.darkerColor(currentCustomer.mButtonBg, 0.8f));
    }

    /**
     * Colors all views from the customer (or the defaults), then the toolbar, then picks the logo
     * source; useLocalLogo forces the bundled logo.
     */
    private void applyCustomerTheme(final boolean useLocalLogo, final boolean useDefaultTheme)
    {
        // A running web-service task, such as an older logo load, is stopped before the theme
        // changes.
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();

        rootContainer.setVisibility(View.VISIBLE);
        if(prefsMenuItem != null) prefsMenuItem.setVisible(true);

        rootView.setBackgroundColor((useDefaultTheme ? SOPCustomer.sDefaultBG : currentCustomer.mBG));
        rootContainer.setBackgroundColor((useDefaultTheme ? SOPCustomer.sDefaultBG : currentCustomer.mBG));

        tokenInput.setTextColor((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText));
        tokenInput.setBackgroundTintList(ColorStateList.valueOf((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText)));
        divider.setBackgroundColor((useDefaultTheme ? SOPCustomer.sDefaultSeperator : currentCustomer.mSeperator));
        ((TextView)findViewById(R.id.textViewProgressTokenInfo)).setTextColor((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText));
        ((TextView)findViewById(R.id.textViewUserInfo1)).setTextColor((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText));
        ((TextView)findViewById(R.id.textViewUserInfo2)).setTextColor((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText));
        ((TextView)findViewById(R.id.textViewUserInfo3)).setTextColor((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText));
        ((TextView)findViewById(R.id.textViewPoweredBy)).setTextColor((useDefaultTheme ? SOPCustomer.sDefaultText : currentCustomer.mText));

        // The button glyphs are tinted with SRC_IN, which keeps only their shape; the accept
        // button uses the connect colors and the QR button uses the general button colors.
        acceptTokenButton.getDrawable().setColorFilter((useDefaultTheme ? SOPCustomer.sDefaultConnectButtonFg : currentCustomer.mConnectButtonFg),PorterDuff.Mode.SRC_IN); //FG
        qrCodeButton.getDrawable().setColorFilter((useDefaultTheme ? SOPCustomer.sDefaultButtonFg : currentCustomer.mButtonFg),PorterDuff.Mode.SRC_IN); //FG

        // The background selectors are loaded fresh and tinted before being set, so each button
        // gets its own tinted copy.
        Drawable acceptButtonDrawable = AppContext.mResources.getDrawable(R.drawable.btn_accept_token_selector);
        if (acceptButtonDrawable != null) {
            acceptButtonDrawable.setColorFilter((useDefaultTheme ? SOPCustomer.sDefaultConnectButtonBg : currentCustomer.mConnectButtonBg), PorterDuff.Mode.SRC_IN);
        }
        acceptTokenButton.setBackgroundDrawable(acceptButtonDrawable); //BG

        Drawable qrButtonDrawable = AppContext.mResources.getDrawable(R.drawable.btn_accept_token_selector2);
        if (qrButtonDrawable != null) {
            qrButtonDrawable.setColorFilter((useDefaultTheme ? SOPCustomer.sDefaultButtonBg : currentCustomer.mButtonBg), PorterDuff.Mode.SRC_IN);
        }
        qrCodeButton.setBackgroundDrawable(qrButtonDrawable); //BG

        // Dialogs built by DialogHandler read this static color, so they follow the current
        // customer's color.
        DialogHandler.sSOPPrimaryColor = (useDefaultTheme ? SOPCustomer.sDefaultButtonBg : currentCustomer.mButtonBg); //to make Dialogs Color compatible with SignOnPhone Color

        try{
            // Tinting the progress bar may fail (for example when it has no indeterminate
            // drawable); that failure only prints a stack trace so the rest of the theme is still
            // applied.
            tokenProgressBar.getIndeterminateDrawable().setColorFilter((useDefaultTheme ? SOPCustomer.sDefaultButtonBg : currentCustomer.mButtonBg), PorterDuff.Mode.SRC_IN);
        } catch (Exception e){
            e.printStackTrace();
        }

        applyActionBarTheme(useDefaultTheme);

        rootContainer.setVisibility(View.VISIBLE);
        try
        {
            // Source order: the bundled logo when local logo is asked for or the resource says so,
            // no logo for the default theme, else the cached or downloaded customer logo.
            if (useLocalLogo || AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_local_custom_logo))
            {
                final Bitmap bm = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.sop_custom_logo);
                serviceProviderLogo.setImageBitmap(bm);
            }
            else
            {
                if (useDefaultTheme)
                {
                    serviceProviderLogo.setImageBitmap(null);
                }
                else
                {
                    serviceProviderLogo.setImageBitmap(null);
                    // The logo file name and its preference key are the same sanitized
                    // "name_logofile" string, so the stored version belongs to exactly that file.
                    String logoKey = CheckString.replaceInvalidFilenameString(currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName);
                    int oldVersion = AppContext.mPreferences.getInt(logoKey, -1);
                    // A stored version of -1 (nothing saved) or any number other than the
                    // customer's mLogoVersion triggers a download. Example: stored 2, customer 3,
                    // so the logo is fetched and onLoadLogoWithResult stores 3.
                    if ((oldVersion != currentCustomer.mLogoVersion))
                    {
                        SOPOnlineCommunication.sharedInstance().loadCustomerLogo(this, currentCustomer);
                    }
                    else
                    {
                        // With matching versions the cached file is used; if it cannot be read or
                        // decoded, the logo is downloaded again.
                        Bitmap bm = loadLogoFromStorage();
                        if(bm != null){
                            serviceProviderLogo.setImageBitmap(bm);
                        }
                        else {
                            SOPOnlineCommunication.sharedInstance().loadCustomerLogo(this, currentCustomer);
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e)
        {
            // A bitmap too large for memory leaves the logo empty instead of stopping the screen.
            serviceProviderLogo.setImageBitmap(null);
        }
    }

    @SuppressLint("LongLogTag")
    private Bitmap loadLogoFromStorage() {
        FileInputStream fis = null;
        try {
            Bitmap b;
            File f = getFileStreamPath(CheckString.replaceInvalidFilenameString(currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName));
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis);
            return b;
        }
        catch (Exception e)
        {
            SIGNificantLog.e("load logo offline on internal storage", e);
            return null;
        }
        finally {
            GeneralUtils.closeQuietly(fis);
        }
    }

    private void showTokenError(final String resultCode, final String errorMessage)
    {
        Activity activity = AppContext.mCurrentActivity;
        // The error handler needs a FragmentActivity for its dialogs; any other current activity
        // is passed as null.
        final FragmentActivity fragmentActivity = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
        SOPErrorHandling.sharedInstance().handleError(fragmentActivity, resultCode, errorMessage, token);

        // After the error is shown, the token and input are cleared and the input view is restored
        // with the menu enabled.
        if(progressContainer != null)
        {
            progressContainer.setVisibility(View.INVISIBLE);
            rootContainer.setVisibility(View.VISIBLE);
            tokenInput.setText("");
            token = null;
            setMenuItemsEnabled(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Legacy dialog callbacks go to DialogHandler, which builds and prepares the dialogs by
        // id.
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    private void initFragmentManager()
    {
        fragmentManager = getSupportFragmentManager();
        SOPErrorHandling.sharedInstance().setFragmentManager(fragmentManager);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onLoadLogoWithResult(byte[] result)
    {
        // Called with the downloaded logo bytes; a null result leaves the current (cleared) logo
        // in place.
        rootContainer.setVisibility(View.VISIBLE);
        if(result != null)
        {
            Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
            serviceProviderLogo.setImageBitmap(bm);

            // The version is recorded only when the PNG was written and the file exists, so a
            // failed save makes the next theme pass download the logo again.
            boolean saved = saveLogo(bm);
            try{
                String logoKey = CheckString.replaceInvalidFilenameString(currentCustomer.mCustomerName + "_"+currentCustomer.mLogoFileName);

                if(saved && getFileStreamPath(logoKey).exists()){
                    AppContext.mPreferences.putInt(logoKey, currentCustomer.mLogoVersion);
                }

            } catch (Exception e){
                SIGNificantLog.w("handleLoadMappingLogoAsyncTaskResult() on internal storage", e);
            }

        }
    }
    /**
     * Writes the logo as PNG to private storage under the same sanitized name that
     * loadLogoFromStorage reads; returns false on any error and always closes the stream.
     */
    private boolean saveLogo(Bitmap bmp)
    {
        FileOutputStream fos = null;
        try
        {
            fos = AppContext.mCurrentActivity.openFileOutput(CheckString.replaceInvalidFilenameString(currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName), Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (Exception e)    {
            SIGNificantLog.w("saveToInternalStorage()", e);
            return false;
        }
        finally {
            GeneralUtils.closeQuietly(fos);
        }
        return true;
    }

    @Override
    public void onHandleError(final String resultCode, final String errorMessage)
    {
        // May be called from a worker thread, so the view is reset on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressContainer.setVisibility(View.INVISIBLE);
                rootContainer.setVisibility(View.VISIBLE);

                // For a BadPasswordException the entered token is kept so the user can retry;
                // every other or missing code clears it.
                if(resultCode == null
                        || !resultCode.equals(WebServiceResult.BadPasswordException.toString())) {

                    tokenInput.setText("");
                    token = null;
                }

                setMenuItemsEnabled(true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SIGNificantLog.d(DEBUG_TAG + ": onRequestPermissionsResult");
        // The handler gets the results so it can continue whatever permission flow it started.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key press refreshes the app-lock session.
        AppLockHandler.updateSession();
    }

    /**
     * Names must equal the pref_default_signonphone_enter_token_mode resource value, which
     * onCreate parses with Enum.valueOf; Both shows the manual input and the scanner.
     */
    private enum EnterTokenMode {
        Both,
        QRCodeScanner,
        Manually
    }
}
