package com.evberel.pdf.exceptions;

/**
 * The password given for opening an encrypted PDF document is wrong.
 */
public class PdfReadPasswordIsInvalidException extends ApplicationException {

    public PdfReadPasswordIsInvalidException() {
        super("The password for reading the PDF document is invalid");
    }
}
