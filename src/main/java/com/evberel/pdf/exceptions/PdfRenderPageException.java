package com.evberel.pdf.exceptions;

/**
 * A page of a PDF document could not be rendered.
 */
public class PdfRenderPageException extends ApplicationException {

    public PdfRenderPageException(String message) {
        super(message);
    }
}
