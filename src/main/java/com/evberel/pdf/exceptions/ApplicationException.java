package com.evberel.pdf.exceptions;

/**
 * Base of the application's own checked exceptions: an error that the application reports with a
 * message and, where there is one, the exception that caused it.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
