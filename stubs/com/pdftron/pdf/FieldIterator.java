// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.util.List;

/**
 * Iterator over form fields of a document.
 */
public class FieldIterator {

    private final List<Field> fields;
    private int position;

    FieldIterator(List<Field> fields) {
        this.fields = fields;
    }

    public boolean hasNext() throws PDFNetException {
        return position < fields.size();
    }

    public Field next() throws PDFNetException {
        if (position >= fields.size()) {
            throw new PDFNetException("The iterator has no next field");
        }
        return fields.get(position++);
    }
}
