package com.evberel.pdf.forms;

import android.graphics.PointF;

import com.evberel.utilities.types.SizeF;

/**
 * An AcroForm field found in a PDF document: its id, page, placement (lower-left corner and
 * size in points) and the flags common to all field kinds.
 */
public abstract class PdfForm
{
	public String mId;
	public int mPageNumber;
	public PointF mPosition;
	public SizeF mSize;
	public boolean mIsRequired;
	public boolean mIsReadonly;
}
