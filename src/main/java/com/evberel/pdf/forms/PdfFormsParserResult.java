package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * The form fields PdfFormsParser found in a document.
 */
public class PdfFormsParserResult
{
	public ArrayList<PdfForm> mPdfForms;
}
