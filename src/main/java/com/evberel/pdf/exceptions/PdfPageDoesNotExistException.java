package com.evberel.pdf.exceptions;

/**
 * A page was asked for that the PDF document does not have.
 */
public class PdfPageDoesNotExistException extends ApplicationException {

    /**
     * @param pageNumber one-based number of the page that does not exist
     */
    public PdfPageDoesNotExistException(int pageNumber) {
        super("Page " + pageNumber + " does not exist");
    }
}
