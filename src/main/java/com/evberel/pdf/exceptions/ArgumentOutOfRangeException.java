package com.evberel.pdf.exceptions;

/**
 * An argument lies outside the range of values the method accepts. The one-argument form takes the
 * name of the argument.
 */
public class ArgumentOutOfRangeException extends ArgumentException {

    public ArgumentOutOfRangeException() {
        super("Specified argument was out of the range of valid values.", null);
    }

    public ArgumentOutOfRangeException(String paramName) {
        super("Specified argument was out of the range of valid values.", paramName);
    }
}
