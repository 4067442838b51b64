/*
 * Converts rectangles between the PDF library's corner-based Rect and the app's origin-plus-size
 * RectangleD, maps them through a matrix or its inverse, and reads an annotation's text.
 * InversePosition chains ToRect, TransformPosition and ToRectangle in that order. Library
 * exceptions are printed and turned into null or an empty string, while TransformPosition just
 * prints them.
 */
package com.evberel.pdf.parser.internal;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.evberel.utilities.types.RectangleD;

public class Utils
{
	public static void TransformPosition(Matrix2D matrix, Rect position)
	{
		try
		{
			double left = position.getX1();
			double right = position.getX2();
			double top = position.getY1();
			double bottom = position.getY2();

			// Only two opposite corners are mapped, so the result is the box spanned by their
			// images.
			Point leftTop = matrix.multPoint(left, top);
			Point rightBottom = matrix.multPoint(right, bottom);

			position.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
			// A y-flip can map top below bottom, so normalize reorders the corners to keep x1 <=
			// x2 and y1 <= y2.
			position.normalize();
		}
		catch (PDFNetException e)
		{
			e.printStackTrace();
		}
	}

	public static RectangleD InversePosition(Matrix2D matrix2d, RectangleD position)
	{
		Matrix2D inverted = null;
		try
		{
			inverted = matrix2d.inverse();
		}
		catch (PDFNetException e)
		{
			e.printStackTrace();
			return null;
		}

		Rect positionRect = ToRect(position);
		TransformPosition(inverted, positionRect);
		return ToRectangle(positionRect);
	}

	public static RectangleD ToRectangle(Rect rect)
	{
		RectangleD rectangle = null;
		try
		{
			// Rect (10, 20, 40, 70) becomes x 10, y 20, width 30, height 50.
			rectangle = new RectangleD(
				rect.getX1(),
				rect.getY1(),
				rect.getX2() - rect.getX1(),
				rect.getY2() - rect.getY1());
		}
		catch (PDFNetException e)
		{
			e.printStackTrace();
			return null;
		}

		return rectangle;
	}

	public static Rect ToRect(RectangleD rect)
	{
		Rect rectangle = null;
		try
		{
			rectangle = new Rect(
				rect.mX,
				rect.mY,
				rect.mX + rect.mWidth,
				rect.mY + rect.mHeight);
		}
		catch (PDFNetException e)
		{
			e.printStackTrace();
			return null;
		}

		return rectangle;
	}

	public static String GetAnnotText(Annot annot, int annotType)
	{
		// Widgets are read as form fields, and non-text fields yield "".
		if (annotType == Annot.e_Widget)
		{
			try {
				Field field = new Field(annot.getSDFObj());

				if (field.getType() != Field.e_text)
					return "";

				return field.getValueAsString();
			} catch (PDFNetException e) {
				e.printStackTrace();
				return "";
			}
		}

		// Any other annotation type is read as FreeText contents.
		try {
			return new FreeText(annot).getContents();
		} catch (PDFNetException e) {
			e.printStackTrace();
			return "";
		}
	}
}
