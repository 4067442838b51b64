// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;

import java.util.List;

/**
 * Iterator over key/value entries of a dictionary or name tree. It stands on the current entry:
 * hasNext() says whether there is one, key() and value() read it and next() moves on.
 */
public class DictIterator {

    private final List<Obj[]> entries;
    private int position;

    public DictIterator(List<Obj[]> entries) {
        this.entries = entries;
    }

    public boolean hasNext() throws PDFNetException {
        return position < entries.size();
    }

    public void next() throws PDFNetException {
        position++;
    }

    public Obj key() throws PDFNetException {
        return current()[0];
    }

    public Obj value() throws PDFNetException {
        return current()[1];
    }

    private Obj[] current() throws PDFNetException {
        if (position >= entries.size()) {
            throw new PDFNetException("The iterator has no current entry");
        }
        return entries.get(position);
    }
}
