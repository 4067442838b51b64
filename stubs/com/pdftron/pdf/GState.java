// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;

/**
 * Graphics and text state of an element: transformation (CTM), font, text parameters, leading and
 * fill colour.
 */
public class GState {

    Matrix2D transform = new Matrix2D(1, 0, 0, 1, 0, 0);
    Matrix2D textMatrix = new Matrix2D(1, 0, 0, 1, 0, 0);
    Font font;
    double fontSize;
    double charSpacing;
    double wordSpacing;
    double horizontalScale = 100;
    double rise;
    double leading;
    boolean leadingSet;
    ColorSpace fillColorSpace;
    ColorPt fillColor;

    GState copy() {
        GState copy = new GState();
        copy.transform = transform.copy();
        copy.textMatrix = textMatrix.copy();
        copy.font = font;
        copy.fontSize = fontSize;
        copy.charSpacing = charSpacing;
        copy.wordSpacing = wordSpacing;
        copy.horizontalScale = horizontalScale;
        copy.rise = rise;
        copy.leading = leading;
        copy.leadingSet = leadingSet;
        copy.fillColorSpace = fillColorSpace;
        copy.fillColor = fillColor;
        return copy;
    }

    public Font getFont() throws PDFNetException {
        return font;
    }

    public double getFontSize() throws PDFNetException {
        return fontSize;
    }

    /** @return a copy of the transformation from the element's space to user space */
    public Matrix2D getTransform() throws PDFNetException {
        return transform.copy();
    }

    public void setTransform(Matrix2D transform) throws PDFNetException {
        this.transform = transform.copy();
    }

    public void setLeading(double leading) throws PDFNetException {
        this.leading = leading;
        this.leadingSet = true;
    }

    public void setFillColorSpace(ColorSpace colorSpace) throws PDFNetException {
        this.fillColorSpace = colorSpace;
    }

    public void setFillColor(ColorPt color) throws PDFNetException {
        this.fillColor = color;
    }
}
