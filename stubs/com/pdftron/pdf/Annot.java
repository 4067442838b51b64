// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * An annotation of a page, backed by its annotation dictionary. The type numbers follow the order
 * of the annotation types in the PDF standard (Text 0, Link 1, FreeText 2, ...).
 */
public class Annot {

    public static final int e_Text = 0;
    public static final int e_FreeText = 2;
    public static final int e_Ink = 14;
    public static final int e_FileAttachment = 16;
    public static final int e_Widget = 19;

    private static final List<String> SUBTYPES = Arrays.asList(
            "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine",
            "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
            "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet",
            "Watermark", "3D", "Redact");

    private final Obj obj;

    public Annot(Obj obj) {
        this.obj = obj;
    }

    /** @return whether there is an annotation dictionary behind this object */
    public boolean isValid() throws PDFNetException {
        return obj != null && obj.getCOSBase() instanceof COSDictionary;
    }

    /** @return the annotation type, -1 for a subtype the PDF standard does not know */
    public int getType() throws PDFNetException {
        return SUBTYPES.indexOf(dict().getNameAsString(COSName.SUBTYPE));
    }

    public Rect getRect() throws PDFNetException {
        Obj rect = obj.findObj("Rect");
        if (rect == null) {
            throw new PDFNetException("The annotation has no rectangle");
        }
        return new Rect(rect);
    }

    public Obj getSDFObj() throws PDFNetException {
        return obj;
    }

    /** @return the page the annotation lies on, or null if it is on none */
    public Page getPage() throws PDFNetException {
        PDFDoc doc = obj.getDoc();
        COSDictionary dict = dict();
        COSBase p = dict.getDictionaryObject(COSName.P);
        if (p instanceof COSDictionary) {
            return new Page(doc, new PDPage((COSDictionary) p));
        }
        PageIterator pages = doc.getPageIterator();
        while (pages.hasNext()) {
            Page page = pages.next();
            COSArray annots = page.pdPage().getCOSObject().getCOSArray(COSName.ANNOTS);
            if (annots != null && annots.indexOfObject(dict) >= 0) {
                return page;
            }
        }
        return null;
    }

    /** @return the text of the annotation, empty if it has none */
    public String getContents() throws PDFNetException {
        String contents = dict().getString(COSName.CONTENTS);
        return contents == null ? "" : contents;
    }

    public void setContents(String contents) throws PDFNetException {
        dict().setString(COSName.CONTENTS, contents);
    }

    /**
     * Sets or clears an annotation flag.
     *
     * @param flag zero-based bit of the annotation flags (/F) in the order of the PDF standard:
     *             0 Invisible, 1 Hidden, 2 Print, 3 NoZoom, 4 NoRotate, 5 NoView, 6 ReadOnly,
     *             7 Locked, 8 ToggleNoView, 9 LockedContents
     */
    public void setFlag(int flag, boolean value) throws PDFNetException {
        dict().setFlag(COSName.F, 1 << flag, value);
    }

    /** Sets the border of the annotation. */
    public void setBorderStyle(BorderStyle style) throws PDFNetException {
        COSDictionary bs = new COSDictionary();
        bs.setItem(COSName.TYPE, COSName.getPDFName("Border"));
        bs.setItem(COSName.W, new COSFloat((float) style.width));
        bs.setName(COSName.S, BorderStyle.STYLE_NAMES[Math.max(0, Math.min(style.style, 4))]);
        dict().setItem(COSName.BS, bs);
        COSArray border = new COSArray();
        border.setFloatArray(new float[]{(float) style.horizontalRadius, (float) style.verticalRadius, (float) style.width});
        dict().setItem(COSName.BORDER, border);
    }

    /** Builds the appearance of the annotation anew from its properties. */
    public void refreshAppearance() throws PDFNetException {
        try {
            PDAnnotation.createAnnotation(dict()).constructAppearances(obj.getDoc().pdDocument());
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException("The appearance of the annotation could not be built", e);
        }
    }

    /**
     * Draws the annotation's normal appearance into the content of the page and removes the
     * annotation from the page. A hidden annotation or one without appearance is only removed.
     */
    public void flatten(Page page) throws PDFNetException {
        COSDictionary dict = dict();
        COSStream appearance = normalAppearance(dict);
        int flags = dict.getInt(COSName.F, 0);
        boolean hidden = (flags & 2) != 0 || (flags & 1) != 0;
        if (appearance != null && !hidden && dict.getDictionaryObject(COSName.RECT) instanceof COSArray) {
            PDFormXObject form = new PDFormXObject(appearance);
            PDRectangle bbox = form.getBBox();
            PDRectangle rect = new PDRectangle((COSArray) dict.getDictionaryObject(COSName.RECT));
            if (bbox != null && bbox.getWidth() > 0 && bbox.getHeight() > 0) {
                Matrix matrix = form.getMatrix();
                float[][] corners = {
                        {bbox.getLowerLeftX(), bbox.getLowerLeftY()}, {bbox.getUpperRightX(), bbox.getLowerLeftY()},
                        {bbox.getLowerLeftX(), bbox.getUpperRightY()}, {bbox.getUpperRightX(), bbox.getUpperRightY()}};
                float minX = Float.MAX_VALUE;
                float minY = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE;
                float maxY = -Float.MAX_VALUE;
                for (float[] corner : corners) {
                    android.graphics.PointF point = matrix.transformPoint(corner[0], corner[1]);
                    minX = Math.min(minX, point.x);
                    minY = Math.min(minY, point.y);
                    maxX = Math.max(maxX, point.x);
                    maxY = Math.max(maxY, point.y);
                }
                if (maxX > minX && maxY > minY) {
                    float scaleX = rect.getWidth() / (maxX - minX);
                    float scaleY = rect.getHeight() / (maxY - minY);
                    Matrix placement = new Matrix(scaleX, 0, 0, scaleY,
                            rect.getLowerLeftX() - minX * scaleX, rect.getLowerLeftY() - minY * scaleY);
                    try {
                        PDPageContentStream content = new PDPageContentStream(obj.getDoc().pdDocument(),
                                page.pdPage(), PDPageContentStream.AppendMode.APPEND, true, true);
                        content.saveGraphicsState();
                        content.transform(placement);
                        content.drawForm(form);
                        content.restoreGraphicsState();
                        content.close();
                    } catch (IOException e) {
                        throw new PDFNetException("The annotation could not be drawn onto the page", e);
                    }
                }
            }
        }
        COSArray annots = page.pdPage().getCOSObject().getCOSArray(COSName.ANNOTS);
        if (annots != null) {
            annots.removeObject(dict);
        }
    }

    COSDictionary dict() throws PDFNetException {
        if (obj == null || !(obj.getCOSBase() instanceof COSDictionary)) {
            throw new PDFNetException("The annotation is not valid");
        }
        return (COSDictionary) obj.getCOSBase();
    }

    /** @return the normal appearance stream; for a state dictionary the one of the state /AS */
    static COSStream normalAppearance(COSDictionary dict) {
        COSBase ap = dict.getDictionaryObject(COSName.AP);
        if (!(ap instanceof COSDictionary)) {
            return null;
        }
        COSBase normal = ((COSDictionary) ap).getDictionaryObject(COSName.N);
        if (normal instanceof COSStream) {
            return (COSStream) normal;
        }
        if (normal instanceof COSDictionary) {
            COSName state = dict.getCOSName(COSName.AS);
            COSBase chosen = state == null ? null : ((COSDictionary) normal).getDictionaryObject(state);
            return chosen instanceof COSStream ? (COSStream) chosen : null;
        }
        return null;
    }

    /**
     * Border of an annotation: style (e_solid, ...), line width and the horizontal and vertical
     * corner radius.
     */
    public static class BorderStyle {

        public static final int e_solid = 0;

        static final String[] STYLE_NAMES = {"S", "D", "B", "I", "U"};

        final int style;
        final double width;
        final double horizontalRadius;
        final double verticalRadius;

        public BorderStyle(int style, double width, double horizontalRadius, double verticalRadius) throws PDFNetException {
            this.style = style;
            this.width = width;
            this.horizontalRadius = horizontalRadius;
            this.verticalRadius = verticalRadius;
        }
    }
}
