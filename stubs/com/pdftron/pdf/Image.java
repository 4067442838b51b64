// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;

/**
 * An image XObject of a document.
 */
public class Image {

    final PDImageXObject image;

    private Image(PDImageXObject image) {
        this.image = image;
    }

    /** Reads the image (JPEG, PNG, ...) from the file at once, so the file may be deleted after. */
    public static Image create(PDFDoc doc, String path) throws PDFNetException {
        try {
            return new Image(PDImageXObject.createFromFile(path, doc.pdDocument()));
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException("The image " + path + " could not be read", e);
        }
    }
}
