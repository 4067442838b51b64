// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

/**
 * Iterator over the pages of a document, from a given page to the last one.
 */
public class PageIterator {

    private final PDFDoc doc;
    private int index;

    /**
     * @param index zero-based index of the first page the iterator returns
     */
    PageIterator(PDFDoc doc, int index) {
        this.doc = doc;
        this.index = index;
    }

    public boolean hasNext() throws PDFNetException {
        return index < doc.getPageCount();
    }

    public Page next() throws PDFNetException {
        Page page = doc.getPage(index + 1);
        if (page == null) {
            throw new PDFNetException("The iterator has no next page");
        }
        index++;
        return page;
    }

    /** @return zero-based index of the page the iterator returns next */
    int index() {
        return index;
    }
}
