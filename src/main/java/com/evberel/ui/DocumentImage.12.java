package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.workstepcontroller.Task;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener {

	private Timer mTimer;
	private static int decryptKey = 0;
	private static View actionButtonView;
	private static TextView pageNumberView;
	private static TextView envelopeTitleView;
	private static View infoView;

	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);
	// set once the "view gets obscured" dialog has been shown
	private boolean mNeedsRefresh = false;
	private boolean mInitialized = false;

	private static int flowCounterA = 1;
	private static int flowCounterB;

	/*
	 * Task Handler
	 */
	public void executeNextTask(Task pNextTask, boolean pIsFinished, boolean pIsReject) {
		// Close navigation drawer if not tablet or not in landscape orientation;
		// on a tablet in landscape only if the navigation drawer is not enabled there
		if (!NavigationDrawerHandler.sharedInstance().mIsTablet
				|| getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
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

		// Defaults to document reference 1 and page value -1 (no page). Attachment, append and
		// unknown task types keep this pair, so they switch to document 1 without changing the
		// page.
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

		// Handlers return a one-based page number, stored zero-based: a value of 3 becomes page
		// index 2. -1 leaves the current page index untouched.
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

		// Redraw only when both page index and document reference are set (-1 marks unset), always
		// at full-page zoom.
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

	/**
	 * Hides the thumbnail list first, then starts the task unless an input mode is already active.
	 */
	public void taskClicked(Task pCurrentTask, boolean pIsFinished) {
		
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
		// Tasks started from here are never treated as rejections.
		executeNextTask(pCurrentTask, pIsFinished, false);
	}

	/**
	 * Touches are forwarded to the navigation drawer handler, whose result says whether the event
	 * was consumed.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View pSender, MotionEvent pEvent) {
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

	/**
	 * Tints the framework overscroll glow and edge drawables, looked up by name in the "android"
	 * package, with the pager colors.
	 */
	private void tintOverscrollEffects() {
		flowCounterB = (flowCounterA + 13) % 128;
		if (flowCounterB % 2 != 0 && Build.VERSION.SDK_INT < 108) {
			int color = ContextCompat.getColor(this, R.color.view_pager_glow_color);
			int lightColor = ContextCompat.getColor(this, R.color.view_pager_edge_color);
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
		// The system sets this flag when another visible window overlapped this one at the time of
		// the touch.
		boolean isObscured = (ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
		SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + isObscured);
		if (isObscured) {
			flowCounterB = (flowCounterA + 65) % 128;
			if (flowCounterB % 2 != 0) {
				throw null;
			}
			// The warning dialog appears at most once per activity instance, because mNeedsRefresh
			// is never reset here.
			if (!mNeedsRefresh) {
				flowCounterA = (flowCounterB + 69) % 128;
				mNeedsRefresh = true;
				DialogHandler.getInstance().showGenericDialog(DialogType.DIALOG_VIEW_GETS_OBSCURED);
				flowCounterB = (flowCounterA + 121) % 128;
			}
		}
		// The touch is dispatched even when the window is obscured; the dialog only warns.
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * UI buttons click handling
	 */
	public void setUIButtonsClickable(boolean pEnable) {
		// The views are static and may not exist yet, so each is checked separately before
		// changing its clickability.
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
			// While the document is locked, back is consumed and only a blocked-function dialog is
			// shown.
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
		// A null key is ignored, so no handler below is notified.
		if (pKey == null) {
			return;
		}
		// The sync button and finish/reject button preferences both only refresh the workstep
		// icons.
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
				// Both the autosync switch and its interval fall through to the sync timer update
				// below.
				if (!pKey.equals(getResources().getString(R.string.pref_key_autosync))) {
					flowCounterA = (flowCounterB + 59) % 128;
					if (flowCounterA % 2 == 0) {
						pKey.equals(getResources().getString(R.string.pref_key_autosync_intervall));
						throw null;
					}
					if (!pKey.equals(getResources().getString(R.string.pref_key_autosync_intervall))) {
						if (pKey.equals(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling))) {
							if (AppMembers.sDocumentView != null) {
								// Falls back to the resource default when the preference has no
								// stored value.
								AppMembers.sDocumentView.setScrollingDirection(pPreferences.getBoolean(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling), getResources().getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling)));
							}
							// Every handled key ends by notifying the lock pattern handler, on
							// this early return as on the others.
							LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences.getPreferences(), pKey);
							return;
						}
						if (pKey.equals(getResources().getString(R.string.pref_key_use_location))) {
							// Reads the value through AppContext.mPreferences rather than
							// pPreferences.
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
		if (AppContext.mResources.getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
			return false;
		}
		flowCounterA = (flowCounterB + 77) % 128;
		return true;
	}

	@SuppressLint("InlinedApi")
	public void setActionAndNavigationBarVisibility(boolean pFlag) {
		flowCounterB = (flowCounterA + 43) % 128;
		if (pFlag) {
			getSupportActionBar().show();
			// With an overlay action bar, the drawer is pushed down by the material action bar
			// height so the bar does not cover it.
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
				// Cancelling the previous timer means only the latest call hides the bars, so each
				// show restarts the countdown.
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
						// TimerTask runs on the timer thread, so the bar changes are posted to the
						// UI thread of AppContext.mCurrentActivity.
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
								// Same rule as the immediate hide path: the navigation bar is
								// hidden only with no input mode or during a document lock.
								final InputMode inputMode = AppMembers.sDocumentView != null
										? AppMembers.sDocumentView.getActInputMode()
										: InputMode.None;
								if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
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
			// During signing or form filling (any mode other than None and DocumentLock), the
			// navigation bar stays visible.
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
		// A failure is logged and the bars stay as they were. The caller is not told.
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
		// Without the overlay navigation bar preference, the bar is only dimmed, not hidden.
		int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
			flowCounterA = (flowCounterB + 101) % 128;
			// Immersive sticky lets the user swipe the navigation bar in briefly, after which it
			// hides again on its own.
			visibility = (flowCounterA % 2 != 0)
					? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					: 25261;
		}
		try {
			// Any exception is logged and swallowed, leaving the previous visibility flags in
			// place.
			findViewById(android.R.id.content).setSystemUiVisibility(visibility);
		} catch (Exception e) {
			SIGNificantLog.e("Hiding navigation bar failed!", e);
		}
	}
}
