// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

/**
 * A page of a document. The rotation is given as e_0, e_90, e_180 or e_270 (clockwise, as the page
 * is shown).
 */
public class Page {

    public static final int e_0 = 0;
    public static final int e_90 = 1;
    public static final int e_180 = 2;
    public static final int e_270 = 3;

    private final PDFDoc doc;
    private final PDPage page;

    Page(PDFDoc doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    /** @return e_0, e_90, e_180 or e_270 */
    public int getRotation() throws PDFNetException {
        return ((page.getRotation() % 360 + 360) % 360) / 90;
    }

    /** @param rotation e_0, e_90, e_180 or e_270 */
    public void setRotation(int rotation) throws PDFNetException {
        page.setRotation(((rotation % 4 + 4) % 4) * 90);
    }

    public Rect getCropBox() throws PDFNetException {
        return Rect.of(page.getCropBox());
    }

    public void setCropBox(Rect box) throws PDFNetException {
        page.setCropBox(box.toPDRectangle());
    }

    public Rect getMediaBox() throws PDFNetException {
        return Rect.of(page.getMediaBox());
    }

    public void setMediaBox(Rect box) throws PDFNetException {
        page.setMediaBox(box.toPDRectangle());
    }

    /** @return the width of the crop box as the page is shown, that is after the rotation */
    public double getPageWidth() throws PDFNetException {
        PDRectangle crop = page.getCropBox();
        return getRotation() % 2 == 0 ? crop.getWidth() : crop.getHeight();
    }

    /** @return the height of the crop box as the page is shown, that is after the rotation */
    public double getPageHeight() throws PDFNetException {
        PDRectangle crop = page.getCropBox();
        return getRotation() % 2 == 0 ? crop.getHeight() : crop.getWidth();
    }

    public int getNumAnnots() throws PDFNetException {
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        return annots == null ? 0 : annots.size();
    }

    /** @param index zero-based index in the page's annotation list */
    public Annot getAnnot(int index) throws PDFNetException {
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null || index < 0 || index >= annots.size()) {
            throw new PDFNetException("The page has no annotation " + index);
        }
        return new Annot(new Obj(doc, annots.getObject(index)));
    }

    /**
     * Adds the annotation at the end of the page's annotation list. An ink annotation without an
     * appearance gets one built from its strokes.
     */
    public void annotPushBack(Annot annot) throws PDFNetException {
        COSBase base = annot.getSDFObj().getCOSBase();
        if (!(base instanceof COSDictionary)) {
            throw new PDFNetException("The annotation is no dictionary");
        }
        COSDictionary dict = (COSDictionary) base;
        COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots == null) {
            annots = new COSArray();
            page.getCOSObject().setItem(COSName.ANNOTS, annots);
        }
        annots.add(dict);
        dict.setItem(COSName.P, page.getCOSObject());
        if (annot.getType() == Annot.e_Ink && !dict.containsKey(COSName.AP)) {
            annot.refreshAppearance();
        }
    }

    /** @return the number of the page in its document (1-based), 0 if it is not part of it */
    public int getIndex() throws PDFNetException {
        return doc.pdDocument().getPages().indexOf(page) + 1;
    }

    /**
     * @return the matrix that maps user space onto the page as it is shown: rotated, with the
     *         origin in the lower left corner of the crop box
     */
    public Matrix2D getDefaultMatrix() throws PDFNetException {
        PDRectangle crop = page.getCropBox();
        double left = crop.getLowerLeftX();
        double bottom = crop.getLowerLeftY();
        double width = crop.getWidth();
        double height = crop.getHeight();
        switch (getRotation()) {
            case e_90:
                return new Matrix2D(0, -1, 1, 0, -bottom, width + left);
            case e_180:
                return new Matrix2D(-1, 0, 0, -1, width + left, height + bottom);
            case e_270:
                return new Matrix2D(0, 1, -1, 0, height + bottom, -left);
            default:
                return new Matrix2D(1, 0, 0, 1, -left, -bottom);
        }
    }

    PDPage pdPage() {
        return page;
    }

    PDFDoc doc() {
        return doc;
    }
}
