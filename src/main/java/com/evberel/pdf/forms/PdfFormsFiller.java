/*
 * Writes a PdfFormFieldValue back into a PDFTron document's form fields, choosing the path by the
 * value's type. Radio values find their widget by the group name and index encoded in the id,
 * counting matching fields in field-iterator order. List box values are written as one string, an
 * indirect array of strings, or an empty string. All other types go to fillGenericField. A missing
 * field throws the not-found exception and a read-only one the readonly exception, in both cases
 * before anything is written.
 */
package com.evberel.pdf.forms;

import android.text.TextUtils;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldNotFoundException;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldReadonlyException;

public class PdfFormsFiller
{
	/**
     * Fill a PdfDocument with the given form value
     * 
     * @param doc The document
     * @param value The form value
     * 
     * @throws PDFNetException
     * @throws PdfFormsFillingFieldReadonlyException
     * @throws PdfFormsFillingFieldNotFoundException
     */
	public static void FillPdfDocumentForm(PDFDoc doc, PdfFormFieldValue value) throws PDFNetException, PdfFormsFillingFieldReadonlyException, PdfFormsFillingFieldNotFoundException
	{
		// Radio ids have the form group name, Separator, widget index, as the parser builds them;
		// "Choice#EvberelIndexSeparator#2" selects widget 2 of group "Choice".
		if (value.mFieldValueType == PdfFormFieldValue.FieldValueTypes.RadioButton)
		{
			String id = ((PdfFormFieldValueRadioButton)value).mSelectedRadioButtonId;
			
			// Null or empty ids, and ids without the separator, fail here, so the parsing below
			// always has a separator to split on.
			if (TextUtils.isEmpty(id) || (id.indexOf(PdfFormsParser.Separator) < 0))
			{
				throw new PdfFormsFillingFieldNotFoundException(
					String.format("The field with the id '%s' could not be found. No valid index given.", id));
			}
			
			int groupIndex = -1;
			if (TextUtils.isEmpty(id) == false)
			{
				try
				{
					// The index is the text after the last separator;
					// "Choice#EvberelIndexSeparator#x" fails to parse and throws not-found, while
					// "-1" parses but never equals count and ends at the not-found throw below.
					groupIndex = Integer.parseInt(
						id.substring(id.lastIndexOf(PdfFormsParser.Separator) + PdfFormsParser.Separator.length()));
				}
				catch (NumberFormatException e)
				{
					throw new PdfFormsFillingFieldNotFoundException(
						String.format("The field with the id '%s' could not be found. No valid index given.", id));
				}
			}
			// The group name is the text before the first separator.
			String fieldName = id.substring(0, id.indexOf(PdfFormsParser.Separator));
			
			// get the list of fields to iterate
			FieldIterator itr = doc.getFieldIterator(fieldName);
			
			// count advances only for fields whose name equals the group name exactly, so matching
			// widgets are numbered 0, 1, 2 in iterator order and index 2 picks the third.
			int count = 0;
			while (itr.hasNext())
			{
				Field field = itr.next();
				if (fieldName.equals(field.getName()))
				{
					if (groupIndex == count)
					{
						if (field.getFlag(Field.e_read_only))
						{
							throw new PdfFormsFillingFieldReadonlyException(
								String.format("The field with the id '%s' is readonly.", value.mKey));
						}
						
						// change the value
						field.setValue(true);
						return;
					}
					count++;
				}
			}

			// Reached when the index is at least the number of matching widgets, or no field
			// matches the name.
			throw new PdfFormsFillingFieldNotFoundException(
				String.format("The field with the id '%s' could not be found.", value.mKey));
		}
		else if (value.mFieldValueType == PdfFormFieldValue.FieldValueTypes.ListBox)
		{
			Field field = doc.getField(value.mKey);
			if (field == null)
			{
				throw new PdfFormsFillingFieldNotFoundException(
					String.format("The field with the id '%s' could not be found.", value.mKey));
			}
			
			if (field.getFlag(Field.e_read_only))
			{
				throw new PdfFormsFillingFieldReadonlyException(
					String.format("The field with the id '%s' is readonly.", value.mKey));
			}
			
			PdfFormFieldValueListBox listValue = (PdfFormFieldValueListBox)value;
			// A null or empty selection list clears the field with an empty string.
			if ((listValue.mSelectedItems != null) && (listValue.mSelectedItems.size() > 0))
			{
				if (listValue.mSelectedItems.size() == 1)
				{
					field.setValue(listValue.mSelectedItems.get(0));
				}
				else
				{
					// Several selections are stored as an array, e.g. ["A", "B"] pushes two
					// strings in list order.
					Obj obj = doc.createIndirectArray();
					for (String selectedItem : listValue.mSelectedItems)
					{
						obj.pushBackString(selectedItem);
					}

					field.setValue(obj);
				}
			}
			else
			{
				field.setValue("");
			}
		}
		else
		{
			fillGenericField(doc, value);
		}
	}

	/**
	 * Looks the field up by name and, if that fails, scans every annotation on every page for the
	 * first whose name matches, leaving both loops at once.
	 */
	private static void fillGenericField(PDFDoc doc, PdfFormFieldValue value) throws PDFNetException, PdfFormsFillingFieldReadonlyException, PdfFormsFillingFieldNotFoundException
	{
		boolean refreshFormField = false;

		// get the field from the document
		Field field = doc.getField(value.mKey);
		if (field == null)
		{
			PageIterator itrPages = doc.getPageIterator();
			page: while (itrPages.hasNext())
			{
				Page page = itrPages.next();
				int annotCount = page.getNumAnnots();
				for (int i = 0; i < annotCount; i++)
				{
					Annot annot = page.getAnnot(i);
					Field f = new Field(annot.getSDFObj());
					if ((f.getName() != null) && (f.getName().equals(value.mKey)))
					{
						// Only a field found by the annotation scan has its appearance regenerated
						// after the value is set.
						refreshFormField = true;
						field = f;
						break page;
					}
				}
			}
		}
		if (field == null)
		{
			throw new PdfFormsFillingFieldNotFoundException(
				String.format("The field with the id '%s' could not be found.", value.mKey));
		}
		else
		{
			// check if field is read only
			if (field.getFlag(Field.e_read_only))
			{
				throw new PdfFormsFillingFieldReadonlyException(
					String.format("The field with the id '%s' is readonly.", value.mKey));
			}
			
			// filter based on the field value type and add the field value
			if ((value.mFieldValueType == PdfFormFieldValue.FieldValueTypes.String) || (value.mFieldValueType == PdfFormFieldValue.FieldValueTypes.ComboBox))
			{
				// set the value
				field.setValue(((PdfFormFieldValueString)value).mValue);
			}
			else if (value.mFieldValueType == PdfFormFieldValue.FieldValueTypes.Bool)
			{
				// set the value
				field.setValue(((PdfFormFieldValueBool)value).mValue);
			}
			
			if (refreshFormField)
			{
				field.refreshAppearance();
			}
		}
	}
}
