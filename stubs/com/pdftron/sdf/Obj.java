// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSInteger;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNull;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A low level PDF object (dictionary, array, string, name, number, ...) of a document, backed by
 * the pdfbox COS object. References are followed.
 */
public class Obj {

    private final PDFDoc doc;
    private final COSBase base;

    public Obj(PDFDoc doc, COSBase base) {
        this.doc = doc;
        this.base = resolve(base);
    }

    /** @return the pdfbox object behind this object (never an indirect reference) */
    public COSBase getCOSBase() {
        return base;
    }

    /** @return the document this object belongs to, may be null */
    public PDFDoc getDoc() {
        return doc;
    }

    /**
     * @return an iterator on the entry with the given key; it has no next entry if the key is
     *         missing or this is no dictionary
     */
    public DictIterator find(String key) throws PDFNetException {
        List<Obj[]> entries = new ArrayList<>();
        if (base instanceof COSDictionary) {
            COSBase value = ((COSDictionary) base).getDictionaryObject(COSName.getPDFName(key));
            if (value != null) {
                entries.add(new Obj[]{new Obj(doc, COSName.getPDFName(key)), new Obj(doc, value)});
            }
        }
        return new DictIterator(entries);
    }

    /**
     * @return an iterator on the entry with the given key
     * @throws PDFNetException if this is no dictionary or the key is missing
     */
    public DictIterator get(String key) throws PDFNetException {
        DictIterator it = find(key);
        if (!it.hasNext()) {
            throw new PDFNetException("The dictionary has no entry " + key);
        }
        return it;
    }

    /** @return the value of the given key, or null if it is missing or this is no dictionary */
    public Obj findObj(String key) throws PDFNetException {
        if (!(base instanceof COSDictionary)) {
            return null;
        }
        COSBase value = ((COSDictionary) base).getDictionaryObject(COSName.getPDFName(key));
        return value == null || value instanceof COSNull ? null : new Obj(doc, value);
    }

    /** Removes the entry with the given key from this dictionary. */
    public void erase(String key) throws PDFNetException {
        dict().removeItem(COSName.getPDFName(key));
    }

    /** @return an iterator over all entries of this dictionary */
    public DictIterator getDictIterator() throws PDFNetException {
        List<Obj[]> entries = new ArrayList<>();
        for (Map.Entry<COSName, COSBase> entry : dict().entrySet()) {
            entries.add(new Obj[]{new Obj(doc, entry.getKey()), new Obj(doc, entry.getValue())});
        }
        return new DictIterator(entries);
    }

    /** @return the element at the given index of this array */
    public Obj getAt(int index) throws PDFNetException {
        COSArray array = array();
        if (index < 0 || index >= array.size()) {
            throw new PDFNetException("Index " + index + " is out of the array's range");
        }
        return new Obj(doc, array.getObject(index));
    }

    /** @return the number of elements of an array or entries of a dictionary, else 0 */
    public long size() throws PDFNetException {
        if (base instanceof COSArray) {
            return ((COSArray) base).size();
        }
        if (base instanceof COSDictionary) {
            return ((COSDictionary) base).size();
        }
        return 0;
    }

    public double getNumber() throws PDFNetException {
        if (!(base instanceof COSNumber)) {
            throw new PDFNetException("The object is no number");
        }
        return ((COSNumber) base).doubleValue();
    }

    /** @return the text of this string, decoded from PDFDocEncoding or UTF-16 */
    public String getAsPDFText() throws PDFNetException {
        return string().getString();
    }

    /** @return the raw bytes of this string */
    public byte[] getBuffer() throws PDFNetException {
        return string().getBytes();
    }

    public String getName() throws PDFNetException {
        if (!(base instanceof COSName)) {
            throw new PDFNetException("The object is no name");
        }
        return ((COSName) base).getName();
    }

    public boolean isArray() throws PDFNetException {
        return base instanceof COSArray;
    }

    public boolean isDict() throws PDFNetException {
        return base instanceof COSDictionary;
    }

    public boolean isString() throws PDFNetException {
        return base instanceof COSString;
    }

    public boolean isName() throws PDFNetException {
        return base instanceof COSName;
    }

    /** @return whether this is a dictionary, array or stream */
    public boolean isContainer() throws PDFNetException {
        return base instanceof COSDictionary || base instanceof COSArray;
    }

    /** @return whether this object number is not in use (no object behind it) */
    public boolean isFree() throws PDFNetException {
        return base == null || base instanceof COSNull;
    }

    public void putName(String key, String name) throws PDFNetException {
        dict().setItem(COSName.getPDFName(key), COSName.getPDFName(name));
    }

    public void putNumber(String key, double value) throws PDFNetException {
        COSBase number = value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE
                ? COSInteger.get((long) value) : new COSFloat((float) value);
        dict().setItem(COSName.getPDFName(key), number);
    }

    public void putString(String key, String value) throws PDFNetException {
        dict().setItem(COSName.getPDFName(key), new COSString(value));
    }

    public void putString(String key, byte[] value) throws PDFNetException {
        dict().setItem(COSName.getPDFName(key), new COSString(value));
    }

    public void putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException {
        COSArray rect = new COSArray();
        rect.setFloatArray(new float[]{(float) x1, (float) y1, (float) x2, (float) y2});
        dict().setItem(COSName.getPDFName(key), rect);
    }

    /** @return the new empty dictionary put under the given key */
    public Obj putDict(String key) throws PDFNetException {
        COSDictionary value = new COSDictionary();
        dict().setItem(COSName.getPDFName(key), value);
        return new Obj(doc, value);
    }

    public void pushBackString(String value) throws PDFNetException {
        array().add(new COSString(value));
    }

    private COSDictionary dict() throws PDFNetException {
        if (!(base instanceof COSDictionary)) {
            throw new PDFNetException("The object is no dictionary");
        }
        return (COSDictionary) base;
    }

    private COSArray array() throws PDFNetException {
        if (!(base instanceof COSArray)) {
            throw new PDFNetException("The object is no array");
        }
        return (COSArray) base;
    }

    private COSString string() throws PDFNetException {
        if (!(base instanceof COSString)) {
            throw new PDFNetException("The object is no string");
        }
        return (COSString) base;
    }

    private static COSBase resolve(COSBase base) {
        return base instanceof COSObject ? ((COSObject) base).getObject() : base;
    }
}
