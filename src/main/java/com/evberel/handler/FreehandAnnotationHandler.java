/*
 * Runs the freehand annotation mode, with a pen and a highlighter (marker) mode, each with its own
 * color and width. One shared instance holds the chosen colors, widths, the mode flag and the list
 * of annotations drawn in the current session, and keeps the toolbar buttons, width spinners and
 * color palette in step with that state. On confirmation, annotations are stamped with one time,
 * stripped of null points and empty strokes, then sent by a background web service task, drawn
 * into the cached page bitmap offline, or written into a standalone PDF on a worker thread. The
 * state survives configuration changes through a saved-state bundle and a retained map that use
 * the same keys.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.FreehandAnnotationWidthSpinner;
import com.evberel.ui.adapters.ColorListAdapter;
import com.evberel.ui.adapters.PenWidthAdapter;
import com.evberel.ui.dialog.ColorPickerDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FreehandAnnotationHandler
{
	/**
	 * Pen-mode color as an ARGB int; sharedInstance starts it as blue and
	 * onCreateSavedInstanceState replaces it with the saved value or the resource default.
	 */
	private int penColor;
	/**
	 * Pen-mode stroke width, one of the values from the pen width array once a spinner item or
	 * saved state has set it.
	 */
	private int penWidth;
	private int highlightColor;
	/**
	 * Highlighter-mode stroke width; like highlightColor it stays 0 until restored or picked,
	 * since sharedInstance does not set it.
	 */
	private int highlightPenWidth;
	/**
	 * Chooses which color/width pair getUsedColor and getUsedPenWidth return and which of the two
	 * width spinners is visible.
	 */
	private boolean markerMode;
	private static FreehandAnnotationHandler sInstance;
	/**
	 * Annotations drawn since the mode was opened or last reset; a non-empty list is what enables
	 * the OK, retry and undo buttons.
	 */
	private ArrayList<FreehandAnnotation> freehandAnnotations;
	/**
	 * Created anew on every palette tap and dismissed after a color is picked from either list.
	 */
	private PopupWindow colorPalettePopup;
	/**
	 * Built once in setupGuiButtons and reused as popup content; setPickedColor also updates its
	 * adapter's selected color.
	 */
	private ListView penColorListView;
	private ListView highlightColorListView;
	private ImageView colorPaletteView;
	private ImageButton undoButton;
	private ImageButton retryButton;
	private ImageButton okButton;
	/**
	 * Image alpha for enabled buttons (fully opaque); disabledAlpha dims disabled ones to about
	 * half.
	 */
	private final int enabledAlpha = 255;
	private final int disabledAlpha = 125;

	/**
	 * Assigned from outside this class; both spinners must be set before setupGuiButtons runs,
	 * because it attaches adapters to them without a null check.
	 */
	public FreehandAnnotationWidthSpinner mFreehandPenWidthSpinner;
	public FreehandAnnotationWidthSpinner mFreehandHighlightPenWidthSpinner;

	/**
	 * Creates the instance lazily on first use with an empty list and a blue pen; the other colors
	 * and widths keep Java's default of 0 until restored or picked.
	 */
	public static FreehandAnnotationHandler sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FreehandAnnotationHandler();
			sInstance.freehandAnnotations = new ArrayList<FreehandAnnotation>();
			sInstance.penColor = Color.BLUE;
		}
		return sInstance;
	}

	/**
	 * Enters the drawing mode on the document view only when a workstep document is loaded and a
	 * page is current; mode, color, width and an empty list are applied in either case.
	 */
	public void openFreehandAnnotation(boolean forceActivationOfMarkerMode)
	{
		// Thumbnail-Toolbar should be hide when openening a freehand annotation
		if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurrentItem() >= 0)
		{
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);

			// Clears both rectangle-creation flags and the active text annotation so the view is
			// left in freehand mode alone.
			AppMembers.sDocumentView.mCreateNewAktRect = false;
			AppMembers.sDocumentView.mCreateNewPictureRect = false;

			AppMembers.sDocumentView.unsetAktTextAnnotation();

			AppMembers.sDocumentView.openFreehandAnnotation();
			SIGNificantToast.makeText(AppContext.mContext, R.string.hint_freehandannotation, Toast.LENGTH_LONG).show();
		}

		// The mode must be set before the color setters below, because they check markerMode to
		// decide which spinner preview to update.
		markerMode = forceActivationOfMarkerMode;

		if (markerMode == true)
			setPickedHighlightColor(highlightColor);
		else
			setPickedColor(penColor);

		// Reapplies the stored pen width to its spinner; the highlighter width is not reapplied
		// here.
		setPenWidth(penWidth);
		// Starting a new list drops anything left from an earlier session, so refreshControls then
		// disables OK, retry and undo.
		freehandAnnotations = new ArrayList<FreehandAnnotation>();

		refreshControls();
	}

	/**
	 * Always stores the color; the pen spinner preview is updated only in pen mode, and the
	 * palette adapter is updated in both modes so its selection matches.
	 */
	public void setPickedColor(int color)
	{
		penColor = color;

		if ((mFreehandPenWidthSpinner != null) && (markerMode == false))
		{
			mFreehandPenWidthSpinner.setPenColor(penColor);
			mFreehandPenWidthSpinner.invalidate();
		}
		
		try
		{
			// A failure here, for example an adapter of another type, is printed and ignored, so
			// the stored color still changes.
			if (penColorListView != null && penColorListView.getAdapter() != null)
				((ColorListAdapter) penColorListView.getAdapter()).setColor(penColor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Highlighter counterpart of setPickedColor: stores the color, updates the highlight spinner
	 * only in marker mode and the highlight palette adapter in both modes.
	 */
	public void setPickedHighlightColor(int color)
	{
		highlightColor = color;

		if ((mFreehandHighlightPenWidthSpinner != null) && (markerMode == true))
		{
			mFreehandHighlightPenWidthSpinner.setPenColor(highlightColor);
			mFreehandHighlightPenWidthSpinner.invalidate();
		}

		try
		{
			if (highlightColorListView != null && highlightColorListView.getAdapter() != null)
				((ColorListAdapter) highlightColorListView.getAdapter()).setColor(highlightColor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getUsedColor()
	{
		return getUsedColor(false);
	}

	/**
	 * Returns the highlight color in marker mode and the pen color otherwise; with
	 * replaceOffWhite, the off-white value becomes pure white with the same alpha, so
	 * argb(128,248,248,255) returns argb(128,255,255,255).
	 */
	public int getUsedColor(boolean replaceOffWhite)
	{
		int usedColor;

		if (markerMode == true)

			usedColor = highlightColor;
		else
			usedColor = penColor;

		if (replaceOffWhite == true && usedColor == Color.argb(Color.alpha(usedColor), 248, 248, 255)) // => GhostWhite
		{
			usedColor = Color.argb(Color.alpha(usedColor), 255, 255, 255);
		}

		return usedColor;
	}

	public int getFreehandAnnotationColor()
	{
		return penColor;
	}

	public int getFreehandAnnotationHighlightColor()
	{
		return highlightColor;
	}

	/**
	 * Mode-dependent like getUsedColor: the highlighter width in marker mode, the pen width
	 * otherwise.
	 */
	public int getUsedPenWidth()
	{
		int usedPenWidth;

		if (markerMode == true)

			usedPenWidth = highlightPenWidth;
		else
			usedPenWidth = penWidth;

		return usedPenWidth;
	}

	public int getFreehandAnnotationPenWidth()
	{
		return penWidth;
	}

	public int getFreehandAnnotationHighlightPenWidth()
	{
		return highlightPenWidth;
	}

	/**
	 * Stores the width and, when the pen spinner exists, passes it on so the spinner preview shows
	 * the current width.
	 */
	private void setPenWidth(int width)
	{
		penWidth = width;
		if (mFreehandPenWidthSpinner != null)
		{
			mFreehandPenWidthSpinner.setPenWidth(penWidth);
		}
	}

	private void setHighlightPenWidth(int width)
	{
		highlightPenWidth = width;
		if (mFreehandHighlightPenWidthSpinner != null)
		{
			mFreehandHighlightPenWidthSpinner.setPenWidth(highlightPenWidth);
		}
	}

	public boolean isMarkerModeUsed()
	{
		return markerMode;
	}

	/**
	 * Returns the live list, creating it when null; changes made through it reach the buttons only
	 * on the next refreshControls.
	 */
	public ArrayList<FreehandAnnotation> getCurrentFreehandAnnotations()
	{
		if (freehandAnnotations == null)
			freehandAnnotations = new ArrayList<FreehandAnnotation>();
		return freehandAnnotations;
	}

	/**
	 * Ignores null and any annotation the list already contains (by equals), then refreshes the
	 * buttons so the first stroke enables OK, retry and undo.
	 */
	public void addFreehandAnnotationToList(FreehandAnnotation freehandAnnotation)
	{
		if (freehandAnnotations == null)
			freehandAnnotations = new ArrayList<FreehandAnnotation>();
		if ((freehandAnnotation != null) && !freehandAnnotations.contains(freehandAnnotation))
			freehandAnnotations.add(freehandAnnotation);
		refreshControls();
	}

	/**
	 * One flag drives all three buttons; in each mode just one of the two width spinners is shown,
	 * so the user edits only the width in use.
	 */
	private void refreshControls()
	{
		boolean useButtons = (freehandAnnotations != null) && !freehandAnnotations.isEmpty();
		setOkButtonEnabled(useButtons);
		setRetryButtonEnabled(useButtons);
		setUndoButtonEnabled(useButtons);

		if (mFreehandPenWidthSpinner != null)
			mFreehandPenWidthSpinner.setVisibility((markerMode == true) ? View.GONE : View.VISIBLE);

		if (mFreehandHighlightPenWidthSpinner != null)
			mFreehandHighlightPenWidthSpinner.setVisibility((markerMode == true) ? View.VISIBLE : View.GONE);
	}

	/**
	 * hideEditFreehandAnnotation reports whether the editing popup was showing; only then is a
	 * cancelled (false) result sent to the SDK listener. The drawn annotations are discarded in
	 * every case.
	 */
	public void cancelFreehandAnnotation()
	{
		if (AppMembers.sDocumentView != null)
		{
			boolean isPopupShowing = AppMembers.sDocumentView.hideEditFreehandAnnotation();
			if (isPopupShowing == true)
			{
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
					SdkEventListenerWrapper.sharedInstance().onFreehandAnnotationResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
							markerMode, false);
			}
		}

		resetAnnotations();
	}

	private void confirmAnnotation()
	{
		// Assumes the document view exists, since confirmation comes from its OK button.
		AppMembers.sDocumentView.hideEditFreehandAnnotation();
		// One Date is shared by all annotations of this confirmation so they carry the same local
		// time.
		Date now = new Date();
		for (FreehandAnnotation currentFreehandAnnotation : freehandAnnotations)
		{
			currentFreehandAnnotation.mLocalTimeInUtc = now;
		}
		// The list is submitted before resetAnnotations replaces the field; the submitted request
		// keeps its own copy, so the reset does not empty it. markerMode is untouched by the
		// reset, so the listener gets the mode that was used.
		boolean result = submitAnnotations(freehandAnnotations);
		resetAnnotations();

		if (WorkstepDocumentHandler.mWorkstepDocument != null)
			SdkEventListenerWrapper.sharedInstance().onFreehandAnnotationResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), markerMode,
					result);
	}

	/**
	 * Disabling also turns off clicking and dims the image, so the button looks and acts inactive.
	 */
	@SuppressLint("NewApi")
	private void setOkButtonEnabled(boolean enable)
	{
		if (okButton != null)
		{
			okButton.setEnabled(enable);
			okButton.setClickable(enable);
			okButton.setImageAlpha(enable ? enabledAlpha : disabledAlpha);
		}
	}

	/**
	 * Shared by retry, cancel and confirm: replaces the list, tells the current page view to reset
	 * its drawing listener and refreshes the buttons.
	 */
	private void resetAnnotations()
	{
		freehandAnnotations = new ArrayList<FreehandAnnotation>();
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
			AppMembers.sDocumentView.getCurView().resetFreehandAnnotationListener(true);
		refreshControls();
	}

	@SuppressLint("NewApi")
	private void setRetryButtonEnabled(boolean enable)
	{
		if (retryButton != null)
		{
			// Visibility follows a user preference whose default comes from a bool resource; it is
			// read again on every refresh, so a changed preference shows at the next stroke or
			// reset.
			boolean useClearButton = AppContext.mPreferences.getBoolean(
					AppContext.mResources.getString(R.string.pref_key_use_freehand_clear_button),
					AppContext.mResources.getBoolean(R.bool.pref_default_use_freehand_clear_button));
			retryButton.setVisibility(useClearButton ? View.VISIBLE : View.GONE);

			retryButton.setEnabled(enable);
			retryButton.setClickable(enable);
			retryButton.setImageAlpha(enable ? enabledAlpha : disabledAlpha);
		}
	}

	/**
	 * Removes the last stroke of the last annotation and drops that annotation once it has no
	 * strokes. resetListener stays true when the annotation is emptied or removed and turns false
	 * when strokes remain, e.g. two strokes leave one (false), one stroke leaves none (true).
	 */
	private void undoLastStroke()
	{
		boolean resetListener = true;

		// With a null list nothing is removed and the page listener is told not to reset.
		if (freehandAnnotations != null)
		{
			FreehandAnnotation currentFreehandAnnotation = freehandAnnotations.get(freehandAnnotations.size() - 1);

			if (!currentFreehandAnnotation.isEmpty())
			{
				currentFreehandAnnotation.removeStroke(currentFreehandAnnotation.size() - 1);
				if (currentFreehandAnnotation.isEmpty())
					freehandAnnotations.remove(currentFreehandAnnotation);
				resetListener = currentFreehandAnnotation.isEmpty();
			}
			else
			{
				freehandAnnotations.remove(currentFreehandAnnotation);
			}
		}
		else
		{
			resetListener = false;
		}

		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
			AppMembers.sDocumentView.getCurView().resetFreehandAnnotationListener(resetListener);

		refreshControls();
	}

	@SuppressLint("NewApi")
	private void setUndoButtonEnabled(boolean enable)
	{
		if (undoButton != null)
		{
			undoButton.setEnabled(enable);
			undoButton.setClickable(enable);
			undoButton.setImageAlpha(enable ? enabledAlpha : disabledAlpha);
		}
	}

	/**
	 * Looks up the four buttons by id on the page layout, any of which may be absent, and wires
	 * each to its action. It also builds both palette lists, attaches width adapters and listeners
	 * to the two spinners, and expects the palette image view to be present.
	 */
	public void setupGuiButtons(DocumentImage documentImage)
	{
		undoButton = (ImageButton) documentImage.findViewById(R.id.freehand_annotation_undo);
		if (undoButton != null)
		{
			undoButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					undoLastStroke();
				}
			});
		}

		retryButton = (ImageButton) documentImage.findViewById(R.id.freehand_annotation_retry);
		if (retryButton != null)
		{
			retryButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					resetAnnotations();
				}
			});
		}

		ImageButton cancelButton;
		cancelButton = (ImageButton) documentImage.findViewById(R.id.freehand_annotation_cancel);
		if (cancelButton != null)
		{
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					cancelFreehandAnnotation();
				}
			});
		}

		okButton = (ImageButton) documentImage.findViewById(R.id.freehand_annotation_ok);
		if (okButton != null)
		{
			okButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					confirmAnnotation();
				}
			});
		}

		// Adapter over the predefined pen colors and their names; setting penColor marks the
		// current choice.
		ColorListAdapter colorListAdapterTmp = new ColorListAdapter(AppContext.mCurrentActivity, R.array.color_palette_predefined_colors,
				R.array.color_palette_color_names);
		colorListAdapterTmp.setColor(penColor);

		penColorListView = new ListView(AppContext.mCurrentActivity);
		penColorListView.setDividerHeight(0);
		penColorListView.setDivider(null);
		penColorListView.setAdapter(colorListAdapterTmp);
		penColorListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The click position indexes the same color array the adapter was built from, so
				// the array and the name array must list the colors in the same order.
				int colors[];
				colors = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
				FreehandAnnotationHandler.this.setPickedColor(colors[position]);
				if (colorPalettePopup != null)
					colorPalettePopup.dismiss();
			}
		});

		// Highlighter counterpart of the pen list, built from the highlight color and name arrays
		// and preset to highlightColor.
		ColorListAdapter colorListAdapterHigliht = new ColorListAdapter(AppContext.mCurrentActivity, R.array.color_palette_predefined_highlightcolors,
				R.array.color_palette_highlight_color_names);
		colorListAdapterHigliht.setColor(highlightColor);

		highlightColorListView = new ListView(AppContext.mCurrentActivity);
		highlightColorListView.setDividerHeight(0);
		highlightColorListView.setDivider(null);
		highlightColorListView.setAdapter(colorListAdapterHigliht);
		highlightColorListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int colors[];
				colors = AppContext.mResources.getIntArray(R.array.color_palette_predefined_highlightcolors);
				FreehandAnnotationHandler.this.setPickedHighlightColor(colors[position]);
				if (colorPalettePopup != null)
					colorPalettePopup.dismiss();
			}
		});

		colorPaletteView = (ImageView) documentImage.findViewById(R.id.freehand_annotation_color_palette);
		colorPaletteView.setClickable(true);
		colorPaletteView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// The simple popup list is used unless the preference is turned off (default
					// true); otherwise the full color picker dialog opens.
					if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_simple_color_picker), true))
					{
						// The popup shows the list matching the current mode, with a width from a
						// dimension resource and a height that wraps its content.
						colorPalettePopup = new PopupWindow(AppContext.mContext);
						colorPalettePopup.setFocusable(true);
						if (markerMode == true)
							colorPalettePopup.setContentView(highlightColorListView);
						else
							colorPalettePopup.setContentView(penColorListView);
						colorPalettePopup.setWidth((int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_maxWidth));
						colorPalettePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

						colorPalettePopup.showAsDropDown(colorPaletteView,
								(int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_xOffset),
								(int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_yOffset));
					}
					else
					{
						showColorPicker();
					}

				}
				catch (Exception e)
				{
					// Any failure while showing the popup is logged and the color picker dialog is
					// shown instead, so a tap always offers a way to pick a color.
					SIGNificantLog.d("Freehand annotation color palette crash\n" + "Exception: " + e.toString());
					showColorPicker();
				}
			}
		});

		// Each spinner gets an adapter over its width array; the matching listener reads the same
		// array to turn a position into a width.
		PenWidthAdapter penWidthAdapterTmp = new PenWidthAdapter(R.array.freehand_annotation_pen_width);
		mFreehandPenWidthSpinner.setAdapter(penWidthAdapterTmp);
		mFreehandPenWidthSpinner.setOnItemSelectedListener(new FreehandAnnotationPenWidthSelectListener());

		PenWidthAdapter penWidthAdapterHighlight = new PenWidthAdapter(R.array.freehand_annotation_highlightpen_width);
		mFreehandHighlightPenWidthSpinner.setAdapter(penWidthAdapterHighlight);
		mFreehandHighlightPenWidthSpinner.setOnItemSelectedListener(new FreehandAnnotationHighlightPenWidthSelectListener());
	}

	/**
	 * Packs the color in use and the mode into a bundle under the keys that showColorPickerDialog
	 * reads.
	 */
	private void showColorPicker()
	{
		Bundle colorPickerArguments = new Bundle();
		colorPickerArguments.putInt("pickedColor", getUsedColor());
		colorPickerArguments.putBoolean("freehand_markerMode", markerMode);
		showColorPickerDialog(colorPickerArguments);
	}

	/**
	 * Values in the bundle override the handler's current color and mode; a null bundle or a
	 * missing key falls back to the current state.
	 */
	private void showColorPickerDialog(Bundle arguments)
	{
		int pickedColor = getUsedColor();
		if (arguments != null && arguments.containsKey("pickedColor"))
		{
			pickedColor = arguments.getInt("pickedColor");
		}
		boolean isMarkerMode = markerMode;
		if (arguments != null && arguments.containsKey("freehand_markerMode"))
		{
			isMarkerMode = arguments.getBoolean("freehand_markerMode");
		}

		ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(pickedColor, isMarkerMode);
		colorPickerDialog.show(AppContext.mCurrentActivity.getFragmentManager(), ColorPickerDialog.class.toString());
	}

	/**
	 * Returns false with no workstep document, a null list or nothing left after pruning.
	 * Otherwise it builds one request and either starts the web service task (true once started)
	 * or takes an offline path.
	 */
	private boolean submitAnnotations(ArrayList<FreehandAnnotation> freehandAnnotations)
	{
		if (WorkstepDocumentHandler.mWorkstepDocument == null || freehandAnnotations == null)
		{
			return false;
		}

		// Iterates backwards at every level so removing by index never shifts items not yet
		// visited; points [p, null, q] are checked at 2, 1, 0 and become [p, q].
		for (int freehandAnnotationsIndex = freehandAnnotations.size() - 1; freehandAnnotationsIndex >= 0; freehandAnnotationsIndex--)
		{
			FreehandAnnotation freehandAnnotation = freehandAnnotations.get(freehandAnnotationsIndex);
			if (freehandAnnotation == null || freehandAnnotation.isEmpty())
			{
				freehandAnnotations.remove(freehandAnnotationsIndex);
				continue;
			}

			for (int strokeIndex = freehandAnnotation.getStrokes().size() - 1; strokeIndex >= 0; strokeIndex--)
			{
				FreehandAnnotationStroke freehandAnnotationStroke = freehandAnnotation.getStrokes().get(strokeIndex);
				for (int pointIndex = freehandAnnotationStroke.size() - 1; pointIndex >= 0; pointIndex--)
				{
					FreehandAnnotationStrokePoint freehandAnnotationStrokePoint = freehandAnnotationStroke.get(pointIndex);
					if (freehandAnnotationStrokePoint == null)
						freehandAnnotationStroke.remove(pointIndex);
				}
				if (freehandAnnotationStroke.isEmpty())
					freehandAnnotation.getStrokes().remove(strokeIndex);
			}
			// Checked again after pruning, since a stroke made only of null points is removed and
			// can leave its annotation empty.
			if (freehandAnnotation.isEmpty())
				freehandAnnotations.remove(freehandAnnotationsIndex);
		}

		if (freehandAnnotations.isEmpty())
			return false;

		WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;

		// Shallow copy: the request holds its own list, while the annotation objects are shared
		// with the caller's list.
		workstepWebserviceRequestData.mFreehandAnnotations = new ArrayList<FreehandAnnotation>(freehandAnnotations);
		// The document view's text annotations go along in the same request, so both kinds are
		// submitted together.
		workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

		//Am Server Arbeiten
		if (!AppMembers.sIsOffline && WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable())
		{
			//Falls AsyncTask bereits existiert und noch am laufen ist, dann wird dieser gestoppt und auf null gesetzt
			DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

			SIGNificantLog.d("AddFreeHandAnnotations_v2, start des backgroundtasks!");

			//Setze Offlineresult auf null, damit nix verwendet wird, was nicht verwendet werden soll!
			AppMembers.sOfflineResult = null;

			//Nun neuen AsyncTask erzeugen und diesen für späteres WebService-UpdateCall verwenden
			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

			// The task needs the server-side workstep id; the authentication headers and base URL
			// are set on the shared web service before the task is given that service.
			DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();
			WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
					WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword,
					WorkstepDocumentHandler.mWorkstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);

			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			// The transaction information is serialized from the document at this point, before
			// the task is started below.
			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument)
					.toXMLString());
			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateMessage);
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateTitle);

			//Parameter für den AsyncTask setzen
			ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
			workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

			//AsyncTask starten -> WebserviceCall wird über AsyncTask abgewickelt
			DocumentImage.mAsyncWebServiceTask.execute(workstepWebserviceRequestData.mWebServiceCall);

			return true;
		}
		else
		//Offline arbeiten
		{
			// The standalone path returns true at once; the PDF work and any error dialog happen
			// later on a worker thread.
			if (AppContext.isStandaloneApp())
			{
				annotateStandalonePdf(workstepWebserviceRequestData);
				return true;
			}
			else
			{
				// Text annotations are applied offline first, then the freehand result decides the
				// return value.
				TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
				return offlineFreehandAnnotate(workstepWebserviceRequestData);
			}
		}
	}

	/**
	 * Acts only when the request has at least one freehand annotation and returns false otherwise.
	 * It saves the current page state, switches to a new offline filename, and outside standalone
	 * mode draws the annotations of the current page into a PNG that the page's bitmap reference
	 * then points to. After that it stores the request on the document, records each annotation,
	 * saves, and reports the offline result.
	 */
	public boolean offlineFreehandAnnotate(WorkstepWebserviceRequestData workstepWebserviceRequestData)
	{
		if (workstepWebserviceRequestData.mFreehandAnnotations != null && workstepWebserviceRequestData.mFreehandAnnotations.size() > 0)
		{
			//Speichere BitmapVector
			SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument
					.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPageNumber.getValue(),
					docRefAndPageNumber.getKey());

			//Notwendig, um neuen Filenamen zu setzen und die alte Textdatei nicht mehr offline zu überschreiben
			WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();

			//Offline speichern
			if (!AppContext.isStandaloneApp())
			{
				//Workstep not offline_stored, write it into file
				Paint paint = new Paint();
				// Stroke style with round joins and caps, so path corners and line ends are drawn
				// rounded.
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setFilterBitmap(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);

				Bitmap tmpBitmap = null;

				// Draws on a mutable copy of the page bitmap; without a current view or bitmap
				// there is nothing to draw on and the method returns false.
				if ((AppMembers.sDocumentView.getCurView() != null) && (AppMembers.sDocumentView.getCurView().getBitmap() != null))
					tmpBitmap = Bitmaps.convertToMutable(AppMembers.sDocumentView.getCurView().getBitmap(), Bitmaps.sBitmapOpts.inPreferredConfig);

				if (tmpBitmap == null)
				{
					SIGNificantLog.w("offlineFreehandAnnotate failed, because bitmap is null");
					return false;
				}

				Canvas canvas = new Canvas(tmpBitmap);

				for (FreehandAnnotation currentFreehandAnnotation : workstepWebserviceRequestData.mFreehandAnnotations)
				{
					// Color and width are taken from each annotation; annotations of other pages
					// or document references are skipped, so only the shown page changes.
					paint.setColor(currentFreehandAnnotation.getColor());
					paint.setStrokeWidth(currentFreehandAnnotation.getThicknessPixel());

					// Only draw annotations of the currently shown page
					if (currentFreehandAnnotation.getPageIndex() == WorkstepDocumentHandler.mWorkstepDocument.mPageIndex
							&& currentFreehandAnnotation.getDocRefNumber() == WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber)
					{
						Path path = currentFreehandAnnotation.toDocPathsPixel(false);
						canvas.drawPath(path, paint);
						//TODO muss die Zeile wirklich sein?
						path.reset();
					}
					else
						continue;
				}

				// The image file is named from the document's save path with ".png" appended; PNG
				// is lossless, so the quality value of 100 does not reduce the image.
				GfxFormats gfxFormatReal = GfxFormats.png;
				File file = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
						WorkstepDocumentHandler.mWorkstepDocument.getPath4Saving2Disk() + "." + gfxFormatReal.toString());
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(file);
					tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
				finally
				{
					GeneralUtils.closeQuietly(fos);
				}

				// Finds the shown page's slot in the bitmap vector and points its reference at the
				// new file, marked as cached to disk, so the view loads the annotated image.
				int position = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(
						WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);

				BitmapReference tmpBitmapReference = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(position);
				tmpBitmapReference.setCached2Disk(true);
				tmpBitmapReference.setPath2File(file.getAbsolutePath());
			}

			//Offline-Ergebnis 
			//sOfflineResult muss für lokale UI Darstellung (Anzeige der Antwort auf den Call) unbedingt auf den Ergebnis-State gesetzt werden.
			//Ohne diesen Befehl wird vom AsyncTask der handleAsyncTaskResult beim Offlinebetrieb nicht durchlaufen!
			//Werte sind aber unerheblich, wichtig ist nur das klar ist, welcher Fall gesetzt werden muss
			workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;

			// Outside standalone mode the transaction information is generated from the document
			// and kept in the request.
			if (!AppContext.isStandaloneApp())
				//STORE TRANSACTION INFORMATION FOR FUTUREUSE
				workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

			// The request is stored on the document and each annotation is also recorded in the
			// workstep info before the document is written to file.
			WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
			for (FreehandAnnotation currentFreehandAnnotation : workstepWebserviceRequestData.mFreehandAnnotations)
				WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineFreehandAnnotate(currentFreehandAnnotation);
			ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
			WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);

			// Set before the handler below runs; the standalone path reads this same field later
			// from its UI-thread callback.
			AppMembers.sOfflineResult = WebServiceResult.FreeHandAnnotations_v1Added;

			if (!AppContext.isStandaloneApp())
				DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);

			return true;
		}

		return false;
	}

	/**
	 * Writes the text and freehand annotations into the standalone PDF and renders each affected
	 * page again as a PNG on a worker thread, behind a progress dialog that cannot be cancelled.
	 * On failure it closes the dialog, shows a generic error and undoes the workstep on the UI
	 * thread.
	 */
	private void annotateStandalonePdf(final WorkstepWebserviceRequestData workstepWebserviceRequestData)
	{
		//Get PDF File
		final File path = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
		// The source PDF is resolved from the last offline filename before offlineFreehandAnnotate
		// switches to a new one, so it names the file that existed before this annotation.
		final File sourcePdf = new File(path, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");

		//Save it
		offlineFreehandAnnotate(workstepWebserviceRequestData);
		TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);

		// Copies are taken on the calling thread before the worker starts, so the worker reads
		// fixed lists.
		final ArrayList<FreehandAnnotation> freehandAnnotations = new ArrayList<FreehandAnnotation>(workstepWebserviceRequestData.mFreehandAnnotations);
		final ArrayList textAnnotations = new ArrayList(workstepWebserviceRequestData.mTextAnnotations);

		//Remove lastOfflineFilename if textAnnotations exist to get the correct path with the new ".pdf" ending
		if (!textAnnotations.isEmpty())
		{
			WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
		}

		Bundle bundle = new Bundle();
		bundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateTitle));
		bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateMessage));
		bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
		bundle.putBoolean("progress_dialog_cancelable", false);

		// Dialog id 55 is the same id removeDialog uses below on both success and failure.
		AppContext.mCurrentActivity.showDialog(55, bundle);
		new Thread(new Runnable()
		{
            @Override
			public void run()
			{
				try
				{
					//Add Textannotations to PDF
					PdfDocument textAnnotatedPdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(sourcePdf,
							WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);

					//Add Freehandannotation to existing PDF
					final File destinationPdf = new File(path, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
					StandaloneWorkstepHandler.freehandAnnotateDocument(textAnnotatedPdfDocument,
							WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, freehandAnnotations, destinationPdf);

					//Remember Pagenumbers from annotated pages
					ArrayList<Integer> changedPageNumbers = new ArrayList<Integer>();

					// Collects each page number once; annotations on pages 2, 2 and 5 give [2, 5],
					// so every page is rendered only once.
					for (FreehandAnnotation freehandAnnotation : freehandAnnotations)
					{
						if (!changedPageNumbers.contains(freehandAnnotation.getPageNumber()))
							changedPageNumbers.add(freehandAnnotation.getPageNumber());
					}

					PdfDocument pdfDocument = new PdfDocument(destinationPdf.getAbsolutePath(), WorkstepDocumentHandler.mWorkstepDocument.getDocument()
							.mDocumentPassword);
					try
					{
					File absoluteInternalAppDirPath = AbsoluteFile
							.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getPath4Saving2Disk());
					String extension = GfxFormats.png.toString();
					String workstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();

					//Rerender all affected pages
					for (int i = 0; i < changedPageNumbers.size(); i++)
					{
						//Get original-size of each page to calculate the dpi after rendering
						PdfPageInformation pageInformation = pdfDocument.GetPageSize(changedPageNumbers.get(i));

						// Page numbers here are one-based while the bitmap vector and file
						// suffixes are zero-based: page 3 fills slot 2 and ends in "_2". The DPI
						// comes from the page size in points and the document's default DPI.
						BitmapReference referenceBitmap = new BitmapReference(workstepId + "_" + (changedPageNumbers.get(i) - 1), Calculate.getMaxPossibleDPI(
								(float) pageInformation.mPageSizeInPoints.mWidth, (float) pageInformation.mPageSizeInPoints.mHeight,
								842, 1191, WorkstepDocumentHandler.mWorkstepDocument
										.getDefaultDocumentDPI()));
						referenceBitmap.setCached2Disk(true);
						String path2File = absoluteInternalAppDirPath + "_WorkstepId_" + workstepId + "_" + (changedPageNumbers.get(i) - 1) + "."
								+ extension;
						referenceBitmap.setPath2File(path2File);
						WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.set(changedPageNumbers.get(i) - 1, referenceBitmap);

						// Renders the page into the file named in the reference at the DPI that
						// reference holds.
						pdfDocument.RenderPage(changedPageNumbers.get(i), referenceBitmap.getDPI(), true, path2File);
					}

					}
					finally
					{
						// The document is closed after every changed page has been rendered, or when rendering fails.
						pdfDocument.Close();
					}

					// The result handler, the thumbnail refresh and the dialog removal run on the
					// UI thread, after every page has been rendered.
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
                        @Override
						public void run()
						{
							//TODO Maybe save WorkstepDocument 
							DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult,
									WorkstepDocumentHandler.mWorkstepDocument);

							if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
								ThumbnailHandler.sharedInstance().mThumbnailListView.update();

							AppContext.mCurrentActivity.removeDialog(55);

						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppContext.mCurrentActivity.removeDialog(55);
					Bundle bundle = new Bundle();
					bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
					bundle.putString("MESSAGETEXT",
							AppContext.mResources.getString(R.string.error_freehandannot_standalone_workstep));
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);

					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
                        @Override
						public void run()
						{
							// Undoing the workstep runs on the UI thread after the error dialog
							// has been requested.
							WorkstepDocumentHandler.undoWorkstep_v1();

						}
					});
				}
			}
		}).start();
	}

	/**
	 * Drops the singleton so the next sharedInstance call builds a fresh instance with default
	 * state.
	 */
	public static void onDestroy()
	{
		sInstance = null;
	}

	/**
	 * Each value comes from the bundle when present and from its resource default otherwise, and
	 * goes through its setter so spinners and palette adapters follow.
	 */
	public void onCreateSavedInstanceState(Bundle savedInstanceState)
	{
		int restorePickedColor = AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_color);
		if (savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_picked_color"))
			restorePickedColor = savedInstanceState.getInt("freehand_annotation_picked_color");
		setPickedColor(restorePickedColor);

		int restoreHighlightColor = AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_highlightcolor);
		if (savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_picked_highlightcolor"))
			restoreHighlightColor = savedInstanceState.getInt("freehand_annotation_picked_highlightcolor");
		setPickedHighlightColor(restoreHighlightColor);

		int restorePenWidth = AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_width);
		if (savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_pen_width"))
			restorePenWidth = savedInstanceState.getInt("freehand_annotation_pen_width");
		setPenWidth(restorePenWidth);

		int restoreHighlightPenWidth = AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_highlight_width);
		if (savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_highlightpen_width"))
			restoreHighlightPenWidth = savedInstanceState.getInt("freehand_annotation_highlightpen_width");
		setHighlightPenWidth(restoreHighlightPenWidth);

		ArrayList<FreehandAnnotation> restoreFreehandAnnotations = new ArrayList<FreehandAnnotation>();
		if (savedInstanceState != null && savedInstanceState.containsKey("freehand_annotations_list"))
			restoreFreehandAnnotations = savedInstanceState.getParcelableArrayList("freehand_annotations_list");
		// A bundle without the list key yields an empty list, so the buttons start disabled.
		freehandAnnotations = restoreFreehandAnnotations;
		refreshControls();

		boolean useMarkerMode = false;
		if (savedInstanceState != null && savedInstanceState.containsKey("freehand_markerMode_config"))
			useMarkerMode = savedInstanceState.getBoolean("freehand_markerMode_config");
		// The mode is restored after the colors, so both color setters run again to refresh the
		// spinner of the restored mode, and the second refreshControls fixes which spinner is
		// visible.
		markerMode = useMarkerMode;
		setPickedColor(penColor);
		setPickedHighlightColor(highlightColor);
		refreshControls();
	}

	/**
	 * Uses the same keys onCreateSavedInstanceState reads; a key renamed in one place and not the
	 * other makes that value fall back to its default.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("freehand_annotation_picked_color", penColor);
		outState.putInt("freehand_annotation_picked_highlightcolor", highlightColor);
		outState.putInt("freehand_annotation_pen_width", penWidth);
		outState.putInt("freehand_annotation_highlightpen_width", highlightPenWidth);
		outState.putParcelableArrayList("freehand_annotations_list", freehandAnnotations);
		outState.putBoolean("freehand_markerMode_config", markerMode);
	}

	/**
	 * Same keys as the saved-state bundle; the annotation list is put by reference, so the map
	 * shares the list object held here.
	 */
	public void onRetainCustomNonConfigurationInstance(HashMap<String, Object> retainedValues)
	{
		retainedValues.put("freehand_annotation_picked_color", penColor);
		retainedValues.put("freehand_annotation_picked_highlightcolor", highlightColor);
		retainedValues.put("freehand_annotation_pen_width", penWidth);
		retainedValues.put("freehand_annotation_highlightpen_width", highlightPenWidth);
		retainedValues.put("freehand_annotations_list", freehandAnnotations);
		retainedValues.put("freehand_markerMode_config", markerMode);
	}

	/**
	 * Maps the selected position into the highlight width array that the spinner's adapter was
	 * built from and applies that width.
	 */
	public class FreehandAnnotationHighlightPenWidthSelectListener implements AdapterView.OnItemSelectedListener
	{
        @Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			int widths[];
			widths = AppContext.mResources.getIntArray(R.array.freehand_annotation_highlightpen_width);
			FreehandAnnotationHandler.this.setHighlightPenWidth(widths[position]);
		}

        @Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Pen counterpart: turns the selected position into a width from the pen width array and
	 * applies it through setPenWidth.
	 */
	public class FreehandAnnotationPenWidthSelectListener implements AdapterView.OnItemSelectedListener
	{
        @Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			int widths[];
			widths = AppContext.mResources.getIntArray(R.array.freehand_annotation_pen_width);
			FreehandAnnotationHandler.this.setPenWidth(widths[position]);
		}

        @Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
}
