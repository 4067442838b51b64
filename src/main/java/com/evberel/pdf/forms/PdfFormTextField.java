package com.evberel.pdf.forms;

/**
 * A text field: its current and default value, maximum length and kind flags.
 */
public class PdfFormTextField extends PdfForm
{
	public String mValue;
	public String mDefaultValue;
	public int mMaxLength;
	public boolean mIsMultiline;
	public boolean mIsPassword;
	public boolean mIsFileSelect;
}
