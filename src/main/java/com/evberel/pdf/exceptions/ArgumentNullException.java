package com.evberel.pdf.exceptions;

/**
 * An argument that must be given is null or empty. The one-argument form takes the name of the
 * argument; the two-argument form takes the name of the argument and then the message.
 */
public class ArgumentNullException extends ArgumentException {

    public ArgumentNullException(String paramName) {
        super("Value cannot be null.", paramName);
    }

    public ArgumentNullException(String paramName, String message) {
        super(message, paramName);
    }
}
