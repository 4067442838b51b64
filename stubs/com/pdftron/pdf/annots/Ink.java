// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSInteger;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * A freehand (ink) annotation: strokes of points in user space (/InkList).
 */
public class Ink extends Annot {

    private Ink(Obj obj) {
        super(obj);
    }

    /** @return a new ink annotation with the given rectangle, not yet on a page */
    public static Ink create(PDFDoc doc, Rect rect) throws PDFNetException {
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.ANNOT);
        dict.setItem(COSName.SUBTYPE, COSName.getPDFName("Ink"));
        Obj obj = new Obj(doc, dict);
        obj.putRect("Rect", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());
        dict.setItem(COSName.INKLIST, new COSArray());
        return new Ink(obj);
    }

    /**
     * Sets a point of a stroke; strokes and points are counted from 0 and the lists grow as
     * needed.
     */
    public void setPoint(int stroke, int pointIndex, Point point) throws PDFNetException {
        COSDictionary dict = (COSDictionary) getSDFObj().getCOSBase();
        COSBase list = dict.getDictionaryObject(COSName.INKLIST);
        COSArray inkList;
        if (list instanceof COSArray) {
            inkList = (COSArray) list;
        } else {
            inkList = new COSArray();
            dict.setItem(COSName.INKLIST, inkList);
        }
        while (inkList.size() <= stroke) {
            inkList.add(new COSArray());
        }
        COSArray path = (COSArray) inkList.getObject(stroke);
        while (path.size() < 2 * (pointIndex + 1)) {
            path.add(COSInteger.ZERO);
        }
        path.set(2 * pointIndex, new COSFloat((float) point.x));
        path.set(2 * pointIndex + 1, new COSFloat((float) point.y));
    }

    /** Sets the stroke colour from the first components of the colour. */
    public void setColor(ColorPt color, int components) throws PDFNetException {
        COSArray array = new COSArray();
        for (int i = 0; i < components; i++) {
            array.add(new COSFloat((float) color.get(i)));
        }
        ((COSDictionary) getSDFObj().getCOSBase()).setItem(COSName.C, array);
    }

    /** @param opacity 0 (transparent) to 1 (opaque) */
    public void setOpacity(double opacity) throws PDFNetException {
        ((COSDictionary) getSDFObj().getCOSBase()).setItem(COSName.CA, new COSFloat((float) opacity));
    }
}
