package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * A list box field: its options and whether several can be selected.
 */
public class PdfFormListBox extends PdfForm
{
	public boolean mIsMultiselect;
	public ArrayList<PdfFormListBoxEntry> mItems;
}
