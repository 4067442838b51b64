// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.tom_roush.pdfbox.cos.COSDocument;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSObjectKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The object level of a document: its numbered objects as listed in the cross reference table of
 * the file.
 */
public class SDFDoc {

    private final PDFDoc doc;
    private final COSDocument cosDocument;
    private final Map<Long, COSObjectKey> keys = new HashMap<>();
    private long size;

    public SDFDoc(PDFDoc doc, COSDocument cosDocument) {
        this.doc = doc;
        this.cosDocument = cosDocument;
        for (COSObjectKey key : cosDocument.getXrefTable().keySet()) {
            keys.put(key.getNumber(), key);
            size = Math.max(size, key.getNumber() + 1);
        }
    }

    /** @return one more than the highest object number of the cross reference table */
    public long xRefSize() throws PDFNetException {
        return size;
    }

    /**
     * @return the object with the given number; it is free if the number is not in use
     */
    public Obj getObj(int objectNumber) throws PDFNetException {
        COSObjectKey key = keys.get((long) objectNumber);
        if (key == null) {
            return new Obj(doc, null);
        }
        try {
            COSObject object = cosDocument.getObjectFromPool(key);
            return new Obj(doc, object.getObject());
        } catch (IOException e) {
            throw new PDFNetException("Object " + objectNumber + " could not be read", e);
        }
    }
}
