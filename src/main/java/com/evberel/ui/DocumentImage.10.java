package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.Fonts;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ColorListAdapter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The Activity holding the pdf or image display used for signature with all gui and interaction
 * code
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
	View.OnDragListener, View.OnTouchListener
{
	/**
	 * Toggles the zoom mode of the current page between full page and fit to width and navigates
	 * to the position the screen was touched
	 *
	 * @param x the x-position on screen where the user touched
	 * @param y the y-position on screen where the user touched
	 */
	public void switchAktZoomMode(float x, float y)
	{
		boolean mode = true;

		// Nothing to switch when no page is selected or no page view exists yet. Freehand input
		// and the idle and help backgrounds also leave the zoom unchanged.
		if (AppMembers.sDocumentView.getCurrentItem() < 0 || AppMembers.sDocumentView.getCurView() == null) {
			return;
		}

		// No zoom switch/touch for freehand annotation
		if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation)
		{
			return;
		}

		if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle ||
			AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help)
		{
			return;
		}

		// Grows the touch point into a square so navigation aims at an area rather than a single
		// pixel. A touch at (100, 200) gives the rectangle (85, 185)-(115, 215).
		int touchPointEnlargmentSize = 15;
		RectF touchRect = new RectF(x - touchPointEnlargmentSize, y - touchPointEnlargmentSize,
			x + touchPointEnlargmentSize, y + touchPointEnlargmentSize);

		// normalise touchRect
		Matrix inDocumentMatrix = new Matrix();
		// The touch area is stored in document coordinates through the inverted current matrix. It
		// is mapped back further down with the matrix that applies after the page bitmap has been
		// regenerated for the new zoom mode, so the same document area is targeted even though the
		// screen mapping has changed.
		AppMembers.sDocumentView.getCurMatrix().invert(inDocumentMatrix);
		RectF normalisedTouchRect = new RectF();
		inDocumentMatrix.mapRect(normalisedTouchRect, touchRect);

		// True when the page is currently shown as a full page; the mode is toggled, so full page
		// becomes fit-to-width and any other mode becomes full page.
		mode = AppMembers.sDocumentView.getCurView().mAktZoomMode == ZoomMode.FullPage;

		if (!mode)
		{
			AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullPage;
		}
		else
		{
			AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.Fit2Width;
		}

		// Regenerate the page bitmap for the new zoom mode
		if (AppMembers.sDocumentView.getCurrentItem() >= 0)
		{
			SIGNificantDataPair docRefAndPageNumber = null;
			if (WorkstepDocumentHandler.mWorkstepDocument != null)
			{
				// The pair's key is the document reference and its value is the page number within
				// that document. setPageBitmap takes them in the order page, then reference.
				docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			}
			else
			{
				// Without a workstep document everything counts as document reference 1, and the
				// view index is used directly as the page number.
				docRefAndPageNumber = new SIGNificantDataPair(1, AppMembers.sDocumentView.getCurrentItem());
			}
			setPageBitmap((int) docRefAndPageNumber.getValue(), (int) docRefAndPageNumber.getKey(),
				AppMembers.sDocumentView.getCurView().mAktZoomMode);
		}
		else
		{
			AppMembers.sDocumentView.invalidate();
		}

		// Only fit-to-width needs to scroll to the touched area. A full page already shows all of
		// it.
		if (AppMembers.sDocumentView.getCurView().mAktZoomMode != ZoomMode.FullPage)
		{
			// navigate to the appropriate document section
			RectF docViewTouchRect = new RectF();
			AppMembers.sDocumentView.getCurMatrix().mapRect(docViewTouchRect, normalisedTouchRect);
			AppMembers.sDocumentView.navigateToRect(docViewTouchRect);
		}

		// Clears the active form field after a short delay on the UI thread. The view is checked
		// again because it may be gone by the time this runs.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (AppMembers.sDocumentView != null)
						{
							AppMembers.sDocumentView.unsetAktPdfFormField();
						}
					}
				});
			}
		}, 150);
	}

	// --------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------

	private static TextView pageNumberView;
	private static TextView envelopeTitleView;
	private static View messageView = null;
	private static View infoView = null;

	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);

	// --------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------

	/**
	 * Finish the activity with appropriate results and return to the calling activity
	 *
	 * @param lastOpenedDocumentAfterCloseId the id that is to be written to the result intent
	 * @param docUnchanged                   true to finish with RESULT_OK, otherwise RESULT_CANCELED
	 */
	public static void finishActivity(String lastOpenedDocumentAfterCloseId, boolean docUnchanged)
	{
		Intent data = new Intent();
		data.putExtra("LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED", lastOpenedDocumentAfterCloseId);
		// Acts on whichever activity is current in AppContext, not necessarily an instance of this
		// class.
		AppContext.mCurrentActivity.setResult((docUnchanged == true ? Activity.RESULT_OK : Activity.RESULT_CANCELED),
			data);
		AppContext.mCurrentActivity.finish();
	}

	/**
	 * Enumerate and set up the available views in the layout, creates and registers listeners and
	 * other elements like spinners and buttons
	 */
	private void setupViews()
	{
		pageNumberView = (TextView) findViewById(R.id.page);
		// Tapping the page number opens the thumbnail list, but only when pages are loaded and no
		// input mode other than none or document lock is active.
		if (pageNumberView != null)
		{
			pageNumberView.setClickable(true);
			pageNumberView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (AppMembers.sDocumentView != null)
					{
						if (AppMembers.sDocumentView.getBitmapRefVector() != null
							&& AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
						{
							InputMode aktInputMode = AppMembers.sDocumentView.getActInputMode();
							if (aktInputMode == InputMode.None || aktInputMode == InputMode.DocumentLock)
							{
								ThumbnailHandler.sharedInstance().showThumbnailList();
								if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
								{
									ThumbnailHandler.sharedInstance().mThumbnailListView.requestLayout();
								}
							}
						}
					}
				}
			});
		}
		envelopeTitleView = (TextView) findViewById(R.id.page_envelope_title);
		if (envelopeTitleView != null)
		{
			// The envelope title opens the thumbnail list under the same conditions as the page
			// number.
			envelopeTitleView.setClickable(true);
			envelopeTitleView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (AppMembers.sDocumentView.getBitmapRefVector() != null
						&& AppMembers.sDocumentView.getBitmapRefVector().size() > 0)
					{
						InputMode aktInputMode = AppMembers.sDocumentView.getActInputMode();
						if (aktInputMode == InputMode.None || aktInputMode == InputMode.DocumentLock)
						{
							ThumbnailHandler.sharedInstance().showThumbnailList();
							ThumbnailHandler.sharedInstance().mThumbnailListView.requestLayout();
						}
					}
				}
			});
		}

		// setup for text annotation gui elements
		TextAnnotateHandler.setupGuiButtons(DocumentImage.this);

		// setup for freehand signature gui elements
		FreehandAnnotationHandler.sharedInstance().setupGuiButtons(DocumentImage.this);

		// setup for picture annotation gui elements
		PictureAnnotationHandler.sharedInstance().setupGuiButtons(DocumentImage.this);

		// small displays
		int spinnerTextViewID = android.R.layout.simple_spinner_item;
		int spinnerDropdownTextViewID = android.R.layout.simple_spinner_item;
		// Displays with a diagonal below the smartphone limit use the smaller spinner layouts.
		if (Calculate.CalcScreenDiagonal(getResources()) < FeatureDetector.MAX_SMARTPHONE_SCREENDIAGONAL)
		{
			spinnerTextViewID = R.layout.spinner_small;
			spinnerDropdownTextViewID = R.layout.spinner_extra_small;
		}

		// spinner font
		Spinner dynspinner = (Spinner) findViewById(R.id.spinnerFont);
		ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(DocumentImage.this,
			R.array.font_namesArray, spinnerTextViewID);
		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dynspinner.setAdapter(fontAdapter);
		dynspinner.setOnItemSelectedListener(new FontSelectListener());
		// end spinner font

		// spinner font size
		Spinner spinnerFontSize = (Spinner) findViewById(R.id.spinnerFontSize);
		// The font size adapter uses the dropdown-sized layout for its item view. Its dropdown
		// resource is then set separately.
		ArrayAdapter<Integer> fontSizeAdapter = new ArrayAdapter(DocumentImage.this, spinnerDropdownTextViewID);
		int []fontSizesValuesArray = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);
		// ArrayAdapter needs objects, so the int values are boxed first.
		Integer[] fontARRAY = ArrayUtils.toObject(fontSizesValuesArray);

		fontSizeAdapter.addAll(fontARRAY);
		fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFontSize.setAdapter(fontSizeAdapter);
		spinnerFontSize.setOnItemSelectedListener(new FontSizeSelectListener());

		int prefSize;
		try
		{
			prefSize = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
		}
		catch (Exception ex)
		{
			// Used when the resource cannot be read, so the spinner still gets a valid starting
			// size.
			prefSize = 12;
		}
		TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(spinnerFontSize, prefSize, fontSizesValuesArray);
		// end spinner font size

		// spinner font color
		Spinner spinnerFontColor = (Spinner) findViewById(R.id.spinnerFontColor);
		ColorListAdapter customListAdapter = new ColorListAdapter(DocumentImage.this, R.array.color_palette_predefined_colors, R.array.color_palette_color_names);
		spinnerFontColor.setAdapter(customListAdapter);
		spinnerFontColor.setOnItemSelectedListener(new FontColorSelectListener());

		int iColorPrefs;
		try
		{
			iColorPrefs = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
		}
		catch (Exception ex)
		{
			// Fallback is opaque black in ARGB.
			iColorPrefs = 0xff000000;
		}
		TextAnnotateHandler.setTextAnnotationFontColorInSpinner(spinnerFontColor, iColorPrefs);
		// end spinner font color

		// handling clicks on B
		Button boldTxtBtn = (Button) findViewById(R.id.boldButton);
		boldTxtBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The bold and italic states are kept only in the typefaces of the two style
				// buttons. Each click reads both buttons and combines them, so italic is kept when
				// bold is toggled.
				Button bt = (Button) findViewById(R.id.boldButton);
				TextView italicTxtBtn = (Button) findViewById(R.id.italicButton);
				Typeface oldTypeFace = bt.getTypeface();
				Typeface oldItalicTypeFace = italicTxtBtn.getTypeface();
				EditText textEditView = (EditText) findViewById(R.id.textinput);

				int newTypeface = Typeface.NORMAL;
				if (oldTypeFace != null)
				{
					if (oldTypeFace.isBold())
					{
						newTypeface = Typeface.NORMAL;
						bt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), newTypeface);
						if (oldItalicTypeFace != null && oldItalicTypeFace.isItalic())
						{
							newTypeface = Typeface.ITALIC;
						}
						bt.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
					}
					else
					{
						newTypeface = Typeface.BOLD;
						bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), newTypeface);
						if (oldItalicTypeFace != null && oldItalicTypeFace.isItalic())
						{
							newTypeface = Typeface.BOLD_ITALIC;
						}
						bt.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
					}
				}
				else
				{
					newTypeface = Typeface.BOLD;
					bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), newTypeface);
					if (oldItalicTypeFace != null && oldItalicTypeFace.isItalic())
					{
						newTypeface = Typeface.BOLD_ITALIC;
					}
					bt.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
				}
				Spinner dynspinner = (Spinner) findViewById(R.id.spinnerFont);
				// Indexed by the position of the font spinner, so font_familynameValuesArray must
				// stay in the same order and length as font_namesArray.
				String fontFamily =
					AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[dynspinner.getSelectedItemPosition()];

				Typeface newTypeFace = Fonts.getFontFromFontFamilyName(fontFamily, newTypeface);
				// Inform the Editview about the typeface as well
				textEditView.setTypeface(newTypeFace);

				// apply the new typeface to the selected text annotation
				if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null &&
					AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
				{
					// Changes the annotation only when it is selected and its bold state really
					// differs. The timestamp is updated and the text rectangles are rebuilt
					// because the typeface changes the glyph metrics.
					if (AppMembers.sDocumentView.isAktTextAnnotationSelected() &&
						AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isBold() != newTypeFace.isBold())
					{
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
						AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(newTypeFace);
						AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
						AppMembers.sDocumentView.invalidate();
					}
				}
			}
		});
		// end B button

		// handling clicks on I
		Button italicTxtBtn = (Button) findViewById(R.id.italicButton);
		// Keeps the italic button at least two ems wide.
		italicTxtBtn.setMinEms(2);
		italicTxtBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Button boldTxtBtn = (Button) findViewById(R.id.boldButton);
				// Mirrors the bold handler: the italic state toggles while the bold state is kept
				// as read from the bold button.
				Button italicTxtBtn = (Button) findViewById(R.id.italicButton);
				Typeface oldTypeFace = boldTxtBtn.getTypeface();
				Typeface oldItalicTypeFace = italicTxtBtn.getTypeface();
				EditText textEditView = (EditText) findViewById(R.id.textinput);

				int newTypeface = Typeface.NORMAL;

				if (oldItalicTypeFace != null)
				{
					if (oldItalicTypeFace.isItalic())
					{
						newTypeface = Typeface.NORMAL;
						italicTxtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), newTypeface);
						if (oldTypeFace != null && oldTypeFace.isBold())
						{
							newTypeface = Typeface.BOLD;
						}
						italicTxtBtn.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
					}
					else
					{
						newTypeface = Typeface.ITALIC;
						italicTxtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), newTypeface);
						if (oldTypeFace != null && oldTypeFace.isBold())
						{
							newTypeface = Typeface.BOLD_ITALIC;
						}
						italicTxtBtn.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
					}
				}
				else
				{
					newTypeface = Typeface.ITALIC;
					italicTxtBtn.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), newTypeface);
					if (oldTypeFace != null && oldTypeFace.isBold())
					{
						newTypeface = Typeface.BOLD_ITALIC;
					}
					italicTxtBtn.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
				}
				Spinner dynspinner = (Spinner) findViewById(R.id.spinnerFont);
				// The same parallel-array rule as the bold handler applies to this index.
				String fontFamily = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[dynspinner.getSelectedItemPosition
					()];

				Typeface newTypeFace = Fonts.getFontFromFontFamilyName(fontFamily, newTypeface);
				// Inform the Editview about the typeface as well
				textEditView.setTypeface(newTypeFace);

				// apply the new typeface to the selected text annotation
				if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null &&
					AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
				{
					// Changes the annotation only when it is selected and its italic state
					// differs. The rectangles are regenerated to match the new typeface.
					if (AppMembers.sDocumentView.isAktTextAnnotationSelected() &&
						AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isItalic() != newTypeFace.isItalic())
					{
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
						AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(newTypeFace);
						AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
						AppMembers.sDocumentView.invalidate();
					}
				}
			}
		});
		// end I button

		updateDownloadTextAndIcon();

		FormFillingHandler.init(DocumentImage.this);

	}

	/**
	 * Updates the navigation bar and sets up the content appropriately
	 *
	 * @param curPage  the page that is currently displayed
	 * @param pageSize the total number of pages available
	 */
	public static void updateNavigationBar(int curPage, int pageSize)
	{
		// curPage is 1-based. A value of 0, or a pageSize of 0, hides all navigation elements.
		if (curPage > 0 && pageSize > 0)
		{
			// Converts to the 0-based document index.
			SIGNificantDataPair docRefAndPageNumber =
				WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(curPage - 1);

			if (pageNumberView != null)
			{
				WorkstepDocument wsDoc = WorkstepDocumentHandler.mWorkstepDocument;
				if (wsDoc != null && wsDoc.hasEnvelopes() == true)
				{
					List<Integer> numberOfPagesForEachEnvelope = WorkstepDocumentHandler.mWorkstepDocument.
						getEnvelopePageCounts();
					// The page value is 0-based and the envelope key is 1-based. With value 2 and
					// key 3 this shows "3/" followed by the page count at index 2, which is
					// envelope 3.
					pageNumberView.setText(((int) docRefAndPageNumber.getValue() + 1)
						+ "/"
						+ numberOfPagesForEachEnvelope.get((int) docRefAndPageNumber.getKey() - 1));
				}
				else
				{
					pageNumberView.setText(Integer.toString(curPage) + "/" + Integer.toString(pageSize));
				}
				pageNumberView.setVisibility(View.VISIBLE);
			}
			if (envelopeTitleView != null)
			{
				WorkstepDocument wsDoc = WorkstepDocumentHandler.mWorkstepDocument;
				if (!(wsDoc != null && wsDoc.hasEnvelopes() == true))
				{
					envelopeTitleView.setVisibility(View.GONE);
				}
				else
				{
					List<String> envelopesNames = WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeNames();
					// Uses the same 1-based envelope key as the page count above.
					envelopeTitleView.setText(envelopesNames.get((int) docRefAndPageNumber.getKey() - 1));
					envelopeTitleView.setVisibility(View.VISIBLE);
				}
			}
			if (messageView != null)
			{
				// Shown only while pages follow the current one.
				if (curPage < pageSize)
				{
					messageView.setVisibility(View.VISIBLE);
				}
				else
				{
					messageView.setVisibility(View.GONE);
				}
			}
			if (infoView != null)
			{
				// Shown from the second page onward.
				if (curPage > 1)
				{
					infoView.setVisibility(View.VISIBLE);
				}
				else
				{
					infoView.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			if (pageNumberView != null)
			{
				pageNumberView.setVisibility(View.GONE);
			}
			if (envelopeTitleView != null)
			{
				envelopeTitleView.setVisibility(View.GONE);
			}
			if (messageView != null)
			{
				messageView.setVisibility(View.GONE);
			}
			if (infoView != null)
			{
				infoView.setVisibility(View.GONE);
			}
		}

		if (pageNumberView != null)
		{
			// Re-measures the bar after the visibility changes above.
			pageNumberView.getParent().requestLayout();
		}
	}
}
