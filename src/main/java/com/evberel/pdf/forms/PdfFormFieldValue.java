package com.evberel.pdf.forms;

/**
 * A value to write into the form field with the id mKey. The kind of value (and so the subclass)
 * is given by mFieldValueType.
 */
public abstract class PdfFormFieldValue
{
	public enum FieldValueTypes
	{
		String,
		Bool,
		ComboBox,
		ListBox,
		RadioButton
	}

	public String mKey;
	public final FieldValueTypes mFieldValueType;

	protected PdfFormFieldValue(FieldValueTypes fieldValueType)
	{
		mFieldValueType = fieldValueType;
	}
}
