// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDFontDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of a page's content: a text run, the begin or end of a text object, a line break,
 * a form XObject, or (for all other operators) the operator with its operands. Text runs carry
 * their absolute text matrix, so they can be written back at their place after being changed.
 */
public class Element {

    static final int OTHER = 0;
    static final int PATH = 1;
    public static final int e_text_begin = 2;
    public static final int e_text = 3;
    public static final int e_text_new_line = 4;
    public static final int e_text_end = 5;
    static final int IMAGE = 6;
    static final int SHADING = 8;
    public static final int e_form = 9;
    static final int GROUP_BEGIN = 10;
    static final int GROUP_END = 11;
    static final int CLIP_RECT = 12;

    final int type;
    final GState state;
    /** operands followed by the operator, as read; null for built elements */
    List<Object> tokens;
    /** resources the names in the tokens refer to */
    COSDictionary resources;
    byte[] textData;
    double posAdjustment;
    Obj xObject;
    Image image;
    double[] rect;
    final boolean built;

    Element(int type, GState state, boolean built) {
        this.type = type;
        this.state = state;
        this.built = built;
    }

    public int getType() throws PDFNetException {
        return type;
    }

    public GState getGState() throws PDFNetException {
        return state;
    }

    /** @return the form XObject of an e_form element */
    public Obj getXObject() throws PDFNetException {
        if (xObject == null) {
            throw new PDFNetException("The element is no XObject");
        }
        return xObject;
    }

    /** @return the raw bytes (character codes) of a text run */
    public byte[] getTextData() throws PDFNetException {
        checkText();
        return textData.clone();
    }

    public void setTextData(byte[] data) throws PDFNetException {
        checkText();
        textData = data.clone();
    }

    /** @return the text of a text run as Unicode */
    public String getTextString() throws PDFNetException {
        checkText();
        StringBuilder text = new StringBuilder();
        for (Glyph glyph : glyphs()) {
            text.append(glyph.text);
        }
        return text.toString();
    }

    /** @return the advance of a text run in text space (scaled by font size and text parameters) */
    public double getTextLength() throws PDFNetException {
        checkText();
        List<Glyph> glyphs = glyphs();
        return glyphs.isEmpty() ? 0 : glyphs.get(glyphs.size() - 1).end;
    }

    /** @return the text position adjustment (of a TJ array) in front of this run, in 1/1000 em */
    public double getPosAdjustment() throws PDFNetException {
        return posAdjustment;
    }

    public Matrix2D getTextMatrix() throws PDFNetException {
        return state.textMatrix.copy();
    }

    public void setTextMatrix(Matrix2D matrix) throws PDFNetException {
        state.textMatrix = matrix.copy();
    }

    /** @return the bounding box of a text run in user space, null for other elements */
    public Rect getBBox() throws PDFNetException {
        if (type != e_text) {
            return null;
        }
        double[] box = null;
        for (Glyph glyph : glyphs()) {
            box = union(box, glyph.box);
        }
        if (box == null) {
            double[] origin = toUser(0, 0);
            box = new double[]{origin[0], origin[1], origin[0], origin[1]};
        }
        return new Rect(box[0], box[1], box[2], box[3]);
    }

    /** One character code of a text run: its text, advance and box in user space. */
    static final class Glyph {
        String text;
        double start;
        double end;
        double[] box;
        double fontHeight;
    }

    /** @return the glyphs of a text run with their positions */
    List<Glyph> glyphs() throws PDFNetException {
        List<Glyph> glyphs = new ArrayList<>();
        if (state.font == null || textData == null) {
            return glyphs;
        }
        PDFont font = state.font.font;
        double size = state.fontSize;
        double scale = state.horizontalScale / 100.0;
        double ascent = 0.8;
        double descent = -0.2;
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor != null && descriptor.getAscent() != 0) {
            ascent = descriptor.getAscent() / 1000.0;
            descent = descriptor.getDescent() / 1000.0;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(textData);
        double x = 0;
        try {
            while (in.available() > 0) {
                int before = in.available();
                int code = font.readCode(in);
                boolean singleByte = before - in.available() == 1;
                double width = font.getDisplacement(code).getX();
                double advance = (width * size + state.charSpacing + (singleByte && code == 32 ? state.wordSpacing : 0)) * scale;
                Glyph glyph = new Glyph();
                String unicode = font.toUnicode(code);
                glyph.text = unicode != null ? unicode : String.valueOf((char) code);
                glyph.start = x;
                glyph.end = x + advance;
                double[] low = toUser(x, descent * size + state.rise);
                double[] high = toUser(x + width * size * scale, ascent * size + state.rise);
                double[] lowRight = toUser(x + width * size * scale, descent * size + state.rise);
                double[] highLeft = toUser(x, ascent * size + state.rise);
                glyph.box = union(union(union(new double[]{low[0], low[1], low[0], low[1]},
                        new double[]{high[0], high[1], high[0], high[1]}),
                        new double[]{lowRight[0], lowRight[1], lowRight[0], lowRight[1]}),
                        new double[]{highLeft[0], highLeft[1], highLeft[0], highLeft[1]});
                glyph.fontHeight = (ascent - descent) * size;
                glyphs.add(glyph);
                x += advance;
            }
        } catch (IOException e) {
            throw new PDFNetException("The text could not be decoded", e);
        }
        return glyphs;
    }

    /** @return the point (x, y) of text space in user space */
    double[] toUser(double x, double y) {
        double[] m = Matrix2D.multiply(state.textMatrix, state.transform).values();
        return new double[]{m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]};
    }

    private void checkText() throws PDFNetException {
        if (type != e_text) {
            throw new PDFNetException("The element is no text run");
        }
    }

    static double[] union(double[] box, double[] other) {
        if (box == null) {
            return other.clone();
        }
        return new double[]{Math.min(box[0], other[0]), Math.min(box[1], other[1]),
                Math.max(box[2], other[2]), Math.max(box[3], other[3])};
    }
}
