package com.evberel.pdf.forms;

/**
 * One widget of a radio button group. Its id is the group name followed by
 * PdfFormsParser.Separator and the widget's index in the group; mValue is its on state name.
 */
public class PdfFormRadioButton extends PdfForm
{
	public String mGroupName;
	public boolean mIsChecked;
	public boolean mIsSelectInUnison;
	public boolean mIsToggleToOff;
	public String mValue;
}
