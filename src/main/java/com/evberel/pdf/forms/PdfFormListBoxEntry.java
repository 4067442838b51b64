package com.evberel.pdf.forms;

import org.apache.http.message.BasicNameValuePair;

/**
 * One option of a list or combo box: caption (name) and value, and whether it is selected.
 */
public class PdfFormListBoxEntry
{
	public BasicNameValuePair mListBoxEntry;
	public boolean mIsSelected;
}
