package com.evberel.pdf.exceptions;

/**
 * A form value was given for a field that the PDF document does not have.
 */
public class PdfFormsFillingFieldNotFoundException extends ApplicationException {

    public PdfFormsFillingFieldNotFoundException(String message) {
        super(message);
    }
}
