package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * A combo box field: its options, current value and whether a value of one's own can be typed.
 */
public class PdfFormComboBox extends PdfForm
{
	public boolean mIsEditable;
	public String mValue;
	public ArrayList<PdfFormListBoxEntry> mItems;
}
