package com.evberel.pdf.exceptions;

/**
 * An argument passed to a method is not valid. The two-argument form takes the message first and
 * then the name of the argument, and the message names the argument.
 */
public class ArgumentException extends ApplicationException {

    public ArgumentException(String message) {
        this(message, null);
    }

    public ArgumentException(String message, String paramName) {
        super(withParamName(message != null ? message : "Value does not fall within the expected range.", paramName));
    }

    static String withParamName(String message, String paramName) {
        if (paramName == null || paramName.length() == 0) {
            return message;
        }
        return message + " (Parameter '" + paramName + "')";
    }
}
