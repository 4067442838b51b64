// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

/**
 * A rectangle given by two corners (x1, y1) and (x2, y2) in PDF user space. The corners are kept
 * as given until normalize() orders them.
 */
public class Rect {

    private double x1;
    private double y1;
    private double x2;
    private double y2;

    public Rect() throws PDFNetException {
    }

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * @param array a PDF array of four numbers [x1 y1 x2 y2]
     */
    public Rect(Obj array) throws PDFNetException {
        COSBase base = array.getCOSBase();
        if (!(base instanceof COSArray) || ((COSArray) base).size() < 4) {
            throw new PDFNetException("A rectangle needs an array of four numbers");
        }
        double[] values = new double[4];
        for (int i = 0; i < 4; i++) {
            COSBase value = ((COSArray) base).getObject(i);
            if (!(value instanceof COSNumber)) {
                throw new PDFNetException("A rectangle needs an array of four numbers");
            }
            values[i] = ((COSNumber) value).doubleValue();
        }
        x1 = values[0];
        y1 = values[1];
        x2 = values[2];
        y2 = values[3];
    }

    public double getX1() throws PDFNetException {
        return x1;
    }

    public double getY1() throws PDFNetException {
        return y1;
    }

    public double getX2() throws PDFNetException {
        return x2;
    }

    public double getY2() throws PDFNetException {
        return y2;
    }

    public void set(double x1, double y1, double x2, double y2) throws PDFNetException {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public double getWidth() throws PDFNetException {
        return Math.abs(x2 - x1);
    }

    public double getHeight() throws PDFNetException {
        return Math.abs(y2 - y1);
    }

    /** Orders the corners so that (x1, y1) is the lower left and (x2, y2) the upper right one. */
    public void normalize() throws PDFNetException {
        double left = Math.min(x1, x2);
        double right = Math.max(x1, x2);
        double bottom = Math.min(y1, y2);
        double top = Math.max(y1, y2);
        x1 = left;
        x2 = right;
        y1 = bottom;
        y2 = top;
    }

    /** @return whether the point lies inside the rectangle or on its border */
    public boolean contains(double x, double y) throws PDFNetException {
        return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
    }

    /**
     * Sets this rectangle to the intersection of the two rectangles.
     *
     * @return whether the two rectangles overlap; if not, this rectangle becomes empty
     */
    public boolean intersectRect(Rect first, Rect second) throws PDFNetException {
        double left = Math.max(Math.min(first.x1, first.x2), Math.min(second.x1, second.x2));
        double right = Math.min(Math.max(first.x1, first.x2), Math.max(second.x1, second.x2));
        double bottom = Math.max(Math.min(first.y1, first.y2), Math.min(second.y1, second.y2));
        double top = Math.min(Math.max(first.y1, first.y2), Math.max(second.y1, second.y2));
        if (left < right && bottom < top) {
            x1 = left;
            y1 = bottom;
            x2 = right;
            y2 = top;
            return true;
        }
        x1 = 0;
        y1 = 0;
        x2 = 0;
        y2 = 0;
        return false;
    }

    /** @return the normalized rectangle as pdfbox rectangle */
    PDRectangle toPDRectangle() {
        float left = (float) Math.min(x1, x2);
        float bottom = (float) Math.min(y1, y2);
        return new PDRectangle(left, bottom, (float) Math.abs(x2 - x1), (float) Math.abs(y2 - y1));
    }

    static Rect of(PDRectangle rectangle) {
        return make(rectangle.getLowerLeftX(), rectangle.getLowerLeftY(), rectangle.getUpperRightX(), rectangle.getUpperRightY());
    }

    static Rect make(double x1, double y1, double x2, double y2) {
        Rect rect = new Rect(0);
        rect.x1 = x1;
        rect.y1 = y1;
        rect.x2 = x2;
        rect.y2 = y2;
        return rect;
    }

    private Rect(int unused) {
    }
}
