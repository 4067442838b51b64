package com.evberel.pdf.annotations;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Rect;

public abstract class AnnotationInformation {

    /**
     * Stays -1 until a constructor or setPageNumber assigns a page.
     */
    protected int mPageNumber = -1;
    // the position is based on PDFNet point
    protected Rect mPosition;

	public AnnotationInformation() {
    }
    
    public AnnotationInformation(int pageNumber, Rect position) {
    	mPageNumber = pageNumber;
    	mPosition = position;
    }
	
	/**
	 * Used to get the page number on which the annotation has been drawn
	 */
	public int getPageNumber() {
		return mPageNumber;
	}
	
	/**
	 * Set the page number on which the annotation is drawn
	 */
	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}
	
	/**
	 * Used to get the position of the annotation, this is based on PdfRects
	 */
	public Rect getPosition() {
		return mPosition;
	}
	
	/**
	 * Used to set the position of the annotation, the position must be based on PdfRects
	 */
	public void setPosition(Rect position) {
		mPosition = position;
	}
	
	/**
	 * If Rect construction throws, the exception is only printed and mPosition keeps its previous
	 * value.
	 */
	public void setPosition(double x1, double y1, double x2, double y2) {
		try {
			mPosition = new Rect(x1, y1, x2, y2);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}
}
