package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ErrorHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.SignatureImageAdapter;
import com.evberel.ui.dialog.AddUserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.UserDataDialog;
import com.evberel.ui.dialog.UserNotFoundDialog;
import com.evberel.ui.dialog.WrongUserCredentialsDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.webservice.result.UserAddResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareBioUserAddTask;
import com.evberel.webservice.thread.ConfigChangeAwareEnrollmentTask;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity for signature enrollment and verification.<br>
 * This activity handles the main application logic for enrollment and
 * verification
 */
public class EnrollActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActionBar.OnNavigationListener, View.OnClickListener, SignatureTimeoutListener,
        AddUserDialog.AddUserDialogListener, UserDataDialog.UserDataDialogListener,
        UserNotFoundDialog.UserNotFoundDialogDialogListener,
        WrongUserCredentialsDialog.WrongUserCredentialsDialogListener, ConfigChangeAwareAsyncTaskListener {

    /**
     * Listener which is waiting for resetting the back press counter;
     */
    static class ResetBackPressRunnable implements Runnable {
        private EnrollActivity enrollActivity = null;

        public ResetBackPressRunnable(EnrollActivity enrollActivity) {
            if (enrollActivity != null) {
                this.enrollActivity = enrollActivity;
            }
        }

        /**
         * Posted by onBackPressed with a 5000 ms delay after the first back press of a launcher
         * start; zeroing the counter means a later press shows the close toast again instead of
         * finishing.
         */
        public void run() {
            enrollActivity.backPressCount = 0;
        }
    }


    /**
     * Listener which is looking for a click on the retry button in the options
     * menu
     */
    static class RetryClickListener implements View.OnClickListener {
        private EnrollActivity enrollActivity = null;

        public RetryClickListener(EnrollActivity enrollActivity) {
            if (enrollActivity != null) {
                this.enrollActivity = enrollActivity;
            }
        }

        /**
         * Bound in onCreateOptionsMenu to the button inside the retry action view; it only clears
         * the drawing on signatureView, leaving the verify result, the state and the stored
         * encrypted signatures as they are.
         */
        public void onClick(View buttonView) {
            enrollActivity.signatureView.clear();
        }
    }


    /**
     * Listener which is looking for a click on the finish button in the options
     * menu
     */
    static class FinishClickListener implements View.OnClickListener {
        private EnrollActivity enrollActivity = null;

        public FinishClickListener(EnrollActivity enrollActivity) {
            if (enrollActivity != null) {
                this.enrollActivity = enrollActivity;
            }
        }

        /**
         * Bound to the button inside the finish action view; it takes the same path as the home
         * arrow and the back key, so a link start opens the redirect link and other starts return
         * a result intent.
         */
        public void onClick(View buttonView) {
            enrollActivity.finishWithResult();
        }
    }

    /**
     * Scrolls the signature grid to the given position
     */
    static class ScrollToPositionRunnable implements Runnable {
        private EnrollActivity enrollActivity = null;
        private int position = 0;

        public ScrollToPositionRunnable(EnrollActivity enrollActivity, int position) {
            this.position = position;
            if (enrollActivity != null) {
                this.enrollActivity = enrollActivity;
            }
        }

        /**
         * Posted by scrollGridToPosition onto the grid's own message queue, so the scroll runs
         * after the current pass on the main thread instead of inside it.
         */
        public void run() {
            enrollActivity.signatureGrid.smoothScrollToPosition(position);
        }
    }

    /**
     * Scrolls the signature grid to the top
     */
    static class ScrollToTopRunnable implements Runnable {
        private EnrollActivity enrollActivity = null;

        public ScrollToTopRunnable(EnrollActivity enrollActivity) {
            this.enrollActivity = enrollActivity;
        }

        /**
         * Posted before the delayed scroll only when the target lies outside the visible range, so
         * the grid first heads back to the top.
         */
        public void run() {
            enrollActivity.signatureGrid.smoothScrollToPosition(0);
        }
    }

    /**
     * Scrolls the signature grid to the given position, posted with a delay
     */
    static class DelayedScrollRunnable implements Runnable {
        private EnrollActivity enrollActivity = null;
        private int position = 0;

        public DelayedScrollRunnable(EnrollActivity enrollActivity, int position) {
            if (enrollActivity != null) {
                this.enrollActivity = enrollActivity;
            }
            this.position = position;
        }

        /**
         * Posted with a 500 ms delay as the last of the three scrolls, so the grid ends on the new
         * thumbnail even after a jump toward the top.
         */
        public void run() {
            enrollActivity.signatureGrid.smoothScrollToPosition(position);
        }
    }


    /**
     * Switches throughout the activity treat the six ENROLL_ values as one group and the five
     * VERIFY_ values as the other to decide between enrolling and verifying, and onSignatureStart
     * tests the name for "VERIFY". Apart from the initial value and the restore from the Bundle in
     * onCreate, appState changes only in updateUiForState.
     */
    private enum ApplicationState {
        ENROLL_START, ENROLL_PENDING, ENROLL_LOADING, ENROLL_SUCCESS, ENROLL_FAIL, ENROLL_ERROR, VERIFY_START, VERIFY_LOADING, VERIFY_SUCCESS, VERIFY_FAIL, VERIFY_ERROR
    }


    /**
     * How the activity was opened. FROM_URI makes finishWithResult open redirectionUrl and drops
     * stored credentials for a different server; FROM_LAUNCHER and FROM_SIGNificant get the
     * enroll/verify spinner and follow the server preference; only FROM_LAUNCHER needs a second
     * back press and never shows the finish action.
     */
    private enum StartType {
        FROM_LAUNCHER, FROM_INTENT, FROM_URI, FROM_SIGNificant
    }


    // intent keys and actions
    public static final String KEY_BIOUSER_ID = "biouser_id";
    /**
     * These key names serve three roles: intent extras read by parseIntentStart and
     * parseEnrollIntent, query parameters read from start links, and extras of the result intent
     * that finishWithResult returns.
     */
    public static final String KEY_PROFILE_NAME = "profilename";
    public static final String KEY_SUCCESS = "success";
    /**
     * Matched against the start intent's action in onCreate only when the intent carries no data
     * link with both a scheme and a host; a link that fails the scheme and host checks leaves the
     * action untested.
     */
    public static final String KEY_ENROLL_ACTION = "com.evberel.ENROLL";
    public static final String KEY_VERIFY_ACTION = "com.evberel.VERIFY";
    /**
     * onCreate checks only whether the start intent has an extra under this name; the extra's
     * value is not read here.
     */
    public static final String KEY_FROM_SIGNificant = "SIGNificant";
    /**
     * Parts of a server address given by a caller; parseIntentStart, parseEnrollIntent and
     * serverUrlFromUri join them as protocol, "://", server, an optional ":" and port, then the
     * path.
     */
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_SERVER = "server";
    public static final String KEY_PORT = "port";
    /**
     * Names the link parameter whose value finishWithResult opens for link starts, after appending
     * the success flag and, when known, the request id.
     */
    public static final String KEY_REDIRECT_URL = "redirectionUrl";
    public static final String KEY_HTTP_SCHEME = "http";
    public static final String KEY_PATH = "path";
    /**
     * Extra of the result intent carrying the request id of lastResult; the redirect link uses the
     * same name as a literal.
     */
    public static final String KEY_REQUEST_ID = "request_id";

    /**
     * Accepted as a link scheme in onCreate next to the scheme produced by decodeBytes(-1); both
     * comparisons ignore case.
     */
    public static final String KEY_SIGNIFICANT_SCHEME = "significant-enroll";
    /**
     * onCreate compares the link host against the literals "enroll" and "verify", which equal
     * these two constants, ignoring case.
     */
    public static final String KEY_SIGNIFICANT_ENROLLMENT_HOST = "enroll";
    public static final String KEY_SIGNIFICANT_VERIFY_HOST = "verify";

    private final static String TAG = EnrollActivity.class.getSimpleName();

    // debug log tag, also used by the enrollment tasks and the signature grid adapter
    public static final String DEBUG_TAG = "EnrollActivity";

    // placeholders shown in the signature grid; submitSignature() enrolls once more than 5 signatures are collected
    public static int sNumberOfRequiredSigns = 6;

    // the current application mode
    private ApplicationState appState;
    /**
     * Always set in onCreate, either from the Bundle or from the start intent, before
     * onSaveInstanceState calls name() on it.
     */
    private StartType startType;

    // counts the number of back presses to ask for close confirmation
    int backPressCount;
    /**
     * userId and profileName come from the Bundle, the start intent or link, UserDataDialog or
     * AddUserDialog. enrollSignatures needs both non-empty; verifySignature needs only userId and
     * passes profileName only when it is non-empty.
     */
    private String profileName;
    /**
     * Taken from the start intent or link when those name a server, otherwise from the bioserver
     * URL preference; onSharedPreferenceChanged replaces it only for launcher and
     * KEY_FROM_SIGNificant starts, so an address given by a caller stays in force.
     */
    private String serverUrl;
    /**
     * Read only by finishWithResult, and only for link starts; parseEnrollUri and parseUriStart
     * set it from the redirectionUrl parameter.
     */
    private String redirectionUrl;
    /**
     * username and password start from preferences, are blanked in onCreate when a link names a
     * server other than the stored one, and are replaced from WrongUserCredentialsDialog; with
     * useCredentials on, each request carries them as an Authorization header of the form
     * user:pass.
     */
    private String userId;
    private String username;
    private String password;
    /**
     * Besides the preference, handleErrorResult turns this on after a BadPasswordException, so the
     * failed request is sent once more with credentials before the credentials dialog appears.
     */
    private boolean useCredentials;

    /**
     * Created in onCreate after the fragment-manager check at its top, so on a fresh start it
     * first receives the fragment manager in onStart.
     */
    private ErrorHandler errorHandler;
    /**
     * signatureView and signatureGrid are reached directly by the static nested listeners and
     * runnables through their EnrollActivity reference.
     */
    SigView signatureView;
    GridView signatureGrid;
    /**
     * Feeds the thumbnail grid; resetSignatures swaps in a new adapter instead of emptying this
     * one, and onSaveInstanceState saves its images and its count of empty placeholders.
     */
    private SignatureImageAdapter signatureAdapter;
    /**
     * XML strings from encryptSignature. Enroll mode appends one per accepted signature and sends
     * the full list each time; verify mode clears it and keeps only the newest, which the retry
     * paths resend with get(size - 1).
     */
    private ArrayList<String> encryptedSignatures;
    private ImageView verifyImage;
    private TextView scoreView;
    private TextView verifyResultView;
    private TextView verifyScoreView;
    private View enrollLayout;
    private RelativeLayout verifyLayout;
    private TextView profileNameView;
    private TextView userIdView;
    private TextView signHintView;
    private ProgressBar progressBar;
    private ImageView successImage;

    // different features of the pen device; set in configurePenSettings()
    private boolean stylusModeEnabled = false;
    private boolean galaxyNotePenEnabled = false;
    private boolean flyerPenEnabled = false;
    private boolean thinkPadPenEnabled = false;
    private boolean isFlyer = false;
    private boolean isGalaxyNote = false;
    private boolean isThinkPad = false;
    private boolean isFonepad = false;
    private boolean fonepadPenEnabled = false;

    /**
     * Both buttons are hidden and disabled when auto accept is on; setViewsEnabled later changes
     * only their enabled flag, so in that mode they stay hidden and signatures are submitted by
     * onSignatureTimeout.
     */
    private Button okButton;
    private Button clearButton;

    /**
     * When false, a BioUserUnknown error during enrollment goes to the general error handler
     * instead of offering to create the user.
     */
    private boolean allowUserNotFoundDialog = true;

    // Async tasks for web service connection
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> webServiceTask = null;

    // menu reference
    private Menu menu;

    // whether the demo license is active
    private boolean demoLicense = false;

    /**
     * Most recent non-null result passed to the enrollment, verify or add-user callback;
     * finishWithResult adds its request id to the redirect link or the result intent.
     */
    private AbstractWebServiceResult lastResult;

    // set in onCreate() to ignore the first navigation event after restoring the state
    private boolean ignoreNavigation = false;

    /**
     * fragment manager used for compatibility
     */
    private FragmentManager fragmentManager;

    /**
     * Last verify score in percent; -1 means there is no result to show. showVerifyResult sets it,
     * updateUiForState resets it in VERIFY_START and VERIFY_ERROR, and onCreate restores the saved
     * value only when it is 0 or more.
     */
    private int verifyScore = -1;

    /**
     * The 60000 here is replaced in onCreate by the integer parsed from the
     * pref_default_network_timeout string resource; each WebService created in this activity gets
     * that value.
     */
    private int networkTimeout = 60000;
    /**
     * Set in onCreate from a bool resource and passed to every WebService created in this
     * activity.
     */
    private boolean debugMode = false;


    /**
     * Builds the screen in a fixed order: preferences and credentials, views, auto accept and pen
     * settings, then state either from the Bundle or from the start intent or link, then the
     * action bar and grid, and last the objects retained across a configuration change.
     * updateUiForState only records the state while onCreate runs, because the menu does not exist
     * yet; onCreateOptionsMenu applies it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.mCurrentActivity = this;

        setContentView(R.layout.activity_enroll);

        // Assigned before any dialog can be shown, since the parse methods called below may show
        // GenericSimpleDialog through it.
        fragmentManager = getSupportFragmentManager();
        if(errorHandler != null)
            errorHandler.setFragmentManager(fragmentManager);

        // get the config
        PreferenceManager.setDefaultValues(this, R.xml.pref_enroll_verify_general, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_enroll_verify_signature, false);

        appState = ApplicationState.ENROLL_START;

        
        // == setup default activity values

        // signature image list
        encryptedSignatures = new ArrayList<String>(10);

        // get access to preference manager
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // load user credencials
        username = pref.getString(this.getString(R.string.pref_key_bioserver_username), "");
        password = pref.getString(this.getString(R.string.pref_key_bioserver_password), "");
        useCredentials = pref.getBoolean(
                this.getResources().getString(R.string.pref_key_bioserver_use_credentials), false);

        // Network timeout
        networkTimeout = Integer.valueOf(this.getResources().getString(
                R.string.pref_default_network_timeout));

        // Debug
        debugMode = getResources().getBoolean(R.bool.pref_default_debug);

        // setup error handler
        errorHandler = new ErrorHandler(this);


        // == setup activity ui

        // enroll buttons
        okButton = (Button) findViewById(R.id.button_enroll_ok);
        // okButton and clearButton must be found before setAutoAcceptMode below, which hides or
        // shows both.
        okButton.setOnClickListener(this);

        clearButton = (Button) findViewById(R.id.button_enroll_clear);
        clearButton.setOnClickListener(this);

        // enroll ui components
        signatureView = (SigView) findViewById(R.id.SignatureView);
        profileNameView = (TextView) findViewById(R.id.textViewProfileName);
        userIdView = (TextView) findViewById(R.id.textViewUserID);
        progressBar = (ProgressBar) findViewById(R.id.progressBarEnroll);
        signHintView = (TextView) findViewById(R.id.textViewSignHint);
        successImage = (ImageView) findViewById(R.id.imageViewSucess);
        enrollLayout = findViewById(R.id.LinearLayoutEnroll);
        signatureGrid = (GridView) findViewById(R.id.gridViewEnroll);

        // verify ui components
        verifyLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutVerify);
        verifyScoreView = (TextView) findViewById(R.id.textViewVerifyScoreValue);
        scoreView = (TextView) findViewById(R.id.textViewScore);
        verifyResultView = (TextView) findViewById(R.id.textViewVerifyResult);
        verifyImage = (ImageView) findViewById(R.id.imageViewVerify);

        // shared preferences settings
        // define if signature should be submitted automatically after time
        // period
        setAutoAcceptMode(pref.getBoolean(this.getString(R.string.pref_key_auto_accept_signature),
                true));

        // demoLicense controls the watermark on the drawing surface and is passed to
        // getSignatureBitmap when thumbnails are made.
        demoLicense = pref.getBoolean(this.getString(R.string.pref_key_DemoLicense), false);
        signatureView.setShowWatermark(demoLicense);
        // configurePenSettings reads signatureView's DPI and sign rectangle, so it has to run
        // after the views are found; onSharedPreferenceChanged calls it again when a pen or stroke
        // preference changes.
        configurePenSettings();

        // Set once a saved Bundle has been restored, so the start intent is not parsed again and
        // cannot overwrite the restored ids and server.
        boolean instanceMode = false;
        // restore state from saved instance first
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("UserID");
            profileName = savedInstanceState.getString("ProfileName");
            serverUrl = savedInstanceState.getString("ServerUrl");
            encryptedSignatures = savedInstanceState.getStringArrayList("EncryptedSignatures");

            // onSaveInstanceState always writes both names, so valueOf finds a constant for each.
            startType = StartType.valueOf(savedInstanceState.getString("StartType"));
            appState = ApplicationState.valueOf(savedInstanceState.getString("AppMode"));

            switch (appState) {
                case ENROLL_START:
                case ENROLL_FAIL:
                case ENROLL_LOADING:
                case ENROLL_PENDING:
                case ENROLL_SUCCESS:
                case ENROLL_ERROR:
                    // setup enroll images
                    ArrayList paraList = savedInstanceState
                            .getParcelableArrayList("ImageList");

                    // NoEmptySig is the placeholder count the adapter reported when saving. With 6
                    // saved entries and NoEmptySig 2, the loop nulls indices 4 and 5 and keeps the
                    // four thumbnails at 0 to 3.
                    int noEmptySig = (Integer.valueOf(savedInstanceState.getInt("NoEmptySig")));
                    // the adapter counts null entries at the end as the empty placeholders
                    for (int i = paraList.size() - noEmptySig; i < paraList.size(); i++) {
                        paraList.set(i, null);
                    }
                    signatureAdapter = new SignatureImageAdapter(paraList);
                    break;

                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_LOADING:
                case VERIFY_ERROR:
                    // A saved score of 0 or more goes through showVerifyResult, which changes
                    // appState to VERIFY_FAIL, so the updateUiForState(appState) call below uses
                    // VERIFY_FAIL rather than the saved verify state.
                    int score = savedInstanceState.getInt("VerifyScore");
                    if (score >= 0) {
                        showVerifyResult(false, score);
                    }
                    break;

                case VERIFY_SUCCESS:
                    // Only a saved VERIFY_SUCCESS is shown as a match; its score text is restored
                    // with it.
                    score = savedInstanceState.getInt("VerifyScore");
                    if (score >= 0) {
                        showVerifyResult(true, score);
                    }
                    break;
            }

            // The menu is still null at this point, so this only stores appState;
            // onCreateOptionsMenu later applies the views for it.
            updateUiForState(appState);

            // in this case we are restoring an activity configuration, so don't need to restore anything else
            instanceMode = true;
        }

        // initialize activity from intent or shared preferences
        if (!instanceMode) {
            // setup default ui mode
            updateUiForState(ApplicationState.ENROLL_START);

            signatureAdapter = new SignatureImageAdapter(true);

            Intent intent = getIntent();
            //use that also as default
            startType = StartType.FROM_LAUNCHER;

            if (intent != null) {
                // A data link is tried first and needs both a scheme and a host; then its host
                // selects enroll or verify, while any other link leaves the launcher start in
                // place.
                Uri enrollUri = intent.getData();

                if (enrollUri != null && enrollUri.getScheme() != null
                        && enrollUri.getHost() != null) {
                    // Either scheme is accepted; parseEnrollUri fills the ids, server and redirect
                    // link and returns FROM_LAUNCHER when the required parameters are missing.
                    if ((enrollUri.getScheme().equalsIgnoreCase(decodeBytes(-1)) || enrollUri
                            .getScheme().equalsIgnoreCase(KEY_SIGNIFICANT_SCHEME))
                            && enrollUri.getHost().equalsIgnoreCase("enroll")) {
                        startType = parseEnrollUri(enrollUri);

                        // update ui mode
                        updateUiForState(ApplicationState.ENROLL_START);
                    } else if ((enrollUri.getScheme().equalsIgnoreCase(decodeBytes(-1)) || enrollUri
                            .getScheme().equalsIgnoreCase(KEY_SIGNIFICANT_SCHEME))
                            && enrollUri.getHost().equalsIgnoreCase("verify")) {
                        // The verify link path, which only requires biouser_id.
                        startType = parseUriStart(enrollUri);

                        // update ui mode
                        updateUiForState(ApplicationState.VERIFY_START);

                    }
                } else if (KEY_ENROLL_ACTION.equals(intent.getAction())) {
                    // Action intents carry the ids and server parts as string extras;
                    // parseEnrollIntent and parseIntentStart decide which are required.
                    startType = parseEnrollIntent(intent);

                    // update ui mode
                    updateUiForState(ApplicationState.ENROLL_START);
                } else if (KEY_VERIFY_ACTION.equals(intent.getAction())) {
                    startType = parseIntentStart(intent);

                    // update ui mode
                    updateUiForState(ApplicationState.VERIFY_START);
                }else if (intent.hasExtra(KEY_FROM_SIGNificant))
                {
                    // This start keeps the user-controlled spinner and preference server like a
                    // launcher start, but gets an up arrow, finishes on the first back press and
                    // returns a result intent.
                    startType = StartType.FROM_SIGNificant;
                }
            }

            // Callers that name no server fall back to the stored bioserver URL, which may be the
            // empty default.
            if (serverUrl == null || serverUrl.length() == 0) {
                // read settings from preferences
                serverUrl = pref.getString(this.getString(R.string.pref_key_bioserver_url), "");
            }

        }

        // the stored credentials are for the stored server only, not for another server a link names
        if (startType == StartType.FROM_URI && !CheckString.compareServerFromUrls(serverUrl,
                pref.getString(this.getString(R.string.pref_key_bioserver_url), ""))) {
            // Only the in-memory copies are blanked, so the stored preferences keep the
            // credentials for their own server.
            username = "";
            password = "";
        }

        // get all relevant top ui components
        LinearLayout profileNameLayout = (LinearLayout) findViewById(R.id.LinearLayoutProfileName);
        LinearLayout userIdLayout = (LinearLayout) findViewById(R.id.LinearLayoutUserId);
        ActionBar actionBar = getSupportActionBar();

        // setup action bar off different start modes
        if (startType == StartType.FROM_LAUNCHER || startType == StartType.FROM_SIGNificant) {
            // enable access to user and profile name
            profileNameLayout.setOnClickListener(this);
            userIdLayout.setOnClickListener(this);

            // setup spinner for enroll and verify
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.array_activity_mode, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // List navigation shows the array_activity_mode spinner in the action bar;
            // onNavigationItemSelected maps position 0 to enroll and 1 to verify and drops
            // collected signatures.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            actionBar.setListNavigationCallbacks(adapter, this);
            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setDisplayShowTitleEnabled(false);

            if (savedInstanceState != null && savedInstanceState.containsKey("CurrentIndex")) {
                // see onNavigationItemSelected()
                // using a variable to know if it´s ok to ignore first instance of onNavigationItemSelected
                // needed because calling actionBar.setSelectedNavigationItem() in onCreate() always creates an onNavigationItemSelected() event
                // otherwise the data verify data (userId & profileName) reset each time after restoring an activity state
                ignoreNavigation = true;
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt("CurrentIndex"));
            }

        } else {
            // Caller-started screens show the up arrow, which onOptionsItemSelected routes to
            // finishWithResult.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // When the caller supplied a user id or profile name, the data card is darkened and
            // neither row gets a click listener, so tapping the rows does nothing; otherwise both
            // rows open UserDataDialog.
            if (userId != null || profileName != null) {
                findViewById(R.id.LinearLayoutEnrollVerifyData).setBackgroundResource(
                        R.drawable.card_background_dark);
            } else {
                userIdLayout.setOnClickListener(this);
                profileNameLayout.setOnClickListener(this);
            }

        }

        if (startType == StartType.FROM_SIGNificant) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // set user and profile name
        if (profileName != null) {
            // Only null selects the enter hint here, so an empty profile name from a link shows as
            // empty text, while the user id below also treats an empty string as missing.
            profileNameView.setText(profileName);
        } else {
            profileNameView.setText(R.string.enter);
        }

        if (userId != null && userId.length() > 0) {
            userIdView.setText(userId);
        } else {
            userIdView.setText(R.string.enter);
        }

        // setup image gridview
        signatureGrid.setAdapter(signatureAdapter);


        // Non-null only after a configuration change, where it is the HashMap from
        // onRetainCustomNonConfigurationInstance; the keys read below must match the ones written
        // there.
        Object obj = getLastCustomNonConfigurationInstance();
        if (obj == null) {
            signatureView.setSignaturePackets(new ArrayList<Packet>());
        } else {
            HashMap<String, Object> hash = (HashMap<String, Object>) obj;

            webServiceTask = (ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult>) hash
                    .get("WebServiceTask");
            // The running task is bound to this new instance; a task that finished while no
            // listener was attached has onPostFinished called on it here.
            if (webServiceTask != null) {
                webServiceTask.setListener(this);
                if (webServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
                    webServiceTask.onPostFinished();
                }
            }

            // A missing packets entry gives the view an empty list, the same as a fresh start.
            ArrayList<Packet> packets = (ArrayList<Packet>) hash.get("packets");
            if (packets != null) {
                signatureView.setSignaturePackets(packets);
            } else {
                signatureView.setSignaturePackets(new ArrayList<Packet>());
            }

            // The two rectangles are stored only when non-empty, so a missing entry reads as null;
            // the document rectangle is applied only when present and non-empty.
            signatureView.setSignRectScreenLast((RectF) hash.get("signrectscreenlast"));
            RectF signRect = (RectF) hash.get("signrectdoc");
            if (signRect != null && !(signRect.isEmpty()))
            {
                signatureView.setSignRectDoc(signRect);
            }

            // Both values are always put into the map, so the casts and unboxing find a value
            // here.
            signatureView.setTimeReady4TouchEvents((Long) hash.get("TimeReady4TouchEvents"));
            signatureView.setFirstPointAllowed((Boolean) hash.get("FirstPointAllowed"));
        }

        //start listing for changes in the shared preferences
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration at the end of onCreate so preference changes stop reaching this
        // instance after it is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the fragment manager on every start; on a fresh instance this is the first
        // time errorHandler, created after the check in onCreate, receives it.
        fragmentManager = getSupportFragmentManager();
        if(errorHandler != null)
            errorHandler.setFragmentManager(fragmentManager);

    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        // menu is stored before updateUiForState, because updateUiForState changes views and menu
        // items only when menu is set; this call applies the state recorded during onCreate.
        getMenuInflater().inflate(R.menu.enroll, menu);
        updateUiForState(appState);

        // On API 11 and later the retry and finish items are replaced by action views whose
        // buttons get their own listeners; taps on those buttons go to RetryClickListener and
        // FinishClickListener instead of onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem retryMenuItem = this.menu.findItem(R.id.action_retry);
            retryMenuItem.setActionView(R.layout.actionbar_button_retry);
            retryMenuItem.getActionView().findViewById(R.id.button_action_retry)
                    .setOnClickListener(new RetryClickListener(this));

            MenuItem finishMenuItem = this.menu.findItem(R.id.action_finish);

            finishMenuItem.setActionView(R.layout.actionbar_button_finish);
            finishMenuItem.getActionView().findViewById(R.id.button_action_finish)
                    .setOnClickListener(new FinishClickListener(this));
        }
        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The home arrow, the finish item and the back key all lead to finishWithResult.
        if (itemId == android.R.id.home) {
            finishWithResult();
        } else if (itemId == R.id.action_clear) {
            // Clear discards every collected signature and thumbnail, installs a fresh enroll
            // adapter, returns to ENROLL_START and empties the drawing.
            resetSignatures(true);
            updateUiForState(ApplicationState.ENROLL_START);
            signatureView.clear();
        } else if (itemId == R.id.action_finish) {
            finishWithResult();
        } else if (itemId == R.id.action_settings) {
            Intent intent = new Intent(this, EnrollmentSettingsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.action_retry) {
            signatureView.clear();
        } else if (itemId == R.id.opt_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The OK button is the manual path into submitSignature; with auto accept the same call
        // comes from onSignatureTimeout.
        if (v.getId() == R.id.button_enroll_ok) {
            submitSignature();
        } else if (v.getId() == R.id.button_enroll_clear) {
            if (signatureView != null) {
                signatureView.clear();
            }
        }
        // show bio user id dialog
        else if (v.getId() == R.id.LinearLayoutUserId) {
            // Both rows open the same UserDataDialog under the tag EnrollmentDataDialog; the only
            // argument that differs is the fifth, 0 for the user id row and 1 for the profile name
            // row.
            UserDataDialog.newInstance(userId, profileName, false, false,
                    0, false).show(fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (v.getId() == R.id.LinearLayoutProfileName) {
            UserDataDialog.newInstance(userId, profileName, false, false,
                    1, false).show(fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        }
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs before a configuration change. The task's listener is removed so callbacks do not
        // reach this instance, and the new instance binds it again in onCreate; the keys written
        // here must match the ones onCreate reads.
        ArrayList<Packet> packets = signatureView.getSignaturePackets();
        HashMap<String, Object> hash = new HashMap<String, Object>();

        if (webServiceTask != null) {
            webServiceTask.removeListener();
            hash.put("WebServiceTask", webServiceTask);
        }
        if (packets != null) {
            hash.put("packets", packets);
        }
        if (signatureView.getSignRectScreenLast()!=null && !(signatureView.getSignRectScreenLast().isEmpty())) {
            hash.put("signrectscreenlast", signatureView.getSignRectScreenLast());
        }
        if (signatureView.getSignRectDoc()!=null && !(signatureView.getSignRectDoc().isEmpty())) {
            hash.put("signrectdoc", signatureView.getSignRectDoc());
        }
        // These two entries are written unconditionally because onCreate unboxes them without a
        // null check.
        hash.put("FirstPointAllowed", signatureView.isFirstPointAllowed());
        hash.put("TimeReady4TouchEvents", signatureView.getTimeReady4TouchEvents());

        return hash;
    }

    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save enroll data for all modes
        outState.putString("UserID", userId);

        outState.putString("ProfileName", profileName);

        outState.putString("ServerUrl", serverUrl);

        // Saved by name and read back with valueOf in onCreate.
        outState.putString("StartType", startType.name());

        outState.putString("AppMode", appState.name());

        // Only launcher starts save the spinner position; onCreate selects it again when the key
        // is present and ignores the navigation event that selection raises.
        if (startType == StartType.FROM_LAUNCHER) {
            outState.putInt("CurrentIndex", getSupportActionBar().getSelectedNavigationIndex());
        }

        switch (appState) {
            case ENROLL_START:
            case ENROLL_FAIL:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_ERROR:
                // save images as array list of parcelable objects
                outState.putParcelableArrayList("ImageList", signatureAdapter.getImages());
                outState.putStringArrayList("EncryptedSignatures", encryptedSignatures);
                // NoEmptySig lets onCreate turn the trailing placeholder entries back into nulls
                // for the restored adapter.
                outState.putInt("NoEmptySig", signatureAdapter.getNoDummySignatures());
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
            case VERIFY_ERROR:
                // save verify score in verify modes
                outState.putInt("VerifyScore", verifyScore);
                outState.putStringArrayList("EncryptedSignatures", encryptedSignatures);
                break;
        }

        // Records whether a task was still running when the state was saved.
        if (webServiceTask != null && webServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            outState.putBoolean("IsLoading", true);
        } else {
            outState.putBoolean("IsLoading", false);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * @see WrongUserCredentialsDialog.WrongUserCredentialsDialogListener#onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog)
     */
    @Override
    public void onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog dialog) {
        // update password and username
        username = dialog.getUsername();
        password = dialog.getPassword();

        // check if password and username should be stored
        if (dialog.saveCredentials()) {
            // Credentials are written to preferences only when the dialog's save option is set;
            // otherwise they last for this activity instance. commit() writes synchronously and
            // also fires onSharedPreferenceChanged for each key.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                    .edit();

            editor.putString(getString(R.string.pref_key_bioserver_username), username);
            editor.putString(getString(R.string.pref_key_bioserver_password), password);

            editor.commit();
        }

        // user has changed entered data the enrollment / verification process continue
        switch (appState) {
            // The failed request is sent again with the new credentials: enroll mode sends every
            // collected signature, verify mode the newest, which requires at least one stored
            // signature.
            case ENROLL_START:
            case ENROLL_FAIL:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_ERROR:
                // submit signatures
                enrollSignatures(encryptedSignatures.toArray(new String [encryptedSignatures.size()]));
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
            case VERIFY_ERROR:
                // submit signature
                verifySignature(encryptedSignatures.get(encryptedSignatures.size() - 1));
                break;
        }
        dialog.dismiss();
    }

    /**
     * @see WrongUserCredentialsDialog.WrongUserCredentialsDialogListener#onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog)
     */
    @Override
    public void onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog dialog) {
        // dismiss dialog
        dialog.dismiss();
    }

    /**
     * @see UserDataDialog.UserDataDialogListener#onEnrollmentDataDialogPositiveClick(UserDataDialog,
     *      boolean)
     */
    @Override
    public void onUserDataDialogPositiveClick(UserDataDialog dialog, boolean checkUserId, boolean checkProfileName, boolean reexecuteAction) {
        // A null from the dialog leaves the current value untouched; a non-null value replaces it
        // and updates its row.
        String currProfileName = dialog.getProfileName();
        String currUserId = dialog.getUserId();

        // check if something has changed re-execute enrollment / verification

        if (currUserId != null) {
            userId = currUserId;

            // update ui
            userIdView.setText(userId);
        }

        if (currProfileName != null) {

            profileName = currProfileName;

            // update ui
            profileNameView.setText(profileName);
        }

        // reexecuteAction resends the stored signatures in the current mode, enroll sending all of
        // them and verify the newest, now that the missing id or profile is known.
        if (reexecuteAction) {
            switch (appState) {
                case ENROLL_START:
                case ENROLL_FAIL:
                case ENROLL_LOADING:
                case ENROLL_PENDING:
                case ENROLL_SUCCESS:
                case ENROLL_ERROR:
                    enrollSignatures(encryptedSignatures.toArray(new String [encryptedSignatures.size()]));
                    break;
                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_LOADING:
                case VERIFY_SUCCESS:
                case VERIFY_ERROR:
                    verifySignature(encryptedSignatures.get(encryptedSignatures.size() - 1));
                    break;
            }
        }
    }

    /**
     * @see UserDataDialog.UserDataDialogListener#onEnrollmentDataDialogNegativeClick(UserDataDialog)
     */
    @Override
    public void onUserDataDialogNegativeClick(UserDataDialog dialog) {
        // Cancelling while a request is marked as loading returns enroll mode to ENROLL_PENDING,
        // which keeps the collected signatures, and verify mode to VERIFY_START; other states stay
        // as they are.
        switch (appState) {
            case ENROLL_LOADING:
                updateUiForState(ApplicationState.ENROLL_PENDING);
                break;
            case VERIFY_LOADING:
                updateUiForState(ApplicationState.VERIFY_START);
                break;
        }
        dialog.dismiss();
    }

    /**
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
     *      java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the fields in step with the preference screen while this activity is alive; the
        // key is compared with each resource string in turn, so at most one branch runs per
        // change.
        if (key.equals(this.getString(R.string.pref_key_bioserver_url))) {
            // Servers named by a caller are not overwritten by a preference edit.
            if(startType == StartType.FROM_LAUNCHER || startType == StartType.FROM_SIGNificant)
                // read settings from preferences
                serverUrl = sharedPreferences
                        .getString(this.getString(R.string.pref_key_bioserver_url), "");
        } else if (key.equals(this.getString(R.string.pref_key_bioserver_use_credentials))) {
            // set if the use wants to send credentials
            useCredentials = sharedPreferences.getBoolean(
                    this.getString(R.string.pref_key_bioserver_use_credentials), false);
        } else if (key.equals(this.getString(R.string.pref_key_bioserver_password))) {
            // read settings from preferences
            password = sharedPreferences.getString(
                    this.getString(R.string.pref_key_bioserver_password), "");
        } else if (key.equals(this.getString(R.string.pref_key_bioserver_username))) {

            // read settings from preferences
            username = sharedPreferences.getString(
                    this.getResources().getString(R.string.pref_key_bioserver_username), "");
        } else if (key.equals(this.getString(R.string.pref_key_auto_accept_signature))) {
            // Turning auto accept on or off adds or removes this activity as the SigView timeout
            // listener and hides or shows the buttons.
            setAutoAcceptMode(sharedPreferences.getBoolean(
                    this.getString(R.string.pref_key_auto_accept_signature), true));
        } else if(key.equals(this.getString(R.string.pref_key_usepenmode)) ||
                key.equals(this.getString(R.string.pref_key_usepalmprotection)) ||
                key.equals(this.getString(R.string.pref_key_useautopendetection)) ||
                key.equals(this.getString(R.string.pref_key_leftrightlanguage)) ||
                key.equals(this.getString(R.string.pref_key_rightlefthanded)) ||
                key.equals(this.getString(R.string.pref_key_sigthickness)) ||
                key.equals(this.getString(R.string.pref_key_sigcolor))) {
            // for some pen/stylus settings, we have to reset the SigView
            configurePenSettings();
        } else if (key.equals(this.getString(R.string.pref_key_DemoLicense))) {

            // encryptSignature reads the demo flag for each signature, so signatures collected
            // under the previous setting are discarded here while the current mode is kept.
            demoLicense = sharedPreferences.getBoolean(this.getString(R.string.pref_key_DemoLicense), true);
            //set flag in variable
            signatureView.setShowWatermark(demoLicense);

            switch (appState) {
                // clear grid, delete all signatures in modes enroll
                case ENROLL_START:
                case ENROLL_FAIL:
                case ENROLL_LOADING:
                case ENROLL_PENDING:
                case ENROLL_SUCCESS:
                case ENROLL_ERROR:
                    resetSignatures(true);
                    break;

                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_LOADING:
                case VERIFY_SUCCESS:
                case VERIFY_ERROR:
                    resetSignatures(false);
                    break;
            }
        }
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Caller-started screens finish on the first press. A launcher start needs two presses
        // within 5 seconds: a press at 0 s shows the toast and sets the counter to 1, a press at 3
        // s finishes, while a press at 6 s finds the counter reset and shows the toast again.
        if (startType != StartType.FROM_LAUNCHER || backPressCount > 0) {
            finishWithResult();
        } else {
            Toast.makeText(this, getString(R.string.toast_close), Toast.LENGTH_SHORT).show();
            backPressCount++;

            Handler handler = new Handler();
            handler.postDelayed(new ResetBackPressRunnable(this), 5000);
        }
    }

    /**
     * @see com.evberel.ui.SignatureTimeoutListener#onSignatureTimeout()
     */
    @Override
    public void onSignatureTimeout() {
        // Reached while auto accept is on, because setAutoAcceptMode registers this activity as
        // listener only in that mode; the signature is submitted as if OK had been pressed.
        Log.w(TAG, "Signature Timeout");
        submitSignature();
    }

    /**
     * @see com.evberel.ui.SignatureTimeoutListener#onSignatureStart()
     */
    @Override
    public void onSignatureStart() {
        // In every VERIFY_ state a new stroke wipes the previous drawing, so each verification
        // uses one fresh signature; enroll mode clears the view in submitSignature instead.
        if (appState.name().contains("VERIFY")) {
            signatureView.clear();
        }
    }

    /**
     * @see android.support.v7.app.ActionBar.OnNavigationListener#onNavigationItemSelected(int, long)
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // see onCreate() where a variable is set to true if activity is restoring its state
        if (!ignoreNavigation) {
            // Position 0 selects enroll and 1 verify; either one replaces the adapter and drops
            // collected signatures. Any other position changes nothing.
            if (itemPosition == 0) {
                updateUiForState(ApplicationState.ENROLL_START);
                resetSignatures(true);
            } else if (itemPosition == 1) {
                updateUiForState(ApplicationState.VERIFY_START);
                resetSignatures(false);
            }
        } else {
            // Consumes the one event raised by setSelectedNavigationItem while restoring, leaving
            // the restored ids, signatures and state untouched.
            ignoreNavigation = false;
        }

        // false reports the navigation event as not handled here.
        return false;
    }

    /**
     * Submits signature to server based on current enroll or verify mode
     */
    private void submitSignature() {
        // An empty drawing is refused with a toast, and nothing is stored or sent.
        if (signatureView.getSignaturePackets().size() <= 0) {
            Toast.makeText(this, getString(R.string.error_no_signature), Toast.LENGTH_SHORT)
                    .show();
        } else if (webServiceTask != null && webServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            // While a request is running the signature is neither stored nor sent, and it remains
            // on the view.
            switch (appState) {
                case ENROLL_START:
                case ENROLL_FAIL:
                case ENROLL_LOADING:
                case ENROLL_PENDING:
                case ENROLL_SUCCESS:
                case ENROLL_ERROR:
                    Toast.makeText(this, getString(R.string.error_enrollment_still_running),
                            Toast.LENGTH_SHORT).show();
                    break;
                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_LOADING:
                case VERIFY_SUCCESS:
                case VERIFY_ERROR:
                    Toast.makeText(this, getString(R.string.error_verification_still_running),
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        } else
        {

            // disable ok button
            okButton.setEnabled(false);

            // ENROLL_SUCCESS has no case and the two LOADING states have empty cases, so in those
            // states the drawing is neither stored nor cleared.
            switch (appState) {
                case ENROLL_START:
                case ENROLL_FAIL:
                case ENROLL_PENDING:
                case ENROLL_ERROR:
                    // At most 16 signatures are kept: with 15 stored the next one becomes the
                    // 16th, and the submission after that finds more than 15, shows the
                    // MAX_SIGNATURES dialog and moves to ENROLL_FAIL without storing it.
                    if (encryptedSignatures.size() > 15) {
                        // update ui
                        updateUiForState(ApplicationState.ENROLL_FAIL);

                        GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MAX_SIGNATURES)
                                .show(fragmentManager.beginTransaction(), "EnrollRejected");
                    } else {
                        // Thumbnail size comes from dimension resources, truncated to whole
                        // pixels.
                        int width = (int) getResources().getDimension(R.dimen.enroll_grid_size_width);
                        int height = (int) getResources().getDimension(R.dimen.enroll_grid_size_height);

                        RectF newSigRect = new RectF(0, 0, width, height);

                        // get signature image with specific size
                        Bitmap image = signatureView.getSignatureBitmap(newSigRect, demoLicense);

                        // A null bitmap only skips the thumbnail; the signature is still encrypted
                        // and stored.
                        if (image != null) {
                            // Add image to internal image adapter (used for
                            // displaying images)
                            int position = signatureAdapter.addSignature(image);

                            // scroll signature grid to new image
                            scrollGridToPosition(position);
                        }

                        // get encrypted signature
                        String enrollData = encryptSignature();

                        // internal list for signature encryption
                        encryptedSignatures.add(enrollData);

                        // check if new enroll not exceeds no of enrolls to send
                        if (encryptedSignatures.size() > 5) {
                            // The first five signatures are only stored. From the sixth on every
                            // submission sends the whole list: the sixth sends six, and if the
                            // server rejects them (ENROLL_PENDING) the seventh sends seven.
                            // encryptSignature returns null when encryption throws, and that null
                            // is stored and sent like the rest.
                            enrollSignatures(encryptedSignatures.toArray(new String[encryptedSignatures.size()]));
                        }

                        // reset signature view
                        signatureView.clear();
                    }
                    break;

                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_SUCCESS:
                case VERIFY_ERROR:
                    // get encrypted signature
                    String verifyData = encryptSignature();

                    // Verify mode keeps exactly one entry, the newest signature, so the retry
                    // paths can resend it with get(size - 1).
                    encryptedSignatures.clear();
                    encryptedSignatures.add(verifyData);

                    // the signature is encrypted once more; the result is not used
                    encryptSignature();

                    // send verification data to server
                    verifySignature(verifyData);

                    // These steps run after verifySignature has received the already-built string,
                    // so they do not change the data sent; they act on the same container that
                    // encryptSignature filled.
                    SignatureDataContainer sigDataContainer = signatureView
                            .getSignatureDataContainer();
                    sigDataContainer.resetNormalization();
                    sigDataContainer.normalizeSignatureData();

                    break;
                case VERIFY_LOADING:
                    break;
                case ENROLL_LOADING:
                    break;
            }

            // Enabled again in the same call that disabled it, whether or not a request was
            // started; in auto-accept mode the button stays hidden.
            okButton.setEnabled(true);
        }
    }

    /**
     * Encrypts the current signature from signature view
     * 
     * @return The current encrypted signature
     */
    private String encryptSignature() {
        // store packets
        signatureView.StoreSignature2SignatureDataContainer(false);

        // StoreSignature2SignatureDataContainer has just copied the current strokes, so this
        // container holds the drawing about to be encrypted.
        SignatureDataContainer sigDataContainer = signatureView.getSignatureDataContainer();

        // convert pixel to point coordinates
        int heightInPoints = (int) Calculate.Pixel2Points(signatureView.getHeight(),
                signatureView.getDPI());
        // The view's pixel height and width are converted to points with the view's DPI and
        // truncated to whole numbers before they go into the device info.
        int widthInPointd = (int) Calculate.Pixel2Points(signatureView.getWidth(),
                signatureView.getDPI());

        // add rect to device info
        sigDataContainer.getDeviceInfo().PhysicalSizeInPoints.setHeight(heightInPoints);
        sigDataContainer.getDeviceInfo().PhysicalSizeInPoints.setWidth(widthInPointd);

        // get current demo state setting
        sigDataContainer.setUseDemoCertificate(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(this.getString(R.string.pref_key_DemoLicense), false));

        // get encrypted signature data
        String ret = null;
        // The demo certificate flag set just above is read from preferences on each call,
        // defaulting to false, not from the demoLicense field. Any exception from encrypting or
        // serialising is logged and the method returns null.
        try {
            ret = XmlHandling.elementToString(sigDataContainer.Encrypt().ToElement());
        } catch (Exception ex) {
            Log.e(TAG, "Error while encrypting singature!", ex);
        }

        return ret;
    }

    /**
     * Sends current encrypted signature to server for verification
     * 
     * @param verifyData
     *            The signature data to verify
     */
    private void verifySignature(String verifyData) {
        // Without a user id nothing is sent; UserDataDialog is shown instead, and the signature
        // stays in encryptedSignatures so it can be sent again once the id is entered.
        if (userId == null || userId.length() == 0) {
            // show biouserid dialog
            UserDataDialog.newInstance(userId, profileName, true, false, 0, true)
                    .show(fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (webServiceTask != null && webServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(this, getString(R.string.error_verification_still_running),
                    Toast.LENGTH_SHORT).show();
        } else
        {
            // update ui
            updateUiForState(ApplicationState.VERIFY_LOADING);
            // A new WebService is built for every request from the current serverUrl,
            // networkTimeout and debugMode, so settings changed since the last request take
            // effect.
            WebService webService = new WebService(serverUrl, networkTimeout);
            webService.setDebug(debugMode);

            // update http properties
            if (useCredentials) {
                HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
                // The header value is the username and password joined by a colon, for example
                // "user:pass" for username user and password pass.
                requestHeaderProperties.put("Authorization", username + ":" + password);
                webService.setRequestHeaderPropertiesAndCustomQueryParams(
                        requestHeaderProperties, null);
            }

            // setup webservice call
            if (profileName != null && profileName.length() > 0) {
                // The profile name is passed only when non-empty; otherwise the four-argument
                // constructor is used.
                webServiceTask = new ConfigChangeAwareSignatureVerifyTask(
                        EnrollActivity.this, webService, userId, profileName, verifyData);
            } else {
                webServiceTask = new ConfigChangeAwareSignatureVerifyTask(
                        EnrollActivity.this, webService, userId,verifyData);
            }

            // Registers this activity to receive the task's result before the task starts.
            webServiceTask.setListener(this);
            webServiceTask.execute();
        }
    }

    /**
     * Sends encrypted signatures to server for enrollment
     * 
     * @param enrollData
     *            The signature data to enroll
     */
    private void enrollSignatures(String[] enrollData) {
        // Checks run in order: a missing user id opens the dialog with fifth argument 0, then a
        // missing profile name with 1, then a running task gives a toast; only when all three pass
        // is a request sent.
        if (userId == null || userId.length() == 0) {
            UserDataDialog.newInstance(userId, profileName, true, true, 0, true)
                    .show(fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (profileName == null || profileName.length() == 0) {

            UserDataDialog.newInstance(userId, profileName, true, true, 1, true)
                    .show(fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (webServiceTask != null && webServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(this, getString(R.string.error_enrollment_still_running),
                    Toast.LENGTH_SHORT).show();

        } else {

            // update ui
            updateUiForState(ApplicationState.ENROLL_LOADING);
            // Same request setup as verifySignature, with the whole array of encrypted signatures
            // sent in one ConfigChangeAwareEnrollmentTask.
            WebService webService = new WebService(serverUrl, networkTimeout);
            webService.setDebug(debugMode);

            // update http properties
            if (useCredentials) {
                HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
                requestHeaderProperties.put("Authorization", username + ":" + password);
                webService.setRequestHeaderPropertiesAndCustomQueryParams(
                        requestHeaderProperties, null);
            }

            // execute web service call
            webServiceTask = new ConfigChangeAwareEnrollmentTask(EnrollActivity.this, webService,
                    userId, profileName, false, enrollData);

            webServiceTask.execute();
        }
    }

    /**
     * Make grid scroll to activ position
     * 
     * @param position
     *            The activ position
     */
    private void scrollGridToPosition(int position) {
        // The visible range is read before anything is posted. Three scrolls are queued: one to
        // the target, one to the top only when the target is off screen, and a last one to the
        // target 500 ms later.
        int minPos = signatureGrid.getFirstVisiblePosition();
        int maxPos = signatureGrid.getLastVisiblePosition();

        signatureGrid.post(new ScrollToPositionRunnable(this, position));

        if ((position < minPos) || (position > maxPos)) {
            signatureGrid.post(new ScrollToTopRunnable(this));
        }

        signatureGrid.postDelayed(new DelayedScrollRunnable(this, position), 500);
    }

    /**
     * Parses an intent start (from the verify action intent) and starts the
     * verify mode if necessary parameters are present
     * 
     * @param intent
     *            The starting intent
     * @return The new StartType
     */
    private StartType parseIntentStart(Intent intent) {
        // Fills userId, profileName and serverUrl from the verify action's extras; only a
        // non-empty biouser_id is required, and without it an error dialog is shown and the
        // launcher start type is returned.
        StartType startType;

        if (intent.hasExtra(EnrollActivity.KEY_BIOUSER_ID)
                && intent.getStringExtra(EnrollActivity.KEY_BIOUSER_ID).length() > 0) {
            userId = intent.getStringExtra(EnrollActivity.KEY_BIOUSER_ID);

            // The profile name is optional for verification.
            if (intent.hasExtra(EnrollActivity.KEY_PROFILE_NAME)) {
                profileName = intent.getStringExtra(EnrollActivity.KEY_PROFILE_NAME);

            }
            if (intent.hasExtra(KEY_SERVER)) {
                StringBuilder serverStringBuilder = new StringBuilder();

                // A missing protocol extra falls back to the scheme from decodeBytes(-1).
                String protocol = intent.getStringExtra(KEY_PROTOCOL);
                if (protocol == null) {
                    protocol = decodeBytes(-1);
                }

                String server = intent.getStringExtra(KEY_SERVER);

                serverStringBuilder.append(protocol);
                serverStringBuilder.append("://");
                serverStringBuilder.append(server);

                // A port extra that does not parse as an integer, including a null value, is
                // logged and left out, keeping the rest of the address.
                if (intent.hasExtra(KEY_PORT)) {
                    try {
                        int port = Integer.valueOf(intent.getStringExtra(KEY_PORT));

                        serverStringBuilder.append(":");
                        serverStringBuilder.append(port);
                    } catch (NumberFormatException notFoundEx) {
                        Log.w(TAG, "Port could not be converted to int!", notFoundEx);
                    }
                }

                // The path is appended as given, with no slash added: with no protocol extra,
                // server s, port 8080 and path /bio give the default scheme followed by
                // ://s:8080/bio.
                if (intent.hasExtra(KEY_PATH)) {
                    serverStringBuilder.append(intent.getStringExtra(KEY_PATH));
                }

                serverUrl = serverStringBuilder.toString();
            }

            startType = StartType.FROM_INTENT;
        } else {

            // update view
            GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
                    .show(fragmentManager.beginTransaction(), "Generic_Error");

            // onCreate still shows the VERIFY_START screen afterwards, but with launcher behaviour
            // for back, finish and the spinner.
            startType = StartType.FROM_LAUNCHER;
        }

        return startType;
    }

    /**
     * The server URL a link names: its protocol (the default one when the link gives none), server,
     * port when it is a number other than 0, and path.
     */
    private static String serverUrlFromUri(Uri uri, String protocol, String server, String path) {
        // Differs from the intent path: the port comes from the link's port parameter, and the
        // path is wrapped in slashes.
        if (protocol == null)
            protocol = decodeBytes(-1);

        int port = 0;
        try {
            // A missing or non-numeric port makes the conversion throw; the empty catch leaves
            // port at 0, which omits it from the address.
            port = Integer.valueOf(uri.getQueryParameter(KEY_PORT));
        } catch (Exception ex) {
        }

        StringBuilder serverStringBuilder = new StringBuilder();
        serverStringBuilder.append(protocol);
        serverStringBuilder.append("://");
        serverStringBuilder.append(server);

        if (port != 0) {
            serverStringBuilder.append(":");
            serverStringBuilder.append(port);
        }

        // Example: server s, port 8443 and path bio give the protocol followed by ://s:8443/bio/;
        // without a port parameter the result ends in ://s/bio/.
        if (path != null) {
            serverStringBuilder.append("/");
            serverStringBuilder.append(path);
            serverStringBuilder.append("/");
        }

        return serverStringBuilder.toString();
    }

    /**
     * Parses a verify uri and starts the verify mode if
     * necessary parameters is present
     * 
     * @param uri
     *            The starting uri
     * @return The new StartType
     */
    private StartType parseUriStart(Uri uri) {
        StartType startType;
        try {
            // All parameters are read before validation, so profileName and redirectionUrl are set
            // even when the start is rejected.
            profileName = uri.getQueryParameter(KEY_PROFILE_NAME);
            userId = uri.getQueryParameter(KEY_BIOUSER_ID);

            String protocol = uri.getQueryParameter(KEY_PROTOCOL);
            String server = uri.getQueryParameter(KEY_SERVER);
            String path = uri.getQueryParameter(KEY_PATH);

            redirectionUrl = uri.getQueryParameter(KEY_REDIRECT_URL);


            // Only biouser_id is required for a verify link; the profile name may be missing.
            if (userId == null || userId.length() == 0) {
                // update view
                GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
                        .show(fragmentManager.beginTransaction(), "Generic_Error");

                startType = StartType.FROM_LAUNCHER;
            } else {
                // Without a server parameter serverUrl stays unset here, and onCreate later fills
                // it from preferences.
                if (server != null) {
                    serverUrl = serverUrlFromUri(uri, protocol, server, path);
                }

                startType = StartType.FROM_URI;
            }
        } catch (Exception ex) {
            // Any exception while reading the link, such as getQueryParameter on a link that is
            // not hierarchical, falls back to a launcher start.
            Log.e(TAG, "Error while parsing uri", ex);
            startType = StartType.FROM_LAUNCHER;
        }

        return startType;
    }


    /**
     * Parses an enroll intent (the enroll action intent) and starts the enroll mode if
     * necessary parameters is present
     *
     * @param intent
     *            The starting intent
     * @return The new StartType
     */
    private StartType parseEnrollIntent(Intent intent) {
        StartType startType;

        // Enrollment needs both extras present and non-empty; the server part is optional.
        if(intent.hasExtra(KEY_BIOUSER_ID) && intent.hasExtra(KEY_PROFILE_NAME) &&
                intent.getStringExtra(KEY_BIOUSER_ID).length() > 0 &&
                intent.getStringExtra(KEY_PROFILE_NAME).length() > 0){

            userId = intent.getStringExtra(KEY_BIOUSER_ID);
            profileName = intent.getStringExtra(KEY_PROFILE_NAME);

            // The server address is assembled as in parseIntentStart: the default protocol when
            // none is given, a port only when it parses, and the path appended as given.
            if (intent.hasExtra(KEY_SERVER)) {
                StringBuilder serverStringBuilder = new StringBuilder();

                String protocol = intent.getStringExtra(KEY_PROTOCOL);
                String server = intent.getStringExtra(KEY_SERVER);

                if (protocol == null) {
                    protocol = decodeBytes(-1);
                }

                serverStringBuilder.append(protocol);
                serverStringBuilder.append("://");
                serverStringBuilder.append(server);

                if (intent.hasExtra(KEY_PORT)) {
                    try {
                        int port = Integer.valueOf(intent.getStringExtra(KEY_PORT));

                        serverStringBuilder.append(":");
                        serverStringBuilder.append(port);
                    } catch (NumberFormatException notFoundEx) {
                        Log.w(TAG, "Port could not be converted to int!", notFoundEx);
                    }
                }

                if (intent.hasExtra(KEY_PATH)) {
                    serverStringBuilder.append(intent.getStringExtra(KEY_PATH));
                }

                serverUrl = serverStringBuilder.toString();
            }

            startType = StartType.FROM_INTENT;
        } else {

            // update view
            GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
                    .show(fragmentManager.beginTransaction(), "Generic_Error");

            // As with verify, onCreate still switches to ENROLL_START afterwards, with launcher
            // behaviour.
            startType = StartType.FROM_LAUNCHER;
        }

        return startType;
    }



    /**
     * Parses an enroll uri and starts the enroll mode if
     * necessary parameters is present
     * 
     * @param uri
     *            The starting uri
     * @return The new StartType
     */
    private StartType parseEnrollUri(Uri uri) {
        StartType startType;

        try {
            // Parameters are read before validation, so userId, profileName and redirectionUrl
            // keep what the link held even if it is rejected.
            profileName = uri.getQueryParameter(KEY_PROFILE_NAME);
            userId = uri.getQueryParameter(KEY_BIOUSER_ID);
            String protocol = uri.getQueryParameter(KEY_PROTOCOL);
            String server = uri.getQueryParameter(KEY_SERVER);
            String path = uri.getQueryParameter(KEY_PATH);

            redirectionUrl = uri.getQueryParameter(KEY_REDIRECT_URL);

            // A link passes with a non-empty profile name and a biouser_id that is present, even
            // if empty; an empty id is asked for later by enrollSignatures through UserDataDialog.
            if (userId != null && profileName != null
                    && profileName.length() != 0 && userId != null) {
                if (server != null) {
                    serverUrl = serverUrlFromUri(uri, protocol, server, path);
                }

                // update ui
                startType = StartType.FROM_URI;
            } else {
                // update view
                GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
                        .show(fragmentManager.beginTransaction(), "Generic_Error");

                startType = StartType.FROM_LAUNCHER;
            }
        } catch (Exception ex) {
            // Reading a link that is not hierarchical throws here as well and falls back to a
            // launcher start.
            Log.e(TAG, "Error while parsing uri", ex);
            startType = StartType.FROM_LAUNCHER;
        }

        return startType;
    }

    /**
     * Configures signatureView.
     */
    private void configurePenSettings() {
        // Recomputes the pen-related fields from device checks and preferences and resets the
        // SigView's pen setup; it runs from onCreate and whenever a pen or stroke preference
        // changes.
        boolean multiTouchDistinctSupport = FeatureDetector.hasTouchscreenMultitouchDistinctSupport();
        float diagonal = Calculate.CalcScreenDiagonal(getResources());
        stylusModeEnabled = false;

        // activation global stylus mode depending on the screen size
        boolean useStylusMode = false;
        // Stylus mode needs a screen diagonal above FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL;
        // at or below it rightHanded is forced to true.
        if (diagonal > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
            useStylusMode = true;
        }


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each preference falls back to its bool resource default when unset.
        boolean usePalmProtection = pref.getBoolean(this.getString(R.string.pref_key_usepalmprotection), getResources().getBoolean(R.bool.pref_default_usepalmprotection));
        boolean useAutoPenDetection = pref.getBoolean(this.getString(R.string.pref_key_useautopendetection), getResources().getBoolean(R.bool.pref_default_useautopendetection));
        boolean usePenMode = PenDeviceDetector.isPenEnabledInPrefs();

        isFlyer = PenDeviceDetector.isFlyer();
        // Each device flag is the pen-mode preference combined by AND with the matching
        // PenDeviceDetector check, so with pen mode off all four stay false whatever the device.
        flyerPenEnabled = usePenMode && isFlyer;

        isGalaxyNote = PenDeviceDetector.isGalaxyNote();
        galaxyNotePenEnabled = usePenMode && isGalaxyNote;

        isThinkPad = PenDeviceDetector.isThinkPad();
        thinkPadPenEnabled = usePenMode && isThinkPad;

        isFonepad = PenDeviceDetector.isFonepad();
        fonepadPenEnabled = usePenMode && (isFonepad);

        //every device that supports stylus can be switched to the stylus mode by the user
        if (galaxyNotePenEnabled || flyerPenEnabled || thinkPadPenEnabled ||(fonepadPenEnabled && usePenMode)) {
            // stylusModeEnabled becomes true when any one of the four device pen flags is set; it
            // was reset to false at the top, so turning the preference off clears it.
            stylusModeEnabled = true;
        }

        // True when the stored value starts with "Left", a case-sensitive test, unlike the
        // right-handed check below.
        boolean leftLeaning = pref.getString(this.getString(R.string.pref_key_leftrightlanguage), this.getString(R.string.pref_default_leftrightlanguage)).startsWith("Left") ? true : false;
        // Any screen at or below the stylus threshold counts as right-handed; a larger one reads
        // the preference and compares it with "right" ignoring case, so "Right" gives true and
        // "left" gives false.
        boolean rightHanded = (!(useStylusMode)) || pref.getString(this.getString(R.string.pref_key_rightlefthanded), this.getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase("right") ? true : false;


        // initializePenSettings(false) and on-page positioning are applied on every call, before
        // the DPI and rectangle checks.
        signatureView.initializePenSettings(false);
        signatureView.setSigPositioning(SigPositioningType.onpage);

        // Only a view without a positive DPI gets one from the gfx resolution preference, a string
        // parsed as float with the resource default; a non-numeric string makes Float.valueOf
        // throw.
        if (signatureView.getDPI() <= 0) {
            signatureView.setDPI(Float.valueOf(pref.getString(this.getString(R.string.pref_key_gfx_resolution), Float.valueOf(this.getString(R.string.pref_default_gfx_resolution)).toString())));
        }

        // When its width and height are positive, getSignRectDoc's rectangle is shifted in place
        // so its left and top edges are not negative, keeping its size: left -20 with width 300
        // becomes left 0, right 300.
        RectF signRect = signatureView.getSignRectDoc();


        if (signRect.width() > 0 && signRect.height() > 0) {
            float width = signatureView.getSignRectDoc().width();
            float height = signatureView.getSignRectDoc().height();

            if (signatureView.getSignRectDoc().left < 0) {
                signatureView.getSignRectDoc().left = 0;
                signatureView.getSignRectDoc().right = width;
            }

            if (signatureView.getSignRectDoc().top < 0) {
                signatureView.getSignRectDoc().top = 0;
                signatureView.getSignRectDoc().bottom = height;
            }
        }
    }

    /**
     * Set enabled state for signature and submit buttons
     * 
     * @param enabled
     *            <code>true</code> if ui element should be enabled,
     *            <code>false</code> for disabled elements
     */

    private void setViewsEnabled(boolean enabled) {
        // signatureView and both buttons share one enabled state; the dark card background marks a
        // view that does not accept input.
        signatureView.setEnabled(enabled);
        okButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);

        if (enabled) {
            signatureView.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background));
        } else {
            signatureView
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background_dark));
        }
    }

    /**
     * Update ui elements.
     * 
     * @param enabled
     *            <code>true</code> if auto accept should be enabled, <code>false</code>
     *            for disabled auto accept
     */
    private void setAutoAcceptMode(boolean enabled) {
        // With auto accept on, SigView's timeout submits each signature through onSignatureTimeout
        // and both buttons are hidden and disabled; off, the listener is removed and the buttons
        // come back.
        if (enabled) {
            // enable auto accept
            signatureView.addSingatureTimeoutListener(this);

            clearButton.setEnabled(false);
            clearButton.setVisibility(View.GONE);

            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else {
            // disable auto accept
            signatureView.removeSingatureTimeoutListener(this);

            clearButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);

            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows verify result in ui element.
     * 
     * @param enabled
     *            <code>true</code> if the signature matched
     * @param score
     *            The verify score in percent
     */
    private void showVerifyResult(boolean enabled, int score) {
        // The score is kept for onSaveInstanceState and shown with a percent sign, so 87 displays
        // as "87 %"; the match flag alone picks VERIFY_SUCCESS or VERIFY_FAIL, whatever the score.
        verifyScore = score;
        verifyScoreView.setText(score + " %");

        if (enabled) {
            updateUiForState(ApplicationState.VERIFY_SUCCESS);
        } else {
            updateUiForState(ApplicationState.VERIFY_FAIL);
        }
    }

    /**
     * Sets up the activity for a specific state
     * 
     * @param state
     *            {@link ApplicationState} for display
     */
    @SuppressLint("NewApi")
    private void updateUiForState(ApplicationState state) {

        // appState is recorded first, on every call; the title, menu items, views and enabled
        // states change only when menu is set, that is after onCreateOptionsMenu.
        this.appState = state;

        if(menu != null) {

            MenuItem clearItem = menu.findItem(R.id.action_clear);
            MenuItem finishItem = menu.findItem(R.id.action_finish);
            MenuItem retryItem = menu.findItem(R.id.action_retry);


            // Each case sets the menu items and views it needs; the finish item is made visible
            // only in result states of non-launcher starts, and for launcher starts it is left as
            // the previous state set it.
            switch (state) {
                case ENROLL_START:
                    getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);

                    clearItem.setVisible(true);
                    retryItem.setVisible(false);
                    finishItem.setVisible(false);

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    enrollLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    signHintView.setText(R.string.enroll_signingText);

                    setViewsEnabled(true);
                    break;
                // Looks like ENROLL_START but with the hint asking for more signatures; used after
                // a rejected enrollment or a failed request.
                case ENROLL_PENDING:
                    getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);

                    clearItem.setVisible(true);
                    retryItem.setVisible(false);
                    finishItem.setVisible(false);

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    enrollLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    signHintView.setText(R.string.enroll_signingText_add);

                    setViewsEnabled(true);
                    break;
                // While a request runs, the hint gives way to the progress bar and input is
                // disabled.
                case ENROLL_LOADING:
                    getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);

                    clearItem.setVisible(true);
                    retryItem.setVisible(false);
                    finishItem.setVisible(false);

                    signHintView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    enrollLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    signHintView.setText(R.string.enroll_signingText_add);

                    setViewsEnabled(false);
                    break;
                // Input stays disabled after a completed enrollment; clearing, switching mode or
                // finishing are the ways on.
                case ENROLL_SUCCESS:
                    getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);

                    clearItem.setVisible(true);
                    retryItem.setVisible(false);

                    if (startType != StartType.FROM_LAUNCHER) {
                        finishItem.setVisible(true);
                    }

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    enrollLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setVisibility(View.GONE);

                    successImage.setVisibility(View.VISIBLE);
                    signHintView.setText(R.string.enroll_signingText_success);

                    setViewsEnabled(false);

                    break;
                case ENROLL_FAIL:
                    getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);

                    clearItem.setVisible(true);
                    retryItem.setVisible(false);

                    if (startType != StartType.FROM_LAUNCHER){
                        finishItem.setVisible(true);
                    }

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    enrollLayout.setVisibility(View.VISIBLE);
                    successImage.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.GONE);
                    signHintView.setText(R.string.enroll_signingText_fail);

                    setViewsEnabled(false);
                    break;
                case ENROLL_ERROR:
                    getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);

                    clearItem.setVisible(true);
                    retryItem.setVisible(false);

                    if (startType != StartType.FROM_LAUNCHER)
                        finishItem.setVisible(true);


                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    enrollLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);

                    // The hint shows the error handler's last message instead of a fixed string.
                    signHintView.setText(errorHandler.getLastErrorMessage());

                    setViewsEnabled(false);
                    break;
                case VERIFY_START:
                    getSupportActionBar().setTitle(R.string.title_activity_verify_signature);

                    clearItem.setVisible(false);
                    retryItem.setVisible(false);
                    finishItem.setVisible(false);

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    enrollLayout.setVisibility(View.GONE);
                    successImage.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.VISIBLE);
                    // Entering verify mode clears the old score and hides the result views behind
                    // the dark card.
                    verifyScore = -1;
                    verifyLayout.setBackgroundResource(R.drawable.card_background_dark);
                    verifyImage.setVisibility(View.INVISIBLE);
                    scoreView.setVisibility(View.INVISIBLE);
                    verifyResultView.setVisibility(View.INVISIBLE);
                    verifyScoreView.setVisibility(View.INVISIBLE);
                    signHintView.setText(R.string.enroll_signingText);

                    setViewsEnabled(true);
                    break;
                // Only the hint, progress bar, layouts and input are changed, so a previous result
                // stays on the card while loading.
                case VERIFY_LOADING:
                    getSupportActionBar().setTitle(R.string.title_activity_verify_signature);

                    clearItem.setVisible(false);
                    retryItem.setVisible(false);
                    finishItem.setVisible(false);

                    signHintView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    enrollLayout.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.VISIBLE);

                    setViewsEnabled(false);
                    break;
                // After a result the view stays enabled, so the next stroke clears the drawing
                // through onSignatureStart and a new verification can be submitted; retry is
                // offered as well.
                case VERIFY_SUCCESS:
                    getSupportActionBar().setTitle(R.string.title_activity_verify_signature);

                    clearItem.setVisible(false);
                    retryItem.setVisible(true);

                    if (startType != StartType.FROM_LAUNCHER)
                        finishItem.setVisible(true);

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    enrollLayout.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setBackgroundResource(R.drawable.card_background);
                    verifyImage.setVisibility(View.VISIBLE);
                    scoreView.setVisibility(View.VISIBLE);
                    verifyResultView.setVisibility(View.VISIBLE);
                    verifyScoreView.setVisibility(View.VISIBLE);
                    verifyImage.setImageResource(R.drawable.check);
                    verifyResultView.setText(R.string.verify_success);

                    setViewsEnabled(true);
                    signHintView.setText(R.string.enroll_signingText);
                    break;
                case VERIFY_FAIL:
                    getSupportActionBar().setTitle(R.string.title_activity_verify_signature);

                    clearItem.setVisible(false);
                    retryItem.setVisible(true);

                    if (startType != StartType.FROM_LAUNCHER)
                        finishItem.setVisible(true);

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    enrollLayout.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.VISIBLE);
                    verifyLayout.setBackgroundResource(R.drawable.card_background);
                    verifyImage.setVisibility(View.VISIBLE);
                    scoreView.setVisibility(View.VISIBLE);
                    verifyResultView.setVisibility(View.VISIBLE);
                    verifyScoreView.setVisibility(View.VISIBLE);
                    verifyImage.setImageResource(R.drawable.cross);
                    verifyResultView.setText(R.string.verify_no_success);

                    setViewsEnabled(true);
                    signHintView.setText(R.string.enroll_signingText);
                    break;
                case VERIFY_ERROR:
                    getSupportActionBar().setTitle(R.string.title_activity_verify_signature);

                    clearItem.setVisible(false);
                    retryItem.setVisible(true);

                    // show the finish button only if not started from the launcher
                    if (startType != StartType.FROM_LAUNCHER)
                        finishItem.setVisible(true);

                    signHintView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    enrollLayout.setVisibility(View.GONE);
                    verifyLayout.setVisibility(View.VISIBLE);
                    // An error discards any shown score the same way VERIFY_START does.
                    verifyScore = -1;
                    verifyLayout.setBackgroundResource(R.drawable.card_background_dark);
                    verifyImage.setVisibility(View.INVISIBLE);
                    scoreView.setVisibility(View.INVISIBLE);
                    verifyResultView.setVisibility(View.INVISIBLE);
                    verifyScoreView.setVisibility(View.INVISIBLE);
                    signHintView.setText(R.string.enroll_signingText);

                    setViewsEnabled(true);
                    break;
            }
        }
    }

    /**
     * Reset signature grid info.
     * 
     * @param enroll
     *            If <code>true</code> adapter is in enroll mode
     */
    private void resetSignatures(boolean enroll) {
        //remove everything from the view that has been touched
        try
        {
            // An IllegalArgumentException from clear is swallowed so the lists and the grid are
            // still reset.
            signatureView.clear();
        }
        catch (IllegalArgumentException iae)
        {
            // ignored
        }

        // clear internal lists

        encryptedSignatures.clear();
        // update grid view - create new adapter for simplicity
        signatureAdapter = new SignatureImageAdapter(enroll);
        // A new adapter replaces the old one rather than emptying it, with the enroll argument
        // selecting its mode; appState is not changed here.
        signatureGrid.setAdapter(signatureAdapter);

    }

    /**
     * Finishes the current activity with a specific result code based on starter
     */
    final void finishWithResult() {

        // Link starts hand the outcome to the redirect link; all other starts return a result
        // intent. The activity finishes in both cases, even if opening the link fails.
        if (startType == StartType.FROM_URI) {
            // open redirect url
            try {


                // Only ENROLL_SUCCESS and VERIFY_SUCCESS count as success; with request id 42 the
                // link gains ?success=true&request_id=42, appended to the stored text as it
                // stands.
                if (appState == ApplicationState.ENROLL_SUCCESS
                        || appState == ApplicationState.VERIFY_SUCCESS) {
                    redirectionUrl += "?success=true";
                } else {
                    redirectionUrl += "?success=false";
                }

                if(lastResult != null)
                {
                    redirectionUrl += "&request_id=" + lastResult.getRequestId();
                }

                // ACTION_VIEW lets the system open the link in an app that handles it; a failure
                // such as no handling app is caught and logged.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(redirectionUrl));
                startActivity(intent);
            } catch (Exception ex) {
                Log.w(TAG, "wrong redirect url! " + redirectionUrl);
            }
        } else {
            // The result code is always RESULT_OK; the success extra carries the outcome, true
            // only in ENROLL_SUCCESS or VERIFY_SUCCESS, and the ids are returned in every case.
            Intent returnIntent = new Intent();
            if (appState == ApplicationState.ENROLL_SUCCESS) {
                returnIntent.putExtra(KEY_PROFILE_NAME, profileName);
                returnIntent.putExtra(KEY_BIOUSER_ID, userId);
                returnIntent.putExtra(KEY_SUCCESS, true);

                if(lastResult != null)
                {
                    returnIntent.putExtra(KEY_REQUEST_ID, lastResult.getRequestId());
                }

            } else if (appState == ApplicationState.VERIFY_SUCCESS) {
                returnIntent.putExtra(KEY_PROFILE_NAME, profileName);
                returnIntent.putExtra(KEY_BIOUSER_ID, userId);
                returnIntent.putExtra(KEY_SUCCESS, true);

                if(lastResult != null)
                {
                    returnIntent.putExtra(KEY_REQUEST_ID, lastResult.getRequestId());
                }

            } else {
                returnIntent.putExtra(KEY_PROFILE_NAME, profileName);
                returnIntent.putExtra(KEY_BIOUSER_ID, userId);
                returnIntent.putExtra(KEY_SUCCESS, false);

                if(lastResult != null)
                {
                    returnIntent.putExtra(KEY_REQUEST_ID, lastResult.getRequestId());
                }
            }
            // When this activity is embedded in a parent activity, the result is set on the parent
            // instead.
            if (getParent() == null) {
                setResult(RESULT_OK, returnIntent);
            } else {
                (getParent()).setResult(RESULT_OK, returnIntent);
            }
        }

        finish();
    }

    // the verify and add-user tasks report their errors as ErrorInfo
    private void handleErrorResult(ErrorInfo errorInfo) {
        // Adapts the ErrorInfo form used by verify and add-user results to the ErrorResult
        // handling below.
        handleErrorResult(new ErrorResult(errorInfo.getErrorID(), errorInfo.getErrorMessage()));
    }

    private void handleErrorResult(ErrorResult errorResult) {

        errorResult.getError();

        // A first BadPasswordException without credentials switches useCredentials on, drops the
        // task so the busy checks pass, and resends the same request. A second one, now sent with
        // credentials, opens WrongUserCredentialsDialog instead.
        if (errorResult.getError().equals("BadPasswordException")) {
            if (!useCredentials) {
                // set internal using security
                useCredentials = true;

                // invalidate web service task
                webServiceTask = null;

                // check which task is activ
                switch (appState) {
                    case ENROLL_START:
                    case ENROLL_FAIL:
                    case ENROLL_LOADING:
                    case ENROLL_PENDING:
                    case ENROLL_SUCCESS:
                    case ENROLL_ERROR:
                        // reorder signature
                        enrollSignatures(encryptedSignatures.toArray(new String [encryptedSignatures.size()]));
                        break;
                    case VERIFY_START:
                    case VERIFY_FAIL:
                    case VERIFY_LOADING:
                    case VERIFY_SUCCESS:
                    case VERIFY_ERROR:
                        // reorder verify
                        verifySignature(encryptedSignatures.get(encryptedSignatures.size() - 1));
                        break;
                }

            } else {
                // show user credentials not correct
                WrongUserCredentialsDialog.newInstance(serverUrl, username,
                        password).show(fragmentManager.beginTransaction(), "Enrollment_Generic_Error");
            }
        } else if (errorResult.getError().equals("BioUserUnknown") && allowUserNotFoundDialog) {
            // An unknown user during enrollment leads to UserNotFoundDialog, then AddUserDialog, a
            // user-add task and, on success, a fresh enrollment; during verification it is treated
            // as a general error.
            switch (appState) {
                case ENROLL_START:
                case ENROLL_FAIL:
                case ENROLL_LOADING:
                case ENROLL_PENDING:
                case ENROLL_SUCCESS:
                case ENROLL_ERROR:
                    // user not known ask user, if new user should be created
                    UserNotFoundDialog.newInstance(userId)
                            .show(fragmentManager.beginTransaction(), "UserNotFoundDialog");
                    break;
                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_LOADING:
                case VERIFY_SUCCESS:
                case VERIFY_ERROR:
                    // general error show dialog
                    errorHandler.handleError(errorResult, userId, profileName);
            }
        } else {
            // general error show dialog
            errorHandler.handleError(errorResult, userId, profileName);
        }

    }

    /**
     * Empty; this activity acts only on the enrollment, verify and add-user callbacks below.
     */
    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument) {

    }

    @Override
    public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
        // The task is captured before handling so that, if handling starts a new task such as a
        // credential retry, the check at the end leaves the new one in place and clears only the
        // finished one.
        ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> finishedTask = webServiceTask;
        if (result != null) {
            try {
                lastResult = result;

                if (result instanceof EnrollmentResult) {
                    EnrollmentResult enrollmentResult = ((EnrollmentResult) result);

                    // An answer marked ok is either a rejection or a completion; an answer not ok
                    // goes to the error handler and then to ENROLL_PENDING.
                    if (enrollmentResult.getBaseResult() == BaseResult.ok) {
                        EnrollmentResult.EnrollmentResultType type = enrollmentResult.getEnrollResult();

                        switch (type) {
                            // A rejection keeps the collected signatures and asks for more; the
                            // next accepted signature resends the grown list.
                            case EnrollRejected:
                                // signature could not be used update ui
                                updateUiForState(ApplicationState.ENROLL_PENDING);

                                break;
                            // A completed enrollment locks input in ENROLL_SUCCESS.
                            case EnrollCompleted:
                                // enrollment completed - update ui to active
                                // success mode
                                updateUiForState(ApplicationState.ENROLL_SUCCESS);

                                break;
                        }
                    } else {
                        // handle error
                        ErrorResult errorResult = enrollmentResult.getErrorInfo();
                        handleErrorResult(errorResult);

                        // update ui to pending mode
                        updateUiForState(ApplicationState.ENROLL_PENDING);
                    }
                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult errorResult = (ErrorResult) result;
                    handleErrorResult(errorResult);

                    // update ui to pending mode
                    updateUiForState(ApplicationState.ENROLL_PENDING);
                } else {
                    Log.w(TAG, "Unknown result form server");
                }
            } catch (Exception ex) {
                // Any exception while handling is logged, and the task is still released below.
                Log.w(TAG, "Error in handleEnrollmentTaskResult", ex);
            }
        }

        // set task to "finished"
        if (webServiceTask == finishedTask) {
            webServiceTask = null;
        }
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
        // Same capture-and-release pattern as handleEnrollmentTaskResult.
        ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> finishedTask = webServiceTask;
        if (result != null) {
            try {
                lastResult = result;

                if (result instanceof SignatureVerifyResult) {
                    SignatureVerifyResult verifyResult = (SignatureVerifyResult) result;
                    // An ok answer shows the match flag and score; anything else goes to the error
                    // handler and then to VERIFY_ERROR.
                    if (verifyResult.getBaseResult() == BaseResult.ok) {

                        // get match score
                        if (verifyResult != null) {

                            boolean isMatch = verifyResult.isVerifyMatch();
                            int score = verifyResult.getScore();

                            showVerifyResult(isMatch, score);
                        }
                    } else {
                        ErrorInfo errorResult = verifyResult.getErrorInfo();

                        // handle error
                        handleErrorResult(errorResult);

                        // update ui to activ error mode
                        updateUiForState(ApplicationState.VERIFY_ERROR);
                    }
                } else if (result instanceof ErrorInfo) {
                    // handle error
                    ErrorInfo errorResult = (ErrorInfo) result;
                    handleErrorResult(errorResult);

                    // update ui to activ error mode
                    updateUiForState(ApplicationState.VERIFY_ERROR);
                } else {
                    Log.w(TAG, "Unknown result form server");
                }
            } catch (Exception ex) {
                Log.w(TAG, "Error in handleEnrollmentTaskResult", ex);
            }
        }

        // set task to "finished"
        if (webServiceTask == finishedTask) {
            webServiceTask = null;
        }
    }


    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
        ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> finishedTask = webServiceTask;
        if (result != null) {
            try {
                lastResult = result;

                if (result instanceof UserAddResult) {
                    UserAddResult userAddResult = (UserAddResult) result;
                    // On success the task is cleared before enrollSignatures so its busy check
                    // passes, and every collected signature is sent for the new user; the final
                    // check then sees a different task and keeps it.
                    if (userAddResult.getBaseResult() == BaseResult.ok) {
                        // user added, now enroll signature
                        // set task to "finished"
                        webServiceTask = null;

                        enrollSignatures(encryptedSignatures.toArray(new String [encryptedSignatures.size()]));
                    } else {
                        // handle error
                        ErrorInfo errorResult = userAddResult.getErrorInfo();
                        handleErrorResult(errorResult);

                        // update ui to activ error mode
                        updateUiForState(ApplicationState.ENROLL_ERROR);
                    }
                } else if (result instanceof ErrorInfo) {
                    // handle error
                    ErrorInfo errorResult = (ErrorInfo) result;
                    handleErrorResult(errorResult);

                    // update ui to activ error mode
                    updateUiForState(ApplicationState.ENROLL_ERROR);
                } else {
                    Log.w(TAG, "Unknown result form server");
                }
            } catch (Exception ex) {
                Log.w(TAG, "Error in handleEnrollmentTaskResult", ex);
            }
        }

        // set task to "finished"
        if (webServiceTask == finishedTask) {
            webServiceTask = null;
        }
    }



    /**
     * The callbacks from here down to handleAddProfileResult have empty bodies; this activity
     * starts only verify, enrollment and user-add tasks.
     */
    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleTaskProgress(String message, int progressInPercent) {
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction dummyWebServiceAction) {
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int workstepID, boolean signPrivate, boolean appendFile) {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int workstepID) {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int workstepID) {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int version) {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int tokenLength) {
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String bulkloadingXml) {
    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] resultBytes) {
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionId) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
    }

    /**
     * @see UserNotFoundDialog.UserNotFoundDialogDialogListener#onUserNotFoundDialogDialogPositiveClick()
     */
    @Override
    public void onUserNotFoundDialogDialogPositiveClick() {
        // user wants to create a new user, open add user dialog
        AddUserDialog.newInstance(userId, true).show(fragmentManager.beginTransaction(), "AddUserDialog");
    }

    /**
     * @see UserNotFoundDialog.UserNotFoundDialogDialogListener#onUserNotFoundDialogDialogNegativeClick()
     */
    @Override
    public void onUserNotFoundDialogDialogNegativeClick() {
    }

    /**
     * @see AddUserDialog.AddUserDialogListener#onAddUserDialogPositiveClick(AddUserDialog)
     */
    @Override
    public void onAddUserDialogPositiveClick(AddUserDialog dialog, boolean executeAfterOk) {
        // The id from the dialog replaces the current one before the user-add request is built.
        userId = dialog.getUserId();

        // update ui id
        userIdView.setText(userId);

        String id = userId;
        String displayName = dialog.getFullName();

        // A running task blocks the request with a toast; the new id stays in userId either way.
        if (webServiceTask != null && webServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(this, getString(R.string.error_verification_still_running),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Shows ENROLL_LOADING during the add; the task gets the user id and the dialog's full
            // name, and handleAddBioUserResult enrolls the stored signatures when the add
            // succeeds.
            updateUiForState(ApplicationState.ENROLL_LOADING);
            WebService webService = new WebService(serverUrl, networkTimeout);
            webService.setDebug(debugMode);

            // update http properties
            if (useCredentials) {
                HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
                requestHeaderProperties.put("Authorization", username + ":" + password);
                webService.setRequestHeaderPropertiesAndCustomQueryParams(
                        requestHeaderProperties, null);
            }

            // setup webservice call
            webServiceTask = new ConfigChangeAwareBioUserAddTask(EnrollActivity.this,
                    webService, id, displayName, true);

            webServiceTask.setListener(this);
            webServiceTask.execute();
        }
    }

    /**
     * @see AddUserDialog.AddUserDialogListener#onAddUserDialogNegativeClick(AddUserDialog)
     */
    @Override
    public void onAddUserDialogNegativeClick(AddUserDialog dialog) {
    }

    // encoded string data, decoded by decodeBytes()
    private final static byte[] encodedBytes = { 12, -126, -59, 83, 8, -4, -8};
    /**
     * Builds a four-character string from encodedBytes: the first character is the start value,
     * and each next one adds the stored byte at the current index plus 4 to the previous value.
     * Every call in this file passes -1, which reads indices 4, 5 and 6.
     */
    private static String decodeBytes(int from) {
        int value = 104;
        // index starts one before the first byte read, because the loop increments it before use.
        int index = from + 4;
        byte[] data = encodedBytes;
        byte[] decoded = new byte[4];
        int count = 0;
        if (data == null) {
            value = 3 + 4 + 4;
        }
        while (true) {
            index++;
            decoded[count++] = (byte) value;
            if (count == 4) {
                return new String(decoded, 0);
            }
            // The running sum uses the signed value of each stored byte; only the cast when a
            // character is stored drops the higher bits.
            value = data[index] + value + 4;
        }
    }


}
