package com.evberel.pdf.exceptions;

/**
 * A form value was given for a field of the PDF document that is read-only.
 */
public class PdfFormsFillingFieldReadonlyException extends ApplicationException {

    public PdfFormsFillingFieldReadonlyException(String message) {
        super(message);
    }
}
