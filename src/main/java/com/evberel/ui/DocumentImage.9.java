package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evberel.enums.TaskType;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.NotificationHandler;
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
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

/**
 * Activity that shows the workstep document. Its teardown tells a configuration change apart from
 * a real finish through isFinishing().
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnDragListener, View.OnTouchListener {

	private static int flowCounterA = 1;
	private static int flowCounterC;
	/**
	 * Static, so it outlives a recreated activity. It is released only in onDestroy when the
	 * activity is finishing.
	 */
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;
	private static int flowCounterB;

	private TextView mTextView;
	private RelativeLayout mRelativeLayout;
	private Timer mTimer;

	/**
	 * Created once per activity instance and unregistered in every onDestroy, including on
	 * configuration changes.
	 */
	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);

    /**
	 * Diese Methode aktualisiert den Untertitel der ActionBar. Darin wird ausgegeben,
	 * wie viele Seiten schon gedownloadet sind. Sind alle Seiten im Cache, wird die Anzahl der offenen Tasks angezeigt.
	 */
	public void updateDownloadTextAndIcon() {
		
		// Without a loaded document the subtitle is left unchanged.
		if(WorkstepDocumentHandler.mWorkstepDocument == null)
			return;

		ArrayList<Integer> notDownloadedPages = new ArrayList<>();

		int pages;
		
		String text;
		
		// A missing page vector counts as zero pages. Zero pages equals zero downloaded pages, so
		// the task count is shown instead.
		if(WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector == null) {
			pages = 0;
		} else {
			pages = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.size();
		}

		int i = 0;
		int downloadedPages = 0;
		
		// Records the indexes of pages not yet cached to disk and counts the cached ones. Example:
		// five pages with three cached gives downloadedPages 3 and indexes such as [3, 4].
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
            SIGNificantLog.d("updateDownloadTextAndIcon, rufe updateTaskListCount!");
			updateTaskListCount();
			
			return;
		}

        // The single-page string receives only the total page count. The plural string receives
        // downloaded and total, e.g. 3 and 5.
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
	    // The returned value is always null: a given vector is emptied of its files and dropped,
	    // and a null argument is returned as is. Callers assign the result to clear their own
	    // reference.
	    if(bitmapRefVector != null) {
	        Iterator<BitmapReference> iterator = bitmapRefVector.iterator();
	        flowCounterB = (flowCounterA + 49) % 128;

	        while(iterator.hasNext()) {
	            int counter = flowCounterB + 31;
	            flowCounterA = counter % 128;

	            // Each element is dereferenced in deleteBitmapReference, so the vector must not
	            // contain null entries.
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
		
		// The reference itself must not be null. Each path is checked separately, because either
		// the thumbnail or the full bitmap may be absent.
		if(bitmapReference.getPath2Thumbnail() != null) {
			File thumbnailFile = new File(bitmapReference.getPath2Thumbnail());
			SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche thumbnail " + thumbnailFile + " zu löschen!");
	
			if(thumbnailFile.exists()) {
				// The return value of delete() is ignored, so the cached flag is cleared even if
				// deletion did not succeed.
				thumbnailFile.delete();
				
				SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe thumbnail " + thumbnailFile + " gelöscht!");
				// The cached flag is cleared only when a file actually existed on disk.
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

		// Handlers and old app files are released only on a real finish. On a configuration change
		// the activity is recreated and they stay in place.
		if(this.isFinishing()) {
			flowCounterB = (flowCounterA + 11) % 128;
            FileHandler.deleteOldAppFiles();
			this.releaseHandlers();
		}

		// Runs on every destroy, so it pairs with a registration made for each new instance.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

		// Timer stoppen
		if(this.mTimer != null) {
			// cancel() stops future runs and purge() drops the cancelled tasks from the timer
			// queue.
			this.mTimer.cancel();
			this.mTimer.purge();
			
			flowCounterB = (flowCounterA + 11) % 128;
		}
		
		// The shared TouchImageViewPager bitmaps and nine-patches are dumped whenever a document
		// view exists, even on a configuration change. Each field is reassigned to the return
		// value of the dump call.
		if(AppMembers.sDocumentView != null) {
			// statische Bitmaps des TouchImageViewPager freigeben
			flowCounterB = (flowCounterA + 9) % 128;
			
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

			// Page background files are touched only on a real finish.
			if(this.isFinishing()) {
				AutoSteppingHandler.onDestroy();
				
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
			
			// Cleared in every case, so no static reference to the old view survives this
			// activity.
			AppMembers.sDocumentView = null;
		}

		if(this.isFinishing()) {
			flowCounterB = (flowCounterA + 25) % 128;
			
			AppMembers.sSessionId = null;
			
			// The temporary attachment file is deleted only if it is still present.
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

			this.setResult(Activity.RESULT_OK, new Intent());
			this.finish();
		}
	}
	
	/**
	 * Diese Methode ruft onDestroy der Handler (Singletons) auf, damit deren Referenzen freigegeben werden.
	 */
	private void releaseHandlers() {
		flowCounterB = (flowCounterA + 105) % 128;
		
		// Resets the static handler state. It is called from onDestroy only when the activity is
		// finishing, after FileHandler.deleteOldAppFiles.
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
		
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		boolean hasWorkstepTasks = false;

		// Any missing link in the chain from document to workstep tasks leaves hasWorkstepTasks
		// false, and the subtitle is then cleared.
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
		
		// Counts open tasks. Completed tasks and tasks of type ReadAgreement are skipped.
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
		
		// The total starts at all tasks. A present agreement task is subtracted once.
		int readingsUrgentCountTotal = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();

		// der agreementTask wird nicht mitgezaehlt!
		if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null) {
			readingsUrgentCountTotal--;
		}

		// Both preferences apply only in the standalone app. Their defaults come from resources
		// when the key is not set.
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

			// Only ad-hoc signature fields count. Each one adds to the total, and each completed
			// one is subtracted from the open count.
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

		// Open count plus open ad-hoc fields, over total. Example: four tasks including the
		// agreement task give a total of 3. Two open non-reading tasks plus two ad-hoc fields, one
		// of them completed, give 3 open of 5.
		readingsUrgentCount += (readingsCount - begunReadingsUrgent);
		readingsUrgentCountTotal += readingsCount;

		// With nothing to count, the subtitle is cleared instead of showing "0 of 0".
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
		
		// The flag is stored before invalidateOptionsMenu, which only schedules the menu rebuild.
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
    	
        // Does nothing unless the flag is set. It acts on the current activity, which need not be
        // a DocumentImage.
        if(AppMembers.sFinishAfterIntentProcessed) {
            AppContext.mCurrentActivity.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            AppContext.mCurrentActivity.finish();
        }
        
        flowCounterB = (flowCounterA + 39) % 128;
    }
}
