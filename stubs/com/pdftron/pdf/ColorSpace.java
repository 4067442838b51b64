// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

/**
 * A colour space for drawing; only device RGB is used.
 */
public class ColorSpace {

    final int components;
    final String name;

    private ColorSpace(String name, int components) {
        this.name = name;
        this.components = components;
    }

    public static ColorSpace createDeviceRGB() throws PDFNetException {
        return new ColorSpace("DeviceRGB", 3);
    }
}
