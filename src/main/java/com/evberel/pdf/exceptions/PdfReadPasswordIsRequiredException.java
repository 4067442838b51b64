package com.evberel.pdf.exceptions;

/**
 * The PDF document is encrypted and no password was given for opening it.
 */
public class PdfReadPasswordIsRequiredException extends ApplicationException {

    public PdfReadPasswordIsRequiredException() {
        super("A password is required for reading the PDF document");
    }
}
