/*
 * Drives the text-annotation workflow on the shared document view: it opens the editor, wires its
 * ok and cancel buttons, selects font size and colour entries in spinners, cancels an edit and
 * enables or dims the ok button. It also draws queued text annotations into the page bitmaps of a
 * workstep document offline. Each changed page is written as a new PNG, its page reference is
 * pointed at that file, and the document is saved with a web-service request. State lives in
 * static fields of other helpers, plus the ok button kept here, so setupGuiButtons must run before
 * allowAcceptTextAnnotation has any effect.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class TextAnnotateHandler
{
	/**
	 * Assigned only by setupGuiButtons and replaced on each call.
	 */
	private static ImageButton textAnnotationOkButton;			// keep a reference to the "ok" button, so we can activate/deactivate it

	// transparency levels
	private final static int opaqueAlpha = 255;
	/**
	 * Alpha on the 0–255 scale used by setImageAlpha; the lower value shows the ok button as
	 * disabled.
	 */
	private final static int dimmedAlpha = 125;


	public static void openTextAnnotation()
	{
		// Does nothing without a loaded document, a document view or a selected page (a negative
		// current item).
		if (WorkstepDocumentHandler.mWorkstepDocument == null || AppMembers.sDocumentView == null || AppMembers.sDocumentView.getCurrentItem() < 0)
		{
			return;
		}

		// hide thumbnail list
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
		{
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		}
		
		AppMembers.sDocumentView.mCreateNewAktRect = false;
		AppMembers.sDocumentView.mCreateNewPictureRect = false;
		
		AppMembers.sDocumentView.unsetAktTextAnnotation();
		
		// The editor view's current visibility is handed to openTextAnnotation.
		int tmpVisibility = AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility();

		AppMembers.sDocumentView.openTextAnnotation(tmpVisibility);
		
		SIGNificantToast.makeText(AppContext.mContext, R.string.hint_textannotation, Toast.LENGTH_LONG).show();
	}
	
	public static void setupGuiButtons(final DocumentImage documentImage)
	{
		TextView textinput = AppMembers.sDocumentView.mTextinput;

		// Falls back to the input field inside documentImage when the shared view holds none; the
		// shared text watcher is attached to whichever field is found.
		if (textinput == null)
		{
			textinput = (EditText) documentImage.findViewById(R.id.textinput);
		}

		if (textinput != null)
		{
			textinput.addTextChangedListener(AppMembers.sDocumentView.mTextWatcher);

		}

		// findViewById returning null for either button would make the following
		// setOnClickListener calls throw.
		textAnnotationOkButton = (ImageButton) documentImage
				.findViewById(R.id.textannotation_ok);
		ImageButton cancelButton = (ImageButton) documentImage
				.findViewById(R.id.textannotation_cancel);

		textAnnotationOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Saves only when a current page view exists, but the workstep icons are shown
				// again in either case.
				if (AppMembers.sDocumentView.getCurView() != null)
				{
					AppMembers.sDocumentView.getCurView().saveTextAnnotation(false, false, true);
				}

				documentImage.setWorkstepIconsVisibility(true);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TextAnnotateHandler.cancelTextAnnotationEdit();
			}
		});
	}
	
	public static void setTextAnnotationFontSizeInSpinner(Spinner spinnerFontSizes, int fontSize)
	{
		// Reads the selectable sizes from the font-size integer array resource.
		setTextAnnotationFontSizeInSpinner(spinnerFontSizes, fontSize, AppContext.mResources.getIntArray(R.array.font_sizesValuesArray));
	}

	public static void setTextAnnotationFontSizeInSpinner(Spinner spinnerFontSizes, int fontSize, int[] fontSizesValues)
	{
		// Selects the first entry equal to fontSize; with values {8, 10, 12} and size 10, index 1
		// is selected. If no value matches, the spinner keeps its selection.
		for (int index = 0; index < fontSizesValues.length; index++)
		{
			if (fontSize == fontSizesValues[index])
			{
				spinnerFontSizes.setSelection(index);
				return;
			}
		}
	}

	public static void setTextAnnotationFontColorInSpinner(Spinner spinnerFontColors, int fontColor)
	{
		setTextAnnotationFontColorInSpinner(spinnerFontColors, fontColor, AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors));
	}

	public static void setTextAnnotationFontColorInSpinner(Spinner spinnerFontColors, int fontColor, int[] fontColorsValues)
	{
		try
		{
			AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
		}
		catch (Exception e)
		{
			
		}

		// Same first-match rule as the font-size variant, comparing whole colour integers.
		for (int index = 0; index < fontColorsValues.length; index++)
		{
			if (fontColor == fontColorsValues[index])
			{
				spinnerFontColors.setSelection(index);
				return;
			}
		}
	}
	
	/**
	 * setzen von offline geannt. Daten
	 */
	public static void offlineTextAnnotate(WorkstepWebserviceRequestData workstepRequestData, WorkstepDocument offlineWorkstepDocument)
	{
		try
		{
			// Does nothing when the request holds no annotations; any throwable is rethrown
			// unchanged through sneakyThrow.
			if (workstepRequestData.mTextAnnotations != null && workstepRequestData.mTextAnnotations.size() > 0)
			{
				// first updating current document thats on screen, if it is the same...
				if (offlineWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
				{
					// When the document being processed is the one on screen, the view's state for
					// the current page is first written into it and saved.
					SIGNificantDataPair<Integer, Integer> docRef_PageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

					WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(offlineWorkstepDocument, docRef_PageNumber.getValue(), docRef_PageNumber.getKey());
				}

				offlineWorkstepDocument.generateNewOfflineFilename();

				Canvas canvas = new Canvas();
				Paint paint = new Paint();

				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				Bitmap pageBitmap = null;

				// The page loop walks this list once and stops at the first annotation of another
				// page, so the sort order must group annotations by doc reference and page in the
				// document's page order, or some are never drawn.
				Collections.sort(workstepRequestData.mTextAnnotations);

				// Working copy that loses the invalid annotations and replaces the request's list
				// at the end.
				ArrayList<TextAnnotation> textAnnotationsWithoutInvalidOnes = new ArrayList<TextAnnotation>(workstepRequestData.mTextAnnotations);

				for (int offlineDocumentPageIndex = 0, textAnnotationIndex = 0; offlineDocumentPageIndex < offlineWorkstepDocument.mBitmapRefVector.size(); offlineDocumentPageIndex++)
				{
					SIGNificantDataPair<Integer, Integer> docRef_PageNumber = offlineWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(offlineDocumentPageIndex);

					boolean bitmapSet = false;
					// Advances with the inner index for each matching annotation, so the reset at
					// the end of the page resumes at the first annotation not handled on this
					// page.
					int numberOfAnnotationsToCancelBecauseOfPastingLoop = textAnnotationIndex;
					for (; textAnnotationIndex < workstepRequestData.mTextAnnotations.size(); textAnnotationIndex++)
					{
						TextAnnotation textAnnotation = workstepRequestData.mTextAnnotations.get(textAnnotationIndex);

						// Annotation pages are 1-based while the pair's value is 0-based, so page
						// value 0 matches mPage 1; the key must equal the doc reference.
						if (textAnnotation.mPage == (docRef_PageNumber.getValue() + 1) && textAnnotation.mDocRefNumber == (docRef_PageNumber.getKey()))
						{
							if (bitmapSet == false)
							{
								// The page bitmap is prepared once per page; if it comes back
								// null, the next matching annotation tries again.
								pageBitmap = Draw.prepareBackgroundCanvas(canvas, offlineWorkstepDocument.mBitmapRefVector.elementAt(offlineDocumentPageIndex));

								if (pageBitmap != null)
								{
									bitmapSet = true;
								}
							}

							numberOfAnnotationsToCancelBecauseOfPastingLoop++;

							if (textAnnotation.mValid)
							{
								paint.set(textAnnotation.mPaint);

								// The stored text size is scaled by the annotation's document
								// matrix: size 12 with scale 2 draws at 24 on the page bitmap.
								paint.setTextSize(textAnnotation.mPaint.getTextSize()
										* TouchImageView.getScaleFromMatrix(textAnnotation.mDocmatrix));

								canvas.drawText(textAnnotation.mText, textAnnotation.mDocPos[0], textAnnotation.mDocPos[1], paint);
								offlineWorkstepDocument.mWorkstepInfo.offlineCompleteAddTypeWriter(textAnnotation);
							}
							else
							{
								// Invalid annotations are still counted as handled, but they are
								// dropped from the list sent onward.
								textAnnotationsWithoutInvalidOnes.remove(textAnnotation);
							}
						}
						else
						{
							break;
						}
					}

					// writing bitmap to a new address!
					if (bitmapSet)
					{
						FileOutputStream outputStream = null;
						boolean written = false;
						// The name is the save path plus "_", the page index and ".png", e.g.
						// "<path>_3.png" for page index 3, in the internal app directory under the
						// offline filename generated above.
						File dst = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(offlineWorkstepDocument.getPath4Saving2Disk() + "_" + offlineDocumentPageIndex + "." + GfxFormats.png.toString());

						try
						{
							outputStream = new FileOutputStream(dst);

							// written is true only if compress reports success; PNG is lossless,
							// so the quality value has no effect.
							written = pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

							// In the client app, when this page is the one currently shown, the
							// new bitmap is pushed to the view on the UI thread. The runnable
							// checks again that the document is still displayed, since it may
							// change before the runnable runs.
							if (AppContext.isClientApp() && offlineDocumentPageIndex == offlineWorkstepDocument.getDocumentIndexForPageIndexInDocReference(offlineWorkstepDocument.mPageIndex, offlineWorkstepDocument.mDocRefNumber))
							{
								final Bitmap shownBitmap = pageBitmap;
								AppContext.mCurrentActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// gecachte Bitmap ändern, nur wenn dieses Dokument noch angezeigt wird
										if (WorkstepDocumentHandler.mWorkstepDocument == offlineWorkstepDocument && AppMembers.sDocumentView != null)
										{
											AppMembers.sDocumentView.getCurView().setImage(shownBitmap, AppMembers.sDocumentView.getCurView().mAktZoomMode);
										}
									}
								});
							}
						}
						catch (Exception e)
						{
							// Write errors are only printed. The page reference below then
							// keeps its previous file.
							e.printStackTrace();
						}
						finally
						{
							GeneralUtils.closeQuietly(outputStream);
						}

						// The redraw is queued whether or not the write succeeded.
						AppContext.mCurrentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (WorkstepDocumentHandler.mWorkstepDocument == offlineWorkstepDocument && AppMembers.sDocumentView != null)
								{
									AppMembers.sDocumentView.invalidate();
								}
							}
						});

						// Only a successful write marks the reference as cached to disk and points
						// it at the new file.
						if (written)
						{
							BitmapReference bitmapRef = offlineWorkstepDocument.mBitmapRefVector.get(offlineDocumentPageIndex);

							bitmapRef.setCached2Disk(true);
							bitmapRef.setPath2File(dst.getAbsolutePath());
						}
					}

					// continue with the first annotation not handled on this page
					textAnnotationIndex = numberOfAnnotationsToCancelBecauseOfPastingLoop;
				}

				workstepRequestData.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;

				// Transaction information is generated only outside the standalone app.
				if (AppContext.isStandaloneApp() == false)
				{
					workstepRequestData.generateTransactionInformation(offlineWorkstepDocument);
				}

				workstepRequestData.mTextAnnotations = textAnnotationsWithoutInvalidOnes;
				offlineWorkstepDocument.setWorkstepWebserviceRequestData(workstepRequestData);

				// The document's own annotation list is emptied before saving.
				offlineWorkstepDocument.setTextAnnotations(new ArrayList<com.evberel.signature.TextAnnotation>());

				WorkstepDocumentHandler.saveWorkstepDocument2File(offlineWorkstepDocument, false);
			}
		}
		catch (Throwable t)
		{
			// The throw keyword is never reached because sneakyThrow always throws; it only ends
			// the method for flow analysis.
			throw sneakyThrow(t);
		}
	}
	
	public static void cancelTextAnnotationEdit()
	{
		// Does nothing unless the text-annotation editor is shown.
		if (AppMembers.sDocumentView == null || !AppMembers.sDocumentView.isTextAnotationEditorShown())
		{
			return;
		}

		SIGNificantLog.d("DocumentImage, cancelTextAnnotationEdit, abbruch, mache nur alles zu!!");

		AppMembers.sDocumentView.hideEditTextAnnotation();

		// With a backup, the edited annotation is removed and a valid backup is added back, which
		// restores the state before editing. Without one, the edited annotation is simply removed.
		if (AppMembers.sDocumentView.mBackupTextAnno != null)
		{
			AppMembers.sDocumentView.removeAktTextAnnotation(false);
			if (AppMembers.sDocumentView.mBackupTextAnno.mValid)
			{
				SIGNificantLog.d("DocumentImage, editTextAnnotationCancelButton, hole Backup zurück!");
				AppMembers.sDocumentView.mTextAnnotations.add(new TextAnnotation(AppMembers.sDocumentView.mBackupTextAnno));
			}

			AppMembers.sDocumentView.mBackupTextAnno = null;
		}
		else
		{
			AppMembers.sDocumentView.removeAktTextAnnotation(false);
		}

		// Annotations of the current page are refreshed, and then the view is redrawn.
		AppMembers.sDocumentView.updateTextAnnotations(null, null, AppMembers.sDocumentView.getCurrentItem());

		AppMembers.sDocumentView.invalidate();
	}
	
	@SuppressLint("NewApi")
	public static void allowAcceptTextAnnotation(boolean newEnableState)
	{
		if (textAnnotationOkButton != null)
		{
			// Enabled state, clickability and alpha (255 or 125) all follow the flag; nothing
			// happens before setupGuiButtons has stored the button.
			textAnnotationOkButton.setEnabled(newEnableState);
			textAnnotationOkButton.setClickable(newEnableState);
			textAnnotationOkButton.setImageAlpha(newEnableState ? opaqueAlpha : dimmedAlpha);
		}
	}

	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown as it is,
		// checked or not.
		throw (T) thrown;
	}
}
