// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

/**
 * A colour given by up to four components in the range 0..1 (for RGB: red, green, blue and an
 * extra fourth value).
 */
public class ColorPt {

    private final double[] components;

    public ColorPt(double c0, double c1, double c2, double c3) throws PDFNetException {
        components = new double[]{c0, c1, c2, c3};
    }

    /** @return the component with the given index (0..3) */
    public double get(int index) throws PDFNetException {
        if (index < 0 || index >= components.length) {
            throw new PDFNetException("Colour component " + index + " does not exist");
        }
        return components[index];
    }
}
