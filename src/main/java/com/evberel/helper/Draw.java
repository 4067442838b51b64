/*
 * Draws the interactive layer of a document page and renders captured signature strokes.
 * prepareBackgroundImage walks the page's form fields, reading tasks, text annotations, signature
 * and picture rectangles and freehand strokes. With a matrix it paints them in screen coordinates
 * onto the caller's canvas; without one it paints them in document coordinates onto a page bitmap
 * it decodes through prepareBackgroundCanvas. In screen mode it also moves the form-field,
 * text-annotation and picture editor views over the item being edited. rePaintSignature turns
 * pressure-tagged packets into smoothed paths, and generatePreviewBitmapFromSignature feeds it
 * rescaled packets to build a half-size preview, with all paints and scratch objects static and
 * shared by every call.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.InputMode;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.SigType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.pdf.parser.internal.StringUtils;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.Packet;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.PictureAnnotationTouchImageView;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.TextBox;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public final class Draw {


	/**
	 * Scratch objects shared by all calls; each use sets them before reading them, so whatever an
	 * earlier call left in them never affects the result.
	 */
	private static Paint scratchPaint = new Paint();
	private static TextPaint textPaint = new TextPaint();
	private static RectF scratchRect = new RectF();
	private static Rect sourceRect = new Rect();
	private static Rect pdfBounds = new Rect();
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();


	private final static Paint blackPaint;
	private final static Paint nonRequiredBorderPaint;
	private final static Paint textAnnotationSelectedPaint;
	private final static Paint textAnnotationDisabledPaint;
	private final static Paint requiredBorderPaint;
	private final static Paint disabledFieldFillPaint;
	private final static Paint unselectedFieldFillPaint;
	private final static Paint selectedFieldFillPaint;
	private final static Paint listBoxHighlightPaint;
	private final static Paint listBoxDisabledHighlightPaint;
	private final static Paint requiredFieldFillPaint;
	private final static Paint selectedFieldBackgroundPaint;
	private final static Paint freehandPaint;
	private final static Paint pictureAnnotationFillPaint;
	private final static Paint readingTaskDonePaint;
	private final static Paint readingTaskInProgressPaint;
	private final static Paint readingTaskUndonePaint;
	private final static Paint readingTaskDisabledPaint;


	static {

		// Page bitmaps are decoded in the config Bitmaps picks and are asked to be mutable, since
		// prepareBackgroundCanvas binds them to a Canvas for drawing.
		decodeOptions.inPreferredConfig = Bitmaps.getBestBitmapConfig();
		decodeOptions.inMutable = true;


		// Base paint that the border and fill paints copy; copying keeps its dither, anti-alias
		// and bitmap filtering, and each copy then overrides only colour, stroke width or style.
		blackPaint = new Paint();
		blackPaint.setARGB(255, 0, 0, 0);
		blackPaint.setDither(true);
		blackPaint.setAntiAlias(true);
		blackPaint.setFilterBitmap(true);

		// Colours are read once, when the class is first used, from the context held in
		// AppContext, so that context must be set before any Draw member is touched.
		final int requiredFieldBorderColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_required_border_color);
		final int nonRequiredFieldBorderColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_non_required_border_color);
		final int disabledFieldBackgroundColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_disabled_bg_color);
		final int selectedFieldBackgroundColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_selected_bg_color);
		final int unselectedFieldBackgroundColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_unselected_bg_color);
		final int listBoxBgColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_listbox_highlight_color);
		final int listBoxDisabledBgColor = ContextCompat.getColor(AppContext.mContext, R.color.formfield_listbox_disabled_highlight_color);
		final int pictureAnnotBgColor = ContextCompat.getColor(AppContext.mContext, R.color.pictureAnnot_bg_color);
		final int textAnnotationEditTextSelectedColor = ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_edit_text_selected);
		final int textAnnotationEditTextDisabledColor = ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_edit_text_disabled);


		// Border paints stroke 2 units wide; the required and text-annotation variants below copy
		// this one and swap only the colour.
		nonRequiredBorderPaint = new Paint(blackPaint);
		nonRequiredBorderPaint.setARGB(Color.alpha(nonRequiredFieldBorderColor), Color.red(nonRequiredFieldBorderColor), Color.green(nonRequiredFieldBorderColor), Color.blue(nonRequiredFieldBorderColor));
		nonRequiredBorderPaint.setStrokeWidth(2);
		nonRequiredBorderPaint.setStyle(Style.STROKE);

		requiredBorderPaint = new Paint(nonRequiredBorderPaint);
		requiredBorderPaint.setARGB(Color.alpha(requiredFieldBorderColor), Color.red(requiredFieldBorderColor), Color.green(requiredFieldBorderColor), Color.blue(requiredFieldBorderColor));

		textAnnotationSelectedPaint = new Paint(nonRequiredBorderPaint);
		textAnnotationSelectedPaint.setARGB(Color.alpha(textAnnotationEditTextSelectedColor), Color.red(textAnnotationEditTextSelectedColor), Color.green(textAnnotationEditTextSelectedColor), Color.blue(textAnnotationEditTextSelectedColor));

		textAnnotationDisabledPaint = new Paint(nonRequiredBorderPaint);
		textAnnotationDisabledPaint.setARGB(Color.alpha(textAnnotationEditTextDisabledColor), Color.red(textAnnotationEditTextDisabledColor), Color.green(textAnnotationEditTextDisabledColor), Color.blue(textAnnotationEditTextDisabledColor));

		// Fill paints copy the border paint and switch to FILL, so they carry the 2-unit width,
		// which has no effect on filled shapes.
		disabledFieldFillPaint = new Paint(nonRequiredBorderPaint);
		disabledFieldFillPaint.setStyle(Style.FILL);
		disabledFieldFillPaint.setARGB(Color.alpha(disabledFieldBackgroundColor), Color.red(disabledFieldBackgroundColor), Color.green(disabledFieldBackgroundColor), Color.blue(disabledFieldBackgroundColor));

		unselectedFieldFillPaint = new Paint(nonRequiredBorderPaint);
		unselectedFieldFillPaint.setARGB(Color.alpha(unselectedFieldBackgroundColor), Color.red(unselectedFieldBackgroundColor), Color.green(unselectedFieldBackgroundColor), Color.blue(unselectedFieldBackgroundColor));
		unselectedFieldFillPaint.setStyle(Style.FILL);

		selectedFieldFillPaint = new Paint(unselectedFieldFillPaint);
		selectedFieldFillPaint.setARGB(Color.alpha(selectedFieldBackgroundColor), Color.red(selectedFieldBackgroundColor), Color.green(selectedFieldBackgroundColor), Color.blue(selectedFieldBackgroundColor));

		listBoxHighlightPaint = new Paint(unselectedFieldFillPaint);
		listBoxHighlightPaint.setARGB(Color.alpha(listBoxBgColor), Color.red(listBoxBgColor), Color.green(listBoxBgColor), Color.blue(listBoxBgColor));

		// The disabled list-box highlight copies the disabled fill paint and only takes a
		// different colour.
		listBoxDisabledHighlightPaint = new Paint(disabledFieldFillPaint);
		listBoxDisabledHighlightPaint.setARGB(Color.alpha(listBoxDisabledBgColor), Color.red(listBoxDisabledBgColor), Color.green(listBoxDisabledBgColor), Color.blue(listBoxDisabledBgColor));

		// Required fields are filled with the unselected background colour; their border, drawn
		// with requiredBorderPaint, is what sets them apart.
		requiredFieldFillPaint = new Paint(unselectedFieldFillPaint);
		requiredFieldFillPaint.setARGB(Color.alpha(unselectedFieldBackgroundColor), Color.red(unselectedFieldBackgroundColor), Color.green(unselectedFieldBackgroundColor), Color.blue(unselectedFieldBackgroundColor));

		selectedFieldBackgroundPaint = new Paint(unselectedFieldFillPaint);
		selectedFieldBackgroundPaint.setARGB(Color.alpha(selectedFieldBackgroundColor), Color.red(selectedFieldBackgroundColor), Color.green(selectedFieldBackgroundColor), Color.blue(selectedFieldBackgroundColor));

		// Freehand strokes use round joins and caps; colour and width are set per annotation while
		// drawing.
		freehandPaint = new Paint();
		freehandPaint.setAntiAlias(true);
		freehandPaint.setDither(true);
		freehandPaint.setStyle(Paint.Style.STROKE);
		freehandPaint.setStrokeJoin(Paint.Join.ROUND);
		freehandPaint.setStrokeCap(Paint.Cap.ROUND);

		pictureAnnotationFillPaint = new Paint();
		pictureAnnotationFillPaint.setStyle(Style.FILL);
		pictureAnnotationFillPaint.setARGB(Color.alpha(pictureAnnotBgColor), Color.red(pictureAnnotBgColor), Color.green(pictureAnnotBgColor), Color.blue(pictureAnnotBgColor));

		// Reading-task fills are plain paints carrying only a colour, with the default FILL style.
		readingTaskDonePaint = new Paint();
		readingTaskDonePaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_done_filling));

		readingTaskInProgressPaint = new Paint();
		readingTaskInProgressPaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_inprogress_filling));

		readingTaskUndonePaint = new Paint();
		readingTaskUndonePaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_undone_filling));

		readingTaskDisabledPaint = new Paint();
		readingTaskDisabledPaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_disabled_filling));
	}

	public static final int STDPRESSURE = 100;
	/**
	 * Full-scale pressure: rePaintSignature divides a packet pressure by this, so pressure 512
	 * with thickness 4 gives a stroke width of 2.
	 */
	public static final int STDMAXPRESSURE = 1024;

	/**
	 * Draws the form fields, reading tasks, annotations and signature/picture rectangles of a page.
	 * Without a matrix the page bitmap is decoded and returned; with a matrix null is returned.
	 */
	public static Bitmap prepareBackgroundImage(Canvas backgroundCanvas, BitmapReference sourceImageRef, int page,
												int docRefNumber,
												Matrix r,
												InputMode inputMode, ArrayList<PdfFormsGroup> formsGroups,
												ArrayList<TextAnnotation>textAnnotations,
												ArrayList<SignatureRectangle>signatureRects,
												ArrayList<PictureRectangle> pictureRects,
												PictureAnnotationTouchImageView pictureAnnotationTouchImageView,
												ArrayList<ReadingTaskRectangle> readingTaskRects,
												PdfFormField selectedField, EditText mEditText, EditText mTextAnnotationEditText, ArrayList<FreehandAnnotation>freehandAnnotations)
	{
		// With neither a matrix nor a source image there is no coordinate mapping and nothing to
		// decode, so nothing is drawn.
		if ((r == null) && (sourceImageRef == null)) {
			return null;
		}



		scratchPaint.setDither(true);
		scratchPaint.setAntiAlias(true);
		scratchPaint.setFilterBitmap(true);

		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);

		// drawPoint holds text baselines and is mapped in place by r, so it is rewritten before
		// each use.
		final float[] drawPoint = new float[2];
		final float[] drawPoint1 = new float[2]; // field origin, used for the list box highlight rows
		Bitmap backgroundImage = null;
		PdfFormField pdfFormField;
		// Resource switch deciding whether read-only fields are drawn at all; see readOnlyOK
		// below.
		boolean _readOnlyOK = AppContext.mResources.getBoolean(R.bool.pref_default_render_readOnly_formFields);
		ArrayList<PdfFormField> formFields;

		int formFieldSize = formsGroups.size();
		for (int i = 0; i < formFieldSize; i++){

			PdfFormsGroup group = formsGroups.get(i);
			formFields = group.getFormFields();
			int fieldSize = formFields.size();

			for (int j = 0; j < fieldSize; j++){

				pdfFormField = formFields.get(j);

				// Form fields compare a zero-based page index, while reading tasks, text
				// annotations, signature and picture rectangles below compare against page + 1,
				// and freehand annotations against page again.
				if (pdfFormField.getPositionPageIndex() != page || pdfFormField.getDocRefNumber() != docRefNumber){
					continue;
				}

				// In screen mode a field's screen rectangle is computed from its document
				// rectangle only while it is empty, so an existing screen rectangle is reused
				// unchanged.
				if (r != null) {

					if ((!pdfFormField.getDocRect().isEmpty())
							&& (pdfFormField.getScreenRect().isEmpty())) {
						pdfFormField.MapDoc2Screen(r);
					}
				} else {

					// In document mode the page bitmap is decoded at the first field that lies on
					// this page; if decoding fails the whole call returns null and later items
					// stay undrawn.
					if (backgroundImage == null) {
						backgroundImage = prepareBackgroundCanvas(backgroundCanvas, sourceImageRef);
						if (backgroundImage == null) {
							return null;
						}
					}
				}

				RectF scr = null;
				Paint p;

				// Screen mode draws with the field's own paint at screen size; document mode
				// copies it into scratchPaint at the document text size, and textPaint mirrors
				// whichever is used so ellipsizing measures with the same font.
				if (r != null) {
					scr = pdfFormField.getScreenRect();
					drawPoint1[0] = pdfFormField.getScreenPos()[0];
					drawPoint1[1] = pdfFormField.getScreenPos()[1];
					textPaint.set(pdfFormField.getPaint());
					p = pdfFormField.getPaint();
				} else {
					scr = pdfFormField.getDocRect();
					drawPoint1[0] = pdfFormField.getDocPos()[0];
					drawPoint1[1] = pdfFormField.getDocPos()[1];
					scratchPaint.set(pdfFormField.getPaint());
					scratchPaint.setTextSize(pdfFormField.getDocTextSize());
					textPaint.set(scratchPaint);
					p = scratchPaint;
				}
				// Half width and height as corner radii make drawRoundRect draw an ellipse: a 20 x
				// 20 radio-button rect gives radii 10 and 10, a circle.
				float cx = scr.width() / 2;
				float cy = scr.height() / 2;



				// Editable fields are always drawn; read-only ones only when the resource switch
				// is on or the loaded workstep document reports it was created from a template.
				// Otherwise a read-only field gets no fill, content or border at all.
				boolean readOnlyOK = true;
				if (pdfFormField.isReadonly()) {
					readOnlyOK = _readOnlyOK
							|| (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.isTemplateCreatedDocument());
				}
				// A field is interactive only if its group is enabled, it is not read-only, no
				// other group holds the selected field, the input mode is none of the annotation
				// or lock modes, and a workstep document is loaded that is neither finished nor
				// rejected.
				boolean groupEnabled =
						group.isEnabled()
								&& !pdfFormField.isReadonly()
								&& (selectedField == null || selectedField.getFormsGroup() == group)
								&& inputMode != InputMode.TextAnnotation
								&& inputMode != InputMode.DocumentLock
								&& inputMode != InputMode.FreehandAnnotation
								&& WorkstepDocumentHandler.mWorkstepDocument != null
								&& !WorkstepDocumentHandler.mWorkstepDocument.isFinishedOrRejected()
								&& inputMode != InputMode.PictureAnnotation;

				// Fill priority is selected, then required, then plain; radio buttons get an oval,
				// other types a rectangle.
				if (groupEnabled){
					if (pdfFormField.isSelected()){
						if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
							backgroundCanvas.drawRoundRect(scr, cx, cy, selectedFieldFillPaint);
						} else {
							backgroundCanvas.drawRect(scr, selectedFieldFillPaint);
						}

					}else if (pdfFormField.isRequired()){
						if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
							backgroundCanvas.drawRoundRect(scr, cx, cy, requiredFieldFillPaint);
						} else {
							backgroundCanvas.drawRect(scr, requiredFieldFillPaint);
						}

					}else{
						if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
							backgroundCanvas.drawRoundRect(scr, cx, cy, unselectedFieldFillPaint);
						} else {
							backgroundCanvas.drawRect(scr, unselectedFieldFillPaint);
						}
					}

				} else if (readOnlyOK) {
					// Fields that are visible but not interactive get the disabled fill.
					if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
						backgroundCanvas.drawRoundRect(scr, cx, cy, disabledFieldFillPaint);
					} else {
						backgroundCanvas.drawRect(scr, disabledFieldFillPaint);
					}
				}

				if (pdfFormField.getType() == PdfFormFieldType.textBox) {

					if (readOnlyOK){
						// While the form editor is shown over this selected text box, the box text
						// is not painted; instead the editor is moved over the field's document
						// rect, inset by 2 at left and top and 1 at right and bottom, mapped to
						// the screen.
						if (r != null && mEditText != null && mEditText.getVisibility() == View.VISIBLE && pdfFormField.isSelected()) {
							scratchRect.set(pdfFormField.getDocRect().left + 2, pdfFormField.getDocRect().top + 2,
									pdfFormField.getDocRect().right - 1, pdfFormField.getDocRect().bottom - 1);

							r.mapRect(scratchRect);
							// The field paint's text size is the screen-scaled one, so the
							// editor's text matches what would be drawn.
							updateFormFillingEditText(mEditText, scratchRect, pdfFormField.getPaint().getTextSize());
						} else {
							TextBox textBox = (TextBox) pdfFormField;
							String text;
							// Screen mode shows the value as typed on screen, document mode the
							// stored value. The baseline sits 1 unit right of the field origin and
							// 4 units above its bottom edge: a field at y 100 with height 20 gets
							// baseline 116 before mapping.
							if (r != null) {
								text = textBox.getValueOnScreen();
								float[] point = {1, 0};
								drawPoint[0] = textBox.getDocPos()[0] + point[0];
								drawPoint[1] = textBox.getDocPos()[1] + textBox.getDocRect().height() - 4;
								r.mapPoints(drawPoint);

							} else {
								text = textBox.getValue();
								float[] point =  {1, 0};
								drawPoint[0] = textBox.getDocPos()[0] + point[0];
								drawPoint[1] = textBox.getDocPos()[1] + textBox.getDocRect().height() - 4;
							}
							if (text != null){
								//if not multiline, always print only on first line. otherwise print on every line
								float textWidth = scr.width() - 1 - 2 * 1;
								if (!textBox.isMultiLine()){

									// Non-empty password values are shown as five bullets whatever
									// their length; an empty one stays empty.
									if (textBox.isPassword()) {
										if (!TextUtils.isEmpty(text)) {
											text = StringUtils.repeat('\u2022', 5);
										}
									}
									CharSequence title = TextUtils.ellipsize(text, textPaint, textWidth, TextUtils.TruncateAt.END);
									backgroundCanvas.drawText(title, 0, title.length(), drawPoint[0], drawPoint[1], p);
								} else {

									// Lines are counted by whole text heights: 60 units tall at
									// text size 12 gives 5 lines, and a box shorter than one text
									// height draws nothing.
									int maxLines = (int) (scr.height() / p.getTextSize());
									String nextSubstring = text;
									int lastIndex = 0;

									for (int line = 1; line <= maxLines; line++) {
										//if text is empty, stop processing
										if (nextSubstring.length() <= 0) {
											break;
										}

										// startIndex is the offset in the whole text where this
										// line begins; lastIndex is then advanced past the
										// characters drawn on it.
										int startIndex = lastIndex;
										//if read the full string, stop processing
										if (startIndex >= text.length()) {
											break;
										}

										if (line == maxLines) { //if last line
											// The last line takes all remaining text, including
											// any later line breaks, and cuts it with an ellipsis
											// at the box width.
											nextSubstring = TextUtils.ellipsize(nextSubstring, textPaint, textWidth, TextUtils.TruncateAt.END).toString();

											drawPoint[0] = textBox.getDocPos()[0] + 1;
											drawPoint[1] = textBox.getDocPos()[1] + (textBox.getDocTextSize() * line) - 3;
											if (r != null) {
												r.mapPoints(drawPoint);
											}

											backgroundCanvas.drawText(nextSubstring, drawPoint[0], drawPoint[1], p);
										} else {
											// end of the current line
											int index = nextSubstring.indexOf("\n");

											// Only the part before the next line break is
											// measured, so breakText never wraps across a "\n".
											char[] data = nextSubstring.toCharArray();
											if (index < 0) {
												index = data.length;
											}

											// number of characters per line
											int chars = p.breakText(data, 0, index, textWidth, null);

											// increase startIndex by the found chars per line.
											// this adjusted startIndex will be used to find the index later on,
											// where to continue with scanning on the next iteration/line.
											lastIndex = lastIndex + chars;
											// Cutting the full text between startIndex and
											// lastIndex yields the same characters as the measured
											// prefix of nextSubstring.
											String substring = text.substring(startIndex, lastIndex);

											drawPoint[0] = textBox.getDocPos()[0] + 1;
											drawPoint[1] = textBox.getDocPos()[1] + (textBox.getDocTextSize() * line) - 3;
											if (r != null) {
												r.mapPoints(drawPoint);
											}
											backgroundCanvas.drawText(substring, drawPoint[0], drawPoint[1], p);

											// if the found chars per line are the same as the "\n" char index,
											// then we need to skip this char in the string.
											if (chars == index && index < data.length) {
												lastIndex++;
											}

											nextSubstring = text.substring(lastIndex, text.length());
										}
									}
								}
							}
						}
					}

				} else if (pdfFormField.getType() == PdfFormFieldType.listBox) {


					if (readOnlyOK) {
						ListBox lb = (ListBox) pdfFormField;

						ListBoxItem lbi;
						// Each list row is one text height tall; lines counts how many rows fit in
						// the field.
						float fontSize = p.getTextSize();
						float lbWidth = scr.width() - 1 - 2;
						int lines = (int) (scr.height() / p.getTextSize());

						int itemCount = lb.getItems().size();
						// The visible window is centred on the first selected item when possible:
						// with 5 rows and the first selection at index 7, step is 2 and items 5 to
						// 9 are shown; a selection at index 1 limits step to 1, so rows start at
						// item 0. With no selection the window starts at item 0.
						int step = (lines)/2;

						int firstSelectedIdx = lb.getFirstSelectedItemIndex();
						if (firstSelectedIdx < 0) firstSelectedIdx = 0;
						if (firstSelectedIdx < step) step = firstSelectedIdx;
						int startIdx = firstSelectedIdx - step;
						int endIdx = startIdx + lines;
						// The window is only cut at the end, not moved back, so near the last
						// items fewer rows than fit are drawn.
						if (endIdx >= itemCount) {
							endIdx = itemCount;
						}


						// v is the 1-based row inside the field, idx the item index in the list.
						for (int v = 1, idx = startIdx; idx < endIdx; idx++, v++) {
							lbi = lb.getItem(idx);
							boolean selected = lbi.isSelectedOnScreen();
							if (selected) {
								// Highlight rows span one text height each, starting at the field
								// origin held in drawPoint1.
								scratchRect.set(drawPoint1[0], drawPoint1[1] + (v - 1) * fontSize, drawPoint1[0] + scr.width(), drawPoint1[1] + v * fontSize);
								backgroundCanvas.drawRect(scratchRect, groupEnabled ? listBoxHighlightPaint : listBoxDisabledHighlightPaint);
							}
							String itemTitle = null;
							drawPoint[0] = lb.getDocPos()[0] + 1;
							// Row baselines lie v document text heights below the field top, less
							// 1, and are then mapped in screen mode.
							drawPoint[1] = lb.getDocPos()[1] + (lb.getDocTextSize() * v) - 1;
							if (r != null) {
								r.mapPoints(drawPoint);
								itemTitle = lbi.getScreenValue();
							} else {
								itemTitle = lbi.getValue();
							}
							// Item titles are cut with an ellipsis at the field width less 3
							// units.
							CharSequence title = TextUtils.ellipsize(itemTitle, textPaint, lbWidth, TextUtils.TruncateAt.END);
							backgroundCanvas.drawText(title, 0, title.length(), drawPoint[0], drawPoint[1], p);
						}
					}
				} else if (pdfFormField.getType() == PdfFormFieldType.checkBox) {

					if (readOnlyOK) {
						// A checked box is shown by stretching the enabled or disabled check
						// bitmap from TouchImageViewPager over the whole field; unchecked boxes
						// draw nothing here. Screen mode reads the on-screen state, document mode
						// the committed state.
						CheckBox cb = (CheckBox) pdfFormField;
						boolean checked;
						if (r != null) {
							checked = cb.isCheckedOnScreen();
							if (checked) {
								if (groupEnabled) {
									sourceRect.set(0, 0, TouchImageViewPager.mCheckBoxBitmap.getWidth(), TouchImageViewPager.mCheckBoxBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mCheckBoxBitmap, sourceRect, scr, nonRequiredBorderPaint);
								} else {
									sourceRect.set(0, 0, TouchImageViewPager.mCheckBoxDisabledBitmap.getWidth(), TouchImageViewPager.mCheckBoxDisabledBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mCheckBoxDisabledBitmap, sourceRect, scr, textAnnotationDisabledPaint);
								}
							}
						} else {
							checked = cb.isChecked();

							if (checked) {
								if (groupEnabled) {
									sourceRect.set(0, 0, TouchImageViewPager.mCheckBoxBitmap.getWidth(), TouchImageViewPager.mCheckBoxBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mCheckBoxBitmap, sourceRect, scr, nonRequiredBorderPaint);
								} else {
									sourceRect.set(0, 0, TouchImageViewPager.mCheckBoxDisabledBitmap.getWidth(), TouchImageViewPager.mCheckBoxDisabledBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mCheckBoxDisabledBitmap, sourceRect, scr, textAnnotationDisabledPaint);
								}
							}
						}
					}
				} else if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
					if (readOnlyOK) {
						// Same scheme as check boxes, with the radio-button bitmaps.
						RadioButton rb = (RadioButton) pdfFormField;
						boolean checked;
						if (r != null) {
							checked = rb.isCheckedOnScreen();
							if (checked) {
								if (groupEnabled) {
									sourceRect.set(0, 0, TouchImageViewPager.mRadioButtonBitmap.getWidth(), TouchImageViewPager.mRadioButtonBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mRadioButtonBitmap, sourceRect, scr, nonRequiredBorderPaint);
								} else {
									sourceRect.set(0, 0, TouchImageViewPager.mRadioButtonDisabledBitmap.getWidth(), TouchImageViewPager.mRadioButtonDisabledBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mRadioButtonDisabledBitmap, sourceRect, scr, textAnnotationDisabledPaint);
								}
							}
						} else {
							checked = rb.isChecked();

							if (checked) {
								if (groupEnabled) {
									sourceRect.set(0, 0, TouchImageViewPager.mRadioButtonBitmap.getWidth(), TouchImageViewPager.mRadioButtonBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mRadioButtonBitmap, sourceRect, scr, nonRequiredBorderPaint);
								} else {
									sourceRect.set(0, 0, TouchImageViewPager.mRadioButtonDisabledBitmap.getWidth(), TouchImageViewPager.mRadioButtonDisabledBitmap.getHeight());
									backgroundCanvas.drawBitmap(TouchImageViewPager.mRadioButtonDisabledBitmap, sourceRect, scr, textAnnotationDisabledPaint);
								}
							}
						}
					}
				} else if (pdfFormField.getType() == PdfFormFieldType.comboBox) {
					if (readOnlyOK) {

						ComboBox combobox = (ComboBox) pdfFormField;

						// The combo-box drawable is stretched over the field at integer bounds
						// truncated from the float rect.
						TouchImageViewPager.mComboBoxDrawable.setBounds((int) scr.left, (int) scr.top, (int) scr.right, (int) scr.bottom);
						TouchImageViewPager.mComboBoxDrawable.draw(backgroundCanvas);

						// 3 units of padding plus 20 more are kept free at the right, so a
						// 100-unit field allows 77 units of title.
						float textSpace = scr.width() - 1 * 1 - 2 * 1 - 20;
						String text = combobox.getSpinnerTitle();
						text = (String) TextUtils.ellipsize(text, textPaint, textSpace, TextUtils.TruncateAt.END);
						drawPoint[0] = combobox.getDocPos()[0] + 1;
						drawPoint[1] = combobox.getDocPos()[1] + combobox.getDocRect().height() - 4;
						if (r != null) {
							r.mapPoints(drawPoint);
						}

						backgroundCanvas.drawText(text, drawPoint[0], drawPoint[1], p);

					}
				}

				// Borders are drawn last so they lie over fill and content; required fields keep
				// the required colour even when not interactive.
				if (readOnlyOK) {
					if (groupEnabled) {
						if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
							backgroundCanvas.drawRoundRect(scr, cx, cy, pdfFormField.isRequired() ? requiredBorderPaint : nonRequiredBorderPaint);
						} else {
							backgroundCanvas.drawRect(scr, pdfFormField.isRequired() ? requiredBorderPaint : nonRequiredBorderPaint);
						}
					} else {
						if (pdfFormField.getType() == PdfFormFieldType.radioButton) {
							backgroundCanvas.drawRoundRect(scr, cx, cy, pdfFormField.isRequired() ? requiredBorderPaint : textAnnotationDisabledPaint);
						} else {
							backgroundCanvas.drawRect(scr, pdfFormField.isRequired() ? requiredBorderPaint : textAnnotationDisabledPaint);
						}
					}
				}
			}
		}

		/**
		 * ReadingTasks
		 */
		if (readingTaskRects != null){
			// Reading tasks are drawn in both modes, always from their screen rectangle, which is
			// mapped from the document rect only with a matrix and only while empty.
			for (ReadingTaskRectangle readingTaskRect : readingTaskRects) {

				if(readingTaskRect.getPage() != page + 1 || readingTaskRect.getDocRefNumber() != docRefNumber)
					continue;

				if ((r != null) && (!readingTaskRect.getDocRect().isEmpty())
						&& (readingTaskRect.getScreenRect().isEmpty())) {
					r.mapRect(readingTaskRect.getScreenRect(), readingTaskRect.getDocRect());
				}

				pdfBounds.set(0, 0, (int) Math.ceil(readingTaskRect.mPDF_Width), (int) Math.ceil(readingTaskRect.mPDF_Height));
				// With the task enabled and no input mode active, completed tasks use the done
				// colour, the selected one the in-progress colour and the rest the undone colour;
				// otherwise anything not completed uses the disabled colour.
				if (readingTaskRect.mIsEnabled && inputMode == InputMode.None) {
					if (readingTaskRect.isCompleted()){
						backgroundCanvas.drawRect(readingTaskRect.getScreenRect(), readingTaskDonePaint);
					} else if (readingTaskRect.isSelected()){
						backgroundCanvas.drawRect(readingTaskRect.getScreenRect(), readingTaskInProgressPaint);
					} else{
						backgroundCanvas.drawRect(readingTaskRect.getScreenRect(), readingTaskUndonePaint);
					}
				} else {
					if (readingTaskRect.isCompleted()) {
						backgroundCanvas.drawRect(readingTaskRect.getScreenRect(), readingTaskDonePaint);
					} else {
						backgroundCanvas.drawRect(readingTaskRect.getScreenRect(), readingTaskDisabledPaint);
					}
				}

				// The frame drawable needs integer bounds, so the screen rect is rounded into a
				// new Rect; the required frame marks only required tasks not yet completed.
				Rect signRect = new Rect();
				readingTaskRect.getScreenRect().round(signRect);
				if (readingTaskRect.mRequired && !readingTaskRect.isCompleted()) {
					TouchImageViewPager.mConfirmReadingBorderRequired.setBounds(signRect);
					TouchImageViewPager.mConfirmReadingBorderRequired.draw(backgroundCanvas);
				} else {
					TouchImageViewPager.mConfirmReadingBorder.setBounds(signRect);
					TouchImageViewPager.mConfirmReadingBorder.draw(backgroundCanvas);
				}
			}
		}


		/**
		 * TextAnnotations
		 */
		TextAnnotation textAnnotation;
		int textAnnotationSize = textAnnotations.size();

		for (int k = 0; k < textAnnotationSize; k++){
			textAnnotation = textAnnotations.get(k);

			if (textAnnotation.mPage != page + 1 || textAnnotation.mDocRefNumber != docRefNumber) {
				continue;
			}

			// Annotations without text are skipped in both modes.
			if (textAnnotation.mText == null) continue;

			Paint paint;
			RectF scr;

			if (r != null) {
				if ((!textAnnotation.mDocRect.isEmpty())
						&& (textAnnotation.mScreenRect.isEmpty())) {
					textAnnotation.MapDoc2Screen(r);
				}
				paint = textAnnotation.mPaint;
				drawPoint[0] = textAnnotation.mScreenPos[0];
				drawPoint[1] = textAnnotation.mScreenPos[1];
				scr = textAnnotation.mScreenRect;
			} else {
				// Document mode decodes the page bitmap here if no form field already did, with
				// the same abort on failure.
				if (backgroundImage == null) {
					backgroundImage = prepareBackgroundCanvas(backgroundCanvas, sourceImageRef);
					if (backgroundImage == null) {
						return null;
					}
				}
				scratchPaint.set(textAnnotation.mPaint);
				scratchPaint.setTextSize(textAnnotation.mDocTextSize);
				paint = scratchPaint;
				drawPoint[0] = textAnnotation.mDocPos[0];
				drawPoint[1] = textAnnotation.mDocPos[1];
				scr = textAnnotation.mDocRect;
			}

			if (r != null){
				// While the selected annotation is being edited, its editor view is moved onto the
				// annotation and the text is painted only when the annotation is not valid;
				// otherwise the editor alone shows the text.
				if (inputMode == InputMode.TextAnnotation && textAnnotation.mSelected){
						updateTextAnnotationEditText(mTextAnnotationEditText, scr, paint.getTextSize());
						if (!textAnnotation.mValid) {
							backgroundCanvas.drawText(textAnnotation.mText, drawPoint[0], drawPoint[1], paint);
						}
				}else{
					backgroundCanvas.drawText(textAnnotation.mText, drawPoint[0], drawPoint[1], paint);
				}

				// Borders appear only in screen mode: the selected colour for the selected
				// annotation, the disabled colour while filling form fields, the plain border
				// otherwise.
				if (textAnnotation.mSelected) {
					backgroundCanvas.drawRect(scr, textAnnotationSelectedPaint);
				}else if (inputMode == InputMode.FormField){
					backgroundCanvas.drawRect(scr, textAnnotationDisabledPaint);
				}else{
					backgroundCanvas.drawRect(scr, nonRequiredBorderPaint);
				}
			}else{
				backgroundCanvas.drawText(textAnnotation.mText, drawPoint[0], drawPoint[1], paint);
			}
		}

		// Document mode ends here and returns the decoded page, or null when no field or text
		// annotation on this page caused one to be decoded; signatures, pictures and freehand
		// strokes are drawn only in screen mode.
		if(r == null)
			return backgroundImage;

		int signatureRectSize = signatureRects.size();

		for (int j = 0; j < signatureRectSize; j++){

			SignatureRectangle sigRect = signatureRects.get(j);

			if (sigRect.getPage() != page + 1 || sigRect.getDocRefNumber() != docRefNumber) {
				continue;
			}

			// Transaction-code fields use their own frame bitmaps where these are loaded.
			boolean isTransactionCode = false;
			if (SignatureParams.getSigType(sigRect.mParamsBundle, sigRect.mAllowedSigTypes) == SigType.transactioncode){
				isTransactionCode = true;
			}

			if ((!sigRect.getDocRect().isEmpty())
					&& (sigRect.getScreenRect().isEmpty())) {
				r.mapRect(sigRect.getScreenRect(), sigRect.getDocRect());
			}
			// Completed signature fields get no frame here.
			if (!sigRect.mIsCompleted) {

				Rect signRect = new Rect();
				sigRect.getScreenRect().round(signRect);
				// Frames are chosen in order: inactive when the field is disabled or any input
				// mode is active, then selected, then required, then plain. Each branch tests that
				// its nine-patch in TouchImageViewPager is loaded, then draws the matching bitmap
				// stretched over the screen rect.
				if ((TouchImageViewPager.mInactiveRect9Patch != null) && (!sigRect.mIsEnabled || inputMode != InputMode.None || inputMode == InputMode.DocumentLock)) {
					sourceRect.set(0, 0, TouchImageViewPager.mInactiveRectBitmap.getWidth(), TouchImageViewPager.mInactiveRectBitmap.getHeight());
					backgroundCanvas.drawBitmap(TouchImageViewPager.mInactiveRectBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);

				} else if ((TouchImageViewPager.mRectSelected9Patch != null)
						&& ((sigRect.mIsEnabled && sigRect.mSelected) || inputMode != InputMode.None)) {
					// Within a frame kind, the transaction-code bitmap takes precedence over the
					// ad hoc one, which takes precedence over the default.
					if (isTransactionCode && TouchImageViewPager.mTransactionCodeRectSelected9Patch != null) {
						sourceRect.set(0, 0, TouchImageViewPager.mTransactionCodeRectSelectedBitmap.getWidth(), TouchImageViewPager.mTransactionCodeRectSelectedBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mTransactionCodeRectSelectedBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					} else if(sigRect.isSignatureAdhoc()){
						sourceRect.set(0, 0, TouchImageViewPager.mAdhocSelectedRectBitmap.getWidth(), TouchImageViewPager.mAdhocSelectedRectBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mAdhocSelectedRectBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					}else{
						sourceRect.set(0, 0, TouchImageViewPager.mRectSelectedBitmap.getWidth(), TouchImageViewPager.mRectSelectedBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mRectSelectedBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					}
				} else if ((TouchImageViewPager.mRectRequired9Patch != null) && (sigRect.mIsEnabled && sigRect.mRequired && inputMode == InputMode.None)) {
					if (isTransactionCode && TouchImageViewPager.mTransactionCodeRectRequired9Patch != null) {
						sourceRect.set(0, 0, TouchImageViewPager.mTransactionCodeRectRequiredBitmap.getWidth(), TouchImageViewPager.mTransactionCodeRectRequiredBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mTransactionCodeRectRequiredBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					} else{
						sourceRect.set(0, 0, TouchImageViewPager.mRectRequiredBitmap.getWidth(), TouchImageViewPager.mRectRequiredBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mRectRequiredBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					}
				} else if ((TouchImageViewPager.mRect9Patch != null)) {
					if (isTransactionCode && TouchImageViewPager.mTransactionCodeRect9Patch != null) {
						sourceRect.set(0, 0, TouchImageViewPager.mTransactionCodeRectBitmap.getWidth(), TouchImageViewPager.mTransactionCodeRectBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mTransactionCodeRectBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					} else if (sigRect.isSignatureAdhoc()){
						sourceRect.set(0, 0, TouchImageViewPager.mAdhocRectBitmap.getWidth(), TouchImageViewPager.mAdhocRectBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mAdhocRectBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					}else{
						sourceRect.set(0, 0, TouchImageViewPager.mRectBitmap.getWidth(), TouchImageViewPager.mRectBitmap.getHeight());
						backgroundCanvas.drawBitmap(TouchImageViewPager.mRectBitmap, sourceRect, sigRect.getScreenRect(), textAnnotationSelectedPaint);
					}
				}


			}
		}

		/**
		 * PictureAnnotations
		 */
		int pictureRectSize = pictureRects.size();
		for (int j = 0; j < pictureRectSize; j++){

			PictureRectangle pictureRect = pictureRects.get(j);

			if (pictureRect.getPage() != page + 1 || pictureRect.getDocRefNumber() != docRefNumber) {
				continue;
			}

			if ((!pictureRect.getPictureRect().isEmpty())
					&& (pictureRect.getScreenRect().isEmpty())) {
				r.mapRect(pictureRect.getScreenRect(), pictureRect.getPictureRect());
			}

			// The picture being edited, matched by id against the picture view, is filled and the
			// view is laid over it; pictureAnnotationTouchImageView must not be null in
			// picture-annotation mode.
			if (inputMode == InputMode.PictureAnnotation && pictureRect.mId.equals(pictureAnnotationTouchImageView.getmPictureRectangleID())){
				backgroundCanvas.drawRect(pictureRect.getScreenRect(), pictureAnnotationFillPaint);
				updatePictureAnnotationImageView(pictureAnnotationTouchImageView, pictureRect.getScreenRect());
			}else {

				// Completed pictures get no frame. Others are framed as disabled, required, fixed
				// or zoomable by state and the ad hoc flag; each choice is passed over when its
				// drawable is not loaded.
				if (!pictureRect.mIsCompleted) {

					Rect pictureRectangle = new Rect();
					pictureRect.getScreenRect().round(pictureRectangle);
					if ((TouchImageViewPager.mPictureRectBitmapDisabled != null) && (!pictureRect.mIsEnabled || inputMode != InputMode.None)) {
						TouchImageViewPager.mPictureRectBitmapDisabled.setBounds(pictureRectangle);
						TouchImageViewPager.mPictureRectBitmapDisabled.draw(backgroundCanvas);
					} else if ((TouchImageViewPager.mPictureRectBitmapRequired != null) && (pictureRect.mIsEnabled && pictureRect.mIsRequired && inputMode == InputMode.None)) {
						TouchImageViewPager.mPictureRectBitmapRequired.setBounds(pictureRectangle);
						TouchImageViewPager.mPictureRectBitmapRequired.draw(backgroundCanvas);
					} else if ((TouchImageViewPager.mPictureRectBitmapFix != null) && (inputMode == InputMode.None && !pictureRect.isPictureAdhoc())) {
						TouchImageViewPager.mPictureRectBitmapFix.setBounds(pictureRectangle);
						TouchImageViewPager.mPictureRectBitmapFix.draw(backgroundCanvas);
					} else if ((TouchImageViewPager.mPictureRectBitmapZoomable != null) && (inputMode == InputMode.None && pictureRect.isPictureAdhoc())) {
						TouchImageViewPager.mPictureRectBitmapZoomable.setBounds(pictureRectangle);
						TouchImageViewPager.mPictureRectBitmapZoomable.draw(backgroundCanvas);
					}

				}
			}
		}

		/**
		 * FreeHandAnnotations
		 */
		if (freehandAnnotations != null) {
			for (int i = 0; i < freehandAnnotations.size(); i++) {
				FreehandAnnotation fha = freehandAnnotations.get(i);
				// Colour and width are set before the page test; width scales with the matrix, so
				// thickness 2 at scale 1.5 gives 3.
				freehandPaint.setColor(fha.getColor());
				freehandPaint.setStrokeWidth(fha.getThicknessPixel() * TouchImageView.getScaleFromMatrix(r));
				if (fha.getPageIndex() == page && fha.getDocRefNumber() ==  docRefNumber) {
					Path screenPath = fha.toScreenPathsPixel(r);
					backgroundCanvas.drawPath(screenPath, freehandPaint);

					// The path returned by toScreenPathsPixel is reset after it is drawn.
					screenPath.reset();
				}
			}
		}
		// Screen mode returns null; everything went onto the caller's canvas.
		return null;
	}



	/**
	 * Lays the picture view over a screen rectangle through margins and size, truncating floats to
	 * ints; the view must sit in a RelativeLayout, and a null view or rect changes nothing.
	 */
	public static void updatePictureAnnotationImageView(PictureAnnotationTouchImageView pictureAnnotationTouchImageView, RectF screenPictureRect) {
		if (pictureAnnotationTouchImageView == null || screenPictureRect == null){
			return;
		}
		RelativeLayout.LayoutParams pictureAnnotationLayoutParams = (RelativeLayout.LayoutParams) pictureAnnotationTouchImageView.getLayoutParams();
		pictureAnnotationLayoutParams.leftMargin = (int) screenPictureRect.left;
		pictureAnnotationLayoutParams.topMargin = (int) screenPictureRect.top;
		pictureAnnotationLayoutParams.width = (int) screenPictureRect.width();
		pictureAnnotationLayoutParams.height = (int) screenPictureRect.height();
		pictureAnnotationTouchImageView.setLayoutParams(pictureAnnotationLayoutParams);
	}

	/**
	 * Decodes the page image file, makes it mutable through Bitmaps and binds the canvas to it, so
	 * later draws land in the returned bitmap. A null reference, a null path, a failed decode or
	 * an OutOfMemoryError each give null and leave the canvas unchanged.
	 */
	public static Bitmap prepareBackgroundCanvas(Canvas backgroundCanvas, BitmapReference sourceImageRef) {
		if (sourceImageRef == null) {
			return null;
		}
		if (sourceImageRef.getPath2File() == null) {
			return null;
		}
		Bitmap sourceBitmap;
		try {
			sourceBitmap = BitmapFactory.decodeFile(sourceImageRef.getPath2File(), decodeOptions);
		} catch (OutOfMemoryError outOfMemoryError) {
			outOfMemoryError.printStackTrace();
			return null;
		}
		if (sourceBitmap == null) {
			return null;
		}
		Bitmap image = Bitmaps.convertToMutable(sourceBitmap, decodeOptions.inPreferredConfig);

		backgroundCanvas.setBitmap(image);

		return image;
	}

	/**
	 * When isDemo is set, writes a red demonstration notice diagonally across the middle of the
	 * bitmap through the given canvas; the caller's paint keeps the red colour, fill style and
	 * text size afterwards.
	 */
	public static void generateDemoUsageForSignature(boolean isDemo, Bitmap canvasBitmap, Paint paint, Canvas canvas) {

		if (!isDemo)
			return;

		final String demoText = "For demonstration only!";
		final int viewHeight = canvasBitmap.getHeight();
		final int viewWidth = canvasBitmap.getWidth();
		int textSize = 0;
		int textHeight = 0, textWidth = 0;

		Rect bounds = new Rect();


		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		// Text size starts at a sixth of the shorter side and shrinks one unit at a time until the
		// text fits the width: a 600 x 300 bitmap starts at 50.
		textSize = Math.min(viewHeight, viewWidth) / 6;
		paint.setTextSize(textSize);
		paint.getTextBounds(demoText, 0, demoText.length(), bounds);
		textHeight = bounds.height();
		textWidth = bounds.width();

		while (textWidth > viewWidth) {
			textSize--;
			paint.setTextSize(textSize);
			paint.getTextBounds(demoText, 0, demoText.length(), bounds);
			textHeight = bounds.height();
			textWidth = bounds.width();
		}

		// save and restore keep the -25 degree rotation about the centre from affecting later
		// drawing on this canvas.
		canvas.save();
		canvas.rotate(-25, viewWidth / 2, viewHeight / 2);
		// The text is centred before rotation; an x outside the bitmap falls back to 0 and a y
		// outside it to the bottom edge.
		float x = (viewWidth / 2) - (textWidth / 2);
		if ((x < 0) || (x > viewWidth))
			x = 0;
		float y = (viewHeight / 2) - (textHeight / 2);
		if ((y < 0) || (y > viewHeight))
			y = viewHeight;
		canvas.drawText(demoText, x, y, paint);
		canvas.restore();

	}


	/**
	 * Places and sizes the form editor exactly over a screen rectangle and sets its text size in
	 * pixels so it matches the drawn field; the editor must sit in a RelativeLayout.
	 */
	public static void updateFormFillingEditText(EditText mEditText, RectF screenRect, float pdfTextSize) {

		if (mEditText == null) return;


		RelativeLayout.LayoutParams mEditTextLayoutParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
		mEditTextLayoutParams.leftMargin = (int) screenRect.left;
		mEditTextLayoutParams.topMargin = (int) screenRect.top;
		mEditTextLayoutParams.width = (int) screenRect.width();
		mEditTextLayoutParams.height = (int) screenRect.height();
		mEditText.setLayoutParams(mEditTextLayoutParams);

		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pdfTextSize);
	}

	/**
	 * Places the annotation editor at the rectangle's top-left but lets it size to its content;
	 * text size is set in pixels.
	 */
	public static void updateTextAnnotationEditText(EditText mEditText, RectF screenRect, float pdfTextSize){

		if (mEditText == null) return;

		RelativeLayout.LayoutParams mEditTextLayoutParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
		mEditTextLayoutParams.leftMargin = (int) screenRect.left;
		mEditTextLayoutParams.topMargin = (int) screenRect.top;
		mEditTextLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		mEditTextLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		mEditText.setLayoutParams(mEditTextLayoutParams);

		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pdfTextSize);
	}

	/**
	 * Draws packet coordinates, offset by du and dv, as smoothed strokes. It needs at least one
	 * packet and one colour per packet; a packet with pressure at or below zero ends a stroke. The
	 * paint's colour is restored at the end, but its stroke width is left at the last value set.
	 */
	public static void rePaintSignature(Canvas canvas, Paint paint, Path path, ArrayList<Packet> packets, int[] colors,
			float thickness, float du, float dv)
	{
		paint.setStrokeWidth(thickness);

		path.reset();
		int _col = paint.getColor();
		// Path.isEmpty is true for a path holding only a move, so the first packet still enters
		// the start branch below, which sets old_p and the last point.
		path.moveTo(packets.get(0).getXF() + du, packets.get(0).getYF() + dv);

		float final_X = packets.get(0).getXF() + du;
		float final_Y = packets.get(0).getYF() + dv;
		float old_p = packets.get(0).getPressureF();
		boolean strokeDrawn = false;

		for (int i = 0; i < packets.size(); i++) {
			Packet loc = packets.get(i);

			// A path takes the colour current when it is drawn, so a stroke is coloured by the
			// packet at which it is drawn.
			paint.setColor(colors[i]);

			float p = loc.getPressureF();
			float x = loc.getXF() + du;
			float y = loc.getYF() + dv;

			if (path.isEmpty()) {
				path.moveTo(x, y);

				old_p = p;
				final_Y = y;
				final_X = x;
			}

			if (p > 0){
				if (p == old_p){
					// Equal pressure extends the curve with the previous point as control and the
					// midpoint to the new point as end: from (0,0) to (10,4) the curve ends at
					// (5,2).
					path.quadTo(final_X, final_Y, (x + final_X) / 2, (y + final_Y) / 2);
					final_Y = y;
					final_X = x;
					strokeDrawn = false;
				}
				else
				{
					// A pressure change closes the path at the current point and draws it with a
					// width from the old pressure, then starts a new path there; lineTo to the
					// same point makes it non-empty so the start branch is not taken again.
					strokeDrawn = true;
					paint.setStrokeWidth(old_p/STDMAXPRESSURE*thickness);
					path.quadTo(final_X, final_Y, (x + final_X) / 2, (y + final_Y) / 2);
					path.setLastPoint(x, y);
					canvas.drawPath(path, paint);
					path.reset();
					path.moveTo(x, y);
					path.lineTo(x, y);
					final_Y = y;
					final_X = x;

					old_p = p;


				}
				continue;
			}
			// p <= 0: end of the stroke
			path.setLastPoint(x, y);

			// The end packet's position replaces the last point before drawing; the reset path
			// makes the next packet start a fresh stroke.
			canvas.drawPath(path, paint);
			path.reset();
			strokeDrawn = true;

		}
		// the last segment has not been drawn yet
		if (!strokeDrawn) {
			canvas.drawPath(path, paint);
		}
		paint.setColor(_col);
	}




	/**
	 * Builds a half-scale preview of the signature packets inside srcRect. Returns null when there
	 * is no data or the bitmap cannot be allocated, in which case dialog 2 of the current activity
	 * is shown.
	 */
	public static Bitmap generatePreviewBitmapFromSignature(SignatureDataContainer data, RectF srcRect, int[] colors, boolean changeH)
	{
		if (data == null || data.getSignatureData() == null)
			return null;

		Paint tempPaint = new Paint();
		Canvas tempCanvas = new Canvas();
		final Path _path = new Path();
		tempPaint.setAntiAlias(true);

		tempPaint.setDither(true);
		tempPaint.setFilterBitmap(true);
		tempPaint.setStyle(Style.STROKE);
		tempPaint.setStrokeJoin(Paint.Join.ROUND);
		tempPaint.setStrokeCap(Paint.Cap.ROUND);


		final float fScale = 0.5f;
		_path.incReserve(200);

		String strTemp = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_sigthickness),
				AppContext.mResources.getString(R.string.pref_default_sigthickness));
		// Stroke thickness comes from the stored preference, halved like the coordinates; a value
		// that is not a number makes Float.valueOf throw NumberFormatException.
		float _thickness = Float.valueOf(strTemp) * fScale;
		tempPaint.setStrokeWidth(_thickness);

		Bitmap bitmap = null;

		final RectF src = srcRect;


		// The bitmap is half the source size, rounded with rint: 301 x 120 gives 150 x 60, since
		// 150.5 rounds to the even 150. A size of 0 makes createBitmap throw.
		final int w = (int) Math.rint(src.width() * fScale);
		final int h = (int) Math.rint(src.height() * fScale);
		try {
			Bitmaps.dumpBitmap(bitmap);
			bitmap = Bitmap.createBitmap(w, h, Bitmaps.sBitmapOpts.inPreferredConfig);
			// Erasing to transparent leaves only the strokes visible.
			bitmap.eraseColor(Color.TRANSPARENT);
			tempCanvas.setBitmap(bitmap);
		} catch (OutOfMemoryError outOfMemoryError) {
			AppContext.mCurrentActivity.showDialog(2);
			return null;
		}
		final RectF signatureSrc = new RectF();
		signatureSrc.set(srcRect);

		Packet[] tmpPackets = data.getSignatureData();
		// Coordinates are rewritten on new Packet objects built from the data, not on the elements
		// of the returned array.
		Packet[] tmpPacketData = new Packet[tmpPackets.length];
		for (int i = 0; i < tmpPackets.length; i++) {
			tmpPacketData[i] = new Packet(tmpPackets[i]);
		}

		final int height = (data.getDeviceInfo().SignatureArea.getHeight());
		int i;

		// With changeH the y axis is first flipped against the signature area height, then both
		// axes are moved to srcRect and halved: height 400, y 100 becomes 300, then (300 - 50) x
		// 0.5 = 125 for a top of 50.
		if (changeH) {
			for (i = 0; i < tmpPacketData.length; i++) {
				tmpPacketData[i].setYF(height - tmpPacketData[i].getYF());

				tmpPacketData[i].setXF((tmpPacketData[i].getXF() - srcRect.left) * fScale);
				tmpPacketData[i].setYF((tmpPacketData[i].getYF() - srcRect.top) * fScale);
			}
		} else {
			for (i = 0; i < tmpPacketData.length; i++) {
				tmpPacketData[i].setXF((tmpPacketData[i].getXF() - srcRect.left) * fScale);
				tmpPacketData[i].setYF((tmpPacketData[i].getYF() - srcRect.top) * fScale);
			}
		}
		ArrayList<Packet> dataList = new ArrayList<>(
				Arrays.asList(tmpPacketData));

		// A missing colour array, or one of the wrong length, is replaced by the preference colour
		// for every packet; Color.parseColor throws IllegalArgumentException for a string it
		// cannot parse.
		if (colors == null || colors.length != dataList.size()) {
			colors = new int[dataList.size()];
			final String strColor = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_sigcolor),
					AppContext.mResources.getString(R.string.pref_default_sigcolor));
			final int col = Color.parseColor(strColor);
			for (int j = 0; j < dataList.size(); j++) {
				colors[j] = col;
			}
		}

		// Offsets are zero because the packets were already moved into the bitmap's space; empty
		// signature data fails in rePaintSignature at the first packet.
		Draw.rePaintSignature(tempCanvas, tempPaint, _path, dataList, colors, _thickness, 0, 0);

		tempCanvas.save();
		tempPaint.setStyle(Style.FILL);
		tempCanvas.restore();

		// The caller owns the returned bitmap.
		return bitmap;
	}

}
