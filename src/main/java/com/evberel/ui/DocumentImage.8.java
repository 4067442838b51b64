package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

/**
 * This is the activity which displays the page bitmap and where the user signs the documents
 */
@SuppressLint ("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener,
		View.OnTouchListener {

	// shared state that decides between alternative branches throughout the class
	private static int sFlowCounter = 1;
	// Both fields stay in 0..127, since each update is (other + k) % 128; sFlowRemainder starts at
	// 0. Adding k and reducing by 128 keeps or flips parity, and the parity checks below decide
	// whether a method goes on or throws.
	private static int sFlowValue;
	private static int sFlowRemainder;

	// this receiver listens to various broadcasts (see DocumentImageBroadcastReceiver for received broadcasts)
	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);





	@Override
	public boolean onContextItemSelected(final MenuItem item){
		// Every handled id returns true. Only ids not matched here reach the superclass.
		final int itemId = item.getItemId();
		if (itemId == R.id.context_opt_delete){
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
			// Uses the position of the long press that opened the menu, and is skipped when no
			// page view is shown.
			if (AppMembers.sDocumentView.getCurView() != null) {
				AppMembers.sDocumentView.getCurView().createNewSignRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);
			}

			return true;
		}

		else if (itemId == R.id.context_opt_docarea_direct_signature){
			// Odd exactly when sFlowCounter is even on entry. From the initial counter of 1 this
			// gives (1 + 119) % 128 = 120, so the signature rect is created.
			sFlowRemainder = (sFlowCounter + 119) % 128;
			if (sFlowRemainder % 2 != 0) {
				AppMembers.sDocumentView.getCurView();
				throw new ArithmeticException("/ by zero");
			}
			if(AppMembers.sDocumentView.getCurView() == null) {
				return true;
			}
			AppMembers.sDocumentView.getCurView().createNewSignRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);

			// The capture starts only after the rect exists at the long-press position.
			SignHandler.captureSignature();

			return true;
		}

		else if (itemId == R.id.context_opt_docarea_text_annotation) {
			// Any Exception while creating the annotation is printed and swallowed, and the item
			// is still reported as handled. Errors are not caught.
			try {
			if(AppMembers.sDocumentView.getCurView() == null) {
				sFlowRemainder = (sFlowCounter + 107) % 128;
				return true;
			}
			sFlowRemainder = (sFlowCounter + 87) % 128;
			AppMembers.sDocumentView.getCurView().setState(TouchImageViewState.NONE);
			AppMembers.sDocumentView.unsetAktTextAnnotation();
			// The current visibility of the edit view decides how the text annotation is opened.
			// This happens before the new annotation is created.
			AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility());

			AppMembers.sDocumentView.unsetAktPdfFormField();
			AppMembers.sDocumentView.resetEditState();

				final TextAnnotation textAnnotation = AppMembers.sDocumentView.getCurView().createNewTextAnnotationOnScreen(null, AppMembers.sLongPressX, AppMembers.sLongPressY);
				if(textAnnotation != null) {
					AppMembers.sDocumentView.mTextAnnotations.add(textAnnotation);
					textAnnotation.generateAllTextRects();
					Draw.updateTextAnnotationEditText(AppMembers.sDocumentView.mTextinput, textAnnotation.mScreenRect, textAnnotation.mPaint.getTextSize());
					AppMembers.sDocumentView.selectTextAnnotation(textAnnotation, true);
					AppMembers.sDocumentView.invalidate();
					sFlowRemainder = (sFlowCounter + 107) % 128;
				} else {
					// Only reached when the view returns no annotation. Nothing is then added or
					// selected.
					sFlowCounter = (sFlowRemainder + 47) % 128;
				}



			} catch (Exception e) {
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
			// The two plain cancel ids skip this check. The document-area cancel id and every
			// unknown id go through it, and they throw when sFlowRemainder is odd.
			if (itemId != R.id.context_opt_cancel && itemId != R.id.context_text_annotation_opt_cancel) {
				sFlowCounter = (sFlowRemainder + 53) % 128;
				if (sFlowCounter % 2 == 0) {
					throw new ArithmeticException("/ by zero");
				}
				if (itemId != R.id.context_opt_docarea_cancel) {
					return super.onContextItemSelected(item);
				}
			}
			// Clears the selected sign rect, picture rect and text annotation. Without a document
			// view nothing is cleared, but the item still counts as handled.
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
		// Taken before the call because setPageBitmap rewrites both fields. When sFlowCounter is
		// even on entry, the page still loads and the ArithmeticException comes afterwards.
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

		// This turns even exactly when sFlowRemainder is odd. In that case the method throws
		// before the requested page is stored in the document.
		sFlowCounter = (sFlowRemainder + 105) % 128;
		final int documentIndex = (WorkstepDocumentHandler.mWorkstepDocument != null ?
				WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(newPageIndex, newDocRefNumber) : -1);
		if (sFlowCounter % 2 == 0) {
			throw new ArithmeticException("/ by zero");
		}
		// remember the requested page in the workstep document
		WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = newPageIndex;
		WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = newDocRefNumber;

		// The requested page is already stored even when no bitmap vector exists yet.
		if (AppMembers.sDocumentView.getBitmapRefVector() == null) {
			return;
		}

		// keep documentIndex within the range of the bitmap vector
		int absolutePageIndex = documentIndex;
		// Clamps the index into the vector. With a size of 5, an index of 7 becomes 4 and an index
		// of -1 becomes 0.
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
						if(!workstepAgreementTask.isCompleted() && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Unread){
							// agreement not read yet: show the agreement dialog and stop here
							sFlowRemainder = (sFlowCounter + 95) % 128;
							// The dialog id depends on the parity of sFlowRemainder, and either
							// way the page is not loaded.
							if (sFlowRemainder % 2 != 0) {
								AppContext.mCurrentActivity.showDialog(89);
								return;
							}
							AppContext.mCurrentActivity.showDialog(119);
							return;
						}
						// A declined agreement only shows a toast, and the page still loads.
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
		if (bitmapRef == null)
			return;

		// page changed: move the pager and reset the editing state of the previous page
		if (AppMembers.sDocumentView.getCurrentItem() != absolutePageIndex) {
            // Passes the requested page and doc ref as stored above, not the clamped
            // absolutePageIndex.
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
				AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
				AppMembers.sDocumentView.unsetAktRect();
				AppMembers.sDocumentView.unsetPictureRect();
			}

			// TouchImageView on new page has different DPI, switch to full page
			if ((AppMembers.sDocumentView.getCurView() != null) && 
					(AppMembers.sDocumentView.getCurView().mDPI != bitmapRef.getDPI()))
			{
				/* DEBUG LOG */SIGNificantLog.d("DocumentImage, setPageBitmap, AppMembers.sDocumentView DPI aktuelle seite: " + AppMembers.sDocumentView.getCurView().mDPI + ", AppMembers.sDocumentView DPI nächste seite: " + bitmapRef.getDPI() + ". ändere zoom mode von " + aktZoomMode + " auf ZoomMode.FullPage.");
				// Only the local zoom mode changes. It is applied further down when the image is
				// set.
				aktZoomMode = ZoomMode.FullPage;
			}
		}

		if (bitmapRef.isCached2Disk()) {
			sFlowRemainder = (sFlowCounter + 41) % 128;
			// set background image
			AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;

			// Odd when sFlowCounter is even. An OutOfMemoryError from getCurView shows the
			// out-of-memory dialog, and otherwise a NullPointerException ends the call.
			if (sFlowRemainder % 2 != 0) {
				try {
					AppMembers.sDocumentView.getCurView();
				} catch (OutOfMemoryError e) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
					return;
				}
				throw new NullPointerException();
			}

			// An OutOfMemoryError while setting the image shows a dialog instead of ending the
			// activity.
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
			// The key is the doc ref and the value is the page index. This replaces the request
			// with the page that is actually fetched after clamping.
			WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefAndPageNumber.getValue();
			WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefAndPageNumber.getKey();
			
			// Without a valid doc id the v1 image request is used, and otherwise all page PNGs are
			// fetched.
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
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Drawer updates must run on the main thread, so a call from another thread only posts
			// the work and returns. The posted block throws on the main thread when sFlowRemainder
			// is odd at the moment it runs.
			new Handler(Looper.getMainLooper()).post(() -> {
				sFlowCounter = (sFlowRemainder + 25) % 128;
				SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
				if (sFlowCounter % 2 == 0) {
					throw new ArithmeticException("/ by zero");
				}
			});
			// This runs on the calling thread and does not wait for the posted block, so the block
			// may see either value.
			sFlowRemainder = (sFlowCounter + 79) % 128;

			return;
		}

		sFlowRemainder = (sFlowCounter + 51) % 128;
		SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);

		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
	}

}
