// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * The widget annotation that shows a form field on a page.
 */
public class Widget extends Annot {

    private Widget(Obj obj) {
        super(obj);
    }

    /**
     * Creates the widget of a field. A field without widgets becomes its own widget (merged field
     * and widget dictionary); otherwise a new widget is added to the field's kids.
     */
    public static Widget create(PDFDoc doc, Rect rect, Field field) throws PDFNetException {
        Obj fieldObj = field.getSDFObj();
        COSDictionary fieldDict = (COSDictionary) fieldObj.getCOSBase();
        Obj widget;
        if (!fieldDict.containsKey(COSName.KIDS) && !fieldDict.containsKey(COSName.SUBTYPE)) {
            widget = fieldObj;
        } else {
            COSDictionary widgetDict = new COSDictionary();
            widgetDict.setItem(COSName.PARENT, fieldDict);
            COSArray kids = fieldDict.getCOSArray(COSName.KIDS);
            if (kids == null) {
                kids = new COSArray();
                fieldDict.setItem(COSName.KIDS, kids);
            }
            kids.add(widgetDict);
            widget = new Obj(doc, widgetDict);
        }
        COSDictionary widgetDict = (COSDictionary) widget.getCOSBase();
        widgetDict.setItem(COSName.TYPE, COSName.ANNOT);
        widgetDict.setItem(COSName.SUBTYPE, COSName.WIDGET);
        widget.putRect("Rect", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());
        return new Widget(widget);
    }
}
