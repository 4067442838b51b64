package com.evberel.pdf.exceptions;

/**
 * A typewriter annotation was to be written without a font to write its text with.
 */
public class TypewriterAnnotationMissingFontException extends ApplicationException {

    public TypewriterAnnotationMissingFontException() {
        super("The typewriter annotation has no font");
    }
}
