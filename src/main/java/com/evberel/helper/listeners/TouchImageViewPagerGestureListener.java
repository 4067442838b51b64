/*
 * Turns gestures on the shared document view into document actions, working on global state in
 * AppMembers, AppContext and the handler singletons. Single taps, double taps and some flings go
 * through handleTap. handleTap branches on whether the document is locked, on the current
 * selection (signature rect, picture rect, form field, text annotation) and on the input mode. A
 * double tap also toggles zoom when handleTap returns true. Most callbacks log and mark the
 * document view clickable again.
 */
package com.evberel.helper.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;

public class TouchImageViewPagerGestureListener extends GestureDetector.SimpleOnGestureListener {

	@Override
	public boolean onDown(MotionEvent e) {
		super.onDown(e);
		SIGNificantLog.d("onDown called!!!");
		// GestureDetector hands this value back for the down event, so true reports the gesture as
		// consumed.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		SIGNificantLog.d("onSingleTapConfirmed called!!!");
		
		// The detector calls this only after ruling out a second tap, so a double tap never runs
		// this path as well.
		return handleTap();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		SIGNificantLog.d("onDoubleTap called!!!");

		// handleTap runs first for its side effects. Zoom toggles around the tap point only when
		// it returns true, for example on an unlocked document with nothing selected in
		// InputMode.None.
		if (handleTap() && AppContext.mCurrentDocumentImage != null) {
			AppContext.mCurrentDocumentImage.switchAktZoomMode(e.getX(), e.getY());
		}

		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}

		return true;
	}

	/**
	 * Returns true only for a locked document in DocumentLock mode, or for an unlocked document in
	 * InputMode.None that reaches one of the last two branches. Every other path falls through to
	 * false.
	 */
	private boolean handleTap() {
		if (SdkManager.sharedInstance().isDocumentLocked()) {
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);

			if (AppContext.mCurrentDocumentImage != null)
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);

			// Every branch clears the flag, and a true flag reaches at least the third branch, so
			// mPdfFormFieldClicked is always false after this block.
			if (AppMembers.sDocumentView != null) {
				if (AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected) {
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				} else if (AppMembers.sDocumentView.mPictureRect != null && AppMembers.sDocumentView.mPictureRect.mSelected) {
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				} else if (AppMembers.sDocumentView.mPdfFormFieldClicked) {
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				} else if (AppMembers.sDocumentView.mAktTextAnno != null && AppMembers.sDocumentView.mAktTextAnno.mSelected) {
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				}
			}

			if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getActInputMode() == InputMode.DocumentLock) {
				return true;
			}
		} else if (AppMembers.sDocumentView != null) {
			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.switchToTaskModeIfNecessary();
			}

			if (AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected) {
				WorkstepDocumentHandler.closeAllEditors(EditMode.CreateNewSignRect, true);

				// Pages are 1-based and setPageBitmap takes an index, so a rect on page 3 shows
				// index 2 at full-page zoom before signature capture starts.
				AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mAktRect.getPage() - 1, AppMembers.sDocumentView.mAktRect.getDocRefNumber(), ZoomMode.FullPage);

                if (AppMembers.sOnlySupportedSigTypes) {
                    AppMembers.sDocumentView.switchToRectWithId(AppMembers.sDocumentView.mAktRect.mId);
                }

				SignHandler.captureSignature();
			} else if (AppMembers.sDocumentView.mPictureRect != null && AppMembers.sDocumentView.mPictureRect.mSelected) {
				WorkstepDocumentHandler.closeAllEditors(EditMode.PictureAnnotation, true);

				AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mPictureRect.getPage() - 1, AppMembers.sDocumentView.mPictureRect.getDocRefNumber(), ZoomMode.FullPage);

				AppMembers.sDocumentView.switchToPictureRectWithId(AppMembers.sDocumentView.mPictureRect.mId);

				PictureAnnotationHandler.getPictureAnnotationSource(null);
			} else if (AppMembers.sDocumentView.getAktPdfFormField() != null && AppMembers.sDocumentView.getAktPdfFormField().isSelected() && AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation) {
				// Form filling starts only when the field was actually clicked. A selected field
				// without that flag just leaves the view clickable.
				if (AppMembers.sDocumentView.mPdfFormFieldClicked) {
					FormFillingHandler.activateFormFillingMode(AppMembers.sDocumentView.getAktPdfFormField(), true, true, true);
				}

				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.setClickable(true);
				}
			} else if (AppMembers.sDocumentView.getAktPdfFormField() == null && AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation && AppMembers.sDocumentView.getActInputMode() != InputMode.FreehandAnnotation) {
				// The two EditMode numbers are OR-ed into one mask, so the form-filling and
				// thumbnail editors close in a single call.
				WorkstepDocumentHandler.closeSomeEditors(EditMode.Formfilling.getNumber() | EditMode.ThumbnailShow.getNumber(), true);

				AppMembers.sDocumentView.setClickable(true);

				if (AppMembers.sDocumentView.mAktRect == null || !AppMembers.sDocumentView.mAktRect.mSelected) {
					if (!AppMembers.sDocumentView.mPdfFormFieldClicked) {
						if (AppMembers.sDocumentView.mAktTextAnno == null || !AppMembers.sDocumentView.mAktTextAnno.mSelected) {
							if (AppContext.mCurrentDocumentImage != null)
								AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
						}
					}
				}

				if (AppMembers.sDocumentView.getActInputMode() == InputMode.None) {
					return true;
				}
			} else if (!(AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation || AppMembers.sDocumentView.getActInputMode() == InputMode.TextAnnotation)) {
				AppMembers.sDocumentView.setClickable(true);

				// Example: no form field in PictureAnnotation mode reaches this branch but fails
				// the last condition. The bars stay unchanged, and since the mode is not None,
				// handleTap returns false.
				if (((AppMembers.sDocumentView.mAktRect == null) || (!AppMembers.sDocumentView.mAktRect.mSelected)) && (!AppMembers.sDocumentView.mPdfFormFieldClicked) && ((AppMembers.sDocumentView.mAktTextAnno == null) || (!AppMembers.sDocumentView.mAktTextAnno.mSelected)) && (AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation)) {
					if (AppContext.mCurrentDocumentImage != null)
						AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
				}

				if (AppMembers.sDocumentView.getActInputMode() == InputMode.None) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		SIGNificantLog.d("onLongPress called!!!");
		// The press position is stored in shared AppMembers fields before the context menu opens.
		// On a locked document it is only recorded.
		AppMembers.sLongPressX = e.getX();
		AppMembers.sLongPressY = e.getY();
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}

		if (!SdkManager.sharedInstance().isDocumentLocked()) {
			if ((AppContext.mCurrentActivity != null) && (AppMembers.sDocumentView != null)) {
				AppContext.mCurrentActivity.openContextMenu(AppMembers.sDocumentView);
			}
		}
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		SIGNificantLog.d("onDoubleTapEvent called!!!");

		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}
		
		return super.onDoubleTapEvent(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		SIGNificantLog.d("onFling called!!!");

		// The base listener returns false, which remains the result unless a selected rect routes
		// the fling through handleTap.
		boolean returnValue = super.onFling(e1, e2, velocityX, velocityY);
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
			// The fling acts as a tap only for a selected, non-adhoc signature rect that is not
			// the same object as mEmptyRect. The picture rect check below mirrors this with
			// mEmptyPictureRect.
			if ((AppMembers.sDocumentView.mAktRect != null) && (AppMembers.sDocumentView.mAktRect != AppMembers.sDocumentView.mEmptyRect) && (AppMembers.sDocumentView.mAktRect.isSelected()) && (!AppMembers.sDocumentView.mAktRect.isSignatureAdhoc())) {
				returnValue = handleTap();
			} else if ((AppMembers.sDocumentView.mPictureRect != null) && (AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect) && (AppMembers.sDocumentView.mPictureRect.isSelected()) && (!AppMembers.sDocumentView.mPictureRect.isPictureAdhoc())) {
				returnValue = handleTap();
			}
		}

		return returnValue;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		SIGNificantLog.d("onScroll called!!!");
		
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}

		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		SIGNificantLog.d("onSingleTapUp called!!!");
		// Tap handling waits for onSingleTapConfirmed, so a double tap can still be recognized.
		return super.onSingleTapUp(e);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		SIGNificantLog.d("onShowPress called!!!");
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}

		super.onShowPress(e);
	}
}
