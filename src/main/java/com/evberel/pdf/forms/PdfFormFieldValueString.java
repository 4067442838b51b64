package com.evberel.pdf.forms;

/**
 * The text to write into a text field.
 */
public class PdfFormFieldValueString extends PdfFormFieldValue
{
	public String mValue;

	public PdfFormFieldValueString()
	{
		this(FieldValueTypes.String);
	}

	protected PdfFormFieldValueString(FieldValueTypes fieldValueType)
	{
		super(fieldValueType);
	}
}
