package com.evberel.pdf.forms;

/**
 * The radio button to turn on, by its id (group name, PdfFormsParser.Separator, widget index).
 */
public class PdfFormFieldValueRadioButton extends PdfFormFieldValue
{
	public String mSelectedRadioButtonId;

	public PdfFormFieldValueRadioButton()
	{
		super(FieldValueTypes.RadioButton);
	}
}
