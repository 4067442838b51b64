package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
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
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.helper.listeners.TouchImageViewPagerGestureListener;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.PdfConstants;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.SyncStateManager;

import exceptions.ProductLicenseException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener
{

	private static TextView sNavigationBarPageText;
	private static View     sNavigationBarView;
	private static TextView sNavigationBarPageCountText;
	private static View     sNavigationBarContainer;

	// counters for the control flow checks
	private static int flowCounterA = 1;
	private static int flowCounterC;

	public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler;
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;

	private static int flowCounterB;

	private TextView     dragIndicatorText;
	private ImageView    dragIndicatorImage;
	private RelativeLayout dragIndicatorContainer;

	private GestureDetectorCompat    mGestureDetector;

	// broadcast receiver for triggering the bio notification
	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);

	private boolean alreadyRootDetected   = false;
	private boolean alreadyHookDetected   = false;
	private boolean mInitialized          = false;

	@SuppressLint({"NewApi", "ClickableViewAccessibility", "SimpleDateFormat"})
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppContext.init(this);
		// initialize static members of AppMembers
		AppMembers.init();

		SIGNificantLog.sEnableDebugLog =
				AppContext.mPreferences.getBoolean(this.getResources().getString(R.string.pref_key_enable_debug_log),
						this.getResources().getBoolean(R.bool.pref_default_enable_debug_log));

		SIGNificantLog.sSaveLogs2File =
				AppContext.mPreferences.getBoolean(this.getResources().getString(R.string.pref_key_log_to_file),
						this.getResources().getBoolean(R.bool.pref_default_log_to_file));

		SIGNificantLog.sMaxLogFileSizeInKb = AppContext.mResources.getInteger(R.integer.pref_default_log_file_size_in_Kb);

		SIGNificantLog.sMaxFiles2Log = AppContext.mResources.getInteger(R.integer.pref_default_max_log_files);

		SIGNificantLog.sLogErrorImmediatelyToFile = AppContext.mPreferences.getBoolean(this.getResources().getString(R.string.pref_key_log_error_immediately_to_file),
				this.getResources().getBoolean(R.bool.pref_default_log_error_immediately_to_file));

		DisplayMetrics metrics = AppContext.mContext.getResources().getDisplayMetrics();
		SIGNificantLog.d("Display Metrics ... " + metrics.toString());

		DialogHandler.getInstance().setFragmentManager(this);

		// set intent receiver for triggering the bio biometry notification
		LocalBroadcastManager.getInstance(DocumentImage.this)
							 .registerReceiver(broadcastReceiver, new IntentFilter("bio-verification"));
		// This defines the temporary directory
		System.setProperty("java.io.tmpdir", getDir("files", Context.MODE_PRIVATE).getPath());

		setupTempStorage();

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
		if(savedInstanceState == null || !savedInstanceState.getBoolean("already_hook_detected", false))
		{
			HookDetectionHandler.isApplicationHooked();
		}
		alreadyHookDetected = true;

		// read the product license
		if (AppContext.isStandaloneApp())
		{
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
			ProductLicense pl = ProductLicense.loadFromFile(fileName.toString());
			if (pl != null)
			{
				SIGNificantLog.d("ProductLicense: " + pl.getIssuedTo());
				try
				{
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

		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar))
		{
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		// Setup main layout.
		setContentView(R.layout.documentview);
		// window background color
		int backgroundColor = Color.GRAY;
		getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));

		NavigationDrawerHandler.sharedInstance().loadLayout(this);
		tintOverscrollEffects();
		setupNavigationBar();
		setupActionBar();

		Bitmaps.initBitmapFactoryOptions();

		/**
		 * create viewpager and set the main adapter
		 */
		AppMembers.sDocumentView = (TouchImageViewPager) findViewById(R.id.DocumentViewPager);
		AppMembers.sDocumentView.setOnConfirmReadingFocusListener(ConfirmReadingHandler.sharedInstance());
		AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter());

		// setup drag indicator
		dragIndicatorContainer = (RelativeLayout) findViewById(R.id.multiwindow_dragindicator_container);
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
		ZoomMode zoommode = ZoomMode.FullKeep;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> lastDocumentViewData = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
		String serverURL = resolveServerUrl();

		/**
		 * generate session id
		 */
		AppMembers.sSessionId = GeneralUtils.generateRandomUUIDString();

		LockPatternHandler.init(this);
		SyncTimeHandler.init();
		WorkstepCounter.loadWorkstepCounterFromFile();
		LicenseCombinationHandler.sharedInstance().updateCombinationType();

		PdfFormField savedFormField;
		int isEditTextGUIVisible;
		int isEditFreehandGUIVisible;
		int isEditPictureGUIVisible;
		boolean shouldProcessIntent;

		if (lastDocumentViewData == null)
		{
			SIGNificantLog.i("Significant",
					"DocumentImage onCreate, keine daten aus getLastCustomNonConfigurationInstance. Erzeuge alle Objekte neu & frisch.");
			TemplateHandler.sTemplatesList = new Bundle();
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;

			// copy the sample documents only if storage permission has been granted
			if (PermissionsHandler.sharedInstance().hasStoragePermission())
			{
				flowCounterA = (flowCounterB + 43) % 128;
				FileHandler.copyAllSampleDocsFromRawToDisk();
			}

			SIGNificantLog.i("Significant", "oncreate, erzeuge webservice mit docid NULL neu");
			AppMembers.sWebService = new WebService(serverURL, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			showInfoGuide();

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
					CertificateFactory cf = CertificateFactory.getInstance(((String) decodedType[0]).intern());

					InputStream in = new ByteArrayInputStream(sig.toByteArray());
					X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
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

			WorkstepDocumentHandler.setupWorkstepMode();

			// setup workstep list from extra link list (saved in preferences)
			ArrayList<WorkstepDocument> workstepDocumentListFromLinkMap = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();

			if (savedInstanceState != null)
			{
				SIGNificantLog.i("Significant", "DocumentImage, onCreate, savedInstanceState is NOT null!");

				// set the saved document index
				WorkstepDocumentHandler.setWorkstepDocumentList(workstepDocumentListFromLinkMap, savedInstanceState.getInt("WorkstepDocIndex", -1));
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

				String[] propertyKeys = savedInstanceState.getStringArray("ReqHeaderPropertyKeys");
				String[] propertyValues = savedInstanceState.getStringArray("ReqHeaderPropertyValues");
				if (propertyKeys != null && propertyKeys.length > 0)
				{
					for (int index = 0; index < propertyKeys.length; index++)
					{
						AppMembers.sRequestHeaderProperties.put(propertyKeys[index], propertyValues[index]);
						SIGNificantLog.d("onCreate, RequestHeaderProperties von savedInstanceState: key == > value: " +
										 propertyKeys[index] + " ==> " + propertyValues[index]);
					}
				}

				AppMembers.sAuthSetFromMe = savedInstanceState.getBoolean("AuthSetFromMe");

				// custom query parameters
				AppMembers.sCustomQueryParams = savedInstanceState.getString("CustomQueryParams");

				AppMembers.sIsOffline = savedInstanceState.getBoolean("offline");

				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = savedInstanceState.getBundle("Action2CallAfterSyncParams");

				// Anzeige edit boxen
				isEditTextGUIVisible = savedInstanceState.getInt("mIsEditTextAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editTextAnnotationGuiVisibility: " + isEditTextGUIVisible +
								 " vom savedInstanceState geholt!");
				isEditFreehandGUIVisible = savedInstanceState.getInt("mIsEditFreehandAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editFreehandAnnotationGuiVisibility: " + isEditFreehandGUIVisible +
								 " vom savedInstanceState geholt!");
				isEditPictureGUIVisible = savedInstanceState.getInt("mIsEditPictureAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editPictureAnnotationGuiVisibility: " + isEditPictureGUIVisible +
								 " vom savedInstanceState geholt!");

				WorkstepDocumentHandler.onCreateSavedInstanceState(savedInstanceState);

				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
				}

				// Get Current View
				Vector<BitmapReference> savedBitmapRefVector = AppMembers.sDocumentView.mBitmapRefVector;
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

				shouldProcessIntent = false;
			}
			else
			{
				SIGNificantLog.i("Significant", "DocumentImage onCreate, savedInstanceState ist NULL! Verarbeite Intent!");

				WorkstepDocumentHandler.mWorkstepDocumentList = workstepDocumentListFromLinkMap;

				FolderHandler.createFolderList();
				FolderHandler.createFolderCategoryList();

				zoommode = ZoomMode.FullPage;
				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
				{
					boolean isWorkstepSpecific =
							(!AppContext.isStandaloneApp()) && (WorkstepDocumentHandler.mWorkstepDocument != null);

					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(isWorkstepSpecific);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				SessionTimeOutHandler.init();

				// DocumentImage instance is created initially
				savedFormField = null;
				shouldProcessIntent = true;
				isEditTextGUIVisible = View.GONE;
				isEditPictureGUIVisible = View.GONE;
				isEditFreehandGUIVisible = View.GONE;
			}

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			AppLockHandler.init(true);
		}
		else
		{
			SIGNificantLog.i("Significant",
					"Significant/DocumentImage onCreate, daten aus getLastCustomNonConfigurationInstance");

			SIGNificantLog.d("Significant onCreate, hole backgroundTask");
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
				List<WorkstepDocument> workstepDocumentListTmp = Arrays.asList(workstepDocuments);
				Integer workstepIndex = (Integer) lastDocumentViewData.get("WorkstepDocIndex");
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
				SIGNificantLog.d("DocumentImage onCreate, getLastCustomNonConfigurationInstance hatte keine " +
									 "workstepliste, aber der AsyncWebServiceTask hatte eine, erzeuge neue leere " +
									 "WorkstepDocumentHandler.mWorkstepDocumentList!");
				WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
			}
			else if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				flowCounterA = (flowCounterB + 35) % 128;
				SIGNificantLog.d("DocumentImage onCreate, weder in den daten noch im asyncthread war keine " +
									 "liste, daher lösche ich " +
									 "WorkstepDocumentHandler.mWorkstepDocumentList!");
				WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
			}

			FolderHandler.onLastDocumentViewData(lastDocumentViewData);

			// Workstep Sync State
			WorkstepSyncState[] lastDocumentViewDataWorkstepSyncStates =  (WorkstepSyncState[]) lastDocumentViewData.get("WorkstepSyncStateList");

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

			updateGlobalSyncState();

			// offline results
			AppMembers.sIsOffline = (Boolean) lastDocumentViewData.get("offline");

			Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters =
					(Bundle) lastDocumentViewData.get("Action2CallAfterSyncParams");

			WorkstepDocumentHandler.setupWorkstepMode();

			// public SIGNificant folder
			FileHandler.sPublicsigdatafolder = (String) lastDocumentViewData.get("Publicsigdatafolder");

			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;

			AttachAndAppendHandler.onLastDocumentViewData(lastDocumentViewData);

			// InfoGuide
			String lastInfoGuide = (String) lastDocumentViewData.get("InfoGuide");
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
			AppMembers.sDocumentView.mCreateNewAktRect =
					lastDocumentViewData.get("create_new_adhoc_signrect") != null && (Boolean) lastDocumentViewData.get(
							"create_new_adhoc_signrect");
			AppMembers.sDocumentView.mCreateNewPictureRect =
					lastDocumentViewData.get("create_new_adhoc_pictrect") != null && (Boolean) lastDocumentViewData.get(
							"create_new_adhoc_pictrect");

			AppMembers.sWebService = (WebService) lastDocumentViewData.get("WebService");

			@SuppressWarnings("unchecked")
			HashMap<String, String> tempHashMapOfProperties = (HashMap<String, String>) lastDocumentViewData.get("ReqHeaderProperty");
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
						String value = entry.getValue();
						SIGNificantLog.d("onCreate, RequestHeaderProperties von getLastCustomNonConfigurationInstance: key == " +
									  "> value: " + key + " ==> " + value);
					}
				}
			}

			AppMembers.sAuthSetFromMe = (Boolean) lastDocumentViewData.get("AuthSetFromMe");

			// custom query parameters
			AppMembers.sCustomQueryParams = (String) lastDocumentViewData.get("CustomQueryParams");

			AppMembers.sLastCall = (WebServiceCall) lastDocumentViewData.get("mLastCall");

			if (AppMembers.sWebService == null)
			{
				SIGNificantLog.d("oncreate, erzeuge webservice mit docid NULL neu");
				AppMembers.sWebService = new WebService();
			}

			WorkstepDocumentHandler.onCreateLastDocumentViewData(lastDocumentViewData);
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
				AppMembers.sOfflineResult = offlineResult == null ? null : WebServiceResult.valueOf(offlineResult);
			}

			SessionTimeOutHandler.onLastDocumentViewData(lastDocumentViewData);

			if (lastDocumentViewData.containsKey("docRefNumber_viewIn"))
			{
				WorkstepDocumentHandler.mDocRefNumberToViewIn = (int) lastDocumentViewData.get("docRefNumber_viewIn");
			}

			TransactionCodeHandler.onLastDocumentViewData(lastDocumentViewData);

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
			AppLockHandler.init(false);
			shouldProcessIntent = false;
		}

		if (TemplateHandler.sTemplatesList == null || TemplateHandler.sTemplatesList.isEmpty())
		{
			TemplateHandler.createTemplatesListFromFileSystem();
		}

		AppMembers.sDocumentView.initializeEditTextAnnotationGuiElements(isEditTextGUIVisible);
		AppMembers.sDocumentView.initializeEditFreehandAnnotationGuiElements(isEditFreehandGUIVisible);
		AppMembers.sDocumentView.initializeEditPictureAnnotationGuiElements(isEditPictureGUIVisible);

		setupViews();

		FreehandAnnotationHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);
		KioskAdvertisementHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);

		FormFillingHandler.initializeFormFillingHandler();
		AppMembers.sDocumentView.setFormFillingEditText(FormFillingHandler.sharedInstance().getEdittext());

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

				setPageBitmap(docRefNumPageNumPair.getValue(), docRefNumPageNumPair.getKey(), zoommode);
				pageBitmapSet = true;
			}
		}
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
			WorkstepDocumentHandler.mWorkstepDocument.mMatrix.reset();
		}

		// update navigation bar
		if (AppMembers.sDocumentView.getBitmapRefVector() != null && AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
		{
			updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
		}

		// initialize form field if we saved an active form field earlier
		if (savedFormField != null)
		{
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
}
