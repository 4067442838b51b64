package com.evberel.pdf.forms;

/**
 * The checked state to write into a check box.
 */
public class PdfFormFieldValueBool extends PdfFormFieldValue
{
	public boolean mValue;

	public PdfFormFieldValueBool()
	{
		super(FieldValueTypes.Bool);
	}
}
