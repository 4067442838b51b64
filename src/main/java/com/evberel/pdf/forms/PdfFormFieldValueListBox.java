package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * The option values to select in a list box.
 */
public class PdfFormFieldValueListBox extends PdfFormFieldValue
{
	public ArrayList<String> mSelectedItems;

	public PdfFormFieldValueListBox()
	{
		super(FieldValueTypes.ListBox);
	}
}
