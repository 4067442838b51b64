// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.common;

/**
 * Checked exception for every failure of the PDF stand-in; wraps the pdfbox-android error that
 * caused it.
 */
public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
