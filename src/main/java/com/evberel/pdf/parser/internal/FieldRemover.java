/*
 * Removes the text of located fields from a PDF's pages by rebuilding every page that holds a
 * field. Content elements are copied from an ElementReader to an ElementWriter on a fresh page,
 * with matching text cut out or blanked and the following text shifted left by the removed width.
 * Text, free-text and qualifying widget annotations have matching text replaced by spaces.
 * RemoveFields walks the pages in order, rotating each page, rebuilt or untouched, to the end so
 * the final order matches the original; per-annotation failures go into the caller's list instead
 * of aborting the page.
 */
package com.evberel.pdf.parser.internal;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.protection.strings.CipherState;
import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementReader;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.utilities.types.RectangleD;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldRemover {
	// Key parts for decoding the embedded strings
	private static char KEY_3 = '\u33a7';
	/**
	 * Each key part is a 16-bit value added inside the rounds of decodeString: KEY_2 and KEY_3 in
	 * the update of the second char of a pair, KEY_0 and KEY_1 in the update of the first.
	 */
	private static char KEY_2 = '\u5ad4';
	private static char KEY_0 = '\u2dbd';
	private static char KEY_1 = '\u5049';

	/**
	 * Document whose pages RemoveFields reorders and replaces in place.
	 */
	private PDFDoc doc;

	/**
	 * Keeps the document reference only; no page is touched until RemoveFields runs.
	 */
	public FieldRemover(PDFDoc pdfDoc) {
		this.doc = pdfDoc;
	}

	/**
	 * Removes the text of the given fields from the pages of the document.
	 *
	 * @param fields Fields whose text is removed from the PDF document.
	 */
	public void RemoveFields(FieldInformationCollection fields, ArrayList<Exception> exceptions)
			throws PDFNetException

	{
		// Nothing to do for a null or empty collection, and no writer or reader is created.
		if (fields == null || fields.size() <= 0) return;

		// The page count is read once, before pages are appended and removed, so the loop runs
		// exactly once per original page.
		int numPages = doc.getPageCount();

		ElementWriter eww = null;
		ElementReader reader = null;
		try {
			eww = new ElementWriter();
			reader = new ElementReader();

			// Each pass takes the first page, appends its replacement to the end and removes it
			for (int iPageNum = 1; iPageNum <= numPages; ++iPageNum) {
				// Page 1 is always the next unprocessed original, because each pass appends one
				// page and removes the front one: with three pages, pass 1 turns [1,2,3] into
				// [2,3,1'] and after pass 3 the order is [1',2',3']. iPageNum keeps the original
				// number to match field page numbers.
				Page original = doc.getPage(1);

				if (pageHasFields(iPageNum, fields)) {
					FieldInformationCollection inversedFields =
							new FieldInformationCollection();
					Iterator<FieldInformation> fieldsIterator = fields.iterator();
					while (fieldsIterator.hasNext()) {
						FieldInformation field = fieldsIterator.next();
						if (field.mPageNumber == iPageNum) {
							// The field box is converted with the page's default matrix, and this
							// converted copy is what every later rectangle test on the page uses;
							// the caller's field objects keep their boxes.
							RectangleD inversedRect = Utils.InversePosition(original.getDefaultMatrix(), field.mBoundingBox);

							FieldInformation cloneField =
									new FieldInformation(field.mPageNumber, inversedRect, field.mPatternFound);
							// Parameters are shared by reference with the original field, not
							// copied.
							cloneField.mParameters = field.mParameters;
							inversedFields.add(cloneField);
						}
					}

					// Appends a rebuilt page at the end; the original stays at index 1 until it is
					// removed below.
					replaceSignatureTextOnPage(doc, original, inversedFields, eww, reader, exceptions);
				} else {
					// Pages without fields are moved unchanged to the end to keep the order.
					doc.pagePushBack(original);
				}
				// Removes the processed original at the front, whether it was rebuilt or
				// re-appended.
				doc.pageRemove(doc.getPageIterator(1));

			}
		} finally {
			// The writer and reader are reused for all pages and released here even when a page
			// throws.
			if (eww != null)
				eww.destroy();
			if (reader != null)
				reader.destroy();
		}
	}

	/**
	 * Returns true as soon as one field has the given original page number, scanning the whole
	 * collection only when none does.
	 */
	private boolean pageHasFields(int pageNumber,
								  FieldInformationCollection fields) {
		Iterator<FieldInformation> fieldsIterator = fields.iterator();
		while (fieldsIterator.hasNext()) {
			FieldInformation field = fieldsIterator.next();
			if (field.mPageNumber != pageNumber)
				continue;
			return true;
		}

		return false;
	}

	/**
	 * Collects the fields whose horizontal extent at mid-height lies inside the rectangle.
	 *
	 * @return true if any field was found.
	 * @throws PDFNetException
	 */
	private boolean collectAnnotFields(FieldInformationCollection fields, Rect transformedRect,
									   ArrayList<FieldInformation> foundFields)
			throws PDFNetException {
		Iterator<FieldInformation> fieldsIterator = fields.iterator();
		while (fieldsIterator.hasNext()) {
			FieldInformation field = fieldsIterator.next();
			// Vertical middle of the field box; both horizontal ends are tested at this height,
			// pulled inward by ceil and floor. Example: a field at mX 10.3, width 20, bottom 100,
			// top 110 is found if (11, 105) and (30, 105) both lie in the rectangle.
			double center =
					(field.mBoundingBox.bottom() + field.mBoundingBox.top()) / 2;
			if (transformedRect.contains(Math.ceil(field.mBoundingBox.mX), center))
				if (transformedRect.contains(Math.floor(field.mBoundingBox.mX + field.mBoundingBox.mWidth),
						center))
					foundFields.add(field);
		}
		// The result reflects the whole list, so entries already in foundFields before the call
		// would also give true; callers pass lists that are empty or were left empty by an earlier
		// failed collect.
		if (foundFields.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Collects the fields whose bounding box intersects the rectangle.
	 *
	 * @return true if any field was found.
	 * @throws PDFNetException
	 */
	private boolean collectIntersectingFields(FieldInformationCollection fields,
											  Rect transformedRect, ArrayList<FieldInformation> foundFields)
			throws PDFNetException {
		Iterator<FieldInformation> fieldsIterator = fields.iterator();
		while (fieldsIterator.hasNext()) {
			FieldInformation field = fieldsIterator.next();

			// Field box as x1, y1, x2, y2 from its origin and size; any overlap with the rectangle
			// selects the field.
			Rect r1 = new Rect(field.mBoundingBox.mX, field.mBoundingBox.mY,
					field.mBoundingBox.mX + field.mBoundingBox.mWidth, field.mBoundingBox.mY
					+ field.mBoundingBox.mHeight);
			Rect r2 = new Rect();
			if (r2.intersectRect(r1, transformedRect))
				foundFields.add(field);
		}
		if (foundFields.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Determines if the rectangle is near any Field.
	 *
	 * @throws PDFNetException
	 */
	private boolean isRectNearField(FieldInformationCollection fields,
									Rect transformedRect) throws PDFNetException {
		Iterator<FieldInformation> fieldsIterator = fields.iterator();
		while (fieldsIterator.hasNext()) {
			RectangleD area = fieldsIterator.next().mBoundingBox;

			// Field box widened by 5 units on every side; the rectangle is near only if its
			// lower-left corner rounded up and upper-right corner rounded down both fall inside.
			// Example: a field at (100,200) sized 50x10 accepts a run spanning (96,197) to
			// (154,212).
			Rect extArea = new Rect(area.mX - 5, area.mY - 5, area.mX + area.mWidth + 5,
					area.mY + area.mHeight + 5);
			if (extArea.contains(Math.ceil(transformedRect.getX1()), Math.ceil(transformedRect.getY1())))
				if (extArea.contains(Math.floor(transformedRect.getX2()),
						Math.floor(transformedRect.getY2())))
					return true;
		}

		return false;
	}

	/**
	 * Encodes replacement text like the original run's bytes: data longer than two bytes that
	 * starts with FE FF is written as UTF-16, where Java's encoder puts a big-endian byte order
	 * mark first; anything else becomes ISO-8859-1, one byte per char.
	 */
	private byte[] encodeTextData(byte[] arrOriginalData, String newText) {
		boolean useUTF16 = false;
		if (arrOriginalData.length > 2)
			if ((arrOriginalData[0] & 0xFF) == 0xFE && (arrOriginalData[1] & 0xFF) == 0xFF)
				useUTF16 = true;

		if (useUTF16)
			return newText.getBytes(Charset.forName("UTF-16"));
		else {
			try {
				return newText.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Reached only if ISO-8859-1 is unsupported; falls back to the platform default charset.
		return newText.getBytes();
	}

	/**
	 * Returns the longest ending part of pattern that text begins with, trimming pattern from the
	 * front one char at a time. Example: pattern "SIGN" with text "GNab" tries "IGN", then "GN",
	 * and returns "GN"; with no overlap the loop stops at the empty string.
	 */
	private String longestPrefixOf(String pattern, String text) {
		if (text.startsWith(pattern))
			return pattern;
		else
			while (pattern.length() > 0) {
				pattern = pattern.substring(1);
				if (text.startsWith(pattern))
					return pattern;
			}

		return pattern;
	}

	/**
	 * Mirror of longestPrefixOf: returns the longest starting part of pattern that text ends with,
	 * trimming from the back. Example: pattern "SIGN" with text "abSI" tries "SIG", then "SI", and
	 * returns "SI"; with no overlap it returns the empty string.
	 */
	private String longestSuffixOf(String pattern, String text) {
		if (text.endsWith(pattern))
			return pattern;
		else
			while (pattern.length() > 0) {
				pattern = pattern.substring(0, pattern.length() - 1);
				if (text.endsWith(pattern))
					return pattern;
			}

		return pattern;
	}

	/**
	 * Adds the previous advancement when the text stays on the same line.
	 *
	 * @return the line position and the resulting offset.
	 */
	private double[] advanceOffset(double preRectY1, double currentOffset,
								   double newOffset, double advancement) {
		// Two removals count as on one line when the stored value and the first argument differ by
		// under 0.1; the amounts then add up. Callers pass y1, removed width, stored line value
		// and running total, so y1 700, width 30, stored 700.05 and total 20 give {700.05, 50},
		// while stored 680 gives {700, 30}.
		if (Math.abs(newOffset - preRectY1) < 0.1) {
			currentOffset += advancement;
			preRectY1 = newOffset;
		}

		return new double[]{preRectY1, currentOffset};
	}

	/**
	 * Removes the field texts from a PDF Page.
	 *
	 * @param doc       PDFDoc for which to edit the Page.
	 * @param original      The InputPage which will be transformed to a new Page with the field texts removed.
	 * @param fields The fields located on this page.
	 * @param exceptions Receives the errors of annotations that could not be edited.
	 * @throws PDFNetException
	 */
	private void replaceSignatureTextOnPage(PDFDoc doc, Page original,
											FieldInformationCollection fields, ElementWriter writer, ElementReader reader,
											ArrayList<Exception> exceptions)
			throws PDFNetException {
		// Read every element on the page one-by-one and write it out to the
		// new page.
		reader.begin(original);

		// A new blank page receives the rewritten content; its rotation stays zero while writing,
		// and the original's rotation, crop box and media box are copied only after writing ends.
		Page tmpPageAnnot = doc.pageCreate();
		tmpPageAnnot.setRotation(0);
		doc.pagePushBack(tmpPageAnnot);

		writer.begin(tmpPageAnnot); // Begin writing to this page

		// Content is rewritten before annotations are handled, and the reader and writer stay open
		// until both are done.
		rewriteElements(reader, writer, fields);

		// Annotations are read from the original page, and each is appended to the new page at the
		// end of its pass, edited or not.
		final int numOfAnnots = original.getNumAnnots();
		for (int i = 0; i < numOfAnnots; i++) {
			Annot annot = original.getAnnot(i);
			try {
				final int annotType = annot.getType();

				// Only text, free text and matching widget annotations are edited; the others are copied over unchanged.
				boolean editable;
				if (annotType == Annot.e_Text || annotType == Annot.e_FreeText) {
					editable = true;
				} else if (annotType == Annot.e_Widget) {
					// A widget is checked for an entry whose key name decodeString produces at run
					// time. If that entry is present, the widget is edited only when the entry's
					// value is the name Tx; if it is absent, the widget is editable.
					Obj annotObj = annot.getSDFObj();
					Object[] decodedKey = new Object[1];
					decodeString("\u489b\ud1f2", 2 - (ViewConfiguration.getKeyRepeatDelay() >> 16), decodedKey);
					if (annotObj.find(((String) decodedKey[0]).intern()).hasNext()) {
						Obj widgetObj = annot.getSDFObj();
						Object[] decodedKey1 = new Object[1];
						decodeString("\u489b\ud1f2", Color.rgb(0, 0, 0) + 16777218, decodedKey1);
						String name = widgetObj.get(((String) decodedKey1[0]).intern()).value().getName();
						editable = name != null && name.equals("Tx");
					} else {
						editable = true;
					}
				} else {
					editable = false;
				}

				if (editable) {
					// Skip annotations that are not in the bounding box of a signature string.
					Rect annotRect = annot.getRect();
					ArrayList<FieldInformation> annotFields = new ArrayList<FieldInformation>();

					// An annotation qualifies only if at least one field's horizontal extent, at
					// its mid-height, lies within the annotation rectangle.
					if (collectAnnotFields(fields, annotRect, annotFields)) {
						String annotText = Utils.GetAnnotText(annot, annotType);
						for (FieldInformation field : annotFields) {
							// Each found pattern is replaced by the same number of spaces, so the
							// annotation text keeps its length.
							char[] newText = new char[field.mPatternFound.length()];
							Arrays.fill(newText, ' ');
							annotText = annotText.replace(field.mPatternFound, new String(newText));
						}

						// Text and widget annotations are edited through a Field over their
						// dictionary, free text through its contents; each has its appearance
						// redrawn so the change shows.
						if (annotType == Annot.e_Text || annotType == Annot.e_Widget) {
							Field widgetField = new Field(annot.getSDFObj());

							widgetField.setValue(annotText);
							widgetField.refreshAppearance();
						} else if (annotType == Annot.e_FreeText) {
							FreeText freeText = new FreeText(annot);
							freeText.setContents(annotText);
							freeText.refreshAppearance();
						}
					}
				}
			} catch (Exception e) {
				// The list may be null, in which case the failure is dropped; either way the
				// annotation is still appended below, possibly unedited.
				if (exceptions != null)
					exceptions
							.add(new ApplicationException(
									"Unable to replace sigString in the annotation "
											+ i
											+ " of "
											+ numOfAnnots
											+ ". Adding unedited annotation.",
									e));
			}

			tmpPageAnnot.annotPushBack(annot);
		}
		// The writer and reader end together; the reader was begun on the original page at the
		// start of this method.
		writer.end();
		reader.end();

		tmpPageAnnot.setRotation(original.getRotation());
		tmpPageAnnot.setCropBox(original.getCropBox());
		tmpPageAnnot.setMediaBox(original.getMediaBox());

	}

	/**
	 * Copies the elements of the reader to the writer, removing the field texts from the text
	 * elements and shifting the following text accordingly.
	 *
	 * @throws PDFNetException
	 */
	private void rewriteElements(ElementReader reader, ElementWriter writer,
								 FieldInformationCollection fields) throws PDFNetException {
		// Offsets carried across one content stream: advance is removed width applied to the
		// current text element, with lastAdvancement as its line value; lastAdvancementY is width
		// removed at a run's end, applied from the next text element, with prevEndX as its line
		// value; prevEndY sums the shifts already applied.
		double prevEndX = 0;
		double prevEndY = 0;
		double advance = 0;
		double lastAdvancement = 0;
		double lastAdvancementY = 0;
		// Set by a new-line element so that the next text element's shift subtracts what was
		// already applied.
		boolean useRelPos = false;

		Element element;
		while ((element = reader.next()) != null) {
			// Loop over all PDFElements on the page
			// Transform text types seperately and any other graphical element on
			// the page
			Map<Element, Double> addedText = new HashMap<Element, Double>();
			// addedText holds text runs split off this element, each with the width to shift it
			// by, and is fresh for every element; mtx saves the element's transform so it can be
			// put back after writing.
			Matrix2D mtx = element.getGState().getTransform();

			// A line break clears the immediate offset for the new line.
			if (element.getType() == Element.e_text_new_line) {
				useRelPos = true;
				advance = 0;
			} else if (element.getType() == Element.e_form) {
				// A form XObject is written as a group whose transform is the element's transform
				// concatenated with the form's Matrix entries.
				ElementBuilder ef = new ElementBuilder();
				Element begin = ef.createGroupBegin();
				Matrix2D xobjmtx = element.getGState().getTransform();
				Obj matrix = element.getXObject().findObj("Matrix");
				if (matrix != null) {
					xobjmtx.concat(matrix.getAt(0).getNumber(), matrix
							.getAt(1).getNumber(), matrix.getAt(2).getNumber(),
							matrix.getAt(3).getNumber(), matrix.getAt(4)
									.getNumber(), matrix.getAt(5).getNumber());
				}
				begin.getGState().setTransform(xobjmtx);
				writer.writeElement(begin);

				// The form's BBox is written as a rectangle element inside the group.
				Obj bbox = element.getXObject().findObj("BBox");
				if (bbox != null) {
					Rect bboxRect = new Rect(bbox);
					writer.writeElement(ef.createRect(bboxRect.getX1(),
							bboxRect.getY1(), bboxRect.getWidth(), bboxRect.getHeight()));
				}

				// recursively process the form
				reader.formBegin();
				// Form content is rewritten recursively with fresh offsets; reader.end after the
				// group end leaves the form, and continue skips the text shifting below.
				rewriteElements(reader, writer, fields);
				writer.writeElement(ef.createGroupEnd());
				reader.end();

				continue;
			} else if (element.getType() == Element.e_text) {
				Rect elementRect = new Rect();
				// A null box leaves the element's text unchanged; it still passes through the
				// shifting below.
				Rect transformedRect = element.getBBox();

				String textString = element.getTextString();

				ArrayList<FieldInformation> foundFields = new ArrayList<FieldInformation>();
				if (transformedRect != null) {
					double advancement = transformedRect.getWidth();

					// Runs lying wholly within 5 units of one field box are emptied in the else
					// branch; all other runs are matched against the fields in detail.
					if (!isRectNearField(fields, transformedRect)) {
						if (collectAnnotFields(fields, transformedRect,
								foundFields)) {
							// A single found field whose pattern equals the whole run: the run is
							// emptied and its width joins the deferred offset, so the next text
							// element moves left.
							if (foundFields.size() == 1
									&& textString.equals(foundFields.get(0).mPatternFound)) {
								double[] resOffset = advanceOffset(
										transformedRect.getY1(), advancement,
										prevEndX, lastAdvancementY);
								prevEndX = resOffset[0];
								lastAdvancementY = resOffset[1];
								element.setTextData(new byte[0]);
							} else {
								String concatenatedText = textString;
								Iterator<FieldInformation> fieldsIterator = foundFields
										.iterator();
								while (fieldsIterator.hasNext()) {
									FieldInformation field = fieldsIterator
											.next();

									// The field's own box width, not the run's width, is the
									// amount removed for this field.
									advancement = field.mBoundingBox.mWidth;

									// Pattern at the start of the remaining text: it is cut off,
									// and the rest of this run shifts left at once.
									if (concatenatedText.startsWith(field.mPatternFound)) {
										concatenatedText = concatenatedText
												.substring(field.mPatternFound
														.length());

										double[] resOffset = advanceOffset(
												transformedRect.getY1(),
												advancement, lastAdvancement, advance);
										lastAdvancement = resOffset[0];
										advance = resOffset[1];
									} else {
										// Otherwise the ending of the pattern that opens the text,
										// for a pattern split across runs, is replaced by spaces,
										// keeping the run's length and position.
										String commonBeginning = longestPrefixOf(
												field.mPatternFound, concatenatedText);
										if (!TextUtils.isEmpty(commonBeginning)) {
											char[] arr = new char[commonBeginning
													.length()];
											Arrays.fill(arr, ' ');
											concatenatedText = concatenatedText
													.replace(commonBeginning,
															new String(arr));
										}
									}

									// Pattern at the end: its width is deferred to the next
									// element; replace removes every occurrence of the matched
									// substring, not only the last one.
									if (concatenatedText
											.endsWith(field.mPatternFound)) {
										int lastPos = concatenatedText
												.length()
												- field.mPatternFound.length();
										concatenatedText = concatenatedText
												.replace(concatenatedText
																.substring(lastPos,
																		lastPos
																				+ field.mPatternFound
																				.length()),
														"");
										double[] resOffset = advanceOffset(
												transformedRect.getY1(),
												advancement, prevEndX,
												lastAdvancementY);
										prevEndX = resOffset[0];
										lastAdvancementY = resOffset[1];
									} else {
										// Otherwise the start of the pattern that closes the text
										// is replaced by spaces.
										String commonEnding = longestSuffixOf(
												field.mPatternFound,
												concatenatedText);
										if (!TextUtils.isEmpty(commonEnding)) {
											char[] arr = new char[commonEnding
													.length()];
											Arrays.fill(arr, ' ');
											concatenatedText = concatenatedText
													.replace(commonEnding,
															new String(arr));
										}
									}

									// If the pattern is still inside, the element keeps the part
									// before its first occurrence, and each later piece becomes a
									// new run in the same font and size, shifted by the field's
									// width. Example: with pattern "XX", "aXXbXXc" keeps "a" and
									// adds runs "b" and "c".
									if (concatenatedText
											.contains(field.mPatternFound)) {
										// Split the remaining text into new text runs around the pattern
										int leftIndex = concatenatedText
												.indexOf(
														field.mPatternFound,
														0);

										String leftText = concatenatedText
												.substring(leftIndex
														+ field.mPatternFound
														.length());
										concatenatedText = concatenatedText
												.substring(0, leftIndex);

										while (leftText.length() > 0) {
											int currentIndex = leftText
													.indexOf(
															field.mPatternFound,
															0);
											String currentText = leftText;
											// An index of 0 or -1 ends the split, with the whole
											// remainder as one run.
											if (currentIndex > 0) {
												currentText = leftText
														.substring(
																0,
																currentIndex);
												leftText = leftText
														.substring(currentIndex
																+ field.mPatternFound
																.length());
											} else
												leftText = "";

											ElementBuilder eb = new ElementBuilder();
											eb.createTextBegin(element
															.getGState()
															.getFont(),
													element.getGState()
															.getFontSize());
											Element newElement = eb
													.createTextRun(
															currentText);
											addedText.put(newElement,
													field.mBoundingBox.mWidth);

										}
										// Skips re-splitting the added runs for this field, since
										// they were just cut around its pattern.
										continue;
									}

									// Runs added for earlier fields are split by this field's
									// pattern too; new pieces are gathered separately, because
									// adding to addedText while iterating its keys would throw
									// ConcurrentModificationException.
									Map<Element, Double> addedChanges = new HashMap<Element, Double>();
									for (Element addedElement : addedText
											.keySet()) {
										String addedElementText = addedElement
												.getTextString();

										if (addedElementText
												.contains(field.mPatternFound)) {
											int leftIndex = addedElementText
													.indexOf(
															field.mPatternFound,
															0);
											String leftText = addedElementText
													.substring(leftIndex
															+ field.mPatternFound
															.length());

											String currentTextString = addedElementText
													.substring(0, leftIndex);

											while (leftText.length() > 0) {
												int currentIndex = leftText
														.indexOf(
																field.mPatternFound,
																0);
												String currentText = leftText;
												if (currentIndex > 0) {
													currentText = leftText
															.substring(
																	0,
																	currentIndex);
													leftText = leftText
															.substring(currentIndex
																	+ field.mPatternFound
																	.length());
												} else
													leftText = "";

												ElementBuilder eb = new ElementBuilder();
												eb.createTextBegin(
														element.getGState()
																.getFont(),
														element.getGState()
																.getFontSize());
												Element newElement = eb
														.createTextRun(
																currentText);
												addedChanges.put(newElement,
														field.mBoundingBox.mWidth);

											}
											// The split run keeps the text before the first
											// occurrence, encoded with the same charset rule as
											// the original element.
											addedElement
													.setTextData(encodeTextData(
															element
																	.getTextData(),
															currentTextString));
										}
									}
									Iterator<Element> addedChangesIterator = addedChanges
											.keySet().iterator();
									while (addedChangesIterator.hasNext()) {
										Element newElement = addedChangesIterator
												.next();
										addedText.put(newElement,
												addedChanges.get(newElement));
									}
								}
								// The element's bytes are replaced by whatever is left after all
								// found fields.
								element.setTextData(encodeTextData(
										element.getTextData(),
										concatenatedText));

							}
						} else if (collectIntersectingFields(fields,
								transformedRect, foundFields)) {
							// Fields that merely overlap the run: only the part of the pattern
							// lying in this run is removed.
							String concatenatedText = textString;

							Iterator<FieldInformation> fieldsIterator = foundFields
									.iterator();
							while (fieldsIterator.hasNext()) {
								FieldInformation field = fieldsIterator.next();
								Rect pdfFieldRect = new Rect(
										field.mBoundingBox.mX,
										field.mBoundingBox.mY,
										field.mBoundingBox.mX
												+ field.mBoundingBox.mWidth,
										field.mBoundingBox.mY
												+ field.mBoundingBox.mHeight);
								Rect rectIntersection = new Rect();
								rectIntersection.intersectRect(transformedRect,
										pdfFieldRect);

								// The width of the overlap is the amount the text is shifted.
								double width = rectIntersection.getWidth();

								String commonText = "";

								// An overlap starting at the run's left edge means the field began
								// in an earlier run, so the pattern ending that opens this run is
								// removed and the text shifts at once.
								if (Math.abs(rectIntersection.getX1()
										- transformedRect.getX1()) < 0.1) {
									commonText = longestPrefixOf(
											field.mPatternFound, textString);
									if (!TextUtils.isEmpty(commonText)) {
										double[] resOffset = advanceOffset(
												transformedRect.getY1(), width,
												lastAdvancement, advance);
										lastAdvancement = resOffset[0];
										advance = resOffset[1];
									}
								} else if (Math.abs(rectIntersection.getX1()
										- pdfFieldRect.getX1()) < 0.1) {
									// An overlap starting at the field's left edge means the
									// pattern begins inside this run, so its opening part at the
									// run's end is removed and the shift is deferred to the next
									// element.
									commonText = longestSuffixOf(
											field.mPatternFound, textString);
									if (!TextUtils.isEmpty(commonText)) {
										double[] resOffset = advanceOffset(
												transformedRect.getY1(), width,
												prevEndX, lastAdvancementY);
										prevEndX = resOffset[0];
										lastAdvancementY = resOffset[1];
									}
								}

								if (!TextUtils.isEmpty(commonText)) {
									concatenatedText = concatenatedText
											.replace(commonText, "");
								}

							}
							// The text is rewritten only when something was removed and something
							// remains; a run that would become empty keeps its text.
							if (!textString.equals(concatenatedText)
									&& !TextUtils.isEmpty(concatenatedText)) {
								element.setTextData(encodeTextData(
										element.getTextData(),
										concatenatedText));
							}

						}
					} else {
						// A run near a field is emptied entirely, and its width is applied as an
						// immediate offset.
						element.setTextData(new byte[0]);

						double[] resOffset = advanceOffset(
								transformedRect.getY1(), advancement,
								lastAdvancement, advance);
						lastAdvancement = resOffset[0];
						advance = resOffset[1];
					}
				}
			}

			// Only text, text-begin and text-end elements go through the shifting below;
			// everything else, new-line elements included, is written as read.
			if (element.getType() != Element.e_text
					&& element.getType() != Element.e_text_begin
					&& element.getType() != Element.e_text_end) {
				writer.writeElement(element);
				continue;
			}

			// Shift the text element and the added text runs by the removed width
			Matrix2D shiftedMtx = new Matrix2D(mtx.getA(), mtx.getB(), mtx.getC(), mtx.getD(),
					mtx.getH(), mtx.getV());
			// After a line break, or when the position adjustment is under 0.1, the shift already
			// applied (prevEndY) is subtracted; e.g. advance 30 after 20 already applied
			// translates by 10.
			if (useRelPos || Math.abs(element.getPosAdjustment()) < 0.1) {
				advance -= prevEndY;
			}
			// A copy of the saved transform is moved horizontally by advance.
			shiftedMtx.translate(advance, 0);
			element.getGState().setTransform(shiftedMtx);
			prevEndY += advance;
			// Each added run starts from the element's saved transform shifted by its field's
			// width, and that width joins the running total.
			for (Element addedElement : addedText.keySet()) {
				Matrix2D addedMtx = new Matrix2D(mtx.getA(), mtx.getB(), mtx.getC(), mtx.getD(),
						mtx.getH(), mtx.getV());
				double addedWidth = addedText.get(addedElement);
				addedMtx.translate(addedWidth, 0);
				addedElement.getGState().setTransform(addedMtx);
				prevEndY += addedWidth;
			}

			// Width deferred from a removal at this run's end becomes the immediate offset of the
			// next text element, with its line value carried over; otherwise the offset is
			// cleared.
			if (lastAdvancementY > 0) {
				lastAdvancement = prevEndX;
				advance = lastAdvancementY;
				lastAdvancementY = 0;
			} else {
				advance = 0;
			}

			// The element is written first, then its added runs, and afterwards each transform is
			// set back to the saved one, so the shift stays in the written output.
			writer.writeElement(element);
			for (Element addedElement : addedText.keySet()) {
				writer.writeElement(addedElement);
				addedElement.getGState().setTransform(mtx);
			}
			element.getGState().setTransform(mtx);
			useRelPos = false;
		}
	}

	/**
	 * Decodes encoded two chars at a time with 16 rounds per pair using the four key parts, and
	 * stores the first length chars of the output in result[0]. The static CipherState.index is
	 * the position cursor, so the whole loop holds CipherState.LOCK; pairs mean the input length
	 * must be even, and char arithmetic wraps at 16 bits.
	 */
	private static void decodeString(String encoded, int length, Object[] result) {
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		String decoded;
		synchronized (CipherState.LOCK) {
			char[] output = new char[chars.length];
			CipherState.index = 0;
			char[] block = new char[2];
			while (true) {
				int index = CipherState.index;
				if (index >= chars.length) {
					break;
				}
				block[0] = chars[index];
				index++;
				block[1] = chars[index];
				int sum = 58224;
				// sum starts at 58224 and drops by 40503 each round; each round updates the second
				// char from the first, then the first from the updated second.
				for (int round = 0; round < 16; round++) {
					block[1] -= block[0] + sum ^ (block[0] << 4) + KEY_2 ^ (block[0] >>> 5) + KEY_3;
					block[0] -= block[1] + sum ^ (block[1] << 4) + KEY_0 ^ (block[1] >>> 5) + KEY_1;
					sum -= 40503;
				}
				int current = CipherState.index;
				output[current] = block[0];
				output[current + 1] = block[1];
				CipherState.index = current + 2;
			}
			decoded = new String(output, 0, length);
		}
		result[0] = decoded;
	}

}
