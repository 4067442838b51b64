package com.evberel.pdf.forms;

/**
 * The value to write into a combo box; written like a text value.
 */
public class PdfFormFieldValueComboBox extends PdfFormFieldValueString
{
	public PdfFormFieldValueComboBox()
	{
		super(FieldValueTypes.ComboBox);
	}
}
