package com.evberel.pdf.forms;

/**
 * A check box field: whether it is checked and its value.
 */
public class PdfFormCheckBox extends PdfForm
{
	public boolean mIsChecked;
	public String mValue;
}
