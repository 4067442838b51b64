/*
 * Locks the current workstep document for a configured time behind a drawn pattern, and unlocks it
 * when the time runs out or the pattern is entered again. lockDocument, tryUnlockDocument and
 * createPattern either lock directly or start the pattern screen, whose result comes back through
 * onActivityResult to lock or unlock. While locked, one Timer re-checks the end time at shrinking
 * intervals until it passes, and another refreshes the remaining-time view each second. Both post
 * their work to the current activity's UI thread. All state is static: init must run first, and
 * onSharedPreferenceChanged keeps the settings current.
 */
package com.evberel.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.evberel.enums.DocumentLockState;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.DocumentLockRemainingTimeView;
import com.evberel.ui.SIGNificantLockpatternActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.utils.AlpSettings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static state and methods and is never instantiated here.
 */
public class LockPatternHandler {

	/**
	 * When false, locking and unlocking show SPECTATOR_MODE_FAILED instead of acting.
	 */
	public static boolean sDocumentLockingEnabled 						= false;
	/**
	 * Stays null until init or onLastDocumentViewData sets it, and isDocumentLocked treats null as
	 * unlocked.
	 */
	public static DocumentLockState sDocumentLockState 					= null;

	/**
	 * Both are epoch milliseconds from Calendar; onDestroy resets the end time to -1.
	 */
	public static long sDocumentLockTimeStarted							= 0;
	public static long sDocumentLockTimeEnding							= -1;
	/**
	 * Added straight to a millisecond timestamp, so it is read as milliseconds; it is parsed from
	 * a string preference.
	 */
	private static int mDocumentLockDuration;
	/**
	 * Delay in milliseconds before the next end-time check, recomputed at each check.
	 */
	private static int sDocumentLockCheckInterval;
	/**
	 * When true, lockDocument asks for the pattern before locking.
	 */
	private static boolean sDocumentLockPasswordRequiredBeforeLock		= false;
	/**
	 * Applied to the pattern library before each pattern screen is shown.
	 */
	private static boolean sDocumentLockStealthMode;
	public static boolean sDocumentLockAllowAttachments					= false;

	/**
	 * Each check waits a quarter of the time left.
	 */
	private static final float DELTA_TIME_DIVIDER 						= (1 / 4f);
	/**
	 * Floor in milliseconds, so checks near or past the end are not scheduled back to back.
	 */
	private static final int MIN_DOCUMENT_LOCK_CHECK_INTERVAL				= 1000;

	/**
	 * Each is replaced rather than reused, because a cancelled java.util.Timer cannot schedule new
	 * tasks.
	 */
	private static Timer mAlarmTimer_RemainingTime						= null;
	private static Timer mAlarmTimer_LockTimer							= null;

	/**
	 * Looked up in init; the counter methods dereference it and need init to have run.
	 */
	private static DocumentLockRemainingTimeView sDocumentLockRemainingTime 															= null;

	/**
	 * With a saved pattern, either asks for it first or locks at once. Without one, shows dialog
	 * 88 to create one.
	 */
	public static void lockDocument() {
		if(sDocumentLockingEnabled && WorkstepDocumentHandler.mWorkstepDocument != null) {
			if(SdkManager.sharedInstance().isPatternSaved()) {
				if(sDocumentLockPasswordRequiredBeforeLock) {
					enterPattern(false);
				}
				else {
					lockCurrentWorkstepDocument();
				}
			}
			else {

				final Bundle forgotPasswordBundle = new Bundle();
				forgotPasswordBundle.putBoolean("forgotPattern", false);
				// dialog id 88: create pattern dialog
				AppContext.mCurrentActivity.showDialog(88, forgotPasswordBundle);
			}
		}
		else {
			// Reached when locking is disabled or there is no workstep document.
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FAILED);
		}
	}

	/**
	 * Does nothing if any condition fails; the result arrives as request code 9.
	 */
	public static void tryUnlockDocument() {
		if(sDocumentLockingEnabled && WorkstepDocumentHandler.mWorkstepDocument != null && SdkManager.sharedInstance().isPatternSaved()) {
			enterPattern(true);
		}
	}

	/**
	 * Sets the next check delay from the time left and schedules it; with locking disabled,
	 * nothing is scheduled.
	 */
	public static void calculateLockCheckInterval() {
		if(sDocumentLockingEnabled) {
			long now = Calendar.getInstance().getTimeInMillis();
			// Example: 60000 ms left gives 15000; 2000 ms left gives 500, which is raised to 1000;
			// a past end time gives a negative value, also raised to 1000.
			sDocumentLockCheckInterval = (int) (Math.ceil((int) (sDocumentLockTimeEnding - now) * DELTA_TIME_DIVIDER));
			if(sDocumentLockCheckInterval < MIN_DOCUMENT_LOCK_CHECK_INTERVAL) {
				sDocumentLockCheckInterval = MIN_DOCUMENT_LOCK_CHECK_INTERVAL;
			}
			scheduleNewLockTimer();
		}
	}

	/**
	 * Runs one check after sDocumentLockCheckInterval; each check that finds time left schedules
	 * the next through calculateLockCheckInterval.
	 */
	private static void scheduleNewLockTimer() {
		// remove old timer
		if(mAlarmTimer_LockTimer != null) {
			mAlarmTimer_LockTimer.cancel();
			mAlarmTimer_LockTimer.purge();
		}
		mAlarmTimer_LockTimer = new Timer();
		// and create new one
		mAlarmTimer_LockTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Timer threads cannot touch views, so the check runs on the UI thread.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// If the document was unlocked meanwhile, the chain of checks ends here.
						if(isDocumentLocked()) {
							SIGNificantLog.d("received LOCK_TIMER_SERVICE_STATUS_FIRED ... now check if lock time has passed");
							long now = Calendar.getInstance().getTimeInMillis();
							if(now >= sDocumentLockTimeEnding) {
								unlockCurrentWorkstepDocument(false);
							}
							else {
								// Example for a 60 s lock: checks wait 15000, 11250, about 8438 ms
								// and so on, then steps of 1000 ms once under 4000 ms remain.
								calculateLockCheckInterval();
							}
						}
					}
				});
			}
		}, sDocumentLockCheckInterval);
	}

	/**
	 * Places and shows the countdown view, then refreshes it each second. Requires a non-null
	 * workstep document.
	 */
	public static void startLockTimeRemainingCounter() {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// With envelopes the view sits at the top; otherwise it is aligned with the envelope info
		// layout.
		if(WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.topMargin = 5;
		}
		else {
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.page_envelope_info_layout);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.page_envelope_info_layout);
			layoutParams.topMargin = 0;
		}

		sDocumentLockRemainingTime.setLayoutParams(layoutParams);
		sDocumentLockRemainingTime.requestLayout();
		sDocumentLockRemainingTime.setVisibility(View.VISIBLE);

		if(mAlarmTimer_RemainingTime != null) {
			mAlarmTimer_RemainingTime.cancel();
			mAlarmTimer_RemainingTime.purge();
		}
		mAlarmTimer_RemainingTime = new Timer();
		// First run is immediate, then every 1000 ms. It never checks the end time, so it runs
		// until stopLockTimeRemainingCounter cancels it.
		mAlarmTimer_RemainingTime.schedule(new TimerTask() {

			@Override
			public void run() {

				AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						long now = Calendar.getInstance().getTimeInMillis();

						long timeToFinishCounting = sDocumentLockTimeEnding - now;

						sDocumentLockRemainingTime.setRemainingTime(timeToFinishCounting);
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * The field is not cleared; the next start replaces it with a new Timer.
	 */
	private static void stopLockTimeRemainingCounter() {
		sDocumentLockRemainingTime.setVisibility(View.GONE);

		if(mAlarmTimer_RemainingTime != null) {
			mAlarmTimer_RemainingTime.cancel();
			mAlarmTimer_RemainingTime.purge();
		}
	}

	/**
	 * The -1 makes the overload use the configured duration.
	 */
	public static void lockCurrentWorkstepDocument() {
		lockCurrentWorkstepDocument(-1);
	}

	/**
	 * Cancels autostepping and stops sync timing, marks the document locked and updates the drawer
	 * and view. It then sets the end time and starts both timers.
	 */
	public static void lockCurrentWorkstepDocument(long endCountingTime) {
		if(sDocumentLockingEnabled) {

			// stop autostepping
			if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
				AutoSteppingHandler.autoStepCanceled();
			}

			// Sync timing stays off while locked; unlocking restarts it only if the autosync
			// preference is on.
			SyncTimeHandler.stopSyncTimerService();

			sDocumentLockState = DocumentLockState.LOCKED;

			if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				// Outside the workstep-specific tab, the drawer is switched to TaskList mode.
				if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific() == false) {
					byte curMode = NavigationDrawerHandler.sharedInstance().mNavigationDrawer.convertModeToByte(NavigationDrawerModes.TaskList);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setCurMode(curMode);
				}
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.TaskList);
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.AttachmentList);
			}

			AppMembers.sDocumentView.invalidate();

			AppContext.getDocumentImage().setWorkstepIconsVisibility(true);

			if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(false);
				NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
			}
			sDocumentLockTimeStarted = Calendar.getInstance().getTimeInMillis();

			// Example: a start of 1000000 and a duration of 60000 end at 1060000. A positive
			// argument is kept even if already past; the first check then comes after 1000 ms and
			// unlocks.
			if(endCountingTime <= 0) {
				sDocumentLockTimeEnding = sDocumentLockTimeStarted + mDocumentLockDuration;
			}
			else {
				sDocumentLockTimeEnding = endCountingTime;
			}

			calculateLockCheckInterval();

			startLockTimeRemainingCounter();
		}
		else {
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FAILED);
		}
	}

	/**
	 * Undoes the lock. The timer passes false to show the time-unlocked dialog; a pattern unlock
	 * passes true.
	 */
	public static void unlockCurrentWorkstepDocument(boolean alwaysSilent) {
		if(sDocumentLockingEnabled) {
			// Without a document, returns before any state changes.
			if(WorkstepDocumentHandler.mWorkstepDocument == null)
				return;

			// The resource value is the default when the preference is unset.
			boolean autosync = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_autosync), AppContext.mResources.getBoolean(R.bool.pref_default_autosync));
			if(autosync) {
				SyncTimeHandler.startSyncTimerService();
			}
			sDocumentLockState = DocumentLockState.UNLOCKED;

			if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.TaskList);
			}

			AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
			AppMembers.sDocumentView.invalidate();

			if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(true);
			}

			// The check timer is not cancelled here; its next run finds the document unlocked and
			// does nothing.
			stopLockTimeRemainingCounter();
			if(!alwaysSilent) {
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_TIME_UNLOCKED);
			}
		}
		else {
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FAILED);
		}
	}

	/**
	 * Starts the create-pattern screen and auto-saves the pattern; onActivityResult locks on
	 * success.
	 */
	public static void createPattern() {
		AlpSettings.Security.setAutoSavePattern(AppContext.mContext, true);
		AlpSettings.Display.setStealthMode(AppContext.mContext, sDocumentLockStealthMode);
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, AppContext.mContext, SIGNificantLockpatternActivity.class);
		// request code 8: create pattern
		AppContext.mCurrentActivity.startActivityForResult(intent, 8);
	}

	/**
	 * isUnlocking rides as a boolean extra whose key is the compare action string.
	 */
	private static void enterPattern(boolean isUnlocking) {
		if(!SdkManager.sharedInstance().isPatternSaved()) {
			return;
		}

		AlpSettings.Display.setStealthMode(AppContext.mContext, sDocumentLockStealthMode);
		Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, AppContext.mContext, SIGNificantLockpatternActivity.class);
		intent.putExtra(LockPatternActivity.ACTION_COMPARE_PATTERN, isUnlocking);
		// request code 9: compare pattern
		AppContext.mCurrentActivity.startActivityForResult(intent, 9);
	}

	/**
	 * True only with a document loaded and the state LOCKED.
	 */
	public static boolean isDocumentLocked() {
		return WorkstepDocumentHandler.mWorkstepDocument != null && sDocumentLockState != null && sDocumentLockState == DocumentLockState.LOCKED;
	}

	/**
	 * Reads the pattern kept in the lock pattern library's settings.
	 */
	public static boolean isPatternSaved() {
		return (AlpSettings.Security.getPattern(AppContext.mContext) != null);
	}

	/**
	 * Any of the five lock keys reloads all five values; a non-numeric lock time makes parseInt
	 * throw NumberFormatException.
	 */
	public static void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Resources res = AppContext.mResources;
		if(key.equals(res.getString(R.string.pref_key_spectator_mode))
				|| key.equals(res.getString(R.string.pref_key_spectator_mode_time))
				|| key.equals(res.getString(R.string.pref_key_spectator_password_before_lock))
				|| key.equals(res.getString(R.string.pref_key_stealth_mode))
				|| key.equals(res.getString(R.string.pref_key_spectator_mode_attachments))) {

			sDocumentLockingEnabled = sharedPreferences.getBoolean(res.getString(R.string.pref_key_spectator_mode),
					res.getBoolean(R.bool.pref_default_spectator_mode));
			mDocumentLockDuration = Integer.parseInt(sharedPreferences.getString(res.getString(R.string.pref_key_spectator_mode_time),
					res.getString(R.string.pref_default_spectator_mode_time)));
			sDocumentLockPasswordRequiredBeforeLock = sharedPreferences.getBoolean(res.getString(R.string.pref_key_spectator_password_before_lock),
					res.getBoolean(R.bool.pref_default_spectator_mode_password_before_lock));
			sDocumentLockStealthMode = sharedPreferences.getBoolean(res.getString(R.string.pref_key_stealth_mode),
					res.getBoolean(R.bool.pref_default_stealth_mode));
			sDocumentLockAllowAttachments = sharedPreferences.getBoolean(res.getString(R.string.pref_key_spectator_mode_attachments),
					res.getBoolean(R.bool.pref_default_spectator_mode_attachments));
		}
		// Turning locking on also turns autosync off; commit writes synchronously.
		if(key.equals(res.getString(R.string.pref_key_spectator_mode))) {
			boolean isEnabled = sharedPreferences.getBoolean(res.getString(R.string.pref_key_spectator_mode),
					res.getBoolean(R.bool.pref_default_spectator_mode));
			if(isEnabled) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(res.getString(R.string.pref_key_autosync), false);
				editor.commit();
			}
		}
	}

	/**
	 * Creates fresh timers, finds the countdown view in docImage and loads every setting, starting
	 * unlocked.
	 */
	public static void init(DocumentImage docImage) {

		mAlarmTimer_RemainingTime = new Timer();
		mAlarmTimer_LockTimer = new Timer();

		sDocumentLockRemainingTime = (DocumentLockRemainingTimeView)docImage.findViewById(R.id.documentlock_remaining_time_view);

		sDocumentLockingEnabled = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode),
				AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode));
		sDocumentLockState = DocumentLockState.UNLOCKED;
		mDocumentLockDuration = Integer.parseInt(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_spectator_mode_time),
				AppContext.mResources.getString(R.string.pref_default_spectator_mode_time)));
		sDocumentLockPasswordRequiredBeforeLock = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_password_before_lock),
				AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode_password_before_lock));
		sDocumentLockStealthMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_stealth_mode),
				AppContext.mResources.getBoolean(R.bool.pref_default_stealth_mode));
		sDocumentLockAllowAttachments = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode_attachments),
				AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode_attachments));
	}

	/**
	 * Restores saved lock values; absent keys leave fields unchanged, and a wrong value type
	 * throws ClassCastException. Timers are not rescheduled here.
	 */
	public static void onLastDocumentViewData(HashMap<String, Object> extraData) {
		if(extraData.containsKey("workstep_lock_state")) {
			sDocumentLockState = (DocumentLockState) extraData.get("workstep_lock_state");
		}
		if(extraData.containsKey("workstep_lock_time")) {
			sDocumentLockTimeStarted = (Long) extraData.get("workstep_lock_time");
		}
		if(extraData.containsKey("workstep_lock_end_time")) {
			sDocumentLockTimeEnding = (Long) extraData.get("workstep_lock_end_time");
		}
	}

	/**
	 * Request 8 follows pattern creation, request 9 a pattern comparison.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 8) {
			// A new pattern locks only if the document is not already locked.
			if(resultCode == Activity.RESULT_OK && !isDocumentLocked()) {
				lockCurrentWorkstepDocument();
			}
		}
		else if(requestCode == 9) {
			switch(resultCode) {
			// A correct pattern toggles: it unlocks silently if locked, otherwise locks.
			case Activity.RESULT_OK:
				if(isDocumentLocked()) {
					unlockCurrentWorkstepDocument(true);
				}
				else {
					lockCurrentWorkstepDocument();
				}
				break;
			// Cancelling only shows a dialog when the user was trying to lock.
			case Activity.RESULT_CANCELED:
				if(!isDocumentLocked()) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PATTERN_LOCK_CANCELED);
				}
				break;
			// The wrong-pattern dialog depends on whether an unlock or a lock was attempted.
			case LockPatternActivity.RESULT_FAILED:
				if(isDocumentLocked()) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNLOCK_FAILED_WRONG_PASSWORD);
				}
				else {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOCK_FAILED_WRONG_PASSWORD);
				}
				break;
			}

			if(data != null) {
				data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);
			}
		}
	}

	/**
	 * Stops both timers and clears the end time; sDocumentLockState keeps its value.
	 */
	public static void onDestroy() {
		sDocumentLockTimeEnding = -1;
		if(mAlarmTimer_LockTimer != null) {
			mAlarmTimer_LockTimer.cancel();
			mAlarmTimer_LockTimer.purge();
		}
		mAlarmTimer_LockTimer = null;
		if(mAlarmTimer_RemainingTime != null) {
			mAlarmTimer_RemainingTime.cancel();
			mAlarmTimer_RemainingTime.purge();
		}
		mAlarmTimer_RemainingTime = null;
	}
}
