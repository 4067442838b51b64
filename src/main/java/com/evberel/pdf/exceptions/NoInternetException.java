package com.evberel.pdf.exceptions;

/**
 * A server call was not made because the device has no internet connection.
 */
public class NoInternetException extends ApplicationException {

    public NoInternetException(String message) {
        super(message);
    }
}
