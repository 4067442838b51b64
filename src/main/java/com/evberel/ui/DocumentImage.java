/*
 * Runs the main document screen. It shows workstep pages in a swipeable pager and handles signing,
 * annotation, form-filling and task actions from menus and long presses. It also routes activity
 * results, drags and preference changes to the static handlers that hold the real state. Because
 * that state lives in static fields of AppMembers, WorkstepDocumentHandler and the other handlers,
 * onCreate takes one of three paths: a fresh start that reads the launch intent, a restore from
 * the saved Bundle, or a configuration change that reads the map returned by
 * onRetainCustomNonConfigurationInstance. onSaveInstanceState and
 * onRetainCustomNonConfigurationInstance must write the keys that onCreate reads, and onDestroy
 * releases handlers, files and tasks only when isFinishing() is true.
 */
package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evberel.enums.AppType;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TaskType;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.HookDetectionHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.handler.WorkstepListenerHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.Fonts;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.helper.listeners.SyncStateClicker;
import com.evberel.helper.listeners.TouchImageViewPagerGestureListener;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.PdfConstants;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.picture.PictureRectangle;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ColorListAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;
import com.stringguard.runtime.DecryptState;

import exceptions.ProductLicenseException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Activity which displays the document image.
 *
 * Activity that shows the workstep document; its state lives mostly in static handler fields,
 * which are bundled across configuration changes. InlinedApi only silences lint about inlined
 * constants newer than the minimum SDK.
 *
 * Activity for the document view. It builds the options menu actions and the long-press context
 * menus for signature, text, reading and picture rectangles and for the bare document area.
 *
 * This is the activity which displays the page bitmap and where the user signs the documents
 *
 * Activity that shows the workstep document. Its teardown tells a configuration change apart from
 * a real finish through isFinishing().
 *
 * The Activity holding the pdf or image display used for signature with all gui and interaction
 * code
 *
 * Activity showing the workstep document. It also accepts PDF or XML files dragged in from other
 * apps and posts signature capture results as local broadcasts.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnDragListener, View.OnTouchListener {
	// --------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------

	private static TextView pageNumberView;
    /**
     * Only setUIButtonsClickable uses this, to switch its clickability; it skips the view while it
     * is null.
     */
    private static View actionButtonView;
    /**
     * Shows the envelope name of the current page. updateNavigationBar makes it visible only for
     * documents that have envelopes, and setupViews makes a click on it open the thumbnail list.
     */
    private static TextView envelopeTitleView;
    /**
     * updateNavigationBar shows this only when the current 1-based page is greater than 1, so it
     * stays hidden on the first page and whenever no pages are loaded.
     */
    private static View infoView;
	// control-flow counters, updated along the branches below
	private static int flowCounterA = 1;
    // offset subtracted from every character by decryptString
    private static int sIndex;
    public static final boolean sIsEnterpriseVersion = false;
    /**
     * Listener given back to every retained async task in onCreate after a configuration change.
     * onStart also passes it the stored result of a background task that already reached FINISHED
     * while no activity was listening.
     */
    public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler;
    public static WorkstepListenerHandler sWorkstepListenerHandler;
	/**
	 * Survives a configuration change under the key "backgroundTask". Its listener is removed in
	 * onRetainCustomNonConfigurationInstance and set again in onCreate, where its WebService also
	 * replaces AppMembers.sWebService. onDestroy clears it only when the activity is really
	 * finishing.
	 */
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;
    public static ConfigChangeAwareAsyncTask sCurAsyncTask;
    // Language codes written right-to-left
    private static final Set<String> rtlLanguageCodes;
    /**
     * Paired with flowCounterA, which starts at 1. The static initializer sets this one to (1 +
     * 101) % 128 = 102. Most methods then write each counter from the other plus a small constant,
     * modulo 128, so every value stays in 0 to 127.
     */
    private static int flowCounterB;
    /**
     * The drag indicator container, image and text are looked up in onCreate. onDrag shows or
     * enables them while files from another app are dragged over the document pager.
     */
    private TextView dragIndicatorText;
    private ImageView dragIndicatorImage;
    /**
     * Kept from onCreateOptionsMenu. The items themselves are shown, hidden and enabled in
     * onPrepareOptionsMenu each time the menu is invalidated.
     */
    private Menu mOptionsMenu;
    private RelativeLayout dragIndicatorContainer;
    /**
     * Receives single-pointer touches of the document pager through the touch listener set near
     * the end of onCreate. Multi-pointer touches never reach it.
     */
    private GestureDetectorCompat mGestureDetector;
    /**
     * Hides the overlay action and navigation bars after a delay.
     * setActionAndNavigationBarVisibility cancels and replaces it each time the bars are shown,
     * and onDestroy cancels it.
     */
    private Timer mTimer;
	/**
	 * Registered in onCreate for the local action "bio-verification", which both
	 * sendBroadcast2CaptureSignature overloads send. It is unregistered in onDestroy on every
	 * teardown.
	 */
	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);
	// set once the "view gets obscured" dialog has been shown
	private boolean mNeedsRefresh = false;
    /**
     * Saved under "already_root_detected", so a recreated activity skips the root check. It is set
     * only after that check has passed or been skipped.
     */
    private boolean alreadyRootDetected = false;
    /**
     * Same for the hook check, saved under "already_hook_detected".
     */
    private boolean alreadyHookDetected = false;
    /**
     * Set by the first onWindowFocusChanged and never cleared, so the navigation drawer handler
     * sees only the first focus change of each activity instance.
     */
    private boolean mInitialized = false;
    /**
     * onDrag declines any drag whose clip description lists a MIME type outside this list.
     */
    private List<String> mAllowedMimeTypes = Arrays.asList(
            "application/pdf",
            "application/xml",
            "application/octet-stream",
            "text/xml"
    );

	private static TextView sNavigationBarPageText;

	private static View     sNavigationBarView;

	private static TextView sNavigationBarPageCountText;

	private static View     sNavigationBarContainer;

	private static int flowCounterC;

    private static View overlayView;

    private static int sControlState = 1;

    private static int sControlAux;

    private static int sControlStateMirror;

    private static int flowCounterAlt;

	// control flow state counters
	private static int sControlFlowCounter = 1;

	private static int sControlFlowIndex;

	private static int sControlFlowParity;

	private static int decryptKey;

	// shared state that decides between alternative branches throughout the class
	private static int sFlowCounter = 1;

	private static int sFlowValue;

	private static int sFlowRemainder;

	private TextView mTextView;

	private RelativeLayout mRelativeLayout;

	/**
	 * updateNavigationBar shows this while the current page comes before the last one. Every use
	 * is null-checked.
	 */
	private static View messageView = null;

    // control-flow counters
    private static int sFlowSeed = 1;

    private static int sFlowCounterRemainder;

    private GestureDetectorCompat gestureDetector;

    private static TextView tvTitle, currentPageNumberView;

    private static int sFlowState;

    static {
        // Must run first: decryptString subtracts sIndex from every character, so sIndex needs its
        // value before any call.
        initDecryptKey();
        sConfigChangeAwareAsyncTaskHandler = new ConfigChangeAwareAsyncTaskHandler();
        sWorkstepListenerHandler = new WorkstepListenerHandler();
        mAsyncWebServiceTask = null;
        sCurAsyncTask = null;
        // Filled with right-to-left language codes and then wrapped with
        // Collections.unmodifiableSet, so later code cannot change the set.
        Set hashSet = new HashSet();
        hashSet.add("ar");
        hashSet.add("dv");
        hashSet.add("fa");
        hashSet.add("ha");
        hashSet.add("he");
        // iw and ji sit next to he and yi because older Java Locale versions report those legacy
        // codes for Hebrew and Yiddish.
        hashSet.add("iw");
        hashSet.add("ji");
        hashSet.add("ps");
        hashSet.add("ur");
        hashSet.add("yi");
        rtlLanguageCodes = Collections.unmodifiableSet(hashSet);
        // With flowCounterA still at its initial 1, flowCounterB becomes 102 here.
        int i = flowCounterA + 101;
        flowCounterB = i % 128;
        int i2 = i % 2;
    }

    /**
     * Android calls this for every touch, key or trackball event sent to the activity. Each one
     * renews the app-lock session, so the lock timeout counts from the latest interaction.
     */
    @Override
    public void onUserInteraction() {
        int i = flowCounterA + 21;
        flowCounterB = i % 128;
        if (i % 2 == 0) {
            super.onUserInteraction();
            AppLockHandler.updateSession();
            return;
        }
        super.onUserInteraction();
        AppLockHandler.updateSession();
        throw null;
    }

    /**
     * Sets values that later steps read. It sets the app type for the enroll and sign-on-phone
     * client variants, the product name on TransactionInformation, the default data folder name
     * and the URL scheme key. onCreate calls it right after AppMembers.init and before
     * resolveServerUrl, which falls back to that default folder name.
     */
    private void initAppConfiguration() {
        int i = flowCounterA + 115;
        flowCounterB = i % 128;
        if (i % 2 == 0) {
            if (AppContext.isClientAndEnrollApp() || AppContext.isClientAndSignOnPhoneApp()) {
                AppContext.setAppType(AppType.SIGNificant4Android);
            }
            TransactionInformation.mNameProductName = AppContext.getProductName();
            FileHandler.sDefaultPublicsigdatafolder = getResources().getString(R.string.pref_default_sigdata_folder);
            AppMembers.sUrlKeySignificantScheme = getResources().getString(R.string.URL_KEY_SIGNIFICANT_SCHEME);
            int i1 = flowCounterA + 103;
            flowCounterB = i1 % 128;
            int i2 = i1 % 2;
            return;
        }
        AppContext.isClientAndEnrollApp();
        throw null;
    }

	/**
	 * Builds the screen in a fixed order: first app context, logging, temp storage and the PDF
	 * library, then the root, hook and license checks, then layout, bars and the document pager.
	 * Next comes state from one of three sources, then views, touch handling and the first page.
	 * It returns before any layout is set when the root check says usage must be prevented.
	 */
	@SuppressLint({"NewApi", "ClickableViewAccessibility", "SimpleDateFormat"})
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// AppContext must be set up first, because the steps below read AppContext.mPreferences,
		// mResources and mContext.
		AppContext.init(this);
		// initialize static members of AppMembers
		AppMembers.init();
		initAppConfiguration();

		// The debug-log and log-to-file switches come from preferences, with resource defaults.
		// The file size and file count limits below come from resources only, so users cannot
		// change them.
		SIGNificantLog.sEnableDebugLog =
				AppContext.mPreferences.getBoolean(this.getResources().getString(R.string.pref_key_enable_debug_log),
						this.getResources().getBoolean(R.bool.pref_default_enable_debug_log));

		SIGNificantLog.sSaveLogs2File =
				AppContext.mPreferences.getBoolean(this.getResources().getString(R.string.pref_key_log_to_file),
						this.getResources().getBoolean(R.bool.pref_default_log_to_file));

		// A fixed size limit for each log file, in kilobytes, taken from resources.
		SIGNificantLog.sMaxLogFileSizeInKb = AppContext.mResources.getInteger(R.integer.pref_default_log_file_size_in_Kb);

		SIGNificantLog.sMaxFiles2Log = AppContext.mResources.getInteger(R.integer.pref_default_max_log_files);

		SIGNificantLog.sLogErrorImmediatelyToFile = AppContext.mPreferences.getBoolean(this.getResources().getString(R.string.pref_key_log_error_immediately_to_file),
				this.getResources().getBoolean(R.bool.pref_default_log_error_immediately_to_file));

		DisplayMetrics metrics = AppContext.mContext.getResources().getDisplayMetrics();
		SIGNificantLog.d("Display Metrics ... " + metrics.toString());

		// DialogHandler shows its dialogs through this activity's fragment manager. onStart and
		// onActivityResult set it again, because a recreated activity brings a new manager.
		DialogHandler.getInstance().setFragmentManager(this);

		// set intent receiver for triggering the bio biometry notification
		LocalBroadcastManager.getInstance(DocumentImage.this)
							 .registerReceiver(broadcastReceiver, new IntentFilter("bio-verification"));
		// This defines the temporary directory
		System.setProperty("java.io.tmpdir", getDir("files", Context.MODE_PRIVATE).getPath());

		// Must follow the java.io.tmpdir assignment above, since it empties the directory that
		// this property names.
		setupTempStorage();

		// PDFNet is set up only for the standalone app. If that fails, the error is printed and
		// startup goes on.
		if (AppContext.isStandaloneApp())
		{
			try
			{
				PDFNet.initialize(this, R.raw.pdfnet, PdfConstants.pdfnet);
			} catch (PDFNetException e)
			{
				e.printStackTrace();
			}
		}

		// signature of the installed package, used to detect a debug build
		PackageManager pm = getPackageManager();
		// sig stays null when the package lookup fails. The isDebug check on a fresh start then
		// keeps its default of true.
		Signature sig = null;
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),
					PackageManager.GET_SIGNATURES);
			sig = packageInfo.signatures[0];
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		GeneralUtils.logAppInformation(this, "Significant");

		// The device UUID factory is created only once the permissions it needs are granted.
		// Request code 14 in onActivityResult tries again later.
		if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this))
		{
			new DeviceUuidFactory(this);
		}

		// check for rooted device and application hooking before any setup is done
		if(savedInstanceState == null || !savedInstanceState.getBoolean("already_root_detected", false))
		{
			// check if device is rooted
			if(RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent())
			{
				// stop the setup on a rooted device
				return;
			}
		}
		// skip the checks when the activity is recreated
		alreadyRootDetected = true;
		// Like the root check, the hook check runs on a fresh start or when the saved flag is
		// missing or false. Its return value is not used here.
		if(savedInstanceState == null || !savedInstanceState.getBoolean("already_hook_detected", false))
		{
			HookDetectionHandler.isApplicationHooked();
		}
		alreadyHookDetected = true;

		// read the product license
		if (AppContext.isStandaloneApp())
		{
			// The license file path is the app's private files directory plus a separator plus a
			// name produced by decryptString.
			StringBuilder fileName = new StringBuilder();
			fileName.append(AppContext.mContext.getFilesDir().getAbsolutePath());
			fileName.append(File.separator);
			int stringStart = (ViewConfiguration.getTouchSlop() >> 8) + 4;
			float maxVolume = AudioTrack.getMaxVolume();
			int stringLength = (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 6;
			int stringKey = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 271;
			Object[] decoded = new Object[1];
			decryptString(true, "", stringStart, stringLength, stringKey, decoded);
			fileName.append(((String) decoded[0]).intern());
			// loadFromFile returns null when there is no license file, which only logs a warning.
			ProductLicense pl = ProductLicense.loadFromFile(fileName.toString());
			if (pl != null)
			{
				SIGNificantLog.d("ProductLicense: " + pl.getIssuedTo());
				try
				{
					// Only a license that passes checkValid is registered with LicenseHandler. An
					// invalid license or a ProductLicenseException is only logged, and startup
					// continues either way.
					if (pl.checkValid())
					{
						LicenseHandler.setProductLicense(pl);
						SIGNificantLog.d("ProductLicense IS VALID!");
					}
					else
					{
						SIGNificantLog.w("Significant", "ProductLicense is not valid!");
					}
				}
				catch (ProductLicenseException e)
				{
					e.printStackTrace();
					SIGNificantLog.w("Significant", "ProductLicense is not valid!");
				}
			}
			else
			{
				SIGNificantLog.w("Significant", "found no ProductLicense file!");
			}
		}

		// Window features must be requested before setContentView, which comes next, or the
		// overlay action bar would not take effect.
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar))
		{
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		// Setup main layout.
		setContentView(R.layout.documentview);
		// window background color
		int backgroundColor = Color.GRAY;
		getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));

		// The drawer layout is loaded before the bars are set up. The bar code sets drawer margins
		// only when the drawer exists.
		NavigationDrawerHandler.sharedInstance().loadLayout(this);
		tintOverscrollEffects();
		setupNavigationBar();
		setupActionBar();

		Bitmaps.initBitmapFactoryOptions();

		/**
		 * create viewpager and set the main adapter
		 */
		AppMembers.sDocumentView = (TouchImageViewPager) findViewById(R.id.DocumentViewPager);
		// The pager is stored in AppMembers.sDocumentView, and the handlers and the static methods
		// of this class reach it through that field. Its adapter and its confirm-reading focus
		// listener are set at once.
		AppMembers.sDocumentView.setOnConfirmReadingFocusListener(ConfirmReadingHandler.sharedInstance());
		AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter());

		// setup drag indicator
		dragIndicatorContainer = (RelativeLayout) findViewById(R.id.multiwindow_dragindicator_container);
		// These views, together with the drag listener that is registered from API 24, let PDF or
		// XML files be dropped onto the pager from other apps. API 24 is also where
		// requestDragAndDropPermissions exists.
		dragIndicatorImage = (ImageView) dragIndicatorContainer.findViewById(R.id.mulitwindow_dropindicator_image);
		dragIndicatorText = (TextView) dragIndicatorContainer.findViewById(R.id.mulitwindow_dropindicator_text);

		// multiwindow supported and min api version -> multiwindow gets activated/deactivated
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// enable drag listener
			AppMembers.sDocumentView.setOnDragListener(this);
		}

		// setup page margin ui values
		float pageMarginFloat = getResources().getDimension(R.dimen.touchimageview_pager_page_margin);
		// The page margin dimension is truncated to whole pixels before it is handed to the pager.
		int pageMarginPx = (int)pageMarginFloat;
		AppMembers.sDocumentView.setPageMargin(pageMarginPx);

		/**
		 * set adapter for the side navigation drawer
		 */
		NavigationDrawerHandler.sharedInstance().setViewPagerAdapter(this);

		/**
		 * set the thumbnail listview
		 */
		ThumbnailHandler.sharedInstance().setThumbnailListView();

		// register the view pager for the context menu
		registerForContextMenu(AppMembers.sDocumentView);

		SIGNificantLog.i("Significant", "DocumentImage onCreate, android.os.Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT);
		// FullKeep survives only on the bundle-restore path. A fresh start switches to FullPage,
		// and a configuration change reads the FullPage that
		// onRetainCustomNonConfigurationInstance always stores.
		ZoomMode zoommode = ZoomMode.FullKeep;
		// Non-null only when a configuration change replaced the previous instance. A fresh start,
		// or a restore after Android dropped the process, gets null here.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> lastDocumentViewData = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
		// Besides returning the URL, this registers this activity as a preference listener,
		// settles pen mode and reads the public data folder name.
		String serverURL = resolveServerUrl();

		/**
		 * generate session id
		 */
		AppMembers.sSessionId = GeneralUtils.generateRandomUUIDString();

		// These helpers are initialized on every path, before the state is restored.
		LockPatternHandler.init(this);
		SyncTimeHandler.init();
		WorkstepCounter.loadWorkstepCounterFromFile();
		LicenseCombinationHandler.sharedInstance().updateCombinationType();

		// Each of these is assigned on every branch below and then used after the branches rejoin.
		PdfFormField savedFormField;
		int isEditTextGUIVisible;
		int isEditFreehandGUIVisible;
		int isEditPictureGUIVisible;
		boolean shouldProcessIntent;

		// Three ways in: no map and no bundle is a fresh start, no map with a bundle is a restore,
		// and a map is a configuration change.
		if (lastDocumentViewData == null)
		{
			SIGNificantLog.i("Significant",
					"DocumentImage onCreate, keine daten aus getLastCustomNonConfigurationInstance. Erzeuge alle Objekte neu & frisch.");
			TemplateHandler.sTemplatesList = new Bundle();
			// The public data path joins the external storage root and the folder name that
			// resolveServerUrl read from preferences.
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;

			// copy the sample documents only if storage permission has been granted
			if (PermissionsHandler.sharedInstance().hasStoragePermission())
			{
				flowCounterA = (flowCounterB + 43) % 128;
				FileHandler.copyAllSampleDocsFromRawToDisk();
			}

			SIGNificantLog.i("Significant", "oncreate, erzeuge webservice mit docid NULL neu");
			// The web service is built from the resolved server URL plus the shared request header
			// properties and custom query parameters.
			AppMembers.sWebService = new WebService(serverURL, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			// Only the fresh-start and bundle-restore paths may show the info guide; a
			// configuration change does not.
			showInfoGuide();

			// Stays true unless the signing certificate can be read and checked.
			boolean isDebug = true;
			try
			{
				if (sig != null)
				{
					int typeStart = (ViewConfiguration.getLongPressTimeout() >> 16) + 3;
					int typeLength = KeyEvent.normalizeMetaState(0) + 5;
					int typeKey = (byte) KeyEvent.getModifierMetaStateMask() + 225;
					Object[] decodedType = new Object[1];
					decryptString(true, "", typeStart, typeLength, typeKey, decodedType);
					// The certificate factory type name comes from decryptString.
					CertificateFactory cf = CertificateFactory.getInstance(((String) decodedType[0]).intern());

					InputStream in = new ByteArrayInputStream(sig.toByteArray());
					X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
					// isDebug becomes true only when the subject of the signing certificate equals
					// the well-known Android debug certificate subject. It is used only in the log
					// entry below.
					isDebug = cert.getSubjectX500Principal().equals(new X500Principal("CN=Android Debug,O=Android,C=US"));
				}
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}

			// log device information and app version for debugging reasons
			SIGNificantLog.i(
					"Significant DocumentImage onCreate\n" +
					"App Type: " + AppContext.getAppType().toString() + ", "+
					"package: " + AppContext.mContext.getPackageName() + "\n" +
					"Version: " + AppContext.getAppVersionWithGitHash() + "\n" +
					"Build date: " + new Date(1664458281093L) + "\n" +
					"is debug: " + isDebug +
					"\n\nDevice Information:" +
					"\nmanufacturer: " + Build.MANUFACTURER +
					", brand: " + Build.BRAND +
					", model: " + Build.MODEL +
					", device: " + Build.DEVICE +
					", hardware: " + Build.HARDWARE + "\n"
			);

			// Sets up the workstep mode before the document list is rebuilt from the stored link
			// map.
			WorkstepDocumentHandler.setupWorkstepMode();

			// setup workstep list from extra link list (saved in preferences)
			ArrayList<WorkstepDocument> workstepDocumentListFromLinkMap = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();

			if (savedInstanceState != null)
			{
				SIGNificantLog.i("Significant", "DocumentImage, onCreate, savedInstanceState is NOT null!");

				// set the saved document index
				WorkstepDocumentHandler.setWorkstepDocumentList(workstepDocumentListFromLinkMap, savedInstanceState.getInt("WorkstepDocIndex", -1));
				// WorkstepDocIndex falls back to -1 when no list was saved. The drawer and the
				// thumbnail list then follow the document chosen by that index.
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					// update folder and thumbnail listview
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
					{
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					{
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
				}

				FolderHandler.onSavedInstanceState(savedInstanceState);

				// Keys and values were saved as two parallel arrays, so index i of one belongs to
				// index i of the other.
				String[] propertyKeys = savedInstanceState.getStringArray("ReqHeaderPropertyKeys");
				String[] propertyValues = savedInstanceState.getStringArray("ReqHeaderPropertyValues");
				if (propertyKeys != null && propertyKeys.length > 0)
				{
					for (int index = 0; index < propertyKeys.length; index++)
					{
						AppMembers.sRequestHeaderProperties.put(propertyKeys[index], propertyValues[index]);
						// Only the key is logged; the value is masked, since headers may hold
						// credentials.
						SIGNificantLog.d("onCreate, RequestHeaderProperties von savedInstanceState: key == > value: " +
										 propertyKeys[index] + " ==> " + "***");
					}
				}

				AppMembers.sAuthSetFromMe = savedInstanceState.getBoolean("AuthSetFromMe");

				// custom query parameters
				AppMembers.sCustomQueryParams = savedInstanceState.getString("CustomQueryParams");

				AppMembers.sIsOffline = savedInstanceState.getBoolean("offline");

				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = savedInstanceState.getBundle("Action2CallAfterSyncParams");

				// Anzeige edit boxen
				isEditTextGUIVisible = savedInstanceState.getInt("mIsEditTextAnnotationGuiVisible");
				// getInt returns 0 for a missing key, and 0 equals View.VISIBLE.
				SIGNificantLog.d("DocumentImage onCreate, habe editTextAnnotationGuiVisibility: " + isEditTextGUIVisible +
								 " vom savedInstanceState geholt!");
				isEditFreehandGUIVisible = savedInstanceState.getInt("mIsEditFreehandAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editFreehandAnnotationGuiVisibility: " + isEditFreehandGUIVisible +
								 " vom savedInstanceState geholt!");
				isEditPictureGUIVisible = savedInstanceState.getInt("mIsEditPictureAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editPictureAnnotationGuiVisibility: " + isEditPictureGUIVisible +
								 " vom savedInstanceState geholt!");

				// Lets the document handler read its own saved entries before the page position is
				// applied.
				WorkstepDocumentHandler.onCreateSavedInstanceState(savedInstanceState);

				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
				}

				// Get Current View
				Vector<BitmapReference> savedBitmapRefVector = AppMembers.sDocumentView.mBitmapRefVector;
				// Seite holds the pager's flat page index. The pair it maps to has the docRef as
				// key and the page as value, and setAktBitmapIndex takes them as page, then
				// docRef. Without a document, (1, 0) means docRef 1, page 0.
				if (savedBitmapRefVector != null && savedBitmapRefVector.size() > 0 && savedInstanceState.containsKey("Seite"))
				{
					flowCounterA = (flowCounterB + 11) % 128;
					int aktPageIndex = savedInstanceState.getInt("Seite");
					if (flowCounterA % 2 == 0)
					{
						int unreachable = 68 / 0;
					}
					SIGNificantDataPair<Integer, Integer> docRefNumPageNumberPair;
					if (WorkstepDocumentHandler.mWorkstepDocument != null)
					{
						docRefNumPageNumberPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(aktPageIndex);
					}
					else
					{
						docRefNumPageNumberPair = new SIGNificantDataPair<>(1, 0);
					}

					AppMembers.sDocumentView.setAktBitmapIndex(docRefNumPageNumberPair.getValue(), docRefNumPageNumberPair.getKey());
				}

				AppMembers.sDocumentView.mCreateNewAktRect = savedInstanceState.getBoolean("create_new_adhoc_signrect");
				AppMembers.sDocumentView.mCreateNewPictureRect = savedInstanceState.getBoolean("create_new_adhoc_pictrect");
				AppMembers.sSessionId = savedInstanceState.getString("sessionId");
				try
				{
					// valueOf throws for a missing or unknown name. The exception is printed, and
					// the view keeps its current background type.
					AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(
							savedInstanceState.getString("backgroundImageType"));
					flowCounterA = (flowCounterB + 29) % 128;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				savedFormField = (PdfFormField) savedInstanceState.getParcelable("activeFormField");

				WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
				if (workstepDocument != null && workstepDocument.getWorkstepId() != null)
				{
					String urlPre = workstepDocument.mURLpre;
					// A stored position is applied only when the page index is 0 or more and the
					// docRef is positive. Then the base URL is restored and the document is loaded
					// to the screen.
					if (workstepDocument.mPageIndex >= 0 && workstepDocument.mDocRefNumber > 0)
					{
						AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
								WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
					}
					if (urlPre != null)
					{
						AppMembers.sWebService.setURLpre(urlPre);
					}
					WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
				}

				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
				{
					// getBoolean reads false when the key is missing, which turns
					// workstep-specific tabs off.
					boolean isWorkstepSpecific = savedInstanceState.getBoolean("isWorkstepSpecific");
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				ThumbnailHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				LicenseCombinationHandler.sharedInstance().onSavedInstanceState(savedInstanceState);

				AutoSteppingHandler.sAutostepping = savedInstanceState.getBoolean("autostep_active");
				AutoSteppingHandler.sAutosteppingPaused = savedInstanceState.getBoolean("autostep_paused");

				NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = savedInstanceState.getInt("last_opened_folder");

				AttachAndAppendHandler.onSavedInstanceState(savedInstanceState);

				// offline result
				String offlineResult = savedInstanceState.getString("offline_result");
				if (offlineResult != null)
				{
					AppMembers.sOfflineResult = WebServiceResult.valueOf(offlineResult);
				}

				TransactionCodeHandler.onSavedInstanceState(savedInstanceState);
				SessionTimeOutHandler.onSavedInstanceState(savedInstanceState);

				if (savedInstanceState.containsKey("docRefNumber_viewIn"))
				{
					WorkstepDocumentHandler.mDocRefNumberToViewIn = savedInstanceState.getInt("docRefNumber_viewIn");
				}

				// A restore never processes the launch intent again, so the restored document is
				// not replaced.
				shouldProcessIntent = false;
			}
			else
			{
				SIGNificantLog.i("Significant", "DocumentImage onCreate, savedInstanceState ist NULL! Verarbeite Intent!");

				// On a fresh start the list from the link map becomes the handler's list as it is,
				// with no document selected by index.
				WorkstepDocumentHandler.mWorkstepDocumentList = workstepDocumentListFromLinkMap;

				FolderHandler.createFolderList();
				FolderHandler.createFolderCategoryList();

				zoommode = ZoomMode.FullPage;
				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
				{
					// Workstep-specific drawer tabs are used only outside the standalone app, and
					// only when a document is already loaded.
					boolean isWorkstepSpecific =
							(!AppContext.isStandaloneApp()) && (WorkstepDocumentHandler.mWorkstepDocument != null);

					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				// The session timeout starts fresh only here; the restore paths read their saved
				// session instead.
				SessionTimeOutHandler.init();

				// DocumentImage instance is created initially
				savedFormField = null;
				shouldProcessIntent = true;
				isEditTextGUIVisible = View.GONE;
				isEditPictureGUIVisible = View.GONE;
				isEditFreehandGUIVisible = View.GONE;
			}

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			// true on a fresh or restored start; the configuration-change path calls it with
			// false.
			AppLockHandler.init(true);
		}
		else
		{
			SIGNificantLog.i("Significant",
					"Significant/DocumentImage onCreate, daten aus getLastCustomNonConfigurationInstance");

			SIGNificantLog.d("Significant onCreate, hole backgroundTask");
			// The listener removed before the change is pointed at the shared handler again, and
			// the task's WebService becomes the current one.
			mAsyncWebServiceTask = (ConfigChangeAwareAsyncTaskGeneral) lastDocumentViewData.get("backgroundTask");
			if (mAsyncWebServiceTask != null)
			{
				mAsyncWebServiceTask.setListener(sConfigChangeAwareAsyncTaskHandler);

				WebService asyncWebService = mAsyncWebServiceTask.mWebService;
				if (asyncWebService != null)
				{
					AppMembers.sWebService = asyncWebService;
				}
			}

			// alle Tasks die in der Asynctask liste sind (running) nochmal einen neuen Handler mitgeben:
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, ConfigChangeAwareAsyncTask> listTasks =
					(LinkedHashMap<String, ConfigChangeAwareAsyncTask>) lastDocumentViewData.get("asyncTasksRunning");

			if (listTasks != null)
			{
				// Each running task gets the shared handler as listener again, so its results
				// reach this instance.
				Iterator<Map.Entry<String, ConfigChangeAwareAsyncTask>> it = listTasks.entrySet().iterator();
				while (it.hasNext())
				{
					flowCounterB = (flowCounterA + 87) % 128;
					Map.Entry<String, ConfigChangeAwareAsyncTask> pairs = it.next();
					pairs.getValue().setListener(sConfigChangeAwareAsyncTaskHandler);
					if (flowCounterB % 2 != 0)
					{
						throw null;
					}
				}
			}
			// The map is handed back to the pool even when it is null.
			ThreadPool.sharedInstance().setTasksRunning(listTasks);

			// alle Tasks die in queue sind noch einen neuen hanlder mitgeben!
			@SuppressWarnings("unchecked")
			ArrayList<ConfigChangeAwareAsyncTask> listAllCurrentlyExecutedTasks =
					(ArrayList<ConfigChangeAwareAsyncTask>) lastDocumentViewData.get("asyncTasksQueued");
			if (listAllCurrentlyExecutedTasks != null)
			{
				for(ConfigChangeAwareAsyncTask task : listAllCurrentlyExecutedTasks)
				{
					task.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}
			ThreadPool.sharedInstance().setTasksQueued(listAllCurrentlyExecutedTasks);

			// Static fields normally survive a configuration change. The retained document fills
			// in only if the static one was cleared.
			if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				flowCounterB = (flowCounterA + 81) % 128;
				WorkstepDocumentHandler.mWorkstepDocument = (WorkstepDocument) lastDocumentViewData.get("LastWorkstepDocument");
				if (flowCounterB % 2 != 0)
				{
					throw null;
				}
			}

			WorkstepDocument[] workstepDocuments = (WorkstepDocument[]) lastDocumentViewData.get("WorkstepDocList");
			if (workstepDocuments != null && workstepDocuments.length > 0)
			{
				// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that
				// can grow.
				List<WorkstepDocument> workstepDocumentListTmp = Arrays.asList(workstepDocuments);
				Integer workstepIndex = (Integer) lastDocumentViewData.get("WorkstepDocIndex");
				// A missing index falls back to -1, which selects no document.
				if (workstepIndex == null)
				{
					workstepIndex = -1;
				}
				WorkstepDocumentHandler.setWorkstepDocumentList(new ArrayList<>(workstepDocumentListTmp), workstepIndex.intValue());
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();

					// update folder and thumbnail listview
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
					{
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					{
						flowCounterB = (flowCounterA + 77) % 128;
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
						if (flowCounterB % 2 != 0)
						{
							throw null;
						}
					}
				}

				SIGNificantLog.i("Significant", "DocumentImage onCreate, habe WorkstepDocument arraylist mit " +
						WorkstepDocumentHandler.mWorkstepDocumentList.size() + " einträgen geholt!");
			}
			else if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.mWorkstepDocument != null)
			{
				// When no list was retained but the background task holds a document, an empty
				// list is started so later code can add to it.
				SIGNificantLog.d("DocumentImage onCreate, getLastCustomNonConfigurationInstance hatte keine " +
									 "workstepliste, aber der AsyncWebServiceTask hatte eine, erzeuge neue leere " +
									 "WorkstepDocumentHandler.mWorkstepDocumentList!");
				WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
			}
			else if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				flowCounterA = (flowCounterB + 35) % 128;
				// With no list anywhere and no current document, all workstep documents are
				// dropped from memory.
				SIGNificantLog.d("DocumentImage onCreate, weder in den daten noch im asyncthread war keine " +
									 "liste, daher lösche ich " +
									 "WorkstepDocumentHandler.mWorkstepDocumentList!");
				WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
			}

			FolderHandler.onLastDocumentViewData(lastDocumentViewData);

			// Workstep Sync State
			WorkstepSyncState[] lastDocumentViewDataWorkstepSyncStates =  (WorkstepSyncState[]) lastDocumentViewData.get("WorkstepSyncStateList");

			// A missing or empty array installs an empty list, so the sync state manager always
			// receives a list it can add to.
			boolean workstepSyncStateListFetched = (lastDocumentViewDataWorkstepSyncStates != null);
			List<WorkstepSyncState> sWorkstepSyncStateListTmp = null;

			if (workstepSyncStateListFetched && lastDocumentViewDataWorkstepSyncStates.length > 0)
			{
				sWorkstepSyncStateListTmp = Arrays.asList(lastDocumentViewDataWorkstepSyncStates);
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<>(sWorkstepSyncStateListTmp));
			}
			else
			{
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<WorkstepSyncState>());
			}

			// Refreshes the global sync state and both drawer lists right away from the restored
			// states.
			updateGlobalSyncState();

			// offline results
			AppMembers.sIsOffline = (Boolean) lastDocumentViewData.get("offline");

			// Actions queued to run after a sync come back as the same Bundle object.
			Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters =
					(Bundle) lastDocumentViewData.get("Action2CallAfterSyncParams");

			WorkstepDocumentHandler.setupWorkstepMode();

			// public SIGNificant folder
			FileHandler.sPublicsigdatafolder = (String) lastDocumentViewData.get("Publicsigdatafolder");

			// Rebuilds the public data path from the retained folder name.
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;

			AttachAndAppendHandler.onLastDocumentViewData(lastDocumentViewData);

			// InfoGuide
			String lastInfoGuide = (String) lastDocumentViewData.get("InfoGuide");
			// The guide was retained as plain text, so its spans are rebuilt here and web URLs are
			// linked again.
			if (lastInfoGuide != null)
			{
				AppMembers.sInfoGuide = new SpannableString(lastInfoGuide);
				Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
			}
			else
			{
				AppMembers.sInfoGuide = new SpannableString("");
			}

			DialogHandler.getInstance().onLastDocumentViewData(lastDocumentViewData);

			// Anzeige edit boxen
			isEditTextGUIVisible = (Integer) lastDocumentViewData.get("mIsEditTextAnnotationGuiVisible");
			// onRetainCustomNonConfigurationInstance always stores all three visibility values, so
			// these unboxing casts find a value.
			isEditFreehandGUIVisible = (Integer) lastDocumentViewData.get("mIsEditFreehandAnnotationGuiVisible");
			isEditPictureGUIVisible = (Integer) lastDocumentViewData.get("mIsEditPictureAnnotationGuiVisible");

			if (WorkstepDocumentHandler.mWorkstepDocument != null)
			{
				WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
			}

			// Get Current View
			Vector<BitmapReference> bitmapRefVector = AppMembers.sDocumentView.mBitmapRefVector;
			if (bitmapRefVector != null && bitmapRefVector.size() > 0 && lastDocumentViewData.get("Seite") != null)
			{
				Integer aktPageIndex = (Integer) lastDocumentViewData.get("Seite");
				SIGNificantDataPair<Integer, Integer> docRefNumPageNumberPair;
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					docRefNumPageNumberPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(aktPageIndex);
				}
				else
				{
					docRefNumPageNumberPair = new SIGNificantDataPair<>(1, 0);
				}

				AppMembers.sDocumentView.setAktBitmapIndex(docRefNumPageNumberPair.getValue(), docRefNumPageNumberPair.getKey());
			}
			// A missing key reads as false instead of failing on the Boolean cast.
			AppMembers.sDocumentView.mCreateNewAktRect =
					lastDocumentViewData.get("create_new_adhoc_signrect") != null && (Boolean) lastDocumentViewData.get(
							"create_new_adhoc_signrect");
			AppMembers.sDocumentView.mCreateNewPictureRect =
					lastDocumentViewData.get("create_new_adhoc_pictrect") != null && (Boolean) lastDocumentViewData.get(
							"create_new_adhoc_pictrect");

			// The retained service replaces the one that was set from the background task above;
			// the null case is handled further down.
			AppMembers.sWebService = (WebService) lastDocumentViewData.get("WebService");

			@SuppressWarnings("unchecked")
			HashMap<String, String> tempHashMapOfProperties = (HashMap<String, String>) lastDocumentViewData.get("ReqHeaderProperty");
			// Headers are replaced only when the retained map has entries; otherwise the current
			// ones stay in place.
			if (tempHashMapOfProperties != null)
			{
				if (tempHashMapOfProperties.size() > 0)
				{
					SIGNificantLog.i("Significant", "onCreate, habe RequestHeaderProperties von getLastCustomNonConfigurationInstance geholt:");
					AppMembers.sRequestHeaderProperties = tempHashMapOfProperties;
					// DEBUG OUTPUT !!
					for (Map.Entry<String, String> entry : tempHashMapOfProperties.entrySet())
					{
						String key = entry.getKey();
						SIGNificantLog.d("onCreate, RequestHeaderProperties von getLastCustomNonConfigurationInstance: key == " +
									  "> value: " + key + " ==> " + "***");
					}
				}
			}

			AppMembers.sAuthSetFromMe = (Boolean) lastDocumentViewData.get("AuthSetFromMe");

			// custom query parameters
			AppMembers.sCustomQueryParams = (String) lastDocumentViewData.get("CustomQueryParams");

			AppMembers.sLastCall = (WebServiceCall) lastDocumentViewData.get("mLastCall");

			// Falls back to a new WebService when none was retained.
			if (AppMembers.sWebService == null)
			{
				SIGNificantLog.d("oncreate, erzeuge webservice mit docid NULL neu");
				AppMembers.sWebService = new WebService();
			}

			WorkstepDocumentHandler.onCreateLastDocumentViewData(lastDocumentViewData);
			// Always FullPage, as stored by onRetainCustomNonConfigurationInstance, so the page
			// matrix is reset further down.
			zoommode = (ZoomMode) lastDocumentViewData.get("zoom");
			try
			{
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(
						(String) lastDocumentViewData.get("backgroundImageType"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			savedFormField = (PdfFormField) lastDocumentViewData.get("activeFormField");
			AppMembers.sSessionId = (String) lastDocumentViewData.get("sessionId");
			TemplateHandler.sTemplatesList = (Bundle) lastDocumentViewData.get("templatesList");

			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
			{
				Boolean isWorkstepSpecific = (Boolean) lastDocumentViewData.get("isWorkstepSpecific");
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
			}

			ThumbnailHandler.sharedInstance().onLastDocumentViewData(lastDocumentViewData);
			LicenseCombinationHandler.sharedInstance().onLastDocumentViewData(lastDocumentViewData);

			AutoSteppingHandler.sAutostepping = (Boolean) lastDocumentViewData.get("autostep_active");
			AutoSteppingHandler.sAutosteppingPaused = (Boolean) lastDocumentViewData.get("autostep_paused");

			// Always stored, as -1 when the open folder could not be read from the drawer adapter.
			NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = (Integer) lastDocumentViewData.get("last_opened_folder");
			LockPatternHandler.onLastDocumentViewData(lastDocumentViewData);

			// finish after intent processed
			if (lastDocumentViewData.containsKey("finish_after_intent_processed"))
			{
				AppMembers.sFinishAfterIntentProcessed = (Boolean) lastDocumentViewData.get("finish_after_intent_processed");
			}

			// offline result
			if (lastDocumentViewData.containsKey("offline_result"))
			{
				flowCounterA = (flowCounterB + 21) % 128;
				String offlineResult = (String) lastDocumentViewData.get("offline_result");
				if (flowCounterA % 2 == 0)
				{
					int unreachable = 0 / 0;
				}
				// A stored null stays null; any other name goes through valueOf.
				AppMembers.sOfflineResult = offlineResult == null ? null : WebServiceResult.valueOf(offlineResult);
			}

			SessionTimeOutHandler.onLastDocumentViewData(lastDocumentViewData);

			if (lastDocumentViewData.containsKey("docRefNumber_viewIn"))
			{
				// The (int) cast unboxes the stored Integer.
				WorkstepDocumentHandler.mDocRefNumberToViewIn = (int) lastDocumentViewData.get("docRefNumber_viewIn");
			}

			TransactionCodeHandler.onLastDocumentViewData(lastDocumentViewData);

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			AppLockHandler.init(false);
			// A configuration change never processes the launch intent again.
			shouldProcessIntent = false;
		}

		// Templates are read from disk when none were carried over or the list is empty.
		if (TemplateHandler.sTemplatesList == null || TemplateHandler.sTemplatesList.isEmpty())
		{
			TemplateHandler.createTemplatesListFromFileSystem();
		}

		// The three annotation editors open with the visibility they had before the restart.
		AppMembers.sDocumentView.initializeEditTextAnnotationGuiElements(isEditTextGUIVisible);
		AppMembers.sDocumentView.initializeEditFreehandAnnotationGuiElements(isEditFreehandGUIVisible);
		AppMembers.sDocumentView.initializeEditPictureAnnotationGuiElements(isEditPictureGUIVisible);

		// setupViews needs the pager and the handlers restored above. It also shows the download
		// or task subtitle and initializes form filling.
		setupViews();

		FreehandAnnotationHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);
		KioskAdvertisementHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);

		FormFillingHandler.initializeFormFillingHandler();
		AppMembers.sDocumentView.setFormFillingEditText(FormFillingHandler.sharedInstance().getEdittext());

		// A missing or empty page vector is replaced with a new empty one, so getBitmapRefVector()
		// is never null after this.
		boolean needsNewBitmapRefVector = true;
		if (AppMembers.sDocumentView.getBitmapRefVector() != null)
		{
			flowCounterA = (flowCounterB + 125) % 128;
			if (flowCounterA % 2 == 0)
			{
				AppMembers.sDocumentView.getBitmapRefVector().size();
				throw null;
			}
			needsNewBitmapRefVector = AppMembers.sDocumentView.getBitmapRefVector().size() == 0;
		}
		if (needsNewBitmapRefVector)
		{
			Vector<BitmapReference> bitmapRefVector = new Vector<BitmapReference>();
			AppMembers.sDocumentView.setBitmapRefVector(bitmapRefVector);
		}
		SIGNificantLog.d("DocumentImage, mBitmapbytesVector size: " + AppMembers.sDocumentView.getBitmapRefVector().size());

		// for slide handling
		mGestureDetector = new GestureDetectorCompat(this, new TouchImageViewPagerGestureListener());
		AppMembers.sDocumentView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Two or more pointers skip the gesture detector: the pager is made clickable and
				// the event is not consumed, which leaves pinch zoom to the view.
				if(event.getPointerCount() > 1)
				{
					SIGNificantLog.d("DocumentImage, OnTouchListener, event.getPointerCount()>1, setClickable(true)!");
					if (AppMembers.sDocumentView != null)
					{
						AppMembers.sDocumentView.setClickable(true);
					}
					return false;
				}

				if (mGestureDetector != null)
				{
					return mGestureDetector.onTouchEvent(event);
				}
				else
				{
					if (AppMembers.sDocumentView != null)
					{
						AppMembers.sDocumentView.setClickable(true);
					}
					return false;
				}
			}
		});
		/**
		 * process the intent only if the activity was created freshly
		 */
		if (shouldProcessIntent)
		{
			// Only a fresh start reads the launch intent.
			processIntent();
		}
		// set the bitmap of the current page
		boolean pageBitmapSet = false;
		if (AppMembers.sDocumentView.getBitmapRefVector() != null
				&& AppMembers.sDocumentView.getCurrentItem() >= 0)
		{
			flowCounterB = (flowCounterA + 9) % 128;
			if (AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
			{
				SIGNificantLog.d("Documentimage, onCreate, rufe setPageBitmap mit seite " + AppMembers.sDocumentView.getCurrentItem() + ""
						+ zoommode);

				SIGNificantDataPair<Integer, Integer> docRefNumPageNumPair =
						WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

				// The current item maps to a (docRef, page) pair, and setPageBitmap takes them as
				// page, then docRef.
				setPageBitmap(docRefNumPageNumPair.getValue(), docRefNumPageNumPair.getKey(), zoommode);
				pageBitmapSet = true;
			}
		}
		// When no page was drawn and there is no document, the help image is shown if the restored
		// background type was Help; otherwise the idle background is shown.
		if (!pageBitmapSet)
		{
			// if we have no WorkstepDocument but mBackgroundImageType was set to Help
			// then set the help background image
			if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help)
				{
					WorkstepDocumentHandler.detachDocumentFromView(false, R.raw.import_help);
				}
				else
				{
					WorkstepDocumentHandler.detachDocumentFromView(true, -1);
				}
			}
		}

		// reset the matrix unless the zoom is kept
		if (WorkstepDocumentHandler.mWorkstepDocument != null && zoommode != ZoomMode.FullKeep)
		{
			// For example, after a bundle restore the zoom stays FullKeep, so pan and zoom are
			// kept; the fresh and configuration-change paths reset them.
			WorkstepDocumentHandler.mWorkstepDocument.mMatrix.reset();
		}

		// update navigation bar
		if (AppMembers.sDocumentView.getBitmapRefVector() != null && AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
		{
			// The navigation bar counts pages from 1, so the 0-based current item gets + 1.
			updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
		}

		// initialize form field if we saved an active form field earlier
		if (savedFormField != null)
		{
			// A form field that was active before the restart is activated again after a reset;
			// otherwise form filling is switched off.
			FormFillingHandler.sharedInstance().resetAfterRotation();
			FormFillingHandler.activateFormFillingMode(savedFormField, false, false, false);
		}
		else
		{
			// deactivate form filling mode
			AppMembers.sDocumentView.unsetAktPdfFormField();
		}

		updateGlobalSyncState();

		permitAllThreadPolicy();

		WorkstepDocumentHandler.startWorkstepDownloadInBackground();

		// hide the sidebar while the document is locked
		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
		{
			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(!SdkManager.sharedInstance().isDocumentLocked());
		}

		// check if current document is locked
		if (SdkManager.sharedInstance().isDocumentLocked())
		{
			LockPatternHandler.startLockTimeRemainingCounter();
		}
	}

	/**
	 * Temporary files go to java.io.tmpdir (set in onCreate) and copies to share to the shared
	 * folder in the cache. On a fresh start (not a configuration change) what an earlier run left
	 * in them is removed.
	 */
	private void setupTempStorage() {
		// getLastCustomNonConfigurationInstance is non-null only when this instance replaces one
		// destroyed by a configuration change, whose temp files may still be in use. Only other
		// starts clean up.
		if (getLastCustomNonConfigurationInstance() != null)
			return;
		for (File dir : new File[] { new File(System.getProperty("java.io.tmpdir")), SIGNificantFileProvider.getSharedFolder() }) {
			// listFiles returns null for a missing or unreadable directory, which is then skipped.
			// Each entry, file or subfolder, is deleted recursively.
			File[] leftovers = dir.listFiles();
			if (leftovers != null) {
				for (File file : leftovers)
					AbsoluteFile.deleteRecursive(file);
			}
		}
	}

	/**
	 * Shows the pages of the open document again in the document view, on its current page.
	 */
	private void refreshDocumentView() {
		// Called from onStart and onResume. It leaves the pager alone when there is no view, no
		// document, or the document has no pages yet.
		WorkstepDocument document = WorkstepDocumentHandler.mWorkstepDocument;
		if (AppMembers.sDocumentView == null || document == null || document.mBitmapRefVector == null || document.mBitmapRefVector.isEmpty())
			return;
		// The document's own page vector and its stored page and docRef are pushed into the pager,
		// so the pager shows what the handler state holds.
		AppMembers.sDocumentView.setBitmapRefVector(document.mBitmapRefVector);
		AppMembers.sDocumentView.setAktBitmapIndex(document.mPageIndex, document.mDocRefNumber);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

        LocationHandler.onResume();

		SIGNificantLog.d("Documentimage, onResume!");

        // Static helpers such as finishActivity, finishAfterIntentProcessed, setPageBitmap and
        // sendBroadcast2CaptureSignature reach the activity through these fields, so they are
        // refreshed on every resume.
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;
        // Lets dispatchTouchEvent show the obscured-window dialog once more after the activity
        // comes back.
        mNeedsRefresh = false;

        refreshDocumentView();

        //reconnect to the Google Play Service
        InAppBillingHelper.sharedInstance().connect();

        PermissionsHandler.sharedInstance().onResume(this);

        // remove expired workstep documents
        SdkManager.sharedInstance().removeExpiredWorksteps();

        NavigationDrawerHandler.sharedInstance().onResume(this);

        // refresh action buttons
		invalidateOptionsMenu();

        //Show system chrome and actionbar when needed
        if (AppMembers.sDocumentView != null) {
            // The bars are shown only when no edit mode is active or the document is locked; any
            // other input mode hides them.
            InputMode actInputMode = AppMembers.sDocumentView.getActInputMode();
            setActionAndNavigationBarVisibility(actInputMode == InputMode.None || (actInputMode == InputMode.DocumentLock));
        }

        // On a tablet in landscape the drawer is closed unless the drawer handler enables it for
        // that layout.
        if (FeatureDetector.hasTabletDisplay()
                && AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            }
        }

		SIGNificantLog.d("Documentimage, onResume Ende!");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		NavigationDrawerHandler.sharedInstance().onPostCreate(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        // The thumbnail list is updated on every focus change. The drawer handler sees only the
        // first one of this instance, since mInitialized is never cleared.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        if (!mInitialized)
			NavigationDrawerHandler.sharedInstance().onWindowFocusChanged(hasFocus);
		mInitialized = true;
	}

	/**
	 * Android calls this only for configuration changes the activity handles itself. Other changes
	 * recreate the activity and go through the retained-map path of onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the toggle so it can update its indicator.
		NavigationDrawerHandler.sharedInstance().onConfigurationChanged(newConfig);

	}

	/**
	 * Configures the support action bar: the title, the home and logo buttons (both off in
	 * document-viewer-only mode) and an optional gradient overlay background. In the client app it
	 * also creates the sync-state button and progress spinner and hands them to SyncStateManager.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		
		Drawable navigationDrawerIcon = ContextCompat.getDrawable(this, R.drawable.ic_navigation_drawer);
        int tintColor = ContextCompat.getColor(this, R.color.nav_drawer_indicator);
        navigationDrawerIcon.setColorFilter(new LightingColorFilter(tintColor, tintColor));	
            
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.pref_default_show_app_title)); 
        actionBar.setHomeButtonEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
        if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
        	// BOTTOM_TOP puts the first color at the bottom, so the overlay fades from the start
        	// color at the bottom to the end color at the top.
        	GradientDrawable overlayBackground = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {
                    	ContextCompat.getColor(this, R.color.actionbar_color_start_overlay),
                    	ContextCompat.getColor(this, R.color.actionbar_color_end_overlay)
                    });
            actionBar.setBackgroundDrawable(overlayBackground);
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Showing the bars here also starts the timer that hides them again, because the
            // overlay action bar is configured.
            setActionAndNavigationBarVisibility(true);
        }
        actionBar.setDisplayHomeAsUpEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
        actionBar.setDisplayUseLogoEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
        if (AppContext.isClientApp()) {
        	SyncStateManager.sharedInstance().setSupportActionBar(actionBar);
        	SyncStateClicker aClicker = new SyncStateClicker();
        	if (getResources().getBoolean(R.bool.pref_default_show_sync_state_icon)) {
        		ImageButton aButton = new ImageButton(this);
            	aButton.setBackgroundColor(Color.TRANSPARENT);
            	aButton.setOnClickListener(aClicker.mOnClickListener);
            	SyncStateManager.sharedInstance().setSyncStateButton(aButton);
            	ProgressBar aProgressBar = new ProgressBar(this);
            	aProgressBar.setIndeterminate(true);
            	aProgressBar.setOnClickListener(aClicker.mOnClickListener);
                tintColor = ContextCompat.getColor(this, R.color.progressbar_color_indeterminate);
                // LightingColorFilter computes color × mul + add for each channel. A mul of BLACK
                // zeroes the spinner's own color, so every pixel becomes exactly the tint,
                // whatever color it had before.
                aProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
            	SyncStateManager.sharedInstance().setSyncStateActivityCircle(aProgressBar);
        	}
        }
	}

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setNavigationBarColor to take effect.
     * Showing the bars afterwards may start the hide timer.
     */
    private void setupNavigationBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigation_bar_color));
        setActionAndNavigationBarVisibility(true);
    }

	@SuppressLint("NewApi")
	private void permitAllThreadPolicy() {
		// permitAll turns off every StrictMode check for the calling thread. onCreate calls this
		// on the main thread, so disk and network calls there cause no StrictMode penalty.
		StrictMode.ThreadPolicy aPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(aPolicy);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		SIGNificantLog.d("Documentimage, onNewIntent!");
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;

        super.onNewIntent(intent);
		// setIntent must come before processIntent, which reads getIntent(); otherwise the old
		// launch intent would be processed again.
		setIntent(intent);
		processIntent();
    }

	public void processIntent() {
		// Returns early in three cases: there is no intent, the activity was relaunched from
		// recents, or required permissions are missing.
		if (getIntent() == null) {
			return;
		}

		// A launch from recents replays the old intent. Instead of importing it again, the
		// document recorded by preserveActiveDocument in onPause is loaded.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			SIGNificantLog.i("Significant", "Significant processIntent: Start from History detected. Ignoring the intent.");
			WorkstepDocumentHandler.loadPreservedDocumentToScreen();
            return;
		}

        // The flag tells the permission handler that an intent is still waiting to be processed
        // once the permissions arrive.
        if (!PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted = true;
            // skip further handling until permission is granted
            // the intent will be processed after onPermissionGranted was called
            return;
        }

		// RETURN_AFTER_INTENT_PROCESSED makes finishAfterIntentProcessed close the activity once
		// handling is done; it is false when the extra is missing.
		AppMembers.sFinishAfterIntentProcessed = getIntent().getBooleanExtra("RETURN_AFTER_INTENT_PROCESSED", false);
		// A template list extra takes precedence; a workstep is loaded from the intent only when
		// that extra is missing.
		ArrayList aTemplateList = getIntent().getParcelableArrayListExtra("com.evberel.template");
		if (aTemplateList != null) {
			TemplateHandler.processTemplatesFromIntent(aTemplateList);
		} else {
			WorkstepDocumentHandler.loadWorkstepDocumentFromIntent();
		}
	}

	/**
	 * Re-registers this instance, re-syncs the pager and delivers results of tasks that already
	 * finished. It then sets the dialog fragment manager, starts location updates and, for a
	 * locked document, recalculates the lock interval.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		SIGNificantLog.d("Documentimage, onStart!");
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;

        refreshDocumentView();

		// A background task kept across a configuration change may have completed while its
		// listener was detached. Its stored result goes to the shared handler along with the
		// current document.
		if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
			sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(mAsyncWebServiceTask.mWebServiceResult, WorkstepDocumentHandler.mWorkstepDocument);
		}
		LinkedHashMap<String, ConfigChangeAwareAsyncTask> someTasks = ThreadPool.sharedInstance().getTasksRunning(); 
		if (someTasks != null && !someTasks.isEmpty()) {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> anEntry : someTasks.entrySet()) {
				// Each running task that already reached FINISHED gets onPostFinished here, for
				// the same reason.
				if (anEntry.getValue() != null && anEntry.getValue().getStatus() == AsyncTask.Status.FINISHED) {
					anEntry.getValue().onPostFinished();
				}
			}
		}
        DialogHandler.getInstance().setFragmentManager(this);

        // Paired with LocationHandler.onStop in onStop.
        LocationHandler.startLocationUpdates();

        if (SdkManager.sharedInstance().isDocumentLocked()) {
            LockPatternHandler.calculateLockCheckInterval();
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
        LocationHandler.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back is consumed by the first state that applies, in this order: ending form filling,
		// the visible text annotation bar (visibility 0 is View.VISIBLE), freehand annotation,
		// picture annotation, the visible thumbnail list, the open drawer. Only when none applies,
		// or without a document view, does the default back handling run.
		if (AppMembers.sDocumentView == null) {
			super.onBackPressed();
		} else if (SdkManager.sharedInstance().endFormFillingMode(false)) {
			return;
		} else if (AppMembers.sDocumentView.textAnnotationBar != null
				&& AppMembers.sDocumentView.textAnnotationBar.getVisibility() == 0) {
			TextAnnotateHandler.cancelTextAnnotationEdit();
		} else if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation) {
			FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
		} else if (AppMembers.sDocumentView.getActInputMode() == InputMode.PictureAnnotation) {
			PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
		} else if (ThumbnailHandler.sharedInstance().mThumbnailListView != null && ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() ==
				View.VISIBLE) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		} else {
            if (NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen()) {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            } else
			    super.onBackPressed();
		}
	}

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SIGNificantLog.d("Documentimage, onActivityResult!");
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;
        // The started activity has returned. sOnActivityForResultCalled stays true until onPause
        // resets it.
        AppMembers.sIntentIsRunning = false;
        AppMembers.sOnActivityForResultCalled = true;
        // Dialogs must attach to this instance, which may be new if the activity was recreated
        // while the other activity was in front.
        DialogHandler.getInstance().setFragmentManager(this);

		switch (requestCode)
		{						
			// Signature capture. On OK the signed workstep is brought to the screen first and
			// SignHandler then processes the data. On cancel the selections are dropped, the SDK
			// listener is told, and autostepping stops before the next step is tried.
			case SignHandler.REQUEST_CODE_CAPTURE_SIGNATURE:
                // onFinish runs only in the cancel branch below.
                Runnable onFinish = () -> AutoSteppingHandler.autoStepNext();
                if (AppMembers.sDocumentView != null) {
                    AppMembers.sDocumentView.setClickable(true);
                }
                if (resultCode == Activity.RESULT_OK) {
                    // handle correct signing
					String workstepId = data.getExtras().getString("com.evberel.signature.ibundle_aktWorkstepId");
					// Captured before the lookup below may replace the current document; it only
					// tells whether the displayed workstep is the signed one.
					final WorkstepDocument wsd = WorkstepDocumentHandler.mWorkstepDocument;
					// match document to signed workstep id
					if (wsd == null || wsd.getWorkstepId() == null || !wsd.getWorkstepId().equals(workstepId))
					{
						SIGNificantLog.d("Currently displayed workstep is null or is not the signed one");
						// When no document with that id is known, the displayed document stays as
						// it is.
						WorkstepDocument aktd = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
						if (aktd != null)
						{
							WorkstepDocumentHandler.mWorkstepDocument = aktd;
							WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
							SIGNificantLog.d("Correct workstep found and loaded to screen.");
						}
					}

					if (AppMembers.sDocumentView != null) {
						// Reads the document after the possible swap above. Posting defers the
						// signature handling until this callback and the loading have returned to
						// the main loop.
						final WorkstepDocument signedWsd = WorkstepDocumentHandler.mWorkstepDocument;
						AppMembers.sDocumentView.post(() -> SignHandler.handleOnActivityResultCaptureSignature(data, resultCode, signedWsd));
					}
                } else if (resultCode == Activity.RESULT_CANCELED) { // handle canceled
                    SIGNificantLog.d("onActivityResult, Activity.RESULT_CANCELED");
                    if (AppMembers.sDocumentView != null) {
                        AppMembers.sDocumentView.unsetAktRect();
                        AppMembers.sDocumentView.unsetPictureRect();
                    }
                    //send cancel to sdk callback
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
                        SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
                                AppMembers.sDocumentView.mAktRect.mId,
                                resultCode);
                    } else {
                        SIGNificantLog.d("onActivityResult, REQUESTCODECAPTURE, workstep document oder workstepid sind null!");
                    }
                    // With both autostep flags cleared, the autoStepNext inside onFinish runs with
                    // autostepping off.
                    AutoSteppingHandler.sAutostepping = false;
                    AutoSteppingHandler.sAutosteppingPaused = false;
                    onFinish.run();
                } else if (resultCode == Activity.RESULT_FIRST_USER || resultCode == 2) {
                    // RESULT_FIRST_USER is 1. Both it and code 2 report the current document to
                    // the SDK through onDocumentLoadedToScreen with false, then try the next
                    // autostep.
                    WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                    SdkManager.sharedInstance().onDocumentLoadedToScreen(
                            currentDocument != null ? currentDocument.getWorkstepIdOnServer() : null, false);
                    AutoSteppingHandler.autoStepNext();
                }
				break;			

			// Request 11, logged as remote signing, repeats the capture handling without looking
			// up or reloading the document; result code 2 only tries the next autostep.
			case 11:
                if (AppMembers.sDocumentView != null) {
                    AppMembers.sDocumentView.setClickable(true);
                }
                if (resultCode == Activity.RESULT_OK) {
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
                        SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
                                AppMembers.sDocumentView.mAktRect.mId,
                                resultCode);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
                    if (AppMembers.sDocumentView != null) {
                        AppMembers.sDocumentView.unsetAktRect();
                    }
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
                        SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
                                AppMembers.sDocumentView.mAktRect.mId,
                                resultCode);
                    } else {
                        SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: workstep document or workstepid is null!");
                    }
                    AutoSteppingHandler.sAutostepping = false;
                    AutoSteppingHandler.sAutosteppingPaused = false;
                    AutoSteppingHandler.autoStepNext();
                } else if (resultCode == 2) {
                    AutoSteppingHandler.autoStepNext();
                }
				break;

			// All three branches make the same call, so every result code of request 12 reaches
			// PictureAnnotationHandler. Request 13 below works the same way.
			case 12:
				// handle correct
				if (resultCode == Activity.RESULT_OK) {
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				// handle error or canceled
				else if (resultCode == Activity.RESULT_CANCELED) {//=0
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				} else {//=unknown
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				break;

			case 13:
				// handle correct
				if (resultCode == Activity.RESULT_OK) {
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				// handle error or canceled
				else if (resultCode == Activity.RESULT_CANCELED) {//=0
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				} else {//=unknown
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				break;

			// Only RESULT_OK matters for request 14; other codes are ignored.
			case 14:
				// handle correct
				if (resultCode == Activity.RESULT_OK) {
                    // create the device uuid once the needed permissions allow it
					if(PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(DocumentImage.this)) {
                        new DeviceUuidFactory(this);
					}
				}
				break;

			case 16:
				FileExplorerHelper.getInstance().onActivityResult(requestCode, resultCode, data);
				break;

			case 15:
				QrCodeHelper.getInstance().onActivityResult(requestCode, resultCode, data);
				break;

			// The three attachment and append requests share one handler, as do the two lock
			// pattern requests below.
			case 3:
			case 5:
			case 6:
				AttachAndAppendHandler.onActivityResult(requestCode, resultCode, data);
				break;

			case 8:
			case 9:
				LockPatternHandler.onActivityResult(requestCode, resultCode, data);
				break;

			case 17:
                // Looks for the first used-permission entry that covers READ_EXTERNAL_STORAGE or
                // MANAGE_EXTERNAL_STORAGE. Without one, nothing is done.
                boolean isReadExternalStoragePermissionAlreadyRequested = false;
                UsedPermission cachedUsedPermission = null;
                if (PermissionsHandler.sharedInstance().mUsedPermissions != null) {
                    for (UsedPermission usedPermissionElem : PermissionsHandler.sharedInstance().mUsedPermissions) {
                        if (usedPermissionElem.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            isReadExternalStoragePermissionAlreadyRequested = true;
                            cachedUsedPermission = usedPermissionElem;
                            break;
                        }
                        if (usedPermissionElem.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                            isReadExternalStoragePermissionAlreadyRequested = true;
                            cachedUsedPermission = usedPermissionElem;
                            break;
                        }
                    }
                }
                if(!isReadExternalStoragePermissionAlreadyRequested){
                    break;
                }

                // 1. Generate int array of already granted permissions
                int[] usedPermissionGrantResults = new int[cachedUsedPermission.mPermissionNames.length];
                // Each permission name gets PERMISSION_GRANTED or PERMISSION_DENIED from its
                // current state, in the order of mPermissionNames. For example, names [A, B] with
                // only B granted give [DENIED, GRANTED].
                int idx = 0;
                while(idx < usedPermissionGrantResults.length) {
                    usedPermissionGrantResults[idx] = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(DocumentImage.this, cachedUsedPermission.mPermissionNames[idx]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    ++idx;
                }

                // 2. Mimic System behavior and call onRequestPermissionsResult
                PermissionsHandler.sharedInstance().onRequestPermissionsResult(cachedUsedPermission.mRequestCode, cachedUsedPermission.mPermissionNames, usedPermissionGrantResults,true);
				break;

            default:
                if(resultCode == Activity.RESULT_OK){
                    SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_OK, requestcode: " + String.valueOf(requestCode));
                }
                else if(resultCode == Activity.RESULT_CANCELED){//=0
                    SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_CANCELED");
                }
                break;
		}
		// super runs last, after the cases above, so fragments still receive the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LocationHandler.onPause();
		// Resets the flag that onActivityResult sets.
		AppMembers.sOnActivityForResultCalled = false;
		SIGNificantLog.d("nDocumentImage, onPause!");

		// save the current view state into the displayed workstep document
		if(AppMembers.sDocumentView != null
				&& WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			// The view's current state is written into the document and saved before
			// preserveActiveDocument records which document to reopen.
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
		}

		preserveActiveDocument();
	}

    /**
     * Writes the keys that the bundle branch of onCreate reads back. Key names must stay in step
     * with those reads and with onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        SIGNificantLog.d("\n\n\nDocumentImage, onSaveInstanceState!\n\n\n");

        // root and hook detection state
        outState.putBoolean("already_root_detected", this.alreadyRootDetected);
        // Saved so that a recreated activity skips the root and hook checks in onCreate.
        outState.putBoolean("already_hook_detected", this.alreadyHookDetected);

        // persist workstep document links, folders and categories
        WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
        // Folders and categories are written to files on every save, right after the recent link
        // map.
        FolderHandler.saveFolderList2File();
        FolderHandler.saveFolderCategoryList2File();

        // save Current Workstep and Document
        if (null != WorkstepDocumentHandler.mWorkstepDocumentList && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
            final int curObjIdx;
            // indexOf gives -1 when the current document is not in the list. -1 is also stored
            // when there is no current document, and onCreate passes it on as it is.
            if(WorkstepDocumentHandler.mWorkstepDocument != null) curObjIdx = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument);
            else curObjIdx = -1;
            outState.putInt("WorkstepDocIndex", curObjIdx);
        }

        final boolean isOffline = AppMembers.sIsOffline;
        // Save the current state of run online or offline
        outState.putBoolean("offline", isOffline);

        outState.putBundle("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);

        // Save current state of special annotation screens
        outState.putInt("mIsEditTextAnnotationGuiVisible", findViewById(R.id.TextAnnotationBar).getVisibility());
        // Visibility values are View constants, so onCreate can hand them straight back to the
        // view's initialize methods.
        outState.putInt("mIsEditFreehandAnnotationGuiVisible", findViewById(R.id.freehand_annotation_container).getVisibility());
        outState.putInt("mIsEditPictureAnnotationGuiVisible", findViewById(R.id.picture_annotation_container).getVisibility());

        FreehandAnnotationHandler.sharedInstance().onSaveInstanceState(outState);

        // Save Current Document Page position for Document View
        if(AppMembers.sDocumentView != null)
        {
            if(AppMembers.sDocumentView.getCurrentItem() >= 0)
            {
                final int flow = flowCounterB + 49;
                flowCounterA = flow % 128;
                // Seite holds the pager position, a flat index over all pages, which onCreate
                // turns back into a page and docRef pair.
                outState.putInt("Seite", AppMembers.sDocumentView.getCurrentItem());
                if(flow % 2 == 0)
                {
                    throw null;
                }
            }

            // aktuelle states der dialoge
            outState.putBoolean("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
            outState.putBoolean("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);

            WorkstepDocumentHandler.onSaveInstanceState(outState);
            // name() pairs with the BackgroundImageType.valueOf call in onCreate.
            outState.putString("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
        }

        // Save additional RequestHeaderProperties
        if(AppMembers.sRequestHeaderProperties != null)
        {
            final int flow = flowCounterB + 75;
            flowCounterA = flow % 128;
            if(flow % 2 == 0)
            {
                throw new ArithmeticException("/ by zero");
            }

            if(AppMembers.sRequestHeaderProperties.size() > 0)
            {
                // keySet() and values() of the same map iterate in the same order, so keys[i] and
                // vals[i] belong together. toArray fills the presized arrays and returns them.
                final String[] headerProps = new String[AppMembers.sRequestHeaderProperties.size()];		// get all keys
                final String[] keys = AppMembers.sRequestHeaderProperties.keySet().toArray(headerProps);
                final String[] values = new String[AppMembers.sRequestHeaderProperties.size()];		// get all values
                final String[] vals = AppMembers.sRequestHeaderProperties.values().toArray(values);   // keys and values must be string arrays

                outState.putStringArray("ReqHeaderPropertyKeys", keys);
                outState.putStringArray("ReqHeaderPropertyValues", vals);

                // values are not logged, they may hold credentials
                for(int i = 0; i < keys.length; ++i)
                    SIGNificantLog.d("onSaveInstanceState, sichere RequestHeaderProperties: key == > value: " + keys[i] + " ==> " + "***");
            }
        }

        // Save mAuthSetFromMe
        outState.putBoolean("AuthSetFromMe", AppMembers.sAuthSetFromMe);

        // Save CustomQueryParams
        outState.putString("CustomQueryParams", AppMembers.sCustomQueryParams);

        // Save sessionId
        outState.putString("sessionId", AppMembers.sSessionId);

        // On restore, getParcelable yields null when no form field was active.
        outState.putParcelable("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());
        outState.putBoolean("isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null ? NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific() : false);

        if(null != ThumbnailHandler.sharedInstance().mThumbnailListView)
            outState.putInt("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());

        outState.putBoolean("autostep_active", AutoSteppingHandler.sAutostepping);
        outState.putBoolean("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);
        // keep the av_thumb_width
        outState.putInt("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

        outState.putSerializable("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
        outState.putSerializable("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());

        try
        {
            // The cast chain reaches the first tab's list adapter. Any null or different type
            // along the way lands in the catch, and -1 is stored.
            outState.putInt("last_opened_folder", ((NavigationDrawerWorkstepAdapter) ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).getListAdapter()).getShownGroup());
        }
        catch (final Exception e)
        {
            outState.putInt("last_opened_folder", -1);
        }

        // Save "Folders"
        final FolderList folderList = FolderHandler.sFolderList;
        if(null != folderList)
            outState.putParcelableArrayList("FolderList", folderList.getContent());

        // Save "Categories"
        final FolderCategoryList folderCategories = FolderHandler.sFolderCategories;
        if(null != folderCategories)
        {
            final int flow = flowCounterB + 59;
            flowCounterA = flow % 128;
            outState.putParcelableArrayList("FolderCategoryList", folderCategories.getCategories());
            if(flow % 2 == 0)
            {
                throw new ArithmeticException("/ by zero");
            }
        }

        // Save attachment type and mode
        outState.putParcelable("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
        outState.putParcelable("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);

        // Save Temp File
        if(AttachAndAppendHandler.mTempFile != null)
        {
            outState.putString("TempFile", AttachAndAppendHandler.mTempFile.getAbsolutePath());
        }

        // Save Temp Attachment ID
        outState.putString("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());

        // save document-ref number
        outState.putInt("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);

        final String offlineResult;
        if(AppMembers.sOfflineResult != null)
        {
            offlineResult = AppMembers.sOfflineResult.toString();
        }
        else
        {
            final int flow = flowCounterA + 69;
            flowCounterB = flow % 128;
            offlineResult = null;
        }
        outState.putString("offline_result", offlineResult);

        try
        {
            outState.putParcelable(
                    "transactionCodeResult",
                    TransactionCodeHandler.sTransactionCodeDialog != null ? TransactionCodeHandler.sTransactionCodeDialog.getTransactionCodeResult() : null);
            // Without a dialog, the stored ordinal is that of the last state constant; an enum
            // with four states would give 3. Any exception here skips the remaining transaction
            // values.
            outState.putInt(
                    "transactionDialogStateOrdinal",
                    TransactionCodeHandler.sTransactionCodeDialog != null
                            ? TransactionCodeHandler.sTransactionCodeDialog.getCurState().ordinal() : TransactionCodeDialog.TransactionCodeDialogState.values().length - 1);
        }
        catch(final Exception ignore)
        {
        }

        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        outState.putInt("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);

        KioskAdvertisementHandler.onSavedInstanceState(outState);
    }

	/**
	 * The returned map reaches the next instance through getLastCustomNonConfigurationInstance in
	 * onCreate, so its keys must match the reads there. The same objects are handed over rather
	 * than parcelled. Zoom is always stored as FullPage, so the page matrix is reset after every
	 * configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance");
		// save variables globally known to AppMembers
		HashMap<String, Object> globalObjects = new HashMap<>();
		
		// asynctask
		if (mAsyncWebServiceTask != null) {
			// Listeners come off here, and onCreate sets sConfigChangeAwareAsyncTaskHandler again.
			// A task that finishes in between is picked up in onStart through its FINISHED status.
			mAsyncWebServiceTask.removeListener();
			globalObjects.put("backgroundTask", mAsyncWebServiceTask);
		}
		
		LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasksRunning = ThreadPool.sharedInstance().getTasksRunning();
		if (tasksRunning != null && !tasksRunning.isEmpty()) {
			Iterator<Map.Entry<String, ConfigChangeAwareAsyncTask>> iterator2 = tasksRunning.entrySet().iterator() ;
            while (iterator2.hasNext()) {
                Map.Entry<String, ConfigChangeAwareAsyncTask> entry = iterator2.next();
                if (entry.getValue() != null) {
                    entry.getValue().removeListener();
                }

            }
			globalObjects.put("asyncTasksRunning", tasksRunning );
		}
		
		
		ArrayList<ConfigChangeAwareAsyncTask> tasksQueued = ThreadPool.sharedInstance().getTasksQueued();
		if (tasksQueued != null) {
			for (ConfigChangeAwareAsyncTask task : tasksQueued) {
				task.removeListener();
			}
			globalObjects.put("asyncTasksQueued", tasksQueued);
		}
		
		
		
		if (AppMembers.sLastCall != null)
			globalObjects.put("mLastCall", AppMembers.sLastCall);
		
		if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
			// The index is taken before the list is turned into an array; onCreate rebuilds an
			// ArrayList from that array.
			globalObjects.put("WorkstepDocIndex", WorkstepDocumentHandler.mWorkstepDocument != null ? WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument) : -1);
			WorkstepDocument[] workstepList = new WorkstepDocument[WorkstepDocumentHandler.mWorkstepDocumentList.size()];
			workstepList = WorkstepDocumentHandler.mWorkstepDocumentList.toArray(workstepList);
			globalObjects.put("WorkstepDocList", workstepList);
			SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance, sichere WorkstepDocumentHandler.mWorkstepDocumentList mit  " + workstepList.length + " einträgen.");
		}
		
		 
		// letzte bekannte mWorkstepSyncState's sichern für Wiederherstellung nach Config Change
		if (!SyncStateManager.sharedInstance().getWorkstepSyncStateListe().isEmpty()) {
			// Stored only when the list has entries. Otherwise onCreate installs an empty list.
			WorkstepSyncState[] workstepSyncStateList = new WorkstepSyncState[SyncStateManager.sharedInstance().getWorkstepSyncStateListe().size()];
			globalObjects.put("WorkstepSyncStateList", SyncStateManager.sharedInstance().getWorkstepSyncStateListe().toArray(workstepSyncStateList));
		}
		
		// Stored even when null; onCreate uses it only if the static field was cleared.
		globalObjects.put("LastWorkstepDocument", WorkstepDocumentHandler.mWorkstepDocument);
		
		// Always stored, so the Boolean unboxing in onCreate finds a value.
		globalObjects.put("offline", AppMembers.sIsOffline);

		globalObjects.put("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters); 
		
		if (FileHandler.sPublicsigdatafolder != null)
			globalObjects.put("Publicsigdatafolder", FileHandler.sPublicsigdatafolder);

		DialogHandler.getInstance().onRetainCustomNonConfigurationInstance(globalObjects);
 
		// The temp file and its attachment id are stored only together; the other attachment
		// values are always stored.
		if (AttachAndAppendHandler.mTempFile != null) {
			globalObjects.put("TempFile",  AttachAndAppendHandler.mTempFile);
			globalObjects.put("TempAttachmentId",  AttachAndAppendHandler.getTempAttachmentId());
		}
		globalObjects.put("docRefNumber",  AttachAndAppendHandler.mTempDocRefNumber);
		globalObjects.put("attachmentType",  AttachAndAppendHandler.mChosenAttachmentType);
		globalObjects.put("attachmentMode",  AttachAndAppendHandler.mChosenAttachmentMode);
		

		// Kept as plain text; onCreate turns it back into a SpannableString and links web URLs
		// again.
		if (AppMembers.sInfoGuide != null)
			globalObjects.put("InfoGuide", AppMembers.sInfoGuide.toString());
		
		// annotation gui visibility
		globalObjects.put("mIsEditTextAnnotationGuiVisible", findViewById(R.id.TextAnnotationBar).getVisibility());

	    globalObjects.put("mIsEditFreehandAnnotationGuiVisible", findViewById(R.id.freehand_annotation_container).getVisibility()); // freehand annotation
	    FreehandAnnotationHandler.sharedInstance().onRetainCustomNonConfigurationInstance(globalObjects);

		globalObjects.put("mIsEditPictureAnnotationGuiVisible", findViewById(R.id.picture_annotation_container).getVisibility());

		// workstep currently visible
		if (AppMembers.sDocumentView != null)
		if (AppMembers.sDocumentView.getCurrentItem() >= 0)
			globalObjects.put("Seite", AppMembers.sDocumentView.getCurrentItem());
		if (AppMembers.sWebService != null)
			globalObjects.put("WebService", AppMembers.sWebService);
		if (AppMembers.sRequestHeaderProperties != null && AppMembers.sRequestHeaderProperties.size() > 0)
			globalObjects.put("ReqHeaderProperty", AppMembers.sRequestHeaderProperties);
		globalObjects.put("AuthSetFromMe", AppMembers.sAuthSetFromMe);

		globalObjects.put("CustomQueryParams", AppMembers.sCustomQueryParams);

		if (AppMembers.sDocumentView != null) {
			globalObjects.put("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
			globalObjects.put("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);
			globalObjects.put("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
		}
		
		// zoom state of workstepimage
		globalObjects.put("zoom", ZoomMode.FullPage); 

		
		// Workstep document handler save former values
		WorkstepDocumentHandler.onRetainCustomNonConfigurationInstance(globalObjects);


		// active formField
		globalObjects.put("activeFormField",FormFillingHandler.sharedInstance().getActiveFormField());
		

		globalObjects.put("sessionId", AppMembers.sSessionId);

		// Navigation Drawer
		globalObjects.put( "templatesList", TemplateHandler.sTemplatesList);
		globalObjects.put( "isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null? NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific(): false);
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			globalObjects.put( "thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());
		globalObjects.put( "autostep_active", AutoSteppingHandler.sAutostepping);
		globalObjects.put( "autostep_paused", AutoSteppingHandler.sAutosteppingPaused);
		globalObjects.put( "average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);
		globalObjects.put( "license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType()); 
		globalObjects.put( "server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState()); 

		// workstep lock
		globalObjects.put( "workstep_lock_time", LockPatternHandler.sDocumentLockTimeStarted);
		// Lock end time and lock state travel with the start time stored just before.
		// LockPatternHandler.onLastDocumentViewData reads them in onCreate.
		globalObjects.put( "workstep_lock_end_time", LockPatternHandler.sDocumentLockTimeEnding);
		globalObjects.put( "workstep_lock_state", LockPatternHandler.sDocumentLockState);

		globalObjects.put( "finish_after_intent_processed", AppMembers.sFinishAfterIntentProcessed);

		// folders and categories
		try {
			WorkstepDocumentTabFragment workstepDocumentTabFragment = ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter)  NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter()).getItem(0));
			NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) workstepDocumentTabFragment.getListAdapter();
			globalObjects.put( "last_opened_folder",   adapter.getShownGroup());
		} catch (Exception ex) {
			globalObjects.put( "last_opened_folder",  -1);
		}
		if (FolderHandler.sFolderList != null)
			globalObjects.put("FolderList", FolderHandler.sFolderList.getContent());
		if (FolderHandler.sFolderCategories != null)
			globalObjects.put("FolderCategoryList", FolderHandler.sFolderCategories.getCategories());


		globalObjects.put("offline_result", AppMembers.sOfflineResult != null ? AppMembers.sOfflineResult.toString() : null);
		// Without a transaction code dialog, the first call throws and neither value is stored.
		try {
			TransactionCodeDialog transactionCodeDialog = TransactionCodeHandler.sTransactionCodeDialog;
			globalObjects.put("transactionCodeResult", transactionCodeDialog.getTransactionCodeResult());
			globalObjects.put("transactionDialogStateOrdinal", transactionCodeDialog.getCurState().ordinal());
		} catch (Exception ex) {
			// no transaction code dialog to save
		}

		globalObjects.put( "WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

		globalObjects.put( "docRefNumber_viewIn",  WorkstepDocumentHandler.mDocRefNumberToViewIn);

		KioskAdvertisementHandler.onRetainCustomNonConfigurationInstance(globalObjects);



		return globalObjects; 
	}

	/**
	 * Receives every id that this class passes to showDialog (12, 76, 89, 91 and 119) and lets
	 * DialogHandler build the dialog. onPrepareDialog below forwards the same way before each
	 * display.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		return DialogHandler.getInstance().onCreateDialog(id,args);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		DialogHandler.getInstance().onPrepareDialog(id,dialog,args);
	}

    /**
     * Only inflates the menu; the items are shown or hidden later in onPrepareOptionsMenu.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the menu
		mOptionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.documentview, menu);
		return true;
	}

    /**
     * Runs after every invalidateOptionsMenu. ActionBarPolicy shows or hides items based on the
     * current document, its lock state, the workstep-icon flag and the document list.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// normal workstep icon menu		
		ActionBarPolicy policy = new ActionBarPolicy(WorkstepDocumentHandler.mWorkstepDocument);
		policy.mDocumentLockState = LockPatternHandler.sDocumentLockState;
		policy.applyPolicyToMenu(menu, AppMembers.sWorkstepIconsVisibility, WorkstepDocumentHandler.mWorkstepDocumentList);			

		// workstep attachments collapsing menu
		ContextCompat.getDrawable(this, R.drawable.ic_action_attach).setColorFilter(0xFF661864, PorterDuff.Mode.MULTIPLY);
		
		// Feature: Cell-Phone
		if (!FeatureDetector.hasTabletDisplay() 
				&& AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		
			// Only on a phone in landscape: the drawer is closed unless the handler enables it for
			// that layout.
			if (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape())
				NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);		
		}

		return true;
	}

	/**
	 * Closes the drawer and the editors as needed, then hands each menu id to the SDK manager or a
	 * handler. Almost every id returns true; the import-help item returns its own flag, and
	 * unknown ids go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int counter = flowCounterB + 13;
		flowCounterA = counter % 128;
		// Whether the bars are shown or hidden here follows the parity of the shared counter.
		setActionAndNavigationBarVisibility(counter % 2 != 0);
		int id = item.getItemId();
		// The drawer stays open for home, close, remove-recent-list and tasks, and on a tablet in
		// landscape. Any other item closes it.
		if (id != android.R.id.home && id != R.id.opt_close && id != R.id.opt_remove_recentlist && id != R.id.opt_tasks
				&& (!NavigationDrawerHandler.sharedInstance().mIsTablet || AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			// After Selection in PhoneMode or TabletMode/Portrait -> close drawer
			NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
		}

		// close annotation and sign editors
		EditMode editMode = EditMode.none;

		// editMode marks which editor the chosen item opens. Every other item passes none, so
		// closeAllEditors is still called.
		if (id == R.id.opt_annotation)
		{
			editMode = EditMode.Textannotation;
		}
		else if (id == R.id.opt_sign)
		{
			editMode = EditMode.CreateNewSignRect;
		}
		else if (id == R.id.opt_add_picture_annotation)
		{
			editMode = EditMode.PictureAnnotation;
		}
		else if (id == R.id.opt_freehand_annotation)
		{
			editMode = EditMode.FreehandAnnotation;
		}
		else
		{
			counter = flowCounterB + 87;
			flowCounterA = counter % 128;
			if (counter % 2 == 0)
			{
				throw new NullPointerException();
			}
			if (id == R.id.opt_freehand_annotation_mark)
			{
				editMode = EditMode.FreehandAnnotation;
			}
		}

		// always call this method even if editMode == none
		WorkstepDocumentHandler.closeAllEditors(editMode, true);

		// Refreshes the menu so onPrepareOptionsMenu applies the policy again after the editors
		// were closed.
		invalidateOptionsMenu();

		// home: rebuild the workstep document list if it is missing
		if (id == android.R.id.home)
		{
			counter = flowCounterA + 49;
			flowCounterB = counter % 128;

			// The drawer works on the document list; when the list is missing, it is rebuilt from
			// the stored link map first.
			if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
			{
				WorkstepDocumentHandler.mWorkstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
				counter = flowCounterB + 83;
				flowCounterA = counter % 128;
			}

			NavigationDrawerHandler.sharedInstance().onOptionsItemHomeClicked();
			return true;
		}

		// annotation
		if (id == R.id.opt_annotation)
		{
			SdkManager.sharedInstance().openTextAnnotation();
			return true;
		}
		// draw annotation
		if (id == R.id.opt_freehand_annotation)
		{
			SdkManager.sharedInstance().openFreehandAnnotation();
			return true;
		}
		if (id == R.id.opt_freehand_annotation_mark)
		{
			SdkManager.sharedInstance().openFreehandAnnotationMarkerMode();
			return true;
		}
		// navigation drawer
		if (id == R.id.opt_tasks)
		{
			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
			return true;
		}
		if (id == R.id.opt_attachments)
		{
			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList);
			return true;
		}
		// sign
		if (id == R.id.opt_sign)
		{
			SdkManager.sharedInstance().prepareCaptureSignature();
			return true;
		}
		// add attachment
		if (id == R.id.opt_attachment)
		{
			counter = flowCounterA + 19;
			flowCounterB = counter % 128;
			SdkManager.sharedInstance().createAttachment();
			return true;
		}
		// rotate
		if (id == R.id.opt_rotate)
		{
			SdkManager.sharedInstance().rotateDocument();
			return true;
		}
		// synchronization
		if (id == R.id.opt_sync)
		{
			SdkManager.sharedInstance().syncWorkstepDocument();
			return true;
		}
		if (id == R.id.opt_sync_all)
		{
			SdkManager.sharedInstance().syncAllWorkstepDocuments(true, true);
			return true;
		}
		if (id == R.id.opt_undo)
		{
			counter = flowCounterA + 19;
			flowCounterB = counter % 128;
			SdkManager.sharedInstance().undoLastAction(counter % 2 == 0);
			return true;
		}
		// open options
		if (id == R.id.opt_send)
		{
			SdkManager.sharedInstance().sendDocument(null);
			return true;
		}
		if (id == R.id.opt_open_with)
		{
			SdkManager.sharedInstance().openDocumentWith(null);
			return true;
		}
		if (id == R.id.opt_view_in)
		{
			SdkManager.sharedInstance().viewDocumentIn(null);
			return true;
		}
		if (id == R.id.opt_save)
		{
			counter = flowCounterA + 33;
			flowCounterB = counter % 128;
			WorkstepDocumentHandler.saveDocument(null, null, EvberelBoolean.Default);
			return true;
		}
		if (id == R.id.opt_set_as_template)
		{
			WorkstepDocumentHandler.setWorkstepDocumentAsTemplate();
			return true;
		}
		if (id == R.id.opt_send_documentlink)
		{
			SdkManager.sharedInstance().sendWorkstepLink();
			return true;
		}
		if (id == R.id.opt_close)
		{
			SdkManager.sharedInstance().closeCurrentDocument();
			return true;
		}
		if (id == R.id.opt_open_feedback)
		{
			counter = flowCounterA + 25;
			flowCounterB = counter % 128;
			SdkManager.sharedInstance().sendFeedbackURLIntent();
			return true;
		}
		// show prefs, about...
		if (id == R.id.opt_prefs)
		{
			startActivity(new Intent(this, MainSettingsActivity.class));
			return true;
		}
		if (id == R.id.opt_about)
		{
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		if (id == R.id.opt_remove_recentlist)
		{
			// DialogHandler builds dialog 76 through onCreateDialog.
			showDialog(76);
			return true;
		}
		if (id == R.id.opt_send_feedback)
		{
			SdkManager.sharedInstance().sendIssueReport();
			return true;
		}
		if (id == R.id.opt_open_help)
		{
			WorkstepDocumentHandler.createDocumentFromQuickstartTemplate();
			return true;
		}
		if (id == R.id.opt_how_to_import)
		{
			counter = flowCounterA + 13;
			flowCounterB = counter % 128;
			boolean consumed = counter % 2 == 0;
			// Clears any action queued for after a sync before the document is detached and the
			// import help resource is shown.
			Action2CallAfterSyncHandler.clear();
			WorkstepDocumentHandler.detachDocumentFromView(consumed, R.raw.import_help);
			counter = flowCounterA + 37;
			flowCounterB = counter % 128;
			return consumed;
		}
		// workstepnavigation-options
		if (id == R.id.opt_finish)
		{
			// finishWorkstep receives the negation of what onShowDialog returns for the
			// confirm-finish dialog type.
			SdkManager.sharedInstance().finishWorkstep(!SdkManager.sharedInstance().onShowDialog(GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP));
			return true;
		}
		if (id == R.id.opt_reject)
		{
			SdkManager.sharedInstance().rejectWorkstep(null);
			return true;
		}
		if (id == R.id.opt_lock_document)
		{
			SdkManager.sharedInstance().lockDocument();
			return true;
		}
		if (id == R.id.opt_unlock_document)
		{
			SdkManager.sharedInstance().tryUnlockDocument();
			return true;
		}
		if (id == R.id.opt_inapp_purchase)
		{
			InAppBillingHelper.sharedInstance().showIabPurchaseDialog(getSupportFragmentManager());
			return true;
		}
		if (id == R.id.opt_license)
		{
			showDialog(91);
			return true;
		}
		if (id == R.id.opt_add_picture_annotation)
		{
			SdkManager.sharedInstance().prepareAddPictureAnnotation();
			return true;
		}
		// Ids not handled above go to the framework's default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// No menu is built while the page is zoomed, without a current page view, or in freehand
		// or picture annotation mode. After that the first matching case wins: selected signature
		// rectangle, selected text annotation, unfinished reading rectangle, unfinished picture
		// rectangle, and finally a long press on the page. Each case also requires that the page
		// view has not already processed the touch.
		if (AppMembers.sDocumentView == null || AppMembers.sDocumentView.getCurView() == null || AppMembers.sDocumentView.getCurView().getState() == TouchImageViewState.ZOOM)
		{
			return;
		}

		InputMode mInputMode = AppMembers.sDocumentView.getActInputMode();
		if (mInputMode == InputMode.FreehandAnnotation)
		{
			return;
		}

		if (mInputMode == InputMode.PictureAnnotation)
		{
			return;
		}

		if (AppMembers.sDocumentView.mAktRect.mSelected && !AppMembers.sDocumentView.getCurView().mTouchEventProcessed)
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			getMenuInflater().inflate(R.menu.documentview_signrect_context, menu);

			final SignatureRectangle rect = AppMembers.sDocumentView.mAktRect;
			if (rect.mIsCompleted || !rect.mIsEnabled)
			{
				// Completed or disabled rectangles cannot be signed again. Delete stays enabled
				// only for ad hoc rectangles.
				MenuItem item = menu.findItem(R.id.context_opt_sign);
				if (item != null)
				{
					item.setEnabled(false);
				}
			}

			MenuItem item = menu.findItem(R.id.context_opt_delete);
			if (item != null)
			{
				item.setEnabled(AppMembers.sDocumentView.mAktRect.isSignatureAdhoc());
			}

			return;
		}

		if (AppMembers.sDocumentView.mAktTextAnno.mSelected && !AppMembers.sDocumentView.getCurView().mTouchEventProcessed)
		{
			int counter = flowCounterA + 73;
			flowCounterB = counter % 128;

			// While the edit bar is visible no text menu is built, and the checks below go on.
			if (AppMembers.sDocumentView.textAnnotationBar.getVisibility() != View.VISIBLE)
			{
				super.onCreateContextMenu(menu, v, menuInfo);
				getMenuInflater().inflate(R.menu.documentview_textannotation_context, menu);

				MenuItem item = menu.findItem(R.id.context_text_annotation_opt_delete);
				if (item != null)
				{
					item.setEnabled(true);
				}

				return;
			}
		}

		if (AppMembers.sDocumentView.mAktReadingRect.isSelected() && !AppMembers.sDocumentView.mAktReadingRect.isCompleted() && (!AppMembers.sDocumentView.getCurView().mTouchEventProcessed))
		{
			SIGNificantLog.d("DocumentImage, onCreateContextMenu, mAktReadingRect contextmenü!");

			super.onCreateContextMenu(menu, v, menuInfo);
			getMenuInflater().inflate(R.menu.documentview_confirmreadrect_context, menu);

			// Skip is visible only when AutoSteppingHandler would show its skip button for this
			// reading task.
			MenuItem item = menu.findItem(R.id.context_opt_confirm_read_skip);
			if (item != null)
				item.setVisible(AutoSteppingHandler.getSkippingButtonVisibility(AppMembers.sDocumentView.mAktReadingRect.mId) == View.VISIBLE);

			// Opening this menu already reports the reading task to the SDK listener as about to
			// start, before any item is chosen.
			Task currentTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktReadingRect.mId);
			SdkEventListenerWrapper.sharedInstance().onWillStartTask(currentTask);

			return;
		}

		if (AppMembers.sDocumentView.mPictureRect.isSelected() && !AppMembers.sDocumentView.mPictureRect.mIsCompleted && !AppMembers.sDocumentView.getCurView().mTouchEventProcessed)
		{
			int counter = flowCounterA + 47;
			flowCounterB = counter % 128;

			super.onCreateContextMenu(menu, v, menuInfo);

			getMenuInflater().inflate(R.menu.documentview_pictureannotation_context, menu);

			if (counter % 2 != 0)
			{
				throw new ArithmeticException("/ by zero");
			}

			// The outer check already excludes completed rectangles, so only a disabled one has
			// its camera and gallery items turned off here.
			if (AppMembers.sDocumentView.mPictureRect.mIsCompleted || !AppMembers.sDocumentView.mPictureRect.mIsEnabled)
			{
				MenuItem item = menu.findItem(R.id.context_opt_add_picture_from_camera);
				if (item != null)
				{
					counter = flowCounterA + 5;
					flowCounterB = counter % 128;
					item.setEnabled(false);
				}

				item = menu.findItem(R.id.context_opt_add_picture_from_gallery);
				if (item != null)
				{
					item.setEnabled(false);
				}
			}

			MenuItem item = menu.findItem(R.id.context_opt_delete_picture);
			if (item != null)
			{
				counter = flowCounterB + 71;
				flowCounterA = counter % 128;
				if (counter % 2 == 0)
				{
					item.setEnabled(AppMembers.sDocumentView.mPictureRect.isPictureAdhoc());
					throw new NullPointerException();
				}
				item.setEnabled(AppMembers.sDocumentView.mPictureRect.isPictureAdhoc());
				counter = flowCounterB + 17;
				flowCounterA = counter % 128;
			}

			return;
		}

		// A long press inside the page with no signature or picture rectangle selected, and
		// outside form field and text input modes, offers the creation items that the workstep
		// policy allows.
		if (AppMembers.sDocumentView.getCurView().isInPictureBounds(AppMembers.sLongPressX, AppMembers.sLongPressY) && !AppMembers.sDocumentView.mAktRect.mSelected)
		{
			int counter = flowCounterA + 107;
			flowCounterB = counter % 128;
			if ((!AppMembers.sDocumentView.mPictureRect.mSelected) && (AppMembers.sDocumentView.getActInputMode() != InputMode.FormField) && (AppMembers.sDocumentView.getActInputMode() != InputMode.TextAnnotation) && (!AppMembers.sDocumentView.getCurView().mTouchEventProcessed))
			{
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkStepInformation workStepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;
					if (workStepInfo != null)
					{
						Policy policy = workStepInfo.mPolicyInfo;
						if (policy != null)
						{
							AbstractMap<CurrentPossibleActionTypes, Boolean> mCurrentPossibleActions = policy.mCurrentPossibleActions;

							boolean contextFieldsShowForAddAndSignFeature = false;
							if (mCurrentPossibleActions != null)
							{
								counter = flowCounterB + 5;
								flowCounterA = counter % 128;
								if (counter % 2 == 0)
								{
									mCurrentPossibleActions.containsKey(CurrentPossibleActionTypes.AddAndSignField);
									throw new NullPointerException();
								}
								// A missing key means not allowed; when the key is present, its
								// Boolean decides.
								if (mCurrentPossibleActions.containsKey(CurrentPossibleActionTypes.AddAndSignField))
								{
									contextFieldsShowForAddAndSignFeature = mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAndSignField);
								}
							}

							boolean contextFieldsShowForAddAndSignTextFeature = false;
							if (mCurrentPossibleActions != null)
							{
								counter = flowCounterA + 95;
								flowCounterB = counter % 128;
								if (mCurrentPossibleActions.containsKey(CurrentPossibleActionTypes.AddTextAnnotations))
								{
									contextFieldsShowForAddAndSignTextFeature = mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddTextAnnotations);
								}
							}

							boolean contextFieldsShowForAddPictureFeature = false;
							if (mCurrentPossibleActions != null && mCurrentPossibleActions.containsKey(CurrentPossibleActionTypes.AddPictureAnnotation))
							{
								counter = flowCounterB + 93;
								flowCounterA = counter % 128;
								if (counter % 2 == 0)
								{
									mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation).booleanValue();
									throw new NullPointerException();
								}
								contextFieldsShowForAddPictureFeature = mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation);
							}

							// Nothing is inflated unless at least one feature is allowed. Each
							// item is then shown and enabled by its own flag, and the add-and-sign
							// permission controls both signature items.
							if (contextFieldsShowForAddAndSignFeature || contextFieldsShowForAddAndSignTextFeature || contextFieldsShowForAddPictureFeature)
							{
								super.onCreateContextMenu(menu, v, menuInfo);
								getMenuInflater().inflate(R.menu.documentview_docarea_context, menu);

								MenuItem item = menu.findItem(R.id.context_opt_docarea_signature);
								if (item != null)
								{
									item.setEnabled(contextFieldsShowForAddAndSignFeature);
									item.setVisible(contextFieldsShowForAddAndSignFeature);
								}

								item = menu.findItem(R.id.context_opt_docarea_direct_signature);
								if (item != null)
								{
									item.setEnabled(contextFieldsShowForAddAndSignFeature);
									item.setVisible(contextFieldsShowForAddAndSignFeature);
								}

								item = menu.findItem(R.id.context_opt_docarea_text_annotation);
								if (item != null)
								{
									item.setEnabled(contextFieldsShowForAddAndSignTextFeature);
									item.setVisible(contextFieldsShowForAddAndSignTextFeature);
								}

								item = menu.findItem(R.id.context_opt_docarea_picture_annotation);
								if (item != null)
								{
									item.setEnabled(contextFieldsShowForAddPictureFeature);
									item.setVisible(contextFieldsShowForAddPictureFeature);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item){
		// Handles items from all five context menus. Every known id returns true; unknown ids
		// return whatever super returns.
		final int itemId = item.getItemId();
		if (itemId == R.id.context_opt_delete){
			// Removing a selection also refreshes the menu, the task count and the sync state
			// through setWorkstepIconsVisibility.
			AppMembers.sDocumentView.removeAktRect();
			setWorkstepIconsVisibility(true);
			return true;
		}

		else if (itemId==R.id.context_opt_sign){
			SignHandler.captureSignature();

			return true;
		}

		else if (itemId==R.id.context_text_annotation_opt_delete){
			AppMembers.sDocumentView.removeAktTextAnnotation(true);
			setWorkstepIconsVisibility(true);

			return true;
		}


		else if (itemId==R.id.context_opt_confirm_read){
			sFlowRemainder = (sFlowCounter + 47) % 128;

			ConfirmReadingHandler.onContextItemSelected(WorkstepDocumentHandler.mWorkstepDocument);

			return true;
		}

		else if (itemId==R.id.context_confirmread_opt_cancel){
			// Cancel releases the reading task with AutoStepCancel; skip below releases it with
			// AutoStepNext.
			AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);
			return true;
		}

		else if (itemId==R.id.context_opt_confirm_read_skip){
			sFlowRemainder = (sFlowCounter + 119) % 128;
			AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);
			return true;
		}

		else if(itemId == R.id.context_opt_add_picture_from_camera) {
			PictureAnnotationHandler.openPictureAnnotationCamera(null);
			return true;
		}

		else if(itemId == R.id.context_opt_add_picture_from_gallery) {
			PictureAnnotationHandler.openPictureAnnotationGallery(null, null);
			return true;
		}

		else if (itemId==R.id.context_opt_delete_picture){
			sFlowRemainder = (sFlowCounter + 47) % 128;
			AppMembers.sDocumentView.removePictureRect();
			setWorkstepIconsVisibility(true);
			return true;
		}

		else if (itemId == R.id.context_opt_docarea_signature){
			if (AppMembers.sDocumentView.getCurView() != null) {
				// Creates an ad hoc signature rectangle at the long-press point stored in
				// AppMembers. The direct variant below also starts capture right away.
				AppMembers.sDocumentView.getCurView().createNewSignRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);
			}

			return true;
		}

		else if (itemId == R.id.context_opt_docarea_direct_signature){
			sFlowRemainder = (sFlowCounter + 119) % 128;
			if (sFlowRemainder % 2 != 0) {
				AppMembers.sDocumentView.getCurView();
				throw new ArithmeticException("/ by zero");
			}
			if(AppMembers.sDocumentView.getCurView() == null) {
				return true;
			}
			AppMembers.sDocumentView.getCurView().createNewSignRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);

			SignHandler.captureSignature();

			return true;
		}

		else if (itemId == R.id.context_opt_docarea_text_annotation) {
			try {
			if(AppMembers.sDocumentView.getCurView() == null) {
				sFlowRemainder = (sFlowCounter + 107) % 128;
				return true;
			}
			sFlowRemainder = (sFlowCounter + 87) % 128;
			// Clears the page view state, opens the text editor with the editor's current
			// visibility, and drops any form field and edit state before the new annotation is
			// placed.
			AppMembers.sDocumentView.getCurView().setState(TouchImageViewState.NONE);
			AppMembers.sDocumentView.unsetAktTextAnnotation();
			AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility());

			AppMembers.sDocumentView.unsetAktPdfFormField();
			AppMembers.sDocumentView.resetEditState();

				// createNewTextAnnotationOnScreen may return null, and then nothing is added.
				// Otherwise the annotation is listed and laid out, the input box is placed over
				// its screen rectangle at its text size, and it is selected.
				final TextAnnotation textAnnotation = AppMembers.sDocumentView.getCurView().createNewTextAnnotationOnScreen(null, AppMembers.sLongPressX, AppMembers.sLongPressY);
				if(textAnnotation != null) {
					AppMembers.sDocumentView.mTextAnnotations.add(textAnnotation);
					textAnnotation.generateAllTextRects();
					Draw.updateTextAnnotationEditText(AppMembers.sDocumentView.mTextinput, textAnnotation.mScreenRect, textAnnotation.mPaint.getTextSize());
					AppMembers.sDocumentView.selectTextAnnotation(textAnnotation, true);
					AppMembers.sDocumentView.invalidate();
					sFlowRemainder = (sFlowCounter + 107) % 128;
				} else {
					sFlowCounter = (sFlowRemainder + 47) % 128;
				}



			} catch (Exception e) {
			// Any failure is only printed; the item still counts as handled.
			e.printStackTrace();
			}


			return true;
		}

		else if (itemId == R.id.context_opt_docarea_picture_annotation) {
			sFlowCounter = (sFlowRemainder + 97) % 128;
			if(AppMembers.sDocumentView.getCurView() != null) {
				AppMembers.sDocumentView.getCurView().createNewPictureRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);
			}
			return true;
		}

		else {
			// The three cancel ids (context_opt_cancel, context_text_annotation_opt_cancel and
			// context_opt_docarea_cancel) clear the signature, picture and text selections. Any
			// other id goes to super.
			if (itemId != R.id.context_opt_cancel && itemId != R.id.context_text_annotation_opt_cancel) {
				sFlowCounter = (sFlowRemainder + 53) % 128;
				if (sFlowCounter % 2 == 0) {
					throw new ArithmeticException("/ by zero");
				}
				if (itemId != R.id.context_opt_docarea_cancel) {
					return super.onContextItemSelected(item);
				}
			}
			if(AppMembers.sDocumentView != null) {
				AppMembers.sDocumentView.unsetAktRect();
				AppMembers.sDocumentView.unsetPictureRect();
				AppMembers.sDocumentView.unsetAktTextAnnotation();
			}
			return true;
		}
	}

	/**
	 * Set document to page with index (i.e. selected Thumbnail) and load bitmap
	 */
	public void setPageBitmapFromThumbnailList(int sPageIndex, int sDocRefNumber, ZoomMode aktZoomMode){
		sFlowRemainder = (sFlowCounter + 91) % 128;
		final boolean failAfterwards = sFlowRemainder % 2 != 0;
		this.setPageBitmap(sPageIndex, sDocRefNumber, aktZoomMode);
		if (failAfterwards) {
			throw new ArithmeticException("/ by zero");
		}
	}

	/**
	 * Set document to page with index and load bitmap
	 */
	public void setPageBitmap(int newPageIndex, int newDocRefNumber, ZoomMode aktZoomMode) {

		// nothing to do while mWorkstepDocument is not initialized
		if (WorkstepDocumentHandler.mWorkstepDocument == null) {
			return;
		}

		// Records the requested page in the document, clamps it to the loaded pages and stops for
		// an unread agreement. It then either shows the cached page or starts a download of the
		// missing pages.
		sFlowCounter = (sFlowRemainder + 105) % 128;
		// The (page, docRef) pair becomes a flat index into the bitmap vector, which holds the
		// pages of every document reference one after another.
		final int documentIndex = (WorkstepDocumentHandler.mWorkstepDocument != null ?
				WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(newPageIndex, newDocRefNumber) : -1);
		if (sFlowCounter % 2 == 0) {
			throw new ArithmeticException("/ by zero");
		}
		// remember the requested page in the workstep document
		WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = newPageIndex;
		// Stored before any check below, so even when the agreement dialog stops the load, the
		// requested position is kept.
		WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = newDocRefNumber;

		if (AppMembers.sDocumentView.getBitmapRefVector() == null) {
			return;
		}

		// keep documentIndex within the range of the bitmap vector
		int absolutePageIndex = documentIndex;
		// Clamps the index into range; with 5 loaded pages, -1 becomes 0 and 7 becomes 4.
		if (absolutePageIndex < 0) {
			absolutePageIndex = 0;
		} else if (absolutePageIndex >= AppMembers.sDocumentView.getBitmapRefVector().size()){
			absolutePageIndex = AppMembers.sDocumentView.getBitmapRefVector().size()-1;
			sFlowCounter = (sFlowRemainder + 31) % 128;
		}

		// Check for a pending workstep agreement
		final WorkStepInformation workstepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;
		if (workstepInfo != null) {
			sFlowCounter = (sFlowRemainder + 101) % 128;
			final Policy policyInfo = workstepInfo.mPolicyInfo;
			if (policyInfo != null) {
				sFlowRemainder = (sFlowCounter + 39) % 128;
				final WorkstepTasks workstepTasks = policyInfo.mWorkstepTasks;
				if (workstepTasks != null) {
					sFlowRemainder = (sFlowCounter + 69) % 128;
					if (workstepTasks.getAgreementTask() != null &&
							WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus != null)
					{
						sFlowCounter = (sFlowRemainder + 105) % 128;
						final Task workstepAgreementTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask();
						// An unread agreement shows a dialog and returns without loading the page.
						// A declined agreement only shows a toast, and loading goes on.
						if(!workstepAgreementTask.isCompleted() && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Unread){
							// agreement not read yet: show the agreement dialog and stop here
							sFlowRemainder = (sFlowCounter + 95) % 128;
							// Which of the two dialog ids is shown follows the parity of the
							// shared counter.
							if (sFlowRemainder % 2 != 0) {
								AppContext.mCurrentActivity.showDialog(89);
								return;
							}
							AppContext.mCurrentActivity.showDialog(119);
							return;
						}
						if(!workstepAgreementTask.isCompleted() && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Declined){
							// the user has declined the agreement
							SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_agreement_declined), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}


		// werte im bitmapRefVector den entsprechenden index aus und lade das bitmap
		BitmapReference bitmapRef = AppMembers.sDocumentView.getBitmapRefVector().get(absolutePageIndex);
		// A missing entry leaves the view unchanged, though the document already holds the new
		// position.
		if (bitmapRef == null)
			return;

		// page changed: move the pager and reset the editing state of the previous page
		if (AppMembers.sDocumentView.getCurrentItem() != absolutePageIndex) {
            // The pager moves using the stored page and docRef, and form, text, freehand and
            // picture editing on the previous page is closed.
            AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
            AppMembers.sDocumentView.updateFormFillingEditTextVisibility();
            AppMembers.sDocumentView.hideEditTextAnnotation();	
			FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
			PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();

			// jump to next thumbnail
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				sFlowRemainder = (sFlowCounter + 91) % 128;
				ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(absolutePageIndex);
			}

			// cancel reading and signing made on previous page
			if (AutoSteppingHandler.sAutostepping == false) {
				// While autostepping, the reading, signature and picture selections are kept.
				AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
				AppMembers.sDocumentView.unsetAktRect();
				AppMembers.sDocumentView.unsetPictureRect();
			}

			// TouchImageView on new page has different DPI, switch to full page
			if ((AppMembers.sDocumentView.getCurView() != null) && 
					(AppMembers.sDocumentView.getCurView().mDPI != bitmapRef.getDPI()))
			{
				/* DEBUG LOG */SIGNificantLog.d("DocumentImage, setPageBitmap, AppMembers.sDocumentView DPI aktuelle seite: " + AppMembers.sDocumentView.getCurView().mDPI + ", AppMembers.sDocumentView DPI nächste seite: " + bitmapRef.getDPI() + ". ändere zoom mode von " + aktZoomMode + " auf ZoomMode.FullPage.");
				// A different DPI on the new page replaces the requested zoom with FullPage.
				aktZoomMode = ZoomMode.FullPage;
			}
		}

		// A cached page is drawn at once: the background becomes Document, the current page view
		// gets the zoom mode and setImage(null, mode), and an OutOfMemoryError shows a dialog
		// instead.
		if (bitmapRef.isCached2Disk()) {
			sFlowRemainder = (sFlowCounter + 41) % 128;
			// set background image
			AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;

			if (sFlowRemainder % 2 != 0) {
				try {
					AppMembers.sDocumentView.getCurView();
				} catch (OutOfMemoryError e) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
					return;
				}
				throw new NullPointerException();
			}

			try {
				// set image: either to next TouchImageView or to current one
				if (AppMembers.sDocumentView.getCurView() != null) {
					AppMembers.sDocumentView.getCurView().mAktZoomMode = aktZoomMode; 
					AppMembers.sDocumentView.getCurView().setImage(null, aktZoomMode);
				}

				// force a redraw of the view
				AppMembers.sDocumentView.invalidate();
			} catch (OutOfMemoryError e) {
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
			}
		} else   {
			/* DEBUG LOG */SIGNificantLog.d("setPageBitmap, habe seite " + absolutePageIndex + " nicht auf disk gefunden! Mu\u00df aus Netz laden!");

			// Seite aus dem Netz laden
			final SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(absolutePageIndex);
			// The position is recomputed from the clamped index, so the document holds a valid
			// pair while pages download.
			WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefAndPageNumber.getValue();
			WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefAndPageNumber.getKey();
			
			// Without a valid doc id, the pages come through getWorkstepDocumentImages_v1;
			// otherwise all page PNGs are fetched.
			if (!bitmapRef.hasValidDocId()) {
				WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
			} else {
				WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
			}
		}
	}

	/**
	 * Updates the global sync state and refreshes the sync state and workstep lists in the navigation drawer,
	 * always on the main thread
	 */
	public static void updateGlobalSyncState() {
		// Off the main thread, the work is posted to the main looper and this call returns before
		// it runs, so callers cannot count on the lists being updated yet.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(() -> {
				sFlowCounter = (sFlowRemainder + 25) % 128;
				SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
				if (sFlowCounter % 2 == 0) {
					throw new ArithmeticException("/ by zero");
				}
			});
			sFlowRemainder = (sFlowCounter + 79) % 128;

			return;
		}

		sFlowRemainder = (sFlowCounter + 51) % 128;
		SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);

		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
	}

    /**
	 * Diese Methode aktualisiert den Untertitel der ActionBar. Darin wird ausgegeben,
	 * wie viele Seiten schon gedownloadet sind. Sind alle Seiten im Cache, wird die Anzahl der offenen Tasks angezeigt.
	 */
	public void updateDownloadTextAndIcon() {
		
		// Without a document the subtitle is left as it is.
		if(WorkstepDocumentHandler.mWorkstepDocument == null)
			return;

		ArrayList<Integer> notDownloadedPages = new ArrayList<>();

		int pages;
		
		String text;
		
		if(WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector == null) {
			pages = 0;
		} else {
			pages = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.size();
		}

		int i = 0;
		int downloadedPages = 0;
		
		// Counts the pages already cached on disk; a missing page vector counts as zero pages.
		while(i < pages) {
			if(!WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(i)
                    .isCached2Disk()) {
				flowCounterA = (flowCounterB + 117) % 128;
				notDownloadedPages.add(i);
			} else {
				downloadedPages++;
			}
			
			i++;
			flowCounterB = (flowCounterA + 37) % 128;
		}
		
		// alle Seiten in Cache
		if(downloadedPages == pages) {
			flowCounterA = (flowCounterB + 77) % 128;
            // Once every page is cached, including the case of no pages at all (0 equals 0), the
            // subtitle switches to the open-task count.
            SIGNificantLog.d("updateDownloadTextAndIcon, rufe updateTaskListCount!");
			updateTaskListCount();
			
			return;
		}

        // For example, 3 of 5 cached pages give the plural text formatted with 3 and 5. The
        // single-page text only receives the page count.
        if(pages == 1) {
            text = String.format(this.getString(R.string.hint_downloading_page), pages);
        } else {
			text = String.format(this.getString(R.string.hint_downloading_pages), downloadedPages, pages);
        }
		
		this.getSupportActionBar().setSubtitle(text);
	}

	/**
	 * 
	 * Diese Methode akzeptiert einen Vector mit BitmapReferences. Mit der Methode deleteBitmapReference wird dann jeder Eintrag
	 * geloescht.
	 * 
	 * @param bitmapRefVector Vector mit den BitmapReferences
	 * @return null, sofern ein Vector uebergeben wurde, sonst der uebergebene Wert
	 */
	public static Vector<BitmapReference> deleteBitmapRefVector(Vector<BitmapReference> bitmapRefVector) {
	    // Each entry's files are deleted, but the vector is not emptied. Returning null lets
	    // callers drop their reference by assigning the result, as onDestroy does; a null argument
	    // comes back as null.
	    if(bitmapRefVector != null) {
	        Iterator<BitmapReference> iterator = bitmapRefVector.iterator();
	        flowCounterB = (flowCounterA + 49) % 128;

	        while(iterator.hasNext()) {
	            int counter = flowCounterB + 31;
	            flowCounterA = counter % 128;

	            deleteBitmapReference(iterator.next());

	            // Konsistenzpruefung der Ablaufzaehler
	            if(counter % 2 == 0) {
	                throw new ArithmeticException("/ by zero");
	            }
	        }
	        bitmapRefVector = null;
	    }
	    
	    return bitmapRefVector;
	}

	/**
	 * Diese statische Methode nimmt einen Bilddatenzeiger entgegen und loescht Thumbnail und Bitmap-Datei von der Festplatte,
	 * sofern diese vorhanden sind.
	 * 
	 * @param bitmapReference Bilddatenzeiger
	 */
	public static void deleteBitmapReference(BitmapReference bitmapReference) {
		
		// The reference must not be null. The thumbnail and the bitmap file are each deleted only
		// if they exist, and either deletion marks the reference as no longer cached.
		if(bitmapReference.getPath2Thumbnail() != null) {
			File thumbnailFile = new File(bitmapReference.getPath2Thumbnail());
			SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche thumbnail " + thumbnailFile + " zu löschen!");
	
			if(thumbnailFile.exists()) {
				thumbnailFile.delete();
				
				SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe thumbnail " + thumbnailFile + " gelöscht!");
				bitmapReference.setCached2Disk(false);
			}
		}

		if(bitmapReference.getPath2File() != null) {
			File bitmapFile = new File(bitmapReference.getPath2File());
			SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche bitmap " + bitmapFile + " zu löschen!");
			
			if(bitmapFile.exists()) {
				bitmapFile.delete();
				
				SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe bitmap " + bitmapFile + " gelöscht!");				
				bitmapReference.setCached2Disk(false);
				flowCounterA = (flowCounterB + 95) % 128;
			}
		}

		flowCounterB = (flowCounterA + 43) % 128;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SIGNificantLog.i("Significant", "DocumentImage, onDestroy, isFinishing(): " + String.valueOf(this.isFinishing()));

		// Only a real finish removes old app files and releases the static handlers. A
		// configuration change keeps them for the next instance.
		if(this.isFinishing()) {
			flowCounterB = (flowCounterA + 11) % 128;
            FileHandler.deleteOldAppFiles();
			this.releaseHandlers();
		}

		// Undone on every teardown, since onCreate registers the receiver and resolveServerUrl the
		// preference listener for each instance.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);

		// Timer stoppen
		if(this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer.purge();
			
			flowCounterB = (flowCounterA + 11) % 128;
		}
		
		if(AppMembers.sDocumentView != null) {
			// statische Bitmaps des TouchImageViewPager freigeben
			flowCounterB = (flowCounterA + 9) % 128;
			
			// The shared pager bitmaps and nine-patches are released on every teardown. Each dump
			// call's return value is stored back into its field.
			TouchImageViewPager.mCheckBoxBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mCheckBoxBitmap);
			TouchImageViewPager.mCheckBoxDisabledBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mCheckBoxDisabledBitmap);
			TouchImageViewPager.mRadioButtonBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRadioButtonBitmap);
			TouchImageViewPager.mRadioButtonDisabledBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRadioButtonDisabledBitmap);
			TouchImageViewPager.mRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectBitmap);
			TouchImageViewPager.mAdhocRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mAdhocRectBitmap);
			TouchImageViewPager.mTransactionCodeRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mTransactionCodeRectBitmap);
			TouchImageViewPager.mRectRequiredBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectRequiredBitmap);
	        TouchImageViewPager.mTransactionCodeRectRequiredBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mTransactionCodeRectRequiredBitmap);
			TouchImageViewPager.mRectSelectedBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectSelectedBitmap);
			TouchImageViewPager.mAdhocSelectedRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mAdhocSelectedRectBitmap);
	        TouchImageViewPager.mTransactionCodeRectSelectedBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mTransactionCodeRectSelectedBitmap);
	        TouchImageViewPager.mInactiveRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mInactiveRectBitmap);

			// 9Patch Bilder freigeben
			TouchImageViewPager.mRect9Patch = Bitmaps.dumpNinePatch(AppMembers.sDocumentView.getRectBitmap());
	        TouchImageViewPager.mTransactionCodeRect9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mTransactionCodeRect9Patch);
			TouchImageViewPager.mRectRequired9Patch = Bitmaps.dumpNinePatch(AppMembers.sDocumentView.getSignRectBitmap());
	        TouchImageViewPager.mTransactionCodeRectRequired9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mTransactionCodeRectRequired9Patch);
	        TouchImageViewPager.mInactiveRect9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mInactiveRect9Patch);
			
			TouchImageViewPager.mRectSelected9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mRectSelected9Patch);
	        TouchImageViewPager.mTransactionCodeRectSelected9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mTransactionCodeRectSelected9Patch);

			TouchImageViewPager.mConfirmReadingBorder = Bitmaps.dumpNinePatch(TouchImageViewPager.mConfirmReadingBorder);
			TouchImageViewPager.mConfirmReadingBorderRequired = Bitmaps.dumpNinePatch(TouchImageViewPager.mConfirmReadingBorderRequired);

			TouchImageViewPager.mComboBoxDrawable = Bitmaps.dumpNinePatch(TouchImageViewPager.mComboBoxDrawable);

			if(this.isFinishing()) {
				AutoSteppingHandler.onDestroy();
				
				// When the list or the link file exists, only the references are dropped and the
				// page files stay on disk.
				File recentWorkstepDocLinksFile = new File(this.getFilesDir(), "recentWorkstepDocLinks");
				
				// Hintergrundbilder nur loeschen, wenn weder eine Liste von WorkstepDocuments noch die Datei der letzten Links existiert
				if(WorkstepDocumentHandler.mWorkstepDocumentList == null
	                    && !recentWorkstepDocLinksFile.exists()) {
	                SIGNificantLog.d("DocumentImage, onDestroy, dumpe und lösche alle alten backgroundbitmaps!");
					AppMembers.sDocumentView.setBitmapRefVector(DocumentImage.deleteBitmapRefVector(
	                        AppMembers.sDocumentView.getBitmapRefVector()));
				} else {
	                SIGNificantLog.d("DocumentImage, onDestroy, nulle nur alle alten backgroundbitmaps und lösche sie nicht!");
					AppMembers.sDocumentView.setBitmapRefVector(null);
				}
			}
			
			// onCreate assigns the next pager to this field again.
			AppMembers.sDocumentView = null;
		}

		if(this.isFinishing()) {
			flowCounterB = (flowCounterA + 25) % 128;
			
			AppMembers.sSessionId = null;
			
			if(AttachAndAppendHandler.mTempFile != null) {
				if(AttachAndAppendHandler.mTempFile.exists()) {
					AttachAndAppendHandler.mTempFile.delete();
					flowCounterA = (flowCounterB + 31) % 128;
				}
			}
			
			mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(mAsyncWebServiceTask);

			// ConfigChangeAware Asynctasks loeschen
			GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksRunning());
			GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksQueued());

			// The caller receives RESULT_OK with an empty intent.
			this.setResult(Activity.RESULT_OK, new Intent());
			this.finish();
		}
	}

	/**
	 * Diese Methode ruft onDestroy der Handler (Singletons) auf, damit deren Referenzen freigegeben werden.
	 */
	private void releaseHandlers() {
		// Called from onDestroy only when finishing. Each static handler's onDestroy runs in turn,
		// followed by the billing helper and the notification handler.
		flowCounterB = (flowCounterA + 105) % 128;
		
		AppLockHandler.onDestroy();
		AttachAndAppendHandler.onDestroy();
		ConfirmReadingHandler.onDestroy();
		DialogHandler.onHandlerDestroy();
		FolderHandler.onDestroy();
		FormFillingHandler.onDestroy();
		LicenseHandler.onDestroy();
		LockPatternHandler.onDestroy();
		NavigationDrawerHandler.onDestroy();
		SyncTimeHandler.onDestroy();
		TemplateHandler.onDestroy();
		ThumbnailHandler.onDestroy();
		WorkstepDocumentHandler.onDestroy();
		Action2CallAfterSyncHandler.onDestroy();
		FileHandler.onDestroy();
		LocationHandler.onDestroy();
        TransactionCodeHandler.onDestroy();
		LoadBulkloadXMLHandler.onDestroy();
		SessionTimeOutHandler.onDestroy();
		KioskAdvertisementHandler.onDestroy();
		LicenseCombinationHandler.onDestroy();
		InAppBillingHelper.sharedInstance().onDestroy();
		NotificationHandler.onDestroy();

		int counter = flowCounterB + 19;
		flowCounterA = counter % 128;

		// Konsistenzpruefung der Ablaufzaehler
		if(counter % 2 == 0) {
			throw new NullPointerException();
		}
	}

	/**
	 * Diese Methode aktualisiert nun die Anzahl der offenen Tasks, die dann in der Subtitle Leiste eingeblendet werden!
	 */
	private void updateTaskListCount() {
		
		// Shows the open tasks as the action bar subtitle, formatted with open and total counts.
		// It clears the subtitle when the document has no task list or the total is zero.
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		boolean hasWorkstepTasks = false;

		if(workstepDocument != null) {
			WorkStepInformation workstepInfo = workstepDocument.mWorkstepInfo;

			if(workstepInfo != null) {
				Policy policyInfo = workstepInfo.mPolicyInfo;

				if(policyInfo != null) {
					int counter = flowCounterA + 105;
					flowCounterB = counter % 128;

					WorkstepTasks workstepTasks = policyInfo.mWorkstepTasks;

					// Konsistenzpruefung der Ablaufzaehler
					if(counter % 2 != 0) {
						throw new ArithmeticException("/ by zero");
					}

					hasWorkstepTasks = workstepTasks != null;
				}
			}
		}

		if(!hasWorkstepTasks) {
			// es sind keine Tasks vorhanden!
			this.getSupportActionBar().setSubtitle(null);

			return;
		}

		flowCounterB = (flowCounterA + 37) % 128;
		
		int readingsUrgentCount = 0;
		
		// Open tasks are counted; completed tasks and ReadAgreement tasks are skipped.
		for(Task task : workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
			if(task.isCompleted())
				continue;

			int counter = flowCounterA + 105;
			flowCounterB = counter % 128;

			// Konsistenzpruefung der Ablaufzaehler
			if(counter % 2 != 0) {
				throw new NullPointerException();
			}

			if(task.mType == TaskType.ReadAgreement)
				continue;

			int stepCounter = flowCounterB + 123;
			flowCounterA = stepCounter % 128;

			if(stepCounter % 2 == 0) {
				readingsUrgentCount += 37;
				continue;
			}

			readingsUrgentCount++;
		}
		
		// The total counts every task, minus one when an agreement task exists.
		int readingsUrgentCountTotal = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();

		// der agreementTask wird nicht mitgezaehlt!
		if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null) {
			readingsUrgentCountTotal--;
		}

		// In the standalone app, two preferences make ad hoc signature rectangles and ad hoc
		// picture rectangles count as tasks as well.
		boolean isStandaloneActive = AppContext.isStandaloneApp() && AppContext.mPreferences.getBoolean(AppContext.mResources
                .getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool
				.pref_default_standalone_adhoc_sign_asTasks));

		if(isStandaloneActive) {
			flowCounterA = (flowCounterB + 35) % 128;
		}
		
		boolean isStandaloneActive2 = AppContext.isStandaloneApp() && AppContext.mPreferences.getBoolean(AppContext.mResources
                .getString(R.string.pref_key_standalone_adhoc_picture_asTask), AppContext.mResources.getBoolean(R.bool
				.pref_default_standalone_adhoc_picture_asTasks));
		
		int begunReadingsUrgent = 0;
		int readingsCount = 0;

		// Adhoc Signaturfelder als Tasks zaehlen
		if(isStandaloneActive) {
			int counter = flowCounterA + 69;
			flowCounterB = counter % 128;

			// Konsistenzpruefung der Ablaufzaehler
			if(counter % 2 != 0) {
				WorkstepDocumentHandler.mWorkstepDocument.mRects.iterator();
				throw new NullPointerException();
			}

			for(SignatureRectangle signRect : WorkstepDocumentHandler.mWorkstepDocument.mRects) {
				if(!signRect.isSignatureAdhoc()) {
					continue;
				}

				readingsCount++;

				if(signRect.mIsCompleted) {
					begunReadingsUrgent++;
				}
			}
		}
		
		// Adhoc Bildfelder als Tasks zaehlen
		if(isStandaloneActive2) {
			ArrayList<PictureRectangle> pictureRects = WorkstepDocumentHandler.mWorkstepDocument.mPictureRects;

			if(pictureRects != null) {
				for(PictureRectangle pictureRect : pictureRects) {
					if(pictureRect.isPictureAdhoc()) {
						readingsCount++;
						
						if(pictureRect.mIsCompleted) {
							begunReadingsUrgent++;
	                    }
					}
				}
			}
		}

		// Worked example: a completed agreement, two open tasks, one completed task, and two ad
		// hoc signature rectangles of which one is completed. Open = 2 + (2 − 1) = 3 and total = 4
		// − 1 + 2 = 5, so the format gets 3 and 5.
		readingsUrgentCount += (readingsCount - begunReadingsUrgent);
		readingsUrgentCountTotal += readingsCount;

		if(readingsUrgentCountTotal == 0) {
			this.getSupportActionBar().setSubtitle(null);
			return;
		}
		
		String title = String.format(this.getString(R.string.tasklistentries), readingsUrgentCount, readingsUrgentCountTotal);
		this.getSupportActionBar().setSubtitle(title);
	}

	/**
	 * Diese Methode versteckt/zeigt die Workstep-Icons (Sync und Downloads)
	 * 
	 * @param visible true, fuer Sichtbar, false fuer Unsichtbar
	 */
	@SuppressLint("NewApi")
    public void setWorkstepIconsVisibility(boolean visible) {
		
		flowCounterB = (flowCounterA + 71) % 128;
		
		// onPrepareOptionsMenu reads this flag, so the menu is invalidated right after it is set.
		// The task count and the sync state are refreshed as well.
		AppMembers.sWorkstepIconsVisibility = visible;
		this.invalidateOptionsMenu();

        SIGNificantLog.d("setWorkstepIconsVisibility, rufe updateTaskListCount!");
        updateTaskListCount();
        updateGlobalSyncState();

		flowCounterA = (flowCounterB + 3) % 128;
	}

    /**
     * Finishes the current activity if AppMembers.sFinishAfterIntentProcessed is set. The result code is RESULT_OK on success,
     * RESULT_CANCELED otherwise.
     * @param success boolean flag for success
     */
    public static void finishAfterIntentProcessed(boolean success) {
    	flowCounterA = (flowCounterB + 85) % 128;
    	
        // The flag comes from the launching intent in processIntent, or from the retained map;
        // without it the activity stays open. The result goes to whichever activity
        // AppContext.mCurrentActivity holds.
        if(AppMembers.sFinishAfterIntentProcessed) {
            AppContext.mCurrentActivity.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            AppContext.mCurrentActivity.finish();
        }
        
        flowCounterB = (flowCounterA + 39) % 128;
    }

	/**
	 * Toggles the zoom mode of the current page between full page and fit to width and navigates
	 * to the position the screen was touched
	 *
	 * @param x the x-position on screen where the user touched
	 * @param y the y-position on screen where the user touched
	 */
	public void switchAktZoomMode(float x, float y)
	{
		boolean mode = true;

		if (AppMembers.sDocumentView.getCurrentItem() < 0 || AppMembers.sDocumentView.getCurView() == null) {
			return;
		}

		// No zoom switch/touch for freehand annotation
		if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation)
		{
			return;
		}

		if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle ||
			AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help)
		{
			return;
		}

		// The touch point grows to a 30 by 30 pixel square (15 on each side). It is mapped into
		// page coordinates with the inverted matrix before the zoom changes; if the matrix cannot
		// be inverted, invert leaves the new Matrix as identity.
		int touchPointEnlargmentSize = 15;
		RectF touchRect = new RectF(x - touchPointEnlargmentSize, y - touchPointEnlargmentSize,
			x + touchPointEnlargmentSize, y + touchPointEnlargmentSize);

		// normalise touchRect
		Matrix inDocumentMatrix = new Matrix();
		AppMembers.sDocumentView.getCurMatrix().invert(inDocumentMatrix);
		RectF normalisedTouchRect = new RectF();
		inDocumentMatrix.mapRect(normalisedTouchRect, touchRect);

		// FullPage switches to Fit2Width; any other mode, including FullKeep, switches to
		// FullPage.
		mode = AppMembers.sDocumentView.getCurView().mAktZoomMode == ZoomMode.FullPage;

		if (!mode)
		{
			AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullPage;
		}
		else
		{
			AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.Fit2Width;
		}

		// Regenerate the page bitmap for the new zoom mode
		if (AppMembers.sDocumentView.getCurrentItem() >= 0)
		{
			SIGNificantDataPair docRefAndPageNumber = null;
			if (WorkstepDocumentHandler.mWorkstepDocument != null)
			{
				docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			}
			else
			{
				// Without a document, the current item is used as the page of docRef 1.
				docRefAndPageNumber = new SIGNificantDataPair(1, AppMembers.sDocumentView.getCurrentItem());
			}
			setPageBitmap((int) docRefAndPageNumber.getValue(), (int) docRefAndPageNumber.getKey(),
				AppMembers.sDocumentView.getCurView().mAktZoomMode);
		}
		else
		{
			AppMembers.sDocumentView.invalidate();
		}

		// Only a zoom other than FullPage needs scrolling: the page rectangle is mapped with the
		// new matrix, and the view moves there.
		if (AppMembers.sDocumentView.getCurView().mAktZoomMode != ZoomMode.FullPage)
		{
			// navigate to the appropriate document section
			RectF docViewTouchRect = new RectF();
			AppMembers.sDocumentView.getCurMatrix().mapRect(docViewTouchRect, normalisedTouchRect);
			AppMembers.sDocumentView.navigateToRect(docViewTouchRect);
		}

		// 150 ms later, on the UI thread, any active form field is released. The Handler takes the
		// looper of the calling thread, here the UI thread.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (AppMembers.sDocumentView != null)
						{
							AppMembers.sDocumentView.unsetAktPdfFormField();
						}
					}
				});
			}
		}, 150);
	}

	// --------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------

	/**
	 * Finish the activity with appropriate results and return to the calling activity
	 *
	 * @param lastOpenedDocumentAfterCloseId the id that is to be written to the result intent
	 * @param docUnchanged                   true to finish with RESULT_OK, otherwise RESULT_CANCELED
	 */
	public static void finishActivity(String lastOpenedDocumentAfterCloseId, boolean docUnchanged)
	{
		// The id travels in the result intent under LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED. The
		// activity that finishes is whichever one AppContext.mCurrentActivity holds.
		Intent data = new Intent();
		data.putExtra("LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED", lastOpenedDocumentAfterCloseId);
		AppContext.mCurrentActivity.setResult((docUnchanged == true ? Activity.RESULT_OK : Activity.RESULT_CANCELED),
			data);
		AppContext.mCurrentActivity.finish();
	}

	/**
	 * Enumerate and set up the available views in the layout, creates and registers listeners and
	 * other elements like spinners and buttons
	 */
	private void setupViews()
	{
		// Tapping the page number opens the thumbnail list, but only when pages exist and no input
		// mode other than document lock is active.
		pageNumberView = (TextView) findViewById(R.id.page);
		if (pageNumberView != null)
		{
			pageNumberView.setClickable(true);
			pageNumberView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (AppMembers.sDocumentView != null)
					{
						if (AppMembers.sDocumentView.getBitmapRefVector() != null
							&& AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
						{
							InputMode aktInputMode = AppMembers.sDocumentView.getActInputMode();
							if (aktInputMode == InputMode.None || aktInputMode == InputMode.DocumentLock)
							{
								ThumbnailHandler.sharedInstance().showThumbnailList();
								if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
								{
									ThumbnailHandler.sharedInstance().mThumbnailListView.requestLayout();
								}
							}
						}
					}
				}
			});
		}
		// The envelope title opens the thumbnail list under the same conditions.
		envelopeTitleView = (TextView) findViewById(R.id.page_envelope_title);
		if (envelopeTitleView != null)
		{
			envelopeTitleView.setClickable(true);
			envelopeTitleView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (AppMembers.sDocumentView.getBitmapRefVector() != null
						&& AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
					{
						InputMode aktInputMode = AppMembers.sDocumentView.getActInputMode();
						if (aktInputMode == InputMode.None || aktInputMode == InputMode.DocumentLock)
						{
							ThumbnailHandler.sharedInstance().showThumbnailList();
							ThumbnailHandler.sharedInstance().mThumbnailListView.requestLayout();
						}
					}
				}
			});
		}

		// setup for text annotation gui elements
		TextAnnotateHandler.setupGuiButtons(DocumentImage.this);

		// setup for freehand signature gui elements
		FreehandAnnotationHandler.sharedInstance().setupGuiButtons(DocumentImage.this);

		// setup for picture annotation gui elements
		PictureAnnotationHandler.sharedInstance().setupGuiButtons(DocumentImage.this);

		// small displays
		int spinnerTextViewID = android.R.layout.simple_spinner_item;
		int spinnerDropdownTextViewID = android.R.layout.simple_spinner_item;
		// Screens with a diagonal below the smartphone limit get the smaller spinner layouts.
		if (Calculate.CalcScreenDiagonal(getResources()) < FeatureDetector.MAX_SMARTPHONE_SCREENDIAGONAL)
		{
			spinnerTextViewID = R.layout.spinner_small;
			spinnerDropdownTextViewID = R.layout.spinner_extra_small;
		}

		// spinner font
		Spinner dynspinner = (Spinner) findViewById(R.id.spinnerFont);
		ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(DocumentImage.this,
			R.array.font_namesArray, spinnerTextViewID);
		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dynspinner.setAdapter(fontAdapter);
		dynspinner.setOnItemSelectedListener(new FontSelectListener());
		// end spinner font

		// spinner font size
		Spinner spinnerFontSize = (Spinner) findViewById(R.id.spinnerFontSize);
		ArrayAdapter<Integer> fontSizeAdapter = new ArrayAdapter(DocumentImage.this, spinnerDropdownTextViewID);
		// Font size values come from resources as an int array and are boxed so the ArrayAdapter
		// can hold them.
		int []fontSizesValuesArray = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);
		Integer[] fontARRAY = ArrayUtils.toObject(fontSizesValuesArray);

		fontSizeAdapter.addAll(fontARRAY);
		fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFontSize.setAdapter(fontSizeAdapter);
		spinnerFontSize.setOnItemSelectedListener(new FontSizeSelectListener());

		int prefSize;
		try
		{
			// Falls back to 12 when the resource cannot be read.
			prefSize = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
		}
		catch (Exception ex)
		{
			prefSize = 12;
		}
		TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(spinnerFontSize, prefSize, fontSizesValuesArray);
		// end spinner font size

		// spinner font color
		Spinner spinnerFontColor = (Spinner) findViewById(R.id.spinnerFontColor);
		ColorListAdapter customListAdapter = new ColorListAdapter(DocumentImage.this, R.array.color_palette_predefined_colors, R.array.color_palette_color_names);
		spinnerFontColor.setAdapter(customListAdapter);
		spinnerFontColor.setOnItemSelectedListener(new FontColorSelectListener());

		int iColorPrefs;
		try
		{
			// Falls back to black when the resource cannot be read.
			iColorPrefs = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
		}
		catch (Exception ex)
		{
			iColorPrefs = Color.BLACK;
		}
		TextAnnotateHandler.setTextAnnotationFontColorInSpinner(spinnerFontColor, iColorPrefs);
		// end spinner font color

		// handling clicks on B
		Button boldTxtBtn = (Button) findViewById(R.id.boldButton);
		// The bold button's own typeface holds the toggle: bold turns it off, anything else turns
		// it on, and the italic button's state is merged in. For example, turning bold on while
		// italic is on gives BOLD_ITALIC. The result goes to the input box, and to the selected
		// annotation, with a new change time, when its boldness differs.
		boldTxtBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Button bt = (Button) findViewById(R.id.boldButton);
				TextView italicTxtBtn = (Button) findViewById(R.id.italicButton);
				Typeface oldTypeFace = bt.getTypeface();
				Typeface oldItalicTypeFace = italicTxtBtn.getTypeface();
				EditText textEditView = (EditText) findViewById(R.id.textinput);

				int newTypeface = Typeface.NORMAL;
				if (oldTypeFace != null)
				{
					if (oldTypeFace.isBold())
					{
						newTypeface = Typeface.NORMAL;
						bt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), newTypeface);
						if (oldItalicTypeFace != null && oldItalicTypeFace.isItalic())
						{
							newTypeface = Typeface.ITALIC;
						}
						bt.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
					}
					else
					{
						newTypeface = Typeface.BOLD;
						bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), newTypeface);
						if (oldItalicTypeFace != null && oldItalicTypeFace.isItalic())
						{
							newTypeface = Typeface.BOLD_ITALIC;
						}
						bt.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
					}
				}
				else
				{
					newTypeface = Typeface.BOLD;
					bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), newTypeface);
					if (oldItalicTypeFace != null && oldItalicTypeFace.isItalic())
					{
						newTypeface = Typeface.BOLD_ITALIC;
					}
					bt.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
				}
				Spinner dynspinner = (Spinner) findViewById(R.id.spinnerFont);
				String fontFamily =
					AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[dynspinner.getSelectedItemPosition()];

				Typeface newTypeFace = Fonts.getFontFromFontFamilyName(fontFamily, newTypeface);
				// Inform the Editview about the typeface as well
				textEditView.setTypeface(newTypeFace);

				// apply the new typeface to the selected text annotation
				if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null &&
					AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
				{
					if (AppMembers.sDocumentView.isAktTextAnnotationSelected() &&
						AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isBold() != newTypeFace.isBold())
					{
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
						AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(newTypeFace);
						AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
						AppMembers.sDocumentView.invalidate();
					}
				}
			}
		});
		// end B button

		// handling clicks on I
		Button italicTxtBtn = (Button) findViewById(R.id.italicButton);
		italicTxtBtn.setMinEms(2);
		// Mirrors the bold handler with the roles of bold and italic swapped.
		italicTxtBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Button boldTxtBtn = (Button) findViewById(R.id.boldButton);
				Button italicTxtBtn = (Button) findViewById(R.id.italicButton);
				Typeface oldTypeFace = boldTxtBtn.getTypeface();
				Typeface oldItalicTypeFace = italicTxtBtn.getTypeface();
				EditText textEditView = (EditText) findViewById(R.id.textinput);

				int newTypeface = Typeface.NORMAL;

				if (oldItalicTypeFace != null)
				{
					if (oldItalicTypeFace.isItalic())
					{
						newTypeface = Typeface.NORMAL;
						italicTxtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), newTypeface);
						if (oldTypeFace != null && oldTypeFace.isBold())
						{
							newTypeface = Typeface.BOLD;
						}
						italicTxtBtn.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
					}
					else
					{
						newTypeface = Typeface.ITALIC;
						italicTxtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), newTypeface);
						if (oldTypeFace != null && oldTypeFace.isBold())
						{
							newTypeface = Typeface.BOLD_ITALIC;
						}
						italicTxtBtn.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
					}
				}
				else
				{
					newTypeface = Typeface.ITALIC;
					italicTxtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), newTypeface);
					if (oldTypeFace != null && oldTypeFace.isBold())
					{
						newTypeface = Typeface.BOLD_ITALIC;
					}
					italicTxtBtn.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
				}
				Spinner dynspinner = (Spinner) findViewById(R.id.spinnerFont);
				String fontFamily = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[dynspinner.getSelectedItemPosition
					()];

				Typeface newTypeFace = Fonts.getFontFromFontFamilyName(fontFamily, newTypeface);
				// Inform the Editview about the typeface as well
				textEditView.setTypeface(newTypeFace);

				// apply the new typeface to the selected text annotation
				if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null &&
					AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
				{
					if (AppMembers.sDocumentView.isAktTextAnnotationSelected() &&
						AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isItalic() != newTypeFace.isItalic())
					{
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
						AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(newTypeFace);
						AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
						AppMembers.sDocumentView.invalidate();
					}
				}
			}
		});
		// end I button

		updateDownloadTextAndIcon();

		// Form filling is set up last, after the subtitle shows the download progress or the task
		// count.
		FormFillingHandler.init(DocumentImage.this);

	}

	/**
	 * Updates the navigation bar and sets up the content appropriately
	 *
	 * @param curPage  the page that is currently displayed
	 * @param pageSize the total number of pages available
	 */
	public static void updateNavigationBar(int curPage, int pageSize)
	{
		// curPage is 1-based. A value of zero or less, or a non-positive page count, hides all
		// navigation views.
		if (curPage > 0 && pageSize > 0)
		{
			SIGNificantDataPair docRefAndPageNumber =
				WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(curPage - 1);

			if (pageNumberView != null)
			{
				WorkstepDocument wsDoc = WorkstepDocumentHandler.mWorkstepDocument;
				if (wsDoc != null && wsDoc.hasEnvelopes() == true)
				{
					// With envelopes, the text counts within the envelope, and the docRef key is a
					// 1-based index into the envelope lists. For example, docRef 2, page 0 and
					// envelope page counts [3, 4] give "1/4". Without envelopes the text is
					// curPage/pageSize.
					List<Integer> numberOfPagesForEachEnvelope = WorkstepDocumentHandler.mWorkstepDocument.
						getEnvelopePageCounts();
					pageNumberView.setText(((int) docRefAndPageNumber.getValue() + 1)
						+ "/"
						+ numberOfPagesForEachEnvelope.get((int) docRefAndPageNumber.getKey() - 1));
				}
				else
				{
					pageNumberView.setText(Integer.toString(curPage) + "/" + Integer.toString(pageSize));
				}
				pageNumberView.setVisibility(View.VISIBLE);
			}
			if (envelopeTitleView != null)
			{
				WorkstepDocument wsDoc = WorkstepDocumentHandler.mWorkstepDocument;
				if (!(wsDoc != null && wsDoc.hasEnvelopes() == true))
				{
					envelopeTitleView.setVisibility(View.GONE);
				}
				else
				{
					List<String> envelopesNames = WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeNames();
					// The same 1-based docRef picks the envelope name.
					envelopeTitleView.setText(envelopesNames.get((int) docRefAndPageNumber.getKey() - 1));
					envelopeTitleView.setVisibility(View.VISIBLE);
				}
			}
			if (messageView != null)
			{
				// messageView shows before the last page, and infoView after the first.
				if (curPage < pageSize)
				{
					messageView.setVisibility(View.VISIBLE);
				}
				else
				{
					messageView.setVisibility(View.GONE);
				}
			}
			if (infoView != null)
			{
				if (curPage > 1)
				{
					infoView.setVisibility(View.VISIBLE);
				}
				else
				{
					infoView.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			if (pageNumberView != null)
			{
				pageNumberView.setVisibility(View.GONE);
			}
			if (envelopeTitleView != null)
			{
				envelopeTitleView.setVisibility(View.GONE);
			}
			if (messageView != null)
			{
				messageView.setVisibility(View.GONE);
			}
			if (infoView != null)
			{
				infoView.setVisibility(View.GONE);
			}
		}

		if (pageNumberView != null)
		{
			// Asks the parent to lay out again, since texts and visibilities may have changed.
			pageNumberView.getParent().requestLayout();
		}
	}

    @Override
    public boolean onDrag(View v, DragEvent data) {
        // For ACTION_DRAG_STARTED, the return value decides whether this view gets the rest of the
        // drag; false means no further events.
        boolean didDragWork = true;
        int action = data.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The standalone app needs the storage permission before accepting dropped files.
                if (AppContext.isStandaloneApp()) {
                    // A false result from requestStoragePermission declines the drag in the
                    // standalone app.
                    if (!PermissionsHandler.sharedInstance().requestStoragePermission(this)) {
                        didDragWork = false;
                        break;
                    }
                }

                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);

                // Determine if this ClipData MIME type is accepted by this View.
                ClipDescription clipDescription = data.getClipDescription();
                if (clipDescription != null) {
                    // Every listed MIME type must be allowed; a single other type declines the
                    // whole drag.
                    for (int i = 0; i < clipDescription.getMimeTypeCount(); i++) {
                        if (!mAllowedMimeTypes.contains(clipDescription.getMimeType(i))) {
                            didDragWork = false;
                            break;
                        }
                    }
                }

                if (didDragWork) {
                    SIGNificantLog.d("Dragging started in other app ... drop the files!");
                } else {
                    SIGNificantLog.d("Dragging started in other app ... but sadly with the false data.");
                }

                if (dragIndicatorContainer != null) {
                    // The indicator shows only for an accepted drag and stays disabled until the
                    // drag enters the view.
                    dragIndicatorContainer.setVisibility(didDragWork ? View.VISIBLE : View.GONE);
                    dragIndicatorContainer.setEnabled(false);
                    dragIndicatorContainer.bringToFront();
                    if (dragIndicatorImage != null) {
                        dragIndicatorImage.setEnabled(false);
                    }
                    if (dragIndicatorText != null) {
                        dragIndicatorText.setEnabled(false);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                SIGNificantLog.d("Successfully dropped the element here ... hopefully not too hard ;)");
                // requestDragAndDropPermissions grants temporary access to the content URIs
                // carried by the drop.
                requestDragAndDropPermissions(data);
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    ArrayList<Uri> files = new ArrayList<>();
                    // The URI of every clip item is collected and passed on as one list.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        files.add(clipData.getItemAt(i).getUri());
                    }
                    WorkstepDocumentHandler.loadWorkstepFromNonSignificantUri(files, true);
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                SIGNificantLog.d("Dragged element has hit the view ...");
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setEnabled(true);
                    if (dragIndicatorImage != null) {
                        dragIndicatorImage.setEnabled(true);
                    }
                    if (dragIndicatorText != null) {
                        dragIndicatorText.setEnabled(true);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                SIGNificantLog.d("Dragged element no longer hits the view ...");
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setEnabled(false);
                    if (dragIndicatorImage != null) {
                        dragIndicatorImage.setEnabled(false);
                    }
                    if (dragIndicatorText != null) {
                        dragIndicatorText.setEnabled(false);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                SIGNificantLog.d("Dropping has ended ...");
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setVisibility(View.GONE);
                }
                // ACTION_DRAG_ENDED returns false.
                didDragWork = false;
                break;
            default:
                // no specific treatment for other actions
        }
        return didDragWork;
    }

    public void refreshDocumentTitle() {
        String title;
        // Title order: the workstep name; otherwise the document's file name when it has a doc id;
        // otherwise the app name.
        if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName != null) {
            title = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
        } else if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() != null) {
            title = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getDocId() != null ? WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() : AppContext.getAppName();
        } else {
            title = AppContext.getAppName();
        }

        SIGNificantLog.d("Significant refreshDocumnetTitle called ... title = " + title);

        getSupportActionBar().setTitle(title);
    }

    private String resolveServerUrl() {
        // Besides returning the server URL, this registers the preference listener that onDestroy
        // unregisters, settles pen mode, reads the data folder name and rewrites outdated server
        // URLs in preferences.
        final boolean isClientApp = AppContext.isClientApp();

        // Put default finger / pen mode
        boolean penModeValue;
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

        // Pen mode is on when it is stored as on, or when the device has a pen.
        penModeValue = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
        if (!penModeValue) {
            penModeValue = PenDeviceDetector.isDeviceWithPen();
        } else {
            PenDeviceDetector.newPenDetected();
        }
        if (!penModeValue) {
            // Without pen mode, the stored flag becomes the opposite of finger-allowed-to-sign, so
            // a default that allows fingers writes false. With pen mode it is forced to true only
            // when finger signing is not allowed.
            AppContext.mPreferences.putBoolean(getResources().getString(R.string.pref_key_usepenmode),
                    AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) == false);
        } else {
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) == false) {
                AppContext.mPreferences.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
            }
        }

        // Falls back to the default folder set by initAppConfiguration, which therefore has to run
        // first.
        FileHandler.sPublicsigdatafolder = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigdata_folder),
                FileHandler.sDefaultPublicsigdatafolder);

        // drop the stored gfx quality setting
        AppContext.mPreferences.remove(getResources().getString(R.string.pref_key_gfx_quality));

        // Replace outdated server URLs with the current default
        String server = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_server_url),
                getResources().getString(R.string.pref_default_server4_url));
        // A URL that equals either old default (ignoring case) or contains it is replaced by the
        // current default, which is also written back.
        if (server.equalsIgnoreCase(getResources().getString(R.string.pref_default_OLD_server_url))
                || server.equalsIgnoreCase(getResources().getString(R.string.pref_default_server_url))
                || server.contains(getResources().getString(R.string.pref_default_OLD_server_url))
                || server.contains(getResources().getString(R.string.pref_default_server_url))) {
            server = getResources().getString(R.string.pref_default_server4_url);
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_server_url)
                    , server);
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }

        if (isClientApp) {
            // Client apps get this suffix appended to the server URL.
            server += "/WorkstepController.";
        }

        return server;
    }

    private void preserveActiveDocument() {
        // The branches run in order. A locked document is always recorded, with its lock end time.
        // Otherwise, with the option on, the workstep id is recorded with lock end -1, or else the
        // background type name, or else Idle. With the option off the key is removed, and
        // processIntent reads the key for launches from recents.
        final boolean preserveActiveDocumentOption = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_preserve_active_document),
                getResources().getBoolean(R.bool.pref_default_preserve_active_document));
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            // if a document is selected, which is locked!
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            AppContext.mPreferences.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended),
                    LockPatternHandler.sDocumentLockTimeEnding);
        } else if (preserveActiveDocumentOption && WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
            // an opened document should be preserved
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            AppContext.mPreferences.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended),
                    -1L);
        } else if (preserveActiveDocumentOption && AppMembers.sDocumentView != null && AppMembers.sDocumentView.mBackgroundImageType != null) {
            // a background image is set
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), AppMembers.sDocumentView.mBackgroundImageType.name());
        } else if (preserveActiveDocumentOption) {
            // otherwise preserve the default background image
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), BackgroundImageType.Idle.name());
        } else {
            // if no document is set, remove the preserved-preference-key of the known preferences
            AppContext.mPreferences.remove(getResources().getString(R.string.pref_key_preserved_document));
        }

    }

    public static void sendBroadcast2CaptureSignature(int status, int internalErrorCode) {
        // Received by the receiver that onCreate registers. A negative error code is left out of
        // the intent.
        Intent intent = new Intent("bio-verification");
        intent.putExtra("status", status);
        if (internalErrorCode >= 0) {
            intent.putExtra("internalErrorCode", internalErrorCode);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(intent);
    }

    public static void sendBroadcast2CaptureSignature(int status, String unlocalizedErrorMessage) {
        Intent intent = new Intent("bio-verification");
        intent.putExtra("status", status);
        // TextUtils.isEmpty already covers null, so only a non-empty message is added.
        if (unlocalizedErrorMessage != null && !TextUtils.isEmpty(unlocalizedErrorMessage)) {
            intent.putExtra("unlocalizedError", unlocalizedErrorMessage);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(intent);
    }

	/*
	 * Task Handler
	 */
	public void executeNextTask(Task pNextTask, boolean pIsFinished, boolean pIsReject) {
		// Close navigation drawer if not tablet or not in landscape orientation;
		// on a tablet in landscape only if the navigation drawer is not enabled there
		if (!NavigationDrawerHandler.sharedInstance().mIsTablet
				|| getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// On a phone, or on a tablet in portrait, the drawer always closes. On a tablet in
			// landscape it closes only when the drawer is not enabled there.
			NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
		} else if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flowCounterB = (flowCounterA + 95) % 128;
			if (flowCounterB % 2 != 0) {
				NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape();
				throw null;
			}
			if (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
				NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
			}
		}

		// Default pair: docRef 1 and page -1. Attachment, append and other tasks keep it, so only
		// docRef 1 is applied below.
		SIGNificantDataPair<Integer, Integer> docRefNumberAndPageIndexPair = new SIGNificantDataPair<>(1, -1);

		switch (pNextTask.mType) {
			case AddAttachment:
			case AppendPages:
				AttachAndAppendHandler.taskClicked(pNextTask);
				break;
			case 	SignField:
				docRefNumberAndPageIndexPair = SignHandler.taskClicked(pNextTask, pIsFinished);
				break;
			case FillFormsGroup:
				docRefNumberAndPageIndexPair = FormFillingHandler.taskClicked(pNextTask, pIsFinished, pIsReject);
				break;
			case ConfirmReading:
				docRefNumberAndPageIndexPair = ConfirmReadingHandler.taskClicked(pNextTask);
				break;
			case AddPictureAnnotation:
				docRefNumberAndPageIndexPair = PictureAnnotationHandler.taskClicked(pNextTask, pIsFinished);
				break;
			default:
				break;
		}

		// Handlers return a 1-based page, which is stored 0-based. For example, (2, 3) sets docRef
		// 2 and page index 2, and then setPageBitmap(2, 2, FullPage) runs.
		if (docRefNumberAndPageIndexPair.getValue() != -1) {
			flowCounterA = (flowCounterB + 7) % 128;
			if (flowCounterA % 2 != 0) {
				WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefNumberAndPageIndexPair.getValue() - 1;
			} else {
				WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefNumberAndPageIndexPair.getValue()
						- 1;
			}
		}

		if (docRefNumberAndPageIndexPair.getKey() != -1) {
			flowCounterB = (flowCounterA + 31) % 128;
			WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefNumberAndPageIndexPair.getKey();
			flowCounterB = (flowCounterA + 55) % 128;
		}

		// Nothing is shown while the page index or the docRef is still -1.
		if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex != -1) {
			flowCounterB = (flowCounterA + 3) % 128;
			if (WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber != -1) {
				flowCounterA = (flowCounterB + 59) % 128;
				if (flowCounterA % 2 == 0) {
					setPageBitmap(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
							WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);
					int i = 94 / 0;
				} else {
					setPageBitmap(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
							WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);
				}
			}
		}
	}

	public void taskClicked(Task pCurrentTask, boolean pIsFinished) {
		
		// Thumbnails are hidden first, even when the task is then refused.
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
			// hide possible visible thumbnails when executed a workstep
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			flowCounterB = (flowCounterA + 9) % 128;
		}
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getActInputMode() != InputMode.None) {
			// there is already something happening (signing, formfilling, xmlformfilling) in front - not important if already started or not, do not start another one! 
			flowCounterB = (flowCounterA + 25) % 128;
			return;
		}
		executeNextTask(pCurrentTask, pIsFinished, false);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View pSender, MotionEvent pEvent) {
		// The drawer handler decides whether the touch is consumed.
		flowCounterA = (flowCounterB + 17) % 128;
		boolean value;
		if (flowCounterA % 2 != 0) {
			value = NavigationDrawerHandler.sharedInstance().onTouch(pSender, pEvent);
		} else {
			value = NavigationDrawerHandler.sharedInstance().onTouch(pSender, pEvent);
			int i = 22 / 0;
		}
		flowCounterA = (flowCounterB + 75) % 128;
		if (flowCounterA % 2 != 0)
			return value;
		else
			throw null;
	}

	private void tintOverscrollEffects() {
		flowCounterB = (flowCounterA + 13) % 128;
		if (flowCounterB % 2 != 0 && Build.VERSION.SDK_INT < 108) {
			int color = ContextCompat.getColor(this, R.color.view_pager_glow_color);
			int lightColor = ContextCompat.getColor(this, R.color.view_pager_edge_color);
			// The overscroll glow and edge drawables are looked up by name in the android package
			// and tinted with the view pager colors.
			int edgeEffectGlowDrawableId = getResources().getIdentifier("overscroll_glow", "drawable", "android");
			int edgeEffectEdgeDrawableId = getResources().getIdentifier("overscroll_edge", "drawable", "android");
			ContextCompat.getDrawable(this, edgeEffectGlowDrawableId)
					.setColorFilter(new LightingColorFilter(color, color));
			ContextCompat.getDrawable(this, edgeEffectEdgeDrawableId)
					.setColorFilter(new LightingColorFilter(lightColor, lightColor));
		}
		flowCounterA = (flowCounterB + 93) % 128;
		if (flowCounterA % 2 != 0) {
			return;
		} else {
			throw null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		flowCounterA = (flowCounterB + 27) % 128;
		// FLAG_WINDOW_IS_OBSCURED is set when another visible window covers this one where the
		// touch happened. The warning dialog shows once until onResume clears mNeedsRefresh, and
		// the event is still dispatched normally.
		boolean isObscured = (ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
		SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + isObscured);
		if (isObscured) {
			flowCounterB = (flowCounterA + 65) % 128;
			if (flowCounterB % 2 != 0) {
				throw null;
			}
			if (!mNeedsRefresh) {
				flowCounterA = (flowCounterB + 69) % 128;
				mNeedsRefresh = true;
				DialogHandler.getInstance().showGenericDialog(DialogType.DIALOG_VIEW_GETS_OBSCURED);
				flowCounterB = (flowCounterA + 121) % 128;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * UI buttons click handling
	 */
	public void setUIButtonsClickable(boolean pEnable) {
		// Sets the clickability of the navigation views that exist; null views are skipped.
		if (pageNumberView != null) {
			if ((flowCounterA = (flowCounterB + 67) % 128) % 2 == 0) {
				pageNumberView.setClickable(pEnable);
				throw null;
			}
			pageNumberView.setClickable(pEnable);
		}
		if (actionButtonView != null) {
			flowCounterB = (flowCounterA + 59) % 128;
			if (flowCounterB % 2 != 0) {
				actionButtonView.setClickable(pEnable);
				throw null;
			}
			actionButtonView.setClickable(pEnable);
			flowCounterB = (flowCounterA + 99) % 128;
		}
		if (infoView != null) {
			infoView.setClickable(pEnable);
		}
		if (envelopeTitleView != null) {
			flowCounterA = (flowCounterB + 77) % 128;
			envelopeTitleView.setClickable(pEnable);
		}
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		switch (pKeyCode) {
		case KeyEvent.KEYCODE_BACK:
			// For a locked document, back shows a dialog and consumes the key. Otherwise back and
			// all other keys go to super.
			if (SdkManager.sharedInstance().isDocumentLocked()) {
				flowCounterA = (flowCounterB + 25) % 128;
				DialogHandler.getInstance()
						.showGenericDialog(DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
				return true;
			}
			break;
		default:
			boolean handled = super.onKeyDown(pKeyCode, pEvent);
			flowCounterA = (flowCounterB + 93) % 128;
			if (flowCounterA % 2 != 0) {
				return handled;
			}
			throw null;
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pPreferences, String pKey) {
		// Since Android 11, a null key signals that all preferences were cleared; nothing is done
		// then.
		if (pKey == null) {
			return;
		}
		// The sync-button and finish/reject-button keys refresh the action icons, and the autosync
		// keys restart the sync timer. The scrolling key updates the pager, and the location key
		// starts or stops updates. Every non-null key ends at
		// LockPatternHandler.onSharedPreferenceChanged exactly once.
		if (pKey.equals(getResources().getString(R.string.pref_key_show_sync_button))) {
			setWorkstepIconsVisibility(true);
		} else {
			flowCounterB = (flowCounterA + 113) % 128;
			if (flowCounterB % 2 != 0) {
				pKey.equals(getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons));
				throw null;
			}
			if (pKey.equals(getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons))) {
				setWorkstepIconsVisibility(true);
			} else {
				if (!pKey.equals(getResources().getString(R.string.pref_key_autosync))) {
					flowCounterA = (flowCounterB + 59) % 128;
					if (flowCounterA % 2 == 0) {
						pKey.equals(getResources().getString(R.string.pref_key_autosync_intervall));
						throw null;
					}
					if (!pKey.equals(getResources().getString(R.string.pref_key_autosync_intervall))) {
						if (pKey.equals(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling))) {
							if (AppMembers.sDocumentView != null) {
								AppMembers.sDocumentView.setScrollingDirection(pPreferences.getBoolean(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling), getResources().getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling)));
							}
							// LockPatternHandler receives AppContext's preferences, not the
							// pPreferences argument.
							LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences.getPreferences(), pKey);
							return;
						}
						if (pKey.equals(getResources().getString(R.string.pref_key_use_location))) {
							if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location), AppContext.mResources.getBoolean(R.bool.pref_default_location_use))) {
								LocationHandler.startLocationUpdates();
							} else {
								LocationHandler.onStop();
							}
						}
						LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences.getPreferences(), pKey);
						return;
					}
				}
				// update the sync service
				SyncTimeHandler.updateSyncTimerService();
				flowCounterB = (flowCounterA + 19) % 128;
			}
		}
		LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences.getPreferences(), pKey);
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public static boolean isRTL() {
		flowCounterB = (flowCounterA + 83) % 128;
		// Uses the layout direction of the current resource configuration.
		if (AppContext.mResources.getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
			return false;
		}
		flowCounterA = (flowCounterB + 77) % 128;
		return true;
	}

	@SuppressLint("InlinedApi")
	public void setActionAndNavigationBarVisibility(boolean pFlag) {
		// Showing: the action bar appears, and when overlay bars are configured the drawer is
		// pushed below the bar, the system navigation bar is shown and a new timer hides the bars
		// after the configured delay. Hiding sets no timer.
		flowCounterB = (flowCounterA + 43) % 128;
		if (pFlag) {
			getSupportActionBar().show();
			// The top margin equals the action bar height, so drawer content starts below an
			// overlay bar.
			int marginTop = (int) AppContext.mResources.getDimension(R.dimen.abc_action_bar_default_height_material);
			if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar) ||
					AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
				if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)
						&& NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, marginTop, 0, 0);
				}
				if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
					flowCounterA = (flowCounterB + 13) % 128;
					if (flowCounterA % 2 == 0) {
						showNavigationBar();
						throw null;
					}
					showNavigationBar();
				}
				if (mTimer != null) {
					flowCounterB = (flowCounterA + 97) % 128;
					if (flowCounterB % 2 != 0) {
						mTimer.cancel();
						mTimer.purge();
						throw null;
					}
					mTimer.cancel();
					mTimer.purge();
				}
				// hide the overlay bars again after the configured time
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so the UI work goes through
						// runOnUiThread.
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
									getSupportActionBar().hide();
									if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
										NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, 0,
												0,
												0);
									}
								}
								final InputMode inputMode = AppMembers.sDocumentView != null
										? AppMembers.sDocumentView.getActInputMode()
										: InputMode.None;
								if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
									// The system bar is hidden again only when no input mode is
									// active or the document is locked.
									if (inputMode == InputMode.None ||
											inputMode == InputMode.DocumentLock) {
										hideNavigationBar();
									}
								}
							}
						});
					}
				}, AppContext.mResources.getInteger(R.integer.pref_default_overlay_actionbar_visible_millis));
			}
			return;
		}
		getSupportActionBar().hide();
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)
				&& NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
			flowCounterB = (flowCounterA + 119) % 128;
			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0,
					0,
					0,
					0);
		}
		final InputMode inputMode;
		if (AppMembers.sDocumentView != null) {
			flowCounterA = (flowCounterB + 5) % 128;
			inputMode = AppMembers.sDocumentView.getActInputMode();
		} else {
			inputMode = InputMode.None;
		}
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
			// The same rule applies when hiding directly: any other input mode leaves the system
			// bar as it is.
			if (inputMode != InputMode.None) {
				flowCounterA = (flowCounterB + 99) % 128;
				if (inputMode != InputMode.DocumentLock) {
					return;
				}
			}
			hideNavigationBar();
		}
	}

	public void showNavigationBar() {
		// Shows the system bars again by clearing the hide flags
		flowCounterB = (flowCounterA + 5) % 128;
		// Replaces the system UI visibility flags of the content view. The value depends on the
		// counter parity, and failures are only logged.
		try {
			if (flowCounterB % 2 == 0) {
				findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				findViewById(android.R.id.content).setSystemUiVisibility(13136);
			}
		} catch (Exception e) {
			SIGNificantLog.e("Showing navigation bar again failed!", e);
			return;
		}
		flowCounterB = (flowCounterA + 19) % 128;
	}

	public void hideNavigationBar() {
		flowCounterB = (flowCounterA + 7) % 128;
		// Without the overlay navigation bar only LOW_PROFILE is set, which dims the bars. With
		// it, the counter parity picks the flags; IMMERSIVE_STICKY with HIDE_NAVIGATION hides the
		// bar, and a swipe shows it briefly.
		int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
			flowCounterA = (flowCounterB + 101) % 128;
			visibility = (flowCounterA % 2 != 0)
					? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					: 25261;
		}
		try {
			findViewById(android.R.id.content).setSystemUiVisibility(visibility);
		} catch (Exception e) {
			SIGNificantLog.e("Hiding navigation bar failed!", e);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Results go to PermissionsHandler, which also holds the flag that processIntent sets when
    	// it defers an intent.
    	int step = sFlowSeed + 105;
    	sFlowState = step % 128;
    	if ((step % 2 != 0 ? (char) 49 : 26) != 49) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
    		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
    		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions,
    				grantResults);
    		int trap = 48 / 0;
    	}
    	int nextStep = sFlowState + 49;
    	sFlowSeed = nextStep % 128;
    	int parity = nextStep % 2;


    }

    public void showInfoGuide() {
    	int step = sFlowSeed + 115;
    	sFlowState = step % 128;
    	int parity = step % 2;
    	// The info guide appears only when all permissions are granted, in an app that is not
    	// standalone, with the show-info-guide preference on.
    	boolean permissionsGranted = PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this);
    	byte grantedMarker = 52;
    	if (permissionsGranted) {
    		grantedMarker = 87;
    	}

    	if (grantedMarker != 52) {
    		int nextStep = sFlowState + 15;
    		sFlowSeed = nextStep % 128;
    		int nextParity = nextStep % 2;
    		if (nextParity == 0) {
    			AppContext.isStandaloneApp();
    			throw null;
    		}

    		int standalone = 0;
    		if (AppContext.isStandaloneApp()) {
    			standalone = 1;
    		}

    		if (standalone == 0 && AppContext.mPreferences.getBoolean(this.getResources().getString(
    				R.string.pref_key_showinfoguide), this.getResources().getBoolean(R.bool.pref_default_showinfoguide))) {
    			BufferedReader reader = null;
    			// The raw text is read in one go into a buffer sized by available(). It is linked
    			// for web URLs (mask 1 is Linkify.WEB_URLS) and shown as dialog 12.
    			InputStream stream = this.getResources().openRawResource(R.raw.infoguide);

    			try {
    				reader = new BufferedReader(new InputStreamReader(stream));
    				byte[] content = new byte[stream.available()];
    				stream.read(content);
    				AppMembers.sInfoGuide = new SpannableString(new String(content));
    				Linkify.addLinks(AppMembers.sInfoGuide, 1);
    				boolean noInfoGuide;
    				if (AppMembers.sInfoGuide == null) {
    					noInfoGuide = true;
    				} else {
    					noInfoGuide = false;
    				}

    				if (noInfoGuide != true) {
    					this.showDialog(12);
    				}

    				stream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} finally {
    				GeneralUtils.closeQuietly(reader);
    			}
    			return;
    		}
    	}

    	int endStep = sFlowSeed + 121;
    	sFlowState = endStep % 128;
    	int endParity = endStep % 2;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Forwards the multi-window change to the drawer handler after the framework has handled
        // it.
        int step = sFlowSeed + 37;
        sFlowState = step % 128;
        if ((step % 2 != 0 ? (char) 36 : 32) != 36) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
            NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
        } else {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
            NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
            throw null;
        }
    }

    /**
     * Applies the chosen font to the input box and the selected text annotation. style adds 1 for
     * an active bold button and 2 for an active italic one, matching Typeface NORMAL 0, BOLD 1,
     * ITALIC 2 and BOLD_ITALIC 3.
     */
    public class FontSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            EditText edit = (EditText) findViewById(R.id.textinput);
            Button boldButton = (Button) findViewById(R.id.boldButton);
            Button italicButton = (Button) findViewById(R.id.italicButton);
            int style = 0;
            String[] fontnames = getResources().getStringArray(R.array.font_namesValuesArray);
            String[] fontfamilynames = getResources().getStringArray(R.array.font_familynameValuesArray);
            String newFontName = fontnames[position];
            String newFontFamilyName = fontfamilynames[position];

            Typeface tf;
            Typeface oldTf_bold = boldButton.getTypeface();
            Typeface oldTf_italic = italicButton.getTypeface();
            try {
                if (oldTf_bold != null && oldTf_bold.isBold()) {
                    style = 1;
                }
                if (oldTf_italic != null && oldTf_italic.isItalic()) {
                    style += 2;
                }
            } catch (Exception e) {
                SIGNificantLog.e("Significant", "DocumentImage, FontSelectListener, onItemSelected,"
                        + " bei italic/bold, exception: " + e.getLocalizedMessage(), e);
            }

            tf = Fonts.getFontFromFontFamilyName(newFontFamilyName, style);

            edit.setTypeface(tf);
            // Tags on the input box carry the chosen font and family names.
            edit.setTag(R.id.TypefaceFontName, newFontName);
            edit.setTag(R.id.FontfamilyName, newFontFamilyName);

            //
            // if we are currently editing a TextAnnotation, test if the font was changed
            // if yes, apply the new font property
            if (AppMembers.sDocumentView.mAktTextAnno.mTypefaceString != null) {
                //nur am reellen wert ändern...
                if (!(AppMembers.sDocumentView.isAktTextAnnotationSelected()
                        && AppMembers.sDocumentView.mAktTextAnno.mTypefaceString.equalsIgnoreCase(newFontName))) {
                    // The annotation changes only when it is selected and its typeface name
                    // differs. Its change time moves only when the family name really changes.
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        if (!(newFontFamilyName == null || newFontFamilyName.isEmpty())) {
                            if (!newFontFamilyName.equals(AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName)) {
                                AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                            }
                        }
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(tf);
                        AppMembers.sDocumentView.mAktTextAnno.mTypefaceString = newFontName;
                        AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName = newFontFamilyName;
                        AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            } //else: Typeface in TextAnnotation object is null -> why?!?
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public class FontSizeSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A position outside the values array falls back to the default size resource.
            int fontSizePoints = 0;
            int[] fontSizeValues = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);

            if ((position >= 0) && (fontSizeValues.length > position)) {
                fontSizePoints = fontSizeValues[position];
            } else {
                fontSizePoints = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
            }

            if ((AppMembers.sDocumentView.getCurView() != null)) {
                // Skips when the selected annotation already has this size, compared as rounded
                // pixels.
                if (!(AppMembers.sDocumentView.isAktTextAnnotationSelected() &&
                    Math.round(AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) ==
                    Math.round(Calculate.Points2Pixel(fontSizePoints,
                        WorkstepDocumentHandler.mWorkstepDocument.getCurrentDPI())))
                    ) {
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        // The new document size in pixels comes from the page view's DPI, and the
                        // paint size is that times the matrix scale; 24 at scale 0.5 paints at 12.
                        // A change of 0.1 or more counts as an edit.
                        float newDocTextSize = Calculate.Points2Pixel(fontSizePoints, AppMembers.sDocumentView.getCurView().mDPI);
                        if (Math.abs(newDocTextSize - AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) >= 0.1) {
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                        }
                        AppMembers.sDocumentView.mAktTextAnno.mDocTextSize = newDocTextSize;
                        AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize = AppMembers.sDocumentView.mAktTextAnno.mDocTextSize * TouchImageView
                                .getScaleFromMatrix(AppMembers.sDocumentView.getCurMatrix());
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setTextSize(AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize);
                        AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                        AppMembers.sDocumentView.invalidate();
                    }
                }
                // else: nothing to do, because we already have the new preference in our TouchImageView
            }
            // else: no document file
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public class FontColorSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the predefined color array. The color goes to the input box
            // and, when a selected annotation has a different color, to its paint with a new
            // change time.
            EditText editTextInput = (EditText) findViewById(R.id.textinput);

            int[] AndroidColors = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
            int newColorSelected = AndroidColors[position];

            editTextInput.setTextColor(newColorSelected);

            //
            // if we are currently editing a TextAnnotation, test if the color was changed
            // if yes, apply the new color property
            if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null) {
                //nur am reellen wert ändern...
                if (!(AppMembers.sDocumentView.isAktTextAnnotationSelected()
                        && AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor() == newColorSelected)) {
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        if (newColorSelected != AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor()) {
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                        }
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setColor(newColorSelected);
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            } //else: Textpaint in TextAnnotation object is null! why?!?
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // decodes an obfuscated string and stores it in result[0]
    private static void decryptString(boolean reverse, String encoded, int rotation, int length, int offset, Object[] result) {
        // Each of the first length characters of encoded gets offset − sIndex added. The result is
        // rotated left by rotation places, reversed when asked, and stored in result[0]. For
        // example, "abcde" with rotation 2 becomes "cdeab", and reversed, "baedc".
        char[] chars;
        if (encoded != null) {
            chars = encoded.toCharArray();
        } else {
            chars = null;
        }
        // Synchronized because the loop index, the current character and the rotation live in
        // shared static fields of DecryptState.
        synchronized(DecryptState.lock) {
            DecryptState.index = 0;
            char[] decoded = new char[length];

            while(true) {
                if (DecryptState.index < length) {
                    DecryptState.current = chars[DecryptState.index];
                    decoded[DecryptState.index] = (char)(DecryptState.current + offset - sIndex);
                    ++DecryptState.index;
                    continue;
                }

                if (rotation > 0) {
                    DecryptState.rotation = rotation;
                    char[] rotated = new char[length];
                    System.arraycopy(decoded, 0, rotated, 0, length);
                    // The first rotation characters move to the end and the rest move to the
                    // front, so rotation must not exceed length.
                    System.arraycopy(rotated, 0, decoded, length - DecryptState.rotation, DecryptState.rotation);
                    System.arraycopy(rotated, DecryptState.rotation, decoded, 0, length - DecryptState.rotation);
                }

                if (reverse) {
                    char[] reversed = new char[length];
                    DecryptState.index = 0;

                    while(true) {
                        if (DecryptState.index >= length) {
                            decoded = reversed;
                            break;
                        }

                        reversed[DecryptState.index] = decoded[length - DecryptState.index - 1];
                        ++DecryptState.index;
                    }
                }

                String decodedString = new String(decoded);
                result[0] = decodedString;
                return;
            }
        }
    }

    /**
     * Gives sIndex its value; the static initializer calls this before anything else, so
     * decryptString never runs without it.
     */
    static void initDecryptKey() {
        sIndex = 166;
    }

}
