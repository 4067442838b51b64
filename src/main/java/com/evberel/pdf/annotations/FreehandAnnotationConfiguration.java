/*
 * Turns a freehand drawing, held as a list of point strokes with an Android ARGB colour and an
 * integer thickness, into a PDFNet Ink annotation on one page. Position, colour, strokes and
 * thickness are set through the constructor or the setters. AddAnnotationToPdf then reads them,
 * maps the bounds and every point through the PdfNetUtils rotation helpers for the target page,
 * and appends the finished annotation to that page.
 */
package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.Ink;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.WorkstepDocument;

import java.util.ArrayList;

public class FreehandAnnotationConfiguration extends AnnotationConfiguration {
	/**
	 * Bounding box in PDF points. The position getter and setters are overridden to read and write
	 * this field, and AddAnnotationToPdf copies it to size the ink annotation.
	 */
	private Rect bounds;

	private int color;
	private ArrayList<FreehandAnnotationStroke> strokes;
	private int thickness;

	public FreehandAnnotationConfiguration(RectF aPosition,
			int aColor,
			ArrayList<FreehandAnnotationStroke> strokes,
			int thickness,
			int pageNumber) {
		setPosition(aPosition);
		this.color = aColor;
		// A null list is replaced by an empty one so the stroke loop in AddAnnotationToPdf needs
		// no null check. An empty list yields an ink annotation with no points.
		this.strokes = strokes == null ? new ArrayList<FreehandAnnotationStroke>() : strokes;
		this.thickness = thickness;
		
		this.mPageNumber = pageNumber;
	}

	@Override
	public Rect getPosition() {
		return bounds;
	}

	@Override
	public void setPosition(Rect position) {
		bounds = position;
	}
	
	public void setPosition(RectF position) {
		// RectF bottom goes to y1 and top to y2. In Android coordinates bottom is normally the
		// larger value, and the order is settled later by normalize().
		setPosition((double) position.left, (double) position.bottom, (double) position.right, (double) position.top);
	}

	@Override
	public void setPosition(double x1, double y1, double x2, double y2) {
		try {
			bounds = new Rect(x1, y1, x2, y2);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}

	public void setColor(int color) {
		this.color = color;
	}


	public int getColor() {
		return this.color;
	}

	public ColorPt getColorPt() {
		ColorPt result = null;
		try {
			// Each 0–255 channel is scaled to 0..1. For example 0x80FF0000 gives red 1.0, green 0,
			// blue 0 and alpha 128/255 ≈ 0.502. Returns null if PDFNet rejects the values.
			result = new ColorPt((double)Color.red(color)/255.0, 
					(double)Color.green(color)/255.0, 
					(double)Color.blue(color)/255.0, 
					(double)Color.alpha(color)/255.0);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void setStrokes(ArrayList<FreehandAnnotationStroke> strokes) {
		this.strokes = strokes == null ? new ArrayList<FreehandAnnotationStroke>() : strokes;
	}


	public ArrayList<FreehandAnnotationStroke> getStrokes() {
		return this.strokes;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
	}


	public int getThickness() {
		return this.thickness;
	}

	@Override
	public void AddAnnotationToPdf(PDFDoc doc, WorkstepDocument workstepDocument) throws PDFNetException, PdfPageDoesNotExistException {
		if (doc == null) {
			return;
		}

		final Page pdfPage = doc.getPage(mPageNumber);
		if (pdfPage == null) {
			throw new PdfPageDoesNotExistException(mPageNumber);
		}

		// Works on a copy so the stored bounds are not changed by normalize() or the rotation
		// mapping.
		Rect handSignBounds = new Rect(bounds.getX1(), bounds.getY1(), bounds.getX2(), bounds.getY2());
		handSignBounds.normalize();
		try {
			handSignBounds = PdfNetUtils.GetRotationRect(pdfPage, handSignBounds);
		} catch (ArgumentOutOfRangeException e) {
			e.printStackTrace();
		}
		Ink annot = Ink.create(doc, handSignBounds);

		for (int strokeIndex = 0; strokeIndex < strokes.size(); strokeIndex++) {
			final FreehandAnnotationStroke stroke = strokes.get(strokeIndex);

			for (int pointIndex = 0; pointIndex < stroke.size(); pointIndex++ ) {
				// Each stroke becomes one ink path: point j of stroke i is written at path i,
				// point j, after conversion with the page height and the page's rotation.
				final PointF point = stroke.get(pointIndex).getDocPosPoints((float) pdfPage.getPageHeight());
				try {
					annot.setPoint(strokeIndex, pointIndex, PdfNetUtils.GetRotationPoint(pdfPage, new Point(point.x,  point.y)));
				} catch (ArgumentOutOfRangeException e) {
					e.printStackTrace();
				}
			}
		}

		// The component count of 3 takes only RGB. Alpha is applied separately as the opacity.
		annot.setColor(getColorPt(), 3);
		annot.setOpacity(getColorPt().get(3));
		// Width is the thickness and both corner radii are half of it by integer division, so a
		// thickness of 5 gives radii of 2.
		annot.setBorderStyle(new Annot.BorderStyle(0, thickness, thickness/2, thickness/2));
		annot.setFlag(6, true);

		pdfPage.annotPushBack(annot);

	}
}
