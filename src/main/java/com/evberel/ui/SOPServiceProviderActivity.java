/*
 * Shows a list of service-provider customers and opens SOPOnlineActivity once one is chosen or
 * already cached. In onCreate, startCorrectActivity decides whether to skip the list (because of a
 * custom URL or a cached customer) or to keep it on screen. onStart then calls loadMapping, which
 * either reads a mapping bundled in resources or runs a ConfigChangeAwareLoadMappingAsyncTask.
 * That task's result returns through handleLoadMappingAsyncTaskResult into handleLoadMapping,
 * which filters the customers, fills the list and restores the menu and refresh spinner. The
 * rootDetected and hookDetected flags travel through saved state, activity results and the intents
 * to SOPOnlineActivity and SOPStartActivity.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evberel.enums.AppType;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.local.SOPLocalCommunication;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements preference-change tracking for the server credentials, list item clicks, the
 * ISOPActivityStart routing entry point and the async-task listener; of the listener callbacks,
 * only the load-mapping result callback has a body.
 */
public class SOPServiceProviderActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        AdapterView.OnItemClickListener,
        ISOPActivityStart, ConfigChangeAwareAsyncTaskListener {

    private static final String TAG = "SOPServiceProviderActivity";

    /**
     * Request codes for the settings screen and SOPOnlineActivity, passed to
     * startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS = 0;
    private static final int REQUEST_CODE_ONLINE = 1;

    /**
     * True once a later onStart should reload the mapping. onCreate sets it from
     * startCorrectActivity, which returns true only when the list stays on screen; otherwise the
     * first onStart sets it, so the next onStart reloads.
     */
    private boolean activityStarted;

    /**
     * Static, so it outlives this instance and can be raised by other screens; onStart checks it
     * before deciding whether to reload, and the non-start-view branch of resetSettings clears it.
     */
    public static boolean sReset = false;
    /**
     * While true, startCorrectActivity keeps the list on screen even when a customer is cached;
     * onItemClick sets it back to false.
     */
    public static boolean sDoNotAutomaticallyStart = false;

    /**
     * Assigned in onCreateOptionsMenu and null until then, which is why setMenuItemsEnabled checks
     * each of these for null.
     */
    private MenuItem menuSettings;
    private MenuItem menuRefresh;
    private MenuItem menuHelp;
    private MenuItem menuAbout;
    /**
     * Kept so that tapping help again does not open a second dialog while this one is visible.
     */
    private GenericSimpleDialog helpDialog;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView mListView = null;
    private ArrayAdapter<String> mAdapter = null;
    /**
     * Parallel to the adapter's names: row i of the list view is mCustomers.get(i), so both must
     * be built in the same order.
     */
    private List<SOPCustomer> mCustomers = null;
    /**
     * Non-null while a server load may be running; loadMapping checks its status to avoid starting
     * a second task, and the result handlers reset it to null.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mLoadMappingTask =
            null;

    /**
     * The base URL comes only from a string resource; username and password come from preferences
     * and are refreshed by onSharedPreferenceChanged while settings are open.
     */
    private String mServerUrlBase = null;
    private String mServerUsername = null;
    private String mServerPassword = null;
    /**
     * Set by the first list tap and cleared in onResume, so further taps are ignored until this
     * activity is back in front.
     */
    private boolean mItemClickInProgress;

    /**
     * This class only copies these flags between intent extras, saved state and activity results;
     * it never computes them.
     */
    private boolean rootDetected = false;
    private boolean hookDetected = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SIGNificantLog.d(TAG, "SOPServiceProviderActivity, onCreate!");
        // AppContext must be initialised before its preferences and resources are read below and
        // in startCorrectActivity.
        AppContext.init(this);
        if (AppContext.isClientAndSignOnPhoneApp()) {
            AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
        }

        // Intent extras are read first, and saved state only for a flag that is still false, so a
        // true value from either source wins.
        if (getIntent() != null && getIntent().getExtras() != null) {
            rootDetected = getIntent().getExtras().getBoolean("already_root_detected", false);
            hookDetected = getIntent().getExtras().getBoolean("already_hook_detected", false);
        }

        if (!rootDetected && savedInstanceState != null) {
            rootDetected = savedInstanceState.getBoolean("already_root_detected", false);
        }
        if (!hookDetected && savedInstanceState != null) {
            hookDetected = savedInstanceState.getBoolean("already_hook_detected", false);
        }

        // initialize GUI elements
        setContentView(R.layout.signonphone_serviceprovider);

        // save these resources for later Webservice calls:
        mServerUrlBase = getString(R.string.pref_default_signonphone_server_url_base);
        // Resource defaults apply when the preference was never written.
        mServerUsername = AppContext.mPreferences.getString(
                getString(R.string.pref_key_signonphone_server_username),
                getString(R.string.pref_default_signonphone_server_username));
        mServerPassword = AppContext.mPreferences.getString(
                getString(R.string.pref_key_signonphone_server_password),
                getString(R.string.pref_default_signonphone_server_password));

        mListView = (ListView) findViewById(R.id.listViewOnline);
        // Taps on a customer row go to onItemClick.
        mListView.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.listViewOnlineSwipeLayout);
        // The same colour is passed four times, so the refresh spinner keeps one colour through
        // its whole cycle.
        swipeRefreshLayout.setColorSchemeColors(
                SOPCustomer.sDefaultButtonBg,
                SOPCustomer.sDefaultButtonBg,
                SOPCustomer.sDefaultButtonBg,
                SOPCustomer.sDefaultButtonBg
        );

        // Pull-to-refresh runs the same loadMapping as the refresh menu item, but unlike that item
        // it keeps SOPLocalCommunication.sServerIdentifiers.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMapping();
            }
        });

        // get toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // If the start-view resource says "ServiceProvider", this activity is the first screen
            // and home and up are hidden. Otherwise the title flag is cleared and home is enabled,
            // so the up arrow reaches onOptionsItemSelected as android.R.id.home.
            String startView = getResources()
                    .getString(R.string.pref_default_signonphone_start_view);
            if (!startView.equals("ServiceProvider")) {
                getSupportActionBar()
                        .setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
                getSupportActionBar()
                        .setHomeButtonEnabled(true);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar()
                        .setDisplayHomeAsUpEnabled(false);
                getSupportActionBar()
                        .setDisplayShowHomeEnabled(false);
            }
        }
        // Toolbar background and title use the same foreground/background colour pair as the menu
        // icons tinted in onCreateOptionsMenu.
        toolbar.setBackgroundColor(getResources().getColor(R.color.sop_default_button_bg));

        if (toolbarTextView != null) {
            toolbarTextView.setTextColor(getResources().getColor(R.color.sop_default_button_fg));
            toolbarTextView.setText(R.string.signonphone_ActionBarTitleWeb);
        }

        // SRC_ATOP keeps the arrow's shape but replaces its colour with the toolbar foreground
        // colour.
        Drawable arrowMenuDrawable = getResources().getDrawable(R.drawable.ic_action_arrow_left);
        if (arrowMenuDrawable != null) {
            arrowMenuDrawable.setColorFilter(getResources().getColor(R.color.sop_default_button_fg),
                    PorterDuff.Mode.SRC_ATOP);
        }
        getSupportActionBar().setHomeAsUpIndicator(arrowMenuDrawable);

        findViewById(R.id.sop_main_root).setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.sop_default_bg)));

        // Check permissions via permissions handler
        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

        // load mapping if all permissions are set
        if (!SOPeSAWActivity.sCloseApplication) {
            // Skipped when SOPeSAWActivity has asked the app to close; activityStarted then stays
            // false and onStart redirects to SOPStartActivity. A false result also means
            // SOPOnlineActivity was launched or permissions are missing, so the first onStart will
            // not reload.
            this.activityStarted = startCorrectActivity(false, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        SIGNificantLog.d(TAG, "SOPServiceProviderActivity, onStart!");

        // A close request restarts at SOPStartActivity in a cleared task with no history entry,
        // passing the detection flags on. Returning early leaves mCurrentActivity and the mapping
        // load untouched.
        if (SOPeSAWActivity.sCloseApplication) {
            Intent startActIntent = new Intent(getApplicationContext(), SOPStartActivity.class);
            startActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActIntent.putExtra("already_root_detected", rootDetected);
            startActIntent.putExtra("already_hook_detected", hookDetected);
            startActivity(startActIntent);
            finish();
            return;
        }

        // Global reference used by the error dialog in handleLoadMappingAsyncTaskResult and by the
        // about item.
        AppContext.mCurrentActivity = this;

        // Example: if onCreate kept the list on screen, activityStarted is true and the first
        // onStart loads the mapping. If SOPOnlineActivity was launched instead, the first onStart
        // only sets the flag, and the load happens when the user comes back. Menu items stay
        // dimmed until handleLoadMapping re-enables them.
        if (sReset) {
            resetSettings();
        } else if (this.activityStarted) {
            setMenuItemsEnabled(false);
            loadMapping();
        } else {
            this.activityStarted = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SIGNificantLog.d("\n\n\nSOPServiceProvicerActivity, onSaveInstanceState!\n\n\n");
        // Saved so that onCreate of a recreated activity can read the flags back.
        outState.putBoolean("already_root_detected", rootDetected);
        outState.putBoolean("already_hook_detected", hookDetected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-allows list taps when the user returns, for example from SOPOnlineActivity.
        mItemClickInProgress = false;
        // Lets PermissionsHandler act each time this screen resumes.
        PermissionsHandler.sharedInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SIGNificantLog.d(TAG, "SOPServiceProviderActivity, onPause!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SIGNificantLog.d(TAG, "SOPServiceProviderActivity, onDestroy!");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reclaimed before the branches below, which may start activities or reload the mapping.
        AppContext.mCurrentActivity = this;
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                // Pairs with the register call in onOptionsItemSelected, so credential changes are
                // tracked only while the settings screen is open.
                AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);
                final boolean useCustomUrl;
                useCustomUrl = AppContext.mPreferences.getBoolean(
                        getString(R.string.pref_key_signonphone_use_custom_url),
                        AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));

                // If a custom URL was switched on in settings, the list is bypassed and
                // SOPOnlineActivity opens straight away.
                if (useCustomUrl) {
                    Intent intent = new Intent(this, SOPOnlineActivity.class);
                    intent.putExtra("already_root_detected", rootDetected);
                    intent.putExtra("already_hook_detected", hookDetected);
                    startActivityForResult(intent, REQUEST_CODE_ONLINE);
                }

                // One-shot static flag raised by the settings screen; it is cleared before
                // resetSettings so the reset runs only once.
                if (SOPSettingsActivity.sResetUI) {
                    SOPSettingsActivity.sResetUI = false;
                    resetSettings();
                }
                break;
            // For request code 14, a DeviceUuidFactory is created only on RESULT_OK and only when
            // PermissionsHandler reports it can be created.
            case 14:
                if (resultCode == Activity.RESULT_OK && PermissionsHandler.sharedInstance()
                        .isDeviceUuidFactorAlreadyCreatable(this)) {
                    // the device uuid can be created now, so create a new factory
                    new DeviceUuidFactory(this);
                }
                break;
            // SOPOnlineActivity can hand back updated detection flags; a missing extra reads as
            // false.
            case REQUEST_CODE_ONLINE:
                if (data != null && data.getExtras() != null) {
                    this.rootDetected = data.getExtras().getBoolean("already_root_detected", false);
                    this.hookDetected = data.getExtras().getBoolean("already_hook_detected", false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns true only when this list stays on screen; missing permissions and every launch of
     * SOPOnlineActivity return false. Example: with permissions granted, no custom URL, a cached
     * customer, ask-at-start off and sDoNotAutomaticallyStart false, SOPOnlineActivity launches
     * and the result is false. With ask-at-start on, the result is true, and a server load runs
     * only if loadMappingFromServer is set.
     */
    @Override
    public boolean startCorrectActivity(boolean loadMappingFromServer, boolean startClient) {
        boolean useCustomUrl = AppContext.mPreferences.getBoolean(
                this.getString(R.string.pref_key_signonphone_use_custom_url),
                AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));

        // Without every required permission, nothing is launched and the method returns false.
        if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            if (useCustomUrl) {
                // if we have a custom URL defined, use this as our webservice url
                Intent intent = new Intent(this, SOPOnlineActivity.class);
                intent.putExtra("already_root_detected", rootDetected);
                intent.putExtra("already_hook_detected", hookDetected);
                startActivityForResult(intent, REQUEST_CODE_ONLINE);
            } else {
                SIGNificantLog.d(TAG, "startCorrectActivity: Automatically start Service provider or Client = " + !sDoNotAutomaticallyStart);

                // Load mapping for Serviceprovider

                boolean startMainview = AppContext.mPreferences.getBoolean(
                        this.getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start),
                        getResources().getBoolean(R.bool.pref_default_signonphone_ask_for_service_provider_at_start));

                SIGNificantLog.d(TAG, "startCorrectActivity: startMainview = " + startMainview);

                // Reads the customer saved by onItemClick; null when none was saved.
                SOPCustomer currentCustomer = SOPFileHandler.getCustomerFromFile();
                SIGNificantLog.d(TAG, "startCorrectActivity: currentCustomer = " + currentCustomer);

                // All three conditions must hold to skip the list: automatic start allowed, a
                // cached customer, and ask-at-start off.
                if (!sDoNotAutomaticallyStart && currentCustomer != null && !startMainview) {
                    // check if a customer has been cached
                    SIGNificantLog.d(TAG, "startCorrectActivity: Start service provider");
                    Intent intent = new Intent(this, SOPOnlineActivity.class);
                    intent.putExtra("already_root_detected", rootDetected);
                    intent.putExtra("already_hook_detected", hookDetected);
                    startActivityForResult(intent, REQUEST_CODE_ONLINE);
                } else {
                    // Callers that pass false, such as onCreate, leave the load to onStart.
                    if (loadMappingFromServer) {
                        setMenuItemsEnabled(false);
                        this.loadMapping();
                    }

                    SIGNificantLog.d(TAG, "startCorrectActivity: Start selection screen");
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Inflates the menu into the toolbar, then tints the icon of each known item and keeps its
     * reference for setMenuItemsEnabled; items with other ids are left as inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.signonphone_serviceprovider);
        // One foreground colour is applied to all four icons with SRC_ATOP, matching the toolbar
        // title and up arrow.
        int drawableColor = getResources().getColor(R.color.sop_default_button_fg);
        for (int i = 0; i < menu.size(); i++) {
            int itemId = menu.getItem(i).getItemId();
            if (itemId == R.id.opt_prefs) {
                menuSettings = menu.getItem(i);
                Drawable settingsdrawable = getResources().getDrawable(
                        R.drawable.ic_action_settings);
                if (settingsdrawable != null) {
                    settingsdrawable.setColorFilter(drawableColor,
                            PorterDuff.Mode.SRC_ATOP);
                }
                menuSettings.setIcon(settingsdrawable);
                menuSettings.setVisible(true);
            } else if (itemId == R.id.opt_refresh) {
                menuRefresh = menu.getItem(i);
                Drawable refreshdrawable = getResources().getDrawable(
                        R.drawable.ic_action_refresh);
                if (refreshdrawable != null) {
                    refreshdrawable.setColorFilter(drawableColor,
                            PorterDuff.Mode.SRC_ATOP);
                }
                menuRefresh.setIcon(refreshdrawable);
                menuRefresh.setVisible(true);
            } else if (itemId == R.id.opt_help) {
                menuHelp = menu.getItem(i);
                Drawable help = getResources().getDrawable(R.drawable.ic_action_help);
                if (help != null) {
                    help.setColorFilter(drawableColor, PorterDuff.Mode.SRC_ATOP);
                }
                menuHelp.setIcon(help);
                menuHelp.setVisible(true);
            } else if (itemId == R.id.opt_about) {
                menuAbout = menu.getItem(i);
                Drawable about = getResources().getDrawable(R.drawable.ic_action_about);
                if (about != null) {
                    about.setColorFilter(drawableColor,
                            PorterDuff.Mode.SRC_ATOP);
                }
                menuAbout.setIcon(about);
                menuAbout.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Dialogs requested by id through showDialog, such as 121 after a failed load, are prepared by
     * DialogHandler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.opt_prefs) {
            // Registered only while the settings screen is open; the REQUEST_CODE_SETTINGS branch
            // of onActivityResult unregisters it.
            AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

            Intent i = new Intent(this, SOPSettingsActivity.class);
            startActivityForResult(i, REQUEST_CODE_SETTINGS);
        } else if (itemId == R.id.opt_refresh) {
            // Only the menu refresh drops the stored server identifiers before reloading.
            SOPLocalCommunication.sServerIdentifiers = null;
            this.loadMapping();
        } else if (itemId == android.R.id.home) {
            // Handled here and returned as consumed without calling super.
            this.onBackPressed();
            return true;
        } else if (itemId == R.id.opt_help) {
            if (this.helpDialog == null || !this.helpDialog.isVisible()) {
                this.helpDialog = GenericSimpleDialog
                        .showGenericDialog(this, getSupportFragmentManager(),
                                GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_WEB);
            }
        } else if (itemId == R.id.opt_about) {
            // Launched from the global current activity, which onStart and onActivityResult set to
            // this one.
            Intent it = new Intent(AppContext.mCurrentActivity, AboutActivity.class);
            AppContext.mCurrentActivity.startActivity(it);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables or disables the four cached menu items and dims their icons: alpha 130 out of the
     * 0–255 range while disabled, fully opaque 255 when enabled. Items that onCreateOptionsMenu
     * has not created yet are skipped.
     */
    private void setMenuItemsEnabled(boolean enable) {
        if (menuSettings != null) {
            menuSettings.setEnabled(enable);
            if (enable) {
                menuSettings.getIcon().setAlpha(255);
            } else {
                menuSettings.getIcon().setAlpha(130);
            }
        }
        if (menuRefresh != null) {
            menuRefresh.setEnabled(enable);
            if (enable) {
                menuRefresh.getIcon().setAlpha(255);
            } else {
                menuRefresh.getIcon().setAlpha(130);
            }
        }
        if (menuHelp != null) {
            menuHelp.setEnabled(enable);
            if (enable) {
                menuHelp.getIcon().setAlpha(255);
            } else {
                menuHelp.getIcon().setAlpha(130);
            }
        }
        if (menuAbout != null) {
            menuAbout.setEnabled(enable);
            if (enable) {
                menuAbout.getIcon().setAlpha(255);
            } else {
                menuAbout.getIcon().setAlpha(130);
            }
        }
    }

    /**
     * If this activity is not the configured start view, the reset is handed to SOPStartActivity
     * through its static flag, and this activity finishes with RESULT_OK. Otherwise, default
     * settings are restored, SOPFileHandler's custom file is removed and the mapping is reloaded
     * with the menu dimmed.
     */
    private void resetSettings() {
        String startView = AppContext.mResources
                .getString(R.string.pref_default_signonphone_start_view);

        if (!startView.equals("ServiceProvider")) {
            // reset now all set in SOPStartActivity
            SOPStartActivity.sReset = true;
            sReset = false;
            SIGNificantLog.d(TAG, "resetSettings");
            setResult(RESULT_OK);
            finish();

        } else {
            SOPSettingsActivity.resetToDefaultSettings();
            SOPFileHandler.removeCustomFile();
            this.setMenuItemsEnabled(false);
            this.loadMapping();
        }
    }

    @SuppressLint("LongLogTag")
    private void loadMapping() {
        // A resource flag forces the bundled mapping: it is handled synchronously, no task is
        // created and the spinner is not started here. A null result leaves the list unchanged.
        if (this.getResources()
                .getBoolean(R.bool.pref_default_signonphone_use_only_local_mapping_file)) {
            // we want only the local file, so load it and exit
            SIGNificantLog.d(TAG, "loadMapping: Only use local file");
            LoadMappingResult loadMappingResult = FileHandler
                    .loadSignOnPhoneOfflineMappingFromResources();
            if (loadMappingResult != null) {
                handleLoadMapping(loadMappingResult);
            }
            return;
        } else {
            // The spinner is switched on through the view's message queue, as handleLoadMapping
            // does when switching it off.
            swipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        // do not start another load while one is still running
        if (mLoadMappingTask != null && mLoadMappingTask.getStatus() != AsyncTask.Status.FINISHED) {
            // The spinner was already posted above; the running task's completion turns it off
            // again.
            SIGNificantLog.w(TAG, "loadMapping: Webservice is still running");
            return;
        }

        // load mapping from webservice
        SIGNificantLog.d(TAG, "loadSignOnPhoneMapping called");

        final WebService webService = new WebService(mServerUrlBase, 5000);
        // Credentials are attached only when SOPAuthenticationHandler approves the current pair.
        // They go as one header value, username and password joined by a colon, with no encoding
        // applied in this method.
        if (SOPAuthenticationHandler.sharedInstance()
                .shouldAddCredentials(mServerUsername, mServerPassword)) {
            // add the credentials to the header
            HashMap<String, String> queryParameters = new HashMap<String, String>();
            queryParameters.put("Authorization", mServerUsername + ":" + mServerPassword);
            webService.setRequestHeaderPropertiesAndCustomQueryParams(queryParameters, null);
        }
        // Setting this activity as the listener routes the result to
        // handleLoadMappingAsyncTaskResult.
        mLoadMappingTask = new ConfigChangeAwareLoadMappingAsyncTask(this, webService);
        mLoadMappingTask.setListener(this);
        mLoadMappingTask.execute();
    }

    /**
     * Fires only while the settings screen is open and updates the credentials used by the next
     * loadMapping. A null key and other keys are ignored; the base URL is never updated here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // We only check the username and password
        SIGNificantLog.d(TAG, "Changed shared preference: " + key);
        if (key == null) {
            return;
        }
        if (key.equals(getString(R.string.pref_key_signonphone_server_password))) {
            mServerPassword = sharedPreferences.getString(
                    getString(R.string.pref_key_signonphone_server_password),
                    getString(R.string.pref_default_signonphone_server_password));

        } else if (key.equals(getString(R.string.pref_key_signonphone_server_username))) {
            mServerUsername = sharedPreferences.getString(
                    getResources().getString(R.string.pref_key_signonphone_server_username),
                    getString(R.string.pref_default_signonphone_server_username));

        }
    }

    /**
     * This activity starts only the load-mapping task, so this and the other result callbacks,
     * except handleLoadMappingAsyncTaskResult, are left empty.
     */
    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument) {
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    /**
     * Decides whether error dialog 121 appears. errorOccurred starts true, so an ErrorInfo, any
     * other non-mapping result, or an exception while handling shows the dialog. A mapping result
     * shows it only when its own error flag is set, and a null result never does.
     */
    @Override public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
        SIGNificantLog.d(TAG, "handleLoadMappingAsyncTaskResult");
        boolean errorOccurred = true;
        try {
            if (result != null) {
                if (result instanceof LoadMappingResult) {
                    errorOccurred = handleLoadMapping((LoadMappingResult) result);
                } else if (result instanceof ErrorInfo) {
                }
            } else {
                errorOccurred = false;
            }
        } catch (Exception ex) {
            // On an exception, the menu and spinner are restored here, because handleLoadMapping
            // may have stopped before its own cleanup.
            SIGNificantLog.w(TAG, "handleLoadMappingAsyncTaskResult: exception " + ex);
            setMenuItemsEnabled(true);
            swipeRefreshLayout.setRefreshing(false);
        }
        if (errorOccurred) {
            // Shown through the global current activity, and only while that activity is not
            // finishing.
            if (AppContext.mCurrentActivity != null
                    && !AppContext.mCurrentActivity.isFinishing()) {
                AppContext.mCurrentActivity.showDialog(121);
            }
        }

        // Cleared on every outcome, so the next loadMapping is not blocked by this task.
        mLoadMappingTask = null;
    }

    @Override public void handleLoadMappingLogoAsyncTaskResult(byte[] iconBytes) {
    }

    @Override public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Repeated taps before SOPOnlineActivity covers this screen are dropped; onResume clears
        // the guard.
        if (mItemClickInProgress) {
            return;
        }
        mItemClickInProgress = true;
        // Clearing this lets startCorrectActivity start the saved customer automatically on later
        // launches.
        sDoNotAutomaticallyStart = false;
        // Position indexes mCustomers directly, relying on handleLoadMapping building the names in
        // the same order. The chosen customer is cached and the service identifier file removed
        // before SOPOnlineActivity opens.
        SOPFileHandler.saveCustomerToFile(mCustomers.get(position));
        SOPFileHandler.removeServiceIdentifierFile();
        Intent intent = new Intent(this, SOPOnlineActivity.class);
        intent.putExtra("already_root_detected", rootDetected);
        intent.putExtra("already_hook_detected", hookDetected);
        startActivityForResult(intent, REQUEST_CODE_ONLINE);
    }

    /**
     * Applies a mapping result to the list and returns its error flag. On error the previous list
     * stays, but the task reference, menu, spinner and list visibility are still restored.
     */
    private boolean handleLoadMapping(LoadMappingResult result) {
        SIGNificantLog.d(TAG, "handleLoadMapping: " + result);

        if (!result.mErrorOccurred) {
            // This is the same list object as result.mCustomers, so the filtering and the addition
            // below also change the result saved to disc at the end.
            mCustomers = result.mCustomers;
            SOPCustomer savedCustomer = SOPFileHandler.getCustomerFromFile();

            boolean showTestEnvironments = AppContext.mPreferences.getBoolean(
                    this.getString(R.string.pref_key_signonphone_show_test_environments),
                    this.getResources().getBoolean(R.bool.pref_default_signonphone_show_test_environments));

            if (!showTestEnvironments) {
                // Test environments are removed in place through the iterator, since removing
                // inside a for-each loop would throw ConcurrentModificationException.
                Iterator<SOPCustomer> it = mCustomers.iterator();
                while (it.hasNext()) {
                    SOPCustomer cus = it.next();
                    if (cus.mTestEnvironment) {
                        it.remove();
                    }
                }
            }

            //# if we have a customer from a previous SOP settings we add this as well to the list
            List<String> names = new ArrayList<String>();
            // Records whether the saved customer's name already appears among the server
            // customers; names are matched with equals, not by object identity.
            boolean exists = false;
            for (int i = 0; i < mCustomers.size(); i++) {
                names.add(mCustomers.get(i).mCustomerName);
                if (savedCustomer != null) {
                    if (mCustomers.get(i).mCustomerName.equals(savedCustomer.mCustomerName)) {
                        exists = true;
                    }
                }
            }
            //# if the saved customer does not exists in the server mapping, we add it
            //   Do this only, if we are not using an offline mapping
            if (savedCustomer != null && !exists && !this.getResources().getBoolean(R.bool.pref_default_signonphone_use_only_local_mapping_file)) {
                //Ignore test environments if filter test environments is active
                if(!savedCustomer.mTestEnvironment || showTestEnvironments) {
                    // Example: the server returns A and B, B is a test environment, the saved
                    // customer is C, and test environments are hidden. B is removed, C is
                    // appended, and the list shows A, C. A saved test customer stays out while the
                    // filter is on.
                    mCustomers.add(savedCustomer);
                    names.add(savedCustomer.mCustomerName);
                }
            }

            // A new adapter is built on every successful load and bound to the freshly collected
            // names.
            mAdapter = new ArrayAdapter<String>(this, R.layout.signonphone_listlayout_without_image,
                    android.R.id.text1, names);

            mListView.setAdapter(mAdapter);

            // then notify the change
            runOnUiThread(new Runnable() {
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            FileHandler.saveSignOnPhoneMappingFileToDisc(result);
        }

        // Cleared on both success and error, and also when the local-only path calls this method
        // without a task.
        this.mLoadMappingTask = null;

        mListView.invalidate();
        setMenuItemsEnabled(true);
        // The spinner is stopped through a posted runnable, the same way loadMapping starts it.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The list is made visible whether or not this load succeeded.
        mListView.setVisibility(View.VISIBLE);

        return result.mErrorOccurred;
    }

    /**
     * Dialogs for showDialog ids, including the load-error id used above, are built by
     * DialogHandler.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SIGNificantLog.d("SOPServiceProviderActivity: onRequestPermissionsResult");
        // Forwards the results so PermissionsHandler can complete the request flow started in
        // onCreate by showPermissionDialogIfNeeded.
        PermissionsHandler.sharedInstance()
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result,
            int workstepIndex) {
    }

    @Override public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) {
    }

    @Override public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(
            AbstractWebServiceResult result) {
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(
            AbstractWebServiceResult resultObject) {
    }

    @Override public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result,
            int workstepIndex) {
    }

    @Override public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result,
            String transactionCode) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result,
            int workstepIndex) {
    }

    @Override public void handleGetLicense_v1Result(AbstractWebServiceResult result) {
    }

    /**
     * Progress reports are ignored; the swipe spinner is this screen's only load indicator.
     */
    @Override public void handleTaskProgress(String fileId, int progress) {
    }

    @Override public void handleGetWorkstepInfoAsyncTaskResult(
            GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result,
            int workstepIndex, boolean withImageWithName, boolean showObjects) {
    }

    @Override public void handleLoadBulkloadingXMLAsyncTaskResult(String xmlPath) {
    }

    @Override public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result,
            int workstepIndex) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override public void handleEnrollTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result,
            DummyWebServiceConnectionAction action) {
    }

    @Override public void handleAddBioUserResult(AbstractWebServiceResult result) {
    }

    @Override public void handleAddProfileResult(AbstractWebServiceResult result) {
    }

    @Override public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    @Override public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult abstractWebServiceResult) {
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult abstractWebServiceResult) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(
            GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(
            GenericWebServiceAsyncTaskReturnType result) {
    }

}
