// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Date;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * A free text annotation: text shown directly on the page.
 */
public class FreeText extends Annot {

    public static final int e_FreeTextTypeWriter = 2;

    private static final String[] INTENTS = {"FreeText", "FreeTextCallout", "FreeTextTypeWriter"};

    /** Views the given annotation as free text annotation. */
    public FreeText(Annot annot) throws PDFNetException {
        super(annot.getSDFObj());
    }

    private FreeText(Obj obj) {
        super(obj);
    }

    /** @return a new free text annotation with the given rectangle, not yet on a page */
    public static FreeText create(PDFDoc doc, Rect rect) throws PDFNetException {
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.ANNOT);
        dict.setItem(COSName.SUBTYPE, COSName.getPDFName("FreeText"));
        dict.setString(COSName.DA, "/Helv 12 Tf 0 g");
        Obj obj = new Obj(doc, dict);
        obj.putRect("Rect", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());
        return new FreeText(obj);
    }

    /** Sets the date of the last change (/M). */
    public void setDate(Date date) throws PDFNetException {
        dict().setDate(COSName.M, date.toCalendar());
    }

    /** @param intent e_FreeTextTypeWriter or another intent of free text annotations */
    public void setIntentName(int intent) throws PDFNetException {
        if (intent < 0 || intent >= INTENTS.length) {
            throw new PDFNetException("Unknown intent " + intent);
        }
        dict().setItem(COSName.IT, COSName.getPDFName(INTENTS[intent]));
    }

    /** Sets the normal appearance (/AP /N) to the given form XObject. */
    public void setAppearance(Obj appearance) throws PDFNetException {
        COSDictionary ap = new COSDictionary();
        ap.setItem(COSName.N, appearance.getCOSBase());
        dict().setItem(COSName.AP, ap);
    }

    private COSDictionary dict() throws PDFNetException {
        return (COSDictionary) getSDFObj().getCOSBase();
    }
}
