package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity that shows the workstep document; its state lives mostly in static handler fields,
 * which are bundled across configuration changes. InlinedApi only silences lint about inlined
 * constants newer than the minimum SDK.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener {

	// control flow state counters
	private static int sControlFlowCounter = 1;
	private static int sControlFlowIndex;
	private static int sControlFlowParity;

	// start WebService result broadcast
	private DocumentImageBroadcastReceiver broadcastReceiver  = new DocumentImageBroadcastReceiver(this); 
	
	/**
	 * Static, so it outlives any single instance of this activity; each new instance reaches the
	 * same task.
	 */
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;
	
	private GestureDetectorCompat mGestureDetector;
	private Menu mOptionsMenu;

	/**
	 * Packs the static state into one map that the next instance receives after a configuration
	 * change. The string keys are the only link to the reader, so renaming a key silently drops
	 * that value.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance");
		// save variables globally known to AppMembers
		HashMap<String, Object> globalObjects = new HashMap<>();
		
		// asynctask
		if (mAsyncWebServiceTask != null) {
			// The listener is detached first so the retained task keeps no hook into the instance
			// being destroyed.
			mAsyncWebServiceTask.removeListener();
			globalObjects.put("backgroundTask", mAsyncWebServiceTask);
		}
		
		LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasksRunning = ThreadPool.sharedInstance().getTasksRunning();
		// Running tasks are retained only when the map is non-empty; null entries are skipped when
		// detaching listeners.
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
		// Unlike running tasks, the queued list is stored even when empty; only null is skipped.
		if (tasksQueued != null) {
			for (ConfigChangeAwareAsyncTask task : tasksQueued) {
				task.removeListener();
			}
			globalObjects.put("asyncTasksQueued", tasksQueued);
		}
		
		
		
		if (AppMembers.sLastCall != null)
			globalObjects.put("mLastCall", AppMembers.sLastCall);
		
		if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
			// Yields -1 both when no document is current and when the current one is not in the
			// list, e.g. a list of 3 without it gives -1.
			globalObjects.put("WorkstepDocIndex", WorkstepDocumentHandler.mWorkstepDocument != null ? WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument) : -1);
			WorkstepDocument[] workstepList = new WorkstepDocument[WorkstepDocumentHandler.mWorkstepDocumentList.size()];
			// The array is presized to the list, so toArray fills and returns that same array.
			workstepList = WorkstepDocumentHandler.mWorkstepDocumentList.toArray(workstepList);
			globalObjects.put("WorkstepDocList", workstepList);
			SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance, sichere WorkstepDocumentHandler.mWorkstepDocumentList mit  " + workstepList.length + " einträgen.");
		}
		
		 
		// letzte bekannte mWorkstepSyncState's sichern für Wiederherstellung nach Config Change
		if (!SyncStateManager.sharedInstance().getWorkstepSyncStateListe().isEmpty()) {
			WorkstepSyncState[] workstepSyncStateList = new WorkstepSyncState[SyncStateManager.sharedInstance().getWorkstepSyncStateListe().size()];
			globalObjects.put("WorkstepSyncStateList", SyncStateManager.sharedInstance().getWorkstepSyncStateListe().toArray(workstepSyncStateList));
		}
		
		// Stored even when null, unlike the list above.
		globalObjects.put("LastWorkstepDocument", WorkstepDocumentHandler.mWorkstepDocument);
		
		globalObjects.put("offline", AppMembers.sIsOffline);

		globalObjects.put("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters); 
		
		if (FileHandler.sPublicsigdatafolder != null)
			globalObjects.put("Publicsigdatafolder", FileHandler.sPublicsigdatafolder);

		// These handlers write into the same map, so a later put here with one of their keys would
		// replace their value.
		DialogHandler.getInstance().onRetainCustomNonConfigurationInstance(globalObjects);
 
		if (AttachAndAppendHandler.mTempFile != null) {
			globalObjects.put("TempFile",  AttachAndAppendHandler.mTempFile);
			globalObjects.put("TempAttachmentId",  AttachAndAppendHandler.getTempAttachmentId());
		}
		globalObjects.put("docRefNumber",  AttachAndAppendHandler.mTempDocRefNumber);
		globalObjects.put("attachmentType",  AttachAndAppendHandler.mChosenAttachmentType);
		globalObjects.put("attachmentMode",  AttachAndAppendHandler.mChosenAttachmentMode);
		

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
		// False when no navigation drawer exists yet.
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
		globalObjects.put( "workstep_lock_end_time", LockPatternHandler.sDocumentLockTimeEnding);
		globalObjects.put( "workstep_lock_state", LockPatternHandler.sDocumentLockState);

		globalObjects.put( "finish_after_intent_processed", AppMembers.sFinishAfterIntentProcessed);

		// folders and categories
		try {
			// Any failure in this chain, such as a missing drawer, an empty pager or an adapter of
			// another type, ends in the catch and stores -1.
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


		// Stored as text, or null when there is no offline result.
		globalObjects.put("offline_result", AppMembers.sOfflineResult != null ? AppMembers.sOfflineResult.toString() : null);
		try {
			// A null dialog throws before anything is stored. If only getCurState() fails, the
			// result is stored but the ordinal is not.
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




	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		// Every dialog id is handled by DialogHandler, both on creation and on preparation.
		return DialogHandler.getInstance().onCreateDialog(id,args);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		DialogHandler.getInstance().onPrepareDialog(id,dialog,args);
	}


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the menu
		mOptionsMenu = menu;
		// The menu reference is kept so other code in this activity can reach the items later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.documentview, menu);
		return true;
	}




    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// normal workstep icon menu		
		ActionBarPolicy policy = new ActionBarPolicy(WorkstepDocumentHandler.mWorkstepDocument);
		// The lock state must be set before applyPolicyToMenu so the policy can take it into
		// account.
		policy.mDocumentLockState = LockPatternHandler.sDocumentLockState;
		policy.applyPolicyToMenu(menu, AppMembers.sWorkstepIconsVisibility, WorkstepDocumentHandler.mWorkstepDocumentList);			

		// workstep attachments collapsing menu
		ContextCompat.getDrawable(this, R.drawable.ic_action_attach).setColorFilter(0xFF661864, PorterDuff.Mode.MULTIPLY);
		
		// Feature: Cell-Phone
		if (!FeatureDetector.hasTabletDisplay() 
				&& AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		
			// Only on phones in landscape: the drawer is hidden unless it is enabled for landscape
			// use.
			if (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape())
				NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);		
		}

		// Returning true keeps the menu shown after preparation.
		return true;
	}

}
