package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import com.evberel.enums.InputMode;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.helper.listeners.SyncStateClicker;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener {

    private static TextView pageNumberView;
    private static View actionButtonView;
    private static TextView envelopeTitleView;
    private static View overlayView;
    private static int sControlState = 1;
    private static int sControlAux;
    public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler;

    private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);

    public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;

    private static int sControlStateMirror;

	private GestureDetectorCompat mGestureDetector;

    private boolean mNeedsRefresh = false;

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

        LocationHandler.onResume();

		SIGNificantLog.d("Documentimage, onResume!");

        // Registered as the current activity and document image before any handler below runs.
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;
        // Cleared before the refresh below.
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
            InputMode actInputMode = AppMembers.sDocumentView.getActInputMode();
            // Bars are shown only while no input mode or the document lock is active; any other
            // mode hides them.
            setActionAndNavigationBarVisibility(actInputMode == InputMode.None || (actInputMode == InputMode.DocumentLock));
        }

        // On tablets in landscape the drawer is closed unless it is configured to stay enabled
        // there.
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
	
	private boolean mInitialized = false;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        // The thumbnail list is updated on every focus change, but the drawer is notified only on
        // the first one for this instance.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        if (!mInitialized)
			NavigationDrawerHandler.sharedInstance().onWindowFocusChanged(hasFocus);
		mInitialized = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the toggle so it can update its indicator.
		NavigationDrawerHandler.sharedInstance().onConfigurationChanged(newConfig);

	}
	
	@SuppressLint("NewApi")
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		
		Drawable navigationDrawerIcon = ContextCompat.getDrawable(this, R.drawable.ic_navigation_drawer);
        int tintColor = ContextCompat.getColor(this, R.color.nav_drawer_indicator);
        // Multiplies each channel by the tint and then adds it, clamped at 255; e.g. a white pixel
        // with a tint channel of 0x40 ends up at 0x80.
        navigationDrawerIcon.setColorFilter(new LightingColorFilter(tintColor, tintColor));	
            
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.pref_default_show_app_title)); 
        // In document-viewer-only mode the home button, up arrow and logo are all disabled.
        actionBar.setHomeButtonEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
        if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
        	GradientDrawable overlayBackground = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {
                    	ContextCompat.getColor(this, R.color.actionbar_color_start_overlay),
                    	ContextCompat.getColor(this, R.color.actionbar_color_end_overlay)
                    });
            actionBar.setBackgroundDrawable(overlayBackground);
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setActionAndNavigationBarVisibility(true);
        }
        actionBar.setDisplayHomeAsUpEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
        actionBar.setDisplayUseLogoEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
        if (AppContext.isClientApp()) {
        	SyncStateManager.sharedInstance().setSupportActionBar(actionBar);
        	SyncStateClicker aClicker = new SyncStateClicker();
        	if (getResources().getBoolean(R.bool.pref_default_show_sync_state_icon)) {
        		ImageButton aButton = new ImageButton(this);
            	// Fully transparent, so only the sync-state image is drawn.
            	aButton.setBackgroundColor(0x00000000);
            	aButton.setOnClickListener(aClicker.mOnClickListener);
            	SyncStateManager.sharedInstance().setSyncStateButton(aButton);
            	ProgressBar aProgressBar = new ProgressBar(this);
            	aProgressBar.setIndeterminate(true);
            	aProgressBar.setOnClickListener(aClicker.mOnClickListener);
                tintColor = ContextCompat.getColor(this, R.color.progressbar_color_indeterminate);
                // Multiplying by black zeroes the original colors, so every pixel becomes exactly
                // the tint color.
                aProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
            	SyncStateManager.sharedInstance().setSyncStateActivityCircle(aProgressBar);
        	}
        }
	}

    private void setupNavigationBar() {
        // The navigation bar color set below only takes effect when the window draws the system
        // bar backgrounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigation_bar_color));
        setActionAndNavigationBarVisibility(true);
    }
	
	@SuppressLint("NewApi")
	private void permitAllThreadPolicy() {
		StrictMode.ThreadPolicy aPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(aPolicy);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		SIGNificantLog.d("Documentimage, onNewIntent!");
        // Registered as current before the new intent is handled.
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;

        // setIntent must come before processIntent, which reads getIntent(); otherwise the
        // previous intent would be handled again.
        super.onNewIntent(intent);
		setIntent(intent);
		processIntent();
    }
	
	public void processIntent() {
		if (getIntent() == null) {
			return;
		}

		// Reopened from the recent-apps list, the stored intent would be delivered again; the
		// preserved document is shown instead of processing it a second time.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			SIGNificantLog.i("Significant", "Significant processIntent: Start from History detected. Ignoring the intent.");
			WorkstepDocumentHandler.loadPreservedDocumentToScreen();
            return;
		}

        // Handling is deferred rather than dropped: the flag set here marks the intent to be
        // processed once the permissions are granted.
        if (!PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted = true;
            // skip further handling until permission is granted
            // the intent will be processed after onPermissionGranted was called
            return;
        }

		AppMembers.sFinishAfterIntentProcessed = getIntent().getBooleanExtra("RETURN_AFTER_INTENT_PROCESSED", false);
		// A template list in the intent takes precedence; the workstep document is loaded from the
		// intent only when no list is present.
		ArrayList aTemplateList = getIntent().getParcelableArrayListExtra("com.evberel.template");
		if (aTemplateList != null) {
			TemplateHandler.processTemplatesFromIntent(aTemplateList);
		} else {
			WorkstepDocumentHandler.loadWorkstepDocumentFromIntent();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		SIGNificantLog.d("Documentimage, onStart!");
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;

        refreshDocumentView();

		// The task is static and outlives a recreated activity, so a result that finished while no
		// instance was started is handed over here.
		if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
			sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(mAsyncWebServiceTask.mWebServiceResult, WorkstepDocumentHandler.mWorkstepDocument);
		}
		// Tasks that finished while the activity was stopped get their post-finish step run now;
		// null entries and unfinished tasks are skipped.
		LinkedHashMap<String, ConfigChangeAwareAsyncTask> someTasks = ThreadPool.sharedInstance().getTasksRunning(); 
		if (someTasks != null && !someTasks.isEmpty()) {
			for (Map.Entry<String, ConfigChangeAwareAsyncTask> anEntry : someTasks.entrySet()) {
				if (anEntry.getValue() != null && anEntry.getValue().getStatus() == AsyncTask.Status.FINISHED) {
					anEntry.getValue().onPostFinished();
				}
			}
		}
        DialogHandler.getInstance().setFragmentManager(this);

        LocationHandler.startLocationUpdates();

        // The lock check interval is only computed while the document is locked.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            LockPatternHandler.calculateLockCheckInterval();
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
        LocationHandler.onStop();
	}

	/**
	 * Each back press undoes only the first matching layer, in this order: form filling, text
	 * annotation bar, freehand, picture annotation, thumbnail list, navigation drawer. The
	 * activity closes only when none applies.
	 */
	@Override
	public void onBackPressed() {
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

}
