package com.evberel.pdf.parser;

/**
 * The text that starts and the text that ends a signature string in a document's text; one of
 * them may be empty.
 */
public class ParsePattern
{
    public String mStartPattern;
    public String mEndPattern;
    /** Without an end pattern: match the start pattern only as a whole word. */
    public boolean mSearchEntireWordOnly;
}
