package com.evberel.pdf.forms;

import android.graphics.PointF;
import android.text.TextUtils;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.Obj;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.utilities.types.SizeF;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.message.BasicNameValuePair;

/**
 * Provides functionalities to parse AcroForms in PDFDocuments
 */
public class PdfFormsParser
{
	private static final String OPT_KEY = "Opt";
	private static final String PARENT_KEY = "Parent";
	private static final String NORMAL_APPEARANCE_KEY = "N";
	/**
	 * Joins a radio group name and a widget index in PdfFormRadioButton.mId; PdfFormsFiller splits
	 * ids on the same string.
	 */
	public static final String Separator = "#EvberelIndexSeparator#";
	private static final String OFF_STATE = "Off";
	private static final String APPEARANCE_KEY = "AP";
	
	/**
	 * Parse and return the forms of a PdfDocument
	 * 
	 * @param doc The documnet to parse
	 * 
	 * @return The list of forms found in the PdfDocument
	 * 
	 * @throws PDFNetException
	 * @throws ApplicationException
	 */
	public static ArrayList<PdfForm> ParsePdfDocument(PDFDoc doc) throws ApplicationException, PDFNetException 
	{
		Hashtable<String, Integer> radioGroups = new Hashtable<String, Integer>();
		
		ArrayList<PdfForm> result = new ArrayList<PdfForm>();
		
		// iterate all pages
		PageIterator itrPages = doc.getPageIterator();
		while (itrPages.hasNext())
		{
			// get the information of the current page
			Page page = itrPages.next();
			
			double pdfWidth = page.getPageWidth();
			double pdfHeight = page.getPageHeight();
			
			// iterate all annotations on this page
			int annotationCount = page.getNumAnnots();
			for (int i = 0; i < annotationCount; i++)
			{
				PdfForm form = null;
				
				// get the current annotation and check for validity
				Annot annotation = page.getAnnot(i);
				if (annotation.isValid() == false)
				{
					continue;
				}

				// filter the annotation type -> only find the form fields
				int annotationType = annotation.getType();
				if (annotationType != Annot.e_Widget)
				{
					continue;
				}
				
				// get the underlying field
				Field field = new Field(annotation.getSDFObj()); 
				
				// get the form field type
				int formFieldType = field.getType();

				// get information about the annotation placement
				Rect rectAnnotation = annotation.getRect();
				// Ensures x1 <= x2 and y1 <= y2 before the rotation mapping below.
				rectAnnotation.normalize();
				
				// get the page rotation
				int pageRotation = page.getRotation();
				// Maps the widget rect into the rotated page's coordinate space. For 90 degrees,
				// on a page of height 800, the rect (10,20)-(30,50) becomes (20,770)-(50,790).
				switch (pageRotation)
				{
					// default - no rotation
					case 0:
						break;
						
					// 90 degrees rotation
					case 1:
					{
						rectAnnotation = new Rect(
								Math.min(rectAnnotation.getY1(), rectAnnotation.getY2()), 
								pdfHeight - Math.max(rectAnnotation.getX1(), rectAnnotation.getX2()),
								Math.max(rectAnnotation.getY1(), rectAnnotation.getY2()), 
								pdfHeight - Math.min(rectAnnotation.getX1(), rectAnnotation.getX2()));
						break;
					}
					// 180 degrees rotation
					case 2:
					{
						rectAnnotation = new Rect(
								pdfWidth - Math.max(rectAnnotation.getX1(), rectAnnotation.getX2()),
								pdfHeight - Math.max(rectAnnotation.getY1(), rectAnnotation.getY2()),
								pdfWidth - Math.min(rectAnnotation.getX1(), rectAnnotation.getX2()),
								pdfHeight - Math.min(rectAnnotation.getY1(), rectAnnotation.getY2()));
						break;
					}
					// 270 degrees rotation
					case 3:
					{
						rectAnnotation = new Rect(
								pdfWidth - Math.max(rectAnnotation.getY1(), rectAnnotation.getY2()),
								Math.min(rectAnnotation.getX1(), rectAnnotation.getX2()),
								pdfWidth - Math.min(rectAnnotation.getY1(), rectAnnotation.getY2()),
								Math.max(rectAnnotation.getX1(), rectAnnotation.getX2()));
						break;
					}
					// Any other rotation value aborts parsing of the whole document.
					default:
					{
						throw new ApplicationException("Unsupported page rotation " + String.valueOf(pageRotation));
					}
				}

				switch (formFieldType)
				{
					case Field.e_radio:
					{
						String id = field.getName();
						
						// increase the index for this radio button group
						if (! radioGroups.containsKey(id))
						{
							radioGroups.put(field.getName(), 0);
						}
						else
						{
							int index = radioGroups.get(id);
							radioGroups.put(id, index + 1);
						}
						
						// Picks the first normal-appearance state name that is not "Off", which is
						// the name of the button's on state. If every state is "Off", key ends as
						// "Off". Without an /AP entry, key stays null.
						Obj appearance = field.findInheritedAttribute(APPEARANCE_KEY);
						String key = null;
						if (appearance != null)
						{
							DictIterator normalAppearance = appearance.find(NORMAL_APPEARANCE_KEY);
							if (normalAppearance != null && normalAppearance.hasNext() && normalAppearance.value().isDict()) 
							{ 
							     DictIterator stateIterator = normalAppearance.value().getDictIterator();
							     while (stateIterator.hasNext()) 
							     { 
							    	 key = stateIterator.key().getName();
							    	 if (!OFF_STATE.equals(key))
							    	 {
							    		 break;
							    	 }
								     stateIterator.next(); 
							     } 
							}
						}
						
						try
						{
							// A numeric state name is treated as an index into the parent's /Opt
							// array and replaced by that entry's text. A null or non-numeric key
							// throws here and is only logged, so the state name itself is kept.
							Integer idx = Integer.parseInt(key);
							
							Obj opts = field.findInheritedAttribute(PARENT_KEY);
							if (opts != null)
							{
								DictIterator fieldDict = opts.find(OPT_KEY);
								if (fieldDict != null && fieldDict.hasNext() && fieldDict.value().isArray())
								{
									// Guards against state indexes beyond the end of the /Opt
									// array.
									if (fieldDict.value().size() > idx)
									{
										Obj optsObj = fieldDict.value().getAt(idx);
										key = optsObj.getAsPDFText();
									}
								}
							}
						}
						catch (NumberFormatException e)
						{
							SIGNificantLog.d("ParsePdfDocument - " + e.getMessage());
						}

						PdfFormRadioButton tmpForm = new PdfFormRadioButton();
						tmpForm.mId = field.getName();
						tmpForm.mIsChecked = field.getValueAsBool();
						tmpForm.mIsSelectInUnison = field.getFlag(Field.e_radios_in_unison);
						tmpForm.mIsToggleToOff = field.getFlag(Field.e_no_toggle_to_off);
						tmpForm.mValue = key;
						tmpForm.mGroupName = field.getName();
						form = tmpForm;
						break;
					}
					case Field.e_check:
					{
						PdfFormCheckBox tmpForm = new PdfFormCheckBox();
						tmpForm.mIsChecked = field.getValueAsBool();
						tmpForm.mValue = field.getValueAsString();
						form = tmpForm;
						break;
					}
					case Field.e_text:
					{
						PdfFormTextField tmpForm = new PdfFormTextField();
						tmpForm.mDefaultValue = field.getDefaultValueAsString();
						tmpForm.mValue = field.getValueAsString();
						tmpForm.mMaxLength = field.getMaxLen();
						tmpForm.mIsMultiline = field.getFlag(Field.e_multiline);
						tmpForm.mIsPassword = field.getFlag(Field.e_password);
						tmpForm.mIsFileSelect = field.getFlag(Field.e_file_select);
						form = tmpForm;
						break;
					}
					case Field.e_choice:
					{
						// The same list is shared by whichever form is created, so the loop below
						// fills it for both combo and list boxes.
						ArrayList<PdfFormListBoxEntry> items = new ArrayList<PdfFormListBoxEntry>();

						// create a combo box or a list box form
						if (field.getFlag(Field.e_combo))
						{
							PdfFormComboBox tmpForm = new PdfFormComboBox();
							tmpForm.mIsEditable = field.getFlag(Field.e_edit);
							tmpForm.mItems = items;

							// get current value as string
							String currentValue = field.getValueAsString();
							tmpForm.mValue = currentValue;

							form = tmpForm;
						}
						else
						{
							PdfFormListBox tmpForm = new PdfFormListBox();
							tmpForm.mIsMultiselect = field.getFlag(Field.e_multiselect);
							tmpForm.mItems = items;
							form = tmpForm;
						}
						
						// get current value as string
						String currentValue = field.getValueAsString();

						// go for the Opt array that containes all possible values of the combobox
						Obj modesObj = field.findInheritedAttribute(OPT_KEY);
						if ((modesObj != null) && (modesObj.isArray()))
						{
							// iterate all child objects
							int modesCount = (int)modesObj.size();
							for (int i2 = 0; i2 < modesCount; i2++)
							{
								Obj modeObj = modesObj.getAt(i2);
								String caption = "";
								String value = "";
								// Entries that are neither arrays nor strings are skipped. Arrays
								// with other than one or two elements are kept with empty caption
								// and value.
								if (modeObj.isArray())
								{
									if (modeObj.size() == 2)
									{
										// caption value pair
										caption = modeObj.getAt(0).getAsPDFText();
										value = modeObj.getAt(1).getAsPDFText();
									}
									else if (modeObj.size() == 1)
									{
										// only a value given
										caption = modeObj.getAt(0).getAsPDFText();
										value = caption;
									}
								}
								else if (modeObj.isString())
								{
									// only a value given
									caption = modeObj.getAsPDFText();
									value = caption;
								}
								else
								{
									// item could nit be read
									continue;
								}

								PdfFormListBoxEntry item = new PdfFormListBoxEntry();
								item.mListBoxEntry = new BasicNameValuePair(caption, value);

								// check if it is the current value
								if (field.getFlag(Field.e_combo))
								{
									// to check if the entry is selected we compare the current value of the field with the option value
									item.mIsSelected = currentValue.equals(value);
								
									items.add(item);
								}
								else
								{
									// to check if the entry is selected we search if it is one of the current values (list box with selected multiselect can have more than one value selected)
									item.mIsSelected = isCurrentValue(field, currentValue, value);

									items.add(item);
								}
							}
						}
						break;
					}
				}
				
				if (form != null)
				{
					// Radio buttons already carry their group name as id; the index is appended
					// only after all pages are parsed.
					if (TextUtils.isEmpty(form.mId))
					{
						form.mId = field.getName();
					}
					// The position is the lower-left corner of the rect in rotated page
					// coordinates.
					form.mPosition = new PointF((float)Math.min(rectAnnotation.getX1(), rectAnnotation.getX2()), 
													(float)Math.min(rectAnnotation.getY1(), rectAnnotation.getY2()));
					form.mSize = new SizeF((float)rectAnnotation.getWidth(), (float)rectAnnotation.getHeight());
					form.mPageNumber = page.getIndex();
					form.mIsRequired = field.getFlag(Field.e_required);
					form.mIsReadonly = field.getFlag(Field.e_read_only);
					
					// add the form to the list
					result.add(form);
				}
			}
		}

		// Generate IDs for groupedRadioButtons
		indexRadioButtonGroups(doc, result);
		
		return result;
	}
	
	/**
	 * Append the index inside its group to the id of every radio button found in the document
	 * 
	 * @param doc The document to search for the indexes
	 * @param forms The parsed forms that contain the radio button information
	 * 
	 * @throws PDFNetException
	 */
	private static void indexRadioButtonGroups(PDFDoc doc, ArrayList<PdfForm> forms) throws PDFNetException
	{
		Hashtable<String, ArrayList<PdfFormRadioButton>> radioGroups = new Hashtable<String, ArrayList<PdfFormRadioButton>>();
		for (PdfForm form : forms)
		{
			if (form instanceof PdfFormRadioButton)
			{
				// Buttons are grouped by their current id, which at this point is still the plain
				// field name.
				if (radioGroups.containsKey(form.mId))
				{
					radioGroups.get(form.mId).add((PdfFormRadioButton)form);
				}
				else
				{
					ArrayList<PdfFormRadioButton> newGroup = new ArrayList<PdfFormRadioButton>();
					newGroup.add((PdfFormRadioButton)form);
					radioGroups.put(form.mId, newGroup);
				}
			}
		}

		for (String name : radioGroups.keySet())
		{
			ArrayList<PdfFormRadioButton> radioButtonGroup = radioGroups.get(name);

			// get the list of fields to iterate
			FieldIterator itr = doc.getFieldIterator(name);
			
			ArrayList<Rect> radioButtonRects = new ArrayList<Rect>();
			while (itr.hasNext())
			{
				Field field = itr.next();
				if (name.equals(field.getName()))
				{
					// Widget rects are collected in the same iterator order PdfFormsFiller
					// counts in.
					Annot annot = new Annot(field.getSDFObj());
					Rect r2 = annot.getRect();
					
					radioButtonRects.add(r2);
				}
			}
			
			for (PdfFormRadioButton button : radioButtonGroup)
			{
				// Matching uses exact float equality of the corner points, mapped into the
				// button's rotated page space. A button whose parsed position equals no widget
				// corner keeps the bare group name as its id.
				// Widgets sharing a corner all get the first matching index.
				Page buttonPage = doc.getPage(button.mPageNumber);
				ArrayList<PointF> radioButtonLocations = new ArrayList<PointF>();
				for (Rect widgetRect : radioButtonRects)
				{
					radioButtonLocations.add(getRotatedPosition(widgetRect, buttonPage));
				}
				if (radioButtonLocations.contains(button.mPosition))
				{
					// For example, group "Choice" at index 2 becomes
					// "Choice#EvberelIndexSeparator#2".
					button.mId += Separator + radioButtonLocations.indexOf(button.mPosition);
				}
			}
		}
	}

	private static PointF getRotatedPosition(Rect r, Page page) throws PDFNetException
	{
		double minX = Math.min(r.getX1(), r.getX2());
		double maxX = Math.max(r.getX1(), r.getX2());
		double minY = Math.min(r.getY1(), r.getY2());
		double maxY = Math.max(r.getY1(), r.getY2());
		switch (page.getRotation())
		{
			case 1:
				return new PointF((float)minY, (float)(page.getPageHeight() - maxX));
			case 2:
				return new PointF((float)(page.getPageWidth() - maxX), (float)(page.getPageHeight() - maxY));
			case 3:
				return new PointF((float)(page.getPageWidth() - maxY), (float)minX);
			default:
				return new PointF((float)minX, (float)minY);
		}
	}

	private static boolean isCurrentValue(Field field, String currentValue, String value) throws PDFNetException
	{
		Obj current = field.findInheritedAttribute("V");
		if (current != null && current.isArray())
		{
			for (int j = 0; j < (int)current.size(); j++)
			{
				if (value.equals(current.getAt(j).getAsPDFText()))
				{
					return true;
				}
			}
			return false;
		}
		return value.equals(currentValue);
	}
}
