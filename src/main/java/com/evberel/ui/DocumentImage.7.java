package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TouchImageViewState;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import java.util.AbstractMap;

/**
 * Activity for the document view. It builds the options menu actions and the long-press context
 * menus for signature, text, reading and picture rectangles and for the bare document area.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener
{
	private static int decryptKey;
	/**
	 * The receiver holds this activity.
	 */
	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);
	// control-flow counters, updated along the branches below
	private static int flowCounterA = 1;
	private static int flowCounterB = 0;

	/**
	 * Handles options menu items. Every item first closes open editors, then runs its action and
	 * returns true. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// counter is flowCounterB plus 13, and flowCounterA keeps it modulo 128, so both counters
		// stay in 0..127. Its parity sets the visibility flag: with flowCounterB still at its
		// initial 0, counter is 13, which is odd, so true is passed.
		int counter = flowCounterB + 13;
		flowCounterA = counter % 128;
		setActionAndNavigationBarVisibility(counter % 2 != 0);
		int id = item.getItemId();
		// On a phone, or a tablet in portrait, the drawer closes after a selection. Home, close,
		// remove-recent-list and tasks keep it open because they act on the drawer or dialog
		// themselves.
		if (id != android.R.id.home && id != R.id.opt_close && id != R.id.opt_remove_recentlist && id != R.id.opt_tasks
				&& (!NavigationDrawerHandler.sharedInstance().mIsTablet || AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			// After Selection in PhoneMode or TabletMode/Portrait -> close drawer
			NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
		}

		// close annotation and sign editors
		EditMode editMode = EditMode.none;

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
			// Only items that matched none of the editor branches come here. An even counter
			// throws NullPointerException before opt_freehand_annotation_mark is checked. With
			// flowCounterB at 0, 87 is odd and execution continues.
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

		// The options menu is rebuilt after the editors close, so item states match the new edit
		// mode.
		invalidateOptionsMenu();

		// home: rebuild the workstep document list if it is missing
		if (id == android.R.id.home)
		{
			counter = flowCounterA + 49;
			flowCounterB = counter % 128;

			// Home rebuilds the document list from the link map only when it is null. An existing
			// list is kept unchanged.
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
			// The undo flag comes from counter parity, not from the menu item.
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
			// The parity decides both the value passed to detachDocumentFromView and the return
			// value. Unlike every other branch, this item can report itself as not consumed.
			boolean consumed = counter % 2 == 0;
			Action2CallAfterSyncHandler.clear();
			WorkstepDocumentHandler.detachDocumentFromView(consumed, R.raw.import_help);
			counter = flowCounterA + 37;
			flowCounterB = counter % 128;
			return consumed;
		}
		// workstepnavigation-options
		if (id == R.id.opt_finish)
		{
			// finishWorkstep receives the negation of whether the confirm-finish dialog was shown.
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
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds at most one context menu. The checks run in fixed priority: signature rectangle, text
	 * annotation, reading rectangle, picture rectangle, then document area. The first match
	 * inflates its menu and returns.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Nothing is shown without a current view or while zooming.
		if (AppMembers.sDocumentView == null || AppMembers.sDocumentView.getCurView() == null || AppMembers.sDocumentView.getCurView().getState() == TouchImageViewState.ZOOM)
		{
			return;
		}

		InputMode mInputMode = AppMembers.sDocumentView.getActInputMode();
		// Freehand and picture annotation modes never get a context menu.
		if (mInputMode == InputMode.FreehandAnnotation)
		{
			return;
		}

		if (mInputMode == InputMode.PictureAnnotation)
		{
			return;
		}

		// Every branch also requires that the touch was not already processed, so a handled touch
		// never opens a menu.
		if (AppMembers.sDocumentView.mAktRect.mSelected && !AppMembers.sDocumentView.getCurView().mTouchEventProcessed)
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			getMenuInflater().inflate(R.menu.documentview_signrect_context, menu);

			final SignatureRectangle rect = AppMembers.sDocumentView.mAktRect;
			// Signing is disabled for a completed or disabled rectangle. Delete is enabled only
			// for an ad hoc signature.
			if (rect.mIsCompleted || !rect.mIsEnabled)
			{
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

			// While the text annotation bar is visible, this branch builds no menu and the checks
			// continue with the reading rectangle.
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

			MenuItem item = menu.findItem(R.id.context_opt_confirm_read_skip);
			// The skip item follows the auto-stepping skip button for this rectangle, visible or
			// hidden.
			if (item != null)
				item.setVisible(AutoSteppingHandler.getSkippingButtonVisibility(AppMembers.sDocumentView.mAktReadingRect.mId) == View.VISIBLE);

			// The task for the reading rectangle's id is announced to SDK listeners when its menu
			// opens.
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

			// The menu has already been inflated at this point. An odd counter throws
			// ArithmeticException before any item is enabled or disabled.
			if (counter % 2 != 0)
			{
				throw new ArithmeticException("/ by zero");
			}

			// The camera and gallery items are disabled for a completed or disabled picture
			// rectangle. Delete is enabled only for an ad hoc picture.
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
				// On even parity the delete item is still enabled from isPictureAdhoc() before
				// NullPointerException is thrown, so the menu keeps that state.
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

		// The document area menu needs the long-press point inside the picture bounds and no
		// selected signature rectangle. Form field and text annotation input modes also suppress
		// it.
		if (AppMembers.sDocumentView.getCurView().isInPictureBounds(AppMembers.sLongPressX, AppMembers.sLongPressY) && !AppMembers.sDocumentView.mAktRect.mSelected)
		{
			int counter = flowCounterA + 107;
			flowCounterB = counter % 128;
			if ((!AppMembers.sDocumentView.mPictureRect.mSelected) && (AppMembers.sDocumentView.getActInputMode() != InputMode.FormField) && (AppMembers.sDocumentView.getActInputMode() != InputMode.TextAnnotation) && (!AppMembers.sDocumentView.getCurView().mTouchEventProcessed))
			{
				// If the document, workstep info or policy is null, no menu is shown.
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkStepInformation workStepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;
					if (workStepInfo != null)
					{
						Policy policy = workStepInfo.mPolicyInfo;
						if (policy != null)
						{
							AbstractMap<CurrentPossibleActionTypes, Boolean> mCurrentPossibleActions = policy.mCurrentPossibleActions;

							// Each flag stays false when the possible-actions map is null or lacks
							// the key.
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

							// The menu is inflated only if at least one action is possible. Each
							// item is then enabled and visible exactly when its own flag is true.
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
}
